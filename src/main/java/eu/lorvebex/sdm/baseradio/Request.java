package eu.lorvebex.sdm.baseradio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a briefing and a hello share: the URL they are posted to, the device id, their JSON body
 * and how the server's reply is read into their response.
 */
public abstract class Request {
	public final String url;
	public String id;

	Request(String url) {
		this.url = url;
	}

	public abstract JSONObject toJson() throws JSONException;

	abstract void readResponse(JSONObject reply) throws JSONException;
}
