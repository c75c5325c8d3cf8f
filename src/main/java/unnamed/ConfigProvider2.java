/*
 * Supplies database configs for the root and for each customer account, plus schema names.
 */
package unnamed;

public interface ConfigProvider2 {
	DbConfig getRootConfig();

	DbConfig getCustomerConfig(DeviceAddress account);

	String getCustomerSchemaName(DeviceAddress account);

	boolean isRapidlyLoadList();
}
