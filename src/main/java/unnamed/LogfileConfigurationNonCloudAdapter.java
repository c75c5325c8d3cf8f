/*
 * Supplies logfile aliases and configurations from the shared xmgr, and says whether a config uid
 * points at a paired remote host. Most lookups go straight to xmgr. getLogfiles instead reads
 * logfilesManager.xml from the product database path when xmgr is null, and getRange then returns
 * null. hasKey is what report code uses to choose between remote and local data.
 */
package unnamed;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wc.cf.server.cfsCfgMaster;
import wc.utils.utilProductPaths;
import wc.utils.xml.xmlLogfiles;

public class LogfileConfigurationNonCloudAdapter implements LogSource {

    private final static String ADAPTER_NAME = "LogfileConfigurationNonCloudAdapter";


    @Override
    public boolean isReady() {
        // Ready means xmgr exists and has at least one alias.
        return cfsCfgMaster.xmgr != null && cfsCfgMaster.xmgr.aliasesGet().size() > 0;
    }

    @Override
    public void reset() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void start() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getName() {
        return "all";
    }

    @Override
    public Collection<String> getNames() {
        return cfsCfgMaster.xmgr.aliasesGet();
    }

    @Override
    public Set<xmlLogfiles> getLogfiles() {
        // When xmgr is null, the logfile set is read fresh from the XML file on every call.
        if (cfsCfgMaster.xmgr != null) {
            return cfsCfgMaster.xmgr.getXmlLogfiles();
        } else {
            final LogfilesReader logfilesReader = new LogfilesReader(utilProductPaths.createDbPath("logfilesManager.xml"));
            logfilesReader.load();
            if (AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(ADAPTER_NAME, "initialize", String.format("xmgr is null. Reading from config file. %s", logfilesReader.getLogfiles()));
            }
            return logfilesReader.getLogfiles();
        }
    }

    @Override
    public xmlLogfiles getLogfile(final String alias) {
        return cfsCfgMaster.xmgr.getConfigFromAlias(alias);
    }

    @Override
    public Map.Entry<Long, Long> getRange() {
        // Without xmgr there is no range, and callers receive null.
        if (cfsCfgMaster.xmgr == null) {
            return null;
        } else {
            return Maps.immutableEntry(cfsCfgMaster.xmgr.getFirstStartYear(), cfsCfgMaster.xmgr.getLastStopYear());
        }
    }

    @Override
    public String getValue(final String key) {
        return cfsCfgMaster.xmgr.getAliasByUid(key);
    }

    @Override
    public boolean hasKey(final String key) {
        // Disabled logfiles and null keys both mean "no remote host", so callers fall back to
        // local data.
        if (cfsCfgMaster.productInfo.isLogfileDisabled()) {
            return false;
        }
        if (null == key) {
            return false;
        }
        final List<PairingCode> pairings = ServiceLocator.getPairingService(DeviceAddress.fourSerial).listPairings(PairingService.PairingMode.ALL);
        final String alias = getValue(key);
        // "ALIAS NOT FOUND" is the text getValue returns for an unknown uid.
        if (alias.equals("ALIAS NOT FOUND")) {
            return false;
        }
        // A pairing matches when either its host override or its host:port equals the alias,
        // ignoring case; one match is enough.
        return pairings.stream().anyMatch((pairing) -> pairing.getHostOverride().equalsIgnoreCase(alias) || pairing.getHostPort().equalsIgnoreCase(alias));
    }
}
