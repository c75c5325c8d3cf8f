package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Maintains a set of host names and checks whether a host is in the set.
 */
public class DomainHitList implements StringPairPredicate {
    private static final String HIT_LIST_NAME = "DomainHitList";


    // The host to check is converted to lowercase before lookup.
    private volatile Set<String> domains =
            new HashSet<>(2000);

    private static final DomainHitList INSTANCE = new DomainHitList();

    /**
     * Get the single instance of the DomainHitList.
     *
     * @return the single instance of DomainHitList
     */
    public static DomainHitList getInstance() {
        return INSTANCE;
    }

    /**
     * Create a new DomainHitList based on the current data in this instance of
     * DomainHitList and a new list of domains.
     *
     * @param newDomains list of new domains to add
     * @return new DomainHitList representing the combination of the current
     * data and the new domains
     */
    public DomainHitList withDomains(Collection<String> newDomains) {
        // Returns a separate instance. The current instance, including the singleton, is left
        // unchanged.
        DomainHitList result = new DomainHitList();
        result.domains.addAll(domains);
        result.domains.addAll(newDomains);
        return result;
    }

    /**
     * Private constructor so that client code cannot create a new DomainHitList.
     */
    private DomainHitList() {
    }

    /**
     * Set the domain strings to accept.
     *
     * @param domains domains to be included in the hit list.
     */
    public void setDomains(final Set<String> domains) {
        // The given set is stored as is. Hosts are lowercased before lookup, so only lowercase
        // entries can ever match.
        this.domains = domains;
    }

    /**
     * Return true if the host is in the hit list and false if not.
     *
     * @param host   host name to check for.
     * @param urlRef url to check, it is ignored.
     * @return true if the host is in the hit list and false if not.
     */
    @Override
    public Boolean apply(String host, String urlRef) {
        // A null host never matches. urlRef is not consulted.
        return host == null ? false : domains.contains(host.toLowerCase(Locale.ENGLISH));
    }

}
