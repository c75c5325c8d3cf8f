/*
 * Decides whether SSL traffic for a user and host is inspected, and holds the lists that exempt
 * traffic from inspection. Exemptions come from a process-wide set of default tunnelled sites
 * loaded by initDefaultTunnels, plus per-policy URL entries and tunnelled category indexes. Users
 * and groups inherited from the policy choose who is inspected at all. toXmlSpecific writes URL
 * entries in the same "url,inspect" form that urlsAdd parses back.
 */
package wc.utils.policy;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import unnamed.GaiDirectory;
import unnamed.ExtendedInterface;
import unnamed.UrlPattern;
import unnamed.StringUtils;
import unnamed.IntParser;

import wc.proxy.proxyConfiguration;

public class policyDataSSL extends policyData {

    /**
     * Category indexes whose sites are never inspected, whatever the user or group.
     */
    private final Set<Integer> tunneledCategoryIndexes;
    private final Set<UrlEntry> urls;
    private final Set<UrlPattern> urlPatterns;
    /**
     * The default entries and their parsed patterns are kept in step by addDefaultTunnelUrl; they
     * are static, so every instance shares them.
     */
    private static final Set<UrlEntry> DEFAULT_TUNNELLED_URLS;
    private static final Set<UrlPattern> DEFAULT_URL_PATTERNS;
    /**
     * One lock for all instances guards the static default sets and also each instance's urls and
     * urlPatterns.
     */
    private static final ReentrantReadWriteLock LOCK;

    /**
     * A URL with a flag for whether it is inspected. Equality and hash use only the url, so a set
     * holds at most one entry per URL whatever the flag.
     */
    public static class UrlEntry {

        public String url;
        public boolean inspect = true;

        private UrlEntry(String url, boolean inspect) {
            this.url = url;
            this.inspect = inspect;
        }

        public String getUrl() {
            return url;
        }

        public boolean getInspect() {
            return inspect;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 43 * hash + Objects.hashCode(this.url);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final UrlEntry other = (UrlEntry) obj;
            return Objects.equals(this.url, other.url);
        }

        public static Comparator<UrlEntry> getComparator() {
            return comparator;
        }
        private static final Comparator<UrlEntry> comparator = new Comparator<UrlEntry>() {
            @Override
            public int compare(UrlEntry o1, UrlEntry o2) {
                return o1.url.compareTo(o2.url);
            }
        };
    }

    public policyDataSSL() {
        super("Default", "SSL", "Default SSL Policy");
        this.tunneledCategoryIndexes = new HashSet<Integer>();
        this.urls = new HashSet<UrlEntry>();
        urlPatterns = new HashSet<UrlPattern>();
    }

    /**
     * Replaces the shared default URL entries with ExtendedInterface' tunnelled sites. Holding the write
     * lock keeps readers from seeing a half-built set.
     */
    public static void initDefaultTunnels() {
        LOCK.writeLock().lock();
        try {
            DEFAULT_TUNNELLED_URLS.clear();
            DEFAULT_URL_PATTERNS.clear();
            for (String s : ExtendedInterface.getInstance().getTunnelledSites()) {
                addDefaultTunnelUrl(s);
            }

        } finally {
            LOCK.writeLock().unlock();
        }
    }

    /**
     * Returns true when the hostname matches any default pattern or any pattern added through
     * urlsAdd; the defaults are checked first.
     */
    private boolean isTunneledUrl(String hostname) {
        LOCK.readLock().lock();
        try {
            for (UrlPattern patt : DEFAULT_URL_PATTERNS) {
                if (patt.matches(hostname)) {
                    return true;
                }
            }
            for (UrlPattern patt : urlPatterns) {
                if (patt.matches(hostname)) {
                    return true;
                }
            }
        } finally {
            LOCK.readLock().unlock();
        }
        return false;
    }

    public boolean isInspect(long gid, String username, String hostname, int categoryIndex) {
        // Inspection needs all three conditions: the category is not tunnelled, the group id or
        // the username is in the policy, and the host matches no tunnel pattern. A listed user on
        // a tunnelled category is therefore not inspected.
        boolean inspectThisSite = !tunneledCategoryIndexes.contains(categoryIndex)
                && (groupsGet().contains(gid)
                || usersGet().contains(username));
        return inspectThisSite && !isTunneledUrl(hostname);
    }

    public boolean isInspect(String username, String hostname, int categoryIndex) {
        // Resolves the group id from the username through GaiDirectory.getParentUidOrDefault, then
        // applies the same rule as the four-argument overload.
        long gid = GaiDirectory.getParentUidOrDefault(username);
        return isInspect(gid, username, hostname, categoryIndex);
    }

    @Override
    public String toXmlSpecific() {
        StringBuffer sb = new StringBuffer();
        LOCK.readLock().lock();
        try {
            // Only per-policy entries are written, not the default tunnelled sites.
            for (UrlEntry entry : urls) {
                sb.append("\t\t<add urls=\"").
                        append(StringUtils.encodeHtmlAmpersand(entry.url)).
                        append(",").append(entry.inspect).append("\"/>").append("\n");
            }
        } finally {
            LOCK.readLock().unlock();
        }

        for (int i : tunneledCategoryIndexes) {
            sb.append("\t\t<add categoryIndex=\"").append(i).append("\"/>").append("\n");
        }
        return sb.toString();
    }

    @Deprecated
    public final void idSet(String id) {
    }

    public Set<UrlEntry> urlsGet() {
        LOCK.readLock().lock();
        Set<UrlEntry> result;
        try {
            // Per-policy entries go in first. When a URL is in both sets, the per-policy entry and
            // its flag are kept, because addAll does not replace an equal element.
            result = new HashSet<UrlEntry>(urls);
            result.addAll(DEFAULT_TUNNELLED_URLS);
        } finally {
            LOCK.readLock().unlock();
        }
        return result;
    }

    private static void addDefaultTunnelUrl(String url) {
        DEFAULT_TUNNELLED_URLS.add(new UrlEntry(url, false));
        DEFAULT_URL_PATTERNS.add(UrlPattern.parsePattern(url));
    }

    private static Set<UrlEntry> defaultTunnelledUrlsGet() {
        LOCK.readLock().lock();
        try {
            return new HashSet<UrlEntry>(DEFAULT_TUNNELLED_URLS);
        } finally {
            LOCK.readLock().unlock();
        }
    }

    public static boolean isDefaultTunnelledUrl(String url) {
        for (UrlEntry entry : defaultTunnelledUrlsGet()) {
            if (entry.getUrl().equalsIgnoreCase(url)) {
                return true;
            }
        }
        return false;
    }

    public void urlsAdd(String url) {
        LOCK.writeLock().lock();
        try {
            // The write lock is already held here. ReentrantReadWriteLock lets its holder also
            // take the read lock inside isDefaultTunnelledUrl. URLs that equal a default site,
            // ignoring case, are dropped.
            if (isDefaultTunnelledUrl(url)) {
                return;
            }
            String[] parts = url.split(",");
            UrlEntry entry;
            // "site.com,false" gives url site.com with inspect false, and "site.com" gives inspect
            // true. "a,b,c" keeps the whole string as url but builds its pattern from "a".
            // Boolean.valueOf turns anything but "true" (in any case) into false.
            if (parts.length == 2) {
                entry = new UrlEntry(parts[0], Boolean.valueOf(parts[1]));
            } else {
                entry = new UrlEntry(url, true);
            }
            // A URL that is already present keeps its old entry and flag, since HashSet.add
            // ignores an equal element.
            urls.add(entry);
            urlPatterns.add(UrlPattern.parsePattern(parts[0]));
        } finally {
            LOCK.writeLock().unlock();
        }
    }

    public void categoryIndexAdd(String i) {
        tunneledCategoryIndexes.add(IntParser.parseInt(-1, i));
    }

    public void categoryIndexAdd(int i) {
        tunneledCategoryIndexes.add(i);
    }

    public Collection<Integer> categoryIndexesGet() {
        // Returns the live set, so changes made by callers alter this policy.
        return tunneledCategoryIndexes;
    }

    public void categoryIndexesClear() {
        tunneledCategoryIndexes.clear();
    }

    @Override
    public void setDefaultValues() {
        // Nothing is cleared first, so the configured values are added to whatever the policy
        // already holds.
        String ids = proxyConfiguration.getInstance().getParameter("ssl.inspection_included_ids", "");

        String usernames = proxyConfiguration.getInstance().getParameter("ssl.inspection_included_usernames", "");

        String categoryIndexes = proxyConfiguration.getInstance().getParameter("ssl.inspection_excluded_categories", "");

        boolean emptyIds = "".equals(ids.trim());
        boolean emptyUsernames = "".equals(usernames.trim());
        boolean emptyCategoryNums = "".equals(categoryIndexes.trim());

        // With no configured ids, usernames or categories, only category index 16 is tunnelled and
        // no users or groups are added here.
        if (emptyIds && emptyUsernames && emptyCategoryNums) {
            tunneledCategoryIndexes.add(16);
            return;
        }

        if (!emptyUsernames) {
            // Usernames are split on |, while ids and categories are split on commas; "a|b" adds
            // users a and b.
            for (String username : usernames.split("[|]")) {
                userAdd(username);
            }
        }

        if (!emptyIds) {
            for (String gid : ids.split(",")) {
                groupAdd(gid);
            }
        }

        if (!emptyCategoryNums) {
            for (String categoryIndex : categoryIndexes.split(",")) {
                categoryIndexAdd(categoryIndex);
            }
        }
    }

    static {
        DEFAULT_TUNNELLED_URLS = new HashSet<UrlEntry>();
        DEFAULT_URL_PATTERNS = new HashSet<UrlPattern>();
        LOCK = new ReentrantReadWriteLock(false);
    }
}
