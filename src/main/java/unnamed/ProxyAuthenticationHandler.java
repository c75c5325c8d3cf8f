package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Optional;

import wc.proxy.proxyConfiguration;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

/**
 * Decides how a proxy session gets its username: from the IP address, from the IP-keyed login-name
 * cache, from a bypass entry, or through an authenticator. A challenge from the last unresolved
 * call is kept for the caller.
 */
public class ProxyAuthenticationHandler {

    private static String LOG_TAG = "ProxyAuthentication";
    private LoginNameCache cacheConfig;
    private LoginNameCache.CacheMode cacheMode;
    private HttpResponse2 authResponse;
    private wc.proxy.FilterLevel proxyConfigMode;
    private BypassService bypassService;


    /**
     * Constructs a new proxy authentication handler.
     *
     * @param cacheMode the cache mode.
     * @param cacheConfig the cache configuration.
     * @param proxyConfigMode the proxy configuration mode.
     * @param bypassService the bypass service.
     */
    public ProxyAuthenticationHandler(LoginNameCache.CacheMode cacheMode, LoginNameCache cacheConfig,
        wc.proxy.FilterLevel proxyConfigMode, BypassService bypassService) {
        this.cacheConfig = cacheConfig;
        this.cacheMode = cacheMode;
        this.proxyConfigMode = proxyConfigMode;
        this.bypassService = bypassService;
    }


    /**
     * Handles the authentication.
     *
     * @param sourceIp the connection source IP address.
     * @param account the account.
     * @param session the session.
     * @param request the proxy request.
     *
     * @throws AuthenticationException2 on unexpected error.
     */
    public void handleAuthentication(InetAddress sourceIp, DeviceAddress account, SessionData session, 
        RequestArgs request) throws AuthenticationException2 {

        String methodName = "handleAuthentication";
        InetAddress ip;
        try {
            // The session's own address picks the rule. If that address cannot be resolved, the
            // connection's source address is used instead.
            ip = InetAddress.getByName(session.getIpAddress());
        } catch (UnknownHostException ex) {
            ip = sourceIp;
        }
        ProxyRule rule = ServiceLocator.getProxyTargetRegistry(account).getTargetByAddress(ip);

        // set the authentication to IP address?
        if (rule.getAuthMode() == ProxyRule.AuthMode.DISABLED) {
            // With authentication disabled, the IP string itself becomes the username, and neither
            // the cache nor the bypasses are consulted.
            session.setCredentials(session.getIpAddress(), SessionData.AuthenticationType.IP);
            return;
        }

        // get cached username?
        if (cacheMode == LoginNameCache.CacheMode.PRIMARY) {
            // In PRIMARY mode the cache is checked before bypasses and client authentication. A
            // cached hit ends the call here.
            applyCachedUsername(session, SessionData.AuthenticationType.CACHE);
            // no need to authenicate further
            if (session.isResolved()) {
                return;
            }
        }

        String domain = StringUtils.getRawDomainName(request.getFullUrl());
        Optional<BypassMatcher> matchingBypass = bypassService.findEntry(request.getRawUrl(), 
            domain, request.getHeader("User-Agent"));

        // Client authentication takes precedence over a bypass match. It is only logged here, and
        // the request falls through to the authenticator below.
        if (AuthenticatorFactory.isClientAuth(request)) {
            // client authentication
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(LOG_TAG, methodName, "Client authentication for (" + 
                    request.getFullUrl() + ")");
            }
        } else if (matchingBypass.isPresent()) {
            // we have a bypass for this request
            String username = matchingBypass.get().getEntry().getUsername();

            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(LOG_TAG, methodName, "Bypassing authentication for("
                        + request.getFullUrl() + ") w/ domain (" + domain
                        + ") with username (" + username + ")");
            }

            // if we are not using strict filter mode then use the bypass username
            if (proxyConfigMode != wc.proxy.FilterLevel.Strict) {
                /**
                 * We're reserving the "-" as a special value which
                 * we should treat as "bypassed".
                 */
                if ("-".equalsIgnoreCase(username)) {
                    // The "-" check ignores case. Any other bypass username is used exactly as
                    // stored.
                    username = "bypassed";
                }
                // In Strict mode the bypass username is never applied. Only ENABLED cache mode can
                // resolve the session on that path.
                session.setCredentials(username, SessionData.AuthenticationType.BYPASS);
            } else if (cacheMode == LoginNameCache.CacheMode.ENABLED) {
                // use cached username or proceed with regular authentication
                applyCachedUsername(session, SessionData.AuthenticationType.CACHE);
            }
        }

        // the user is already resolved
        if (session.isResolved()) {
            // In ENABLED mode, a cached name for this IP replaces credentials set by other means,
            // such as a bypass username.
            if (!session.isCached() && cacheMode == LoginNameCache.CacheMode.ENABLED) {
                // user resolved but not cached, then try to use cached username
                applyCachedUsername(session, SessionData.AuthenticationType.CACHE);
            }
            return;
        }

        Authenticator authenticator = AuthenticatorFactory.create(rule.getAuthMode(), account, 
            request, this.proxyConfigMode);
        authenticator.handle(session, request);

        if (session.isResolved()) {
            // Nothing is cached in DISABLED mode or for excluded sessions. Conflicts are only
            // detected in ENABLED mode, so PRIMARY mode overwrites an existing entry for the IP.
            if (cacheMode != LoginNameCache.CacheMode.DISABLED && !session.isExcluded()) {
                // new user successfully authenticated and not ignored
                if (hasConflictingEntry(session.getIpAddress(), session.getLoggerUsername())) {
                    // A second, different user on the same IP puts the IP on the ignore list
                    // instead of replacing the cached name.
                    cacheConfig.addIgnored(session.getIpAddress());
                } else if (!cacheConfig.isIgnored(session.getIpAddress())) {
                    // no conflicting entry and ip not in ignore list
                    cacheConfig.getCache().put(session.getIpAddress(), session.getLoggerUsername());
                }
            }
        } else {
            // Only this path sets the response. A later call that resolves leaves the previous
            // value in place.
            authResponse = authenticator.getResponse();
            if (authResponse == null) {
                // An unresolved session with no response leaves nothing to send the client, so
                // this is raised as an error.
                throw new AuthenticationException2(LOG_TAG + ": Authenticator type ("
                    + authenticator.getType() + ") did not provide response to: " + request.getFullUrl());
            }
        }
    }


    /**
     * Checks for conflicting cache entry.
     * 
     * @param ipAddress the IP address.
     * @param username the username.
     * @return <code>true</code> if a conflicting entry exists, <code>false</code> otherwise.
     */
    private boolean hasConflictingEntry(String ipAddress, String username) {
        // Only ENABLED mode checks for conflicts. Every other mode reports no conflict.
        if (cacheMode == LoginNameCache.CacheMode.ENABLED) {
            String previousUser = cacheConfig.getCache().getIfPresent(ipAddress);
            // The same username again is not a conflict, so a user who re-authenticates keeps the
            // entry.
            if (previousUser != null && !previousUser.equals(username)) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(LOG_TAG, "checkMultipleEntries", "WARNING: For IP \""
                            + ipAddress + "\" found previous entry \"" + previousUser
                            + "\" when trying to add \"" + username + "\". Add ip to ignore list.");
                }
                loggingEvent.system("USERNAME_CACHE WARNING: For IP \""
                        + ipAddress + "\" found previous entry \"" + previousUser
                        + "\" when trying to add \"" + username + "\". Add ip to ignore list.");
                return true;
            }
        }
        return false;
    }


    /**
     * Handles tasks when an exception occurs while getting cached username.
     * 
     * @param session the session. 
     */
    public void onCacheException(SessionData session) {
        // Only ENABLED mode falls back to the cache here, and it tags the credentials as
        // CACHE_EXCEPTION.
        if (cacheMode == LoginNameCache.CacheMode.ENABLED) {
            applyCachedUsername(session, SessionData.AuthenticationType.CACHE_EXCEPTION);
        }
    }


    /**
     * Applies cached username to the session.
     * @param session the session.
     * @param authType the authentication type.
     */
    private void applyCachedUsername(SessionData session, SessionData.AuthenticationType authType) {
        String cachedUsername = cacheConfig.getCache().getIfPresent(session.getIpAddress());
        // With no cached name for the IP, the session is left unchanged.
        if (cachedUsername != null) {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(LOG_TAG, "getCachedUsername", "Using cached username: "
                        + '"' + cachedUsername + '"' + ".");
            }
            try {
                session.setCredentials(cachedUsername, authType);
            } catch (AuthenticationException2 ex) {
                // probably unable to logon this user. Add client IP to ignore list.
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(LOG_TAG, "getCachedUsername", "ERROR: While setting"
                            + " cached username (" + cachedUsername + "). Add (" + session.getIpAddress()
                            + ") to ignore list." + ex);
                }
                // Once ignored, the IP is skipped by the cache write in handleAuthentication, so
                // later logins from it are not cached.
                cacheConfig.addIgnored(session.getIpAddress());
            }
        }
    }


    /**
     * Returns the authentication response to return to the client.
     * @return the authentication response.
     */
    public HttpResponse2 getAuthResponse() {
        // Null until some call ends unresolved.
        return authResponse;
    }
}
