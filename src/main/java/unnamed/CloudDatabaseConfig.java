/*
 * Builds fixed connection settings for a shared root schema and for one schema per customer. Every
 * result uses the same local host and port, with keep-alive on. A customer's alias, schema and
 * login names all come from the device serial number, so two devices with the same serial share
 * one schema.
 */
package unnamed;

public class CloudDatabaseConfig implements ConfigProvider2 {
    
    private static final String DEFAULT_HOST="localhost";
    private static final int DEFAULT_PORT=3306;
    
    
    
    /**
     * Return the configuration for the root database.
     */
    @Override
    public DbConfig getRootConfig() {
        // Each call builds a new DbConfig, so a caller that changes the result does not affect
        // later calls.
        DbConfig ret = new DbConfig();
        
        ret.setType("mysql");
        ret.setAlias("wavecrest_root");
        ret.setName("MySQL Cloud");
        ret.setSchema("wavecrest_root");
        ret.setDatabaseLocation(null);
        
        ret.setUser("wcappuser");
        ret.setPassword("<db-password>");
        ret.setServer(DEFAULT_HOST);
        ret.setPort(DEFAULT_PORT);
        ret.setKeepAlive(true);

        return ret;
    }
    
    /**
     * Return the configuration for a specific customer.
     */
    @Override
    public DbConfig getCustomerConfig(DeviceAddress deviceID) {
        DbConfig ret = new DbConfig();
        
        ret.setType("mysql");
        // For serial 1234 the alias and the schema both come out as customer_1234.
        ret.setAlias("customer_" + deviceID.getSerialNumber());
        ret.setName("MySQL Cloud");
        ret.setSchema(getCustomerSchemaName(deviceID));
        ret.setDatabaseLocation(null);
        
        ret.setUser(getCustomerSchemaName(deviceID));
        ret.setPassword(getCustomerSchemaName(deviceID));
        ret.setServer(DEFAULT_HOST);
        ret.setPort(DEFAULT_PORT);
        ret.setKeepAlive(true);

        return ret;
    }
    
        @Override
    public String getCustomerSchemaName(DeviceAddress deviceID) {
        return "customer_" + deviceID.getSerialNumber();
    }    

    @Override
    public boolean isRapidlyLoadList() {
        return true;
    }  
    
}
