/*
 * Maps between the LoginAccount model that AccountStore callers use and the browserUserAccountData
 * records held by the BrowserUserAccountManager singleton. Every read converts stored records into
 * new LoginAccount objects, and every write converts back, changes the manager and then calls
 * scheduleSave. Identity is the user name: a LoginAccount keeps it in its first name, and its
 * numeric login id is that name's String hashCode. Passwords are stored through
 * browserUserAccountData.encryptPassword and decrypted with CipherKey for conversion and
 * comparison.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import wc.browser.accounts.browserAllowedGaiData;
import wc.browser.accounts.browserUserAccountData;
import wc.utils.ad.adManager;

public class LocalAccountsAdapter implements AccountStore {

    private static final String ADAPTER_NAME = "LoginsNonCloudAdapter";

    @Override
    public LoginAccount findRootLogin(String serialNumber) {
        Optional<browserUserAccountData> userAccountData = BrowserUserAccountManager.getInstance().findAccount("admin");
        if (userAccountData.isPresent()) {
            return toAccount(userAccountData.get());
        }
        Optional<LoginAccount> first = BrowserUserAccountManager.getInstance().getAccounts().stream().filter(browserUserAccountData::isAdmin).findFirst().map(LocalAccountsAdapter::toAccount);
        return first.orElse(null);
    }

    @Override
    public List<LoginAccount> listBySerialNumber(String serialNumber) {
        // All records live in one local manager, so every account is returned whatever the serial
        // number.
        return listAll();
    }

    @Override
    public List<LoginAccount> listAll() {
        // Each call builds new LoginAccount objects, so edits to the result are not stored unless
        // passed to save.
        return BrowserUserAccountManager.getInstance().getAccounts().stream().map(LocalAccountsAdapter::toAccount).collect(Collectors.toList());
    }

    @Override
    public List<LoginAccount> listFiltered(Filter2 filter) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void save(LoginAccount account) {
        browserUserAccountData userAccountData = toUserAccountData(account);
        // Removing by user name before adding means an existing record with the same name is
        // replaced, not duplicated.
        BrowserUserAccountManager.getInstance().removeAccount(account.getFirstName());
        BrowserUserAccountManager.getInstance().addAccount(userAccountData);
        BrowserUserAccountManager.getInstance().scheduleSave();
    }

    @Override
    public long addLogin(LoginAccount account, Function<String, String> passwordGenerator) {
        // The password is generated from the e-mail and becomes both the API key and the password.
        // Accounts whose customer name is "AD" are marked inactive, and that flag becomes the
        // record's temp flag. A null customer name throws NullPointerException here.
        String password = passwordGenerator.apply(account.getEmail());
        account.setApiKey(password);
        account.setPassword(password);
        account.setActive(!account.getCustomerName().equals("AD"));
        browserUserAccountData userAccountData = toUserAccountData(account);
        BrowserUserAccountManager.getInstance().addAccount(userAccountData);
        BrowserUserAccountManager.getInstance().scheduleSave();
        // The returned id is the user name's hashCode, the same value toAccount stores and getById
        // matches; for example "ab" gives 97*31+98 = 3105.
        return (long) userAccountData.usernameGet().hashCode();
    }

    private static browserUserAccountData toUserAccountData(LoginAccount account) {
        if (account == null) {
            return null;
        }
        browserUserAccountData result = new browserUserAccountData();
        result.emailAddressSet(account.getEmail());
        result.usernameSet(account.getFirstName());
        result.fullnameSet(account.getLastName());
        result.authenticationTypeSet(account.getCustomerName());
        // Any account type containing "admin" maps to 0, so "cloudadmin" gives 0 and
        // "cloudoperator" gives 1, matching the two values toAccount produces.
        result.accountTypeSet(account.getAccountType().contains("admin") ? 0 : 1);
        browserAllowedGaiData browserAllowedGaiData = new browserAllowedGaiData();
        // Every converted record gets a new, empty browserAllowedGaiData.
        result.allowedGaiSet(browserAllowedGaiData);
        result.homeDirSet(account.getCompanyName());
        result.passwordSet(browserUserAccountData.encryptPassword(account.getPassword()));
        result.tempSet(account.isActive());
        result.twofactorSet(account.getTwoFactorAuth());
        return result;
    }

    /**
     * Inverse of toUserAccountData: isAdmin picks the account type, root is set when the user name
     * equals "admin" ignoring case, and the serial always comes from DeviceAddress.fourSerial.
     */
    private static LoginAccount toAccount(browserUserAccountData userAccountData) {
        if (userAccountData == null) {
            return null;
        }
        LoginAccount result = new LoginAccount();
        result.setLoginId(userAccountData.usernameGet().hashCode());
        result.setCustomerName(userAccountData.authenticationTypeGet());
        result.setAccountType(userAccountData.isAdmin() ? "cloudadmin" : "cloudoperator");
        result.setEmail(userAccountData.emailAddressGet());
        result.setFirstName(userAccountData.usernameGet());
        result.setLastName(userAccountData.fullnameGet());
        result.setSerialNumber(DeviceAddress.fourSerial.getSerialNumber());
        result.setCompanyName(userAccountData.homeDirGet());
        result.setRoot(userAccountData.usernameGet().equalsIgnoreCase("admin"));
        result.setActive(userAccountData.isTemp());
        result.setTwoFactorAuth(userAccountData.twofactorGet());
        if (userAccountData.passwordGet() != null) {
            // The decrypted bytes are read as ISO-8859-1, which turns each byte into one char, and
            // the result fills both password and API key. When no password is stored, both stay
            // unset.
            String password = new String(CipherKey.getInstance().decrypt(userAccountData.passwordGet()), StandardCharsets.ISO_8859_1);
            result.setPassword(password);
            result.setApiKey(password);
        }
        return result;
    }

    @Override
    public com.google.common.base.Optional<LoginAccount> authenticate(String uid, String rawPassword) {
        // The uid may be a user name or an e-mail address.
        browserUserAccountData byNameOrEmail = findByNameOrEmail(uid);
        if (byNameOrEmail == null) {
            return com.google.common.base.Optional.absent();
        }
        // "AD" records are checked by adManager against the record's user name. On success the
        // temp flag of the in-memory record is cleared, and no save is scheduled.
        if (byNameOrEmail.authenticationTypeGet().equals("AD")) {
            if (adManager.getInstance().authenticate(byNameOrEmail.usernameGet(), rawPassword)) {
                byNameOrEmail.tempSet(false);
                return com.google.common.base.Optional.of(toAccount(byNameOrEmail));
            }
        } else {
            // Other records must match the decrypted stored password exactly, with case counted.
            String dbRawPassword = new String(CipherKey.getInstance().decrypt(byNameOrEmail.passwordGet()), StandardCharsets.ISO_8859_1);
            if (dbRawPassword.equals(rawPassword)) {
                return com.google.common.base.Optional.of(toAccount(byNameOrEmail));
            }
        }
        return com.google.common.base.Optional.absent();
    }

    @Override
    public com.google.common.base.Optional<LoginAccount> authenticateAdmin(String email, String password) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public LoginAccount findByUsername(String lookup) {
        // An e-mail address also works here, because of the fallback in findByNameOrEmail. When
        // nothing matches, toAccount turns the null into null.
        return toAccount(findByNameOrEmail(lookup));
    }

    @Override
    public LoginAccount lookup(String email) {
        // Matches the e-mail only, ignoring case.
        return toAccount(findByEmail(email));
    }

    @Override
    public LoginAccount getById(int userId) {
        // Linear scan over all records. If two user names share a hashCode, the first in manager
        // order wins.
        Optional<LoginAccount> account = BrowserUserAccountManager.getInstance().getAccounts().stream().filter(data -> data.usernameGet().hashCode() == userId).findFirst().map(LocalAccountsAdapter::toAccount);
        return account.orElse(null);
    }

    @Override
    public boolean remove(LoginAccount account) {
        browserUserAccountData data = toUserAccountData(account);
        // A save is scheduled only when a record with that user name was actually removed. The
        // method returns true in either case.
        if (BrowserUserAccountManager.getInstance().removeAccount(account.getFirstName())) {
            BrowserUserAccountManager.getInstance().scheduleSave();
        }
        return true;
    }

    @Override
    public boolean matchesPassword(LoginAccount account, String rawPassword) {
        // Checks the LoginAccount's own password field, not the store, so the result reflects
        // whatever toAccount decrypted or a caller set.
        if (account == null) {
            return false;
        }

        // "report_viewer" and "AD" accounts are always rejected before any password comparison.
        if (account.getFirstName().equals("report_viewer")) {
            return false;
        }

        if (account.getCustomerName().equals("AD")) {
            return false;
        }

        if (rawPassword == null || account.getPassword() == null || !account.getPassword().equals(rawPassword)) {
            return false;
        }
        // After an exact match, the answer is the active flag, which mirrors the record's temp
        // flag.
        return account.isActive();
    }

    @Override
    public void setPassword(String name, String pw) {
        // A password set this way clears the temp flag.
        setPasswordEnabled(name, pw, false);
        return;
    }

    @Override
    public void setPasswordEnabled(String name, String pw, boolean pwTemp) {
        // An unknown name makes findByNameOrEmail return null, so the next line throws
        // NullPointerException.
        browserUserAccountData account = findByNameOrEmail(name);
        account.passwordSet(browserUserAccountData.encryptPassword(pw));
        account.tempSet(pwTemp);
        BrowserUserAccountManager.getInstance().scheduleSave();
    }

    @Override
    public void applyPasswordGenerator(LoginAccount account, Function<String, String> passwordGenerator) {
        browserUserAccountData byNameOrEmail = findByNameOrEmail(account.getFirstName());
        // Only "NO AD" records, matched ignoring case, get a password generated from their stored
        // e-mail and are marked temp. Other records are left as they are and nothing is saved.
        if (byNameOrEmail.authenticationTypeGet().equalsIgnoreCase("NO AD")) {
            byNameOrEmail.passwordSet(browserUserAccountData.encryptPassword(passwordGenerator.apply(byNameOrEmail.emailAddressGet())));
            byNameOrEmail.tempSet(true);
            BrowserUserAccountManager.getInstance().scheduleSave();
        }
    }

    private browserUserAccountData findByEmail(String uid) {
        // The call is uid.equalsIgnoreCase, so a record with a null e-mail simply fails to match,
        // while a null uid throws. It returns null when nothing matches.
        return BrowserUserAccountManager.getInstance().getAccounts().stream().filter(data -> uid.equalsIgnoreCase(data.emailAddressGet())).findAny().orElse(null);
    }

    // Looks the account up by user name first, then by e-mail address.
    private browserUserAccountData findByNameOrEmail(String uid) {
        Optional<browserUserAccountData> account = BrowserUserAccountManager.getInstance().findAccount(uid);
        if (account.isPresent()) {
            return account.get();
        } else {
            return findByEmail(uid);
        }
    }

    @Override
    public Collection<AccountInfo> getLoginHistory(String username, int limit, String password) {
        // Returns an empty collection for an unknown user or one with no stored password.
        // Otherwise it returns exactly one entry.
        Collection<AccountInfo> accountInfo = new ArrayList<>();
        browserUserAccountData account = findByNameOrEmail(username);
        if (account == null || account.passwordGet() == null) {
            return accountInfo;
        }
        AccountInfo ai = new AccountInfo();
        // The host holds the stored encrypted password bytes read as UTF-8, and the label is the
        // name as the caller gave it.
        ai.setHost(StringUtils.bytesToString(account.passwordGet(), "UTF-8"));
        ai.setRegion(null);
        ai.setLabel(username);
        // User and token are filled only when a password is passed: the plain value and its
        // encrypted form read as UTF-8.
        if (null != password) {
            ai.setUser(password);
            ai.setToken(StringUtils.bytesToString(browserUserAccountData.encryptPassword(password), "UTF-8"));
        }
        accountInfo.add(ai);
        return accountInfo;
    }

    @Override
    public PasswordPolicyValidator.PasswordCheckResult validatePassword(String user, String pw, PasswordPolicyValidator.PasswordRules rules) {
        // A new validator is made on each call, and no stored account is consulted.
        PasswordPolicyValidator validator = new PasswordPolicyValidator();
        return validator.validate(user, pw, rules);
    }

    @Override
    public int countByKey(String key) {
        // Returns the total number of accounts; the key is not used.
        return BrowserUserAccountManager.getInstance().getAccountCount();
    }
}
