/*
 * Binds ConfigProvider2 through bindByName, using the wc.config.dbprovider system property and
 * CloudDatabaseConfig; the property value is null when unset.
 */
package unnamed;

public class DatabaseConfigModule extends AbstractModule {
	private static final String DB_PROVIDER_PROPERTY = "wc.config.dbprovider";
	public static final String DB_HOST_PROPERTY = "wc.config.dbprovider.host";

	@Override
	public void configure() {
		bindByName(ConfigProvider2.class, System.getProperty(DB_PROVIDER_PROPERTY), CloudDatabaseConfig.class);
	}
}
