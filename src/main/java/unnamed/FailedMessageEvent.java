package unnamed;

import org.json.JSONObject;

import wc.utils.event.WCEvent;

/**
 * A message to the hybrid cloud that came back unsuccessful, with the response that told so.
 */
public class FailedMessageEvent implements WCEvent {
	private final JSONObject response;

	public FailedMessageEvent(JSONObject response) {
		this.response = response;
	}

	public JSONObject getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return "FailedMessageEvent" + response;
	}
}
