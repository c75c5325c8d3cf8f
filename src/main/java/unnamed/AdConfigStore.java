package unnamed;

import java.util.Collection;
import java.util.List;

import wc.utils.ad.adConfigurationData;
import wc.utils.ad.jobQueueDataAd;

/**
 * Stores ad configurations by name, together with job queue data and a storage pair kept as an
 * IntPair.
 */
public interface AdConfigStore {
    
    void putAdConfig(adConfigurationData adConfig, String name);
    void deleteAdConfig(String name);
    Collection<adConfigurationData> getAllAdConfigs();
    adConfigurationData getAdConfig(String name);

    void removeJobQueue(String name);

    IntPair getAdStorage();
    void setAdStorage(IntPair pair);

    jobQueueDataAd getJobQueueData(String name);

    List<String> listAdKeys(adConfigurationData adConfig);

    int findAdIndex(adConfigurationData adConfig, String key);
    
}
