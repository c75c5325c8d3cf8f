/*
 * Implements ClientRegistry with every method throwing UnsupportedOperationException, so a caller
 * that starts, queries, resets or toggles it fails at run time; the class holds no state.
 */
package unnamed;

import java.util.List;
import java.util.Optional;

/**
 * Implementation whose operations are all unsupported.
 */
public class UnsupportedProxyStatistics implements ClientRegistry {

    @Override
    public List<RedirectRecord> getRedirects() {
        throw new UnsupportedOperationException("Not supported yet.");  
    }

    @Override
    public Optional<RedirectRecord> findRedirect(String string, int i) {
        // Throws before reading string or i, so no argument value avoids the exception.
        throw new UnsupportedOperationException("Not supported yet.");  
    }

    @Override
    public void reset() {
        throw new UnsupportedOperationException("Not supported yet.");  
    }

    @Override
    public void start() {
        throw new UnsupportedOperationException("Not supported yet.");  
    }

    @Override
    public boolean isEnabled() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setEnabled(boolean bln) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<CacheLookupResult> listRedirectsFor(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Throws instead of returning a count, so a caller never gets zero back for a name with no
     * redirects.
     */
    @Override
    public int removeRedirectsFor(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
