/*
 * Checks the persistent Shell from ShellBuilder by turning every listener call into one string of
 * exit code, output lines and error lines, kept in call order. Batches of command lines are queued
 * with addCommand under an id, and waitForIdle or cancel comes before the answers are read.
 */
package eu.lorvebex.sdm.tools.shell.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The persistent shell's answers: exit code and lines, -1 when it died or was cancelled, -2 on a timeout. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	private final List<String> answers = new ArrayList<>();

	private ShellOutputListener record() {
		return (code, output, errors) -> answers.add(code + " " + output + " " + errors);
	}

	@Test
	public void batchesAnswerWithExitCodeAndLines() throws Exception {
		// NAME holds an apostrophe, and the first answer shows it arrives unchanged.
		Shell shell = new ShellBuilder().setPersistent(true).addEnvironment("NAME", "it's").build();
		// The batch's code is its last command's, 1 from false, while stdout and stderr lines are
		// kept apart.
		shell.addCommand(new String[]{"echo $NAME", "echo oops >&2", "false"}, 0, record());
		// Output without a trailing newline still arrives as a line.
		shell.addCommand(new String[]{"printf partial"}, 1, record());
		shell.waitForIdle();
		// A dying shell fails its batch and every later one.
		shell.addCommand(new String[]{"exit 3"}, 2, record());
		shell.addCommand(new String[]{"echo never"}, 3, record());
		shell.waitForIdle();
		shell.close();
		shell.addCommand(new String[]{"echo closed"}, 4, record());
		assertEquals(Arrays.asList("1 [it's] [oops]", "0 [partial] []", "-1 [] []", "-1 [] []", "-1 [] []"), answers);
	}

	@Test
	public void cancelAndTimeoutEndTheRunningBatch() throws Exception {
		Shell shell = new ShellBuilder().setPersistent(true).build();
		shell.addCommand(new String[]{"sleep 30"}, 0, record());
		shell.addCommand(new String[]{"echo queued"}, 1, record());
		// The pause lets sleep 30 start before cancel; the running and the queued batch then both
		// get -1.
		Thread.sleep(300);
		shell.cancel();
		assertEquals(Arrays.asList("-1 [] []", "-1 [] []"), answers);

		answers.clear();
		Shell slow = new ShellBuilder().setPersistent(true).setSafeMode(true).build();
		slow.addCommand(new String[]{"sleep 30"}, 0, record());
		slow.waitForIdle();
		// Safe mode only prints the command.
		assertEquals("0 [sleep 30] []", answers.get(0));
		Shell stuck = new ShellBuilder().setPersistent(true).build();
		stuck.timeout = 500;
		// With timeout set to 500, the batch ends with -2 instead of sleeping through.
		stuck.addCommand(new String[]{"sleep 30"}, 0, record());
		stuck.waitForIdle();
		assertEquals("-2 [] []", answers.get(1));
	}
}
