/*
 * Provisions and tears down per-account customer databases by running SQL scripts and named
 * prepared statements against the root connection. registerStatements must run first so the names
 * SelectDatabaseExists, DropDatabase and DropUser resolve when dbCall looks them up. The two
 * create methods load a classpath script once at class load, fill its numbered placeholders and
 * run it with $$ as delimiter. On success they call createUsers, which adds one database user per
 * property of the account's customer config. databaseExists and dropDatabase instead run
 * registered statements inside a TransactionTemplate and wrap SQLException in SqlQueryException.
 */
package unnamed;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import wc.utils.database.dbCall;
import wc.utils.database.dbRecord;
import wc.utils.logging.logging;
import wc.utils.utilProperties;

public class CustomerSchemaProvisioner implements SchemaProvisioner {

    /**
     * Component name passed to the error log when adding a user fails.
     */
    private static final String adapterName = "CustomerSchemaCloudAdapter";

    private static final String customerSchemaPath = "wc/config/adapter/cloud/queries/customer/createCustomerSchema.sql";

        /**
     * SQL script for creating a customer schema.
     */
    private static final String createCustomerSchemaSql = readResource(customerSchemaPath);

/**
     * SQL script for creating an MSP schema.
     */
    private static final String createMspSchemaSql = readResource("wc/config/adapter/cloud/queries/customer/createMspSchema.sql");

    /**
     * Each statement is added only when no statement of that name exists yet, so calling this more
     * than once keeps the first registration.
     */
    public void registerStatements(){
        if ( DbManager.getInstance().getStatement("SelectDatabaseExists") == null ){
            PreparedQuery q = new PreparedQuery();
            q.setSql("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?");
            q.setNumParams(1);
            DbManager.getInstance().addStatement("SelectDatabaseExists", q);
        }
        if ( DbManager.getInstance().getStatement("DropDatabase") == null ){
            PreparedQuery q = new PreparedQuery();
            q.setSql("DROP DATABASE IF EXISTS customer_{0}");
            q.setNumParams(1);
            DbManager.getInstance().addStatement("DropDatabase", q);
        }
        if ( DbManager.getInstance().getStatement("DropUser") == null ){
            PreparedQuery q = new PreparedQuery();
            q.setSql("DROP USER 'customer_{0}'@'localhost'");
            q.setNumParams(1);
            DbManager.getInstance().addStatement("DropUser", q);
        }
    }

    @Override
    public boolean databaseExists(final DeviceAddress account) throws DataRuntimeException {
        Boolean result = false;
        TransactionTemplate tt = new TransactionTemplate(DeviceAddress.zeroSerial);
        TransactionTemplate.SimpleDbWork<Boolean> op = new TransactionTemplate.SimpleDbWork<Boolean>() {
            @Override
            public Boolean execute(DbConnection dbConn) throws SQLException {
                dbCall dc = new dbCall("SelectDatabaseExists");
                // Matches the schema name ConfigProvider gives for the account; any returned row
                // means the schema exists, and an empty result means it does not.
                dc.add(ConfigProvider.getInstance().getCustomerSchemaName(account));

                List<dbRecord> rl = dbConn.query(dc);
                if (rl.size() > 0) {
                    return true;
                }
                return false;
            }
        };
        try {
            result = tt.executeInTransaction(op);
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, op.getDbCall());
        }
        return result;
    }

    @Override
    public boolean createCustomerSchema(DeviceAddress account, String keyGrepPattern, int interventionLevel) {

        boolean returnValue = true;

        try {
            final SqlScriptRunner scriptRunner = new SqlScriptRunner(ConfigProvider.getInstance().
                    getRootConfig().getConnection().getConnection(), false, true);

            // Statements in the script are separated by $$, the same terminator the user format
            // string below ends each statement with.
            scriptRunner.setDelimiter("$$", false);
            scriptRunner.addIgnorePattern("^[\\s]*DROP USER.*");

            // Reparsing the serial as an int drops leading zeros, so "00042" looks up config for
            // serial "42"; a non-numeric serial throws NumberFormatException, which the catch
            // below does not handle.
            DeviceAddress customerAcct = DeviceAddress.ofSerial("" + Integer.parseInt(account.getSerialNumber()));

            String schemaName = ConfigProvider.getInstance().getCustomerConfig(customerAcct).getSchema();

            // Escape backslashes and single quotes.
            keyGrepPattern = keyGrepPattern.replace("\\", "\\\\").replace("'", "\\'");

            // With no CFS config the host placeholder becomes "/"; otherwise it is the address
            // getAddress returns for 9090.
            String cfsHost = null == CfsData.cfsConfig ? "/"
                    : CfsData.cfsConfig.getAddress(9090);

            // Placeholders are filled in array order: {0} schema name, {1} escaped pattern, {2}
            // CFS host, {3} intervention level as text.
            scriptRunner.run(new StringReader(utilProperties
                    .format(createCustomerSchemaSql,
                            new String[] { schemaName, keyGrepPattern, cfsHost,
                                    "" + interventionLevel})));

        } catch (SQLException | IOException e) {
            // Any SQL or I/O failure turns into a false result; the exception itself is dropped
            // and createUsers is skipped.
            returnValue = false;
        }

        if (true == returnValue) {
            // Users are looked up by the original account address, not by the reparsed
            // customerAcct.
            createUsers(account);
        }

        return returnValue;
    }

    @Override
    public boolean createMspSchema(DeviceAddress account, String customerConfig) {
        boolean returnValue = true;

        try {
            final SqlScriptRunner scriptRunner = new SqlScriptRunner(ConfigProvider.getInstance().
                    getRootConfig().getConnection().getConnection(), false, true);

            scriptRunner.setDelimiter("$$", false);
            scriptRunner.addIgnorePattern("^[\\s]*DROP USER.*");

            DeviceAddress customerAcct = DeviceAddress.ofSerial("" + Integer.parseInt(account.getSerialNumber()));

            String schemaName = ConfigProvider.getInstance().getCustomerConfig(customerAcct).getSchema();

            // Escape backslashes and single quotes.
            customerConfig = customerConfig.replace("\\", "\\\\").replace("'", "\\'");

            // Fills {0} with the schema name and {1} with the escaped customer config text.
            scriptRunner.run(new StringReader(utilProperties
                    .format(createMspSchemaSql,
                            new String[] { schemaName, customerConfig })));

        } catch (SQLException | IOException e) {
            returnValue = false;
        }

        if (true == returnValue) {
            createUsers(account);
        }

        return returnValue;
    }

    @Override
    public boolean dropDatabase(final DeviceAddress account) {
        TransactionTemplate tt = new TransactionTemplate(DeviceAddress.zeroSerial);
        TransactionTemplate.SimpleDbWork<Boolean> op = new TransactionTemplate.SimpleDbWork<Boolean>() {
            @Override
            public Boolean execute(DbConnection dbConn) throws SQLException {
                dbCall dc = new dbCall("DropDatabase");
                // Serial "007" becomes Integer 7, so {0} yields customer_7 in both the database
                // and the user name.
                dc.add(Integer.valueOf(account.getSerialNumber()));
                dc.useSafePropertiesFormattingSet(false);
                // Both drops run in one transaction; a failure in either surfaces as
                // SqlQueryException rather than a false result, since this method only returns
                // true or throws.
                dbConn.execute(dc);

                dbCall dc2 = new dbCall("DropUser");
                dc2.add(Integer.valueOf(account.getSerialNumber()));
                dc2.useSafePropertiesFormattingSet(false);
                dbConn.execute(dc2);

                return true;
            }
        };
        try {
            return tt.executeInTransaction(op);
        } catch (SQLException e) {
            throw SqlQueryException.wrap(e, op.getDbCall());
        }
    }

    /**
     * Per-user script: {0} is the property key, used as user name, grant target schema and
     * password; {1} is the property value, used as the host part. It starts with DROP USER so
     * rerunning replaces an existing user.
     */
    private static final String format = "DROP USER '{0}'@'{1}'$$\r\n"
        + "CREATE USER '{0}'@'{1}' IDENTIFIED BY '{0}'$$\r\n"
        + "GRANT SELECT,INSERT,UPDATE,DELETE ON `{0}`.* TO '{0}'@'{1}' IDENTIFIED BY '{0}'$$\r\n";

    private void createUsers(final DeviceAddress account) {
        // A failure for one entry is logged and the loop moves on, so the remaining users are
        // still attempted.
        for (Map.Entry<String, String> next : ConfigProvider.getInstance().getCustomerConfig(account).getProperties().entrySet()) {
            try {
                final SqlScriptRunner scriptRunner = new SqlScriptRunner(ConfigProvider.getInstance().
                        getRootConfig().getConnection().getConnection(), false, true);

                scriptRunner.setDelimiter("$$", false);
                scriptRunner.addIgnorePattern("^[\\s]*DROP USER.*");

                scriptRunner.run(new StringReader(utilProperties.format(format,
                        new String[] { next.getKey(), next.getValue() })));
            } catch (SQLException | IOException e) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(adapterName,
                            "provisionCustomerSchema", "Unable to add user: " + next.getKey() + "@"
                            + next.getValue() + ", encountered exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Runs during static initialisation; a missing resource (Guava throws
     * IllegalArgumentException) or a read error makes the class fail to load, since the
     * IOException is rethrown as ExceptionInInitializerError.
     */
    private static String readResource(String path) {
        URL url = Resources.getResource(path);
  
        try {
            return Resources.toString(url, Charsets.UTF_8);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
