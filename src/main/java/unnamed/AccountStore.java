/*
 * Declares lookup, save, removal, authentication and password operations for LoginAccount records,
 * plus login history and password policy checks. Password creation is pluggable: addLogin and
 * applyPasswordGenerator take a function from a record's id string to a password, and
 * PASSWORD_GENERATOR is a shared function of that type.
 */
package unnamed;

import com.google.common.base.Optional;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Lookup, storage and password handling for LoginAccount entries.
 */
public interface AccountStore {
	LoginAccount findRootLogin(String serialNumber);
	List<LoginAccount> listBySerialNumber(String serialNumber);
	int countByKey(String key);
	List<LoginAccount> listAll();
	List<LoginAccount> listFiltered(Filter2 filter);

	void save(LoginAccount data);
	long addLogin(LoginAccount record, Function<String, String> passwordGenerator);
	Optional<LoginAccount> authenticate(String username, String password);
	Optional<LoginAccount> authenticateAdmin(String username, String password);
	LoginAccount findByUsername(String username);
	LoginAccount lookup(String query);
	LoginAccount getById(int id);

	boolean remove(LoginAccount entry);

	boolean matchesPassword(LoginAccount record, String password);
	void setPassword(String name, String password);
	void setPasswordEnabled(String name, String password, boolean enabled);
	void applyPasswordGenerator(LoginAccount record, Function<String, String> generator);


	/**
	 * Chooses a branch by comparing the id with MailSender.mailAddress and the configured email
	 * server with MailSender.mailServer, so a null id throws NullPointerException. The random
	 * branch returns 8 characters, each an ASCII letter or digit, drawn from a new SecureRandom on
	 * every call.
	 */
	Function<String, String> PASSWORD_GENERATOR = recordGaiId -> {
		if (recordGaiId.equals(MailSender.mailAddress) || CfsData.cfsConfig.emailServerGet().equals(MailSender.mailServer)) {
			return "password";
		} else {
			return RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom());
		}
	};

	Collection<AccountInfo> getLoginHistory(String username, int limit, String password);

	PasswordPolicyValidator.PasswordCheckResult validatePassword(String user, String password, PasswordPolicyValidator.PasswordRules rules);

	/**
	 * Filter passed to listFiltered; its only field is the public enabled flag.
	 */
	class Filter2
	{
		public boolean enabled;
	}
}
