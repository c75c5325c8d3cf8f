/*
 * Read access to health records and counts, plus a recipient setter. HealthManager.getState
 * exposes its storage adapter through this type.
 */
package unnamed;

import java.util.List;
import java.util.Map;

import wc.config.data.health.HealthRecord;

public interface HealthState {

    public List<HealthRecord> getRecords();

    public Map<String, HealthRecord> getRecordsByModule();

    public void setEmailRecipients(List<String> emailRecipients);

    public long getTotalCount();

    public long countForModules(List<String> moduleNames);

}
