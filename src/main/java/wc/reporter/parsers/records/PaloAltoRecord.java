/*
 * Holds one parsed log record with traffic, application, threat, policy and zone fields, on top of
 * the shared fields inherited from BaseInternetRecord. Values go in through plain setters and come
 * out through getters. For JSON, the @JsonProperty annotations give snake_case keys wherever the
 * key differs from the field name. The record name is built from the type field.
 */
package wc.reporter.parsers.records;

import com.fasterxml.jackson.annotation.JsonProperty;

import wc.reporter.parsers.configuration.tokens.BaseToken;

/**
 * equals and hashCode are inherited, so two records that differ only in fields declared here
 * compare equal and hash alike.
 */
public class PaloAltoRecord extends BaseInternetRecord {
	/**
	 * Matches the prefix that getRecordName puts in front of the type.
	 */
	public static final String CURRENT_CLASS_NAME = "PALO_ALTO";

	/**
	 * Appended to the record name; if left null it gives PALO_ALTO_null.
	 */
	private String type;
	@JsonProperty("dest_ip")
	private String dstIpAddress;
	private String url;
	private String referrer;
	private String protocol;
	/**
	 * Primitive, so an unset port reads as 0 rather than null, and the same holds for bytes below.
	 */
	private int port;
	/**
	 * Raw result code text, kept apart from result, which is typed as BaseToken.Outcome.
	 */
	private String resultcode;
	private BaseToken.Outcome result;
	private long bytes;
	private String useragent;
	private String contenttype;
	private String category;
	private String application;
	/**
	 * The application_ keys keep the application details together in the JSON output.
	 */
	@JsonProperty("application_category")
	private String applicationCategory;
	@JsonProperty("application_subcategory")
	private String applicationSubcategory;
	@JsonProperty("application_technology")
	private String applicationTechnology;
	@JsonProperty("application_risk")
	private String applicationRisk;
	@JsonProperty("application_saas")
	private String applicationSaas;
	/**
	 * Serialized as application_sanctionedstate, while the field, getter and setter share the Java
	 * name applicationSactionedState.
	 */
	@JsonProperty("application_sanctionedstate")
	private String applicationSactionedState;
	/**
	 * The threat_ keys likewise keep the threat fields together.
	 */
	@JsonProperty("threat_contenttype")
	private String threatContentType;
	@JsonProperty("threat_id")
	private String threatId;
	@JsonProperty("threat_category")
	private String threatCategory;
	private String direction;
	private String risk;
	private String severity;
	private String rule;
	/**
	 * Serialized as dest_country; sourceZone and destinationZone below map to source_zone and
	 * dest_zone in the same way.
	 */
	@JsonProperty("dest_country")
	private String destinationCountry;
	@JsonProperty("ip_protocol")
	private String ipProtocol;
	@JsonProperty("source_zone")
	private String sourceZone;
	@JsonProperty("dest_zone")
	private String destinationZone;
	@JsonProperty("http2_connection")
	private String http2Connection;
	/**
	 * The key equals the field name, so this annotation only makes the mapping explicit.
	 */
	@JsonProperty("action")
	private String action;
	@JsonProperty("action_source")
	private String actionSource;

	@Override
	public String getRecordName() {
		return "PALO_ALTO_" + type;
	}

	public String getDstIpAddress() {
		return dstIpAddress;
	}

	public void setDstIpAddress(String dstIpAddress) {
		this.dstIpAddress = dstIpAddress;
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

	/**
	 * Returns 0 when no port was set.
	 */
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
	 * Typed result, separate from the resultcode string; setting one does not update the other.
	 */
	public BaseToken.Outcome getResult() {
		return result;
	}

	public void setResult(BaseToken.Outcome result) {
		this.result = result;
	}

	/**
	 * Byte count held as a long, 0 until set.
	 */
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

	public String getApplicationCategory() {
		return applicationCategory;
	}

	public void setApplicationCategory(String applicationCategory) {
		this.applicationCategory = applicationCategory;
	}

	public String getApplicationSubcategory() {
		return applicationSubcategory;
	}

	public void setApplicationSubcategory(String applicationSubcategory) {
		this.applicationSubcategory = applicationSubcategory;
	}

	public String getApplicationTechnology() {
		return applicationTechnology;
	}

	public void setApplicationTechnology(String applicationTechnology) {
		this.applicationTechnology = applicationTechnology;
	}

	public String getApplicationRisk() {
		return applicationRisk;
	}

	public void setApplicationRisk(String applicationRisk) {
		this.applicationRisk = applicationRisk;
	}

	public String getApplicationSaas() {
		return applicationSaas;
	}

	public void setApplicationSaas(String applicationSaas) {
		this.applicationSaas = applicationSaas;
	}

	/**
	 * The accessors keep the field's spelling, while the JSON key comes from the annotation on the
	 * field.
	 */
	public String getApplicationSactionedState() {
		return applicationSactionedState;
	}

	public void setApplicationSactionedState(String applicationSactionedState) {
		this.applicationSactionedState = applicationSactionedState;
	}

	public String getThreatId() {
		return threatId;
	}

	public void setThreatId(String threatId) {
		this.threatId = threatId;
	}

	public String getThreatContentType() {
		return threatContentType;
	}

	public void setThreatContentType(String threatContentType) {
		this.threatContentType = threatContentType;
	}

	public String getThreatCategory() {
		return threatCategory;
	}

	public void setThreatCategory(String threatCategory) {
		this.threatCategory = threatCategory;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getRisk() {
		return risk;
	}

	public void setRisk(String risk) {
		this.risk = risk;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	public String getDestinationCountry() {
		return destinationCountry;
	}

	public void setDestinationCountry(String destinationCountry) {
		this.destinationCountry = destinationCountry;
	}

	public String getIpProtocol() {
		return ipProtocol;
	}

	public void setIpProtocol(String ipProtocol) {
		this.ipProtocol = ipProtocol;
	}

	public String getSourceZone() {
		return sourceZone;
	}

	public void setSourceZone(String sourceZone) {
		this.sourceZone = sourceZone;
	}

	public String getDestinationZone() {
		return destinationZone;
	}

	public void setDestinationZone(String destinationZone) {
		this.destinationZone = destinationZone;
	}

	public String getHttp2Connection() {
		return http2Connection;
	}

	public void setHttp2Connection(String http2Connection) {
		this.http2Connection = http2Connection;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionSource() {
		return actionSource;
	}

	public void setActionSource(String actionSource) {
		this.actionSource = actionSource;
	}

	/**
	 * Type is the suffix that getRecordName uses, so changing it renames the record.
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Lists this class's fields and then appends the base toString, so the output nests
	 * BaseInternetRecord{...} inside PaloAltoRecord{...}.
	 */
	@Override
	public String toString() {
		return "PaloAltoRecord{"
				+ "type=" + type
				+ ", dstIpAddress=" + dstIpAddress
				+ ", url=" + url
				+ ", referrer=" + referrer
				+ ", protocol=" + protocol
				+ ", port=" + port
				+ ", resultcode=" + resultcode
				+ ", result=" + result
				+ ", bytes=" + bytes
				+ ", useragent=" + useragent
				+ ", contenttype=" + contenttype
				+ ", category=" + category
				+ ", application=" + application
				+ ", applicationCategory=" + applicationCategory
				+ ", applicationSubcategory=" + applicationSubcategory
				+ ", applicationTechnology=" + applicationTechnology
				+ ", applicationRisk=" + applicationRisk
				+ ", applicationSaas=" + applicationSaas
				+ ", applicationSactionedState=" + applicationSactionedState
				+ ", threatContentType=" + threatContentType
				+ ", threatId=" + threatId
				+ ", threatCategory=" + threatCategory
				+ ", direction=" + direction
				+ ", risk=" + risk
				+ ", severity=" + severity
				+ ", rule=" + rule
				+ ", destinationCountry=" + destinationCountry
				+ ", ipProtocol=" + ipProtocol
				+ ", sourceZone=" + sourceZone
				+ ", destinationZone=" + destinationZone
				+ ", http2Connection=" + http2Connection
				+ ", action=" + action
				+ ", actionSource=" + actionSource
				+ ", " + super.toString() + "}";
	}
}
