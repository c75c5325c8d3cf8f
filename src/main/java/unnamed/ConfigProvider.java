/*
 * A process-wide singleton that fetches database configs from the injected CachedConfigProvider.
 * The first time each config's alias is seen, it registers that config with DbManager so later
 * lookups by alias find it.
 */
package unnamed;

public class ConfigProvider {
    /**
     * The instance is created eagerly, so the injector is built when this class is first loaded.
     */
    private static ConfigProvider INSTANCE = new ConfigProvider();

    public static ConfigProvider getInstance() {
        return INSTANCE;
    }

    private ConfigProvider2 configService;

    private ConfigProvider() {
        Injector injector = InjectorFactory.createInjector(new DatabaseConfigModule());
        configService = injector.getProvider(CachedConfigProvider.class);
    }

    public DbConfig getRootConfig() {
        DbConfig rootConfig = configService.getRootConfig();
        // The config is added only when its alias is not yet known, so repeated calls register it
        // once.
        if (DbManager.getInstance().getConfig(rootConfig.getAlias()) == null) {
            DbManager.getInstance().addConfig(rootConfig);
        }

        return rootConfig;
    }

    public DbConfig getCustomerConfig(DeviceAddress centralSerialNumber) {
        // zeroSerial stands for the root config and takes the same registration path.
        if (DeviceAddress.zeroSerial.equals(centralSerialNumber)) {
            return getRootConfig();
        }

        DbConfig customerConfig = configService.getCustomerConfig(centralSerialNumber);
        if (DbManager.getInstance().getConfig(customerConfig.getAlias()) == null) {
            DbManager.getInstance().addConfig(customerConfig);
        }

        return customerConfig;
    }

    public String getCustomerSchemaName(DeviceAddress centralSerialNumber) {
        return configService.getCustomerSchemaName(centralSerialNumber);
    }

    public boolean isRapidlyLoadList() {
        return configService.isRapidlyLoadList();
    }

}
