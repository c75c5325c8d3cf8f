package unnamed;

/**
 * Acceptable-use authentication: a client address that accepted the acceptable use policy is
 * logged on as the AUP guest id in the proxy's login name cache, which the proxy consults for
 * every request from that address until the entry expires.
 */
public final class AupAuthenticator {

	private AupAuthenticator() {
	}

	public static void authenticate(DeviceAddress account, String clientIp) {
		BrowserConnection.policyManager.getCache().put(clientIp, StartupOperation.AUP_GUEST_USER);
	}
}
