package wc.jetty.jal;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

import unnamed.CfsData;
import unnamed.EmailException;
import unnamed.LicenseChecker;
import unnamed.MailSender;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.loggingEvent;

/**
 * Console help calls: the overall status of the server and error reports mailed to the
 * administrator.
 */
public class jalHelp {

    /**
     * Mails an error report of the console (key: value lines) to the administrator.
     *
     * @return false when no administrator address is set or the mail could not be sent
     */
    public static boolean sendErrorEmailAdmin(Map<String, String> data) {
        String to = CfsData.cfsConfig == null ? "" : CfsData.cfsConfig.emailAddressAdministratorToGet();
        if (to == null || to.isEmpty()) {
            return false;
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(data).entrySet()) {
            body.append(e.getKey()).append(": ").append(e.getValue()).append("\n");
        }
        try {
            MailSender.sendMail(to, "Interface error report", body.toString());
            return true;
        } catch (EmailException.MailException e) {
            loggingEvent.systemError("Unable to mail the error report: " + e.getMessage());
            return false;
        }
    }

    /**
     * The overall status as JSON: "cfg_error" when the configuration is not loaded or the licence
     * is blocked, expired or invalid, "cfg_warning" when the licence is close to its end, else
     * "cfg_ok"; each holds the message. The arguments are not used.
     */
    public String getSystemStatus(String request, String session) {
        JSONObject status = new JSONObject();
        if (CfsData.cfsConfig == null || !CfsData.cfsConfig.isAvailable()) {
            status.put("cfg_error", "The configuration is not loaded.");
        } else {
            LicenseChecker.DetailedLicenseInfo licence = cfsCfgMaster.productInfo.getCurrentLicenseInfo();
            if (licence.getStatus() == 3) {
                status.put("cfg_error", licence.getMessage());
            } else if (licence.getStatus() == 2) {
                status.put("cfg_warning", licence.getMessage());
            } else {
                status.put("cfg_ok", licence.getMessage());
            }
        }
        return status.toString();
    }
}
