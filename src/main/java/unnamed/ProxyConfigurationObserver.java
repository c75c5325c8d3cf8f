/*
 * Copies proxy configuration parameters into static settings on BrowserConnection and
 * SiteConnection, and into the policy manager. The constructor calls update with a null argument,
 * which loads every setting once. Later notifications pass the changed parameter name as a String,
 * and only the block for that name runs. Each block reads its parameter with its own default,
 * converts it to the target type and logs the new value.
 */
package unnamed;

import java.time.Duration;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

import wc.proxy.proxyConfiguration;
import wc.utils.logging.logging;

/**
 * Observer class - handles changes to proxy configuration.
 */
public class ProxyConfigurationObserver implements Observer {
  private static final String LOG_COMPONENT = "proxyConfigurationObserver";
  
  /**
   * Constructor for observer object; loads all settings once.
   */
  public ProxyConfigurationObserver() { 
    // A null argument sets initialize, so every block below runs once at construction.
    update(null, null);
  }

  @Override
  public void update(Observable o, Object arg) {
    final String METHOD = "updateNotification";

    // A null argument means a full reload; a String argument names the single parameter to reload.
    boolean initialize = arg == null;
    String updateKeyword = null;

    if(!initialize && arg instanceof String) {
      updateKeyword = (String)arg;
      if ( logging.getInstance().pmedReady() )
        logging.getInstance().pmed(LOG_COMPONENT, METHOD, "Updating configuration keyword: "+updateKeyword);        
    }

    if(initialize || updateKeyword.equals("logging_enabled")) {
      // Only a case-insensitive "true" enables the setting; any other value, including a
      // misspelled one, turns it off. The same rule holds for the next three blocks.
      BrowserConnection.keepAliveEnabled = 
          proxyConfiguration.getInstance().
          getParameter("logging_enabled", "true").equalsIgnoreCase("true");
      if ( logging.getInstance().pminReady() )
        logging.getInstance().pmin(LOG_COMPONENT, METHOD, "logging enabled? "+BrowserConnection.keepAliveEnabled);        
    }

    if(initialize || updateKeyword.equals("blocking_enabled")) {
      BrowserConnection.blockNextRequest = 
          proxyConfiguration.getInstance().
          getParameter("blocking_enabled", "true").equalsIgnoreCase("true");
      if ( logging.getInstance().pminReady() )
        logging.getInstance().pmin(LOG_COMPONENT, METHOD, "blocking enabled? "+BrowserConnection.blockNextRequest);        
    }

    if(initialize || updateKeyword.equals("xforward_enabled")) {
      BrowserConnection.addForwardedFor = 
          proxyConfiguration.getInstance().
          getParameter("xforward_enabled", "false").equalsIgnoreCase("true");
      if ( logging.getInstance().pminReady() )
        logging.getInstance().pmin(LOG_COMPONENT, METHOD, "X-Forward enabled? "+BrowserConnection.addForwardedFor);        
    }
    
    if(initialize || updateKeyword.equals("client_direct_secure_connect_enabled")) {
      BrowserConnection.allowDirectSecure =
          proxyConfiguration.getInstance().
              getParameter("client_direct_secure_connect_enabled", "true").equalsIgnoreCase("true");
      if ( logging.getInstance().pminReady() )
        logging.getInstance().pmin(LOG_COMPONENT, METHOD, "Allow Direct Secure Connection through client? " + 
          BrowserConnection.allowDirectSecure);      
    }

    if(initialize || updateKeyword.equals("username_cache")) {
      // The raw string goes straight to CacheMode.fromValue, with "enabled" used when the
      // parameter is absent.
      BrowserConnection.inspectionMode = LoginNameCache.CacheMode.fromValue(proxyConfiguration.getInstance().getParameter("username_cache", "enabled"));
      if ( logging.getInstance().pminReady() )
        logging.getInstance().pmin(LOG_COMPONENT, METHOD, "Username caching enabled? " + BrowserConnection.inspectionMode);        
    }

    if(initialize || updateKeyword.equals("username_cache_timeout")) {
      // Falls back to 15 minutes when the parameter is missing or is not a number.
      long timeOutMinutes = IntParser.parseLongOr(15l, proxyConfiguration.getInstance().getParameter("username_cache_timeout"));

      // a timeout of 90000 is reset to the default.
      if ( timeOutMinutes == 90000l ) timeOutMinutes = 15l;
      
      final long fTimeOutMinutes = timeOutMinutes;
      // The policy manager receives the value on every run, including the first load.
      BrowserConnection.policyManager.setExpiryMinutes(fTimeOutMinutes);
      // any previously loaded filters need the cache duration changed so that existing logins
      // will also have the cache duration changed.
      if ( !initialize ) {
        ServiceLocator.getConfig(DeviceAddress.fourSerial).visit((stage) -> {
          if ( stage instanceof UserPopulator )  {
            ((UserPopulator)stage).setCacheDuration(Duration.ofMinutes(fTimeOutMinutes));
          }
        });
      }
      if ( logging.getInstance().pminReady() )
        logging.getInstance().pmin(LOG_COMPONENT, METHOD, "Username caching timeout set to: " + timeOutMinutes);        
    }

    if(initialize || updateKeyword.equals("username_cache_ignore")) {
      String ipCommaDelimited = proxyConfiguration.getInstance().getParameter("username_cache_ignore");
      // A missing parameter leaves the previous ignored list in place rather than clearing it.
      if ( ipCommaDelimited != null ) {
        HashSet ignoredIPs = StringUtils.tokenizeToSet(ipCommaDelimited, ",");
        BrowserConnection.policyManager.setIgnoredList(ignoredIPs);
        if ( logging.getInstance().pminReady() )
          logging.getInstance().pmin(LOG_COMPONENT, METHOD, "Username caching ignored ips: " + ignoredIPs);
      }
    }

    if(initialize || updateKeyword.equals("username_setting")) {
      String sensitivity = proxyConfiguration.getInstance().getParameter("username_setting", "moderate");

      // Matching is case-insensitive; any value other than off or strict, including an unknown
      // one, selects Moderate.
      if ( sensitivity.equalsIgnoreCase("off") ) BrowserConnection.sensitivityLevel = wc.proxy.FilterLevel.Off;
      else if ( sensitivity.equalsIgnoreCase("strict") ) BrowserConnection.sensitivityLevel = wc.proxy.FilterLevel.Strict;
      else BrowserConnection.sensitivityLevel = wc.proxy.FilterLevel.Moderate;
      if ( logging.getInstance().pminReady() )
        logging.getInstance().pmin(LOG_COMPONENT, METHOD, "Username authentication level set to: " + BrowserConnection.sensitivityLevel);        
    }

    if ( initialize || updateKeyword.equals("urls_with_no_header") ) {
      
      String urlsWithNoHeader = proxyConfiguration.getInstance().getParameter("urls_with_no_header", "");
      
      // Parsed URLs are added to the existing set without clearing it, so entries from earlier
      // values remain after a change.
      SiteConnection.modifiedUrls.addAll(
          StringUtils.tokenizeToSet(urlsWithNoHeader, ","));
      
      if ( logging.getInstance().pminReady() )
        logging.getInstance().pmin(LOG_COMPONENT, METHOD, "URLs with no header: " + SiteConnection.modifiedUrls);
      
    }    
    
    if ( initialize || updateKeyword.equals("add_to_ungrouped_ids")) {
      // Boolean.valueOf is true only for a case-insensitive "true", so an absent parameter gives
      // true through the default and any other value gives false.
      BrowserConnection.debugMode = Boolean.valueOf(proxyConfiguration.getInstance().getParameter("add_to_ungrouped_ids", "true"));
      if ( logging.getInstance().pminReady() )
        logging.getInstance().pmin(LOG_COMPONENT, METHOD, "Adding IDs to Ungrouped IDs? " + BrowserConnection.debugMode);
    }
    
    if ( initialize || updateKeyword.equals("disable_force_ssl_inspection_on_block")) {
      String disableForceSSLInspectionOnBlock = proxyConfiguration.getInstance().getParameter("disable_force_ssl_inspection_on_block", "false");      
      // parseBoolean follows the same rule, so the setting stays false unless the parameter reads
      // "true" in any letter case.
      BrowserConnection.allowUnknownPolicy = Boolean.parseBoolean(disableForceSSLInspectionOnBlock);
      if ( logging.getInstance().pminReady() )
        logging.getInstance().pmin(LOG_COMPONENT, METHOD, "Disable Force SSL Inspection When Blocking? " + BrowserConnection.allowUnknownPolicy);
    }
  }
}
