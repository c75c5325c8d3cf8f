/*
 * Implements FilterService with every method throwing UnsupportedOperationException, so start,
 * stop, isEnabled and each other call fail at run time instead of returning a value.
 */
package unnamed;

import java.util.List;
import java.util.Optional;

/**
 * Implementation whose operations are all unsupported.
 */
public class UnsupportedProxyConfig implements FilterService {

    @Override
    public List<FilterEntry> getRecentRecords() {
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
    public void start() {
        throw new UnsupportedOperationException("Not supported yet.");  
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException("Not supported yet.");  
    }

    /**
     * Throws before looking at host or recordType, so any arguments, null included, fail the same
     * way.
     */
    @Override
    public Optional<String> lookup(String host, String recordType) {
        throw new UnsupportedOperationException("Not supported yet.");  
    }
    
}
