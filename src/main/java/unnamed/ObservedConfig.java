/*
 * Wraps a ReportJobResults, forwarding every read to it and telling a ReportStorageManager to
 * store this wrapper after each change to results, record count, status or saved flag. The name
 * and timestamp live only on the wrapper and change without notifying the manager.
 */
package unnamed;

import java.util.Map;

public class ObservedConfig implements ReportJobResults {
    private final ReportJobResults delegate;
    private String name = null;
    private final ReportStorageManager observer;
    /**
     * Stays 0 until setTimestamp is called; nothing here sets it from the delegate.
     */
    private long timestamp = 0l;

    public ObservedConfig(String name, ReportJobResults jobResults, ReportStorageManager observer){
        delegate = jobResults;
        this.name = name;
        this.observer = observer;
    }
    @Override
    public ProfileRecord getJob() {
        return delegate.getJob();
    }

    @Override
    public void setJob(ProfileRecord job) {
        // Unlike the other setters, changing the job does not notify the observer.
        delegate.setJob(job);
    }

    @Override
    public void putResult(String key, ResultValue value) {
        delegate.putResult(key, value);
        // The wrapper, not the delegate, is passed so the store also sees the name and timestamp;
        // the call follows the update so the stored copy holds the new value.
        observer.storeResult(this);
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
    public void setRecordCount(long count) {
        delegate.setRecordCount(count);
        observer.storeResult(this);
    }

    @Override
    public JobStatus getStatus() {
        return delegate.getStatus();
    }

    @Override
    public void setStatus(JobStatus status) {
        delegate.setStatus(status);
        observer.storeResult(this);
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        // Changing the name does not trigger a store, so it is saved only with the next notifying
        // change.
        this.name = name;
    }

    /**
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public Map<String, String> getMetadata() {
        return delegate.getMetadata();
    }

    @Override
    public void setSaved(boolean isSaved) {
        delegate.setSaved(isSaved);
        observer.storeResult(this);
    }
    @Override
    public boolean isSaved() {
        return delegate.isSaved(); 
    }
    
    
}
