/*
 * A message with an empty JSON body asks the receiver to reload its database sync. The handler
 * ignores the body, calls ServiceLocator.notifyConfigured for its context, logs the serial number
 * and answers success true.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages that trigger a database sync reload.
 */
public class TriggerDbSyncMessages {
    /**
     * The message has no state, so a clone is a fresh instance.
     */
    public static final class TriggerDbSyncMessage extends JsonMessages.JsonMessage {
        private static final String TYPE_CODE = "TRIGSC";
        private static final String LOG_NAME = "TriggerDbSyncMessage";

        @Override
        public Message clone() {
            return new TriggerDbSyncMessage();
        }

        @Override
        public JSONObject toJson() {
            try {
                return new JSONObject();
            }
            catch (JSONException e) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(LOG_NAME, "sendTriggerDbSync", e);
                }
                return new JSONObject();
            }
        }

        @Override
        public String getType() { return TYPE_CODE; }

        @Override
        public String getDescription() {
            return "Trigger DB Sync";
        }
    }

    public static final class TriggerDbSyncMessageHandler extends JsonMessages.JsonRequestHandler {
        private final DeviceAddress context;

        public TriggerDbSyncMessageHandler(DeviceAddress context) {
            this.context = context;
        }

        private static final String HANDLER_NAME = "TriggerDbSyncMessageHandler";

        @Override
        public Response2 handle(JSONObject jsonObject) {
            final String methodName = "processJsonData";

            JSONObject resultMessage = new JSONObject();

            // The request body is never read, so any JSON, even an empty object, triggers the
            // notification.
            ServiceLocator.notifyConfigured(this.context);

            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(HANDLER_NAME, methodName, String.format("Reload Database sync message for serial number %s", this.context.getSerialNumber()));
            }

            // Success is reported whenever notifyConfigured returns; an exception from it passes
            // out of handle with no response built.
            resultMessage.put("success", true);
            return new JsonMessages.JsonObjectMessage(resultMessage);
        }

        public Class<? extends Response2> getMessageClass() {
            // Links this handler to TRIGSC requests.
            return TriggerDbSyncMessage.class;
        }
    }
}
