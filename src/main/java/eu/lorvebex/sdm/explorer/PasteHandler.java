package eu.lorvebex.sdm.explorer;

import eu.lorvebex.sdm.tools.OperationResult;
import eu.lorvebex.sdm.tools.shell.core.ShellOutputListener;

import java.util.List;

/**
 * Counts an object as done when its command batch exits with 0, and moves the worker's progress
 * on either way.
 */
class PasteHandler implements ShellOutputListener {
	private final ExplorerWorker worker;
	private final OperationResult result;

	PasteHandler(ExplorerWorker worker, OperationResult result) {
		this.worker = worker;
		this.result = result;
	}

	@Override
	public void onOutput(int exitCode, List<String> output, List<String> errors) {
		if (exitCode == 0) {
			result.successful++;
		}
		worker.incrementProgress();
	}
}
