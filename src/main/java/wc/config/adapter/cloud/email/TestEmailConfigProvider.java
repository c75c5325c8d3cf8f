/*
 * Supplies fixed email settings for a test setup: port 25, no login or password, no secure
 * connection, and a fixed sender address, while every recipient is replaced by the address read
 * from a system property.
 */
package wc.config.adapter.cloud.email;

import unnamed.EmailConfig;

public class TestEmailConfigProvider implements EmailConfig {
    @Override
    public String getEmailServer() {
        return "mail.company.example";
    }

    @Override
    public int getPort() {
        return 25;
    }

    @Override
    public String modifyToRecipient(final String to) {
        // The property is read on each call, so changing it takes effect on the next email; when
        // it is unset this returns null rather than the original recipient.
        final var test = System.getProperty("wc.config.test.emailprovider.address");
        System.out.println("Routing email intended for " + to + " to " + test);
        return test;
    }

    @Override
    public String getFromRecipient() {
        return "test@company.example";
    }

    @Override
    public String getLogin() {
        return null;
    }

    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public boolean isSecure() {
        return false;
    }
}
