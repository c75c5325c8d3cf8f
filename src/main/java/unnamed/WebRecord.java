/*
 * Holds the fields of one web access log entry on top of BaseInternetRecord, with plain getters
 * and setters and a string form that ends with the base record's text.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import wc.reporter.parsers.configuration.tokens.BaseToken;
import wc.reporter.parsers.records.BaseInternetRecord;

/**
 * Entity class representing typical web records
 */
public class WebRecord extends BaseInternetRecord {
	private static final String RECORD_NAME = "WebRecord";

	private String method;
	private String url;
	private String referrer;
	private String protocol;
	/**
	 * Primitive int, so an unset port reads as 0 and cannot be told apart from port 0; the same
	 * holds for clientPort.
	 */
	private int port;
	private String resultcode;
	/**
	 * Outcome parsed from resultcode; consumers that filter on Outcome.SKIP read it through
	 * getResult.
	 */
	private BaseToken.Outcome result;
	private long bytes;
	private String useragent;
	private String contenttype;
	private String category;
	private String application;
	private int clientPort;

	/**
	 * Created empty for each instance and has no setter, so callers add entries through the map
	 * that getExtras returns.
	 */
	private Map<String, String> extras = new HashMap<>();

	@Override
	@JsonIgnore
	public String getRecordName() {
		return RECORD_NAME;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getResultcode() {
		return resultcode;
	}

	public void setResultcode(String resultcode) {
		this.resultcode = resultcode;
	}

	/**
	 * Null until setResult is called; a null result never equals SKIP, so such a record is not
	 * filtered as skipped.
	 */
	public BaseToken.Outcome getResult() {
		return result;
	}

	public void setResult(BaseToken.Outcome result) {
		this.result = result;
	}

	public long getBytes() {
		return bytes;
	}

	public void setBytes(long bytes) {
		this.bytes = bytes;
	}

	public String getUseragent() {
		return useragent;
	}

	public void setUseragent(String useragent) {
		this.useragent = useragent;
	}

	public String getContenttype() {
		return contenttype;
	}

	public void setContenttype(String contenttype) {
		this.contenttype = contenttype;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public int getClientPort() {
		return clientPort;
	}

	public void setClientPort(int clientPort) {
		this.clientPort = clientPort;
	}

	/**
	 * Returns the field itself rather than a copy, so changes made by callers show up in later
	 * calls and in toString.
	 */
	public Map<String, String> getExtras() {
		return extras;
	}

	@Override
	public String toString() {
		// Prints the extras map without a field label and places the superclass toString inside
		// the closing brace.
		return "WebRecord{" +
				"method=" + method +
				", url=" + url +
				", referrer=" + referrer +
				", protocol=" + protocol +
				", port=" + port +
				", resultcode=" + resultcode +
				", result=" + result +
				", bytes=" + bytes +
				", useragent=" + useragent +
				", contenttype=" + contenttype +
				", category=" + category +
				", application=" + application +
				", clientPort=" + clientPort +
				", " + extras.toString() +
				", " + super.toString() + "}";
	}
}
