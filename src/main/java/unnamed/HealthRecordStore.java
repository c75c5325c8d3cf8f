package unnamed;

import java.util.List;
import java.util.Map;

import wc.config.data.health.HealthRecord;

/**
 * Where the health records of the appliance are kept, read and marked as read.
 */
public interface HealthRecordStore {

	/**
	 * Marks the stored records with these uuids as read.
	 */
	void setEmailRecipients(List<String> recipients);

	/**
	 * The latest record of each module.
	 */
	Map<String, HealthRecord> getRecordsByModule();

	List<HealthRecord> getRecords();

	long countForModules(List<String> entryUuids);

	long getTotalCount();
}
