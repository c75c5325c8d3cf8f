package wc.utils.event;

import java.util.Date;

/**
 * A logfile configuration could not read its database; the mail to the administrator is made from
 * it by LogfilesDatabaseErrorEmailGenerator.
 */
public class LogfilesDatabaseErrorEvent implements WCEvent {
	private String exceptionMessage;
	private Date eventDate;
	private String port;
	private String server;
	private String username;
	private String logfileConfigurationAliasName;

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getLogfileConfigurationAliasName() {
		return logfileConfigurationAliasName;
	}

	public void setLogfileConfigurationAliasName(String logfileConfigurationAliasName) {
		this.logfileConfigurationAliasName = logfileConfigurationAliasName;
	}

	@Override
	public String toString() {
		return "LogfilesDatabaseErrorEvent{alias=" + logfileConfigurationAliasName + ", server=" + server + ", port=" + port
				+ ", date=" + eventDate + ", error=" + exceptionMessage + "}";
	}
}
