package unnamed;

import java.util.Map;

/**
 * Wraps another results object and saves this wrapper through the registry's backups after each
 * change.
 */
public class NotifyingConfigStore implements ReportJobResults {

	private ReportJobResults delegate;
	private int version = -1;
	private DeviceAddress registry;

	public NotifyingConfigStore(DeviceAddress registry, ReportJobResults delegate) {
		this.delegate = delegate;
		this.registry = registry;

	}

	@Override
	public ProfileRecord getJob() {
		return delegate.getJob();
	}

	@Override
	public void setJob(ProfileRecord job) {
		// Unlike the other setters, this one does not trigger a save.
		delegate.setJob(job);
	}

	@Override
	public void putResult(String key, ResultValue value) {
		// The delegate is updated first so that the save sees the new value.
		delegate.putResult(key, value);
		// any change to the reports needs these values to be written out
		ServiceLocator.getPolicyRegistry(registry).saveReportHistory(this);
	}

	@Override
	public Map<String, ResultValue> getResults() {
		return delegate.getResults();
	}

	@Override
	public Map<String, String> getResultValues() {
		return delegate.getResultValues();
	}

	@Override
	public long getRecordCount() {
		return delegate.getRecordCount();
	}

	@Override
	public void setRecordCount(long records) {
		delegate.setRecordCount(records);
		// any change to the reports needs these values to be written out
		ServiceLocator.getPolicyRegistry(registry).saveReportHistory(this);
	}

	@Override
	public JobStatus getStatus() {
		return delegate.getStatus();
	}

	@Override
	public void setStatus(JobStatus status) {
		delegate.setStatus(status);
		// any change to the reports needs these values to be written out
		ServiceLocator.getPolicyRegistry(registry).saveReportHistory(this);
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Kept only here, never passed to the delegate. It starts at -1 and no setter changes it.
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public Map<String, String> getMetadata() {
		return delegate.getMetadata();
	}
	
	@Override
	public void setSaved(boolean saved) {
		delegate.setSaved(saved);
		// any change to the reports needs these values to be written out
		ServiceLocator.getPolicyRegistry(registry).saveReportHistory(this);
	}
	
	@Override
	public boolean isSaved() {
		return delegate.isSaved();
	}
}
