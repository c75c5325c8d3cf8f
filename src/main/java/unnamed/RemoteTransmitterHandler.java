/*
 * Sends each published record as one UDP datagram holding its formatted text to
 * remoteHost/remotePort, using a socket created once in the constructor. Before a record whose
 * date is later than the previous record's, it sends a rotate command naming the new logfile,
 * which RemoteReceiverThread acts on. When the socket could not be created or has been closed,
 * isOpen is false and every record is dropped.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

/**
 * A UDP Socket Transmitter Handler used to transmit Logging messages to a 
 * RemoteHost.<p>
 * 
 * It also sends rotate commands to the remote receiver.
 * 
 */
public class RemoteTransmitterHandler extends StreamHandler
{
  private static final String handlerName = "loggingProxyRemoteTransmitterHandler";
  /**
   *  The Socket
   */
  public DatagramSocket socket;
  /** The bindAddress of the socket, 0.0.0.0 binds to the port only */
  public String bindAddress = "0.0.0.0";
  /** The port for the socket */
  public int bindPort = -1;
  /** The Remote Host this log streams to */
  public String remoteHost = "0.0.0.0";
  /** The Remote Port for the host*/
  public int remotePort = -1;
  
  /**
   * Time of the last record seen, or -1 before the first one. Each new record is compared with it
   * to detect a new log date.
   */
  private long lastLogDate = -1;
  //this counter is used to throttle log notifications
  private int recordCount = 0; 
  
  /**
   * Default constructor
   * @param bindAddress - local address of the UDP Socket
   * @param bindPort - local port of the UDP Socket
   * @param remoteHost - host the records are sent to
   * @param remotePort - port the records are sent to
   * @throws IOException
   */
  public RemoteTransmitterHandler(String bindAddress,int bindPort,String remoteHost,int remotePort) throws IOException
  { 
    super();
    String methodName = "constructor";
    this.bindAddress = bindAddress;
    this.bindPort = bindPort;
    this.remoteHost = remoteHost;
    this.remotePort = remotePort;
    initSocket();
  }

  /**
   * Creates a udp datagram socket
   */
  private void initSocket()
  {
    String methodName = "init";
    try
    {
      if(socket == null)
      {
        // A specific address needs an unbound socket first, so that bind sets both address and
        // port. The bind counts as successful only when a local address is reported whose text
        // does not start with "/0:"; otherwise the socket is discarded.
        if(!bindAddress.equals("0.0.0.0"))
        {
          socket = new DatagramSocket(null);
          socket.bind(new InetSocketAddress(bindAddress,bindPort));
          SocketAddress saddress = socket.getLocalSocketAddress();
          if((saddress != null)&&(!saddress.toString().startsWith("/0:")))
          {
            if(logging.getInstance().pminReady())
              logging.getInstance().pmin(handlerName,methodName,"udp socket bound to ("+bindAddress+"/"+bindPort+")");
            loggingEvent.system("Proxy Remote Transmitter-udp socket bound to ("+bindAddress+"/"+bindPort+")");
          }else
          {
            if(logging.getInstance().perrReady())
              logging.getInstance().perr(handlerName,methodName,"ERROR:udp socket unable to bind ("+bindAddress+"/"+bindPort+")");
            loggingEvent.systemError("ERROR:Proxy Remote Transmitter-udp socket unable to bind ("+bindAddress+"/"+bindPort+")");
            socket = null;
          }
        }else
        {
          // With the wildcard address the socket binds to bindPort on all local addresses.
          socket = new DatagramSocket(bindPort);
          if(logging.getInstance().pminReady())
            logging.getInstance().pmin(handlerName,methodName,"udp socket bound to ("+bindPort+")");
          loggingEvent.system("Proxy Remote Transmitter-udp socket bound to ("+bindPort+")");
        }
        if(socket != null)
        {
          if(logging.getInstance().pminReady())
            logging.getInstance().pmin(handlerName,methodName,"udp transmission will be at ("+remoteHost+"/"+remotePort+")");
          loggingEvent.system("Proxy Remote Transmitter-udp transmission will be at ("+remoteHost+"/"+remotePort+")");
        }
      }
    }catch(Exception e)
    {
      // A failure is only logged. socket stays null, and the handler behaves as closed.
      if(logging.getInstance().perrReady())
        logging.getInstance().perrStackTrace(handlerName,methodName,e);
    }
  }  
  
  /**
   * Records are loggable while the socket is open
   */
  public boolean isLoggable(LogRecord record)
  {
    String methodName = "isLoggable";
    boolean loggable = false;
    // Neither the level nor any filter set on the handler is consulted; an open socket alone
    // decides.
    if(isOpen())
      loggable = true;
    return loggable;
  }
  
  /**
   * Sends a datagram packet to the remote receiver process
   */
  public void publish(LogRecord record)
  {
    String methodName = "publish";
    
    if(isLoggable(record))
    {
      try
      {
        //Parameter 2 holds the record time; when it moves into a new log date
        //a rotate command is sent to the remote receiver
        Long d = (Long)(record.getParameters()[2]);
        // A record without a Long at parameter 2 throws and is dropped by the catch below.
        // Example: when this record's date is later than lastLogDate, dateDifference is above 0.
        // The rotate command for the new date then goes out before this record's own line.
        if(lastLogDate == -1)
          lastLogDate = d.longValue();
        else if(DateUtil.dateDifference(lastLogDate,d.longValue()) > 0)
        {
          lastLogDate = d.longValue();
          sendRotateCommand(logging.getLogfileDate(d.longValue()));
        }
        
        //Get the text line from the formatter
        String logLine = getFormatter().format(record);
        //Write the String based line to the remote host
        byte[] logBytes = logLine.getBytes();
        // Each line goes out as one datagram with no acknowledgement, so a lost packet loses that
        // record.
        DatagramPacket remotePacket = new DatagramPacket(logBytes,logBytes.length);
        remotePacket.setPort(remotePort);
        remotePacket.setAddress(new InetSocketAddress(remoteHost,remotePort).getAddress());
        socket.send(remotePacket);
        
        // Every 100th sent record logs a progress message and restarts the count. Records that
        // fail to send are not counted.
        if(++recordCount >= 100)
        {
          if(logging.getInstance().pmedReady())
            logging.getInstance().pmed(handlerName,methodName,"sent ("+recordCount+") log records to ("+remoteHost+")");
          recordCount = 0;
        }
      }catch(Exception e)
      {
        if(logging.getInstance().perrReady())
          logging.getInstance().perrStackTrace(handlerName,methodName,e);
      }
    }  
  }
  
  /**
   * Will <b>NOT</b> flush the underlying output socket
   */
  public synchronized void flush()
  { 
    //nothing to flush here.
  }
  
  /**
   * Will close the logging socket
   */
  public void close() throws SecurityException
  {
    String methodName = "close";
    if(isOpen())
    {
      try
      {
        socket.close();
        if(!bindAddress.equals("0.0.0.0"))
        {
          if(logging.getInstance().pminReady())
            logging.getInstance().pmin(handlerName,methodName,"udp socket closed ("+bindAddress+"/"+bindPort+")");
        }else if(logging.getInstance().pminReady())
          logging.getInstance().pmin(handlerName,methodName,"udp socket closed ("+bindPort+")");  
      }catch(Exception e)
      {
        if(logging.getInstance().perrReady())
          logging.getInstance().perrStackTrace(handlerName,methodName,e);
      }
      // The field is cleared even when close throws, so the handler counts as closed afterwards.
      socket = null;
    }
  }
  
  /**
   * Sends a instruction to the remote receiver to rotate the logs
   */
  public void sendRotateCommand(String nextNanme)
  {
    String methodName = "sendRotateCommand";
    try
    { 
      // The text is "rotate" followed by the name. RemoteReceiverThread strips this prefix to get
      // the name back and skips a name equal to the last one.
      StringBuffer cbuf = new StringBuffer("rotate").append(nextNanme);
      // The command goes to the same host and port as the log lines, and a failure is only logged.
      DatagramPacket deathPacket = new DatagramPacket(cbuf.toString().getBytes(),cbuf.toString().length());
      deathPacket.setPort(remotePort);
      deathPacket.setAddress(new InetSocketAddress(remoteHost,remotePort).getAddress());
      socket.send(deathPacket);
      if(logging.getInstance().pdebugReady())
        logging.getInstance().pdebug(handlerName,methodName,"sent the rotate command to the remote receiver ("+nextNanme+")");      
    }catch(Exception e)
    {
      if(logging.getInstance().perrReady())
        logging.getInstance().perrStackTrace(handlerName,methodName,e);
    }
  }  
  
  public boolean isOpen()
  {
    boolean open = false;
    if(socket != null)
      open = true;
    return open;
  }
}
