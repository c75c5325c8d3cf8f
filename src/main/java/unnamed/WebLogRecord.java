package unnamed;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * One request that went through the proxy (a "hit"), as the browser connection logs it: who asked
 * for what, how it was answered and how many bytes went each way. Hit listeners, the log writers
 * and the metric import read it.
 */
public class WebLogRecord {

	/**
	 * What the proxy did with the request.
	 */
	public enum Action {
		PERMITTED, INSPECTED, BLOCKED;

		public boolean isPermitted() {
			return this != BLOCKED;
		}

		public boolean isInspected() {
			return this == INSPECTED;
		}

		public boolean isBlocked() {
			return this == BLOCKED;
		}
	}

	/**
	 * The proxy side of the transfer: the interfaces used and the bytes read from and written to
	 * the server.
	 */
	public static final class ProxyTraffic {
		private final String outboundIp;
		private final String inboundIp;
		private final long serverBytesRead;
		private final long serverBytesWritten;

		private ProxyTraffic(String outboundIp, String inboundIp, long serverBytesRead, long serverBytesWritten) {
			this.outboundIp = outboundIp;
			this.inboundIp = inboundIp;
			this.serverBytesRead = serverBytesRead;
			this.serverBytesWritten = serverBytesWritten;
		}

		public String getOutboundIp() {
			return outboundIp;
		}

		public String getInboundIp() {
			return inboundIp;
		}

		public long getServerBytesRead() {
			return serverBytesRead;
		}

		public long getServerBytesWritten() {
			return serverBytesWritten;
		}
	}

	private static final DateTimeFormatter CLF_DATE = DateTimeFormatter.ofPattern("'['dd/MMM/yyyy:HH:mm:ss", Locale.ENGLISH)
			.withZone(ZoneOffset.UTC);

	private SessionData authInfo;
	private String authenticationId;
	private long timestamp;
	private int categoryIndex;
	private String method;
	private String protocol;
	private String fullUrl;
	private long bytes;
	private String statusCode;
	private String contentType;
	private String responseCode;
	private boolean destinationInterface;
	private String userAgent;
	private String referer;
	private DeviceAddress deviceAddress;
	private DeviceAddress sessionAddress;
	/** Client bytes read and written, then server bytes read and written. */
	private StatsHolder stats;
	private String proxyIp;
	/** The address of the proxy interface the request came in on. */
	private String clientIp;
	private int proxyPort;
	private String supplementalCategory;
	private String browserName;
	private String appType;
	private String appName;
	private boolean imported;

	public void setAuthInfo(SessionData authInfo) {
		this.authInfo = authInfo;
	}

	public SessionData getAuthInfo() {
		return authInfo;
	}

	public SessionData getAuthenticationInfo() {
		return authInfo;
	}

	public void setAuthenticationId(String authenticationId) {
		this.authenticationId = authenticationId;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public ZonedDateTime getTimestamp() {
		return Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault());
	}

	public void setCategoryIndex(int categoryIndex) {
		this.categoryIndex = categoryIndex;
	}

	public int getCategoryId() {
		return categoryIndex;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setFullUrl(String fullUrl) {
		this.fullUrl = fullUrl;
	}

	public String getUrl() {
		return fullUrl;
	}

	public void setBytes(long bytes) {
		this.bytes = bytes;
	}

	public long getBytes() {
		return bytes;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResultCode() {
		return responseCode;
	}

	public void setDestinationInterface(boolean destinationInterface) {
		this.destinationInterface = destinationInterface;
	}

	public boolean isInterfaceHit() {
		return destinationInterface;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public String getReferer() {
		return referer;
	}

	public void setDeviceAddress(DeviceAddress deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public DeviceAddress getIdentityKey() {
		return deviceAddress;
	}

	public DeviceAddress getAccount() {
		return deviceAddress;
	}

	/**
	 * A hit of this server's own interface (its console through the proxy) rather than of the web.
	 */
	public boolean isLocal() {
		return destinationInterface;
	}

	public void setSessionAddress(DeviceAddress sessionAddress) {
		this.sessionAddress = sessionAddress;
	}

	public void setStats(StatsHolder stats) {
		this.stats = stats;
	}

	public long getClientBytesRead() {
		return stats == null ? 0 : stats.getPrimaryValue();
	}

	public long getClientBytesWritten() {
		return stats == null ? 0 : stats.getSecondaryValue();
	}

	public ProxyTraffic getProxyTraffic() {
		if (stats == null && proxyIp == null && clientIp == null) {
			return null;
		}
		return new ProxyTraffic(proxyIp, clientIp, stats == null ? 0 : stats.getTertiaryValue(),
				stats == null ? 0 : stats.getQuaternaryValue());
	}

	public void setProxyIp(String proxyIp) {
		this.proxyIp = proxyIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getClientIp() {
		return clientIp;
	}

	/**
	 * The address of the browser that made the request.
	 */
	public String getClientAddress() {
		return authInfo == null ? null : authInfo.getIpAddress();
	}

	public String getSourceIp() {
		return getClientAddress();
	}

	/**
	 * The user the request is counted for.
	 */
	public String getId() {
		return authInfo == null ? authenticationId : authInfo.getUsername();
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public Action getAction() {
		return isBlocked() ? Action.BLOCKED : Action.PERMITTED;
	}

	public boolean isBlocked() {
		return "403".equals(statusCode);
	}

	/**
	 * 0 for a hit let through; for a blocked one -1 for a blocked content type and -2 for a blocked
	 * extension (the block page's reply codes 300000 and 200000 up), else 1.
	 */
	public int getBlockStatus() {
		int kind = IntParser.parse(0, responseCode) / 100000;
		return !isBlocked() ? 0 : kind == 3 ? -1 : kind == 2 ? -2 : 1;
	}

	/**
	 * A page view rather than a page's embedded content.
	 */
	public boolean isVisit() {
		return contentType != null && contentType.startsWith("text/html");
	}

	public String getCategory() {
		return Integer.toString(categoryIndex);
	}

	public String getClassification() {
		return getCategory();
	}

	public void setSupplementalCategory(String supplementalCategory) {
		this.supplementalCategory = supplementalCategory;
	}

	public String getSupplementalCategory() {
		return supplementalCategory;
	}

	public String getAppSite() {
		return appName;
	}

	public void setBrowserName(String browserName) {
		this.browserName = browserName;
	}

	public String getBrowser() {
		return browserName != null ? browserName : userAgent;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setImported(boolean imported) {
		this.imported = imported;
	}

	/**
	 * The hit as a log record for the proxy log file, with the parameters ClfLogFormatter reads:
	 * client address, user, time, request line, status, size, content type, result code, user
	 * agent, authentication type, the preformatted date, outbound address, referer and inbound
	 * address.
	 */
	public LogRecord getLogRecord() {
		LogRecord record = new LogRecord(Level.INFO, fullUrl);
		Object[] params = new Object[19];
		params[0] = getClientAddress();
		params[1] = authInfo == null ? authenticationId : authInfo.getLoggerUsername();
		params[2] = Long.valueOf(timestamp);
		params[4] = method;
		params[5] = fullUrl;
		params[6] = protocol;
		params[7] = statusCode;
		params[8] = Long.valueOf(bytes);
		params[9] = contentType;
		params[10] = responseCode;
		params[12] = userAgent;
		params[13] = authInfo == null ? null : authInfo.getAuthenticationType();
		params[15] = CLF_DATE.format(Instant.ofEpochMilli(timestamp));
		params[16] = proxyIp;
		params[17] = referer;
		params[18] = clientIp;
		record.setParameters(params);
		record.setMillis(timestamp);
		return record;
	}

	@Override
	public String toString() {
		return "WebLogRecord{time=" + timestamp + ", client=" + getClientAddress() + ", user=" + getId() + ", method=" + method
				+ ", url=" + fullUrl + ", status=" + statusCode + ", bytes=" + bytes + "}";
	}
}
