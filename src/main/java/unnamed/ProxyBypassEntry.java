package unnamed;

import org.json.JSONObject;

/**
 * Bypass rule pairing url and user-agent patterns with hit statistics, disabled and deletable
 * flags, and a reason. Equality and hash use only the two matchers, so id, stats, flags and reason
 * are ignored.
 */
public class ProxyBypassEntry {
    private static final String loggerName = "proxyBypassEntry";
    private RequestMatcher urlMatcher;
    private RequestMatcher userAgentMatcher;
    private long lastTime;
    private int count;

    /**
     * toString returns the display label, which toJson uses. toXml stores the ordinal instead, so
     * reordering or inserting constants changes what stored XML values mean.
     */
    public enum BypassReason {
        UNKNOWN(""), LIST("List"), CONNECTION_CLOSE("Closed"), SITE_AUTHENTICATION("401"), PROXY_AUTHENTICATION(
                "407"), USER("User"), REAUTH("Re-Auth");

        private String label;

        BypassReason(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    };

    private boolean disabled = false;
    private boolean deletable = true;
    private int id = 0;
    private BypassReason reason;
    /**
     * One counter shared by all instances. Ids are unique only within one class load and start
     * again from 0 after a restart.
     */
    private static int nextId = 0;

    /**
     * Constructs a new bypass entry.
     *
     * @param urlPattern       the url matching pattern to construct the matcher with
     * @param userAgentPattern the user agent matching pattern to construct the
     *                         matcher with
     */
    public ProxyBypassEntry(String urlPattern, String userAgentPattern) {
        urlMatcher = new RequestMatcher();
        // A null or empty pattern becomes "*".
        if (urlPattern != null && !urlPattern.equals("")) {
            urlMatcher.setPattern(urlPattern);
        } else {
            urlMatcher.setPattern("*");
        }

        userAgentMatcher = new RequestMatcher();
        if (userAgentPattern != null && !userAgentPattern.equals("")) {
            userAgentMatcher.setPattern(userAgentPattern);
        } else {
            userAgentMatcher.setPattern("*");
        }

        // default to never having been used
        lastTime = 0;
        count = 0;

        // enable it.
        disabled = false;

        // can be removed by user action.
        deletable = true;

        // initially unknown.
        reason = BypassReason.UNKNOWN;

        // sequentially assigned id's.
        id = ProxyBypassEntry.nextId++;
    }

    /**
     * Tests whether the specified url and user agent match this reject entry.
     *
     * @param url       the specified url
     * @param host      the host of the request
     * @param userAgent the user agent we are testing for in the request
     * @return true, if the request matches the specified url and user agent.
     */
    public boolean matchRequest(String url, String host, String userAgent) {
        boolean match = false;

        // Disabled entries never match and never record a hit.
        if (!disabled) {
            // The url pattern is tried against the full url first, then the host.
            if (urlMatcher.matches(url) || urlMatcher.matches(host)) {
                match = userAgentMatcher.matches(userAgent);
                if (match) {
                    // update time and increment count for a matching request.
                    recordHit();
                }
            }
        }

        return match;
    }

    /**
     * Determines whether this object is equal to the specified object.
     *
     * @param other the specified object
     * @return true, if the urlPattern and userAgentPattern match
     */
    @Override
    public boolean equals(Object other) {
        boolean equals = false;
        if (other instanceof ProxyBypassEntry) {
            ProxyBypassEntry entry = (ProxyBypassEntry) other;
            equals = this.urlMatcher.equals(entry.getUrlMatcher())
                    && this.userAgentMatcher.equals(entry.getUserAgentMatcher());
        }
        return equals;
    }

    /**
     * Returns a hash code value for the bypass entry.
     *
     * @return a hash code value for this object based upon the url and user agent
     *         match patterns
     */
    @Override
    public int hashCode() {
        // Mirrors equals by combining the two matcher hashes. With both hashes 0 the result is
        // 3*89*89 = 23763.
        int hash = 3;
        hash = 89 * hash + (this.urlMatcher != null ? this.urlMatcher.hashCode() : 0);
        hash = 89 * hash + (this.userAgentMatcher != null ? this.userAgentMatcher.hashCode() : 0);
        return hash;
    }

    /**
     * String representation of this ProxyBypassEntry, indicating the URL and
     * useragent patterns assigned to it.
     *
     * @return output suitable for printing
     */
    @Override
    public String toString() {
        StringBuilder retval = new StringBuilder();

        retval.append("URL:(").append(urlMatcher.toString()).append("),");
        retval.append("USER-AGENT: (").append(userAgentMatcher.toString()).append("),");
        retval.append("DISABLED: (").append(disabled).append("),");
        retval.append("DELETABLE: (").append(deletable).append(")");
        return retval.toString();
    }

    /**
     * Returns XML representation of this object with no indent.
     *
     * @return the XML representation
     */
    public String toXml() {
        return toXml("");
    }

    /**
     * Returns XML representation of this object.
     *
     * @param indent the indent to precede the entire block
     * @return the XML representation
     */
    public String toXml(String indent) {
        StringBuilder retval = new StringBuilder();

        retval.append(indent + "<entry>\n");
        retval.append(indent + "\t<set url=\"" + XmlScriptUtil.escape(String.valueOf(urlMatcher)) + "\"/>\n");
        retval.append(indent + "\t<set useragent=\"" + XmlScriptUtil.escape(String.valueOf(userAgentMatcher)) + "\"/>\n");
        retval.append(indent + "\t<set reason=\"" + getReasonOrdinal() + "\"/>\n");
        // disabled and deletable are written only when they differ from their defaults. A reader
        // must assume false and true when they are absent.
        if (disabled == true)
            retval.append(indent + "\t<set disabled=\"" + disabled + "\"/>\n");
        if (deletable == false)
            retval.append(indent + "\t<set deletable=\"" + deletable + "\"/>\n");
        retval.append(indent + "</entry>");

        return retval.toString();
    }

    /**
     * Convert the pattern/matcher into a JSON
     *
     * @return the object representation
     */
    public JSONObject toJson() {
        JSONObject retval = new JSONObject();
        // Any exception from put is ignored. The object is returned holding whatever keys were
        // added before it.
        try {
            retval.put("id", id);
            retval.put("url", urlMatcher);
            retval.put("useragent", userAgentMatcher);
            // lastTime 0 means never hit, so "lastTime" is left out.
            if (lastTime > 0) {
                retval.put("lastTime", TimeUtils.formatTimestamp(lastTime));
            }
            retval.put("count", count);
            retval.put("reason", getReasonName());
            retval.put("disabled", disabled);
            retval.put("deletable", deletable);
        } catch (Exception x) {
        }

        return retval;
    }

    /**
     * Sets the disabled flag for this object.
     *
     * @param disabled if set true, disable it
     */
    public final void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Sets the deletable flag for this object.
     *
     * @param deletable if set false, cannot be deleted by user action.
     */
    public final void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    /**
     * Updates the count and time when this was last hit.
     */
    public final void recordHit() {
        lastTime = System.currentTimeMillis();
        count++;
    }

    /**
     * Sets the reason for this one.
     *
     * @param reason the reason
     */
    public final void setReason(BypassReason reason) {
        this.reason = reason;
    }

    /**
     * Sets the reason for this one.
     *
     * @param index the reason index
     */
    public final void setReasonByOrdinal(int index) {
        // index must be from 0 to BypassReason.values().length - 1 (0 to 6). Anything else throws
        // ArrayIndexOutOfBoundsException. This is the inverse of getReasonOrdinal.
        this.reason = BypassReason.values()[index];
    }

    // ------------------- accessors -------------------
    /**
     * get disabled state
     *
     * @return true if disabled
     */
    public final boolean isDisabled() {
        return disabled;
    }

    /**
     * get deletable state
     *
     * @return true if deletable
     */
    public final boolean isDeletable() {
        return deletable;
    }

    /**
     * get the url matcher
     *
     * @return the url matcher
     */
    public final RequestMatcher getUrlMatcher() {
        return urlMatcher;
    }

    /**
     * get the user agent matcher
     *
     * @return the user agent matcher
     */
    public final RequestMatcher getUserAgentMatcher() {
        return userAgentMatcher;
    }

    /**
     * get the match count
     *
     * @return the match count
     */
    public final Integer getCount() {
        // Boxed so comparators can call compareTo on it.
        return Integer.valueOf(count);
    }

    /**
     * get the last time this was hit
     *
     * @return the last hit time in milliseconds
     */
    public final Long getLastTime() {
        return lastTime;
    }

    /**
     * get the id (serial no.) of this entry
     *
     * @return the id
     */
    public final int getId() {
        return id;
    }

    /**
     * get the reason ordinal
     *
     * @return the reason ordinal
     */
    public final int getReasonOrdinal() {
        return reason.ordinal();
    }

    /**
     * get the reason
     *
     * @return the reason
     */
    public final String getReasonName() {
        return reason.toString();
    }
}
