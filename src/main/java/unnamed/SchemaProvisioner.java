package unnamed;

/**
 * Creates and drops the database schema of a customer or an MSP.
 */
public interface SchemaProvisioner {

    boolean databaseExists(DeviceAddress account) throws DataRuntimeException;

    boolean createCustomerSchema(DeviceAddress account, String companyName, int customerId);

    boolean createMspSchema(DeviceAddress account, String customerConfig);

    boolean dropDatabase(DeviceAddress account);
}
