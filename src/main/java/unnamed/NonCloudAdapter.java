package unnamed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wc.cf.server.cfsCfgMaster;
import wc.utils.event.WCEventThread;
import wc.utils.logging.logging;
import wc.utils.xml.xmlLogfiles;

public class NonCloudAdapter implements PairingService, MessageFactory {
	

    private static final String adapterName = "ProductCommunicationNonCloudAdapter";


	/**
	 * key-value pairing info.
	 */
	
    private static final String pairingPhraseKey = "KV_PAIRING_PHRASE";
    private static final String pairingJsonKey = "KV_PAIRING_JSON";
    private static final String recentPairingServerKey = "KV_RECENT_PAIRING_SERVER";
    private static final String notPairedStatus = "NOT_PAIRED";
    
    private final Lock pairingsLock = new ReentrantLock();
    private final Lock sessionsLock = new ReentrantLock();
    private final Lock syncLock = new ReentrantLock();
    
    /**
     * Hosts the Mercury Server.
     */
    private final ServerHost server;

    /**
     * Use to provide keys for NonCloud communications
     */
    private final Scheduled keyProvider;

    /**
     * Only use for non-cloud Responses.
     */
    private final RecordStore responseLog = new RecordStore();

    /**
     * Settings expected to be provided at runtime.
     */
    private final ApplianceSettings settings;

    /**
     * Records the paired servers.
     */
    private final List<PairingCode> pairings = new ArrayList<>();
    private final PairingJsonAdapter pairingSerializer = new PairingJsonAdapter();

    /**
     * Holds the current web socket connections, we try to reuse the connections where possible.
     * A closed session is replaced by a new one.
     */
    private final Map<String, MercurySession> sessions = new HashMap<>();

    /**
     * Sync tasks by pairing code, dropped 15 minutes after the last access.
     */
    private final Cache<String, PollingTask> syncCache = CacheBuilder.newBuilder()
            .expireAfterAccess(15, TimeUnit.MINUTES)
            .build();

    /**
     * Determines the most recent server used for the non-cloud path.
     */
    private String recentServer = "cloud.service.example";

    /**
     * Creates a new non-cloud adapter instance.
     *
     * @param keyProvider the key provider for the instance.
     */
    public NonCloudAdapter(Scheduled keyProvider, ApplianceSettings settings) {
        WCEventThread.getInstance().addProxyEventHandlerOnce(new FailedMessageEventHandler());
        this.server = new ServerHost();
        this.keyProvider = keyProvider;
        this.settings = settings;
    }

    /**
     * Starts the Mercury Server on the configured port.
     */
    @Override
    public void start() {
        try {
            String port = this.settings.getValue("MERCURY_PORT_KEY");
            TlsConfigBuilder configBuilder = TlsConfigBuilder.newBuilder()
                    .withKey("InstanceCertKey", this.keyProvider.getLabel())
                    .withTrustMode("TrustAll");
            MercuryServer mercuryServer = new MercuryServer(configBuilder.build(), Integer.valueOf(port), this);
            if (AppLogger.getInstance().isDebugEnabled()) {
                AppLogger.getInstance().debug(adapterName, "startServer", String.format("Starting Mercury Server on port: %s", port));
            }
            this.server.launch(mercuryServer);
        }
        catch (NoSuchAlgorithmException | KeyManagementException | MercuryException | MercuryStateException exp) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().logException(adapterName, "startServer", exp);
            }
        }
    }

    @Override
    public void shutdown() {
        this.server.shutdown();
    }

    @Override
    public PairingCode createDefault(boolean recreate) {
        return create(recreate, true);
    }

    @Override
    public PairingCode create(boolean recreate, boolean suppressEmail) {
        String code = this.settings.getValue("PAIRING_PHRASE");
        if (code == null || recreate) {
            PairingCode pairingCode = PairingCode.create(1, Integer.parseInt(this.settings.getValue("MERCURY_PORT_KEY")));
            this.settings.setValue("PAIRING_PHRASE", pairingCode.getCode());
            this.settings.setValue("PAIRING_STATUS", "notactivated");
            if (!suppressEmail && !(ServiceLocator.getAccessPolicy().queueAccountEvent(DeviceAddress.getNullAddress()))) {
                if(logging.getInstance().perrReady())
                    logging.getInstance().perr(adapterName, "generateNewKey", "Unable to queue new access key email for Non-Cloud.");
            }
            return pairingCode;
        }
        // handles if key exists
        return PairingCode.parse(code);
    }

    @Override
    public Optional<PairingCode> findByCode(String pairingCode) {
        this.pairingsLock.lock();
        try {
            return this.pairings.stream().filter(item -> Objects.equals(pairingCode, item.getCode())).findAny();
        }
        finally {
            this.pairingsLock.unlock();
        }
    }

    @Override
    public Optional<PairingCode> findByHost(String hostname) {
        this.pairingsLock.lock();
        try {
            return this.pairings.stream().filter(code -> code.getHostPort().equalsIgnoreCase(hostname)).findAny();
        }
        finally {
            this.pairingsLock.unlock();
        }
    }

    @Override
    public List<PairingCode> listPairings(PairingMode mode) {
        this.pairingsLock.lock();
        try {
            List<PairingCode> list = new ArrayList<>();
            list.addAll(this.pairings);
            return list;
        }
        finally {
            this.pairingsLock.unlock();
        }
    }

    /**
     * Will attempt to find an existing mercury session, if none is found it will attempt a new connection.
     *
     * @param code     pairing code to use.
     * @param validate determines whether mercury will validate the session.
     * @return a mercury session to send messages.
     * @throws NoSuchAlgorithmException     if the SSL/TLS algorithm is not supported.
     * @throws KeyManagementException       if the key manager encounters a problem.
     * @throws MercuryException             If an error occurred on the stream and the connection must be discarded.
     * @throws MercuryStateException        If the connection to be used is knwon to be in an invalid state.
     * @throws IOException                  If the underlying socket has a problem.
     */
    private MercurySession getSession(PairingCode code, boolean validate) throws NoSuchAlgorithmException, KeyManagementException, MercuryException, MercuryStateException, IOException {
        if (this.sessions.containsKey(code.getCode()) && !this.sessions.get(code.getCode()).isClosed()) {
            return this.sessions.get(code.getCode());
        }
        this.sessionsLock.lock();
        try {
            if (!this.sessions.containsKey(code.getCode()) || this.sessions.get(code.getCode()).isClosed()) {
                TlsConfigBuilder configBuilder = TlsConfigBuilder.newBuilder()
                        .withKey("InstanceCertKey", this.keyProvider.getLabel())
                        .withTrustMode("TrustAll");
                MercuryConnector connector = new MercuryConnector(configBuilder.build(), this);
                MercurySession session = connector.connect(code.getHost(), code.getPort());

                if (validate) {
                    // Using a watcher as I didn't want drop out with an exception, I wanted a boolean
                    ValidationLatch watcher = new ValidationLatch();
                    ValidationCallback callback = new ValidationCallback(watcher);

                    Message validation = new ActivationTransfers.ActivationMessage(code, null, false);
                    validation.setCallback(callback);

                    session.setReadyCheck(watcher);
                    session.send(validation);
                    // close the session if it was not validated in time
                    if (!watcher.awaitResult()) {
                        session.close();
                    }
                }
                session.setCloseListener((closeReason, messages) -> {
                    this.logSessionClose(code, closeReason);
                    this.logRequeuedMessages(messages);
                    messages.stream().forEachOrdered((message) -> this.sendMessageTo(code, message));
                });
                this.sessions.put(code.getCode(), session);
                return session;
            }
            return this.sessions.get(code.getCode());
        }
        catch (NoSuchAlgorithmException | KeyManagementException | MercuryException | MercuryStateException | IOException exp) {
            throw exp;
        }
        finally {
            this.sessionsLock.unlock();
        }
    }

    /**
     * This logs the response from the mercury session close.
     *
     * @param code        pairing code that was associated to the closed session.
     * @param closeReason the reason code for how the session ended.
     */
    public void logSessionClose(PairingCode code, SessionCloseReason closeReason) {
        String host = String.format("%s:%d", code.getHost(), code.getPort());
        String message = String.format("Mercury Session (%s) closed for the following reason:%n%s", host, closeReason.toString());
        if (AppLogger.getInstance().isDebugEnabled()) {
            AppLogger.getInstance().debug(adapterName, "logSessionCloseReason", message);
        }
        if (CloseReasons.isAuditable(closeReason)) {
            // record the close in the audit log
            AuditLog.getInstance().record(host, AuditLog.LogLevel.DEFAULT, message);
        }
    }

    /**
     * Logs the types of the messages that were re-queued after a session closed.
     */
    public void logRequeuedMessages(List<Message> messages) {
        if (AppLogger.getInstance().isDebugEnabled()) {
            if (!messages.isEmpty()) {
                List<String> msgStr = messages.stream().map(msg -> msg.getType()).collect(Collectors.toList());
                String resolved = "The following message types were re-queued: " + msgStr.toString();
                AppLogger.getInstance().debug(adapterName, "logMessageTypes", resolved);
            }
            else {
                AppLogger.getInstance().debug(adapterName, "logMessageTypes", "There were no messages in the queue to be re-queued.");
            }
        }
    }

    private ResultHolder sendMessageToPairing(Optional<PairingCode> code, Message message) {
        if (code.isPresent()) {
            return sendMessageTo(code.get(), message);
        }
        return broadcastMessage(message, true);
    }

    /**
     * This routes a copy of the message to all pairings that are not paused.
     *
     * @param message  the message to send.
     * @param validate will the method validate the paring for the session.
     * @return always null.
     */
    private ResultHolder broadcastMessage(Message message, boolean validate) {
        for (PairingCode pairing : this.pairings) {
            if (pairing.getState() != PairingCode.RunState.PAUSED) {
                this.sendMessage(pairing, message.copy(), validate);
            }
        }
        return null;
    }

    /**
     * Sends the message to the session of the pairing, unless the pairing is paused.
     *
     * @param pairing the pairing code to use.
     * @param message the message to send.
     * @return always null.
     */
    private ResultHolder sendMessageTo(PairingCode pairing, Message message) {
        if (pairing.getState() != PairingCode.RunState.PAUSED) {
            return this.sendMessage(pairing, message, true);
        }
        return null;
    }

    /**
     * Abstracted boilerplate for sending messages to mercury, handles exception tolerance centrally for the server.
     *
     * @param code    pairing code to use.
     * @param message the message
     * @param validate whether the session is validated before sending
     * @return always null.
     */
    private ResultHolder sendMessage(PairingCode code, Message message, boolean validate) {
        try {
            this.registerCallback(message, code.getCode());
            MercurySession session = this.getSession(code, validate);
            if (!validate || session.getReadyCheck().isReady()) {
                session.send(message);
            }
        }
        catch (NoSuchAlgorithmException | KeyManagementException | MercuryException | MercuryStateException | IOException exp) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().error(adapterName, "sendMessage", exp.getMessage());
            }
            JSONObject object = new JSONObject();
            try {
                object.put("error", exp.getMessage());
                object.put("error_trace", String.format("%s::sendMessage::%s", adapterName, AppLogger.stackTrace(exp)));
            }
            catch (JSONException ignored) {
            }
            WCEventThread.getInstance().queueEvent(new FailedMessageEvent(object));
            // ensure the callback is notified of error
            if (message.getCallback() instanceof ErrorAdapter) {
                ((ErrorAdapter) message.getCallback()).errorCaught(exp);
            }
            message.getCallback().communicationError(new IOException("Unable to send message.", exp));
        }
        return null;
    }

    /**
     * Wraps the callback of the message in a logging callback, at most once.
     *
     * @param message the message to register callback.
     * @param code    the pairing code that generated the request.
     */
    private void registerCallback(Message message, String code) {
        ErrorListener callback = message.getCallback();
        if (!(callback instanceof LoggingCallback)) {
            message.setCallback(callback == null ? new LoggingCallback(code, message) : new LoggingCallback(code, message, callback));
        }
    }

    /**
     * Sends an echo message over a new session and logs the response.
     *
     * @param serialHigh the host to connect to
     * @param serialLow  the port to connect to
     * @param message    the echo text
     */
    @Override
    public ResultHolder register(String serialHigh, int serialLow, String message) {
        try {
            TlsConfigBuilder configBuilder = TlsConfigBuilder.newBuilder()
                    .withKey("InstanceCertKey", this.keyProvider.getLabel())
                    .withTrustMode("TrustAll");
            MercuryConnector connector = new MercuryConnector(configBuilder.build(), this);
            MercurySession session = connector.connect(serialHigh, serialLow);
            EchoMessages.EchoMessage echoMessage = new EchoMessages.EchoMessage(message);
            echoMessage.setCallback(new ErrorListener() {
                @Override
                public void responseReceived(Response2 response) {
                    LogRecord2 record = new LogRecord2("");
                    record.setSummary("200");
                    record.setDetails(String.format("Echo Response: %s", response));
                    record.setSource(echoMessage.getType());
                    responseLog.add(record);
                }

                @Override
                public void communicationError(IOException exp) {
                    LogRecord2 record = new LogRecord2("");
                    record.setSummary("500");
                    record.setDetails(String.format("sendEcho::communicationError::%s", AppLogger.stackTrace(exp)));
                    record.setSource(echoMessage.getType());
                    responseLog.add(record);
                }
            });
            session.send(echoMessage);
        }
        catch (NoSuchAlgorithmException | KeyManagementException | MercuryException | MercuryStateException | IOException exp) {
            if (AppLogger.getInstance().isErrorEnabled()) {
                AppLogger.getInstance().logException(adapterName, "sendEcho", exp);
            }
        }
        return null;
    }

    /**
     * Sends an activation message; when it is valid the pairing is marked paired and a sync is started.
     *
     * @param code the pairing code to use.
     * @return always null.
     */
    @Override
    public ResultHolder activateAndNotify(PairingCode code) {
        ActivationTransfers.ActivationMessage activation = new ActivationTransfers.ActivationMessage(code, null, true);
        activation.setDirect(true);
        activation.setCallback(new PairingCallback(code, true));
        this.sendMessage(code, activation, false);
        return null;
    }

    /**
     * Sends an activation message; when it is valid the pairing is marked paired.
     *
     * @param code the pairing code to use.
     * @return always null.
     */
    @Override
    public ResultHolder activate(PairingCode code) {
        ActivationTransfers.ActivationMessage activation = new ActivationTransfers.ActivationMessage(code, null, false);
        activation.setDirect(true);
        activation.setCallback(new PairingCallback(code));
        this.sendMessage(code, activation, false);
        return null;
    }

    @Override
    public ResultHolder testAuthentication(PairingCode pairing, ErrorAdapter errorAdapter) {
        ActivationTransfers.ActivationMessage validation = new ActivationTransfers.ActivationMessage(pairing, null, false);
        validation.setDirect(true);
        validation.setCallback(errorAdapter);
        this.sendMessage(pairing, validation, false);
        return null;
    }

    @Override
    public ResultHolder markError(Optional<PairingCode> code) {
        this.sendMessageToPairing(code, new GaiTransfer.GaiTransferMessage(DeviceAddress.fourSerial));
        return null;
    }

    @Override
    public ResultHolder applyConfig(Optional<PairingCode> code, JSONObject json) {
        this.sendMessageToPairing(code, new GaiStructTransfer.GaiStructTransferRequest(DeviceAddress.fourSerial, json));
        return null;
    }

    @Override
    public ResultHolder retryPairing(Optional<PairingCode> code) {
        this.sendMessageToPairing(code, new SafeSearchMessages.SafeSearchMessage(DeviceAddress.fourSerial));
        return null;
    }

    @Override
    public ResultHolder cancelPairing(Optional<PairingCode> code) {
        this.sendMessageToPairing(code, new PacFileDataTransfer.PacFileDataTransferMessage(DeviceAddress.fourSerial));
        return null;
    }

    @Override
    public ResultHolder startPairing(Optional<PairingCode> code) {
        this.sendMessageToPairing(code, new PolicyTransferMessages.PolicyTransferMessage(DeviceAddress.fourSerial));
        return null;
    }

    @Override
    public ResultHolder resumePairing(Optional<PairingCode> code) {
        this.sendMessageToPairing(code, new UrlCustomizationTransfers.UrlCustomizationTransferMessage(DeviceAddress.fourSerial));
        return null;
    }

    @Override
    public ResultHolder stopPairing(Optional<PairingCode> code) {
        this.sendMessageToPairing(code, new BlockMessageTransfers.BlockMessage(DeviceAddress.fourSerial));
        return null;
    }

    @Override
    public ResultHolder pausePairing(Optional<PairingCode> code) {
        this.sendMessageToPairing(code, new ProxyAuthTransferMessages.ProxyAuthMessage(DeviceAddress.fourSerial));
        return null;
    }

    /**
     * Requests the queued log file and stores it at the given path.
     *
     * @param code      pairing code to use.
     * @param uuid      request uuid to use.
     * @param tmpDirStr path to the log file
     */
    public void sendLogFile(PairingCode code, String uuid, String tmpDirStr) {
        FileTransfer.DownloadQueuedFile downloadMessage = new FileTransfer.DownloadQueuedFile(uuid);
        downloadMessage.setCallback(new FileTransfer.FileTransferCallback(Paths.get(tmpDirStr)));
        this.sendMessage(code, downloadMessage, true);
    }

    @Override
    public ResultHolder sync(Optional<PairingCode> code) {
        this.pairingsLock.lock();
        try {
            this.pairings.stream().filter((pairing) -> !(code.isPresent()) || pairing.getCode().equalsIgnoreCase(code.get().getCode())).forEach((pairing) -> {
                xmlLogfiles fileCfg = cfsCfgMaster.xmgr.getConfigFromAlias(pairing.getHostPort());
                if (null == fileCfg) {
                    fileCfg = cfsCfgMaster.xmgr.getConfigFromAlias(pairing.getHostOverride());
                }
                if (null == fileCfg) {
                    if (AppLogger.getInstance().isErrorEnabled()) {
                        AppLogger.getInstance().error(adapterName, "sendLogFileSyncMessage", String.format("ERROR: No configuration for %s", pairing.getHostPort()));
                    }
                    return;
                }
                DeviceAddress unique = DeviceAddress.fourSerial;
                LogFileInfoTransfer.LogFileInfoTransferMessage infoMessage = new LogFileInfoTransfer.LogFileInfoTransferMessage(unique);
                LogFileInfoTransfer.LogFileInfoTransferCallback infoCallback = new LogFileInfoTransfer.LogFileInfoTransferCallback(fileCfg, (requestUUID, tmpDirStr) -> {
                    FileTransfer.RequestFileTransfer requestMessage = new FileTransfer.RequestFileTransfer(requestUUID);
                    requestMessage.setCallback(new UuidCallback(pairing, tmpDirStr));
                    this.sendMessageTo(pairing, requestMessage);
                });
                infoMessage.setCallback(infoCallback);
                this.sendMessageTo(pairing, infoMessage);
            });
        }
        finally {
            this.pairingsLock.unlock();
        }
        return null;
    }

    @Override
    public ResultHolder sendCustomMessage(PairingCode code, RtmSessionTransferMessages.RtmSessionTransferMessage message) {
        this.sendMessageTo(code, message);
        return null;
    }

    @Override
    public ResultHolder sendChartRequest(PairingCode code, Map<String, String> props, ChartTransfers.ChartCallback callback) {
        ChartTransfers.ChartMessage chartMessage = new ChartTransfers.ChartMessage(props);
        chartMessage.setCallback(callback);
        this.sendMessageTo(code, chartMessage);
        return null;
    }

    @Override
    public ResultHolder verify(Optional<PairingCode> code) {
        this.sendMessageToPairing(code, new TriggerDbSyncMessages.TriggerDbSyncMessage());
        return null;
    }

    @Override
    public DashboardChartTransfers.DashboardChartCallback sendAndAwait(PairingCode code, RestRequest request) {
        DashboardChartTransfers.DashboardChartMessage chartMessage = new DashboardChartTransfers.DashboardChartMessage(request);
        DashboardChartTransfers.DashboardChartCallback chartCallback = new DashboardChartTransfers.DashboardChartCallback();
        chartMessage.setCallback(chartCallback);
        this.sendMessageTo(code, chartMessage);
        return chartCallback;
    }

    /**
     * Creates the assembler for an incoming message type.
     *
     * @param type the case sensitive type.
     * @return an assembler instance, or null for an unknown type.
     */
    @Override
    public MessageAssembler createCommand(String type) {
        switch (type) {
            case "ECHO":
                return new EchoMessages.EchoMessageAssembler();
            case "ACTI":
                return new ActivationTransfers.ActivationTransferHandler(DeviceAddress.fourSerial);
            case "GAIST":
                return new GaiStructTransfer.GaiStructTransferHandler(DeviceAddress.fourSerial);
            case "PAIR":
                String pairingCode = this.settings.getValue(pairingPhraseKey);
                if (pairingCode == null) {
                    pairingCode = "12345-12345";
                }
                return new EchoMessages.PairMessageAssembler(pairingCode);
            case "FTRM":
                return new FileTransfer.TempFileReceiver();
            case "JSON":
                return new JsonMessages.JsonPassthroughHandler();
            default:
                return null;
        }
    }

    @Override
    public void recordResponse(LogRecord2 record) {
        this.responseLog.add(record);
    }

    @Override
    public List<LogRecord2> listLogRecords(PairingCode code) {
        return this.responseLog.getAllByKey(code.getCode());
    }

    @Override
    public void add(PairingCode code) {
        if (!code.isValid()) {
            return;
        }
        this.pairingsLock.lock();
        try {
            this.pairings.add(code);
            this.recentServer = code.getHost();
            this.activateAndNotify(code);
        }
        finally {
            this.pairingsLock.unlock();
        }
    }

    @Override
    public boolean remove(PairingCode code) {
        boolean changed;
        this.pairingsLock.lock();
        try {
            changed = this.pairings.remove(code);
        }
        finally {
            this.pairingsLock.unlock();
        }
        if (changed) {
            this.sessionsLock.lock();
            try {
                MercurySession session = this.sessions.remove(code.getCode());
                if (null != session) {
                    session.close();
                }
            }
            finally {
                this.sessionsLock.unlock();
            }
        }
        return changed;
    }

    @Override
    public void clearAll() {
        this.pairingsLock.lock();
        try {
            this.pairings.clear();
        }
        finally {
            this.pairingsLock.unlock();
        }
        this.sessionsLock.lock();
        try {
            for(MercurySession session : sessions.values()) {
                session.close();
            }
            this.sessions.clear();
        }
        finally {
            this.sessionsLock.unlock();
        }
    }

    @Override
    public void reload() {
        try {
            // first the pairings
            String pairingJSON = this.settings.getValue(pairingJsonKey);
            if (pairingJSON != null) {
                JSONObject pairingJsonObj = new JSONObject(pairingJSON);
                JSONArray pairingData = pairingJsonObj.optJSONArray("pairingdata");
                if (pairingData != null) {
                    for (int index = 0; index < pairingData.length(); index++) {
                        JSONObject pairingObj = pairingData.getJSONObject(index);
                        this.restorePairing(this.pairingSerializer.fromJson(pairingObj));
                    }
                }
            }
            // next the recent server
            String server = this.settings.getValue(recentPairingServerKey);
            if (null != server) {
                this.recentServer = server;
            }
        }
        catch (JSONException ignored) {
        }
    }

    @Override
    public String describeState() {
        return this.recentServer;
    }

    @Override
    public void flush() {
        try {
            // first, all pairings
            JSONObject pairingJsonObj = new JSONObject();
            JSONArray pairingData = new JSONArray();
            for (PairingCode pairing : this.pairings) {
                pairingData.put(this.pairingSerializer.toJson(pairing));
            }
            pairingJsonObj.put("pairingdata", pairingData);
            this.settings.setValue(pairingJsonKey, pairingJsonObj.toString());

            // next the recent server
            this.settings.setValue(recentPairingServerKey, this.recentServer);
        }
        catch (JSONException ignored) {
        }
    }

    private void restorePairing(PairingCode pairingCode) {
        this.pairingsLock.lock();
        try {
            this.pairings.add(pairingCode);
        }
        finally {
            this.pairingsLock.unlock();
        }
    }

    @Override
    public void stopSync(PairingCode pairBySerial) {
        // flag the pairing code
        pairBySerial.setState(PairingCode.RunState.PAUSED);
        return;
    }

    @Override
    public void startSync(PairingCode pairBySerial) {
        // flag the pairing code
        pairBySerial.setState(PairingCode.RunState.RUNNING);
        return;
    }

    @Override
    public PollingTask findTask(Optional<String> optionalPairingCode) {
        // get a reference to the pending task, if there is one
        String pairingCode = optionalPairingCode.orElse("SYNCALL");
        Optional<PairingCode> optionalPairing = optionalPairingCode.isPresent()
                ? this.findByCode(optionalPairingCode.get())
                : Optional.empty();
        PollingTask pendingTask = this.syncCache.getIfPresent(pairingCode);

        // start a new task when there is none to reuse
        if (null == pendingTask || !pendingTask.isRunning()) {
            this.syncLock.lock();
            try {
                pendingTask = this.syncCache.getIfPresent(pairingCode);
                if (null == pendingTask || !pendingTask.isRunning()) {
                    pendingTask = cfsCfgMaster.productInfo.createSyncTask();
                    pendingTask.configure(optionalPairing);
                    new Thread(pendingTask).start();
                    this.syncCache.put(optionalPairingCode.orElse("SYNCALL"), pendingTask);
                }
            }
            finally {
                this.syncLock.unlock();
            }
        }
        return pendingTask;
    }

    @Override
    public Optional<PollingTask> findTaskByName(String pairingCode) {
        this.syncLock.lock();
        try {
            return this.syncCache.asMap()
                    .values()
                    .stream()
                    .filter((task) -> task.getName().equalsIgnoreCase(pairingCode))
                    .findAny();
        }
        finally {
            this.syncLock.unlock();
        }
    }

    @Override
    public boolean isPairingReady(PairingCode code) {
        return code.getStatus().equals(PairingCode.PairingStatus.PAIRED) && code.getState().equals(PairingCode.RunState.RUNNING);
    }

    /**
     * Holds the outcome of a session validation, waiting up to ten seconds for it.
     */
    private static final class ValidationLatch implements ReadyCheck {

        private boolean ready = false;
        private volatile boolean resolved = false;

        private final ReentrantLock lock = new ReentrantLock();
        private final Condition condition = lock.newCondition();

        @Override
        public boolean isReady() {
            return this.ready;
        }

        /**
         * Mark the session as valid.
         */
        public void markValid() {
            this.ready = true;
            this.resolved = true;
            ReentrantLock guard = this.lock;
            guard.lock();
            try {
                this.condition.signalAll();
            }
            finally {
                guard.unlock();
            }
        }

        /**
         * Mark the session as invalid.
         */
        public void markInvalid() {
            this.ready = false;
            this.resolved = true;
            ReentrantLock guard = this.lock;
            guard.lock();
            try {
                this.condition.signalAll();
            }
            finally {
                guard.unlock();
            }
        }

        /**
         * Await the processing resolution.
         * @return whether the session was marked valid
         */
        public boolean awaitResult() {
            if (!this.resolved) {
                ReentrantLock guard = this.lock;
                guard.lock();
                try {
                    if (!this.resolved) {
                        this.condition.await(10, TimeUnit.SECONDS);
                    }
                }
                catch (InterruptedException ignored) {
                }
                finally {
                    guard.unlock();
                }
            }
            return this.ready;
        }

    }

    /**
     * Validate adapter.
     */
    private final class ValidationCallback extends ErrorAdapter {

        private final ValidationLatch latch;

        /**
         * Resolves the latch from the validation response.
         *
         * @param watcher the check to trigger.
         */
        public ValidationCallback(ValidationLatch watcher) {
            this.latch = watcher;
        }

        @Override
        public void responseReceived(Response2 responseReceived) {
            if (responseReceived instanceof JsonMessages.JsonObjectMessage) {
                JSONObject jsonMessage = ((JsonMessages.JsonObjectMessage) responseReceived).toJson();
                if (jsonMessage.optString("status", "BAD").equalsIgnoreCase("VALID")) {
                    this.latch.markValid();
                }
                else {
                    this.latch.markInvalid();
                }
            }
            else {
                this.latch.markInvalid();
            }
        }

        @Override
        public void communicationError(IOException exp) {
            this.latch.markInvalid();
        }

    }

    /**
     * Marks the pairing as paired or errored from the activation response.
     */
    private final class PairingCallback extends ErrorAdapter {

        private final PairingCode pairing;
        private final boolean relay;

        /**
         * Default constructor.
         *
         * @param pairingCode the pairing code that marked success or failure.
         */
        public PairingCallback(PairingCode pairingCode) {
            this(pairingCode, false);
        }

        /**
         * @param pairingCode the pairing code that marked success or failure.
         * @param relay       whether a sync is started once the pairing is valid.
         */
        public PairingCallback(PairingCode pairingCode, boolean relay) {
            this.pairing = pairingCode;
            this.relay = relay;
        }

        @Override
        public void responseReceived(Response2 responseReceived) {
            JsonMessages.JsonObjectMessage jsonMessage;
            if (responseReceived instanceof JsonMessages.JsonObjectMessage) {
                jsonMessage = (JsonMessages.JsonObjectMessage) responseReceived;
                JSONObject jsonObject = jsonMessage.toJson();
                if (jsonObject.optString("status", "BAD").equalsIgnoreCase("VALID")) {
                    this.pairing.setStatus(PairingCode.PairingStatus.PAIRED);
                    if (this.relay) {
                        // trigger an API sync
                        NonCloudAdapter.this.findTask(Optional.of(this.pairing.getCode()));
                    }
                }
                else {
                    this.pairing.setStatus(PairingCode.PairingStatus.ERROR);
                }
            }
            else {
                this.pairing.setStatus(PairingCode.PairingStatus.ERROR);
            }
            NonCloudAdapter.this.flush();
        }

        @Override
        public void communicationError(IOException communicationError) {
            this.pairing.setStatus(PairingCode.PairingStatus.ERROR);
        }

    }

    private final class LoggingCallback extends ErrorAdapter {

        private ErrorListener callback = null;
        private final String target;
        private final Response2 request;

        public LoggingCallback(String code, Response2 original) {
            this.target = code;
            this.request = original;
        }

        public LoggingCallback(String code, Response2 original, ErrorListener callback) {
            this.target = code;
            this.request = original;
            this.callback = callback;
        }

        @Override
        public void responseReceived(Response2 response) {
            String code = "200";
            if (response instanceof JsonMessages.JsonObjectMessage) {
                JsonMessages.JsonObjectMessage objectMessage = (JsonMessages.JsonObjectMessage) response;
                if (!objectMessage.toJson().optBoolean("success", false)) {
                    code = "500";
                    WCEventThread.getInstance().queueEvent(new FailedMessageEvent(objectMessage.toJson()));
                }
            }

            LogRecord2 record = new LogRecord2(this.target);
            record.setSummary(code);
            String text = String.format(response.getName() + " Response: %s", response);
            record.setDetails(text);
            record.setSource(this.request.getType());
            responseLog.add(record);
            if (this.callback != null) {
                this.callback.responseReceived(response);
            }
        }

        @Override
        public void communicationError(IOException exp) {
            LogRecord2 record = new LogRecord2(this.target);
            record.setSummary("500");
            String text = String.format("SimpleLoggingCallBack::communicationError::%s", AppLogger.stackTrace(exp));
            record.setDetails(text);
            record.setSource("");
            responseLog.add(record);
            if (this.callback != null) {
                this.callback.communicationError(exp);
            }
        }

        public void setCallback(ErrorListener callback) {
            this.callback = callback;
        }

    }

    /**
     * Requests the log file once the transfer request returns its uuid.
     */
    public final class UuidCallback implements ErrorListener {

        private String tmpDirStr;
        private final PairingCode pairing;

        public UuidCallback(PairingCode code, String tmpDirStr) {
            this.pairing = code;
            this.tmpDirStr = tmpDirStr;
        }

        @Override
        public void responseReceived(Response2 info) {
            if (info instanceof JsonMessages.JsonObjectMessage) {
                JSONObject json = ((JsonMessages.JsonObjectMessage) info).toJson();
                if (json.has("success") && json.has("uuid")) {
                    NonCloudAdapter.this.sendLogFile(this.pairing, json.getString("uuid"), this.tmpDirStr);
                }
            }
        }

        @Override
        public void communicationError(IOException exp) {

        }

    }

}
