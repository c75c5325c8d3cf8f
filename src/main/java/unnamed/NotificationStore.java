/*
 * Persistence for notification configurations and recipient lists. HealthManager logs and reports
 * each IOException and keeps working with what it holds in memory.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

import wc.config.adapter.common.health.HealthEventNotificationConfiguration;

public interface NotificationStore {

    void saveConfigurations(List<HealthEventNotificationConfiguration> configurations) throws IOException;

    List<HealthEventNotificationConfiguration> loadConfigurations() throws IOException;

    void saveEmailRecipients(List<String> recipients) throws IOException;

    List<String> loadEmailRecipients() throws IOException;

}
