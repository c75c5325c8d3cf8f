/*
 * Maps web log records to MetricLogRecord entries for an event listener. fromLogEntry copies a
 * WebLogRecord field by field, takes request and referer domains from their URLs and a
 * blocked-content flag from the block status, then passes the record to accept. The other default
 * methods only forward to resolveValue, findRecord, setIdentity, setTarget and isActive.
 */
package unnamed;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

public interface TransactionMapper extends EventListener2 {

	/**
	 * Copies a web log entry into a new MetricLogRecord and hands it to accept. The identity and
	 * the tag (the source the real-time monitor filters on) are always "LOCAL".
	 */
	default void fromLogEntry(WebLogRecord logRecord) {
		MetricLogRecord transactionRecord = new MetricLogRecord();
		transactionRecord.setDateTime(logRecord.getTimestamp());
		transactionRecord.getInfo().setIdentityKey("LOCAL");
		transactionRecord.getInfo().setTag("LOCAL");
		transactionRecord.getUserInfo().setIp(logRecord.getClientIp());
		// The auth info and its authentication type are both dereferenced, so neither may be null;
		// the type is stored by its name().
		transactionRecord.getUserInfo().setUsername(logRecord.getAuthInfo().getUsername());
		transactionRecord.getUserInfo().setAuthentication(logRecord.getAuthInfo().getAuthenticationType().name());
		transactionRecord.getBandwidth().setClientBytesIn(logRecord.getClientBytesRead());
		transactionRecord.getBandwidth().setClientBytesOut(logRecord.getClientBytesWritten());
		// Without proxy traffic, the server byte counts and both IPs keep the new record's
		// defaults.
		if (logRecord.getProxyTraffic() != null) {
			// Proxy traffic may be missing
			transactionRecord.getBandwidth().setOutboundIp(logRecord.getProxyTraffic().getOutboundIp());
			transactionRecord.getBandwidth().setInboundIp(logRecord.getProxyTraffic().getInboundIp());
			transactionRecord.getBandwidth().setServerBytesIn(logRecord.getProxyTraffic().getServerBytesRead());
			transactionRecord.getBandwidth().setServerBytesOut(logRecord.getProxyTraffic().getServerBytesWritten());
		}
		transactionRecord.getRequest().setUrl(logRecord.getUrl());
		try {
			URL url = new URL(logRecord.getUrl());
			transactionRecord.getRequest().setDomain(url.getHost());
		} catch (MalformedURLException e) {
			transactionRecord.getRequest().setDomain("-");
		}
		transactionRecord.getRequest().setUseragent(logRecord.getUserAgent());
		transactionRecord.getRequest().setReferer(logRecord.getReferer());
		// A null or empty referer leaves the referer domain unset; a malformed one gives "-", as
		// the request URL does.
		if (logRecord.getReferer() != null && !logRecord.getReferer().isEmpty()) {
			// Referer isn't always set
			try {
				URL url = new URL(logRecord.getReferer());
				transactionRecord.getRequest().setRefererDomain(url.getHost());
			} catch (MalformedURLException e) {
				transactionRecord.getRequest().setRefererDomain("-");
			}
		}
		transactionRecord.getRequest().setBytes(logRecord.getBytes());
		transactionRecord.getRequest().setResultCode(logRecord.getResultCode());
		transactionRecord.getRequest().setContentType(logRecord.getContentType());
		transactionRecord.getRequest().setInterfaceUrl(logRecord.isInterfaceHit());
		transactionRecord.getMetrics().setCategory(logRecord.getCategory());
		transactionRecord.getMetrics().setSupplementalCategory(logRecord.getSupplementalCategory());
		if (logRecord.getAppSite() != null && !logRecord.getAppSite().isEmpty()) {
			// App site isn't always set
			transactionRecord.getMetrics().setAppSite(logRecord.getAppSite());
		}
		transactionRecord.getMetrics().setClassification(logRecord.getClassification());
		transactionRecord.getMetrics().setVisit(logRecord.isVisit());
		transactionRecord.getMetrics().setBlocked(logRecord.isBlocked());
		// Only block status -1 or -2 counts as blocked content, and any other value, such as 0,
		// gives false. The blocked flag itself comes separately from isBlocked.
		int blockStatus = logRecord.getBlockStatus();
		transactionRecord.getMetrics().setBlockedContent(blockStatus == -1 || blockStatus == -2);
		transactionRecord.getInfo().setProxyPort(logRecord.getProxyPort());

		accept(transactionRecord);
	}
	String resolveValue(Optional<String> value);
	RecordFilter findRecord(String identity);

	void setTarget(String identity);
	void setIdentity(String identity);

	boolean isActive();

	// The real-time monitor names its sessions' steps in other forms.
	default String createSession(Optional<String> value) { return resolveValue(value); }

	/**
	 * Optional.ofNullable turns a null id into an empty Optional for resolveValue instead of
	 * throwing.
	 */
	default String newSession(String id) { return resolveValue(Optional.ofNullable(id)); }

	default RecordFilter getSession(String identity) { return findRecord(identity); }

	/**
	 * startSession and touchSession both call setIdentity; stopSession and removeSession both call
	 * setTarget.
	 */
	default void startSession(String identity) { setIdentity(identity); }

	default void touchSession(String identity) { setIdentity(identity); }

	default void stopSession(String identity) { setTarget(identity); }

	default void removeSession(String identity) { setTarget(identity); }

	default boolean isEnabled() { return isActive(); }
}
