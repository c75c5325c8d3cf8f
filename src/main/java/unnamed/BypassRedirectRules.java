package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import wc.utils.logging.logging;

/**
 * Build the rule for redirecting traffic to the proxy.
 * 
 * These helper methods are broken down into:
 *   1. Bypass URLs - Rules getting added to bypass the web filtering because of URL
 *   2. Bypass IPs - Rules getting added to bypass the web filtering because of src IP
 *   3. Redirect - Rule for jumping the traffic from the redirect port
 */
public class BypassRedirectRules 
{	
	// The log category used in logging
	private static final String LOG_CATEGORY = "BypassRedirectRules";
	// The formats for the bypass rules, both DST and SRC rules
	private static final String DST_RULE_FORMAT = "/sbin/iptables --table nat --append PREROUTING --protocol tcp %s %s --dst %s --destination-port %d --jump ACCEPT";
	/**
	 * The two leading %s take the input flag and the NIC name, e.g. "-i eth1" or "-m physdev
	 * --physdev-in eth1". DST matches the destination and SRC the source, and both ACCEPT before
	 * the redirect rule is reached.
	 */
	private static final String SRC_RULE_FORMAT = "/sbin/iptables --table nat --append PREROUTING --protocol tcp %s %s --src %s --destination-port %d --jump ACCEPT";
	
	// The format for the redirect rule and the target for the rule
	private static final String REDIRECT_RULE_FORMAT = "/sbin/iptables --table nat --append PREROUTING --protocol tcp %s %s --destination-port %d --jump %s";
	/**
	 * With redirect port 8080 the jump becomes "REDIRECT --to-ports 8080". For destination port 80
	 * the rule then ends "--destination-port 80 --jump REDIRECT --to-ports 8080".
	 */
	private static final String REDIRECT_PORT_FORMAT = "REDIRECT --to-ports %d";
	/**
	 * Used instead of a port redirect when HTTPS redirect is enabled. iptables rejects the rule
	 * unless a chain of this name exists in the nat table.
	 */
	private static final String HTTPS_REDIRECT_TARGET = "HTTPS_REDIRECT";
	
	// constant defs for physical device versus bridged traffic
	private static final String IN_INTERFACE_FLAG = "-i";
	/**
	 * Bridged traffic is matched by the physical port it entered on, since on a bridge -i sees the
	 * bridge device rather than the NIC.
	 */
	private static final String BRIDGE_INPUT_FLAG = "-m physdev --physdev-in";
	
	/**
	 * Null until set through the Builder; validate rejects a null in any of these fields. The
	 * ports are Integer so that null can mean unset.
	 */
	private String internalNic;
	private String bridgedInputFlag;
	private String jumpLocation;
	private Integer destinationPort;
	private Integer redirectPort;
	private String localIp;
	
	/**
	 * Instances come only from Builder, which validates before handing one out.
	 */
	private BypassRedirectRules(){
		
		// dont allow access
	}
	
	/**
	 * Get the rules built by the builder.
	 * 
	 * @return the bypass rules followed by the redirect rule
	 */
	public List<String> getRules(){
		
		// Order matters: iptables applies the first matching rule in a chain. The ACCEPT rules
		// must come before the redirect rule, or bypassed traffic would be redirected too.
		List<String> rules = new ArrayList<String>();
		
		// Build and add the bypass rules first.
		rules.addAll(buildBypassRules());
		// Build and add the bypass redirect rules (src based)
		rules.addAll(buildBypassRedirectRules());
		// Add the redirect rule last
		rules.add(buildRedirectRule());
		
		return rules;
	}
	
	/**
	 * Build the bypass rules.
	 * 
	 * @return the destination based bypass rules
	 */
	private List<String> buildBypassRules(){
		
		String methodName = "getBypassUrlRules";
		
		// Initialize the list to be returned
		List<String> rules = new ArrayList<String>();
		
		// Iterate over each urls provided by the settings
		for (String bypassUrl : ProxySettingsStore.getInstance().getBypassUrls()) {
			// Skip if the url is our local ip
			if(bypassUrl.equals(localIp)){
				// Log about skipping local ip
				if(logging.getInstance().pdebugReady()){
					
					logging.getInstance().pdebug(
							LOG_CATEGORY,
							methodName,
							"Skip bypass rule for local URL \"" + bypassUrl + "\" because local ip address.");
				}
				// Skip onward...
				continue;
			}
			
			InetAddress address = null;

			// Check to see if we can pull out the address
			try {
				// Resolving only decides whether to skip the entry; the rule carries the
				// configured text, not the resolved address. The lookup may block on DNS.
				address = InetAddress.getByName(bypassUrl);

			} catch (IOException e) {
				
				// log the error about getting the host for provided url
				if (logging.getInstance().perrReady()) {

					logging.getInstance().perr(LOG_CATEGORY, methodName,
							"ERROR: Unable to get host for (" + bypassUrl + ")." + e);
				}
			}            
			
			// If we werent able to get an address from the url 
			if (address == null) {
			    // Entries that fail to resolve get no rule here, unlike in the source-based list.
			    if (logging.getInstance().pdebugReady()) {
			        logging.getInstance().pdebug(LOG_CATEGORY, methodName,
			                "Skip bypass rule for URL \"" + bypassUrl + "\" because unable to get host.");
			    }
			    continue;
			} else if (address.isLoopbackAddress()) {
			    // The localIp check above compares text exactly, so names that resolve to loopback
			    // are caught here instead.
			    if (logging.getInstance().pdebugReady()) {
			        logging.getInstance().pdebug(LOG_CATEGORY, methodName,
			                "Skip bypass rule for local URL \"" + bypassUrl + "\" because loopback address.");
			    }
			    continue;
			}
			
            if (logging.getInstance().pdebugReady()) {
                
                logging.getInstance().pdebug(
                        LOG_CATEGORY,
                        methodName,
                        "Adding bypass rule for URL \"" + bypassUrl + "\".");
            }
			
			// Build the rule for writing into
			String rule = String.format(DST_RULE_FORMAT,
					bridgedInputFlag, internalNic, bypassUrl, destinationPort);
			
			// Add the newly created rule to the list
			rules.add(rule);
			
		}
		
		return rules;
	}
	
	/**
	 * Build the bypass redirect rules.
	 * 
	 * @return the source based bypass rules
	 */
    private List<String> buildBypassRedirectRules() {

        String methodName = "getBypassUrlRules";

        // Initialize the list to be returned
        List<String> rules = new ArrayList<String>();

        // Iterate over each ip provided by the settings
        for (String bypassIp : ProxySettingsStore.getInstance().getBypassIps()) {
            // Skip if the ip is our local ip
            if (bypassIp.equals(localIp)) {
                // Log about skipping local ip
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(LOG_CATEGORY, methodName,
                            "Skip bypass redirect rule for local ip \"" + bypassIp + "\" because local ip address.");
                }
                // Skip onward...
                continue;
            }
            
            InetAddress address = null;

            // Check to see if we can pull out the address
            try {
                address = InetAddress.getByName(bypassIp);

            } catch (IOException e) {
                
                // log the error about getting the host for provided url
                if (logging.getInstance().perrReady()) {

                    logging.getInstance().perr(LOG_CATEGORY, methodName,
                            "ERROR: Unable to get host for (" + bypassIp + ")." + e);
                }
            }
            
            // Unlike buildBypassRules, an entry that cannot be resolved still becomes a rule. Only
            // loopback addresses and the exact localIp text are skipped.
            if (address != null) {
                if (address.isLoopbackAddress()) {
                    if (logging.getInstance().pdebugReady()) {
                        logging.getInstance().pdebug(LOG_CATEGORY, methodName,
                                "Skip bypass redirect rule for local URL \"" + bypassIp + "\" because loopback address.");
                    }
                    continue;
                }
            }

            if (logging.getInstance().pdebugReady()) {
                
                logging.getInstance().pdebug(
                        LOG_CATEGORY,
                        methodName,
                        "Adding bypass redirect rule for URL \"" + bypassIp + "\".");
            }
            
            // Build the rule for writing into
            String rule = String.format(SRC_RULE_FORMAT,
                    bridgedInputFlag, internalNic, bypassIp, destinationPort);

            // Add the newly created rule to the list
            rules.add(rule);

        }

        return rules;
    }

	/**
	 * Build the redirect rule.
	 * 
	 * @return the redirect rule
	 */
	private String buildRedirectRule(){
		
		// Matches all TCP traffic to destinationPort on the internal input, so it must be the last
		// rule returned.
		String rule = String.format(REDIRECT_RULE_FORMAT,
				bridgedInputFlag, internalNic, destinationPort, jumpLocation);
		
		return rule;
	}
	
	/**
	 * Builder for creating the proper rules for web and https traffic.
	 */
	public static class Builder{
		
		/**
		 * One instance is filled and returned by build. Every build call on the same Builder
		 * returns this same object, and later setter calls change it.
		 */
		private final BypassRedirectRules rules = new BypassRedirectRules();
		
		private boolean httpsRedirect = false;
		
		public Builder(){
			
		}
		
		/**
		 * Set if we're on bridged nic or not.
		 * 
		 * @param bridged
		 * @return this builder
		 */
		public Builder setBridgedInput(boolean bridged){
			// If we're on bridged input
			if(bridged){
				// set the bridged input flag
				rules.setBridgedInputFlag(BRIDGE_INPUT_FLAG);
			} else {
				// else set to non-bridged
				rules.setBridgedInputFlag(IN_INTERFACE_FLAG);
			}
			
			return this;
		}
		
		/**
		 * Set the internal nic name.
		 * 
		 * @param name
		 * @return this builder
		 */
		public Builder setInternalNicName(String name){
			rules.setInternalNic(name);
			return this;
		}
		
		/**
		 * Set the value of the destination port.
		 * 
		 * @param port
		 * @return this builder
		 */
		public Builder setDestinationPortValue(int port){
			rules.setDestinationPort(port);
			return this;
		}
		
		/**
		 * Set the value for the redirect port.
		 * 
		 * @param port
		 * @return this builder
		 */
		public Builder setRedirectPortValue(int port){
			rules.setRedirectPort(port);
			return this;
		}
		
		/**
		 * Set the local ip value.
		 * 
		 * @param localIp
		 * @return this builder
		 */
		public Builder setLocalIpValue(String localIp){
			rules.setLocalIp(localIp);
			return this;
		}
		
		/**
		 * Enable the redirect for https traffic.
		 * 
		 * @return this builder
		 */
		public Builder enableHttpsRedirect(){
			httpsRedirect = true;
			return this;
		}
		
		/**
		 * Build the rule.
		 * 
		 * @return the built rules
		 */
		public BypassRedirectRules build() throws IllegalStateException {
			
			// The jump location is chosen before validate runs. With HTTPS redirect off and no
			// redirect port, format yields "REDIRECT --to-ports null", but validate then throws on
			// the missing port.
			if(httpsRedirect){
				rules.setJumpLocation(HTTPS_REDIRECT_TARGET);
			} else {
				String jumpLocation = String.format(REDIRECT_PORT_FORMAT, rules.getRedirectPort());
				rules.setJumpLocation(jumpLocation);
				
			}
			
			// If any of the build information is not provided the build 
			// fails.
			validate();			
			
			return rules;
		}
		
		/**
		 * Confirm all required fields are present.
		 * @throws IllegalStateException 
		 */
		public void validate() throws IllegalStateException{
			
			// Ensure that the destination port was set or else exit
			if(rules.getDestinationPort() == null){
				throw new IllegalStateException("Failed to build because destination port was not set.");
			}
			
			// Ensure that the bridged input flag was set or else exit
			if(rules.getBridgedInputFlag() == null){
				throw new IllegalStateException("Failed to build because isBridgedInput was not defined.");
			}
			
			// Ensure that the internal nic was set or else exit
			if(rules.getInternalNic() == null){
				throw new IllegalStateException("Failed to build because internal nic was not set.");
			}
			
			// Ensure that the redirect port was set or else fail
			if(rules.getRedirectPort() == null){
				// Required even with HTTPS redirect enabled, when the port appears in no rule.
				throw new IllegalStateException("Failed to build because redirect port was not set.");
			}
			
			// Ensure that the local ip was set or else exit
			if(rules.getLocalIp() == null){
				throw new IllegalStateException("Failed to build because local ip was not set.");
			}
			
			// Ensure that the jump location was set, which is a combination of
			// the https redirect and the redirect port. If this is not set, fail
			// building the rule.
			if(rules.getJumpLocation() == null){
				// Can only fail when validate is called directly, without build having set the
				// jump location.
				throw new IllegalStateException("Failed to build because jump location was not set.");
			}
		}
	}

	public String getInternalNic() {
		return internalNic;
	}

	public void setInternalNic(String internalNic) {
		this.internalNic = internalNic;
	}

	public String getBridgedInputFlag() {
		return bridgedInputFlag;
	}

	public void setBridgedInputFlag(String bridgedInputFlag) {
		this.bridgedInputFlag = bridgedInputFlag;
	}

	public String getJumpLocation() {
		return jumpLocation;
	}

	public void setJumpLocation(String jumpLocation) {
		this.jumpLocation = jumpLocation;
	}

	public Integer getDestinationPort() {
		return destinationPort;
	}

	/**
	 * Takes an int, so once set the port can never return to null.
	 */
	public void setDestinationPort(int destinationPort) {
		this.destinationPort = destinationPort;
	}

	public Integer getRedirectPort() {
		return redirectPort;
	}

	public void setRedirectPort(int redirectPort) {
		this.redirectPort = redirectPort;
	}

	public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }
	
	public static Builder builder(){
		
		return new Builder();
	}
}
