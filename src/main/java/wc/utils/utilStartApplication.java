package wc.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

import unnamed.ServiceLocator;
import unnamed.CfsData;
import unnamed.JobQueueManager;
import unnamed.ProfilerConfig;
import unnamed.NetworkManager;
import unnamed.NetworkException;
import unnamed.PacketReaderControl;
import unnamed.ElapsedTimer;
import unnamed.ServiceStatusEvent;
import unnamed.LicenseInfo2;
import unnamed.DeviceAddress;
import unnamed.BandwidthAccumulatorMap;
import unnamed.BandwidthMonitor;
import unnamed.ConnectionInfo;

import wc.cf.server.cfs;
import wc.cf.server.cfsCfgMaster;
import wc.cyblock.server.cbs;
import wc.jetty.download.ZipDownloadServlet;
import wc.proxy.proxyThreads;
import wc.utils.array.array;
import wc.utils.event.WCEventThread;
import wc.utils.list.listhackInterface;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

/**
 * Entry point under the service wrapper. start launches one product chosen by args[2], stop tears
 * down its services, and controlEvent turns OS signals into a stop.
 */
public class utilStartApplication implements WrapperListener {
	private static final String CURRENT_CLASS_NAME = "utilStartApplication";

	private utilStartApplication() {
	}

	/**
	 * Creates the application.  Arguments will have been passed to the
	 *  WrapperManager during initialization and can be retrieved using
	 *  WrapperManager.getArguments()
	 * @param args this argument is generally only used if the application has
	 *  been started as a command line application
	 * @return Integer to be used as the exit code if the application is a command line
	 *  application and exited normally.
	 */
	@Override
	public Integer start(String[] args) {
		System.out.println("start()");

		// Registered before either product starts, so their JCE lookups can find the BouncyCastle
		// provider.
		Security.addProvider( new BouncyCastleProvider() );

		// At least 4 arguments are needed; args[2] selects the product.
		if (args.length < 4) {
			System.err.println("ERROR: do not know what to start. need 4 parameters and only found "
					+ args.length + ")");
		} else {
			//
			// start specific products.
			//
			if (args[2] != null) {
				// Matched by prefix only, so any args[2] starting with "cfs" or "cbs" picks that
				// product.
				if (args[2].startsWith("cfs")) {
					System.out.println("starting cyfin...");
					cfs.main(args);
				} else if (args[2].startsWith("cbs")) {
					System.out.println("starting cyblock...");
					cbs.main(args);
				} else {
					System.err.println("ERROR: do not know what to start. args[2]=(" + args[2] + ")");
				}
			}
		}
		// Returning null tells the wrapper the application started and the JVM should keep
		// running.
		return null;
	}

	/**
	 * This method is called during shutdown.  Code should be added here to gracefully
	 *  shut down the task.  Do not call System.exit as the method itself will be called
	 *  from an exit thread from the Wrapper
	 * @param exitCode the suggested exit code that will be returned to the OS when the
	 *  JVM exits.
	 * @return The exit code actually returned to the OS.  In most cases, this should be
	 *  the value of the exitCode parameter.
	 */
	@Override
	public int stop(int exitCode) {
		System.out.println("stopping...(" + exitCode + ")");

		// Jetty errors are only printed, so the remaining shutdown still runs.
		try {
			System.out.println( "Stopping jetty...");
			ElapsedTimer jetiTimer = new ElapsedTimer();
			cfs.jettyServer.stop();
			System.out.println( "Stopping jetty...DONE!" + jetiTimer.describe());
		} catch( Exception ex ) {
			System.out.println( "Error when stopping Jetty server: " + ex.getMessage());
		}

		//
		//  Close out new proxy ports if they are open
		//
		if (cfsCfgMaster.productInfo.isProxyEnabled()) {
		    // A cloud proxy closes every open port. Otherwise only the listener on the primary
		    // proxy port (sapCommunicationPort) is removed.
		    if (cfsCfgMaster.productInfo.isCloudProxy()) {
                //
                // This is a cloud proxy server... close all open proxy ports.
                //

                int[] openPorts = ServiceLocator.getDefaultAccess().getOpenProxyPorts();
		        System.out.println( "Number of cloud proxy ports to close: " + openPorts.length);
		        for (int portNumber : openPorts) {
                    proxyThreads.getInstance().removeProxyPort(portNumber, ServiceStatusEvent.EventKind.SERVICE_STOP);
                    System.out.println( "Closed cloud proxy port " + portNumber + " listener.");
                }
            } else {
                //
                // This is an on-prem proxy server... only close the primary proxy port.
                //
                proxyThreads.getInstance().removeProxyPort(
                        CfsData.cfsConfig.portGet(),
                        ServiceStatusEvent.EventKind.SERVICE_STOP);
                System.out
                        .println("Closed proxy port " + CfsData.cfsConfig.portGet() + " listener.");
            }

            // Alerts are stopped only on a proxy-enabled server that is not a cloud proxy.
            if (!cfsCfgMaster.productInfo.isCloudProxy()) {
                //
                // Not a cloud proxy server... stop the alerts.
                //
                ServiceLocator.getMessageNotifier(DeviceAddress.fourSerial).shutdown();
            }
		}
		
		if (cfsCfgMaster.productInfo.isCloudProxy()) {
			// Only companies with status 0 and a directory agent have their roles and audit log
			// closed.
			for (LicenseInfo2 cl : ServiceLocator.getDefaultAccess().getCompanyLicenses()) {
				if (cl.getStatus() == 0) {
					if (cl.hasDirectoryAgent()) {		
						final DeviceAddress aref = DeviceAddress.ofSerial(cl.getSerialNumber());
						ServiceLocator.getPairingService( aref ).shutdown();
						ServiceLocator.getEventStream( aref ).flush();
					}
				}
			}
			// Stopped once, after all companies are handled.
			ServiceLocator.stopQueue();
		}


		if (cfsCfgMaster.productInfo.isProtocolCaptureEnabled()) {
			/**
			 * Stop protocol capturing.
			 */
			PacketReaderControl.stop();

			ServiceLocator.getFilterService(DeviceAddress.fourSerial).stop();

			ServiceLocator.getClientRegistry(DeviceAddress.fourSerial).stop();
			ServiceLocator.getConnectionSettings(DeviceAddress.fourSerial).removeHandler(ServiceStatusEvent.EventKind.SERVICE_STOP);
			try {
				NetworkManager.getInstance().getNetwork().netexecGet().shutdownSniffer();
			} catch (NetworkException e) {
				System.err.println("Error closing protocol capturing. " + e);
				// do not abort the rest of the shutdown
			}
		}

		// Steps from here on run for every product configuration.
		ServiceLocator.getShutdownHookRegistry().clear();

		listhackInterface.getInstance().shutdown();

		array.getInstance().messenger.clear();

		/**
		 * Stop the network bandwidth polling.
		 */
		BandwidthMonitor.getInstance().stopSampling();
		BandwidthAccumulatorMap.getInstance().stop();

		ServiceLocator.getSchedulingTimer().shutdown();

		if (CfsData.otherwiseReportTimer != null) {
			CfsData.otherwiseReportTimer.cancel();
		}

		ZipDownloadServlet.downloadManager.cancelTimer();

		ConnectionInfo.scheduler.shutdown();

		ServiceLocator.getSyslogForwarder(DeviceAddress.fourSerial).init();

		ServiceLocator.getPairingService(DeviceAddress.fourSerial).shutdown();
		ServiceLocator.resetAll();


		WCEventThread.getInstance().shutdown();
		JobQueueManager.getInstance().stop();


		//  Move the 2 profile files to the logs directory on shutdown.
		if (logging.getInstance().pminReady()) {
			//
			//  Stop the logging profiler.
			//
			logging.getInstance().resetProfiler();

			// Profile files are moved only when pmin logging is ready. Each move has its own try,
			// so a failed legacy move does not stop the current profile file from moving.
			// REPLACE_EXISTING overwrites the file left by the previous stop.
			try {
			    //legacy profiler
				final Path source = Paths.get(CfsData.cfsConfig.getProfileFile());
				final Path target = Paths.get(utilProductPaths.getLogDirectory(), "sprofile_stop.html" );
				Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
			} catch( IOException e ) {
				System.err.println(String.format("Unable to copy legacy profiling file %s to %s. %s", CfsData.cfsConfig.getProfileFile(), Paths.get( utilProductPaths.getLogDirectory(), "sprofile_stop.html" ), e));
			}
			
			try {
			    //current profiler
				final Path source = Paths.get(ProfilerConfig.getInstance().getProfileFilePath());
				
                final Path target = Paths.get( utilProductPaths.getLogDirectory(), "profile_stop.html" );
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            } catch( IOException e ) {
                System.err.println(String.format("Unable to copy profiling file %s to %s. %s", ProfilerConfig.getInstance().getProfileFilePath(), Paths.get( utilProductPaths.getLogDirectory(), "profile_stop.html" ), e));
            }		
		}

		// stop never calls System.exit itself; the wrapper exits the JVM with the returned code.
		System.out.println("stop(" + exitCode + ")");
		if (logging.getInstance().pdebugReady( )) {
			logging.getInstance().pdebug( CURRENT_CLASS_NAME, "stop", "calling System.exit(" + exitCode + ") within stop.");
		}

		loggingEvent.system("Stopped");

		return exitCode;
	}

	/**
	 * Called whenever the native wrapper code traps a system control signal
	 * against the Java process. It is up to the callback to take any actions
	 * necessary. Possible values are: WrapperManager.WRAPPER_CTRL_C_EVENT,
	 * WRAPPER_CTRL_CLOSE_EVENT, WRAPPER_CTRL_LOGOFF_EVENT, or
	 * WRAPPER_CTRL_SHUTDOWN_EVENT
	 *
	 * @param event
	 *            The system control signal.
	 */
	@Override
	public void controlEvent(int event) {
		System.out.println("controlEvent(" + event + ")");

		// A logoff is ignored only when running as a service. Every other signal, and a logoff
		// during a console run, stops with exit code 0.
		if (event == WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT && WrapperManager.isLaunchedAsService()) {
			// Ignore
			System.out.println("  Ignoring logoff event");
		} else {
			// Stop.
			WrapperManager.stop(0);
		}
	}

	public static void restart() throws SecurityException {
		System.out.println("Restarting...");
		// Returns after asking the wrapper to restart, so the caller keeps running until the
		// wrapper stops the JVM.
		WrapperManager.restartAndReturn();
	}


	/**
	 * Hands the application over to the service wrapper.
	 * @param args the command line arguments, passed on to start()
	 */
	public static void main(String[] args) {
		System.out.println("Initializing...");

		// The wrapper calls start with these args once it is ready.
		WrapperManager.start(new utilStartApplication(), args);
	}

}
