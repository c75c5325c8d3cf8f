/*
 * Builds a login request for a target. The user name is hex-encoded, and the password is packed
 * with it into a JSON object that is encoded and prefixed with "d=". Both values go to
 * MessageFactory.createLoginRequest.
 */
package unnamed;

import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

import wc.browser.accounts.browserUserAccountData;
import wc.utils.utilBase64;

/**
 * Log in to the target, by default as the "admin" account.
 */
public class LoginMessage extends CommMessage {

    private String user;
    private String credentials = null;

    private final static String TYPE_NAME = "commMessageLogin";
    private static final String DEFAULT_USER = "admin";

    /**
     * By default we will be logging in as the "admin".
     * If the "admin" account is not known locally, no credentials are built.
     */
    public LoginMessage() {
        super();
        user = DEFAULT_USER;
        // When no local admin account exists, user stays the plain "admin" and credentials stays
        // null, so the request is built without credentials.
        Optional<browserUserAccountData> osUser = BrowserUserAccountManager.getInstance().findAccount(DEFAULT_USER);
        if (osUser.isPresent()) {
            user = StringUtils.encodeHexCharacters(DEFAULT_USER);
            // The stored password is decrypted with CipherKey before it is packed into the
            // credentials.
            String osPassword = new String(CipherKey.getInstance().decrypt(osUser.get().passwordGet()));
            credentials = buildCredentials(user, osPassword);
        }
    }

    private String buildCredentials(String user, String pass) {
        final String NAME_USER = "user";
        final String NAME_PASSWORD = "pass";
        String jsonString;
        try {
            JSONObject temp = new JSONObject();
            // The JSON takes its user from the field, not the parameter, so the field must be set
            // before this is called, as both constructors do.
            temp.put(NAME_USER, this.user);
            temp.put(NAME_PASSWORD, pass);
            jsonString = temp.toString();
        } catch (JSONException erm) {
            // If the JSON cannot be built, the credentials carry an error object instead, so a
            // login request is still produced.
            jsonString = "{ \"error\": \"" + erm.toString() + "\" }";
        }

        return "d=" + utilBase64.base64EncodeUrl(jsonString);
    }

    public LoginMessage(String user, String password){
        super();
        this.user = StringUtils.encodeHexCharacters(user);
        credentials = buildCredentials(this.user, password);

    }

    @Override
    public RequestArgs createResult() {
        return MessageFactory.createLoginRequest(user, credentials);
    }

    public String toXmlScript(String spacer) {

        // the script does not contain the password
        StringBuffer sb = new StringBuffer();
        sb.append(spacer).append("<command>\n");

        String ins = spacer + "\t";
        // The object tag is self-closing and has no arguments, so the script records neither the
        // user nor the credentials.
        sb.append(ins).append("<object class=\"")
                .append(getClass().getCanonicalName())
                .append("\" />\n");

        sb.append(spacer).append("</command>\n");

        return sb.toString();

    }


    @Override
    public String getDescription() {
        return "Logging in: " + user;
    }

    @Override
    public final boolean isSent() {
        return false;
    }
}
