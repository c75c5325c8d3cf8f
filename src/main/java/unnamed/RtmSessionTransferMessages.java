/*
 * A JSON request and handler pair for pulling metric log records through a session.
 * RtmSessionTransferMessage carries an action and an optional session id. The handler uses the
 * context's transaction mapper for each action: START creates, enables and touches a new session
 * and returns its id. POLL drains that session's records into a JSON array, and STOP removes the
 * session. A client sends START, then repeated POLLs with the returned id, then STOP.
 */
package unnamed;

import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class RtmSessionTransferMessages {
  /**
   * A single converter is shared by every handler instance to turn records into JSON.
   */
  private static final RecordJsonConverter recordConverter = new RecordJsonConverter();

  public static enum SessionAction {
    START, POLL, STOP
  }

  public static final class RtmSessionTransferMessage extends JsonMessages.JsonMessage {

    private static final String TYPE_CODE = "RTMS";

    private String session = "";
    private final SessionAction action;

    public RtmSessionTransferMessage(SessionAction action) {
      this.action = action;
    }

    @Override
    public Message clone() {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public JSONObject toJson() {
      JSONObject json = new JSONObject();
      json.put("action", this.action.toString());
      // The session key is left out while the session is empty, as it is for a START request.
      if(!this.session.isEmpty()) {
        json.put("session", this.session);
      }
      return json;
    }

    @Override
    public String getType() {
      return TYPE_CODE;
    }

    @Override
    public String getDescription() {
      return "RTM Session Transfer";
    }

    public void setSession(String session) {
      this.session = session;
    }
  }

  public static final class RtmSessionTransferHandler extends JsonMessages.JsonRequestHandler {

    private final DeviceAddress context;

    public RtmSessionTransferHandler(DeviceAddress context) {
      this.context = context;
    }

    @Override
    public Response2 handle(JSONObject json) {
      JSONObject responseData = new JSONObject();

      if(json.has("action")) {
        // valueOf is case-sensitive and throws IllegalArgumentException for any name other than
        // START, POLL or STOP.
        switch(SessionAction.valueOf(json.getString("action"))) {
          case START: {
            String sessionId = ServiceLocator.getTransactionMapper(context).createSession(Optional.empty());

            responseData.put("session", sessionId);

            ServiceLocator.getTransactionMapper(context).getSession(sessionId).setEnabled(true);
            ServiceLocator.getTransactionMapper(context).touchSession(sessionId);
            responseData.put("success", true);
            break;
          }
          case POLL: {
            JSONArray records = new JSONArray();

            // A POLL without a session id still answers with an empty "records" array and success
            // true.
            if(json.has("session")) {
              for(MetricLogRecord rec : ServiceLocator.getTransactionMapper(context).getSession(json.getString("session")).drain()) {
                records.put(recordConverter.toJson(rec));
              }
            }
            responseData.put("records", records);
            responseData.put("success", true);
            break;
          }
          case STOP: {
            if(json.has("session")) {
              ServiceLocator.getTransactionMapper(context).removeSession(json.getString("session"));
            }
            responseData.put("success", true);
            break;
          }
          default: {
            responseData.put("error", "Invalid Action");
          }
        }
      }

      return new JsonMessages.JsonObjectMessage(responseData);
    }

    public Class<? extends Response2> getMessageClass() {
      // Links this handler to RTMS requests.
      return RtmSessionTransferMessage.class;
    }
  }
}
