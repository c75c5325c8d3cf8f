/*
 * Keeps an iptables chain named Protocols that drops traffic from client source addresses and
 * ports, can log such traffic, counts the DROP rules in the chain and can empty the chain. Every
 * iptables call goes through runIptables, which fills the instance's stdout and stderr buffers;
 * the calling method reads those buffers right after the call. A static map shared by all
 * instances records each blocked key and its source ports. When that record grows past the
 * configured limit, the chain and the map are both cleared before the next entry is added.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProperties;

public class IptablesBlocker 
{
	private static final String IPTABLES_LOGGER_NAME = "snifferIpTables";
	private static final String IPTABLES_PATH = "/sbin/iptables";
	private static final String PROTOCOLS_CHAIN = "Protocols";
	/**
	 * Listing with -n keeps addresses numeric, so each rule line begins with its target, such as
	 * DROP or LOG.
	 */
	private static final String[] LIST_ARGS = { "-n", "--list", PROTOCOLS_CHAIN };
	private static final String[] FLUSH_ARGS = { "--flush", PROTOCOLS_CHAIN };
	private static final String[] BLOCK_ARGS = { "--append", PROTOCOLS_CHAIN, "--protocol", "{0}", "--source", "{1}", "--source-port", "{2}", "--jump", "DROP" };
	private static final String[] LOG_ARGS = { 
		"--append", PROTOCOLS_CHAIN, "--protocol", "{0}", "--source", "{1}", "--source-port", "{2}", "--jump", "LOG", "--log-level", "debug", "--log-prefix", " BLOCKED " };
	/**
	 * Its starting values are only placeholders: addLogRule and addBlockRule overwrite all three
	 * slots before each use.
	 */
	private String[] ruleParams = { "tcp/udp", "ip", "port" };
	
	// the collection of client entries we have blocked
	// the item in the hash includes a list of source ports which have been blocked
	private static Map<String, List<Integer>>blockedEntries = Collections.synchronizedMap(new TreeMap<String, List<Integer>>());
	
	/**
	 * Both buffers are overwritten by every runIptables call, so they only hold the output of the
	 * latest command.
	 */
	private StringBuilder reportOutput = new StringBuilder();
	private StringBuilder errorOutput = new StringBuilder();
	
	public IptablesBlocker()
	{
	}

	private int countBlockedDrops()
	{
		int result = 0;
		ArrayList<String> arguments = new ArrayList<String>();
		arguments.add(IPTABLES_PATH);
		arguments.addAll(Arrays.asList(LIST_ARGS));
		if (!runIptables(arguments))
		{
			result = 0;
			loggingEvent.systemError("unable to get the blocked report count with the error(" + this.errorOutput + ")");
		}
		else
		{
			try (BufferedReader reader = new BufferedReader(new StringReader(this.reportOutput.toString())) )
			{
				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					// Only DROP lines are counted, so LOG rules and the chain's header lines are
					// skipped.
					if (line.startsWith("DROP"))
					{
						++result;
					}
				}
			} 
			catch (Exception ex)
			{
				loggingEvent.systemError("unable to get the block report count: " + ex.toString());
			}
		}
		return result;
	}

	private int countBlockedByProtocol(String protocol)
	{
		int result = 0;
		ArrayList<String> arguments = new ArrayList<String>();
		arguments.add(IPTABLES_PATH);
		arguments.addAll(Arrays.asList(LIST_ARGS));
		if (!runIptables(arguments))
		{
			result = 0;
			loggingEvent.systemError("unable to get the blocked tcp report count with the error(" + this.errorOutput + ")");
		}
		else
		{
			try (BufferedReader reader = new BufferedReader(new StringReader(this.reportOutput.toString())) )
			{
				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					// Both the prefix and the protocol check ignore case, so "drop" and "DROP"
					// count alike; the protocol may match anywhere in the line.
					if (line.toLowerCase().startsWith("drop") &&  line.toLowerCase().indexOf(protocol) != -1)
					{
						++result;
					}
				}
			} 
			catch (Exception ex)
			{
				loggingEvent.systemError("unable to get the blocked " + protocol + " report count: " + ex.toString());
			}
		}
		return result;
	}

	public int getBlockedTcpCount()
	{
		return countBlockedByProtocol("tcp");
	}
	
	public int getBlockedUdpCount()
	{
		return countBlockedByProtocol("udp");
	}
	
	public boolean addLogRule(ClientData client)
	{
		boolean result = true;
		// A protocol of "unknown" becomes tcp, because iptables needs a concrete protocol for
		// --source-port.
		ruleParams[0] = client.getProtocol().equalsIgnoreCase("unknown") ? "tcp" : client.getProtocol();
		ruleParams[1] = client.getSrcAddr();
		ruleParams[2] = "" + client.getSrcPort();
		ArrayList<String> arguments = new ArrayList<String>();
		arguments.add(IPTABLES_PATH);
		for (String arg : LOG_ARGS)
		{
			// Each template argument is formatted with ruleParams, so the {0}, {1} and {2} slots
			// take the protocol, the address and the port.
			arguments.add(utilProperties.format(arg, ruleParams));
		}
		if (!runIptables(arguments))
		{
			result = false;
			loggingEvent.systemError("unable to set a log rule with the error(" + this.errorOutput + ")");
		}
		return result;
	}
	
	public boolean addBlockRule(ClientData client)
	{
		boolean result = true;
		// If this key and port are already recorded, no rule is added and the method still returns
		// true. The entry is recorded before iptables runs, so it stays recorded even when the
		// command fails.
		if (this.recordBlockedEntry(client))
		{
			ruleParams[0] = client.getProtocol().equalsIgnoreCase("unknown") ? "tcp" : client.getProtocol();
			ruleParams[1] = client.getSrcAddr();
			ruleParams[2] = "" + client.getSrcPort();
			ArrayList<String> arguments = new ArrayList<String>();
			arguments.add(IPTABLES_PATH);
			for (String arg : BLOCK_ARGS)
			{
				arguments.add(utilProperties.format(arg, ruleParams));
			}
			if (!runIptables(arguments))
			{
				result = false;
				loggingEvent.systemError("unable to set a block rule with the error(" + this.errorOutput + ")");
			}
			else if (client.isByPort())
			{
				SnifferStatistics.getInstance().countBlockedPort();
			}
			else if (client.isBySignature())
			{
				SnifferStatistics.getInstance().countBlockedSignature();
			}
			else if (client.isByAppName())
			{
				SnifferStatistics.getInstance().countBlockedAppname();
			}
		}
		return result;
	}
	
	public boolean flushBlockRules() 
	{
		String logMethod = "flush";
		boolean result = true;
		// The DROP rules are counted before the flush so that the log line can report how many
		// were removed.
		int blockedReport = countBlockedDrops();
		// The map is cleared before the flush command runs, so it is empty even when the flush
		// fails.
		blockedEntries.clear();
		ArrayList<String> arguments = new ArrayList<String>();
		arguments.add(IPTABLES_PATH);
		arguments.addAll(Arrays.asList(FLUSH_ARGS));
		if (!runIptables(arguments))
		{
			result = false;
			loggingEvent.systemError("unable to flush the block rules with the error(" + this.errorOutput + ")");
		}
		else if (logging.getInstance().pminReady())
		{
			logging.getInstance().pmin(IPTABLES_LOGGER_NAME, logMethod, "flushed " + blockedReport + " block rules");
		}
		return result;
	}
		
	private boolean runIptables(ArrayList<String> arguments)
	{
		CommandRunner runner = new CommandRunner();
		// The command gets one minute to finish; a false result is taken as failure, and stderr
		// explains why.
		boolean result = runner.executeWithTimeout(arguments, 1, TimeUnit.MINUTES);
		this.reportOutput.setLength(0);
		this.reportOutput.append(runner.getStdout());
		this.errorOutput.setLength(0);
		this.errorOutput.append(runner.getStderr());
		return result;
	}
	
	private boolean recordBlockedEntry(ClientData client)
	{
		boolean result = true;
		// The limit is checked before the new entry is stored, so the entry lands in a freshly
		// cleared map.
		if (IptablesBlocker.isBlockLimitExceeded())
		{
			this.flushBlockRules();
		}
		List<Integer> blockedPorts = blockedEntries.get(client.getKey());
		if (blockedPorts == null)
		{
			blockedPorts = new ArrayList<Integer>();
			blockedPorts.add(client.getSrcPort());
			blockedEntries.put(client.getKey(), blockedPorts);
		}
		else if (!blockedPorts.contains(client.getSrcPort()))
		{
			blockedPorts.add(client.getSrcPort());
		}
		else
		{
			result = false;
		}
		return result;
	}

	/**
	 * Counts every recorded port under every key: A:[80] and B:[443, 8080] give 3.
	 */
	private static int countBlockedEntries()
	{
		int result = 0;
		List<Integer> blockedPorts = null;
		for (String key : blockedEntries.keySet())
		{
			blockedPorts = blockedEntries.get(key);
			result += blockedPorts.size();
		}
		return result;
	}
	
	private static boolean isBlockLimitExceeded()
	{
		boolean result = false;
		int currentBlocked = IptablesBlocker.countBlockedEntries();
		int blockingLimit = NetworkManager.getInstance().getNetwork().snifferGet().maxBlockedIntGet();
		// The test is strictly greater than the limit. With a limit of 2 and 3 recorded ports, the
		// next block request flushes everything first.
		if (currentBlocked > blockingLimit )
		{
			result = true;
		}
		return result;	
	}
}
