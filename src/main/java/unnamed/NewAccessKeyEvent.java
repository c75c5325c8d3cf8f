/*
 * Builds the new-access-key email: the hybrid flag picks the product wording and settings page
 * name, the subject argument fills the account name and content, productName becomes the email
 * subject, and the key is kept for getAccessKey.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class NewAccessKeyEvent extends NotificationEvent {
    private final String accessKey;

    public NewAccessKeyEvent(String subject, String productName, boolean hybrid, String accessKey) {
        super(EmailType.NEW_ACCESS_KEY);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("product_descriptor", hybrid ? "Hybrid" : "Directory Agent");
        parameters.put("settings_page", hybrid ? "Settings - Hybrid" : "Settings - Cloud");
        parameters.put("account_name", subject);
        parameters.put("access_key", accessKey);
        addParameters(parameters);
        setSubject(productName);
        setContent(subject);
        this.accessKey = accessKey;
    }

    public String getAccessKey( ){
        return accessKey;
    }
}
