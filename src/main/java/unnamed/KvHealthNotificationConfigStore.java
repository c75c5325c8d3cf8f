/*
 * Saves health notification configurations and a list of recipient strings as JSON text under two
 * fixed keys in the appliance settings store, and reads them back into typed lists.
 */
package unnamed;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import wc.config.adapter.common.health.HealthEventNotificationConfiguration;

public class KvHealthNotificationConfigStore implements NotificationStore {
    private final ApplianceSettings kvStore;
    private final ObjectMapper mapper;

    public KvHealthNotificationConfigStore(ApplianceSettings kvStore) {
        this.kvStore = kvStore;
        this.mapper = new ObjectMapper();
    }

    @Override
    public void saveConfigurations(List<HealthEventNotificationConfiguration> configs) throws IOException {
        String jsonConfig = mapper.writeValueAsString(configs);
        kvStore.put("KV_HEALTH_NOTIFICATION_CONFIGS", jsonConfig);
    }

    @Override
    public List<HealthEventNotificationConfiguration> loadConfigurations() throws IOException {
        String jsonConfig = kvStore.get("KV_HEALTH_NOTIFICATION_CONFIGS");
        // A missing or empty value means nothing has been saved yet, so a new empty list is
        // returned without parsing. Malformed JSON makes readValue throw IOException to the
        // caller.
        if (jsonConfig == null || jsonConfig.isEmpty()) {
            return new ArrayList<>();
        }

        // The TypeReference keeps the element type, so entries come back as configuration objects
        // rather than maps.
        return mapper.readValue(jsonConfig, new TypeReference<List<HealthEventNotificationConfiguration>>() {});
    }

    @Override
    public void saveEmailRecipients(List<String> uuids) throws IOException {
        String recipientsJson = mapper.writeValueAsString(uuids);
        // Saving replaces the whole stored list under this key. An empty list is stored as [] and
        // loads back as an empty list.
        kvStore.put("KV_HEALTH_NOTIFICATION_CONTACTLIST", recipientsJson);
    }

    @Override
    public List<String> loadEmailRecipients() throws IOException {
        String recipientsJson = kvStore.get("KV_HEALTH_NOTIFICATION_CONTACTLIST");
        if (recipientsJson == null || recipientsJson.isEmpty()) {
            return new ArrayList<>();
        }

        return mapper.readValue(recipientsJson, new TypeReference<List<String>>() {});
    }
}
