/*
 * Exposes an HttpsRedirectSystem as a client registry, gated by the appliance setting
 * "KVHTTPS_REDIRECT". The flag defaults to false, and start does nothing but log a warning while
 * it is off. setEnabled starts or stops the system only on a real change, and the redirect queries
 * pass straight through to the system.
 */
package unnamed;

import java.util.List;
import java.util.Optional;

public class HttpsRedirectNonCloudAdapter implements ClientRegistry {

    private static final String ADAPTER_NAME = "HttpsRedirectNonCloudAdapter";
    private static final String REDIRECT_FLAG_KEY = "KVHTTPS_REDIRECT";



    private final ApplianceSettings settings;
    private final HttpsRedirectSystem redirects = new HttpsRedirectSystem();

    public HttpsRedirectNonCloudAdapter(final ApplianceSettings settings) {
        this.settings = settings;
    }

    @Override
    public List<RedirectRecord> getRedirects() {
        return redirects.getRecords();
    }

    @Override
    public Optional<RedirectRecord> findRedirect(final String ip, final int port) {
        return redirects.findRecord(ip, port);
    }

    @Override
    public void start() {
        if (isEnabled()) {
            redirects.start();
        } else if (AppLogger.getInstance().isWarnEnabled()) {
            AppLogger.getInstance().warn(ADAPTER_NAME, "start", String.format("Could not start HTTPS Redirect, because it is disabled."));
        }
    }

    @Override
    public void reset() {
        // Reset only shuts down the redirect cache; it does not stop the system.
        redirects.shutdownCache();
    }

    @Override
    public void stop() {
        redirects.stop();
    }

    @Override
    public boolean isEnabled() {
        // A missing setting is saved as false, so redirects stay off until they are turned on.
        String enabled = settings.getSetting(REDIRECT_FLAG_KEY);
        if (null == enabled) {
            settings.setValue(REDIRECT_FLAG_KEY, Boolean.FALSE.toString());
            enabled = Boolean.FALSE.toString();
        }
        return Boolean.valueOf(enabled);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // The old state is read before the new value is saved, so the transition between the two
        // can be detected.
        boolean currentEnabled = isEnabled();
        settings.setValue(REDIRECT_FLAG_KEY, Boolean.toString(enabled));
        if (currentEnabled && !enabled) {
            stop();
        } else if (!currentEnabled && enabled) {
            start();
        }
    }

    @Override
    public List<CacheLookupResult> listRedirectsFor(final String clientIP) {
        return redirects.findRecords(clientIP);
    }

    @Override
    public int removeRedirectsFor(final String clientIP) {
        return redirects.removeRecords(clientIP);
    }
}
