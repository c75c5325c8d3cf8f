/*
 * Contract for managing pairings as PairingCode objects. It covers creating and finding codes,
 * registering, activating and testing them, and a set of operations that each take an Optional
 * PairingCode and return a ResultHolder. It also sends messages and chart requests, keeps response
 * log records, and finds polling tasks. All behavior lives in the abstract methods. Every default
 * method at the end passes its arguments unchanged to one of them, so several names can share one
 * implementation. ErrorAdapter lets a listener override only errorCaught.
 */
package unnamed;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;

public interface PairingService {
	/**
	 * Selector passed to listPairings; what each mode includes is left to the implementation.
	 */
	public enum PairingMode {
		ALL,
		HYBRID,
		ARRAY
	}
	/**
	 * The empty errorCaught drops exceptions unless a subclass overrides it. The class is
	 * abstract, so even a listener with no overrides needs an anonymous subclass.
	 */
	public static abstract class ErrorAdapter implements ErrorListener {

		public void errorCaught(Exception e) {
		}

	}

	/**
	 * Shared string values for pairing state; no method in this interface takes or returns them
	 * directly.
	 */
	public static final String READY = "ready";
	public static final String NOT_ACTIVATED = "notactivated";
	public static final String STATE_ERROR = "error";

	void start();

	void shutdown();

	void reload();

	void flush();

	String describeState();

	PairingCode create(boolean configuredForcibly, boolean autostart);

	PairingCode createDefault(boolean autostart);

	/**
	 * Lookups by code text or by host return an Optional to show that nothing matched.
	 */
	Optional<PairingCode> findByCode(String pairingCode);

	Optional<PairingCode> findByHost(String host);

	List<PairingCode> listPairings(PairingMode mode);

	ResultHolder register(String host, int port, String pairingCode);

	ResultHolder activateAndNotify(PairingCode code);

	ResultHolder activate(PairingCode code);

	ResultHolder testAuthentication(PairingCode code, ErrorAdapter errorAdapter);

	ResultHolder sendCustomMessage(PairingCode pairing, RtmSessionTransferMessages.RtmSessionTransferMessage message);

	/**
	 * These operations accept Optional.empty(); what each does without a pairing is up to the
	 * implementation.
	 */
	public ResultHolder markError(Optional<PairingCode> pairingCode);

	public ResultHolder sync(Optional<PairingCode> pairingCode);

	public ResultHolder applyConfig(Optional<PairingCode> pairingCode, JSONObject configData);

	public ResultHolder startPairing(Optional<PairingCode> pairingCode);

	public ResultHolder stopPairing(Optional<PairingCode> pairingCode);

	public ResultHolder pausePairing(Optional<PairingCode> pairingCode);

	public ResultHolder resumePairing(Optional<PairingCode> pairingCode);

	public ResultHolder retryPairing(Optional<PairingCode> pairingCode);

	public ResultHolder cancelPairing(Optional<PairingCode> pairingCode);

	public ResultHolder verify(Optional<PairingCode> pairingCode);

	public ResultHolder sendChartRequest(PairingCode code, Map<String, String> endpoint, ChartTransfers.ChartCallback chartCallback);

	public DashboardChartTransfers.DashboardChartCallback sendAndAwait(PairingCode network, RestRequest payload);

	void recordResponse(LogRecord2 timestamp);

	List<LogRecord2> listLogRecords(PairingCode instance);

	void add(PairingCode instance);

	boolean remove(PairingCode suffix);

	void clearAll();

	void stopSync(PairingCode code);

	void startSync(PairingCode code);

	/**
	 * Takes an Optional name and returns the task itself, while findTaskByName wraps its result in
	 * an Optional.
	 */
	PollingTask findTask(Optional<String> value);

	// this looks up by a PollingTask name rather than an existing PollingTask
	// instance
	Optional<PollingTask> findTaskByName(String taskName);

    boolean isPairingReady(PairingCode pairingCode);

	// The callers name the pushes to the paired servers after what they changed.
	default PairingCode getPairingCode(boolean configuredForcibly, boolean autostart) { return create(configuredForcibly, autostart); }
	/**
	 * find and getPairingCode above are alternate names for createDefault and create, passing the
	 * flags unchanged.
	 */
	default PairingCode find(boolean autostart) { return createDefault(autostart); }
	/**
	 * This overload takes an Optional and goes to pausePairing. The no-argument reload above is a
	 * separate abstract method.
	 */
	default ResultHolder reload(Optional<PairingCode> pairingCode) { return pausePairing(pairingCode); }
	/**
	 * setFilter shares sync's behavior; pushRoles and send both pass configData to applyConfig
	 * untouched.
	 */
	default ResultHolder setFilter(Optional<PairingCode> pairingCode) { return sync(pairingCode); }
	default ResultHolder pushRoles(Optional<PairingCode> pairingCode, JSONObject configData) { return applyConfig(pairingCode, configData); }
	default ResultHolder send(Optional<PairingCode> pairingCode, JSONObject configData) { return applyConfig(pairingCode, configData); }
	/**
	 * refreshSearchTerms reaches retryPairing.
	 */
	default ResultHolder refreshSearchTerms(Optional<PairingCode> pairingCode) { return retryPairing(pairingCode); }
	// policies, block pages and custom categories go together
	default ResultHolder refreshPolicies(Optional<PairingCode> pairingCode) { return startPairing(pairingCode); }
	/**
	 * refreshPolicies, refreshPolicyCache and setArrayRole all reach startPairing, so a change
	 * there affects all three.
	 */
	default ResultHolder refreshPolicyCache(Optional<PairingCode> pairingCode) { return startPairing(pairingCode); }
	default ResultHolder setArrayRole(Optional<PairingCode> pairingCode) { return startPairing(pairingCode); }
	/**
	 * This method and the next two share stopPairing; the three after them share resumePairing.
	 */
	default ResultHolder refreshTimeframes(Optional<PairingCode> pairingCode) { return stopPairing(pairingCode); }
	default ResultHolder refreshOverrides(Optional<PairingCode> pairingCode) { return stopPairing(pairingCode); }
	default ResultHolder setHybridRole(Optional<PairingCode> pairingCode) { return stopPairing(pairingCode); }
	default ResultHolder refreshCategories(Optional<PairingCode> pairingCode) { return resumePairing(pairingCode); }
	default ResultHolder refreshDefaults(Optional<PairingCode> pairingCode) { return resumePairing(pairingCode); }
	default ResultHolder setCloudRole(Optional<PairingCode> pairingCode) { return resumePairing(pairingCode); }
	// groups and ids, then the database sync
	default ResultHolder setPrimaryCache(Optional<PairingCode> pairingCode) { return markError(pairingCode); }
	/**
	 * setPrimaryCache and the next three share markError; the four after them share verify.
	 */
	default ResultHolder setCachedRoles(Optional<PairingCode> pairingCode) { return markError(pairingCode); }
	default ResultHolder clearRoles(Optional<PairingCode> pairingCode) { return markError(pairingCode); }
	default ResultHolder setRoles(Optional<PairingCode> pairingCode) { return markError(pairingCode); }
	default ResultHolder setSecondaryCache(Optional<PairingCode> pairingCode) { return verify(pairingCode); }
	default ResultHolder setCachedMembers(Optional<PairingCode> pairingCode) { return verify(pairingCode); }
	default ResultHolder clearRoleAssignments(Optional<PairingCode> pairingCode) { return verify(pairingCode); }
	default ResultHolder setGaiRoles(Optional<PairingCode> pairingCode) { return verify(pairingCode); }
	// a full sync pushes every part
	default ResultHolder syncPart1(Optional<PairingCode> pairingCode) { return markError(pairingCode); }
	/**
	 * syncPart1 to syncPart9 reach nine different operations. Together they cover every
	 * Optional-taking operation except applyConfig, which also needs configData. Nothing here runs
	 * the parts as a group, so a caller must call each one in the order it wants.
	 */
	default ResultHolder syncPart2(Optional<PairingCode> pairingCode) { return sync(pairingCode); }
	default ResultHolder syncPart3(Optional<PairingCode> pairingCode) { return startPairing(pairingCode); }
	default ResultHolder syncPart4(Optional<PairingCode> pairingCode) { return stopPairing(pairingCode); }
	default ResultHolder syncPart5(Optional<PairingCode> pairingCode) { return pausePairing(pairingCode); }
	default ResultHolder syncPart6(Optional<PairingCode> pairingCode) { return resumePairing(pairingCode); }
	default ResultHolder syncPart7(Optional<PairingCode> pairingCode) { return retryPairing(pairingCode); }
	default ResultHolder syncPart8(Optional<PairingCode> pairingCode) { return cancelPairing(pairingCode); }
	default ResultHolder syncPart9(Optional<PairingCode> pairingCode) { return verify(pairingCode); }
}
