/*
 * Supplies MySQL connection settings for a shared root schema and for a per-customer schema
 * derived from a device serial number. The server host is read from the system property
 * wc.config.dbprovider.host on every call, with localhost as the fallback. The port is fixed at
 * 3306. Each customer config also gets an extra property mapping the customer name to an origin
 * host, taken from wc.config.dbprovider.origin or a network pattern.
 */
package wc.config.database;

import unnamed.DeviceAddress;
import unnamed.ConfigProvider2;
import unnamed.DbConfig;

public class RemoteDatabaseProvider implements ConfigProvider2 {

    private final static String databaseServer = "localhost";
    private static final int databasePort = 3306;
    /**
     * In MySQL host syntax, % matches any value, so this pattern covers every address in the last
     * octet.
     */
    private static final String networkMysqlMask = "10.10.10.%";
    
    private static final String DB_ORIGIN_HOST_KEY = "wc.config.dbprovider.origin";

    @Override
    public DbConfig getRootConfig() {
        DbConfig config = new DbConfig();
        config.setType("mysql");
        config.setAlias("brightharbor_root");
        config.setName("MySQL Cloud");
        config.setSchema("brightharbor_root");
        config.setDatabaseLocation(null);
        config.setUser("dbappuser");
        config.setPassword("<DB_PASSWORD>");
        // The property is read on each call, so changing it affects configs built afterwards.
        String host = System.getProperty("wc.config.dbprovider.host");
        config.setServer(host == null ? databaseServer : host);
        config.setPort(databasePort);
        config.setKeepAlive(true);

        return config;
    }

    @Override
    public DbConfig getCustomerConfig(DeviceAddress custRef) {
        DbConfig config = new DbConfig();
        config.setType("mysql");
        // For a device with serial 1234, the alias, schema and user all become "customer_1234".
        config.setAlias("customer_" + custRef.getSerialNumber());
        config.setName("MySQL Cloud");
        config.setSchema(getCustomerSchemaName(custRef));
        config.setDatabaseLocation(null);
        config.setUser(getCustomerSchemaName(custRef));
        config.setPassword(getCustomerSchemaName(custRef));
        String host = System.getProperty("wc.config.dbprovider.host");
        config.setServer(host == null ? databaseServer : host);
        config.setPort(databasePort);
        config.setKeepAlive(true);
        // Writes into the config's property map rather than a field, so it must run after the
        // config object exists.
        addExternalUser(custRef, config);
        return config;
    }

    @Override
    public String getCustomerSchemaName(DeviceAddress custRef) {
        return "customer_" + custRef.getSerialNumber();
    }

    private void addExternalUser(DeviceAddress custRef, DbConfig config) {
        String host = System.getProperty(DB_ORIGIN_HOST_KEY);
        // For serial 1234 this stores key "customer_1234" with the origin property's value, or the
        // 10.10.10.% pattern when that property is unset.
        config.getProperties().put("customer_" + custRef.getSerialNumber(), host == null ? networkMysqlMask : host);
    }

    @Override
    public boolean isRapidlyLoadList() {
        // Always true for this provider, regardless of customer.
        return true;
    }
    
}
