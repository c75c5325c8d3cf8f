package unnamed;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;
import wc.utils.logging.logging;

/**
 * Implementation of the {@link AccountStore} for saving and retrieving logins in the cloud.
 */
public class LoginsCloudAdapter implements AccountStore {
  private static final String ADAPTER_NAME = "LoginsCloudAdapter";

  /**
   * Entries expire 48 hours after they are written, whatever the reads. CACHE_EXPIRY_HOURS is a
   * compile-time constant, so using it here before its declaration still sees 48, not 0.
   */
  private final Cache<String, String> loginCache =
          CacheBuilder.newBuilder().expireAfterWrite(CACHE_EXPIRY_HOURS, TimeUnit.HOURS).build();

  public static final int CACHE_EXPIRY_HOURS = 48;

  public void initialize() {
    // Singleton statements.
    if (DbManager.getInstance().getStatement("SelectRootLoginBySerialNumber") == null) {
      final PreparedQuery statement = new PreparedQuery();
      statement.setSql("SELECT * FROM logins WHERE SerialNumber = ? AND root = b'1'");
      statement.setNumParams(1);
      DbManager.getInstance().addStatement("SelectRootLoginBySerialNumber", statement);
    }

    if (DbManager.getInstance().getStatement("SelectLoginsBySerialNumber") == null) {
      final PreparedQuery statement = new PreparedQuery();
      statement.setSql("SELECT * FROM logins WHERE SerialNumber = ?");
      statement.setNumParams(1);
      DbManager.getInstance().addStatement("SelectLoginsBySerialNumber", statement);
    }

    if (DbManager.getInstance().getStatement("CountLoginsBySerialNumberWithoutRoot") == null) {
      final PreparedQuery statement = new PreparedQuery();
      statement.setSql("SELECT COUNT(*) AS LogonCount FROM logins WHERE SerialNumber = ? AND Root <> true");
      statement.setNumParams(1);
      DbManager.getInstance().addStatement("CountLoginsBySerialNumberWithoutRoot", statement);
    }

    if (DbManager.getInstance().getStatement("SelectAllLogins") == null) {
      final PreparedQuery statement = new PreparedQuery();
      statement.setSql("SELECT * FROM logins");
      statement.setNumParams(0);
      DbManager.getInstance().addStatement("SelectAllLogins", statement);
    }

    if (DbManager.getInstance().getStatement("SelectLoginsByNameAndSerialNumber") == null) {
      final PreparedQuery statement = new PreparedQuery();
      statement.setSql("SELECT * FROM logins WHERE Email = ? AND SerialNumber = ?");
      statement.setNumParams(2);
      DbManager.getInstance().addStatement("SelectLoginsByNameAndSerialNumber", statement);
    }

    if (DbManager.getInstance().getStatement("SelectLoginsByFilter") == null) {
      final PreparedQuery statement = new PreparedQuery();
      // The join to companyinfo lets logins be selected by their company's status.
      statement.setSql("SELECT logins.* FROM logins,companyinfo WHERE logins.SerialNumber = companyinfo.SerialNumber AND status = ?");
      statement.setNumParams(1);
      DbManager.getInstance().addStatement("SelectLoginsByFilter", statement);
    }

    if (DbManager.getInstance().getStatement("RemoveLogins") == null) {
      final PreparedQuery statement = new PreparedQuery();
      statement.setSql("DELETE FROM logins WHERE login_id = ?");
      statement.setNumParams(1);
      DbManager.getInstance().addStatement("RemoveLogins", statement);
    }

    if (DbManager.getInstance().getStatement("InsertLogins") == null) {
      final PreparedQuery statement = new PreparedQuery();
      statement.setSql("INSERT INTO logins (Email, Password, SerialNumber, AccountType, Root, Salt, Temp, twofactor) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
      statement.setNumParams(8);
      DbManager.getInstance().addStatement("InsertLogins", statement);
    }

    if (DbManager.getInstance().getStatement("CredentialsQuery") == null) {
      final PreparedQuery statement = new PreparedQuery();
      // The join adds companyinfo.status so checkCredentials can set the disabled flag. The admin
      // query below omits it.
      statement.setSql("SELECT logins.*, companyinfo.status FROM logins, companyinfo WHERE logins.serialNumber = companyinfo.serialNumber AND email = ? and password = ?");
      statement.setNumParams(2);
      DbManager.getInstance().addStatement("CredentialsQuery", statement);
    }

    if (DbManager.getInstance().getStatement("CredentialsAdminQuery") == null) {
      final PreparedQuery statement = new PreparedQuery();
      statement.setSql("SELECT logins.* FROM logins WHERE email = ? AND password = ?");
      statement.setNumParams(2);
      DbManager.getInstance().addStatement("CredentialsAdminQuery", statement);
    }

    if (DbManager.getInstance().getStatement("SaltGetQuery") == null) {
      final PreparedQuery statement = new PreparedQuery();
      statement.setSql("SELECT logins.salt FROM logins WHERE email = ?");
      statement.setNumParams(1);
      DbManager.getInstance().addStatement("SaltGetQuery", statement);
    }

    if (DbManager.getInstance().getStatement("CredentialUpdateQuery") == null) {
      final PreparedQuery statement = new PreparedQuery();
      statement.setSql("UPDATE logins SET password =?, salt = ?, temp = ? WHERE email = ?");
      statement.setNumParams(4);
      DbManager.getInstance().addStatement("CredentialUpdateQuery", statement);
    }

    if (DbManager.getInstance().getStatement("SelectLoginByUsername") == null) {
      final PreparedQuery statement = new PreparedQuery();
      statement.setSql("SELECT logins.* FROM logins WHERE email = ?");
      statement.setNumParams(1);
      DbManager.getInstance().addStatement("SelectLoginByUsername", statement);
    }

    if (DbManager.getInstance().getStatement("SelectLoginById") == null) {
      final PreparedQuery statement = new PreparedQuery();
      statement.setSql("SELECT logins.* FROM logins WHERE Login_id = ?");
      statement.setNumParams(1);
      DbManager.getInstance().addStatement("SelectLoginById", statement);
    }

    if (DbManager.getInstance().getStatement("AddLoginsHistory") == null) {
      final PreparedQuery statement = new PreparedQuery();
      statement.setSql("INSERT INTO logins_history(username, password, salt, date_added) VALUES (?,?,?,?)");
      statement.setNumParams(4);
      DbManager.getInstance().addStatement("AddLoginsHistory", statement);
    }

    if (DbManager.getInstance().getStatement("QueryLoginsHistory") == null) {
      final PreparedQuery statement = new PreparedQuery();
      statement.setSql("SELECT logins_history.* FROM logins_history WHERE username = ? LIMIT ?");
      statement.setNumParams(2);
      DbManager.getInstance().addStatement("QueryLoginsHistory", statement);
    }

    if (DbManager.getInstance().getStatement("UpdateLogins") == null) {
      final PreparedQuery statement = new PreparedQuery();
      statement.setSql("UPDATE logins SET Email = ?, AccountType = ?, Root = ?, Temp = ?, twofactor = ? WHERE Login_Id = ?");
      statement.setNumParams(6);
      DbManager.getInstance().addStatement("UpdateLogins", statement);
    }
  }

  @Override
  public LoginAccount lookup(final String username) {
    return findByUsername(username);
  }

  @Override
  public LoginAccount findByUsername(final String username) {
    TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
    TransactionTemplate.SimpleDbWork<LoginAccount> work = new TransactionTemplate.SimpleDbWork<LoginAccount>() {
      /**
       * Method to be implemented to execute db transaction
       *
       * @param db the db connection
       * @return a result
       * @throws SQLException on sql error
       */
      @Override
      public LoginAccount execute(DbConnection db) throws SQLException {
        dbCall call = new dbCall("SelectLoginByUsername");
        call.add(username);

        List<dbRecord> records = db.query(call);
        if (records.size() > 0) {
          LoginAccount login = toLogin(records.iterator().next());
          // The API key comes only from the in-memory cache keyed by email. After expiry, or for a
          // login whose password was never generated here, it is null.
          login.setApiKey(loginCache.getIfPresent(login.getEmail()));
          return login;
        }
        // An unknown username gives null.
        return null;
      }
    };

    try {
      return template.executeInTransaction(work);
    } catch (SQLException sqle) {
      throw SqlQueryException.wrap(sqle, work.getDbCall());
    }
  }

  @Override
  public LoginAccount getById(final int loginId) {
    TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
    TransactionTemplate.SimpleDbWork<LoginAccount> work = new TransactionTemplate.SimpleDbWork<LoginAccount>() {
      /**
       * Method to be implemented to execute db transaction
       *
       * @param db the db connection
       * @return a result
       * @throws SQLException on sql error
       */
      @Override
      public LoginAccount execute(DbConnection db) throws SQLException {
        dbCall call = new dbCall("SelectLoginById");
        call.add(loginId);

        List<dbRecord> records = db.query(call);
        if (records.size() > 0) {
          LoginAccount login = toLogin(records.iterator().next());
          // The API key comes from the cache the same way as in findByUsername.
          login.setApiKey(loginCache.getIfPresent(login.getEmail()));
          return login;
        }
        // An unknown id gives null.
        return null;
      }
    };

    try {
      return template.executeInTransaction(work);
    } catch (SQLException sqle) {
      throw SqlQueryException.wrap(sqle, work.getDbCall());
    }

  }

  @Override
  public LoginAccount findRootLogin(final String serialNumber) {
    TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
    TransactionTemplate.SimpleDbWork<LoginAccount> work = new TransactionTemplate.SimpleDbWork<LoginAccount>() {
      /**
       * Method to be implemented to execute db transaction
       *
       * @param db the db connection
       * @return a result
       * @throws SQLException on sql error
       */
      @Override
      public LoginAccount execute(DbConnection db) throws SQLException {
        // Only the root login for the serial number is returned, and only the first row if several
        // match.
        dbCall call = new dbCall("SelectRootLoginBySerialNumber");
        call.add(serialNumber);

        List<dbRecord> records = db.query(call);
        if (records.size() > 0) {
          return toLogin(records.iterator().next());
        }
        // Unlike findByUsername and getById, a missing root login gives an empty LoginAccount, never
        // null.
        return new LoginAccount();
      }
    };

    try {
      return template.executeInTransaction(work);
    } catch (SQLException sqle) {
      throw SqlQueryException.wrap(sqle, work.getDbCall());
    }
  }

  @Override
  public List<LoginAccount> listBySerialNumber(final String serialNumber) {
    final String mid = "getLoginsForSerialNumber";
    List<LoginAccount> results = new ArrayList<>();
    TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
    TransactionTemplate.SimpleDbWork<List<LoginAccount>> work = new TransactionTemplate.SimpleDbWork<List<LoginAccount>>() {

      /**
       * Method to be implemented to execute db transaction
       *
       * @param db the db connection
       * @return a result
       * @throws SQLException on sql error
       */
      @Override
      public List<LoginAccount> execute(DbConnection db) throws SQLException {
        List<LoginAccount> results = new ArrayList<>();
        dbCall call = new dbCall("SelectLoginsBySerialNumber");
        call.add(serialNumber);

        List<dbRecord> records = db.query(call);
        for (dbRecord record : records) {
          results.add(toLogin(record));
        }

        return results;
      }
    };

    try {
      return template.executeInTransaction(work);
    } catch (SQLException sqle) {
      throw SqlQueryException.wrap(sqle, work.getDbCall());
    }

  }

  @Override
  public int countByKey(final String serialNumber) {
    final String mid = "countLoginsForSerialNumber";
    int count = 0;

    TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
    TransactionTemplate.SimpleDbWork<Integer> work = new TransactionTemplate.SimpleDbWork<Integer>() {
      /**
       * Method to be implemented to execute db transaction
       *
       * @param db the db connection
       * @return a result
       * @throws SQLException on sql error
       */
      @Override
      public Integer execute(DbConnection db) throws SQLException {
        List<LoginAccount> results = new ArrayList<>();
        dbCall call = new dbCall("CountLoginsBySerialNumberWithoutRoot");
        call.add(serialNumber);

        List<dbRecord> records = db.query(call);
        // An empty result counts as zero logins.
        if (records.isEmpty()) {
          return 0;
        }

        // Record columns are read by upper-case name, so the LogonCount alias is looked up as
        // LOGONCOUNT. Root logins are excluded from the count.
        return records.get(0).getNumberValue("LOGONCOUNT").intValue();
      }
    };

    try {
      return template.executeInTransaction(work);
    } catch (SQLException sqle) {
      throw SqlQueryException.wrap(sqle, work.getDbCall());
    }
  }

  @Override
  public List<LoginAccount> listAll() {
    final String mid = "getAllLogins";
    List<LoginAccount> results = new ArrayList<>();

    TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
    TransactionTemplate.SimpleDbWork<List<LoginAccount>> work = new TransactionTemplate.SimpleDbWork<List<LoginAccount>>() {
      /**
       * Method to be implemented to execute db transaction
       *
       * @param db the db connection
       * @return a result
       * @throws SQLException on sql error
       */
      @Override
      public List<LoginAccount> execute(DbConnection db) throws SQLException {
        List<LoginAccount> results = new ArrayList<>();
        dbCall call = new dbCall("SelectAllLogins");

        List<dbRecord> records = db.query(call);
        for (dbRecord record : records) {
          results.add(toLogin(record));
        }

        return results;
      }
    };

    try {
      return template.executeInTransaction(work);
    } catch (SQLException sqle) {
      throw SqlQueryException.wrap(sqle, work.getDbCall());
    }
  }

  @Override
  public void save(final LoginAccount login) {
    TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
    TransactionTemplate.SimpleDbWork<Void> work = new TransactionTemplate.SimpleDbWork<Void>() {
      /**
       * Method to be implemented to execute db transaction
       *
       * @param db the db connection
       * @return a result
       * @throws SQLException on sql error
       */
      @Override
      public Void execute(DbConnection db) throws SQLException {
        dbCall call = new dbCall("UpdateLogins");
        call.add(login.getEmail());
        call.add(login.getAccountType());
        call.add(login.isRoot());
        // The Temp column carries the active flag, the same mapping toLogin reads back. The six
        // values must follow the column order in UpdateLogins, with the login id last for the
        // WHERE clause.
        call.add(login.isActive());
        call.add(login.getTwoFactorAuth());
        call.add(login.getLoginId());

        db.update(call);
        return null;
      }
    };

    try {
      template.executeInTransaction(work);
    } catch (SQLException sqle) {
      throw SqlQueryException.wrap(sqle, work.getDbCall());
    }
  }

  @Override
  public void setPassword(final String username, final String password) {
    // A plain password set leaves the login inactive, since Temp is written as 0.
    setPasswordEnabled(username, password, false);
  }

  @Override
  public void setPasswordEnabled(final String username, final String password, final boolean enabled) {
    final dbCall call = new dbCall("CredentialUpdateQuery");
    TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
    TransactionTemplate.SimpleDbWork<Void> work = new TransactionTemplate.SimpleDbWork<Void>() {
      /**
       * Method to be implemented to execute db transaction
       *
       * @param db the db connection
       * @return a result
       * @throws SQLException on sql error
       */
      @Override
      public Void execute(DbConnection db) throws SQLException {
        // Each password change draws a fresh hash and salt, and both are stored together so later
        // checks hash with the matching salt.
        HashUtil.HashResult result = HashUtil.hash(password);
        call.add(StringUtils.bytesToString(result.getHash(), "UTF-8"));
        call.add(StringUtils.bytesToString(result.getSalt(), "UTF-8"));
        // Temp is written as 1 or 0, and toLogin reads it back as the active flag.
        call.add(enabled ? 1 : 0);
        call.add(username);

        int updatedRecords = db.update(call);
        // Zero updated rows means no login has this email, and that is reported as an error
        // instead of passing silently.
        if (updatedRecords <= 0) {
          throw new DataRuntimeException("Unable to update password for user: " + username);
        }
        return null;
      }
    };

    try {
      template.executeInTransaction(work);
    } catch (SQLException sqle) {
      throw SqlQueryException.wrap(sqle, call);
    }
  }

  @Override
  public void applyPasswordGenerator(LoginAccount account, Function<String, String> generator) {
    // If account hasn't been persisted yet, bail.
    if (account == null || account.getLoginId() == -1) {
      return;
    }

    final String password = generator.apply(account.getEmail());
    // The update runs first, so the cache only receives the plain generated password after the
    // stored hash has changed. A failure there leaves the cache untouched.
    setPasswordEnabled(account.getEmail(), password, true);
    loginCache.put(account.getEmail(), password);
  }

  @Override
  public long addLogin(final LoginAccount account, final Function<String, String> generator) {
    TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
    TransactionTemplate.SimpleDbWork<Long> work = new TransactionTemplate.SimpleDbWork<Long>() {
      /**
       * Method to be implemented to execute db transaction
       *
       * @param db
       * @return a result
       * @throws SQLException on sql error
       */
      @Override
      public Long execute(DbConnection db) throws SQLException {
        // The generated plain password is hashed for storage and also cached under the email,
        // where findByUsername and getById expose it as the API key until the entry expires.
        final String password = generator.apply(account.getEmail());

        HashUtil.HashResult result = HashUtil.hash(password);
        dbCall call = new dbCall("InsertLogins");
        // The eight values must follow the column order of InsertLogins. The active flag goes to
        // Temp.
        call.add(account.getEmail());
        call.add(StringUtils.bytesToString(result.getHash(), "UTF-8"));
        call.add(account.getSerialNumber());
        call.add(account.getAccountType());
        call.add(account.isRoot());
        call.add(StringUtils.bytesToString(result.getSalt(), "UTF-8"));
        call.add(account.isActive());
        call.add(account.getTwoFactorAuth());

        Long id = db.insert(call).uniqueIdGet();
        // An id of -1 from the insert is treated as a failed add, for example a duplicate email.
        if (-1 == id.longValue()) {
          throw new DataRuntimeException("Unable to add login: " + account.getEmail() +
                                                 ", check if already exists");
        }

        // The cache is filled inside the transaction, so an SQLException raised later is answered
        // by invalidating the entry in the catch below.
        loginCache.put(account.getEmail(), password);
        return id;
      }
    };

    long accountId = -1;
    try {
      accountId = template.executeInTransaction(work);
    } catch (SQLException sqle) {
      // Remove from the cache, something is wrong.
      loginCache.invalidate(account.getEmail());
      throw SqlQueryException.wrap(sqle, work.getDbCall());
    }

    return accountId;
  }

  @Override
  public boolean remove(final LoginAccount login) {
    boolean removed = false;

    // A login with id -1 has no row, so nothing runs and false is returned.
    if (login.getLoginId() != -1) {
      TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
      TransactionTemplate.SimpleDbWork<Boolean> work = new TransactionTemplate.SimpleDbWork<Boolean>() {
        /**
         * Method to be implemented to execute db transaction
         *
         * @param db the db connection
         * @return a result
         * @throws SQLException on sql error
         */
        @Override
        public Boolean execute(DbConnection db) throws SQLException {
          dbCall call = new dbCall("RemoveLogins");
          call.add(login.getLoginId());
          db.execute(call);
          // True means the delete ran without an SQL error, even when no row had that id.
          return true;
        }
      };

      try {
        removed = template.executeInTransaction(work);
      } catch (SQLException sqle) {
        throw SqlQueryException.wrap(sqle, work.getDbCall());
      }
    }

    return removed;
  }

  public void addLoginHistory(final AccountInfo info) {
    TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
    TransactionTemplate.SimpleDbWork<Void> work = new TransactionTemplate.SimpleDbWork<Void>() {

      /**
       * Method to be implemented to execute db transaction
       *
       * @param db the connection to db
       * @return a result
       * @throws SQLException on sql error
       */
      @Override
      public Void execute(DbConnection db) throws SQLException {
        dbCall call = new dbCall("AddLoginsHistory");
        call.add(info.getLabel());
        // The history row reuses AccountInfo fields. Label holds the username, host the password
        // hash and region the salt, and getLoginHistory reads them back the same way.
        call.add(info.getHost());                    /** hash is kept as password */
        call.add(info.getRegion());
        call.add(new java.sql.Date(new java.util.Date().getTime()));
        db.insert(call);

        return null;
      }
    };

    try {
      template.executeInTransaction(work);
    } catch (SQLException sqle) {
      throw SqlQueryException.wrap(sqle, work.getDbCall());
    }
  }

  @Override
  public Collection<AccountInfo> getLoginHistory(final String username, final int limit, final String password) {
    TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
    TransactionTemplate.SimpleDbWork<Collection<AccountInfo>> work = new TransactionTemplate.SimpleDbWork<Collection<AccountInfo>>() {

      /**
       * Method to be implemented to execute db transaction
       *
       * @param db the connection to db
       * @return a result
       * @throws SQLException on sql error
       */
      @Override
      public Collection<AccountInfo> execute(DbConnection db) throws SQLException {
        dbCall call = new dbCall("QueryLoginsHistory");
        call.add(username);
        call.add(limit);

        List<dbRecord> results = db.query(call);
        Collection<AccountInfo> logInAccounts = new ArrayList<>();
        for (dbRecord record : results) {
          AccountInfo info = new AccountInfo();
          // The mapping mirrors addLoginHistory: PASSWORD goes to host, SALT to region and
          // USERNAME to label.
          info.setHost(record.getValue("PASSWORD", (String) null));     /** hash is kept in the host */
          info.setRegion(record.getValue("SALT", (String) null));
          info.setLabel(record.getValue("USERNAME", (String) null));
          // When a password is given, it is hashed with each history row's own salt into the
          // token, so a caller can compare the token with the host to spot a reused password.
          if (null != password) {
            info.setUser(password);
            info.setToken(StringUtils.bytesToString(HashUtil.hash(password, info.getRegion()).getHash(), "UTF-8"));
          }
          logInAccounts.add(info);
        }

        return logInAccounts;
      }
    };

    try {
      return template.executeInTransaction(work);
    } catch (SQLException sqle) {
      throw SqlQueryException.wrap(sqle, work.getDbCall());
    }
  }

  @Override
  public PasswordPolicyValidator.PasswordCheckResult validatePassword(String serialNum, String pwd,
                                                               PasswordPolicyValidator.PasswordRules policy) {
    // A new validator is created on every call, and the check is delegated to it unchanged.
    return new PasswordPolicyValidator().validate(serialNum, pwd, policy);
  }

  @Override
  public List<LoginAccount> listFiltered(final Filter2 filter) {
    List<LoginAccount> results = new ArrayList<>();
    TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
    TransactionTemplate.SimpleDbWork<List<LoginAccount>> work = new TransactionTemplate.SimpleDbWork<List<LoginAccount>>() {

      /**
       * Method to be implemented to execute db transaction
       *
       * @param db the db connection
       * @return a result
       * @throws SQLException on sql error
       */
      @Override
      public List<LoginAccount> execute(DbConnection db) throws SQLException {
        List<LoginAccount> results = new ArrayList<>();
        dbCall call = new dbCall("SelectLoginsByFilter");
        // The status value is the reverse of the flag: an enabled filter binds 0 and a disabled
        // one binds 1, matching checkCredentials, where status 1 means disabled.
        call.add((filter.enabled ? 0 : 1));

        List<dbRecord> records = db.query(call);
        for (dbRecord record : records) {
          results.add(toLogin(record));
        }

        return results;
      }
    };

    try {
      return template.executeInTransaction(work);
    } catch (SQLException sqle) {
      throw SqlQueryException.wrap(sqle, work.getDbCall());
    }
  }

  private interface RecordFilter {
    boolean matches(dbRecord record);
  }

  /**
   * Check the credentials matching the filter object.
   *
   * @param username      The email of the record to check.
   * @param password      The password requesting access by match.
   * @param callName      The name of the dbCall depending on permissions requested.
   * @param filter        A filter object to enforce additional rules.
   *
   * @return Optional.of the account credentials if they match and pass the filter, otherwise absent.
   * @throws SqlQueryException on an sql error.
   */
  private Optional<LoginAccount> checkCredentials(final String username, final String password,
                                                  final String callName, final RecordFilter filter) {
    final String act = "checkCredentials";
    Optional<LoginAccount> retval = Optional.absent();

    try {
      retval = new TransactionTemplate(DeviceAddress.zeroSerial).executeInTransaction(
          new TransactionTemplate.SimpleDbWork<Optional<LoginAccount>>() {
            @Override
            public Optional<LoginAccount> execute(final DbConnection db) throws SQLException {
              if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(ADAPTER_NAME, act, "Pre SQL call");
              }

              // Retrieve the salt for the hashing algorithm
              dbCall dbCall   = new dbCall("SaltGetQuery");
              String saltStr  = null;
              dbCall.add(username);
              List<dbRecord> saltRes = db.query(dbCall);
              if (saltRes.size() > 0) {
                saltStr = saltRes.iterator().next().getValue("SALT", (String)null);
              }

              // Setup the call to check the credentials
              HashUtil.HashResult res = HashUtil.hash(password, saltStr);
              dbCall dbargs = new dbCall(callName);
              dbargs.add(username);
              dbargs.add(StringUtils.bytesToString(res.getHash(), "UTF-8"));
              List<dbRecord> records  = db.query(dbargs);
              if (records.size() > 0) {
                // Now, check the filter and early exit if it fails.
                dbRecord record = records.iterator().next();
                // A login that fails the account-type filter gives the same absent result as a
                // wrong password, so callers cannot tell the two apart.
                if (!filter.matches(record)) {
                  return Optional.absent();
                }

                LoginAccount credsobj = toLogin(records.iterator().next());
                // Extract and set the 'Disabled' flag.
                if (record.getColumnNames().contains("STATUS")) {
                  credsobj.setDisabled(record.getNumberValue("STATUS").intValue() == 1);
                }
                return Optional.of(credsobj);
              }

              return Optional.absent();
            }
          });
    } catch (SQLException e) {
      throw new SqlQueryException(e);
    }

    return retval;
  }


  /**
   * Checks the credentials.
   *
   * @param username      The email of the record to check.
   * @param password      The password requesting access by match.
   *
   * @return Optional.of the account credentials if they match, otherwise absent.
   * @throws SqlQueryException on an sql error.
   */
  @Override
  public Optional<LoginAccount> authenticate(String username, String password) {
    // Only cloudadmin and cloudoperator accounts pass, and they are checked with the query that
    // joins company status.
    return checkCredentials(username, password, "CredentialsQuery", new RecordFilter() {
      @Override
      public boolean matches(dbRecord record) {
        // Cloud users who only exposed to cloud APIs.
        String accountType = record.getValue("ACCOUNTTYPE", (String)null);
        return "cloudadmin".equals(accountType) || "cloudoperator".equals(accountType);
      }
    });
  }

  /**
   * Checks the credentials.
   *
   * @param username      The email of the record to check.
   * @param password      The password requesting access by match.
   *
   * @return Optional.of the account credentials if they match, otherwise absent.
   * @throws SqlQueryException on an sql error.
   */
  @Override
  public Optional<LoginAccount> authenticateAdmin(String username, String password) {
    // Only admin and operator accounts pass. The query does not join companyinfo, so these logins
    // are found even without a company row.
    return checkCredentials(username, password, "CredentialsAdminQuery", new RecordFilter() {
      @Override
      public boolean matches(dbRecord record) {
        String accountType = record.getValue("ACCOUNTTYPE", (String)null);
        return "admin".equals(accountType) || "operator".equals(accountType);
      }
    });
  }

  @Override
  public boolean matchesPassword(final LoginAccount login, final String password) {
    final String mid = "getLoginsForSerialNumber";

    boolean matches = false;

    TransactionTemplate template = new TransactionTemplate(DeviceAddress.zeroSerial);
    TransactionTemplate.SimpleDbWork<Boolean> work = new TransactionTemplate.SimpleDbWork<Boolean>() {
      /**
       * Method to be implemented to execute db transaction
       *
       * @param db the db connection
       * @return a result
       * @throws SQLException on sql error
       */
      @Override
      public Boolean execute(DbConnection db) throws SQLException {
        dbCall call = new dbCall("SelectLoginsByNameAndSerialNumber");
        call.add(login.getEmail());
        call.add(login.getSerialNumber());

        List<dbRecord> records = db.query(call);
        // Only the first matching row is examined; every path inside the loop returns.
        for (dbRecord record : records) {
          LoginAccount stored = toLogin(record);
          // A null supplied password or a null stored hash counts as a mismatch, never an error.
          if (password == null || stored.getPassword() == null) {
            return false;
          }
          String salt = record.getValue("SALT", (String) null);
          String hash = StringUtils.bytesToString(HashUtil.hash(password, salt).getHash(), "UTF-8");
          // MessageDigest.isEqual compares the two hash strings in time that does not depend on
          // where they first differ, unlike String.equals.
          if (!MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8),
                                     stored.getPassword().getBytes(StandardCharsets.UTF_8))) {
            return false;
          }
          // A correct password still yields false when the login is not active, because the result
          // is the Temp-backed active flag.
          return Boolean.valueOf(stored.isActive());
        }

        return false;
      }
    };

    try {
      matches = template.executeInTransaction(work);
    } catch (SQLException sqle) {
      throw SqlQueryException.wrap(sqle, work.getDbCall());
    }

    return matches;
  }

  private LoginAccount toLogin(final dbRecord record) {
    LoginAccount login = new LoginAccount();
    login.setLoginId(record.getNumberValue("LOGIN_ID").intValue());
    login.setAccountType(record.getValue("ACCOUNTTYPE", (String)null));
    login.setEmail(record.getValue("EMAIL", (String)null));
    login.setSerialNumber(record.getValue("SERIALNUMBER", (String)null));
    // Missing ROOT and TEMP values read as false, and a missing TWOFACTOR value as an empty
    // string, not null.
    login.setRoot(record.getValue("ROOT", Boolean.FALSE).booleanValue());
    // The Temp column is the source of the active flag throughout this class.
    login.setActive(record.getValue("TEMP", Boolean.FALSE).booleanValue());
    login.setPassword(record.getValue("PASSWORD", (String)null));
    login.setTwoFactorAuth(record.getValue("TWOFACTOR", ""));

    return login;
  }
}
