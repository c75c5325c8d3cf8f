package unnamed;

import com.google.common.collect.HashBiMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of ReportJobResults that is returned as the primary data
 * structure from a report job.
 * <p>
 * Contains a Map of ResultValues and a status enum object to report how the
 * job ended.
 * <p>
 * This is a simple data object that does not check for bad states.
 */
public class ReportJobResultsImpl implements ReportJobResults {
	private static String LOG_NAME = "ReportJobResults";

	/**
	 * This map is a BiMap, so values must be unique. ResultValue keeps identity equality, so
	 * putting the same instance under a second label throws IllegalArgumentException.
	 */
	private Map<String, ResultValue> results = HashBiMap.create();
	private final Map<String, String> metadata = new HashMap<>();

	/**
	 * A new result starts as QUEUED with a record count of -1, meaning not set.
	 */
	private JobStatus status = JobStatus.QUEUED;
	private long recordCount = -1;
	private ProfileRecord job;
	private boolean saved = false;

	public ReportJobResultsImpl(ProfileRecord job) {
		this.job = job;
	}

	/**
	 * @return Reference to the profile that generated this report.
	 */
	@Override
	public ProfileRecord getJob() {
		return job;
	}

	/**
	 * Sets the reference to the profile that generated this report.
	 *
	 * @param job Profile that generated this report.
	 */
	@Override
	public void setJob(ProfileRecord job) {
		this.job = job;
	}

	@Override
	public void putResult(String label, ResultValue resultValue) {
		// Putting under an existing label replaces that label's previous value.
		results.put(label, resultValue);
	}

	@Override
	public Map<String, ResultValue> getResults() {
		// Create a read-only map to ensure there are no accidental modifications to the results
		return Collections.unmodifiableMap(results);
	}

	@Override
	public Map<String, String> getResultValues() {
		// Returns a fresh copy each call, so changes to it never reach the stored results.
		Map<String, String> values = new HashMap<>();
		for (Map.Entry<String, ResultValue> entry : results.entrySet()) {
			values.put(entry.getKey(), entry.getValue().getValue());
		}
		return values;
	}

	@Override
	public JobStatus getStatus() {
		return status;
	}

	@Override
	public void setStatus(JobStatus status) {
		this.status = status;
	}

	@Override
	public void setRecordCount(long recordCount) {
		this.recordCount = recordCount;
	}

	@Override
	public long getRecordCount() {
		return recordCount;
	}

	@Override
	public Map<String, String> getMetadata() {
		// Unlike getResults, this returns the live map, and callers may add entries to it
		// directly.
		return metadata;
	}

	@Override
	public void setSaved(boolean status) {
		this.saved = status;
	}

	@Override
	public boolean isSaved() {
		return saved;
	}
}
