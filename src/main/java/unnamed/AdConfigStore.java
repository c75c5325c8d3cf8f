package unnamed;

import java.util.Collection;
import java.util.List;

import wc.utils.ad.adConfigurationData;
import wc.utils.ad.jobQueueDataAd;

/**
 * Stores ad configurations by name, together with job queue data and the import settings kept as an
 * IntPair.
 */
public interface AdConfigStore {
    
    void putAdConfig(adConfigurationData adConfig, String name);
    void deleteAdConfig(String name);
    Collection<adConfigurationData> getAllAdConfigs();
    adConfigurationData getAdConfig(String name);

    void queueImport(String name);

    IntPair getImportSettings();
    void setImportSettings(IntPair pair);

    jobQueueDataAd getJobQueueData(String name);

    List<String> getNamingContexts(adConfigurationData adConfig);

    int countUsersInContext(adConfigurationData adConfig, String namingContext);
    
}
