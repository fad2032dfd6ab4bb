/*
 * Builds the smallest check-in body, just the id, and turns the reply into a Response;
 * BaseRadio.send posts it and calls readResponse.
 */
package eu.lorvebex.sdm.baseradio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hourly check-in of an enlisted device; the server answers with what it holds for it.
 */
public final class Hello extends Request {
	public Response response;

	public Hello(String url) {
		super(url);
	}

	@Override
	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("id", id);
	}

	@Override
	void readResponse(JSONObject reply) throws JSONException {
		Response response = new Response();
		// Only acraAllowed is required, and a missing one throws and leaves response null; the
		// other keys are optional, with updateAvailable falling back to false and the strings to
		// null.
		response.acraAllowed = reply.getBoolean("acraAllowed");
		response.updateAvailable = reply.optBoolean("updateAvailable");
		response.updateLocation = reply.optString("updateLocation", null);
		response.updateName = reply.optString("updateName", null);
		response.contingencyMessage = reply.optString("contingencyMessage", null);
		response.contingencyUrl = reply.optString("contingencyUrl", null);
		this.response = response;
	}

	public static final class Response {
		public boolean acraAllowed;
		public boolean updateAvailable;
		public String updateLocation;
		public String updateName;
		public String contingencyMessage;
		public String contingencyUrl;
	}
}
