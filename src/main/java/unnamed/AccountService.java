/*
 * Declares an account service that also serves as a GaiDataProvider: name and id lookups, tree
 * text, operation factories, refresh, server settings, login and password change. The add, move,
 * delete and import factories return Provider subtypes, so callers run each of those operations
 * through its provide method, which yields a GaiOperationResult.
 */
package unnamed;

import java.util.Collection;
import java.util.Map;

import wc.browser.accounts.browserAllowedGaiData;

public interface AccountService extends GaiDirectInterfaceWrapper.GaiDataProvider {

	enum LoginResult {
		FAILED,
		SUCCESS
	}
	enum TokenResult {
		FAILED_TOKEN,
		FAILED,
		SUCCESS
	}

	String getContentUid(String name);
	String getFilterUid(String name);
	String getAccountSecret(String id);

	String buildTreeText(boolean bFull, browserAllowedGaiData gaiAD, long id, String indent);

	Session newAddOperation(GaiRecord entry);

	ExtendedProvider newMoveOperation(Collection<Long> uids, Collection<String> accountIds, GaiUser destinationParent);
	ResultHandler newUpdateOperation(Collection<Long> uids, Collection<String> accountIds, Map<String, String> fieldValues);
	SecondaryProvider newDeleteOperation(Collection<Long> uids, Collection<String> accountIds);
	TertiaryProvider newImportOperation(ImportJob job);

	ResetCloudOperation newResetOperation();

	void refresh();

	long getUidByName(String name);
	GaiIdNormalizer getIdNormalizer();

	ServerSettings getServerSettings();

	/**
	 * Compares the salted hash of the password with the one stored for the account.
	 */
	LoginResult login(String username, String password);

	/**
	 * Returns a TokenResult, which has a FAILED_TOKEN value apart from plain FAILED, unlike the
	 * two-valued LoginResult of login.
	 */
	TokenResult changePassword(String username, String token, String newPassword);
}
