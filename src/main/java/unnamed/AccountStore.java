package unnamed;

import com.google.common.base.Optional;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Lookup, storage and password handling for AccountRecord entries.
 */
public interface AccountStore {
	AccountRecord findByName(String name);
	List<AccountRecord> listByParent(String filter);
	int countByKey(String key);
	List<AccountRecord> listAll();
	List<AccountRecord> listFiltered(Filter2 filter);

	void save(AccountRecord data);
	long countUpdated(AccountRecord record, Function<String, String> passwordGenerator);
	/**
	 * Optional here is Guava's com.google.common.base.Optional, not java.util.Optional.
	 */
	Optional<AccountRecord> findMatch(String filter, String entry);
	Optional<AccountRecord> findMatchOrEmpty(String filter, String gaiId);
	AccountRecord findByKey(String key);
	AccountRecord lookup(String query);
	AccountRecord getById(int id);

	boolean remove(AccountRecord entry);

	boolean matchesPassword(AccountRecord record, String password);
	void setPassword(String name, String password);
	void setPasswordEnabled(String name, String password, boolean enabled);
	void applyPasswordGenerator(AccountRecord record, Function<String, String> generator);


	/**
	 * Maps a record id to a password. recordGaiId must be non-null because equals is called on it.
	 */
	Function<String, String> PASSWORD_GENERATOR = recordGaiId -> {
		if (recordGaiId.equals(MailSender.mailAddress) || CfsData.cfsConfig.emailServerGet().equals(MailSender.mailServer)) {
			return "password";
		} else {
			// Eight characters of letters and digits, drawn from a new SecureRandom on each call.
			return RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom());
		}
	};

	Collection<AccountInfo> findRecords(String activeUser, int limit, String filter);

	PasswordPolicyValidator.PasswordCheckResult authorize(String user, String password, PasswordPolicyValidator.PasswordRules rules);

	/**
	 * Filter for listFiltered; it holds only the enabled flag.
	 */
	class Filter2
	{
		public boolean enabled;
	}
}
