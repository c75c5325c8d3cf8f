/*
 * Answers license questions from the product's current license data and sends the license-exceeded
 * email. matches sends that email only when the previous one is at least three days old, and on a
 * successful send it stores the send time in the shared configuration. It returns true only when
 * an email actually went out.
 */
package unnamed;

import java.util.Date;
import java.util.Set;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.logging;

public class LicensesNonCloudAdapter implements AccessRule {

    private static final String ADAPTER_NAME = "LicensesNonCloudAdapter";

    @Override
    public boolean isEnabled() {
        // Enabled here means the current license is usable.
        return cfsCfgMaster.productInfo.getCurrentLicenseInfo().isUsable();
    }

    @Override
    public boolean isAllowed(final int forUserCount) {
        // Whether a given user count fits is decided by the shared configuration.
        return CfsData.cfsConfig.isAllowed(forUserCount);
    }

    @Override
    public int getLimit() {
        return cfsCfgMaster.productInfo.getLicenseSnapshot().getNumberOfUsers();
    }

    /**
     * The date, the two name sets and the product title shape the email; connectorGroupNames is
     * not read.
     */
    @Override
    public boolean matches(final Set<String> connectorGroupNames, final Set<String> filteredUserManagerNames, final Date lastMessageDate, final String productTitle) {
        try {
            Date now = new Date();
            // 259200000 ms is 3 × 24 × 3600 × 1000, so a message sent 2 days ago returns false
            // without building or sending anything. A null lastMessageDate throws here and is
            // caught by the outer handler, which returns false.
            long dateDifference = now.getTime() - lastMessageDate.getTime();
            // send the notice at most once every three days
            if (dateDifference < 259200000L) {
                return false;
            }
            final StringBuilder subjectString = new StringBuilder(64);
            subjectString.append(productTitle);
            subjectString.append(" License Exceeded");
            // The user count in the body is the size of filteredUserManagerNames, next to the
            // limit from the license snapshot.
            int numUsers = filteredUserManagerNames.size();
            final StringBuilder msgBody = new StringBuilder(128);
            msgBody.append("Your current license limit is ").append(cfsCfgMaster.productInfo.getLicenseSnapshot().getNumberOfUsers()).append(" users. ");
            msgBody.append("The number of monitored users for your ").append(productTitle).append(" license has been exceeded by ").append(numUsers).append(" users. ");
            msgBody.append("Please note that any users that exceed the license are not being filtered by ").append(productTitle).append(". ");
            msgBody.append("To increase your number of licensed users, please contact Acme Sales.");
            msgBody.append("\n\n");
            msgBody.append("Sales Contact Information\n");
            msgBody.append("Toll-free: 800-555-0100, ext. 3 (U.S. and Canada)\n");
            msgBody.append("Direct: 555-555-0199, ext. 3\n");
            msgBody.append("International: 001-555-555-0199, ext. 3 (outside U.S. and Canada)\n");
            msgBody.append("Email: sales@acme.example\n");
            try {
                MailSender.sendMail(CfsData.cfsConfig.emailAddressAdministratorToGet(), subjectString.toString(), msgBody.toString());
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(ADAPTER_NAME, "handleLicenseExpired", String.format("OK sent(user exceeded license email)"));
                }
                // The send time is stored only after a successful send, so a failed send is tried
                // again on the next call.
                CfsData.cfsConfig.epochDate = now;
                return true;
            } catch (EmailException.MailException ex) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(ADAPTER_NAME, "handleLicenseExpired", "ERROR: User exceeded license email send failed. " + ex);
                }
                return false;
            }
        } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(ADAPTER_NAME, "handleLicenseExpired", "ERROR: User exceeded license email send failed.");
                logging.getInstance().perrStackTrace(ADAPTER_NAME, "handleLicenseExpired", e);
            }
            return false;
        }
    }
}
