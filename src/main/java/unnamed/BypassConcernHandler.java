/*
 * Watches web log records for repeated authentication failures, turns them into bypass configs,
 * and removes those configs once the same path and agent authenticate. Failures (401 or 407
 * status) are counted per source IP, path without query string and user agent in the
 * AuthenticationMonitor. When the upgrade predicate accepts an entry, a bypass is added to the
 * BypassService and the path and agent are remembered in a small two-hour cache. A later
 * successful authentication either clears the monitor entry or, if there is none, deletes the
 * non-user bypass remembered in that cache.
 */
package unnamed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Handle a log record by tracking authentication failures, upgrading them to bypass configs,
 * and removing such configs again once authentication succeeds
 */
public class BypassConcernHandler implements RequestHandler {
  private final static String LOG_ACTION_NAME = "BypassConcernLogHitAction";
  private final AuthenticationMonitor concernStore;
  private final BypassService ruleStore;
  private final Predicate<AuthenticationMonitorInfo> upgradePredicate;
  private final Predicate<String> ignoredAgentFilter;
  /**
   * Remembers the path/agent keys whose bypass this handler created. It holds at most 500 keys,
   * and each is dropped two hours after being put, so an older bypass is no longer removed by a
   * later successful authentication.
   */
  private final Cache<String, Boolean> suppressedCache = CacheBuilder.newBuilder().maximumSize(500l)
      .expireAfterWrite(2, TimeUnit.HOURS).build();

  public BypassConcernHandler(final BypassService ruleStore,
                              final AuthenticationMonitor concernStore,
                              final Predicate<AuthenticationMonitorInfo> upgradePredicate,
                              final Predicate<String> ignoredAgentFilter) {
    this.ruleStore = ruleStore;
    this.concernStore = concernStore;
    this.upgradePredicate = upgradePredicate;
    this.ignoredAgentFilter = ignoredAgentFilter;
  }

  /**
   * Handle one web log record
   */
  @Override
  public void handle(final WebLogRecord webLogRecord) {
    final String sourceIp = webLogRecord.getSourceIp();
    // Strips the query string so every query to one path shares one concern and one bypass; e.g.
    // "/a/b?x=1" becomes "/a/b", and a URL with no "?" is kept whole.
    final int queryParamsIndex = webLogRecord.getUrl().indexOf("?");
    final String requestPath = queryParamsIndex != -1 ? webLogRecord.getUrl().substring(0, queryParamsIndex) : webLogRecord.getUrl();
    final String userAgent = webLogRecord.getUserAgent();
    final String username = webLogRecord.getAuthenticationInfo().getUsername();

    final SessionData.AuthenticationType authType = webLogRecord.getAuthenticationInfo().getAuthenticationType();
    // Any of these authentication types counts as a success. Every other type falls to the failure
    // branch, which then acts only on a 401 or 407 status.
    if (authType == SessionData.AuthenticationType.BASIC
            || authType == SessionData.AuthenticationType.NTLM
            || authType == SessionData.AuthenticationType.COOKIE
            || authType == SessionData.AuthenticationType.AUP
            || authType == SessionData.AuthenticationType.CLIENT
    ) {
      // Authentication succeeded: clear a tracked concern, or remove a bypass config created by this handler
      final Optional<AuthenticationMonitorInfo> info = concernStore.getInfo(sourceIp, requestPath, userAgent);
      if (info.isPresent()) {
        // An open concern is cleared rather than removed, so isCleared then keeps further failures
        // for this ip, path and agent from being counted.
        concernStore.markCleared(info.get());
      } else {
        String cachedUrl = cacheKey(requestPath, userAgent);
        // Only keys this handler upgraded are looked up, so bypasses created elsewhere are not
        // touched here.
        if (suppressedCache.getIfPresent(cachedUrl) != null) {
          final Optional<BypassConfig> bypass = ruleStore.findBypass(requestPath, userAgent);
          // Bypasses with reason USER are kept even when a cached key matches.
          if (bypass.isPresent() && bypass.get().getReason() != BypassConfig.BypassReason.USER) {
            AuditLog.getInstance().log(LOG_ACTION_NAME,
                    AuditLog.LogLevel2.INFO,
                    String.format("Deleted bypass config for url %s and agent %s because of " +
                                    "authenticated username %s from ip %s",
                            requestPath,
                            userAgent,
                            username,
                            sourceIp));
            ruleStore.removeBypass(bypass.get().getId());
            // Invalidating the key keeps later successful requests from looking the bypass up
            // again.
            suppressedCache.invalidate(cachedUrl);
          }
        }
      }
    } else if (("407".equals(webLogRecord.getStatusCode()) || "401".equals(webLogRecord.getStatusCode()))
        && !concernStore.isCleared(sourceIp, requestPath, userAgent)) {
      // There is an authentication error for this source ip, url and user agent, create a new info object for the authentication error
      final AuthenticationMonitorInfo info = concernStore.getInfo(sourceIp, requestPath, userAgent).orElseGet(
          () -> {
            // Creates and registers a concern on the first failure. A 401 is recorded as site
            // authentication, and the other qualifying status, 407, as proxy authentication.
            final AuthenticationMonitorInfo ninfo =
              new AuthenticationMonitorInfo(sourceIp,
                requestPath,
                userAgent, "401".equals(webLogRecord.getStatusCode())
                ? AuthenticationMonitorInfo.Reason.SITE_AUTHENTICATION :
                AuthenticationMonitorInfo.Reason.PROXY_AUTHENTICATION);

            concernStore.add(ninfo);
            return ninfo;
          });
        // Update the info object on every hit we see
        info.setLastSeen(Instant.now());
        // Hits and last-seen time are updated on every failing request, including the one that
        // created the concern, before the predicate is tested.
        info.incrementHits();

        // Upgrade to a bypass config once the predicate accepts the info
        if (upgradePredicate.test(info)) {
          AuditLog.getInstance().log(LOG_ACTION_NAME,
                AuditLog.LogLevel2.INFO,
                String.format("Upgrading bypass config for url %s and agent %s and result code %s " +
                        "and auth type %s with reason %s from ip %s with count %d and initial time " +
                        "of %s",
                  requestPath,
                  userAgent,
                  webLogRecord.getStatusCode(),
                  webLogRecord.getAuthenticationInfo().getAuthenticationType().name(),
                  info.getReason().name(),
                  sourceIp,
                  info.getHits(),
                  info.getCreatedAt().atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)));
            // Site authentication bypasses match any user agent ("*"), while proxy authentication
            // bypasses are tied to the failing agent.
            if (info.getReason() == AuthenticationMonitorInfo.Reason.SITE_AUTHENTICATION) {
              ruleStore.addBypass(new BypassConfig(requestPath, "*",
                BypassConfig.BypassReason.SITE_AUTHENTICATION));
            } else {
              ruleStore.addBypass(new BypassConfig(requestPath, userAgent,
                    BypassConfig.BypassReason.PROXY_AUTHENTICATION));
            }
            // The key is path plus the real agent even for a "*" site bypass, so only a later
            // success from that same agent finds it in the cache.
            String suppressedUrl = cacheKey(requestPath, userAgent);
            suppressedCache.put(suppressedUrl, true);
            // Clearing the concern after the upgrade keeps further failures on this ip, path and
            // agent from being counted or upgraded again.
            concernStore.markCleared(info);
          }

    }
  }

  /**
   * Build the cache key from the request path and user agent
   */
  private String cacheKey(String requestPath, String userAgent) {
    // Joins the two parts with an underscore, e.g. "/login" and "curl" give "/login_curl".
    return String.format("%s_%s", requestPath, userAgent);
  }
}
