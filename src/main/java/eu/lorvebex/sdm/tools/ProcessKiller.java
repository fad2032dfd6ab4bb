package eu.lorvebex.sdm.tools;

import android.app.ActivityManager;
import android.content.Context;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Ends a process together with the processes it started. The kill runs in a su shell for root
 * processes, else in sh. force sends SIGKILL instead of SIGTERM.
 */
public class ProcessKiller {
	private final boolean root;
	public boolean force;

	public ProcessKiller(boolean root) {
		this.root = root;
	}

	public void kill(Process process) {
		StringBuilder pids = new StringBuilder();
		process.descendants().forEach(child -> pids.append(' ').append(child.pid()));
		pids.append(' ').append(process.pid());
		try {
			Process killer = Runtime.getRuntime().exec(root ? "su" : "sh");
			Writer stdin = new OutputStreamWriter(killer.getOutputStream());
			stdin.write("kill " + (force ? "-9" : "-15") + pids + "\nexit\n");
			stdin.close();
			killer.waitFor();
		} catch (IOException | InterruptedException e) {
			Logger.warn("SDM:ProcessKiller", "Kill failed: " + e);
		}
		process.destroy();
	}

	/**
	 * Ends the app's background processes.
	 */
	public static void killApp(String packageName, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		manager.killBackgroundProcesses(packageName);
	}
}
