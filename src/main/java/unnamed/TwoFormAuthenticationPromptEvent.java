/*
 * Builds a two-factor notification that carries the username, the token and the expiration as a
 * decimal string. setAdmin adds an admin name afterwards and replaces any value set before it.
 */
package unnamed;

import wc.utils.event.WCEvent;

public class TwoFormAuthenticationPromptEvent extends NotificationEvent implements WCEvent {

    private static final String eventName = "TwoFormAuthenticationPromptEvent";

    public TwoFormAuthenticationPromptEvent(String username, String token, int expiration) {
        super(EmailType.TWO_FACTOR_AUTHENTICATION);
        getParameters().put("username", username);
        getParameters().put("token", token);
        getParameters().put("expiration", Integer.toString(expiration));
    }
    
    public void setAdmin(String adminName) {
        getParameters().put("admin", adminName);
    }
}
