package unnamed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import wc.utils.logging.logging;

/**
 * Cloud communication adapter: runs the Mercury server and creates the
 * handlers for its commands.
 *
 */
public class CloudCommunicationAdapter extends AbstractIdentityAdapter implements PairingService, MessageFactory {

    /**
     * The Constant COMPONENT_NAME.
     */
    private static final String COMPONENT_NAME = "ProductCommunicationCloudAdapter";

    /**
     * The server.
     */
    private final ServerHost server;
    
    /**
     * The certificate source.
     */
    private final Scheduled certificateSource;
    
    /**
     * The device registry.
     */
    private final RecordStore deviceRegistry = new RecordStore();
    
    /**
     * The settings.
     */
    private final ApplianceSettings settings;
    
    /**
     * The file tokens.
     */
    private final PathMapper fileTokens = new PathMapper() {

        /**
         * The tokens.
         */
        private final Cache<String, Path> tokens = CacheBuilder.newBuilder()
                .expireAfterWrite(30, TimeUnit.MINUTES)
                .build();

        @Override
        public String toKey(Path source) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, source);
            return token;
        }

        @Override
        public Path toPath(String token) {
            return tokens.getIfPresent(token);
        }

    };

    /**
     * Instantiates a new CloudCommunicationAdapter.
     *
     * @param key the identityKey
     * @param certificateSource the server certificate source
     * @param settings the settings lookup
     */
    public CloudCommunicationAdapter(DeviceAddress key, Scheduled certificateSource, ApplianceSettings settings) {
        super(key);
        this.server = new ServerHost();
        this.certificateSource = certificateSource;
        this.settings = settings;
    }

    @Override
    public void start() {
        try {
            int mercuryPort = getMercuryPort();

            TlsConfigBuilder sslBuilder = TlsConfigBuilder.newBuilder().withKey("InstanceCertKey", certificateSource.getLabel()).withTrustMode("TrustAll");
            MercuryServer config = new MercuryServer(sslBuilder.build(), mercuryPort, this);
            if (AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().debug(COMPONENT_NAME, "startServer", String.format("Starting Mercury Server on port: %d", mercuryPort));
            }
            ErrorReporter.getInstance().log("System", ErrorReporter.LogLevel2.INFO, String.format("Starting Mercury Server for %s on port: %d", identityKey.getSerialNumber(), mercuryPort));
            server.launch(config);
        } catch (NoSuchAlgorithmException | KeyManagementException | MercuryException | MercuryStateException ex) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(COMPONENT_NAME, "startServer", ex);
            }
        }
    }

    @Override
    public void shutdown() {
        server.shutdown();
        ErrorReporter.getInstance().log("System", ErrorReporter.LogLevel2.INFO, String.format("Stopping Mercury Server for %s on port: %d", identityKey.getSerialNumber(), getMercuryPort()));

    }

    /**
     * Gets the mercury port, choosing and storing one between 7000 and 9000
     * when none is set.
     *
     * @return the mercury port
     */
    private int getMercuryPort() {
        String mercuryPort = this.settings.get("MERCURY_PORT_KEY");
        if (mercuryPort == null) {
            mercuryPort = String.valueOf(utilSystem.findFreePort(7000, 9000));
            this.settings.put("MERCURY_PORT_KEY", mercuryPort);
        }
        return Integer.parseInt(mercuryPort);
    }

    @Override
    public PairingCode createDefault(boolean initial) {
        return create(initial, false);
    }

    @Override
    public PairingCode create(boolean initial, boolean transientPairing) {
        String pairingPhrase = this.settings.get("PAIRING_PHRASE");

        PairingCode phrase;
        if (pairingPhrase == null || initial) {
            phrase = PairingCode.create(1, getMercuryPort());
            this.settings.put("PAIRING_PHRASE", phrase.getCode());
            this.settings.put("PAIRING_STATUS", "notactivated");
            if (!transientPairing && !ServiceLocator.getAccessPolicy().queueAccountEvent(getIdentityKey()) && logging.getInstance().perrReady()) {
                logging.getInstance().perr(COMPONENT_NAME, "generateNewKey", "Unable to queue new access key email for Serial: " + getIdentityKey().getSerialNumber());
            }
        } else {
            phrase = PairingCode.parse(pairingPhrase);
        }
        return phrase;
    }

    @Override
    public Optional<PairingCode> findByCode(String phrase) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Optional<PairingCode> findByHost(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<PairingCode> listPairings(PairingMode cloud) {
        return new ArrayList<>();
    }

    @Override
    public ResultHolder register(String string, int i, String phrase) {
        return null;
    }

    @Override
    public ResultHolder sync(Optional<PairingCode> phrase) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Creates a command handler.
     *
     * @param commandCode the command code
     * @return the message assembler
     */
    public MessageAssembler createCommand(String commandCode) {
        switch (commandCode) {
            case ("POLT"):
                return new PolicyTransferMessages.PolicyTransferHandler(getIdentityKey());
            case ("ECHO"):
                return new EchoMessages.EchoMessageAssembler();
            case ("PATM"):
                return new ProxyAuthTransferMessages.ProxyAuthTransferHandler(getIdentityKey());
            case ("GAIT"):
                return new GaiTransfer.GaiTransferHandler(getIdentityKey());
            case ("CURL"):
                return new UrlCustomizationTransfers.UrlCustomizationTransferHandler(getIdentityKey());
            case ("DBSC"):
                return new DatabaseSync.DatabaseSyncMessageHandler();
            case ("RFTM"):
                return new FileTransfer.RequestFileTransferHandler(fileTokens, getIdentityKey());
            case ("DOFI"):
                return new FileTransfer.DownloadFileHandler(fileTokens);
            case ("CHART"):
                return new ChartTransfers.ChartHandler(ServiceLocator.getReportProvider(getIdentityKey()));
            case ("BLMT"):
                return new BlockMessageTransfers.BlockMessageTransferHandler(getIdentityKey());
            case ("SASE"):
                return new SafeSearchMessages.SafeSearchTransferHandler(getIdentityKey());
            case ("DCHART"):
                return new DashboardChartTransfers.DashboardChartHandler(getIdentityKey());
            case ("RTMS"):
                return new RtmSessionTransferMessages.RtmSessionTransferHandler(getIdentityKey());
            case ("PACD"):
                return new PacFileDataTransfer.PacFileDataTransferHandler(getIdentityKey());
            case ("GAIST"):
                return new GaiStructTransfer.GaiStructTransferHandler(getIdentityKey());
            case ("LFITM"):
                return new LogFileInfoTransfer.LogFileInfoTransferHandler(getIdentityKey());
            case ("TRIGSC"):
                return new TriggerDbSyncMessages.TriggerDbSyncMessageHandler(getIdentityKey());
            case ("ACTI"):
                return new ActivationTransfers.ActivationTransferHandler(getIdentityKey());
            default:
                return new UnknownMessages.UnknownMessageHandler();
        }
    }

    /**
     * Gets the records stored for a pairing code.
     *
     * @param code the pairing code
     * @return the list of records
     */
    @Override
    public List<LogRecord2> listLogRecords(PairingCode code) {
        return deviceRegistry.getAllByKey(code.getCode());
    }

    @Override
    public void stopSync(PairingCode code) {
    }

    @Override
    public boolean remove(PairingCode pairing) {
        return false;
    }

    @Override
    public void clearAll() {
    }

    @Override
    public void reload() {
    }

    @Override
    public void flush() {
    }

    @Override
    public String describeState() {
        return "service.example";
    }

    @Override
    public boolean isPairingReady(PairingCode code) {
        return code.getStatus().equals(PairingCode.PairingStatus.PAIRED);
    }

    @Override
    public void startSync(PairingCode code) {

    }

    @Override
    public void add(PairingCode code) {

    }

    @Override
    public PollingTask findTask(Optional<String> id) {
        return null;
    }

    @Override
    public ResultHolder activateAndNotify(PairingCode phrase) {
        return null;
    }

    @Override
    public ResultHolder activate(PairingCode phrase) {
        return null;
    }

    @Override
    public ResultHolder testAuthentication(PairingCode phrase, PairingService.ErrorAdapter callback) {
        return null;
    }

    @Override
    public void recordResponse(LogRecord2 data) {
    }

    @Override
    public Optional<PollingTask> findTaskByName(String name) {
        return Optional.empty();
    }

    @Override
    public ResultHolder markError(Optional<PairingCode> code) {
        return null;
    }

    @Override
    public ResultHolder startPairing(Optional<PairingCode> code) {
        return null;
    }

    @Override
    public ResultHolder applyConfig(Optional<PairingCode> code, JSONObject payload) {
        return null;
    }

    @Override
    public ResultHolder stopPairing(Optional<PairingCode> code) {
        return null;
    }

    @Override
    public ResultHolder pausePairing(Optional<PairingCode> code) {
        return null;
    }

    @Override
    public ResultHolder resumePairing(Optional<PairingCode> code) {
        return null;
    }

    @Override
    public ResultHolder retryPairing(Optional<PairingCode> code) {
        return null;
    }

    @Override
    public ResultHolder cancelPairing(Optional<PairingCode> code) {
        return null;
    }

    @Override
    public ResultHolder sendChartRequest(PairingCode phrase, Map<String, String> request, ChartTransfers.ChartCallback callback) {
        return null;
    }

    @Override
    public ResultHolder verify(Optional<PairingCode> code) {
        return null;
    }

    @Override
    public DashboardChartTransfers.DashboardChartCallback sendAndAwait(PairingCode code, RestRequest query) {
        return null;
    }

    @Override
    public ResultHolder sendCustomMessage(PairingCode code, RtmSessionTransferMessages.RtmSessionTransferMessage message) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
