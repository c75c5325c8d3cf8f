/*
 * Declares start and stop, an enabled flag, recent FilterEntry records, and an optional string
 * lookup by host and record type.
 */
package unnamed;

import java.util.List;
import java.util.Optional;

public interface FilterService
{

    public List<FilterEntry> getRecentRecords();

    public boolean isEnabled();

    public void setEnabled(boolean active);

    public void start();

    public void stop();

    public Optional<String> lookup(String host, String recordType);

}
