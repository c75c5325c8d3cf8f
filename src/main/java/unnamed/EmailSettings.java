/*
 * Holds mail settings as plain fields, filled either from CfsData.cfsConfig or from explicit
 * arguments. Login and password placeholders meaning "not set" are reported as null.
 */
package unnamed;

public class EmailSettings implements EmailConfig {

    private String emailServer;

    private int port;

    private boolean secure;

    private String fromRecipient;

    private String login;

    private String password;


    public EmailSettings() {
        // Reads the configuration once at construction, so this instance keeps the values it saw
        // then.
        this(
                CfsData.cfsConfig.emailServerGet(),
                CfsData.cfsConfig.getEmailPort(),
                CfsData.cfsConfig.isEmailSecure(),
                CfsData.cfsConfig.getEmailFromRecipient(),
                CfsData.cfsConfig.getEmailLogin(),
                CfsData.cfsConfig.getEmailPassword() );
    }

    public EmailSettings(String emailServer, int port, boolean secure, String fromRecipient, String login, String password) {
        this.emailServer = emailServer;
        this.port = port;
        this.secure = secure;
        this.fromRecipient = fromRecipient;
        this.login = login;
        this.password = password;
    }


    @Override
    public String getEmailServer() {
        return this.emailServer;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public boolean isSecure() {
        return secure;
    }

    @Override
    public String modifyToRecipient(String toRecipient) {
        return toRecipient;
    }

    @Override
    public String getFromRecipient() {
        return fromRecipient;
    }

    /**
     * Case-insensitive match, so "NOT SET" and "Not_Set" become null, while an empty string or any
     * other value is returned unchanged.
     */
    private String nullIfNotSet(String value) {
        if(null != value && ("not_set".equalsIgnoreCase(value) || "not set".equalsIgnoreCase(value))) {
            return null;
        }
        return value;
    }

    @Override
    public String getLogin() {
        return nullIfNotSet(login);
    }

    @Override
    public String getPassword() {
        // A null result here makes toConnectionSettings pass a null password rather than trying to
        // decrypt it.
        return nullIfNotSet(password);
    }


}
