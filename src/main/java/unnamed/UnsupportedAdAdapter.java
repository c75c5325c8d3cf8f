/*
 * AdConfigStore for one identity in which every operation, reads included, throws
 * UnsupportedOperationException. Callers must avoid calling it or catch the exception. Nothing is
 * ever stored or returned.
 */
package unnamed;

import java.util.Collection;
import java.util.List;

import wc.utils.ad.adConfigurationData;
import wc.utils.ad.jobQueueDataAd;

/**
 * Ad configuration store that supports no operations.
 *
 */
public class UnsupportedAdAdapter extends AbstractIdentityAdapter implements AdConfigStore {

    /**
     * Instantiates a new UnsupportedAdAdapter.
     *
     * @param key the identityKey
     */
    public UnsupportedAdAdapter(DeviceAddress key) {
        // The key is kept only for getIdentityKey and toString.
        super(key);
    }

    @Override
    public void putAdConfig(adConfigurationData config, String serial) {
        // Writes fail before touching anything, so no configuration is kept for any serial.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void deleteAdConfig(String serial) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Collection<adConfigurationData> getAllAdConfigs() {
        // Even listing throws, rather than returning an empty collection.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public adConfigurationData getAdConfig(String serial) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void queueImport(String serial) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public IntPair getImportSettings() {
        // Import settings can be neither read nor set.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setImportSettings(IntPair adData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public jobQueueDataAd getJobQueueData(String serial) {
        // Per-serial job data is also unavailable.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<String> getNamingContexts(adConfigurationData config) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int countUsersInContext(adConfigurationData config, String key) {
        // No count is returned; the call always throws instead.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
