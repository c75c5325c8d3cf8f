package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockMessageTransfers {

    public static final class BlockMessage extends JsonMessages.JsonMessage {

        private static final String TYPE_CODE = "BLMT";

        private final DeviceAddress account;

        public BlockMessage(final DeviceAddress account) {
            this.account = account;
        }

        @Override
        public Message clone() {
            return new BlockMessage(account);
        }

        @Override
        public JSONObject toJson() {
            JSONObject returnMessage = new JSONObject();

            try {
                String blockpage = ServiceLocator.getDataValue(account, ServiceLocator.DataScope.CUSTOMER_DATA, "BLOCKWEBMESSAGE");
                returnMessage.put("message", Base64.getEncoder().encodeToString(blockpage.getBytes("UTF-8")));
            } catch (final JSONException | UnsupportedEncodingException e) {
            }
            return returnMessage;
        }

        @Override
        public String getType() {
            return TYPE_CODE;
        }

        @Override
        public String getDescription() {
            return "BLOCK MESSAGE TRANSFER";
        }

    }

    public static final class BlockMessageTransferHandler extends JsonMessages.JsonRequestHandler {

        private final DeviceAddress account;

        public BlockMessageTransferHandler(final DeviceAddress account) {
            this.account = account;
        }

        @Override
        public Response2 handle(final JSONObject data) {
            final JSONObject response = new JSONObject();

            try {
                if (!data.has("message")) {
                    response.put("error", "Invalid block message transfer message.");
                } else {
                    String blockpage = new String(Base64.getDecoder().decode(data.getString("message")), "UTF-8");
                    ServiceLocator.setDataValue(account, ServiceLocator.DataScope.CUSTOMER_DATA, "BLOCKWEBMESSAGE", blockpage);
                    response.put("success", true);
                }

            } catch (final Exception e) {
                System.err.println("Uncaught exception. " + e);
                try {
                    response.put("error", e.getMessage());
                    response.put("error_trace", String.format("BlockMessageTransferHandler::processJsonData::%s", AppLogger.formatStackTrace(e)));
                } catch (final JSONException ignore) {
                }
            }

            return new JsonMessages.JsonObjectMessage(response);
        }

        public Class<? extends Response2> getMessageClass() {
            return BlockMessage.class;
        }

    };

}
