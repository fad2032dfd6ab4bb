/*
 * Background job that SDMService.executeTasks queues on its executor. For each ActionTask it finds
 * the cached or new worker for the named class and submits the task to it if the worker is
 * Schedulable. It then runs the callback once, after all tasks have been handed over.
 */
package eu.lorvebex.sdm;

import eu.lorvebex.sdm.scheduler.ActionTask;
import eu.lorvebex.sdm.scheduler.Schedulable;
import eu.lorvebex.sdm.tools.BackgroundTask;
import eu.lorvebex.sdm.tools.Logger;

import java.util.Iterator;
import java.util.List;

final class TaskRunnerJob extends BackgroundTask {

	final SDMService service;
	final List tasks;
	final Runnable callback;

	TaskRunnerJob(SDMService service, List tasks, Runnable callback) {
		this.service = service;
		this.tasks = tasks;
		this.callback = callback;
	}

	@Override
	public final void execute() {
		Worker worker;
		for (final Iterator iterator = tasks.iterator(); iterator.hasNext(); ) {
			final ActionTask actionTask = (ActionTask) iterator.next();
			Logger.info("SDM:Service", "Task:" + actionTask.className);
			try {
				// An unknown class name is logged and skipped. A null worker fails the instanceof
				// check and is skipped too.
				worker = service.getWorker(Class.forName(actionTask.className));
				if (worker instanceof Schedulable) {
					// Start the task
					((Schedulable) worker).submit(actionTask);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		// All tasks are handed over, run the callback
		callback.run();
	}
}
