package unnamed;

import java.util.List;
import java.util.Optional;

public interface ClientRegistry
{

    public List<RedirectRecord> getClients();

    /**
     * Looks up by url and port. An Optional is returned, so a missing entry must be handled by the
     * caller.
     */
    public Optional<RedirectRecord> find(String url, int port);

    public void refresh();

    public void clear();

    public void shutdown();

    public boolean isEmpty();

    public void setEnabled(boolean enabled);

    public List<CacheLookupResult> lookup(String contentId);

    public int countFor(String url);

}
