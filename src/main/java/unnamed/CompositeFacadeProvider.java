/*
 * Hands out configuration facades. Callers get one shared non-cloud facade, or a cloud facade
 * built on first use for each address and cached under that address. getFacade calls prepare on
 * whichever facade it returns. releaseFacade and releaseAll call release, and also drop cloud
 * facades from the cache, so the next getFacade for that address builds and prepares a fresh
 * CloudFacade.
 */
package unnamed;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;

public class CompositeFacadeProvider {

    private static final String FACTORY_NAME = "CompositeConfigurationInterfaceFactory";

    private NonCloudFacade globalFacade = new NonCloudFacade();

    /**
     * This cache has no size limit and no expiry, so an entry stays until releaseFacade or
     * releaseAll invalidates it; the loader builds a CloudFacade the first time an address is
     * requested.
     */
    private LoadingCache<DeviceAddress, ReportConfigFacade> cloudFacades = CacheBuilder.newBuilder()
            .build(new CacheLoader<DeviceAddress, ReportConfigFacade>() {
                @Override
                public ReportConfigFacade load(DeviceAddress serialNumber) {
                    return new CloudFacade(serialNumber);
                }
            });

    public ReportConfigFacade getFacade(DeviceAddress identKey, ServiceLocator.ConfigMode configViewMode) {
        final String methodname = "getGlobalFacade";
        // The null address and fourSerial always get the global facade, even in cloud mode, as
        // does every key in any other mode.
        if (configViewMode == ServiceLocator.ConfigMode.CLOUD_CONFIG &&
                !identKey.equals(DeviceAddress.getNullAddress()) &&
                !identKey.equals(DeviceAddress.fourSerial)) {
            try {
                ReportConfigFacade result;
                // The lookup (and any first-time load) and prepare run together under the
                // provider's lock, so concurrent callers cannot interleave one facade's creation
                // with another caller's prepare.
                synchronized (this) {
                    result = cloudFacades.get(identKey);
                    result.prepare();
                }
                return result;
            } catch (ExecutionException | UncheckedExecutionException e) {
                throw new DataRuntimeException("Unable to get cloud facade for identKey " + identKey, e);
            }
        }

        globalFacade.prepare();
        return globalFacade;
    }

    public void releaseFacade(DeviceAddress identKey) {
        // fourSerial releases the shared facade but never evicts anything; every other key
        // releases and evicts its cached cloud facade, if there is one.
        if (identKey.equals(DeviceAddress.fourSerial)) {
            globalFacade.release();
        } else {
            ReportConfigFacade facade = cloudFacades.getIfPresent(identKey);
            if (facade != null) {
                facade.release();
            }
            cloudFacades.invalidate(identKey);
        }
    }

    public void releaseAll() {
        globalFacade.release();

        // The values are copied first because asMap() is a live view that invalidateAll would
        // empty; the facades are released only after they leave the cache.
        Collection<ReportConfigFacade> cloudFacadesCopy = new HashSet<>(cloudFacades.asMap().values());
        cloudFacades.invalidateAll();
        cloudFacadesCopy.stream().forEach(ReportConfigFacade::release);
    }

}
