/*
 * Keeps one network configuration for the process and turns it into system files and service
 * restarts. The first getInstance call creates the object and either reloads the XML saved at
 * configPath or reads the baseline and saves it straight away, so the next startup takes the
 * reload path. Callers change the networkSystem returned by getNetwork, persist it with
 * saveConfiguration and push it to the host with restartNetwork. restartNetwork reads cfgMaster
 * when the network is bridged or WAN is enabled, so setCfgMaster must be called before it.
 * getAllIpsNear and refreshIptables read the same shared network object.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import wc.cf.server.cfsCfgMaster;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.network.networkSystem;
import wc.utils.utilProductPaths;

public final class NetworkManager {

    private static final String LOG_TAG = "networkManager";
    
    /**
     * Resolved once, when the class loads; both the existence check in getInstance and the save
     * and reload paths use this one file.
     */
    private static final String configPath = utilProductPaths.createDbPath("network.xml");

    /**
     * Stays null until the first getInstance call, which also fills it with either the saved or
     * the baseline configuration.
     */
    private static NetworkManager instance = null;
    
    /**
     * Starts as an empty system, but loadConfiguration replaces it with whatever object the XML
     * reader returned.
     */
    private networkSystem network = new networkSystem();
    
    /**
     * Null until setCfgMaster is called; restartNetwork writes the host IP address through it.
     */
    private cfsCfgMaster cfgMaster;

    
    public static NetworkManager getInstance() {
        String methodName = "getInstance";
        
        if (instance == null) {
            instance = new NetworkManager();

            // Whether the saved file exists decides the source: an existing file is parsed,
            // otherwise the baseline is read and written to that file.
            if (new java.io.File(configPath).exists()) {
            	if (logging.getInstance().pdebugReady())
	                logging.getInstance().pdebug(LOG_TAG,methodName,"Loading Previous Configuration");
                instance.loadConfiguration();
            } else {
            	if (logging.getInstance().pdebugReady())
	                logging.getInstance().pdebug(LOG_TAG,methodName,"Reading Configuration");
                instance.loadBaseline();
                // Saving right after the baseline creates configPath, so later startups reuse it
                // instead of reading the baseline again.
                instance.saveConfiguration();
            }
            
        }
        return instance;
    }
    
    private NetworkManager() {
    }
    
    /**
     * Recreates the network object if it is null, then reads the baseline and applies the
     * first-time setup reset, in that order.
     */
    public void loadBaseline() {
        if (network == null) {
        	network = new networkSystem();
        }
        
        network.readBaseline();
        network.firstTimeNetworkSetupReset();
    }
    
    /**
     * The reader keeps the last networkSystem object it completes, so a file that holds none
     * leaves network null after this call.
     */
    public void loadConfiguration() {
        String methodName = "getConfiguration";
        
        NetworkXmlReader r = new NetworkXmlReader(configPath);
    
        /* read the configuration file */
        r.parse();
        network = r.getNetwork();
    }
    
    public boolean restartNetwork() {
        String methodName = "restartNetwork";
        boolean success = true;

        try {
            // The LAN file is always written; the WAN file only when WAN is enabled.
            network.lanGet().writeFile(network.lanFileGet());

            if (network.isWan())
                network.wanGet().writeFile(network.wanFileGet());
                
            // Bridged mode deletes the per-interface static route files, writes the bridge file
            // and its routes, and takes the host IP from the bridge. The other branch does the
            // reverse and sets the host IP only when WAN is enabled.
            if (network.isBridged()) {
                FileUtil.deleteFile(network.lanStaticRouteFileGet());
                FileUtil.deleteFile(network.wanStaticRouteFileGet());
                network.bridgeGet().writeFile(network.bridgeFileGet());
                network.bridgeGet().writeStaticRouteFile(network.bridgeStaticRouteFileGet());
                cfgMaster.setHostIpAddress(network.bridgeGet().ipaddrGet());
            } else {
                network.lanGet().writeStaticRouteFile(network.lanStaticRouteFileGet());
                network.wanGet().writeStaticRouteFile(network.wanStaticRouteFileGet());
                FileUtil.deleteFile(network.bridgeFileGet());
                FileUtil.deleteFile(network.bridgeStaticRouteFileGet());
                if (network.isWan()) cfgMaster.setHostIpAddress(network.wanGet().ipaddrGet());
            }
            
            // The DHCP file is built from the LAN and DNS settings. The hosts file uses the bridge
            // in bridged mode and the LAN otherwise.
            network.dnsGet().writeFile(network.dnsFileGet());
            network.netGet().writeFile(network.networkFileGet());
            network.dhcpGet().writeFile(network.dhcpFileGet(), network.lanGet(), network.dnsGet());
            network.hostsGet().writeHostsFile(network.hostsFileGet(), network.netGet(), network.isBridged() ? network.bridgeGet() : network.lanGet());
            
            // Applies the written files before any service is stopped or the network is restarted.
            NetworkConfigApplier.apply();
            
            // DHCP is stopped only when this box serves DHCP and is not bridged; the same
            // condition at the start call below restarts it.
            if (network.dhcpGet().serverGet() && !network.isBridged()) {
                network.netexecGet().executeDHCPStop();
            }

            network.netexecGet().executeSnifferStop();

            /* Clean up old networking devices, if needed */
            network.resetVirutalDevices();
            
            // After the restart, the current WAN addressing is read back into the WAN object, but
            // only when WAN is enabled.
            network.netexecGet().executeNetworkRestart();
            if (network.isWan()) network.netexecGet().retrieveCurrentNetworkInformation(network.wanGet());
            
            // Firewall rules are reloaded after the network restart and before DHCP comes back up.
            applyIptables();

            if (network.dhcpGet().serverGet() && !network.isBridged()) {
                network.netexecGet().executeDHCPStart();
            }

            // The sniffer and the remote logger monitor are restarted only under a usable license;
            // otherwise the sniffer stays stopped.
            if (cfsCfgMaster.productInfo.currentLicenseGet().isUsable()) {
	            network.netexecGet().executeSnifferRestart();
                if (!cfgMaster.remoteLoggerEnabledGet()) {
                	if (logging.getInstance().pdebugReady())
	                	logging.getInstance().pdebug(LOG_TAG,methodName,"remote logger monitor is not enabled");
                    loggingEvent.system("remote logger monitor is not enabled");
                } else {
                    network.netexecGet().executeRemoteLoggerMonitorRestart();
                }
            }
            
            loggingEvent.system("network has been restarted");
        } catch (NetworkException e) {
        	if (logging.getInstance().perrReady())
	            logging.getInstance().perrStackTrace(LOG_TAG, methodName, e);
            loggingEvent.systemError("network could not be restarted");
            success = false;
        }
        
        return success;
    }
    /**
     * Passes every interface, network, virtual device and iptables setting to a single refresh
     * call.
     */
    private void applyIptables() throws NetworkException {
        network.netexecGet().executeIptablesRefresh(
        		network.iptablesGet(),
                network.lanGet(),
                network.wanGet(),
                network.bridgeGet(),
                network.netGet(),
                network.virtualGet()
            );
    }

    /**
     * Refreshes the firewall without touching interfaces. Returns false only when the refresh
     * throws NetworkException.
     */
    public boolean refreshIptables() {
        String methodName = "refreshIptables";
        boolean success = true;
        int c = 0;
        
        try {
            applyIptables();
            success = true;
        } catch (NetworkException e) {
        	if (logging.getInstance().perrReady())
	            logging.getInstance().perrStackTrace(LOG_TAG, methodName, e);
            loggingEvent.systemError("ip tables could not be refreshed. " + e);
            success = false;
        }
        
        return success;
    }
    
    public List<String> getAllIpsNear() {
        String methodName = "getAllIpsNear";
        List<String> all = new ArrayList<String>();
        try {
            String ipAddr = (network.isBridged() ? network.bridgeGet().ipaddrGet() : network.lanGet().ipaddrGet());
            String snmAddr = (network.isBridged() ? network.bridgeGet().subnetGet() : network.lanGet().subnetGet());
            String[] ignoreAddrs = ipAddr.split("\\.");
            String[] ignoreSnmAddrs = snmAddr.split("\\.");
            long startNum = 0;
            long endNum = 0xFFFFFFFFL;
            long ipv4address = 0;
            long netmaskNum = 0;
            // Packs the four dotted parts into one unsigned 32-bit value in a long. Each part is
            // masked to 0..255.
            for (int i=0; i < 4; i++) {
                ipv4address <<= 8;
                ipv4address += (IntParser.toInt(0, ignoreAddrs[i]) & 0xff);
            }
            for (int i=0; i < 4; i++) {
                netmaskNum <<= 8;
                netmaskNum += (IntParser.toInt(0, ignoreSnmAddrs[i]) & 0xff);
            }
            // XOR with all ones inverts the mask. AND with the mask gives the network address, and
            // OR with its inverse gives the last address of the subnet.
            long reversMask = netmaskNum ^ 0xFFFFFFFFL;
            startNum = netmaskNum & ipv4address;
            endNum = reversMask | ipv4address;
            
            for (long i=startNum; i <= endNum; ++i) {
                // The masks 0xFF000000, 0x00FF0000 and 0x0000FF00 pick out the upper three octets
                // and shift them down to 0..255.
                long b4 = (i & 4278190080L) >> 24; // b4
                long b3 = (i & 16711680L) >> 16; // b3
                long b2 = (i & 65280L) >> 8; // b2
                long b1 = (i & 255L); // b1

                // Only the last octet is tested, so in a /16 subnet every x.y.z.0 address is left
                // out, not just the network address.
                if (b1==0) {// skip addresses whose last octet is 0
                    continue;
                }
                
                all.add(b4 + "." + b3 + "." + b2 + "." + b1);
            }
        } catch (NullPointerException e) {
        	if (logging.getInstance().perrReady()) {
                  logging.getInstance().perrStackTrace(LOG_TAG, methodName, e);
              }
        }
        return all;
    }

    /**
     * Reloads the protocol configuration, then queues a job that applies blockprotocols.cfg. Any
     * exception from either step is only logged.
     */
    public void reloadProtocols() {
        String methodName = "reloadProtocols";
        try {
            ProtocolManager.getInstance().loadConfiguration();
            BlockProtocolJob bpj = new BlockProtocolJob(
                JobDefaults.getSystemType(),
                utilProductPaths.createDbPath("blockprotocols.cfg")
            );
            jobQueue.getInstance().enqueue(bpj, true);
        } catch (Exception e) {
        	if (logging.getInstance().perrReady())
	            logging.getInstance().perrStackTrace(LOG_TAG, methodName, e);
        }
    }
    
    /**
     * Overwrites configPath with the network XML inside TOP and new elements that name
     * networkSystem; loadConfiguration reads back this same layout. PrintWriter does not throw
     * IOException on println, so false is returned only when the file cannot be opened.
     */
    public boolean saveConfiguration() {
        String methodName = "putConfiguration";
        
        boolean success = true;
        
        try {
            java.io.File path   = new java.io.File(configPath);

            java.io.FileOutputStream   fout = new java.io.FileOutputStream(path);
            java.io.PrintWriter  pw   = new java.io.PrintWriter(fout,true);


            pw.println("<TOP>");
            pw.println("<new class=\"wc.utils.network.networkSystem\" >");
            pw.println(network.toXml());
            
            pw.println("</new>");
            pw.println("</TOP>");     
            pw.close();
            
            loggingEvent.system("network settings have been changed");

                 
        } catch (java.io.IOException e) {   
        	if (logging.getInstance().perrReady())
	            logging.getInstance().perrStackTrace(LOG_TAG, methodName, e);
            loggingEvent.systemError("network settings could not be saved to disk");
            success = false;
        }       
        
        return success;
    }

    /**
     * Returns the shared instance itself, so changes made by callers take effect in the next save
     * or restart.
     */
    public networkSystem getNetwork() {
    	return network;
    }

	public void setCfgMaster(cfsCfgMaster cfgMaster) {
		this.cfgMaster = cfgMaster;
	}
	
	public cfsCfgMaster getCfgMaster() {
		return cfgMaster;
	}
    
    
}
