/*
 * Adapts Active Directory configuration storage and import scheduling onto the adManager, jobQueue
 * and array singletons. Config edits change the manager's config map and then call
 * putConfiguration to persist it. Import requests keep one job per domain in jobCache. queueImport
 * compares that cached job with the queue's running job to decide whether to enqueue a fresh job
 * and, when secondaries exist, send it to them as well. Naming-context lookups and user counts
 * pass straight to AdDirectoryLookup.
 */
package unnamed;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import wc.utils.ad.adConfigurationData;
import wc.utils.ad.adManager;
import wc.utils.ad.jobQueueDataAd;
import wc.utils.array.array;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;

public class AdConfigStoreAdapter implements AdConfigStore {

    private static final String adapterName = "ActiveDirectoryImportNonCloudAdapter";

    /**
     * Last job created per domain name. queueImport compares it by reference with the running job
     * and checks doneGet on it. getJobQueueData returns it, or null for a domain that never
     * queued.
     */
    private ConcurrentHashMap<String, jobQueueDataAd> jobCache = new ConcurrentHashMap<>();

    @Override
    public adConfigurationData getAdConfig(String key) {
        return adManager.getInstance().getConfig(key);
    }

    @Override
    public Collection<adConfigurationData> getAllAdConfigs() {
        return adManager.getInstance().configsGet().values();
    }

    @Override
    public void deleteAdConfig(String name) {
        adManager.getInstance().configsGet().remove(name);
        adManager.getInstance().putConfiguration();
    }

    @Override
    public void putAdConfig(adConfigurationData adConfig, String key) {
        // Removes whatever is filed under key before adding the new object, then persists the
        // whole map with putConfiguration.
        adManager.getInstance().configsGet().remove(key);
        adManager.getInstance().addConfig(adConfig);
        adManager.getInstance().putConfiguration();
    }

    @Override
    public void queueImport(String domainName) {

        String methodName = "queueImport";

        jobQueueDataAd data = jobCache.get(domainName);

        //If the job of this domain is currently running it can't be replaced.
        AbstractJob match = jobQueue.getInstance().getCurrentRunningData();

        // Identity check: the domain counts as running only when the queue's running job is the
        // very object cached for it. A null cache entry never matches, because match must be
        // non-null.
        if ((match != null) && (match == data)) {
            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug(adapterName, methodName, "Job is already running!, do nothing");
            }
        } else if ((data == null) || (data.doneGet())) {
            //No job yet, or the previous job may be replaced

            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug(adapterName, methodName, "Adding job to Queue");
            }

            //Replace existing job with a fresh and empty one. 
            data = new jobQueueDataAd(domainName);

            //Add newly created Job to the queue.
            jobQueue.getInstance().enqueue(data, true);

            if (array.getInstance().hasSecondaries()) {
                //secondaries are available, sync the job to them
                new JobQueueCommands().enqueueJob(array.getInstance().arraysCommGet(), data);
            }
        } else {

            if (logging.getInstance().pdebugReady()) {
                logging.getInstance().pdebug(adapterName, methodName, "Job has finished running, or is in queue, do nothing");
            }
        }

        // Stores either the new job or the unchanged existing one. For example, a first call for a
        // domain creates, enqueues and caches a job. A second call made while that job waits in
        // the queue finds it neither done nor running, and keeps it.
        jobCache.put(domainName, data);

    }

    @Override
    public IntPair getImportSettings() {
        return adManager.getInstance().importSettingsGet();
    }

    @Override
    public void setImportSettings(IntPair data) {
        adManager.getInstance().importSettingsSet(data);
        adManager.getInstance().putConfiguration();

    }

    @Override
    public jobQueueDataAd getJobQueueData(String adName) {
        return jobCache.get(adName);
    }

    @Override
    public List<String> getNamingContexts(adConfigurationData data) {
        return AdDirectoryLookup.getNamingContexts(data);
    }

    @Override
    public int countUsersInContext(adConfigurationData data, String context) {
        return AdDirectoryLookup.countUsersInContext(data, context);
    }

}
