/*
 * Declares how VPN sessions are inserted, updated by key and matched against stored sessions.
 */
package unnamed;

import java.util.Optional;

import wc.reporter.parsers.records.consumers.vpn.VpnSession;

public interface VpnSessionMatcher {

    boolean insertSession(VpnSession session);

    boolean updateSession(String key, VpnSession session);

    Optional<SessionMatch> findMatch(VpnSession session);

    /**
     * Immutable pair of a stored session key and its session, as returned by findMatch.
     */
    class SessionMatch {
        private final String key;
        private final VpnSession session;

        public SessionMatch(String key, VpnSession session) {
            this.key = key;
            this.session = session;
        }

        public String getKey() {
            return key;
        }

        public VpnSession getSession() {
            return session;
        }
    }
}
