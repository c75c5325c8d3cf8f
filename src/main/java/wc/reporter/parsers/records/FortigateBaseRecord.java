package wc.reporter.parsers.records;

/**
 * The fields every FortiGate log record carries (device, log type, session, addresses, countries,
 * action, service, message, application), on top of the common internet record fields. The
 * getters are what the JSON document of the record is made from.
 */
public abstract class FortigateBaseRecord extends BaseInternetRecord {
	private String devName;
	private String type;
	private String subtype;
	private String eventtype;
	private Long sessionid;
	private String dstip;
	private String srccountry;
	private String dstcountry;
	private String action;
	private String service;
	private String msg;
	private String app;

	public String getDevName() {
		return devName;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubtype() {
		return subtype;
	}

	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}

	public String getEventtype() {
		return eventtype;
	}

	public void setEventtype(String eventtype) {
		this.eventtype = eventtype;
	}

	public Long getSessionid() {
		return sessionid;
	}

	public void setSessionid(Long sessionid) {
		this.sessionid = sessionid;
	}

	public String getDstip() {
		return dstip;
	}

	public void setDstip(String dstip) {
		this.dstip = dstip;
	}

	public String getSrccountry() {
		return srccountry;
	}

	public void setSrccountry(String srccountry) {
		this.srccountry = srccountry;
	}

	public String getDstcountry() {
		return dstcountry;
	}

	public void setDstcountry(String dstcountry) {
		this.dstcountry = dstcountry;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	@Override
	public String toString() {
		return "FortigateBaseRecord{devName=" + devName + ", type=" + type + ", subtype=" + subtype + ", eventtype=" + eventtype
				+ ", sessionid=" + sessionid + ", dstip=" + dstip + ", srccountry=" + srccountry + ", dstcountry=" + dstcountry
				+ ", action=" + action + ", service=" + service + ", msg=" + msg + ", app=" + app + ", " + super.toString() + "}";
	}
}
