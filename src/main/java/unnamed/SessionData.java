/*
 * Identity state for one client session: the client IP, two forms of the username and how the
 * session was authenticated. A new or reset instance is PENDING with "-" for both names.
 * setCredentials fills them: for IP type the raw name goes to username unchanged, while other
 * types store a normalized form from prepareId and keep the raw name in loggerUsername. The
 * domain-stripping and lowercasing flags are fixed at construction and copied by clone. The
 * predicate methods read the stored type and username to classify the session.
 */
package unnamed;

import wc.utils.logging.logging;

public class SessionData {

    public enum AuthenticationType {
        PENDING, IP, DIRECT, BYPASS, CACHE, CACHE_EXCEPTION, CLIENT, NEGOTIATE, NTLM, BASIC, COOKIE, TMP, AUP
    }

    private static String logSource = "AuthenticationInfo";
    private String loggerUsername;
    private String username;
    private String ipAddress;
    private AuthenticationType authenticationType;
    /**
     * When set, prepareId drops any domain part before the last backslash and after the last "@".
     */
    private boolean stripDomain;
    private boolean lowercaseIds;

    public SessionData(String ipAddress, boolean stripDomain, boolean lowercaseIds) {
        this.ipAddress = ipAddress;
        this.loggerUsername = "-";
        this.username = "-";
        this.authenticationType = AuthenticationType.PENDING;
        this.lowercaseIds = lowercaseIds;
        this.stripDomain = stripDomain;
    }

    @Override
    public SessionData clone() {
        // Builds a new instance from the same IP and flags, then copies the name and type fields
        // onto it.
        SessionData clone = new SessionData(this.ipAddress, this.stripDomain, this.lowercaseIds);
        clone.loggerUsername = this.loggerUsername;
        clone.username = this.username;
        clone.authenticationType = this.authenticationType;
        return clone;
    }

    public final void reset() {
        this.loggerUsername = "-";
        this.username = "-";
        this.authenticationType = AuthenticationType.PENDING;
    }

    public void setCredentials(String rawUsername, AuthenticationType authenticationType) throws AuthenticationException2 {
        // A null username is rejected before any field changes, so the previous credentials stay
        // in place.
        if (rawUsername == null) {
            throw new AuthenticationException2(logSource + ": null passed for username.");
        } else {
            if (authenticationType == AuthenticationType.IP) {
                this.loggerUsername = "-";
                this.username = rawUsername;
            } else {
                // Non-IP types store the normalized ID for matching and keep the raw text for
                // logging.
                this.username = prepareId(rawUsername);
                this.loggerUsername = rawUsername;
            }
            this.authenticationType = authenticationType;
        }
    }

    private String prepareId(String rawUsername) throws AuthenticationException2 {
        String methodName = "prepareId";
        try {
            String result = StringUtils.decodePercentEncoding(rawUsername);
            int lastIndex;
            // The index check only guards the replace, which turns every "/" into "\" so both
            // separators are handled the same way afterwards.
            if ((lastIndex = result.lastIndexOf("/")) != -1) {
                result = result.replace('/', '\\');
            } // if
            // Lowercasing happens before stripping: "CORP/Jane.Doe" becomes "corp\jane.doe" and
            // then "jane.doe".
            if (this.lowercaseIds) {
                result = result.toLowerCase();
            }
            if (this.stripDomain) {
                lastIndex = result.lastIndexOf("\\");
                // The check is > 0 rather than >= 0, so a leading separator is kept: "\jdoe" stays
                // as it is, while "jdoe@REALM" becomes "jdoe".
                if (lastIndex > 0) {
                    result = result.substring(lastIndex + 1);
                }
                lastIndex = result.lastIndexOf("@");
                if (lastIndex > 0) {
                    result = result.substring(0, lastIndex);
                }
            }
            return result;
        } catch (Exception ex) {
            String message;
            if (logging.getInstance().perrReady()) {
                message = "ERROR: While preparing ID (" + rawUsername + "). " + ex;
                logging.getInstance().perr(logSource, methodName, message);
                logging.getInstance().perrStackTrace(logSource, methodName, ex);
            }
            AuthenticationException2 authEx = new AuthenticationException2(logSource + ": Exception when formatting raw username.");
            authEx.initCause(ex);
            throw authEx;
        } // try
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public final String getLoggerUsername() {
        return loggerUsername;
    }

    public boolean isStripDomain() {
        return stripDomain;
    }

    public boolean isLowercaseIds() {
        return lowercaseIds;
    }

    public final String getUsername() {
        return username;
    }

    public final String getAuthenticationId() {
        return (this.authenticationType == AuthenticationType.IP) ? this.loggerUsername : this.username;
    }

    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public boolean isResolved() {
        // Any type other than PENDING counts as resolved, including BYPASS and TMP.
        return (this.authenticationType != AuthenticationType.PENDING);
    }

    public boolean isBypass() {
        return (this.authenticationType == AuthenticationType.BYPASS);
    }

    public boolean isTmp() {
        return (this.authenticationType == AuthenticationType.TMP);
    }

    public boolean isDirect() {
        return (this.authenticationType == AuthenticationType.DIRECT);
    }

    public boolean isCached() {
        return (this.authenticationType == AuthenticationType.CACHE) || (this.authenticationType == AuthenticationType.CACHE_EXCEPTION);
    }

    public boolean isExcluded() {
        // Usernames ending in "$" or "#" are excluded whatever their type, and BYPASS, TMP and
        // DIRECT sessions are excluded whatever their name.
        return (this.username.endsWith("$") || this.username.endsWith("#") || this.isBypass() || this.isTmp() || this.isDirect());
    }

    @Override
    public String toString() {
        return "AuthenticationInfo{" + "loggerUsername=" + loggerUsername + ", username=" + username + ", ipAdress=" + ipAddress + ", authenticationType=" + authenticationType + '}';
    }

}// class SessionData
