/*
 * Turns FortiGate log field maps into FortigateWebRecord objects and pairs records of the same
 * session, so that an emitted record carries the byte difference to its successor. parse fills a
 * record and hands it to processRecord, which keys open sessions by session id, IP address and
 * source port in the sessions map, while closedSessions remembers keys that have ended. The caller
 * has to call getPartialRecords regularly. With finalize set, it drains every open session;
 * otherwise, after 2,000 parsed records, it evicts sessions that are old relative to the last
 * parsed timestamp and then lets throttleSession adjust the timeout. Counters feed a debug
 * summary.
 */
package unnamed;

import static wc.reporter.parsers.configuration.tokens.BaseToken.TokenKey.BYTES;
import static wc.reporter.parsers.configuration.tokens.BaseToken.TokenKey.CATEGORY;
import static wc.reporter.parsers.configuration.tokens.BaseToken.TokenKey.PORT;
import static wc.reporter.parsers.configuration.tokens.BaseToken.TokenKey.RESULTCODE;
import static wc.reporter.parsers.configuration.tokens.BaseToken.TokenKey.SRCPORT;
import static wc.reporter.parsers.configuration.tokens.BaseToken.TokenKey.URL;

import java.text.ParseException;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import wc.reporter.parsers.configuration.tokens.BaseToken;
import wc.reporter.parsers.records.FortigateWebRecord;

/**
 * Parses logs specific to the fortigate logs.
 *
 * @see FortigateWebRecord
 */
public class FortiGateWebRecordGenerator implements RecordGenerator {
	private final static String GENERATOR_NAME = "FortiGateWebRecordGenerator";
	/**
	 * The eight %d placeholders are filled in this order by the fields passed in
	 * getPartialRecords.
	 */
	private final static String FINAL_STATS_FORMAT = "Final Stats:\n\tMax Session Size: %d\n\tTraffic End: %d\n\tPacket End: %d\n\tUrl End: %d\n\tSkip Packet: %d\n\tMissed Session Data: %d\n\tMore Traffic Data: %d\n\tMissing Web Data: %d";

	private final Function<String, String> stringMapper;
	private final Function<String, Optional<ZonedDateTime>> timestampParser;
	private final Function<String, BaseToken.Outcome> resultCodeParser;

	private final Map<String, FortigateWebRecord> sessions = new HashMap<>();
	private final HashSet<String> closedSessions = new HashSet<>();
	/**
	 * Timestamp of the most recently parsed record; eviction measures session age against it
	 * rather than against the wall clock.
	 */
	private ZonedDateTime lastDatetime;
	/**
	 * Counts records parsed since the last eviction pass and is reset to 0 when that pass runs.
	 */
	private int recordCount = 0;

	/**
	 * Largest sessions map size seen at the start of any parse call, reported in the final stats.
	 */
	private int maxSessionSize = 0;

	/**
	 * When true, a non-traffic record for an unknown, never-closed key is returned at once instead
	 * of being held in sessions.
	 */
	private boolean emitUnmatched = false;

	/**
	 * Outcome counters of processRecord; they appear only in the final debug summary and never
	 * steer control flow.
	 */
	private long trafficEnd = 0;
	private long packetEnd = 0;
	private long urlEnd = 0;
	private long skipPacket = 0;
	private long missedSessionData = 0;
	private long moreTrafficData = 0;
	private long missingWebData = 0;

	// session timeout in minutes
	private volatile int sessionTimeoutMinutes = 90;

	/**
	 * Creates an instance with string mapper, timestamp parser, and result code parser
	 *
	 * @param stringMapper     string mapper
	 * @param timestampParser  timestamp parser
	 * @param resultCodeParser result code parser
	 * @param emitUnmatched    output Unmatched sessions
	 */
	public FortiGateWebRecordGenerator(
			final Function<String, String> stringMapper,
			final Function<String, Optional<ZonedDateTime>> timestampParser,
			final Function<String, BaseToken.Outcome> resultCodeParser, boolean emitUnmatched) {
		this.stringMapper = stringMapper;
		this.timestampParser = timestampParser;
		this.resultCodeParser = resultCodeParser;
		this.emitUnmatched = emitUnmatched;
	}

	@Override
	public LogEntry parse(final Map<String, String> params)
			throws ParseException, IllegalArgumentException {
		recordCount++;
		// Sampled before this record is processed, so growth caused by the current record is seen
		// on the next call.
		maxSessionSize = Math.max(maxSessionSize, sessions.size());
		FortigateWebRecord record = new FortigateWebRecord();
		// populate the base properties
		RecordGeneratorFactory.populateFortigateBaseRecord(record, params, stringMapper, timestampParser);
		// category
		record.setCategory(params.get(CATEGORY.getKey()));
		// sourceport
		String sourcePort = params.get(SRCPORT.getKey());
		// Only a value whose first character is a digit is parsed; otherwise the source port keeps
		// its default, which still becomes part of the session key. A value such as "12a" reaches
		// parseInt and throws NumberFormatException, an IllegalArgumentException.
		if (sourcePort != null && !sourcePort.isEmpty()) {
			char firstChar = sourcePort.charAt(0);
			if ((firstChar >= '0') && (firstChar <= '9')) {
				record.setSourceport(Integer.parseInt(sourcePort));
			}
		}
		// url
		String url = params.get(URL.getKey());
		if (url != null) {
			String lowerUrl = url.toLowerCase(Locale.getDefault());
			// A URL without an http or https prefix gets the prefix found by port value in
			// PORT_SCHEMES, or an empty one if the port is not listed. With no port field at all,
			// the URL stays unset.
			if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
				if (params.containsKey(PORT.getKey())) {
					record.setUrl(RecordGeneratorFactory.PORT_SCHEMES.getOrDefault(params.get(PORT.getKey()), "") + url);
				}
			} else {
				record.setUrl(url);
			}
		}
		// resultcode
		String resultCode = params.get(RESULTCODE.getKey());
		record.setResultcode(resultCode);
		record.setResult(resultCodeParser.apply(resultCode));
		// hostname
		record.setDomain(params.get("hostname"));
		// bytes
		Long bytes = RecordGeneratorFactory.parseBytesValue(params.get(BYTES.getKey()));
		if (null != bytes) {
			record.setRcvdbytes(bytes);
		}

		// Updated even when processRecord returns null, so eviction age follows the latest input.
		this.lastDatetime = record.getDatetime();
		return processRecord(record);
	}

	private LogEntry processRecord(FortigateWebRecord record) {
		final String key = String.format("%s-%s-%d", record.getSessionid(), record.getIpAddress(), record.getSourceport());
		final boolean isTrafficRecord = "traffic".equalsIgnoreCase(record.getType());
		// check if the session already exists
		FortigateWebRecord value = sessions.get(key);
		// An existing entry is the earlier record of this session. It is completed and returned
		// with rcvdbytes rewritten to the new count minus the stored count; for example, stored
		// 1000 and new 1500 give 500.
		if (value != null) {
			// fix the received bytes
			if (isTrafficRecord) { // traffic
				// received bytes = record.getRcvdbytes - value.getRcvdbytes
				value.setRcvdbytes(record.getRcvdbytes() - value.getRcvdbytes());
				// A traffic record ends the session: the key moves to closedSessions and the
				// traffic record itself is not returned.
				sessions.remove(key);
				closedSessions.add(key);
				trafficEnd++;
				return value;
			} else if ((value.getUrl() != null) && (value.getUrl().equalsIgnoreCase(record.getUrl()))) {  //packetcapture
				// The same URL with the same byte count adds nothing, so the new record is dropped
				// and the stored one keeps waiting.
				if (value.getRcvdbytes().longValue() == record.getRcvdbytes().longValue()) {
					// skip record
					skipPacket++;
					return null;
				} else {
					value.setRcvdbytes(record.getRcvdbytes() - value.getRcvdbytes());
					// replace record in the map with the new one
					sessions.put(key, record);
					packetEnd++;
					return value;
				}
			} else {
				// url doesn't match
				value.setRcvdbytes(record.getRcvdbytes() - value.getRcvdbytes());
				sessions.put(key, record);
				urlEnd++;
				return value;
			}
		} else { // New session
			// Keys in closedSessions are never reopened; later records for them are only counted
			// and dropped.
			if (closedSessions.contains(key)) {
				if (!isTrafficRecord) {
					missedSessionData++;
				} else {
					moreTrafficData++;
				}
			} else if (isTrafficRecord) {
				// A traffic record with no earlier web record has nothing to pair with and is
				// dropped.
				missingWebData++;
			} else {
				if (emitUnmatched) {
					return record;
				}
				// The first web record of a session is held back, and the call returns null until
				// a later record completes it.
				sessions.put(key, record);
			}
			return null;
		}
	}

	@Override
	public Collection<LogEntry> getPartialRecords(final boolean finalize) {
		// Final drain: open sessions are returned with their own unpaired byte counts, and both
		// collections are emptied so the instance starts fresh.
		if (finalize) {
			if (AppLogger.getInstance().isDebugEnabled()) {
				AppLogger.getInstance().debug(GENERATOR_NAME, "getPartialRecords", String.format(FINAL_STATS_FORMAT, maxSessionSize, trafficEnd, packetEnd, urlEnd, skipPacket, missedSessionData, moreTrafficData, missingWebData));
			}
			// clear sessions map
			List<LogEntry> records = sessions
					.values()
					.stream()
					.map(r -> (LogEntry) r)
					.collect(Collectors.toList());
			sessions.clear();
			closedSessions.clear();
			if (AppLogger.getInstance().isDebugEnabled()) {
				AppLogger.getInstance().debug(GENERATOR_NAME, "getPartialRecords", String.format("Final records size: %d", records.size()));
			}
			return records;
		}
		// we only need to clean up the map once in a while
		if (this.recordCount >= 2_000) {
			// now remove the ones with difference in datetime greater than configured value
			HashSet<String> keysToBeRemoved = new HashSet<>();
			// Evicts sessions whose held record is more than sessionTimeoutMinutes older than
			// lastDatetime. toMinutes truncates, so with the default 90 a record at 10:00 goes
			// once lastDatetime reaches 11:31.
			List<LogEntry> records = sessions.entrySet()
					.stream()
					.filter(e -> Duration.between(e.getValue().getDatetime(), lastDatetime).toMinutes() > sessionTimeoutMinutes)
					.map(e -> {
						keysToBeRemoved.add(e.getKey());
						return e.getValue();
					})
					.collect(Collectors.toList());
			// Removal runs after the stream has finished, because removing from the HashMap while
			// streaming its entries would modify it during iteration.
			keysToBeRemoved.forEach(sessions::remove);
			// Evicted keys are closed, so late records for them are counted as missed instead of
			// starting new sessions.
			closedSessions.addAll(keysToBeRemoved);
			if (AppLogger.getInstance().isDebugEnabled()) {
				AppLogger.getInstance().debug(GENERATOR_NAME, "getPartialRecords", String.format("Removed %d sessions. Sessions map size: %d", keysToBeRemoved.size(), sessions.size()));
			}
			this.recordCount = 0;
			throttleSession();
			return records;
		}
		// Between passes nothing is returned, which keeps the per-call cost low.
		return Collections.EMPTY_LIST;
	}

	private void throttleSession() {
		final int size = sessions.size();
		// The timeout moves in 15-minute steps between 15 and 90: more than 100,000 open sessions
		// shortens it, fewer than 50,000 lengthens it, and sizes in between leave it unchanged.
		if (size > 100_000 && sessionTimeoutMinutes > 15) {
			sessionTimeoutMinutes -= 15;
			if (AppLogger.getInstance().isDebugEnabled()) {
				AppLogger.getInstance().debug(GENERATOR_NAME, "throttleSession", String.format("Session timeout decreased to %d mins. Session map size: %d", sessionTimeoutMinutes, size));
			}
		} else if (size < 50_000 && sessionTimeoutMinutes < 90) {
			sessionTimeoutMinutes += 15;
			if (AppLogger.getInstance().isDebugEnabled()) {
				AppLogger.getInstance().debug(GENERATOR_NAME, "throttleSession", String.format("Session timeout increased to %d mins. Session map size: %d", sessionTimeoutMinutes, size));
			}
		}
	}
}
