/*
 * Runs a UDP listener on REMOTE_PORT that acts on single-datagram text commands. run sets up the
 * socket and a reply packet, then loops, receiving one packet at a time and dispatching it by its
 * text. stopReceiver finishes the remote LogWriterSession and closes the socket; when another
 * thread calls it, the close makes the blocked receive throw. The loop also ends on a zero-length
 * datagram, an accepted death command or an IO error. Its rotate command is the one
 * RemoteTransmitterHandler sends when a record's date moves on.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

/**
 * Receives datagrams on a UDP port and processes them accordingly:
 * discovery requests are answered, log rotation, firewall and protocol
 * analyzer commands are passed to the logging core, and any other
 * line is written to the remote log.
 */
public final class RemoteReceiverThread extends Thread
{
  private static final String loggerName = "loggingProxyRemoteReceiverThread";
  private static final String PROTOCOL_ANALYZER_PREFIX = "ProtocolAnalyzer";
  private static final String START_ANALYZER_COMMAND = "startProtocolAnalyzerLog";
  private static final String STOP_ANALYZER_COMMAND = "stopProtocolAnalyzerLog";
  private static final String FIREWALL_COMMAND = "fw";
  private static final String DISCOVERY_COMMAND = "discwave";
  private static final String DEATH_COMMAND = "deathwave";
  private static final String ROTATE_COMMAND = "rotate";
  public static final int REMOTE_PORT = 7980;

  private String hostLabel;
  private DatagramSocket receiveSocket;
  private DatagramPacket replyPacket, receivePacket;
  /**
   * Starts empty, so a bare "rotate" with no name after it is ignored until some other name has
   * been seen.
   */
  private String lastRotatedFile = "";
  private String logName;
  /**
   * Created at the start of run and finished by stopReceiver. Datagrams that match no command are
   * written to it.
   */
  private LogWriterSession remoteWriter;

  public RemoteReceiverThread(String hostLabel,String logName)
  {
    String methodName = "loggingProxyRemoteReceiverThread";
    this.hostLabel = hostLabel;
    this.logName = logName;
  }

  public void run()
  {
    String methodName = "run";
    remoteWriter = new LogWriterSession(logName,".remote.transmit");
    String hostData = "";
    try
    {
      String CURRENT_THREAD_NAME = Thread.currentThread().getName();
      // The thread is renamed using the token at position 2 of its current name, split on "-".
      String UID = StringUtils.getTokenAt(CURRENT_THREAD_NAME,"-",2);
      Thread.currentThread().setName(String.format("logging:receiver-%s",UID));
      // The discovery reply carries this host's address and the label as address|label. It is
      // built once, and only its destination address changes per request.
      hostData = InetAddress.getLocalHost().getHostAddress()+"|"+hostLabel;
      replyPacket = new DatagramPacket(hostData.getBytes(),hostData.length());
      replyPacket.setPort(7982);

      receiveSocket = new DatagramSocket(REMOTE_PORT);
      if(logging.getInstance().pminReady())
        logging.getInstance().pmin(loggerName,methodName,"The Proxy Logging Remote Receiver has been started on ("+REMOTE_PORT+")");
      loggingEvent.system("The Proxy Logging Remote Receiver has been started on port ("+REMOTE_PORT+")");

      // A datagram longer than 4096 bytes is cut to the buffer size. The same packet object is
      // reused for every receive.
      byte databytes[] = new byte[4096];
      receivePacket = new DatagramPacket(databytes, databytes.length);  
    }catch(UnknownHostException uhe)
    {
      if(logging.getInstance().perrReady())
        logging.getInstance().perr(loggerName,methodName,"FATAL: Error Unable to Identify this Host("+hostData+")");
      loggingEvent.systemError("FATAL: "+loggerName+"-Error Unable to Identify this Host("+hostData+")");
      // A null socket skips the receive loop, so after a setup failure run goes straight to its
      // stopped messages.
      receiveSocket = null;
    }catch(SocketException se)
    {
      if(logging.getInstance().perrReady())
        logging.getInstance().perr(loggerName,methodName,"FATAL: Unable to Create Socket connection("+hostData+")");
      loggingEvent.systemError("FATAL: "+loggerName+"-Unable to Create Socket connection("+hostData+")");
      receiveSocket = null;
    }

    try
    {
      //loop until receiveSocket is null
      while(receiveSocket != null)
      {
        receiveSocket.receive(receivePacket);
        
        //A zero length datagram ends the loop
        if(receivePacket.getLength() == 0)
          break;

        // Only the received length is decoded, with the platform charset. Discovery and death must
        // match the whole text, ignoring case. The other commands are case-sensitive prefixes, and
        // their argument is whatever follows the prefix.
        String remoteString = new String(receivePacket.getData(),0,receivePacket.getLength());
        
        if(remoteString.equalsIgnoreCase(DISCOVERY_COMMAND))
        {
          if(logging.getInstance().pdebugReady())
            logging.getInstance().pdebug(loggerName,methodName,"Received Discovery Packet from ("+receivePacket.getAddress()+")");
          //reply to the address the discovery packet came from
          replyPacket.setAddress(receivePacket.getAddress());
          if(logging.getInstance().pdebugReady())
            logging.getInstance().pdebug(loggerName,methodName,"Sending Discovery Packet to ("+replyPacket.getAddress().getHostAddress()+"/"+replyPacket.getPort()+")");
          if(logging.getInstance().pdebugReady())
            logging.getInstance().pdebug(loggerName,methodName,"Sending Discovery data ("+new String(replyPacket.getData())+")");
          receiveSocket.send(replyPacket);
        }else if(remoteString.equalsIgnoreCase(DEATH_COMMAND))
        { 
          //only a loopback sender may stop the receiver
          if(receivePacket.getAddress().isLoopbackAddress())
          {
            //closes the socket and clears it
            stopReceiver();
            //break will also end the message loop processing
            break;
          }
        }else if(remoteString.startsWith(ROTATE_COMMAND))
        {
          //Extract the name; only if it differs from the last one will we process the command
          String nextName = remoteString.substring(ROTATE_COMMAND.length());
          if(logging.getInstance().pminReady())
            logging.getInstance().pmin(loggerName,methodName,"remote:the appliance is asking to rotate the logs @("+nextName+")");
          
          // Comparing with the last accepted name means a resent rotateA after rotateA triggers
          // only one rotation.
          if(lastRotatedFile.equals(nextName))
          {
            if(logging.getInstance().pdebugReady())
              logging.getInstance().pdebug(loggerName,methodName,"DO NOT rotate logfiles. already rotated.");
          }else
          {
              lastRotatedFile = nextName;
              logging.getInstance().rotateFirewallLogfile(nextName);
          }
        }else if(remoteString.startsWith(FIREWALL_COMMAND))
        {
          //The data after FIREWALL_COMMAND is added to the list of firewall entries
          logging.getInstance().addFirewallLog(new StringBuffer(remoteString.substring(FIREWALL_COMMAND.length())).append("\n"));
        }else if(remoteString.startsWith(START_ANALYZER_COMMAND))
        {
          logging.getInstance().startProtocolAnalyzer(CfsData.cfsConfig.getProtocolAnalyzerLogfile());
          if(logging.getInstance().pminReady())
            logging.getInstance().pmin(loggerName,methodName,"start Protocol Analyzer logfile");
          loggingEvent.system("start Protocol Analyzer logfile");
        }else if(remoteString.startsWith(STOP_ANALYZER_COMMAND))
        {
          //stops whichever logging was running and closes the stream
          logging.getInstance().stopProtocolAnalyzer();
          if(logging.getInstance().pminReady())
            logging.getInstance().pmin(loggerName,methodName,"stop Protocol Analyzer logfile");
          loggingEvent.system("stop Protocol Analyzer logfile");
        }else if(remoteString.startsWith(PROTOCOL_ANALYZER_PREFIX))
        {
          //The payload is split at the first separator: text before it, raw bytes after it
          int k = 0;
          // Example: a 30-byte packet leaves 14 bytes after the 16-character prefix. With the
          // separator at index 5, bytes 0 to 4 become the user-agent text and the 8 bytes after
          // the separator are hex dumped. A packet with no separator is dropped without a message.
          byte pdata[] = new byte[receivePacket.getLength() - PROTOCOL_ANALYZER_PREFIX.length()];
          //Copy the packet into a sandbox for processing
          System.arraycopy(receivePacket.getData(),PROTOCOL_ANALYZER_PREFIX.length(),pdata,0,pdata.length);
          int kPos = -1;
          for(int i = 0; i < pdata.length;i++)
          {
              // Only the first character of FIELD_SEPARATOR is compared, one byte at a time.
              if(pdata[i] == StringUtils.FIELD_SEPARATOR.charAt(0)){
                  kPos = i;
                  break;
              }
          }
          if(kPos > -1){
            String useragent = new String(pdata).substring(0,kPos);
            byte xpayload[] = new byte[pdata.length - kPos - 1];
            k = 0;
            for(int p = kPos + 1;p < pdata.length;p++)
              xpayload[k++] = pdata[p];
            StringBuffer pbuf = new StringBuffer();
            pbuf.append(useragent).append("\n");
            //hexDump Payload
            pbuf.append(ClientData.hexDump(xpayload)).append("\n");
            logging.getInstance().addProtocolAnalyzerLog(pbuf.toString());
          }
        }else
        {
          //any other line goes to the remote log
          remoteWriter.writeLine(remoteString);
        }
      }
    }catch(UnknownHostException uhe)
    {
      if(logging.getInstance().perrReady())
        logging.getInstance().perr(loggerName,methodName,"FATAL: Error Unable to Identify this Host");
      loggingEvent.systemError("FATAL: "+loggerName+"-Error Unable to Identify this Host");
      if(logging.getInstance().perrReady())
        logging.getInstance().perrStackTrace(loggerName,methodName,uhe);
    }catch(SocketException se)
    {
      //only reported while the socket has not been stopped
      if(receiveSocket != null)
        if(logging.getInstance().perrReady())
          logging.getInstance().perrStackTrace(loggerName,methodName,se);
    }catch(IOException ioe)
    {
      if(logging.getInstance().perrReady())
        logging.getInstance().perr(loggerName,methodName,"FATAL: Invalid IO");
      loggingEvent.systemError("FATAL: "+loggerName+"-Invalid IO");
      if(logging.getInstance().perrReady())
        logging.getInstance().perrStackTrace(loggerName,methodName,ioe);
    }
    // When the loop ended without stopReceiver, for example on a zero-length datagram or an IO
    // error, the writer and socket are released here.
    if(receiveSocket != null)
      stopReceiver();
    if(logging.getInstance().pminReady())
      logging.getInstance().pmin(loggerName,methodName,"The Proxy Logging Remote Receiver has been stopped.");
    loggingEvent.system("The Proxy Logging Remote Receiver has been stopped.");
  }

  /**
   * Stops the remote writer and closes the receive socket
   */
  public void stopReceiver()
  {
    String methodName = "terminate";
    // Each step has its own try, so the socket is still closed when finishing the writer fails.
    try
    {
      remoteWriter.onDone();
    }catch(Exception e)
    {
      if(logging.getInstance().perrReady()){
        logging.getInstance().perr(loggerName,methodName,"ERROR: Stopping remote receiver writer. "+e);
        logging.getInstance().perrStackTrace(loggerName,methodName,e);
      }
    }
    try
    {
      if(receiveSocket != null)
      {
        receiveSocket.close();
        // A null field tells run that the stop was requested. The SocketException from the
        // interrupted receive is then not reported, and the loop does not go on.
        receiveSocket = null;
      }
    }catch(Exception e)
    {
      if(logging.getInstance().perrReady())
        logging.getInstance().perrStackTrace(loggerName,methodName,e);
    }
  }
}
