/*
 * Finds servers on the local network and works out which local address reaches a given remote
 * host. discoverServers broadcasts a short UDP datagram from each local address and gathers every
 * reply, tagged with the local address it arrived on. getLocalFromRemote parses a dotted IPv4
 * string into four bytes, probes that host through each non-loopback network interface and returns
 * an IPv4 address of a reachable interface. Both methods are static, share no state, and log
 * failures through the logging singleton instead of propagating checked exceptions.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import wc.utils.logging.logging;

public class ServerDiscovery
{
  private final static String loggerName = "loggingProxyRemoteUtils";

  /**
   * The timeout is in milliseconds and bounds each wait for a reply, so every local address costs
   * at least one full timeout, plus another wait after each reply received.
   */
  public static ArrayList<String> discoverServers(int timeout)
  {
    final String methodName = "discoverServers";
    ArrayList<String> returnValue = new ArrayList<String>();

    try
    {
      String data = "discwave";
      // One packet, aimed at the limited broadcast address on the receiver's port, is built once
      // and sent from every local address.
      DatagramPacket packet = new DatagramPacket(data.getBytes(), data.length(), new InetSocketAddress("255.255.255.255", RemoteReceiverThread.REMOTE_PORT));

      List<String> localIpAddresses = SystemUtils.getAllLocalAddresses();

      if (logging.getInstance().pdebugReady())
      {
        logging.getInstance().pdebug(loggerName, methodName,
          "number of local addresses found(" + localIpAddresses.size() + ")");
      }
      
      // Addresses are tried in reverse of the order SystemUtils returns them, which also sets the
      // order of entries in the result.
      Collections.reverse(localIpAddresses);
      
      for (String localIpAddress : localIpAddresses)
      {
        if (logging.getInstance().pdebugReady())
        {
          logging.getInstance().pdebug(loggerName, methodName, "address(" + localIpAddress + ")");
        }

        DatagramSocket socket = new DatagramSocket(null);
        // Binding to a local address makes the broadcast leave from that address; the local port
        // is always 7982, so each socket is closed before the next one binds.
        socket.bind(new InetSocketAddress(localIpAddress, 7982));
        socket.setSoTimeout(timeout); // timeout defined in milliseconds
        socket.send(packet);

        boolean receiving = true;
        byte buf[] = new byte[1024];
        DatagramPacket responsePacket = new DatagramPacket(buf, buf.length);

        // collect responses until the socket times out
        while (receiving)
        {
          try
          {
            socket.receive(responsePacket);

            String responseString = new String(responsePacket.getData(), 0, responsePacket.getLength());

            if (logging.getInstance().pdebugReady())
            {
              logging.getInstance().pdebug(loggerName, methodName, "responseString(" + responseString + ")");
            }

            returnValue.add(responseString + "|" + localIpAddress);
          }
          catch (SocketTimeoutException stex)
          {
            receiving = false;
          }
        }
        
        socket.close();        
      }
    }
    catch (Exception ex)
    {
      // Any other exception skips the remaining addresses, but replies already collected are still
      // returned.
      if (logging.getInstance().perrReady())
      {
        logging.getInstance().perrStackTrace(loggerName, methodName, ex);
      }
    }

    if (logging.getInstance().pdebugReady())
    {
      logging.getInstance().pdebug(loggerName, methodName, "returnValue(" + returnValue.toString() + ")");
    }

    return returnValue;
  } // end of discoverServers() method

  public static String getLocalFromRemote(String remoteIpAddress)
  {
    final String methodName = "getLocalFromRemote";

    byte[] remoteIpAddressBytes = new byte[4];
    String localIpAddress = "0.0.0.0";  // default return value

    // Only the first four dot-separated parts are checked, so extra parts are ignored, while fewer
    // than four leave the bytes null.
    String[] split = remoteIpAddress.split("\\.");

    if (split.length >= 4)
    {
      for (int i = 0; i < 4; i++)
      {
        // -1 is the fallback for text that doesn't parse, which the range check then rejects, e.g.
        // "10.0.x.5" fails at the third octet.
        int octet = IntParser.parseIntOrDefault(-1, split[i]);

        // reject octets that could not be parsed or are out of range
        if ((octet < 0) || (octet > 255))
        {
          remoteIpAddressBytes = null;
          break; // break out of current for loop
        }

        // Values from 128 to 255 wrap to negative bytes, e.g. 200 becomes -56, which getByAddress
        // reads back as the same unsigned octet.
        remoteIpAddressBytes[i] = (byte)octet;
      }
    }
    else
    {
      remoteIpAddressBytes = null;
    }

    if (remoteIpAddressBytes != null)
    {
      try
      {
        InetAddress remoteIp = InetAddress.getByAddress(remoteIpAddressBytes);

        // Check each network interface
        Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();

        // The loop does not stop at the first match: each reachable interface found later
        // overwrites localIpAddress, so the last one wins, and each probe, with a TTL of 255 and a
        // 2000 ms timeout, can cost up to two seconds per interface.
        while (nics.hasMoreElements())
        {
          // Get a single network interface
          NetworkInterface nic = nics.nextElement();

          // Skip the loopback interface
          if (!nic.getName().equalsIgnoreCase("lo"))
          {
            // Check the remote host is reachable through this interface
            if (remoteIp.isReachable(nic, 255, 2000))
            {
              // Get the first IPv4 address from the interface
              Enumeration<InetAddress> addrs = nic.getInetAddresses();
              while (addrs.hasMoreElements())
              {
                InetAddress addr = addrs.nextElement();
                // The break leaves only this address loop, taking the interface's first IPv4
                // address and passing over any IPv6 ones.
                if (addr instanceof Inet4Address)
                {
                  localIpAddress = addr.getHostAddress();
                  break;
                }
              }
            }
          }
        }
      }
      catch (UnknownHostException ex)
      {
        if (logging.getInstance().perrReady())
        {
          logging.getInstance().perr(loggerName, methodName, "FATAL ERROR: Unable to Enumerate NICs/IPs");
        }

        if (logging.getInstance().perrReady())
        {
          logging.getInstance().perrStackTrace(loggerName, methodName, ex);
        }
      }
      catch (SocketException ex)
      {
        if (logging.getInstance().perrReady())
        {
          logging.getInstance().perr(loggerName, methodName, "FATAL ERROR: Unable to Enumerate NICs/IPs");
        }

        if (logging.getInstance().perrReady())
        {
          logging.getInstance().perrStackTrace(loggerName, methodName, ex);
        }
      }
      catch (IOException ex)
      {
        if (logging.getInstance().perrReady())
        {
          logging.getInstance().perr(loggerName, methodName, "FATAL ERROR: Unable to Enumerate NICs/IPs");
        }

        if (logging.getInstance().perrReady())
        {
          logging.getInstance().perrStackTrace(loggerName, methodName, ex);
        }
      }
    }
    else
    {
      if (logging.getInstance().perrReady())
      {
        logging.getInstance().perr(loggerName, methodName, "ERROR:Unable to parse out IP Address(" + remoteIpAddress + ")");
      }
    }

    return localIpAddress;
  } // end of getLocalFromRemote() method
} // end of ServerDiscovery
