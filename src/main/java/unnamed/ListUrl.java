package unnamed;

/**
 * Holds the parts of a url (host, path, normalized url, hash, domain)
 * so they are computed once for the url lookup.
 *
 * Urls starting with "." are treated as relative and are not parsed.
 */
public class ListUrl {
    private static final String TAG="listUrlString";

    /**
     * Boxed, but always set from startsWith, so never null.
     */
    private final Boolean relative;

    private final String host;

    private final String path;

    private final String normalizedUrl;

    private final String rawUrl;

    // hash of host via HashUtil
    private final String hash;

    private final String domain;

    public ListUrl(String rawUrl) {
        // rawUrl must not be null. A leading "." marks the url as relative, and then every derived
        // field stays null, so callers check getRelative first.
        relative = rawUrl.startsWith(".");

        this.rawUrl = rawUrl;

        if (false == relative) {

            this.host = StringUtils.getRawDomainName(rawUrl);

            this.normalizedUrl = StringUtils.getRawUrl(rawUrl);

            this.path = StringUtils.getPathAfterSlash(normalizedUrl);

            // The hash is taken of the host value, not of the whole url.
            this.hash = HashUtil.getInstance().getHexDigest(host);

            this.domain = StringUtils.getPathAfterSlash(normalizedUrl);

        } else {
            this.host = null;
            this.path = null;
            this.normalizedUrl = null;
            this.hash = null;
            this.domain = null;
        }
    }

    @Override
    public final String toString() {
        StringBuffer result = new StringBuffer();
        // For relative urls both url and hash print as "null".
        result.append(TAG+":url(" + normalizedUrl + "),hash(" + hash + ")");
        return result.toString();
    }

    public final String getHost() {
        return host;
    }

    public final String getPath() {
        return path;
    }

    public final String getNormalizedUrl() {
        return normalizedUrl;
    }

    public final String getRawUrl() {
        return rawUrl;
    }

    public final String getHash() {
        return hash;
    }

    public final String getDomain() {
        return domain;
    }

    public final Boolean getRelative() {
        return relative;
    }


}
