/*
 * Mutable holder for one account's user, token, host, region, expiry and label, filled through
 * setters after the no-argument constructor.
 */
package unnamed;

import java.util.Date;

public class AccountInfo {

	private String user;
	private String token;
	private String host;
	private String region;
	private Date expiry;
	private String label;

	
	/**
	 * Every field starts null until its setter runs. getExpiry returns the stored Date object
	 * itself, so changing it changes this holder.
	 */
	public AccountInfo() {}

	public String getHost() {
		return host;
	}

	public String getRegion() {
		return region;
	}

	public Date getExpiry() {
		return expiry;
	}

	public String getLabel() {
		return label;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setExpiry(Date expiry) {
		this.expiry = expiry;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
