/*
 * Picks which web log session the process writes to, based on the configuration, the product state
 * and the run mode. The checks run in a fixed order. A missing configuration, a disabled or
 * expired product, or logging being off all give a NoOpWebLogSession. Otherwise multi-run mode
 * sends over UDP, and single-run mode writes either to a syslog destination read from customer
 * settings or to a local log directory.
 */
package unnamed;

import java.io.IOException;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.logging;

public class WebLogSessionFactory {
	private static String logSource = "WebLogSessionFactory";
	/**
	 * Always returns a session, never null: every case where logging cannot or should not run gets
	 * a NoOpWebLogSession.
	 */
	public static WebLogSession createSession() {
		WebLogSession returnValue = null;

		// The null check on the configuration comes first, so the branches below can use
		// CfsData.cfsConfig.
		if (CfsData.cfsConfig == null) {
			returnValue = new NoOpWebLogSession();
		} else if (cfsCfgMaster.productInfo.isDisabled()
					|| cfsCfgMaster.productInfo.isLicenseExpired()) {	// TODO: >>> what about if disabled or expired???
			returnValue = new NoOpWebLogSession();
		} else if (cfsCfgMaster.productInfo.isLoggingEnabled()
					== false) {
			returnValue = new NoOpWebLogSession();
		} else if (CfsData.cfsConfig.isMultiRunMode()) {
			try {
				// The remote host and logger host come from the configuration, and the ports are
				// fixed. If the constructor throws IOException, the fallback is a
				// NoOpWebLogSession.
				returnValue = new UdpTransmitterSession(
									new UdpTransmitterSession.TransmitConnectData(
													CfsData.cfsConfig.getRemoteHost(),
													7981,
													CfsData.cfsConfig.getLoggerHost(),
													7980));
			} catch (IOException ioe) {
				if (logging.getInstance().perrReady()) {
					logging.getInstance().perr(logSource, "createWebLogSession", "ERROR: Unable to start remote log transmitter");
					logging.getInstance().perrStackTrace(logSource, "createWebLogSession", ioe);
				}
				returnValue = new NoOpWebLogSession();
			}
		} else if (CfsData.cfsConfig.isSingleRunMode()) {
			// The setting is expected in the form host:port. When it is missing, the local file
			// writer is used instead.
			String syslogDestinationAddress = ServiceLocator.getCustomerSettings(DeviceAddress.fourSerial).getStringValue("KV_CYBLOCK_LOGGER_SYSLOG_ADDRESS");
			if (syslogDestinationAddress != null) {
				String[] parts = syslogDestinationAddress.split(":");
				// A value with no colon, or with more than one, does not split into exactly two
				// parts, so it is logged and a NoOpWebLogSession is returned.
				if (parts.length !=2) {
					if(AppLogger.getInstance().isEnabled()) {
						AppLogger.getInstance().logError(logSource, "setupBroker",
								String.format("ERROR: Unable to find proper server and ip from syslog destination address %s.", syslogDestinationAddress));
					}
					return new NoOpWebLogSession();
				}
				// Both system properties default to true when they are unset.
				boolean useCompression = Boolean.parseBoolean(System.getProperty("wc.syslog.tcp.compression.enabled", "true"));
				boolean useSsl = Boolean.parseBoolean(System.getProperty("wc.syslog.tcp.ssl.enabled", "true"));

				returnValue = new SyslogWriterSession(parts[0], Integer.parseInt(parts[1]), useCompression, useSsl);
			} else {
				returnValue = new LogWriterSession(CfsData.cfsConfig.getResolvedLogDirectory(), "");
			}
		} else {
			returnValue = new NoOpWebLogSession();
		}

		return returnValue;
	}

}
