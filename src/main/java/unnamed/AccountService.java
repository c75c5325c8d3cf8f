package unnamed;

import java.util.Collection;
import java.util.Map;

import wc.browser.accounts.browserAllowedGaiData;

public interface AccountService extends GaiDirectInterfaceWrapper.GaiDataProvider {

	/**
	 * Login has two outcomes.
	 */
	enum LoginResult {
		FAILED,
		SUCCESS
	}
	/**
	 * Token requests report a token failure separately from any other failure.
	 */
	enum TokenResult {
		FAILED_TOKEN,
		FAILED,
		SUCCESS
	}

	String getAccountId(String id);
	String getAccountKey(String id);
	String getAccountSecret(String id);

	String formatGaiRecord(boolean format, browserAllowedGaiData principalDetails, long timestamp, String serverName);

	Session openSession(GaiRecord entry);

	ExtendedProvider createRequest(Collection<Long> ouConfigIds, Collection<String> domainNames, GaiUser gaiUser);
	ResultHandler createMappedRequest(Collection<Long> srvcInstIds, Collection<String> sbDomains, Map<String, String> domainMappingRuleMap);
	SecondaryProvider createSimpleRequest(Collection<Long> srvcInstIds, Collection<String> sbDomains);
	TertiaryProvider createTokenRequest(ImportJob job);

	ResetCloudOperation getConfig();

	void refresh();

	long getAccountVersion(String path);
	GaiIdNormalizer getStore();

	ServerSettings getServerSettings();

	/**
	 * Takes a device token and a refresh token rather than a password.
	 */
	LoginResult login(String deviceToken, String refreshToken);

	TokenResult requestToken(String username, String deviceToken, String refreshToken);
}
