/*
 * Keeps the fields shared by parsed internet log records: id, time, client address, user, group,
 * device log type, source and configuration id. Several of these are exposed through the LogEntry
 * interface, and Jackson annotations give some of them JSON keys that differ from their Java
 * names. equals and hashCode cover all eight fields and require the exact same runtime class.
 */
package wc.reporter.parsers.records;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZonedDateTime;
import java.util.Objects;

import unnamed.LogEntry;

public abstract class BaseInternetRecord implements LogEntry {
	private String docid;
	/**
	 * These four annotations set the JSON keys datetime, ip, user and identity.
	 */
	@JsonProperty("datetime")
	private ZonedDateTime datetime;
	@JsonProperty("ip")
	private String ipAddress;
	@JsonProperty("user")
	private String username;
	private String group;
	private String deviceLogType;
	private String source;
	@JsonProperty("identity")
	private String configId;

	@Override
	public String getId() {
		return docid;
	}

	public String getDocid() {
		return docid;
	}

	public void setDocid(String docid) {
		this.docid = docid;
	}

	public ZonedDateTime getDatetime() {
		return datetime;
	}

	public void setDatetime(ZonedDateTime datetime) {
		this.datetime = datetime;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	@Override
	public String getDeviceLogType() {
		return deviceLogType;
	}

	public void setDeviceLogType(String deviceLogType) {
		this.deviceLogType = deviceLogType;
	}

	@Override
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public String getConfigId() {
		return configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}

	@Override
	public String toString() {
		// Lists all eight fields; PaloAltoRecord nests this text inside its own toString.
		return "BaseInternetRecord{"
				+ "docid=" + docid
				+ ", datetime=" + datetime
				+ ", ipAddress=" + ipAddress
				+ ", username=" + username
				+ ", group=" + group
				+ ", deviceLogType=" + deviceLogType
				+ ", source=" + source
				+ ", configId=" + configId
				+ "}";
	}

	@Override
	public int hashCode() {
		// Uses the same eight fields as equals, so equal records get equal hashes.
		int hash = 7;
		hash = 11 * hash + Objects.hashCode(this.docid);
		hash = 11 * hash + Objects.hashCode(this.datetime);
		hash = 11 * hash + Objects.hashCode(this.ipAddress);
		hash = 11 * hash + Objects.hashCode(this.username);
		hash = 11 * hash + Objects.hashCode(this.group);
		hash = 11 * hash + Objects.hashCode(this.deviceLogType);
		hash = 11 * hash + Objects.hashCode(this.source);
		hash = 11 * hash + Objects.hashCode(this.configId);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The runtime class must match exactly, and only these eight fields are compared. A
		// subclass that does not override equals, such as PaloAltoRecord, therefore counts as
		// equal to another when just these fields agree.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final BaseInternetRecord other = (BaseInternetRecord)obj;
		if (!Objects.equals(this.docid, other.docid)) {
			return false;
		}
		if (!Objects.equals(this.ipAddress, other.ipAddress)) {
			return false;
		}
		if (!Objects.equals(this.username, other.username)) {
			return false;
		}
		if (!Objects.equals(this.group, other.group)) {
			return false;
		}
		if (!Objects.equals(this.deviceLogType, other.deviceLogType)) {
			return false;
		}
		if (!Objects.equals(this.source, other.source)) {
			return false;
		}
		if (!Objects.equals(this.configId, other.configId)) {
			return false;
		}
		if (!Objects.equals(this.datetime, other.datetime)) {
			return false;
		}
		
		return true;
	}
}
