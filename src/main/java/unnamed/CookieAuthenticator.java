package unnamed;

import wc.cf.server.cfsCfgMaster;

/**
 * Cookie authentication of proxy users: the browser is sent to a page on the product's own
 * domain, which the proxy answers itself.
 */
public class CookieAuthenticator {

	/**
	 * The host name of the cookie authentication pages, the product's default one.
	 */
	public static String getCookieDomain() {
		return cfsCfgMaster.productInfo.getDefaultCookieAuthDomain();
	}
}
