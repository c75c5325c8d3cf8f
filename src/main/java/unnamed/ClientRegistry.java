/*
 * Declares start, reset and stop calls, an enabled flag, RedirectRecord lookups by URL and port,
 * and listing and int-returning removal by client IP.
 */
package unnamed;

import java.util.List;
import java.util.Optional;

public interface ClientRegistry
{

    public List<RedirectRecord> getRedirects();

    public Optional<RedirectRecord> findRedirect(String url, int port);

    public void start();

    public void reset();

    public void stop();

    public boolean isEnabled();

    public void setEnabled(boolean enabled);

    public List<CacheLookupResult> listRedirectsFor(String clientIP);

    public int removeRedirectsFor(String clientIP);

}
