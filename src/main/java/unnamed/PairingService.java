package unnamed;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;

public interface PairingService {
	public enum PairingMode {
		ALL,
		HYBRID,
		ARRAY
	}
	/**
	 * errorCaught does nothing, so subclasses override only the callbacks they need.
	 */
	public static abstract class ErrorAdapter implements ErrorListener {

		public void errorCaught(Exception e) {
		}

	}

	/**
	 * Values for describeState. Callers compare these strings, so their text must stay fixed.
	 */
	public static final String READY = "ready";
	public static final String NOT_ACTIVATED = "notactivated";
	public static final String STATE_ERROR = "error";

	void stop();

	void start3();

	void reload();

	void flush();

	String describeState();

	/**
	 * createDefault takes only autostart, while this method also takes configuredForcibly.
	 */
	PairingCode create(boolean configuredForcibly, boolean autostart);

	PairingCode createDefault(boolean autostart);

	/**
	 * Returns an empty Optional instead of null when nothing matches.
	 */
	Optional<PairingCode> findByCode(String pairingCode);

	Optional<PairingCode> findByHost(String host);

	List<PairingCode> listPairings(PairingMode mode);

	ResultHolder register(String host, int port, String pairingCode);

	ResultHolder pause(PairingCode code);

	ResultHolder resume(PairingCode code);

	ResultHolder failWith(PairingCode code, ErrorAdapter errorAdapter);

	ResultHolder handleTransfer(PairingCode pairing, RtmSessionTransferMessages.RtmSessionTransferMessage message);

	/**
	 * The methods below take an Optional pairing code, so callers may pass an empty one.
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

	public ResultHolder submitChart(PairingCode code, Map<String, String> endpoint, ChartTransfers.ChartCallback chartCallback);

	public DashboardChartTransfers.DashboardChartCallback submitDashboard(PairingCode network, RestRequest payload);

	void logRecord(LogRecord2 timestamp);

	List<LogRecord2> recordsFor(PairingCode instance);

	void clearRecords(PairingCode instance);

	boolean isRecorded(PairingCode suffix);

	void clearAll();

	void unregister(PairingCode code);

	void forget(PairingCode code);

	/**
	 * Takes an Optional name and returns the task directly, not an Optional like findTaskByName.
	 */
	PollingTask findTask(Optional<String> value);

	// this looks up by a PollingTask name rather than an existing PollingTask
	// instance
	Optional<PollingTask> findTaskByName(String taskName);

    boolean isRegistered(PairingCode pairingCode);
	
}
