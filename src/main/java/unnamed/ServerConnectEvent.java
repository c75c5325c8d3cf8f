/*
 * Notification event of the given type whose parameters carry the server url and token, with the
 * given subject.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class ServerConnectEvent extends NotificationEvent {
    public ServerConnectEvent(EmailType type,  String subject, String url, String token) {
        super(type);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("url", url);
        parameters.put("token", token);
        addParameters(parameters);
        setSubject(subject);
    }

}
