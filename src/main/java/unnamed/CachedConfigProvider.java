/*
 * Wraps another ConfigProvider2 and caches what it returns. The root config is fetched once in the
 * constructor. Customer configs are loaded on the first request for each DeviceAddress and kept in
 * a bounded Guava LoadingCache. Schema names and the rapid-load flag go to the wrapped provider on
 * every call.
 */
package unnamed;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import wc.utils.di.Injection;

public class CachedConfigProvider implements ConfigProvider2 {

	private ConfigProvider2 provider;
	private LoadingCache<DeviceAddress, DbConfig> customerCache;
	private DbConfig rootConfig;

	@Injection
	public CachedConfigProvider(ConfigProvider2 provider) {
		this.provider = provider;
		// The cache holds at most 10000 accounts. Past that, Guava evicts entries, and a later
		// request for an evicted account loads it again from the wrapped provider.
		this.customerCache = CacheBuilder.newBuilder()
		                                 .maximumSize(10000)
		                                 .build(new CacheLoader<DeviceAddress, DbConfig>() {
			                                 @Override
			                                 public DbConfig load(DeviceAddress account) {
				                                 return CachedConfigProvider.this.provider.getCustomerConfig(account);
			                                 }
		                                 });
		// The root config is read eagerly here, so later changes in the wrapped provider's root
		// config are not seen through this instance.
		this.rootConfig = this.provider.getRootConfig();
	}

	@Override
	public DbConfig getRootConfig() {
		return rootConfig;
	}

	@Override
	public DbConfig getCustomerConfig(DeviceAddress account) {
		// If the wrapped provider returns null for an account, Guava throws instead of caching the
		// value. getUnchecked reports loader failures as unchecked exceptions.
		return customerCache.getUnchecked(account);
	}

	@Override
	public String getCustomerSchemaName(DeviceAddress account) {
		return provider.getCustomerSchemaName(account);
	}

	@Override
	public boolean isRapidlyLoadList() {
		return provider.isRapidlyLoadList();
	}
}
