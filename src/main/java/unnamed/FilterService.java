package unnamed;

import java.util.List;
import java.util.Optional;

public interface FilterService
{

    public List<FilterEntry> getEntries();

    public boolean isActive();

    public void setActive(boolean active);

    public void reload();

    public void flush();

    /**
     * Returns an Optional, so callers must handle an empty result.
     */
    public Optional<String> lookup(String host, String comment);

}
