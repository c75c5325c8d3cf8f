/*
 * Routes one device's web log records to a broker through a RecordDispatcher2. setupBroker chooses
 * a syslog writer session for a two-part "host:port" destination, or a plain LogWriterSession when
 * the destination is null, and starts the dispatcher with it. onEntry passes each record to the
 * dispatcher; stop stops the dispatcher and then calls onDone on the broker.
 */
package unnamed;

import java.util.Optional;

public class WebLogCloudAdapter extends AbstractIdentityAdapter implements MessageNotifier {

    private static final String SERVICE_NAME = "WebLogCloudAdapter";
    
    private RecordDispatcher2 logSink;
    private WebLogSession broker;
    /**
     * Stays empty unless a syslog session was created, in which case it holds that session's
     * stats.
     */
    private Optional<MessageNotifier.MessageSupplier> connectionStatus = Optional.empty();

    public WebLogCloudAdapter(DeviceAddress identityKey) {
        super(identityKey);
        logSink = new RecordDispatcher2();
    }

    public void setupBroker(String listenerName, String syslogDestination) {
        if (syslogDestination != null) {
            // Create the syslog server.
            String[] splitList = syslogDestination.split(":");

            // The destination must split into exactly two parts on ":". Any other count logs an
            // error and returns with logSink not started, and a non-numeric port makes
            // Integer.parseInt throw.
            if (splitList.length == 2) {
                // Compression and SSL both default to true when the system properties are unset.
                boolean compression = Boolean.parseBoolean(System.getProperty("wc.syslog.tcp.compression.enabled", "true"));
                boolean ssl = Boolean.parseBoolean(System.getProperty("wc.syslog.tcp.ssl.enabled", "true"));
                SyslogWriterSession syslogSession = new SyslogWriterSession(splitList[0], Integer.parseInt(splitList[1]), compression, ssl);
                // The syslog session forwards to a LogWriterSession with the same listener name
                // and serial, as the null-destination branch uses.
                syslogSession.setListener(new LogWriterSession(listenerName, getIdentityKey().getSerialNumber()));
                broker = syslogSession;
                connectionStatus = Optional.of(syslogSession.getStats());
            } else {
                // Unable to create syslog server thread
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().error(SERVICE_NAME, "setupBroker", String.format("ERROR: Unable to find proper server and ip from syslog destination address %s.", syslogDestination));
                }

                return;
            }
        } else {
            // Default LogWriterSession
            broker = new LogWriterSession(listenerName, getIdentityKey().getSerialNumber());
        }

        logSink.start(broker);
    }

    @Override
    public void onEntry(WebLogRecord record) {
        logSink.dispatch(record);
    }

    /**
     * setupBroker starts logSink, so there is nothing more to start here.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
        logSink.stop();

        if (broker != null) {
            broker.onDone();
        }
    }

    @Override
    public Optional<MessageSupplier> getMessageSupplier() {
        return connectionStatus;
    }
}
