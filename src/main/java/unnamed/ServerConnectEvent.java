package unnamed;

import java.util.HashMap;
import java.util.Map;

public class ServerConnectEvent extends NotificationEvent {
    public ServerConnectEvent(EmailType type,  String subject, String url, String location) {
        super(type);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("url", url);
        // The location argument is exposed under the key "token", not "location".
        parameters.put("token", location);
        addParameters(parameters);
        setSubject(subject);
    }

}
