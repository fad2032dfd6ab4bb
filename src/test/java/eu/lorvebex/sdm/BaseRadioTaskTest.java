/*
 * Runs BaseRadioTask against a local Python server process and checks what ends up in the app's
 * SharedPreferences and in the JSON state file the server is given. Each test gets a free port in
 * setUp and points the "baseradio.server" preference at it. It starts the server only when it
 * needs one. serverKnows edits the state file to set the server's answers between runs, and
 * serverState reads the file back to see which device ids were enlisted.
 */
package eu.lorvebex.sdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import eu.lorvebex.sdm.tools.DeviceId;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The base radio against the stand-in server in stubs/, run as the service runs it. */
@RunWith(RobolectricTestRunner.class)
public class BaseRadioTaskTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Process server;
	private File state;
	private int port;
	private SDMService service;
	private SharedPreferences preferences;

	@Before
	public void setUp() throws Exception {
		// Binding port 0 lets the system pick a free port. The socket is closed at once so the
		// server process can bind the same number later.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The file does not exist yet; only the server's writes or serverKnows create it.
		state = new File(temp.getRoot(), "state.json");
		service = AppHarness.service();
		preferences = service.getSDMContext().getPreferences();
		preferences.edit().putString("baseradio.server", "http://127.0.0.1:" + port).commit();
	}

	@After
	public void tearDown() {
		// Tests that never start the server leave the field null.
		if (server != null)
			server.destroy();
	}

	private void startServer() throws Exception {
		// Output and errors go to server.log in the temp folder, so a server that fails leaves its
		// messages there.
		server = new ProcessBuilder("python3", "stubs/baseradio_server.py", String.valueOf(port), state.getPath()).redirectErrorStream(true).redirectOutput(new File(temp.getRoot(), "server.log")).start();
		// Polls up to 100 times, 50 ms apart (about five seconds in all), until a TCP connect
		// succeeds.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(50);
			}
		}
		throw new AssertionError("stand-in server did not start");
	}

	/** Sets what the server knows, keeping the devices it holds. */
	private void serverKnows(String key, Object value) throws Exception {
		// The file is read afresh on each call, so successive calls add up key by key instead of
		// replacing one another.
		JSONObject json = state.exists() ? new JSONObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
		Files.write(state.toPath(), json.put(key, value).toString().getBytes(StandardCharsets.UTF_8));
	}

	private String serverState() throws Exception {
		return new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void firstStartEnlistsTheDevice() throws Exception {
		startServer();
		new BaseRadioTask(service).run();
		// The enlisted device id shows up in the server's state file.
		assertTrue(serverState().contains(DeviceId.get(service)));
		JSONObject briefing = new JSONObject(preferences.getString("last_briefing", "{}"));
		assertEquals(DeviceId.get(service), briefing.getString("id"));
		assertEquals(service.getSDMContext().getVersion(), briefing.getInt("versionCode"));
		// Each default is the opposite of the expected value, so a missing key fails the check.
		assertTrue(preferences.getBoolean("acra.enable", false));
		assertFalse(preferences.getBoolean("acra.restricted", true));
	}

	@Test
	public void changedBriefingIsSentAgain() throws Exception {
		startServer();
		// A stored briefing that differs from the current one makes the task send it again and
		// overwrite it.
		preferences.edit().putString("last_briefing", "{\"id\":\"old\"}").commit();
		new BaseRadioTask(service).run();
		assertNotEquals("{\"id\":\"old\"}", preferences.getString("last_briefing", null));
		assertTrue(serverState().contains(DeviceId.get(service)));
	}

	@Test
	public void helloAtMostHourlyStoresTheAnswers() throws Exception {
		startServer();
		new BaseRadioTask(service).run();
		serverKnows("latestVersionCode", service.getSDMContext().getVersion() + 1);
		serverKnows("updateLocation", "http://127.0.0.1/new.apk");
		serverKnows("updateName", "next");
		serverKnows("contingencyMessage", "Please update");
		serverKnows("contingencyUrl", "http://127.0.0.1/why");
		serverKnows("acraAllowed", false);

		// Within the hour of the last hello nothing is sent.
		long recent = System.currentTimeMillis() - 60 * 1000;
		// Sixty seconds ago is inside the hour, so the task must leave the stored time and every
		// answer untouched.
		preferences.edit().putLong("baseradio.lasthello", recent).commit();
		new BaseRadioTask(service).run();
		assertEquals(recent, preferences.getLong("baseradio.lasthello", 0));
		assertNull(preferences.getString("contingency.message", null));
		assertFalse(preferences.getBoolean("server.opdetails.update", false));

		// Two hours ago is past the hour, so this run says hello and stores the server's answers.
		long old = System.currentTimeMillis() - 2 * 60 * 60 * 1000;
		preferences.edit().putLong("baseradio.lasthello", old).commit();
		new BaseRadioTask(service).run();
		assertTrue(preferences.getLong("baseradio.lasthello", 0) > old);
		// latestVersionCode is one above the app's own version, which sets the update flag,
		// location and name. acraAllowed false turns acra.enable off and acra.restricted on.
		assertTrue(preferences.getBoolean("server.opdetails.update", false));
		assertEquals("http://127.0.0.1/new.apk", preferences.getString("server.opdetails.updatelocation", null));
		assertEquals("next", preferences.getString("server.opdetails.updatename", null));
		assertEquals("Please update", preferences.getString("contingency.message", null));
		assertEquals("http://127.0.0.1/why", preferences.getString("contingency.url", null));
		assertFalse(preferences.getBoolean("acra.enable", true));
		assertTrue(preferences.getBoolean("acra.restricted", false));

		// No newer version any more: the update flag and its details are cleared.
		serverKnows("latestVersionCode", 0);
		// The previous run moved the hello time forward, so it is set back to two hours ago to
		// allow another hello.
		preferences.edit().putLong("baseradio.lasthello", old).commit();
		new BaseRadioTask(service).run();
		assertFalse(preferences.getBoolean("server.opdetails.update", true));
		assertNull(preferences.getString("server.opdetails.updatelocation", null));
		assertNull(preferences.getString("server.opdetails.updatename", null));
	}

	@Test
	public void withoutServerNothingIsStoredAndTheNextStartTriesAgain() throws Exception {
		// No server listens on the port yet, so this start stores no briefing.
		new BaseRadioTask(service).run();
		assertNull(preferences.getString("last_briefing", null));

		startServer();
		new BaseRadioTask(service).run();
		assertTrue(serverState().contains(DeviceId.get(service)));
		// waitFor makes sure the process has exited before the next run tries to connect.
		server.destroy();
		server.waitFor();

		// A hello that gets no answer leaves the hello time where it was.
		new BaseRadioTask(service).run();
		// The default 0 is still read back after the unanswered run, while the briefing stored by
		// the enlisting run survives.
		assertEquals(0, preferences.getLong("baseradio.lasthello", 0));
		assertTrue(preferences.getString("last_briefing", null) != null);
	}
}
