package unnamed;

import java.util.List;
import java.util.Optional;

/**
 * Implementation whose operations are all unsupported.
 */
public class UnsupportedProxyStatistics implements ClientRegistry {

    /**
     * Every method throws UnsupportedOperationException, including isActive, clear and flush.
     * Nothing is stored, counted or reloaded, so this must only stand where none of these methods
     * is ever reached.
     */
    @Override
    public List<RedirectRecord> getAll() {
        throw new UnsupportedOperationException("Not supported yet.");  
    }

    @Override
    public Optional<RedirectRecord> findOne(String string, int i) {
        throw new UnsupportedOperationException("Not supported yet.");  
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("Not supported yet.");  
    }

    @Override
    public void reload() {
        throw new UnsupportedOperationException("Not supported yet.");  
    }

    @Override
    public boolean isActive() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setActive(boolean bln) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<CacheLookupResult> findByName(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int countByName(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void flush() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
