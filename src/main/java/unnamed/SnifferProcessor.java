/*
 * Enriches and judges each sniffed packet's ClientData in three steps that callers chain.
 * getUserInfo asks the source host over TCP for its user and application name. identifyProtocol
 * names the protocol by destination port, payload signature or application name, and checkBlocked
 * looks up the user's BLOCK_PROTOCOL policy and adds an iptables DROP rule when it blocks the
 * identified protocol. All three mutate and return the same ClientData, and checkBlocked acts only
 * after an identification and a user name are set. Two expiring caches built with 180000 ms each
 * cut repeat queries: one maps "address|port" to "user|app", the other holds addresses whose query
 * failed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import wc.utils.logging.logging;
import wc.utils.policy.policyDataBlockProtocol;

public class SnifferProcessor
{
	private static final String LOGGER_NAME = "snifferProcessor";
	private static final long TIMEOUT_MINUTES = 3L;
	
	// the singleton reference
	private static SnifferProcessor instance = null;
	/**
	 * Holds -1 until the constructor reads the configured value; it is used in milliseconds for
	 * both connect and read timeouts.
	 */
	private int clientTimeout = -1;
	
	private ExpiringCache userInfoCache = new ExpiringCache(TIMEOUT_MINUTES * 60 * 1000L);
	
	// the cache of addresses that did not respond
	// after 3 minutes,  try to get the user info again
	private ExpiringCache blockedAddressCache = new ExpiringCache(TIMEOUT_MINUTES * 60 * 1000L);
	
	private ProtocolManager protocolHandler;
	
	/**
	 * Lazily created singleton; construction reads the sniffer configuration and takes the
	 * ProtocolManager instance.
	 */
	public static SnifferProcessor getInstance()
	{
		if (SnifferProcessor.instance == null)
		{
			SnifferProcessor.instance = new SnifferProcessor();
		}
		return SnifferProcessor.instance;
	}
	
	private SnifferProcessor()
	{
		this.clientTimeout = 
			NetworkManager.getInstance().getNetwork().snifferGet().clientCommunicationTimeoutIntGet();

		this.protocolHandler = ProtocolManager.getInstance();
	}

	/**
	 * Overrides the configured timeout for all later connections made by getUserInfo.
	 */
	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}
	
	public ClientData getUserInfo(ClientData client)
	{
		String debugMethod = "getUserInfo";
		Socket socket = null;
		ClientData result = client;
		try
		{
			//first see if the address had an error during the timeout interval
			// if error, then skip the access
			if (NetworkManager.getInstance().getNetwork().snifferGet().isUseClientCacheEnabled()
				&& this.blockedAddressCache.get(result.getSrcAddr()) != null)
			{
				// A cached failed address returns the client unchanged: no query, no markAnalyzed,
				// no new cache entry.
				SnifferStatistics.getInstance().countNoClientResponseCache();
			}
			//see if the user info is already in cache so we don't have to access the client
			else if (NetworkManager.getInstance().getNetwork().snifferGet().isUseClientCacheEnabled()
				&& this.userInfoCache.get(result.getSrcAddr() + "|" + result.getSrcPort()) != null)
			{
				// The cached value is split at the first '|'. For example, "alice|outlook" sets
				// user alice and app outlook.
				String data = (String)this.userInfoCache.get(result.getSrcAddr() + "|" + result.getSrcPort());
				
				int index = data.indexOf("|");
				String userName = data.substring(0, index);
				String appName = data.substring(index + 1, data.length());
				result.setUserName(userName);
				result.setAppName(appName);
				SnifferStatistics.getInstance().countClientResponseCache();
			}
			//not in the cache, so access the client to get the info
			else
			{
				ElapsedTimer timer = new ElapsedTimer();
				String sent = "";
				// The request is just a port number as text: the source port normally, or the
				// destination port when the protocol simulator is enabled.
				if (!NetworkManager.getInstance().getNetwork().snifferGet().isProtocolSimulatorEnabled())
				{
					sent += result.getSrcPort();
				}
				else
				{
					sent += result.getDstPort();
				}
				// A 4096-byte buffer is filled by a single read, so only what the first read
				// returns is parsed.
				int bufSiz = 64 * 64;
				byte[] buffer = new byte[bufSiz];
				String received = "";
				InetSocketAddress inet = new InetSocketAddress(result.getSrcAddr(), 7996);
				socket = new Socket();
				socket.setTcpNoDelay(false);	
				socket.setSoTimeout(this.clientTimeout);	
				// Both the connect and the read on this socket are bounded by clientTimeout
				// milliseconds.
				socket.connect(inet, this.clientTimeout);
				OutputStream outstream = socket.getOutputStream();
				InputStream instream = socket.getInputStream();
				outstream.write(sent.getBytes());
				outstream.flush();
				int bytesRead = instream.read(buffer, 0, bufSiz);
				if (bytesRead > 0)
				{
					received = new String(buffer, 0, bytesRead);
					// If the reply has no '|', substring throws. The generic catch then puts the
					// address into blockedAddressCache.
					int index = received.indexOf("|");
					String userName = received.substring(0, index);
					String appName = received.substring(index + 1, received.length());
					result.setUserName(userName);
					result.setAppName(appName);
				}
				else
				{
					// An empty read leaves the user and app names unchanged, yet the client is
					// still marked analyzed and cached below.
					if (logging.getInstance().pdebugReady())
					{
						logging.getInstance().pdebug(LOGGER_NAME, debugMethod, 
						"ERROR:br from read(" + bytesRead + ")" + " from (" + result.getSrcAddr() + ")");
					}
				}
				socket.close();
				result.markAnalyzed();
				SnifferStatistics.getInstance().countClientResponse();
				// Caches whatever names ClientData holds now, including earlier values when the
				// read returned nothing.
				this.userInfoCache.put(result.getSrcAddr() + "|" + result.getSrcPort(), result.getUserName() + "|" + result.getAppName());
				SnifferStatistics.getInstance().recordClientResponseTime(timer.elapsed());
			}
		}
		catch (SocketTimeoutException ste)
		{
			// A timeout does not add the address to blockedAddressCache, so the next packet from
			// it is queried again.
			SnifferStatistics.getInstance().countNoClientResponse();
			SnifferStatistics.getInstance().countTimeoutClientResponse();
		}
		catch (Exception ex)
		{
			SnifferStatistics.getInstance().countNoClientResponse();
			// Any other failure, such as a refused connection or a malformed reply, suppresses
			// queries to the whole address until the cache entry expires.
			this.blockedAddressCache.put(result.getSrcAddr(), result.getSrcAddr());
		}
		finally
		{
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (IOException ioe)
				{
				}
			}
		}
		return result;
	}
	
	public ClientData identifyProtocol(ClientData client)
	{
		String debugMethod = "identifyProtocol";
		ClientData result = client;
		try
		{
			String protocolApplication = null;
			// GRE packets are looked up in the UDP port table by destination port.
			if (result.isTcp())
			{
				protocolApplication = this.protocolHandler.getTcpProtocolName(result.getDstPort());
			}
			else if (result.isUdp())
			{
				protocolApplication = this.protocolHandler.getUdpProtocolName(result.getDstPort());
			}
			else if (result.isGre())
			{
				protocolApplication = this.protocolHandler.getUdpProtocolName(result.getDstPort());
			}
			// Precedence is port, then signature, then app name; the first match sets the
			// identification and the discovery mode.
			if (protocolApplication != null)
			{
				result.setIdentification(protocolApplication);
				result.markByPort();
				SnifferStatistics.getInstance().countIdentifiedPort();
			}
			else
			{
				String signatureApplication = this.protocolHandler.matchSignature(result.getData());
				if (signatureApplication != null)
				{
					result.setIdentification(signatureApplication);
					result.markBySignature();
					SnifferStatistics.getInstance().countIdentifiedSignature();
				}
				else if (!result.getAppName().equals("-"))
				{
					String appApplication = this.protocolHandler.getApplicationProtocolName(result.getAppName());
					if (appApplication != null)
					{
						
						result.setIdentification(appApplication);
						result.markByAppName();
						SnifferStatistics.getInstance().countIdentifiedAppname();
					}
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println("identifyProtocol:Exception from (" + result.getSrcAddr() + ")" + ex.toString() 
				+ ",protocol=" + result.getProtocol());
			ex.printStackTrace(System.err);
		}
		return result;
	}
	
	public ClientData checkBlocked(ClientData client)
	{
		String debugMethod = "isBlocked";
		ClientData result = client;
		try
		{
			// Without both an identification and a user name no policy is consulted, and the
			// packet is counted by isDenied alone.
			if (result.getIdentification() != null && result.hasUserName())
			{
				String userUid = null;
				// For "noclient", the source address is tried as a directory name; if found, the
				// user name becomes the address.
				if (result.getUserName().equalsIgnoreCase("noclient"))
				{
					//check if the source address is tied to a user
					userUid = GaiDirectory.getProtocolUidFromName(result.getSrcAddr());
				}
				if (userUid != null)
				{
					result.setUserName(result.getSrcAddr());	
				}
				else
				{
					// Reached also when the "noclient" address lookup found nothing, so "noclient"
					// itself is then looked up.
					userUid = GaiDirectory.getProtocolUidFromName(result.getUserName());
				}
				policyDataBlockProtocol policies = (policyDataBlockProtocol)PolicyManager.getInstance().getPolicy("BLOCK_PROTOCOL", userUid);
				if (policies == null)	
				{
					// Falls back to the startup "Default" BLOCK_PROTOCOL policy when the user has
					// none; if that is also null, the exception is caught below.
					policies = (policyDataBlockProtocol)PolicyManager.getInstance().getStartupPolicy("Default", "BLOCK_PROTOCOL");
				}			
				if (policies.isProtocolBlocked(result.getIdentification()))
				{
					result.markBlocked();
					// The blocked-entry map is static, so this short-lived instance still skips
					// duplicates. The rule's return value is ignored, and markBlocked stays set
					// even if iptables fails.
					IptablesBlocker blocker = new IptablesBlocker();
					blocker.addBlockRule(result);
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println("isBlocked:Exception from (" + ex.toString() + ")\n" + result.toString());
		}
		// Exactly one of countBlocked or countAllowed runs per call, even after an exception.
		if (result.isDenied())
		{
			SnifferStatistics.getInstance().countBlocked();
		}
		else
		{
			SnifferStatistics.getInstance().countAllowed();
		}
		return result;
	}
	
	/**
	 * Returns the size of the failed-address cache, not the user info cache.
	 */
	public int getProtocolCacheSize()
	{
		return this.blockedAddressCache.size();
	}
	
	public int getUserCacheSize()
	{
		return this.userInfoCache.size();
	}
}
