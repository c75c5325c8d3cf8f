package unnamed;

import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

import wc.cf.server.cfsCfgMaster;

public class ActivationTransfers {

    public static final boolean ENABLED = true;
    public static final boolean DISABLED = false;

    public static final class ActivationMessage extends JsonMessages.JsonMessage {

        private static final String TYPE_CODE = "ACTI";
        private static final String MESSAGE_NAME = "ActivationTransferMessage";

        private final boolean activating;
        private final PairingCode accessKey;
        private final X509Certificate certificate;
        /** Sent to a server that is not paired yet, without validating the session first. */
        private boolean direct;

        public ActivationMessage(final PairingCode accessKey, final X509Certificate certificate, final boolean activating) {
            this.accessKey = accessKey;
            this.certificate = certificate;
            this.activating = activating;
        }

        @Override
        public Message clone() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public JSONObject toJson() {
            try {
                final JSONObject data = new JSONObject();

                data.put("accesskey", accessKey.getCode());
                data.put("activating", activating);
                data.put("direct", direct);
                if (null != certificate) {
                    data.put("cert", certificate);
                }

                return data;
            } catch (final JSONException e) {
                if (AppLogger.getInstance().isLoggingEnabled()) {
                    AppLogger.getInstance().logException(MESSAGE_NAME, "sendPairing", e);
                }
            }

            return new JSONObject();
        }

        public void setDirect(final boolean direct) {
            this.direct = direct;
        }

        @Override
        public String getType() {
            return TYPE_CODE;
        }

        @Override
        public String getDescription() {
            return "ACTIVATION MESSAGE";
        }

    }

    public static final class ActivationTransferHandler extends JsonMessages.JsonRequestHandler {

        private final DeviceAddress account;

        public ActivationTransferHandler(final DeviceAddress account) {
            this.account = account;
        }

        private boolean isValidForActivation(final LicenseInfo2 info2) {
            return (DeviceAddress.fourSerial.equals(account))
                    ? (cfsCfgMaster.productInfo.isCloud() && System.getProperty("wc.reporter.metric.index", "").startsWith("wc-cc-"))
                    : (info2.isTypeFour() || info2.isDirectoryAgentEnabled());
        }

        @Override
        public Response2 handle(final JSONObject data) {
            final PairingCode current = ServiceLocator.getPairingService(account).find(false);

            final JSONObject response = new JSONObject();
            try {
                final PairingCode transferred = PairingCode.parse(data.getString("accesskey"));
                final String pairingStatus = ServiceLocator.getDataValueOr(account, ServiceLocator.DataScope.CUSTOMER_DATA, "PAIRING_STATUS", "ready");
                final boolean isActivating = data.optBoolean("activating");
                final LicenseInfo2 info2 = ServiceLocator.getDefaultAccess().getLicense(account.getSerialNumber());
                if (info2.getStatus() == 0
                        && isValidForActivation(info2)
                        && transferred.isValid()
                        && transferred.equals(current)
                        && ((isActivating && pairingStatus.equals("notactivated"))
                        || (!isActivating && pairingStatus.equals("ready")))) {

                    if (!pairingStatus.equals("ready")) {
                        ServiceLocator.setDataValue(account, ServiceLocator.DataScope.CUSTOMER_DATA, "PAIRING_STATUS", "ready");
                    }

                    response.put("status", "VALID");
                } else {
                    response.put("status", "INVALID");
                }

                response.put("success", true);

            } catch (final JSONException e) {
                try {
                    response.put("error", e);
                    response.put("error_trace", String.format("ActivationTransferHandler::processJsonData::%s", AppLogger.formatStackTrace(e)));
                } catch (final JSONException ignore) {
                }
            }

            return new JsonMessages.JsonObjectMessage(response);
        }

        public Class<? extends Response2> getMessageClass() {
            return ActivationMessage.class;
        }

    }

}
