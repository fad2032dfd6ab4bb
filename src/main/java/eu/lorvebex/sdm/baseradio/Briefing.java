/*
 * Serialises the install and device fields into the enlist body and reads the server's ACRA
 * permission back; BaseRadio.send drives both, first toJson for the post, then readResponse with
 * the parsed reply.
 */
package eu.lorvebex.sdm.baseradio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The full description of this install and device, sent to the enlist URL when it changed.
 */
public final class Briefing extends Request {
	public int apiVersion;
	public JSONObject installInfo;
	public String installer;
	public int versionCode;
	public String versionName;
	public int sdkInt;
	public String release;
	public String device;
	public String model;
	public String cpuAbi;
	public String fingerprint;
	public String deviceDescription;
	public String rootInfo;
	public String binaryInfo;
	public String locale;
	public Response response;

	public Briefing(String url) {
		super(url);
	}

	@Override
	public JSONObject toJson() throws JSONException {
		// Each field becomes a key of the same name, and org.json drops a key whose value is null,
		// so unset strings and installInfo are left out. Adding or reordering keys changes the
		// string that BaseRadio.needsBriefing compares with the stored one.
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("apiVersion", apiVersion);
		json.put("installInfo", installInfo);
		json.put("installer", installer);
		json.put("versionCode", versionCode);
		json.put("versionName", versionName);
		json.put("sdkInt", sdkInt);
		json.put("release", release);
		json.put("device", device);
		json.put("model", model);
		json.put("cpuAbi", cpuAbi);
		json.put("fingerprint", fingerprint);
		json.put("deviceDescription", deviceDescription);
		json.put("rootInfo", rootInfo);
		json.put("binaryInfo", binaryInfo);
		json.put("locale", locale);
		return json;
	}

	@Override
	void readResponse(JSONObject reply) throws JSONException {
		// getBoolean throws when acraAllowed is missing, so response is assigned only after a full
		// read and otherwise stays null.
		Response response = new Response();
		response.acraAllowed = reply.getBoolean("acraAllowed");
		this.response = response;
	}

	public static final class Response {
		public boolean acraAllowed;
	}
}
