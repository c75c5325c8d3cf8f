/*
 * Sends web log records over UDP by logging them through a private logger whose only handler is a
 * RemoteTransmitterHandler with a ClfLogFormatter and a LoggingErrorManager. addRecord hands each
 * record to that logger; onDone turns the logger off, flushes, closes and removes its handlers,
 * and drops the logger.
 */
package unnamed;

import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import wc.utils.logging.logging;

public class UdpTransmitterSession implements WebLogSession {
  private final static String sessionName = "WebLogUdpTransmitterSession";

  /**
   * Immutable holder for the local and remote address and port the transmitter uses.
   */
  public static class TransmitConnectData {
    private final String localAddress;
    private final String remoteAddress;
    private final int localPort;
    private final int remotePort;

    public TransmitConnectData(final String localAddress, final int localPort, final String remoteAddress, final int remotePort) {
      this.localAddress = localAddress;
      this.remoteAddress = remoteAddress;
      this.localPort = localPort;
      this.remotePort = remotePort;
    }

    public String getLocalAddress() {
      return localAddress;
    }

    public String getRemoteAddress() {
      return remoteAddress;
    }

    public int getLocalPort() {
      return localPort;
    }

    public int getRemotePort() {
      return remotePort;
    }

    @Override
    public String toString() {
      return "TransmitConnectData{" + "localAddres=" + localAddress + ":" + localPort +  ", remoteAddress=" + remoteAddress + ":" + remotePort + '}';
    }
  }

  private Logger logger;

  /***
   * Creates a new udp transmitter session
   * @param udpConnectData The connection info for this session
   * @throws IOException if the transmit handler cannot be created
   */
  public UdpTransmitterSession(final TransmitConnectData udpConnectData) throws IOException {
    super();
    // Each session uses its own anonymous logger, so handlers added here stay on this logger until
    // onDone removes them.
    this.logger = Logger.getAnonymousLogger();
    this.logger.setLevel(Level.INFO);
    final Handler udpTransmitHandler = new RemoteTransmitterHandler(udpConnectData.getLocalAddress(), udpConnectData.getLocalPort(), udpConnectData.getRemoteAddress(), udpConnectData.getRemotePort());
    udpTransmitHandler.setFormatter(new ClfLogFormatter(false));
    udpTransmitHandler.setErrorManager(new LoggingErrorManager());
    this.logger.addHandler(udpTransmitHandler);
    this.logger.setLevel(Level.INFO);
    // Records go only to the transmit handler, not to the root logger's handlers.
    this.logger.setUseParentHandlers(false);
    if (logging.getInstance().pminReady()) {
      logging.getInstance().pmin(UdpTransmitterSession.sessionName, "constructor", "Created New Session(" + this.logger.getName() + "):" + udpConnectData.toString());
    }
  }

  @Override
  public void onDone() {
    if (logger != null) {
      // Turned off first so records logged during teardown are dropped instead of reaching a
      // closing handler.
      logger.setLevel(Level.OFF);
      for (Handler handler : logger.getHandlers()) {
        handler.flush();
        handler.close();
        logger.removeHandler(handler);
      }

      if (logging.getInstance().pminReady()) logging.getInstance().pmin(UdpTransmitterSession.sessionName, "tearDown", "Stopped Session(" + logger.getName() + ")");
      // Cleared so a second onDone does nothing.
      logger = null;
    }
  }

  @Override
  public void addRecord(final WebLogRecord record) {
    // The logger checks the record's own level against INFO before the handler sees it.
    logger.log(record.getLogRecord());
  }
}
