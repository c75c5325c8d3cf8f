package wc.utils.network;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import unnamed.RemoteLoggerMonitor;
import unnamed.DebugLogger;
import unnamed.ErrorReporter;
import unnamed.NetworkManager;
import unnamed.SystemCommands;
import unnamed.NetworkException;
import unnamed.NatConfiguration;
import unnamed.PacketHandlerQueue;
import unnamed.ClientDataAnalyzer;
import unnamed.PacketListener2;
import unnamed.ClientData;
import unnamed.CommandRunner;
import unnamed.SystemUtils;

import wc.proxy.proxyConfiguration;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;
import wc.utils.utilProperties;

public final class networkExecuter 
{		
	private		static final String		CURRENT_CLASS_NAME				= 	"networkExecuter";

	// default command values
	public static final String	NETWORK_RESTART_DEFAULT_COMMAND		=	"service network restart";
	public static final String	DHCP_START_DEFAULT_COMMAND			=	"/etc/rc.d/init.d/dhcpd";
	public static final String	BASH_DEFAULT_COMMAND				=	"/bin/sh";
	public static final String	INIT_DEFAULT_COMMAND				=	"/sbin/init";
	public static final String	IFCONFIG_DEFAULT_COMMAND			=	"/sbin/ifconfig";
	
	/**
	 * The "network.restart" and "ifconfig" keys in SystemCommands override these defaults when an
	 * instance is created. A setter can still replace them afterwards.
	 */
	private		String					networkRestartCommand	= 	SystemCommands.getInstance().getOrDefault("network.restart", NETWORK_RESTART_DEFAULT_COMMAND);
	private		String					dhcpStartCommand 		=	DHCP_START_DEFAULT_COMMAND;
	private		String					bashCommand				=	BASH_DEFAULT_COMMAND;
	/**
	 * initCommand has no setter and is not written by toXml, so it always stays "/sbin/init".
	 */
	private		String					initCommand				=	INIT_DEFAULT_COMMAND;
	private		String					ifconfigCommand			=	SystemCommands.getInstance().getOrDefault("ifconfig", IFCONFIG_DEFAULT_COMMAND);
	
	private 	volatile Thread 		remoteLoggerMonitorThread;
	/**
	 * Static, so every instance shares a single listener. Volatile, so a stop on one thread sees a
	 * listener started on another.
	 */
	private		static volatile 		PacketListener2 snifferListener;
	
	// packet handler pool
	private static final PacketHandlerQueue<ClientData>	snifferHandeler	= new PacketHandlerQueue<ClientData>(5);
	
	/**
	 * Runs once when the class loads. The analyzer and the optional idle listener are registered
	 * before start(), so the queue never runs without them. Any value of sniffer_monitor_enabled
	 * other than "true" (in any case), including a missing one, leaves the idle monitor off.
	 */
	static 
	{
		snifferHandeler.addPacketListener(new ClientDataAnalyzer());
		
		// only enable monitor if its requested
		if(proxyConfiguration.getInstance().getParameter("sniffer_monitor_enabled", "false").equalsIgnoreCase("true"))
		{
			ErrorReporter.getInstance().log(CURRENT_CLASS_NAME, ErrorReporter.LogLevel.INFO, String.format("Enabling sniffer timeout monitor"));
			// Fires when the queue goes idle. It restarts the sniffer only while it is enabled,
			// and it logs a NetworkException instead of propagating it.
			snifferHandeler.addIdleListener(()->{
				String 	methodName								= "timeoutOccured";
				
				if(DebugLogger.getInstance().isDebugEnabled())
					DebugLogger.getInstance().debug(CURRENT_CLASS_NAME, methodName, String.format("Queue Timeout occured. Restarting sniffer."));					
				
				try
				{					
					if(NetworkManager.getInstance().getNetwork().snifferGet().isEnabled())				
						// stop and restart the sniffer
						NetworkManager.getInstance().getNetwork().netexecGet().executeSnifferRestart();
				}
				catch(NetworkException e)
				{
					if(DebugLogger.getInstance().isErrorEnabled())
						DebugLogger.getInstance().error(CURRENT_CLASS_NAME, methodName, String.format("ERROR: Unable to restart sniffer. %s", e));
					
					loggingEvent.systemError(Thread.currentThread().getName()+"->"+CURRENT_CLASS_NAME+"::"+methodName+": "+"Exception when restarting sniffer due to idleness."+e);
				}
			});
		}
		
		snifferHandeler.start();
	}
	
	/**
	 * conerts this class in to its xml format
	 * @return the string which is the xml format of this configuration
	 */
	public String toXml()
	{
		String				methodName		= "toXml";
		StringBuffer		results			= new StringBuffer();
		
		// Values are appended exactly as stored, one <set> element per settable command.
		results.append("\t\t").append("<set networkRestartCommand=\"").append(networkRestartCommand).append("\" />").append("\n");
		results.append("\t\t").append("<set dhcpStartCommand=\"").append(dhcpStartCommand).append("\" />").append("\n");
		results.append("\t\t").append("<set bashCommand=\"").append(bashCommand).append("\" />").append("\n");
		results.append("\t\t").append("<set ifconfigCommand=\"").append(ifconfigCommand).append("\" />").append("\n");
		
		return results.toString();
	}
	
	
	/**
	 * execute the network restart command
	 * @throws NetworkException if restarting the network had an issue
	 */
	public void executeNetworkRestart() throws NetworkException
	{
		String 				methodName		= "executeNetworkRestart";
			
		loggingEvent.system("restarting the network"+"with cmd("+networkRestartCommand+")");
		
		// initiate the a command execution
		CommandRunner			cmdexec			= new CommandRunner();
		
		// A failed command is only logged. The method returns normally, so callers get no signal
		// of failure.
		if(!cmdexec.executeWithLog(networkRestartCommand))
		{
			if(logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: "+networkRestartCommand);
			
			if(logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR result:\n"+cmdexec.getOutputLog());
		}
		else if(logging.getInstance().pminReady())
			logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName, "result:\n"+cmdexec.getOutputLog());	
	}
	
	/**
	 * un-mount the specified volume
	 * @param path
	 * @return
	 * @throws IOException
	 */
	public boolean unMountDrive(String path) throws IOException
	{
		// The path is appended as given, for example "umount /mnt/data".
		String				cmd			= "umount "+path;
		String 				methodName	= "unMountDrive";
			
		loggingEvent.system("Un-Mounting drive"+"with cmd("+cmd+")");
		
		// initiate the a command execution
		CommandRunner			cmdexec			= new CommandRunner();		
		
		if(!cmdexec.executeWithLog(cmd))
		{
			if(logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: While Un-Mounting drive with command ("+cmd+")");
			
			if(logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR result:\n"+cmdexec.getOutputLog());
			
			return false;
		}
		else if(logging.getInstance().pminReady())
			logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName, "Un-Mounting drive result:\n"+cmdexec.getOutputLog());	
		
		// Stderr is checked only after the command reports success. "not mounted" is treated as
		// done, and any other stderr text raises an IOException. False is returned only when the
		// command itself fails.
		String stderr = cmdexec.getStderr();
		if(stderr.length() > 0)
		{
			// just in case there was an issue with the un-mount
			// if the target was not mounted, we don't care
			if(!stderr.contains("not mounted"))
				throw new IOException(cmdexec.getStderr());
		}
		
		return true;
	}
	
	/**
	 * mount the specified volume(s)
	 * @return
	 * @throws IOException if the mount had an issue
	 */
	public boolean mountDrives() throws IOException
	{
		String				cmd			= "mount -a";
		String 				methodName	= "mountDrives";
			
		loggingEvent.system("Mounting drive"+"with cmd("+cmd+")");
		
		// initiate the a command execution
		CommandRunner			cmdexec			= new CommandRunner();		
		
		if(!cmdexec.executeWithLog(cmd))
		{
			if(logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: While Mounting drive with command ("+cmd+")");
			
			if(logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR result:\n"+cmdexec.getOutputLog());
			
			// an already mounted volume counts as success
			if(cmdexec.getOutputLog().contains("is already mounted on"))
			{
				return true;
			}
			
			return false;
		}
		else if(logging.getInstance().pminReady())
			logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName, "Mounting drive result:\n"+cmdexec.getOutputLog());	
		
		// an already mounted volume counts as success
		if(cmdexec.getOutputLog().contains("is already mounted on"))
		{
			return true;
		}
		
		if(cmdexec.getStderr().length() > 0)
			throw new IOException(cmdexec.getStderr());
		
		return true;
	}
	
	/**
	 * kill any existing active sniffer threads and retart the sniffer
	 * @throws NetworkException
	 */
	public synchronized void executeSnifferRestart() throws NetworkException
	{
		String 		methodName				= "executeSnifferRestart";
		
		loggingEvent.system(CURRENT_CLASS_NAME+"::"+methodName+": "+"Restarting protocol monitor thread...");
		
		// The stop always comes first, so a disabled sniffer ends up with no listener running.
		// Every Throwable is logged here and none reaches the caller, despite the throws clause.
		try
		{
			// stop any active sniffers. If none are running
			// this will output that info for us!
			executeSnifferStop();
			
			// if the sniffer is disabled, just leave
			if(!NetworkManager.getInstance().getNetwork().snifferGet().isEnabled())
			{
				loggingEvent.system(CURRENT_CLASS_NAME+"::"+methodName+": "+"protocol monitor disabled");
				return;
			}
			
			// figure out the device we are going to sniff off of
			String			device 	= NetworkManager.getInstance().getNetwork().isBridged()?
											NetworkManager.getInstance().getNetwork().bridgeGet().deviceGet():
												NetworkManager.getInstance().getNetwork().lanGet().deviceGet();
			// setup a filter for it
			String			filter	= getPcapFilter();
			
			// capture an instance of the "packet listener" so we can shut it 
			// down once we don't need it anymore
			snifferListener 		= new PacketListener2(device, filter, snifferHandeler);
			
			// run the listener on its own named thread
			Thread thisThread		= new Thread(snifferListener);
			// This produces names like "ProtocolMonitor-Thread-7", built from the default name
			// Java assigned to the new thread.
			String threadName		= String.format("ProtocolMonitor-%s", thisThread.getName());
			thisThread.setName(threadName);
			thisThread.start();
			
			if(DebugLogger.getInstance().isDebugEnabled())
				DebugLogger.getInstance().debug(CURRENT_CLASS_NAME, methodName, String.format("Started: %s", threadName));
		}
		catch(Throwable e)
		{
			if(DebugLogger.getInstance().isErrorEnabled())
				DebugLogger.getInstance().error(CURRENT_CLASS_NAME, methodName, String.format("Unable to restart protocol monitor. %s", e));
			
			loggingEvent.systemError(CURRENT_CLASS_NAME+"::"+methodName+": "+String.format("Unable to restart protocol monitor. %s", e));
			logging.getInstance().catStackTrace(CURRENT_CLASS_NAME, methodName, e);
		}
	}
	
	/**
	 * build the pcap filter from this objects configuration
	 * @return
	 */
	private static String getPcapFilter()
	{		
		// Both slots are overwritten in every branch. Slot 0 carries the ip address and slot 1 the
		// network, and they are passed positionally to the configured filter template.
		Object[] 	dataTokens 		= new Object[]{			
				"ip address goes here",
				"network address goes here"
		};		
	
		// Uses the same bridged-or-lan choice as the device selection in executeSnifferRestart, so
		// the filter matches the interface being captured.
		if(NetworkManager.getInstance().getNetwork().isBridged())
		{
			dataTokens[0]		= NetworkManager.getInstance().getNetwork().bridgeGet().ipaddrGet();
			dataTokens[1]		= NetworkManager.getInstance().getNetwork().bridgeGet().networkGet();
		}
		else
		{
			// just default to the lan device
			dataTokens[0]		= NetworkManager.getInstance().getNetwork().lanGet().ipaddrGet();
			dataTokens[1]		= NetworkManager.getInstance().getNetwork().lanGet().networkGet();
		}
		
		return utilProperties.format(NetworkManager.getInstance().getNetwork().snifferGet().pcapFilterGet(), dataTokens);
	}
	
	
	/**
	 * stop the sniffer threads.  if the sniffer is null, then we just do nothing
	 * @throws NetworkException
	 */
	public void executeSnifferStop() throws NetworkException
	{
		String		methodName	= "executeSnifferStop";

		// Only try to destroy the process if we have it!
		if(snifferListener != null)
		{
			if(DebugLogger.getInstance().isDebugEnabled())
				DebugLogger.getInstance().debug(CURRENT_CLASS_NAME, methodName, String.format("Stopping listener thread"));
			
			snifferListener.stop();
			// Clearing the field lets the next restart or status check see that no listener
			// exists.
			snifferListener		= null;
		}
		else
			if(DebugLogger.getInstance().isDebugEnabled())
				DebugLogger.getInstance().debug(CURRENT_CLASS_NAME, methodName, String.format("Listener thread already stopped"));
	}
	
	/**
	 * shutdown the sniffer(s) 
	 */
	public void shutdownSniffer() throws NetworkException {
	    // Shuts down the class-wide queue before stopping the listener, and both stay down until
	    // the class is loaded again.
	    snifferHandeler.shutdown();
	    executeSnifferStop();
	}
	
	/**
	 * is any sniffer thread running?
	 * @return
	 */
	public boolean isSnifferThreadRunning()
	{
		return (snifferListener != null && !snifferListener.isStopped()) ;
	}
	
	/**
	 * restart the remote logger monitor 
	 * @throws NetworkException
	 */
	public void executeRemoteLoggerMonitorRestart() throws NetworkException
	{	
		String			methodName			= "executeRemoteLoggerMonitorRestart";
		String			TRACE_CNAME			= "Remote Logger Monitor";
		
		try
		{
			// The previous monitor is stopped before a new one starts, so at most one thread is
			// referenced. Failures are logged and not rethrown.
			executeRemoteLoggerMonitorStop();
			
			// create a new runner thread
			RemoteLoggerMonitor remoteLoggerMonitor = new RemoteLoggerMonitor();
			
			// start the thread up
			remoteLoggerMonitorThread			= new Thread(remoteLoggerMonitor);
			remoteLoggerMonitorThread.start();
			
			if(logging.getInstance().pminReady())
				logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName, "started "+TRACE_CNAME);
		}
		catch(Exception e)
		{
			loggingEvent.systemError("ERROR:unable to set the \""+TRACE_CNAME+"\"");
			
			if(logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR:unable to start the "+TRACE_CNAME);
			
			if(logging.getInstance().perrReady())
				logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, e);
		}
	}
	
	/**
	 * stop the remote logger monitor 
	 * @throws NetworkException
	 */
	public void executeRemoteLoggerMonitorStop() throws NetworkException
	{
		// This is a no-op when the monitor was never started or was already stopped.
		if(remoteLoggerMonitorThread == null)
			return;
		
		// signal the thread to stop and then wait up to a minute for it to stop
		remoteLoggerMonitorThread.interrupt();
		// Each wait loop polls every 100 ms for at most 600 rounds, about 60 s. The two loops
		// together can block the caller for about two minutes.
		int			interruptTimeoutCount		= 0;
		while(!remoteLoggerMonitorThread.isInterrupted())
		{
			SystemUtils.sleepQuietly(100L);
			
			interruptTimeoutCount++;
			
			// one minute = 100ms * 600
			if(interruptTimeoutCount < 600)
				// re-send just to be sure it gets in
				remoteLoggerMonitorThread.interrupt();
			else
			{
				loggingEvent.systemError("unable to interrupt remote logger monitor");
				break;
			}
		}

		remoteLoggerMonitorThread.interrupt();
		if(remoteLoggerMonitorThread != null)
		{
			int			timeoutCount		= 0;
			boolean		loop				= true;
			while(loop)
			{
				if(remoteLoggerMonitorThread.isAlive())
				{
					SystemUtils.sleepQuietly(100L);
					
					// one minute = 100ms * 600
					if(++timeoutCount >= 600)
					{
						loop	= false;
						loggingEvent.systemError("unable to stop the remote logger monitor");
					}
				}
				else
					loop		= false;
			}
		}
		
		// The field is cleared only once the thread has ended. A thread still alive after the
		// timeout stays referenced, so a later stop call waits on it again.
		if(!remoteLoggerMonitorThread.isAlive())
			remoteLoggerMonitorThread			= null;
	}
	
	/**
	 * is the remote logger monitor running?
	 * @return
	 */
	public boolean isRemoteLoggerMonitorThreadRunning()
	{
		// Reports running only when a thread exists, is alive and does not have its interrupt flag
		// set.
		boolean						running						= true;
		
		if(remoteLoggerMonitorThread != null)
		{
			// remote thread has been interrupted
			if(remoteLoggerMonitorThread.isInterrupted() || !remoteLoggerMonitorThread.isAlive())
				running					= false;
		}
		else
			running						= false;
		
		return running;
	}
	
	/**
	 * start up the dhcp server
	 * @throws NetworkException
	 */
	public void executeDHCPStart() throws NetworkException
	{
		String 				methodName		= "executeDHCPStart";
		// With the default this is "/etc/rc.d/init.d/dhcpd start". executeDHCPStop uses the same
		// base with " stop".
		final String		cmd				= dhcpStartCommand + " start";
		
		CommandRunner		cmdexec			= new CommandRunner();		
			
		// call the dhcpd service to start the dhcp
		if(!cmdexec.executeWithLog(cmd))
		{
			if(logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: "+cmd);
			
			if(logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR result:\n"+cmdexec.getOutputLog());
		}
		else if(logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName, "result:\n"+cmdexec.getOutputLog());
	}
	
	/**
	 * stop the dhcp sever
	 * @throws NetworkException
	 */
	public void executeDHCPStop() throws NetworkException
	{
		String 				methodName	= "executeDHCPStop";
		String				cmd			= dhcpStartCommand + " stop";
		
		CommandRunner		cmdexec		= new CommandRunner();		
			
		if(!cmdexec.executeWithLog(cmd))
		{
			if(logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: "+cmd);
			
			if(logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR result:\n"+cmdexec.getOutputLog());
		}
		else if(logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName, "result:\n"+cmdexec.getOutputLog());
	}
	
	/**
	 * refresh the iptables per the given configurations
	 * @param iptcfg
	 * @param dmzCfg
	 * @param ifaceCfg
	 * @param ipSharingCfg
	 * @param networkCfg
	 * @param forwardList
	 * @throws NetworkException
	 */
	public void	executeIptablesRefresh(iptablesConfiguration iptcfg, ethernetDeviceConfiguration dmzCfg,
			ethernetDeviceConfiguration ifaceCfg, ethernetDeviceConfiguration ipSharingCfg, networkConfiguration networkCfg,
			List<NatConfiguration> forwardList) throws NetworkException
	{
		String 				methodName	= "executeIptablesRefresh";
		if(DebugLogger.getInstance().isDebugEnabled())
			DebugLogger.getInstance().debug(CURRENT_CLASS_NAME, methodName, "Executing a refresh on iptables.");

		// create the temporary iptables script in the db path
		File iptablesFile	= new File(utilProductPaths.createDbPath("temp.ipt"));
		
		// write out iptables file
		iptcfg.writeFile(iptablesFile.getAbsolutePath(), dmzCfg, ifaceCfg, ipSharingCfg, networkCfg, forwardList);
		
		// execute the bash script
		String				cmd			= bashCommand + " " + iptablesFile.getAbsolutePath();
		CommandRunner		cmdexec		= new CommandRunner();		
			
		if(!cmdexec.executeWithLog(cmd))
		{
			if(logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: "+cmd);
			
			if(logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR result:\n"+cmdexec.getOutputLog());
		}
	}
	
	/**
	 * shutdown the system
	 * @throws NetworkException
	 */
	public void executeSystemShutdown() throws NetworkException
	{
		final String 		methodName		= "executeSystemShutdown";
		
		// * 0		shutdown
		final String		cmd				= SystemCommands.getInstance().getOrDefault("hardware.shutdown", initCommand+" 0");
		loggingEvent.system("shutdown system"+"with cmd("+cmd+")");
			
		CommandRunner		cmdexec			= new CommandRunner();		
			
		if(!cmdexec.executeWithLog(cmd))
		{
			if(logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: "+cmd);
			
			if(logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR result:\n"+cmdexec.getOutputLog());
		}
		else if(logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName, "result:\n"+cmdexec.getOutputLog());
	}
	
	/**
	 * reboot the system
	 * @throws NetworkException
	 */
	public void executeSystemRestart() throws NetworkException
	{
		final String 		methodName		= "executeSystemRestart";
		
		// * 6		reboot
		final String		cmd				= SystemCommands.getInstance().getOrDefault("hardware.reboot", initCommand+" 6");
		loggingEvent.system("rebooting system"+"with cmd("+cmd+")");
			
		CommandRunner		cmdexec			= new CommandRunner();		
			
		if(!cmdexec.executeWithLog(cmd))
		{
			if(logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: "+cmd);
			
			if(logging.getInstance().perrReady())
				logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR result:\n"+cmdexec.getOutputLog());
		}
		else if(logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName, "result:\n"+cmdexec.getOutputLog());
	}
	
	/**
	 * retrieve the current ip address for the the device
	 * @param card
	 * @throws NetworkException if retrieving the info has an issue
	 */
	public void retrieveCurrentNetworkInformation(ethernetDeviceConfiguration card) throws NetworkException
	{
		String methodName		= "retrieveCurrentNetworkInformation";
		// These prefix lengths skip the label so that only the value after it is kept.
		int bcastLength			= "Bcast:".length();
		int maskLength			= "Mask:".length();

		// create the command to run and run it
		String					cmd				= ifconfigCommand + " " + card.deviceGet();
		Process						proc;
		InputStreamReader			isr;
		BufferedReader				br;
		StringBuffer				info			= new StringBuffer();
		String						line;
		
		try
		{
			// Runtime.exec(String) splits on whitespace, so the device name reaches ifconfig as
			// its own argument.
			proc			= Runtime.getRuntime().exec(cmd);
		
			// now spin the output of the process reading all of the data from it
			isr				= new InputStreamReader(proc.getInputStream());
			br				= new BufferedReader(isr);
			
			while((line = br.readLine()) != null)
			{
				info.append(line);

				line	= line.trim();
				
				if(line.startsWith("inet"))
				{
					int		addrLoc		= line.indexOf("inet addr:");
					int		bcastLoc	= line.indexOf("Bcast:");
					int		maskLoc		= line.indexOf("Mask:");
					
					if(addrLoc != -1 && bcastLoc != -1 && maskLoc != -1)
					{
						card.ipaddrSet(line.substring(addrLoc + "inet addr:".length(), bcastLoc).trim());
						card.broadcastSet(line.substring(bcastLoc + bcastLength, maskLoc).trim());
						card.subnetSet(line.substring(maskLoc + maskLength).trim());
					}
				}
			}
			
			br.close();
		}
		catch (IOException e)
		{
			// Read failures surface as NetworkException naming the device. The card keeps whatever
			// fields were already set.
			throw new NetworkException("Unable to obtain current ipaddress for ("+
					card.deviceGet()+")->"+e.getMessage());
		}
	}
	
	// ==========================================================================================
	// getters
	//
	public String networkRestartCommandGet()		{ return networkRestartCommand; }
	public String dhcpStartCommandGet()				{ return dhcpStartCommand; }
	public String bashCommandGet()					{ return bashCommand; }
	public String ifconfigCommandGet()				{ return ifconfigCommand; }

	//
	// setters
	//
	public void networkRestartCommandSet(String networkRestartCommand)	{ this.networkRestartCommand = networkRestartCommand; }
	/**
	 * Setters do no checking. The stored text is used verbatim to build shell command lines.
	 */
	public void dhcpStartCommandSet(String dhcpStartCommand)			{ this.dhcpStartCommand = dhcpStartCommand; }
	public void bashCommandSet(String bashCommand)						{ this.bashCommand = bashCommand; }
	public void ifconfigCommandSet(String ifconfigCommand)				{ this.ifconfigCommand = ifconfigCommand; }	
}
