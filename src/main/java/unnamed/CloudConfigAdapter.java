/*
 * Registers and removes a log-file configuration in the shared cfsCfgMaster.xmgr manager and
 * exposes that single configuration as a log source. Every lookup goes through one alias: the
 * fixed prefix followed by the device's serial number. reset adds a configuration when the alias
 * is missing, start deletes it when present, and both call write afterwards. When xmgr is null,
 * isReady reports true and reset and start do nothing.
 */
package unnamed;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import wc.cf.server.cfsCfgMaster;
import wc.utils.xml.xmlLogfiles;

public class CloudConfigAdapter extends AbstractReportProvider implements LogSource {

	private static final String adapterName = "LogfileConfigurationCloudAdapter";
	public static final String CONFIG_PREFIX = "cloudconfig_";


	public CloudConfigAdapter(DeviceAddress ids) {
		super(ids);
	}

	/**
	 * For example, serial 12345 gives the alias "cloudconfig_12345", which is also the adapter's
	 * only name.
	 */
	private String getAliasName() {
		return CONFIG_PREFIX + getIdentityKey().getSerialNumber();
	}
	
	@Override
	public String getName() {
		return getAliasName();
	}

	@Override
	public boolean isReady() {
		// With no manager there is nothing to look up, so the adapter counts as ready.
		if (cfsCfgMaster.xmgr == null) return true;

		return cfsCfgMaster.xmgr.aliasesGet().contains(getAliasName());
	}

	@Override
	public void reset() {
		// The !isReady check means the configuration is only added while its alias is absent, so
		// repeated calls don't add it twice.
		if (cfsCfgMaster.xmgr != null && !isReady()) {
			xmlLogfiles config = new xmlLogfiles(CfsData.cfsConfig,
					"CyBlock Software", 
					ServiceLocator.getStorage(getIdentityKey()).getLogDirectory(), 
					"proxy", 0);
			config.aliasSet(getAliasName());
	
			cfsCfgMaster.xmgr.add(config);
			cfsCfgMaster.xmgr.write();
		}
	}

	@Override
	public void start() {
		if (cfsCfgMaster.xmgr != null && isReady()) {
			cfsCfgMaster.xmgr.delete(cfsCfgMaster.xmgr.getUidFromAlias(getAliasName()));
			cfsCfgMaster.xmgr.write();
		}
	}

	@Override
	public Collection<String> getNames() {
		Set<String> set = new HashSet<>();
		set.add(getName());
		return set;
	}

	@Override
	public Set<xmlLogfiles> getLogfiles() {
		Set<xmlLogfiles> set = new HashSet<>();
		// The set holds exactly one element, the configuration stored under this adapter's alias.
		set.add(cfsCfgMaster.xmgr.getConfigFromAlias(getAliasName()));
		return set;
	}

	@Override
	public xmlLogfiles getLogfile(String baseName) {
		// Only this adapter's own name resolves; any other base name gives null.
		if (baseName.equals(getName())) {
			return cfsCfgMaster.xmgr.getConfigFromAlias(baseName);
		}
		return null;
	}

	@Override
	public Map.Entry<Long, Long> getRange() {
		if (cfsCfgMaster.xmgr == null) return null;
		
		xmlLogfiles config = cfsCfgMaster.xmgr.getConfigFromAlias(getAliasName());
		
		// The range runs from the configuration's first start time to its last stop time.
		return Maps.<Long,Long>immutableEntry(config.firstStartTimeGet(), config.lastStopTimeGet());
	}

	@Override
	public String getValue(String key) {
		return cfsCfgMaster.xmgr.getAliasByUid(key);
	}
	
	@Override
	public boolean hasKey(String key) {
		return false;
	}

}
