package eu.lorvebex.sdm.baseradio;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the update server: decides whether a briefing is due and posts requests as JSON.
 */
public final class BaseRadio {
	/** scheme://host:port that replaces the one in the request URLs; set by the pref "baseradio.server". */
	static String server;
	public final SdmContext sdmContext;

	public BaseRadio(SdmContext sdmContext) {
		this.sdmContext = sdmContext;
		server = sdmContext.getPreferences().getString("baseradio.server", null);
	}

	public JSONObject getInstallInfo() {
		try {
			PackageInfo packageInfo = sdmContext.context.getPackageManager().getPackageInfo(sdmContext.context.getPackageName(), 0);
			return new JSONObject().put("firstInstallTime", packageInfo.firstInstallTime).put("lastUpdateTime", packageInfo.lastUpdateTime);
		} catch (PackageManager.NameNotFoundException | JSONException e) {
			Logger.warn("SDM:BaseRadio", "No install info: " + e);
			return null;
		}
	}

	/** A briefing is due when none was stored yet or when this one differs from the stored one. */
	public boolean needsBriefing(Briefing briefing) {
		String lastBriefing = sdmContext.getPreferences().getString("last_briefing", null);
		try {
			return lastBriefing == null || !lastBriefing.equals(briefing.toJson().toString());
		} catch (JSONException e) {
			return true;
		}
	}

	/** Posts the request and reads the reply into its response, which stays null without a good answer. */
	public static void send(Request request) {
		String url = server == null || server.isEmpty() ? request.url : request.url.replaceFirst("^[a-z]+://[^/]+", server);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(request.toJson().toString().getBytes("UTF-8"));
			out.close();
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				Logger.warn("SDM:BaseRadio", url + " answered " + code);
				return;
			}
			StringBuilder reply = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			for (String line; (line = reader.readLine()) != null; )
				reply.append(line);
			reader.close();
			request.readResponse(new JSONObject(reply.toString()));
		} catch (IOException | JSONException e) {
			Logger.warn("SDM:BaseRadio", url + " failed: " + e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
