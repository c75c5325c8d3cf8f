/*
 * Manages the pairings between this product and cloud servers through endpoints that return JSON
 * text. Access keys are parsed and added, listed with their status, tested, synchronized and
 * deleted through the PairingService that ServiceLocator returns for this instance's identity.
 * When hybrid cloud is enabled, adding or removing a pairing also keeps a per-pairing logfile
 * configuration and a single hybrid-cloud proxy authentication rule in step with the set of
 * pairings. Authentication tests run asynchronously: buildCurrentStatusObject starts one per
 * paired key and records it in the static jobs map under a random id. getResults is then polled
 * with that id until the test completes and is removed.
 */
package wc.jetty.jal.cloud;

import unnamed.CfsData;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AbstractIpSpec;
import unnamed.AppLogger;
import unnamed.ServiceLocator;
import unnamed.DefaultIpSpec;
import unnamed.DeviceAddress;
import unnamed.HybridCloudIpSpec;
import unnamed.JsonMessages;
import unnamed.LogRecord2;
import unnamed.LogfileCleanup;
import unnamed.PairingCode;
import unnamed.PairingService;
import unnamed.PollingTask;
import unnamed.ProxyRule;
import unnamed.Response2;

import wc.cf.server.cfsCfgMaster;
import wc.utils.xml.xmlLogfiles;

public class InterProductCommunication extends AbstractCloudBase {

    private static final String CURRENT_CLASS_NAME = "InterProductcommunication";

    private static final String SYNC_STATUS_KEY = "KV_SYNC_STATUS";

    /**
     * Holds outstanding authentication tests keyed by the random UUID string handed to the client.
     * The map is static, so a job started through one instance can be polled through another, and
     * concurrent, so entries can be added while others are read or removed.
     */
    private static final Map<String, AuthTest> jobs = new ConcurrentHashMap<>();
    private final SimpleDateFormat sdf = new SimpleDateFormat();

    /**
     * English-locale pattern giving abbreviated month, day of month and 12-hour time with AM/PM,
     * used for queued message timestamps.
     */
    private final DateTimeFormatter stringFormat = DateTimeFormatter.ofPattern("MMM d, hh:mm:ss a", Locale.ENGLISH);

    /**
     * Callback for one authentication test. authed is a plain field, but it is always written
     * before the volatile complete flag. A reader that first sees complete as true therefore also
     * sees the final authed value, and getResults reads the two fields in that order.
     */
    private static class AuthTest extends PairingService.ErrorAdapter {

        private volatile boolean complete = false;
        private boolean authed = false;
        private final DeviceAddress ident;
        private final String pairingId;

        public AuthTest(DeviceAddress ident, String pairingId) {
            this.ident = ident;
            this.pairingId = pairingId;
        }

        /**
         * Counts the pairing as authenticated only when the response is a JsonObjectMessage whose
         * "status" equals "VALID", ignoring case. Any other response, or a JSONException while
         * reading it, leaves authed false. complete is set last in every case, so pollers stop
         * waiting.
         */
        @Override
        public void responseReceived(Response2 response) {
            LogRecord2 logRecord = new LogRecord2(pairingId);
            logRecord.setSummary("200");
            logRecord.setDetails(String.format("Authentication Test Response: %s", response));
            logRecord.setSource("AuthTest");

            try {
                if (response instanceof JsonMessages.JsonObjectMessage) {
                    JSONObject obj = ((JsonMessages.JsonObjectMessage) response).toJson();

                    if (obj.has("status") && obj.getString("status").equalsIgnoreCase("VALID")) {
                        this.authed = true;
                    }
                }
            } catch (JSONException ex) {
                if (AppLogger.getInstance().isErrorEnabled()) {
                    AppLogger.getInstance().logException(CURRENT_CLASS_NAME, "responsereceived", ex);
                }
            }
            complete = true;
        }

        @Override
        public void errorCaught(Exception err) {
            LogRecord2 logRecord = new LogRecord2(pairingId);
            logRecord.setSummary("200");
            logRecord.setDetails(String.format("Encountered Exception: %s", err.toString()));
            logRecord.setSource("AuthTest");

            complete = true;
        }

        @Override
        public void communicationError(IOException ex) {
            // I/O failures take the same path as any other error.
            errorCaught(ex);
        }
    }

    public InterProductCommunication(String key) {
        super(key);
    }

    /**
     * Only the default-serial identity may read the queued message log; any other identity gets
     * "Invalid key". "enabled" reflects whether the wc.mercury.jmx.url system property is set.
     * Each queued message becomes a time, message and type entry, in the order the list returns
     * them.
     */
    public String getActiveMqLogRecords(String body) throws JSONException {
        final JSONObject resp = new JSONObject();
        final JSONObject queryObj = new JSONObject(body);
        final JSONArray messages = new JSONArray();

        if (!getIdent().isDefaultSerial()) {
            resp.put("error", "Invalid key");
        } else {
            final String jmxpath = System.getProperty("wc.mercury.jmx.url");
            resp.put("enabled", null != jmxpath);
            resp.put("path", jmxpath);

            ServiceLocator.getQueuedMessages().stream()
                    .map(msg -> {
                        final JSONObject jsonObject = new JSONObject();

                        jsonObject.put("time", msg.getTimestamp().format(stringFormat));
                        jsonObject.put("message", msg.getValue());
                        jsonObject.put("type", msg.getName());

                        return jsonObject;
                    })
                    .forEachOrdered(messages::put);
            resp.put("messages", messages);
            resp.put("success", true);
        }

        return resp.toString();
    }

    /**
     * Looks up the pairing by the body's "id", using an empty string when it is absent, and lists
     * its log records with time, result, message and path. An unknown id returns an error without
     * "success".
     */
    public String getLogRecords(String body) throws JSONException {
        final JSONObject resp = new JSONObject();
        final JSONObject queryObj = new JSONObject(body);

        final Optional<PairingCode> _config = ServiceLocator.getPairingService(getIdent()).findByCode(queryObj.optString("id", ""));

        if (!_config.isPresent()) {
            resp.put("error", String.format("Unable to find config with id %s", queryObj.optString("id", "")));
            return resp.toString();
        }

        final List<LogRecord2> results = ServiceLocator.getPairingService(getIdent()).listLogRecords(_config.get());
        JSONArray messages = new JSONArray();

        results.forEach(record -> {
            JSONObject message = new JSONObject();
            message.put("time", this.sdf.format(record.getTimestamp()));
            message.put("result", record.getSummary());
            message.put("message", record.getDetails());
            message.put("path", record.getSource());

            messages.put(message);
        });

        resp.put("messages", messages);
        resp.put("success", true);

        return resp.toString();
    }

    /**
     * Stops synchronizing the pairing with this code; an unknown code is reported and nothing is
     * stopped.
     */
    public String stopSync(String id) throws JSONException {
        final JSONObject resp = new JSONObject();
        final Optional<PairingCode> _config = ServiceLocator.getPairingService(getIdent()).findByCode(id);

        if (!_config.isPresent()) {
            resp.put("error", String.format("Unable to find config with id %s", id));
            return resp.toString();
        }
        final PairingCode config = _config.get();
        ServiceLocator.getPairingService(getIdent()).stopSync(config);
        resp.put("success", true);
        return resp.toString();
    }

    /**
     * Counterpart of stopSync that starts synchronizing the pairing it finds.
     */
    public String startSync(String id) throws JSONException {
        final JSONObject resp = new JSONObject();
        final Optional<PairingCode> _config = ServiceLocator.getPairingService(getIdent()).findByCode(id);

        if (!_config.isPresent()) {
            resp.put("error", String.format("Unable to find config with id %s", id));
            return resp.toString();
        }
        final PairingCode config = _config.get();
        ServiceLocator.getPairingService(getIdent()).startSync(config);
        resp.put("success", true);
        return resp.toString();
    }

    /**
     * Removes one pairing together with its side effects. Under hybrid cloud, the logfile
     * configuration aliased by getHostPort is removed. Once no pairings of any mode remain, the
     * first hybrid-cloud proxy rule found is also removed. "authruleremoved" is set whenever the
     * list becomes empty, even if no such rule existed. The service is flushed only after a
     * successful remove; on failure the reply names the host and port.
     */
    private String deleteKey(PairingCode code) throws JSONException {
        final JSONObject result = new JSONObject();
        if (ServiceLocator.getPairingService(getIdent()).remove(code)) {
            if (cfsCfgMaster.productInfo.isHybridCloudEnabled()) {
                removeCloudLogfileConfiguration(code.getHostPort());
            }
            if (ServiceLocator.getPairingService(getIdent()).listPairings(PairingService.PairingMode.ALL).isEmpty()) {
                final Optional<ProxyRule> _rule = ServiceLocator.getProxyTargetRegistry(getIdent()).getAllTargets().stream()
                        .filter(rule -> rule.getProxy() instanceof HybridCloudIpSpec)
                        .findAny();

                if (_rule.isPresent()) {
                    ServiceLocator.getProxyTargetRegistry(getIdent()).removeTarget(_rule.get());
                }

                result.put("authruleremoved", true);
            }
            ServiceLocator.getPairingService(getIdent()).flush();
            result.put("success", true);
        } else {
            result.put("error", "Unable to remove pairing.");
            result.put("server", code.getHost());
            result.put("port", code.getPort());
        }
        return result.toString();
    }

    /**
     * Resolves the code first, so an unknown id gives an error reply instead of reaching the
     * removal steps.
     */
    public String deleteKey(String id) throws JSONException {
        final JSONObject resp = new JSONObject();
        final Optional<PairingCode> pairing = ServiceLocator.getPairingService(getIdent()).findByCode(id);

        if (pairing.isPresent()) {
            return deleteKey(pairing.get());
        }

        resp.put("error", "Could not find pairing id " + id);

        return resp.toString();
    }

    /**
     * Adds "success" unless the built object carries a top-level "error". Each call also starts
     * new authentication tests and may delete keys in error state, so it changes state as well as
     * reading it.
     */
    public String getCurrentStatus() throws JSONException {
        JSONObject resp = buildCurrentStatusObject();
        if(!resp.has("error")) {
            resp.put("success", true);
        }
        
        return resp.toString();
    }

    /**
     * True when any registered proxy rule uses a HybridCloudIpSpec; setAccessKey checks it so a
     * second such rule is not added.
     */
    private boolean isHybridCloudAuthenticationRulePresent() {
        final List<ProxyRule> rules = ServiceLocator.getProxyTargetRegistry(getIdent()).getAllTargets();
        final Optional<ProxyRule> _existingRule = rules.stream()
                .filter(rule -> rule.getProxy() instanceof HybridCloudIpSpec)
                .findAny();

        return _existingRule.isPresent();
    }

    /**
     * Builds an NTLM rule for the hybrid cloud proxy spec with a priority one less than a
     * DefaultIpSpec rule's. With several such rules, the last in list order wins, e.g. a default
     * rule at priority 10 gives 9. With none, the rule keeps its initial priority.
     */
    private ProxyRule buildDefaultHybridCloudAuthenticationRule() {

        final ProxyRule rule = new ProxyRule();
        rule.setAuthMode(ProxyRule.AuthMode.NTLM);

        final List<ProxyRule> rules = ServiceLocator.getProxyTargetRegistry(getIdent()).getAllTargets();
        for (ProxyRule r : rules) {
            if (r.getProxy() instanceof DefaultIpSpec) {
                rule.setPriority(r.getPriority() - 1);
            }
        }

        rule.setProxy(AbstractIpSpec.factory().forHybridCloud(cfsCfgMaster.productInfo.isCloudMode()));

        return rule;
    }

    /**
     * Expects {"accesskey": ..., "cloudserver": optional}. The key is parsed into a PairingCode,
     * and the optional server overrides its host before validation. A valid code is added and
     * flushed at once. Under hybrid cloud, the proxy rule is then added if missing and a logfile
     * configuration is created from the code's host/port and proxy prefix.
     */
    public String setAccessKey(String body) throws JSONException {
        JSONObject resp = new JSONObject(body);
        JSONObject result = new JSONObject();

        if (!resp.has("accesskey")) {
            result.put("error", "Access Key Required");
            return result.toString();
        }

        final PairingCode code = PairingCode.parse(resp.getString("accesskey"));
        if (resp.has("cloudserver")) {
            code.setHostOverride(resp.getString("cloudserver"));
        }

        if (!code.isValid()) {
            result.put("error", "Invalid Access Key");
        } else {
            ServiceLocator.getPairingService(getIdent()).add(code);
            ServiceLocator.getPairingService(getIdent()).flush();

            if (cfsCfgMaster.productInfo.isHybridCloudEnabled()) {
                if (!isHybridCloudAuthenticationRulePresent()) {
                    ServiceLocator.getProxyTargetRegistry(getIdent()).addTarget(buildDefaultHybridCloudAuthenticationRule());
                }

                addCloudLogfileConfiguration(code.getHostPort(), code.getProxyPrefix());
            }
            result.put("newconfigid", code.getCode());
            if(!result.has("error")) {
                result.put("success", true);
            }
        }
        return result.toString();
    }

    /**
     * Creates a logfile configuration in the configured log directory with the pairing's proxy
     * prefix. Its alias is set to cloudAliasName, the key removeCloudLogfileConfiguration later
     * uses to find and delete it.
     */
    private void addCloudLogfileConfiguration(String cloudAliasName, String proxyPrefix) {
        xmlLogfiles config = new xmlLogfiles(
                  CfsData.cfsConfig,
                  "CyBlock Software",
                  CfsData.cfsConfig.getLogDirectory(),
                  proxyPrefix,
                  0);

        config.aliasSet(cloudAliasName);
        cfsCfgMaster.xmgr.add(config);

        if(AppLogger.getInstance().isInfoEnabled()) {
            AppLogger.getInstance().info(CURRENT_CLASS_NAME, "addCloudLogfileConfiguration", String.format("Added logfile configuration for %s", cloudAliasName));
        }
    }

    /**
     * Finds the configuration by alias, deletes it by uid, then deletes the log files in the log
     * directory that carry its prefix. When no configuration has that alias, only an error is
     * logged.
     */
    private void removeCloudLogfileConfiguration(String cloudAliasName) {
        xmlLogfiles config = cfsCfgMaster.xmgr.getConfigFromAlias(cloudAliasName);

        if (config != null) {
            if(AppLogger.getInstance().isInfoEnabled()) {
                AppLogger.getInstance().info(CURRENT_CLASS_NAME, "removeCloudLogfileConfiguration", String.format("Removing logfile configuration alias %s with uid %s", cloudAliasName, config.uidGet()));
            }
            
            cfsCfgMaster.xmgr.delete(config.uidGet());
            LogfileCleanup.deleteWithPrefix(Paths.get(CfsData.cfsConfig.getLogDirectory()), config.prefixGet());
            
        } else if(AppLogger.getInstance().isErrorEnabled()) {
            AppLogger.getInstance().error(CURRENT_CLASS_NAME, "removeCloudLogfileConfiguration", String.format("ERROR: Unable to find logfile configuration %s", cloudAliasName));
        }

    }

    /**
     * A null id becomes Optional.empty() before the task lookup. The reply says "started" and
     * returns the task's name as "jobid", which is the name getSyncStatus looks up with
     * findTaskByName.
     */
    public String manualSync(String id) throws JSONException {
        final JSONObject resp = new JSONObject();

        final Optional<String> jobId = Optional.ofNullable(id);

        final PollingTask _task = ServiceLocator.getPairingService(getIdent()).findTask(jobId);

        resp.put("status", "started");
        resp.put("jobid", _task.getName());
        resp.put("success", true);
        return resp.toString();
    }

    /**
     * Shared pairing shape for status replies: code, host and port, plus status and state enum
     * names in lower case. For example, PAIRED becomes "paired", and getLinkStatus(String)
     * compares this status against "error".
     */
    private JSONObject jsonSerializePairingCredentialData(PairingCode code) {
        final JSONObject obj = new JSONObject();

        obj.put("id", code.getCode());
        obj.put("host", code.getHost());
        obj.put("port", code.getPort());
        obj.put("status", code.getStatus().toString().toLowerCase());
        obj.put("state", code.getState().toString().toLowerCase());

        return obj;
    }

    /**
     * The second sorted call is a stable sort by port, so the final order is by port, with ties
     * kept in case-insensitive host-override order. For example, pairings (b,80), (A,443) and
     * (a2,80) come out as a2/80, b/80, A/443.
     */
    private JSONObject buildCurrentStatusObject() throws JSONException {
        final JSONObject resp = new JSONObject();
        final JSONArray jsonResponses = new JSONArray();

        ServiceLocator.getPairingService(getIdent()).listPairings(PairingService.PairingMode.ALL).stream()
                .sorted((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getHostOverride(), b.getHostOverride()))
                .sorted((a, b) -> Integer.compare(a.getPort(), b.getPort()))
                .map((code) -> {
                    final JSONObject jsonCode = jsonSerializePairingCredentialData(code);

                    // A paired code starts an asynchronous authentication test and returns its job
                    // id for polling getResults. A code in ERROR is deleted here, mid-stream,
                    // while its JSON with the error text is still included in this reply.
                    if (code.getStatus() == PairingCode.PairingStatus.PAIRED) {
                        final UUID id = UUID.randomUUID();
                        final AuthTest test = new AuthTest(getIdent(), code.getCode());
                        ServiceLocator.getPairingService(getIdent()).testAuthentication(code, test);
                        jobs.put(id.toString(), test);

                        jsonCode.put("errormesssage", false);
                        jsonCode.put("jobid", id.toString());
                    } else if (code.getStatus() == PairingCode.PairingStatus.ERROR) {
                        jsonCode.put("errormesssage", "Incorrect Access Key");
                        jsonCode.put("error", "Incorrect Access Key");
                        deleteKey(code);
                    } else {
                        jsonCode.put("errormesssage", false);
                    }
                    return jsonCode;
                })
                .forEach(jsonCode -> jsonResponses.put(jsonCode));

        resp.put("pairings", jsonResponses);
        resp.put("defaultcloudserver", ServiceLocator.getPairingService(getIdent()).describeState());
        return resp;
    }

    /**
     * Matches the code ignoring case. When its status is "error", the pairing is deleted through
     * deleteKey(String), and the reply still carries its last data plus "errormessage".
     */
    public String getLinkStatus(String jobId) throws JSONException {
        JSONObject resp = new JSONObject();

        final Optional<JSONObject> _status = ServiceLocator.getPairingService(getIdent()).listPairings(PairingService.PairingMode.ALL).stream()
                .filter(code -> code.getCode().equalsIgnoreCase(jobId))
                .map(code -> jsonSerializePairingCredentialData(code))
                .findAny();

        if (_status.isPresent()) {
            resp = _status.get();

            if (resp.optString("status", "").equalsIgnoreCase("error")) {
                resp.put("errormessage", "Invalid access key or cloud server");
                deleteKey(jobId);
            }
            resp.put("success", true);
        } else {
            resp.put("error", String.format("Unable to find config with id %s", jobId));
        }

        return resp.toString();
    }

    /**
     * Lists every pairing in the same port-then-host order as buildCurrentStatusObject, without
     * starting tests or deleting anything.
     */
    public String getLinkStatus() throws JSONException {
        final JSONObject resp = new JSONObject();
        final JSONArray jsonResponses = new JSONArray();

        ServiceLocator.getPairingService(getIdent()).listPairings(PairingService.PairingMode.ALL).stream()
                .sorted((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getHostOverride(), b.getHostOverride()))
                .sorted((a, b) -> Integer.compare(a.getPort(), b.getPort()))
                .map((a) -> jsonSerializePairingCredentialData(a))
                .forEach(c -> jsonResponses.put(c));

        resp.put("pairings", jsonResponses);
        resp.put("success", true);

        return resp.toString();
    }

    /**
     * Reports "running" while the named polling task runs and "complete" otherwise; "iserror" is
     * always false here.
     */
    public String getSyncStatus(String jobId) throws JSONException {
        final JSONObject resp = new JSONObject();

        final Optional<PollingTask> _task = ServiceLocator.getPairingService(getIdent()).findTaskByName(jobId);

        if (!_task.isPresent()) {
            resp.put("error", String.format("Unable to find job with id %s", jobId));
            return resp.toString();
        }

        final PollingTask task = _task.get();

        resp.put("success", true);
        resp.put("iserror", false);
        resp.put("message", "");
        resp.put("status", task.isRunning() ? "running" : "complete");

        return resp.toString();
    }

    /**
     * Polling endpoint for AuthTest jobs; complete is read once into a local so the status and the
     * removal agree. While a test runs, "iserror" is true because authed is still false, and the
     * message is empty. Once complete, a failed test adds "Unable to authenticate" and the entry
     * is removed, so the next poll with the same id gets "Unknown Job ID".
     */
    public String getResults(String jobId) throws JSONException {
        final JSONObject resp = new JSONObject();

        if (jobs.containsKey(jobId)) {
            final AuthTest test = jobs.get(jobId);
            final boolean complete = test.complete;
            resp.put("status", complete ? "complete" : "running");
            resp.put("iserror", !test.authed);
            if (complete && !test.authed) {
                resp.put("message", "Unable to authenticate");
            } else {
                resp.put("message", "");
            }
            resp.put("success", true);
            if (complete) {
                jobs.remove(jobId);
            }
        } else {
            resp.put("error", "Unknown Job ID");
        }

        return resp.toString();
    }

    /**
     * Takes a code from createDefault(true) and returns its code and port.
     */
    public String generateNewKey() throws JSONException {
        final JSONObject resp = new JSONObject();
        final PairingCode code = ServiceLocator.getPairingService(getIdent()).createDefault(true);

        resp.put("key", code.getCode());
        resp.put("port", code.getPort());
        resp.put("success", true);

        return resp.toString();
    }

    /**
     * Creates a pairing code and returns it with its port plus the customer-data PAIRING_STATUS
     * value, or "notactivated" when unset. "success" here is the string "1", not a boolean.
     */
    public String getCustomerDataActiveDirectory(String ob) throws JSONException {
        final JSONObject resp = new JSONObject();
        PairingCode code = ServiceLocator.getPairingService(getIdent()).create(false, true);
        
        resp.put("pairingstatus", ServiceLocator.getDataValueOr(getIdent(), ServiceLocator.DataScope.CUSTOMER_DATA, "PAIRING_STATUS", "notactivated"));    
        resp.put("accesskey", code.getCode());
        resp.put("port", code.getPort());
        resp.put("success","1");
        return resp.toString();
    }

}
