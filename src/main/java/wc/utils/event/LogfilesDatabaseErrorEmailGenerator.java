/*
 * Builds the administrator email for a failed logfile database connection from a
 * LogfilesDatabaseErrorEvent. The event passed to setEvent supplies the alias name, exception
 * message and connection settings, so setEvent has to come before getSubject or getBody.
 */
package wc.utils.event;

import unnamed.CfsData;

/**
 * Generates a email message for the logfiles database connection error event.
 */
public class LogfilesDatabaseErrorEmailGenerator
		implements WCEmailEventGeneratorInterface<LogfilesDatabaseErrorEvent> {

	private LogfilesDatabaseErrorEvent event;

	/**
	 * @param event
	 *            the event to set
	 */
	@Override
	public void setEvent(LogfilesDatabaseErrorEvent event) {
		this.event = event;
	}

	/**
	 * @return the display name for this email message
	 */
	@Override
	public String getDisplayName() {
		return "LogFile Database Error";
	}

	@Override
	public String getSubject() {
		return event.getLogfileConfigurationAliasName() + " Logfile Database Error";
	}

	@Override
	public String getBody() {
		StringBuilder sb = new StringBuilder(128);
		sb.append("The following error occurred connecting to the database for your logfile configuration ");
		sb.append("\"").append(event.getLogfileConfigurationAliasName()).append("\":").append("\n\n");
		sb.append(event.getExceptionMessage());
		sb.append("\n\n");
		sb.append("The settings used to connect are:").append("\n");
		sb.append("Server:\t\t").append(event.getServer());
		// The port is appended only when present: server db1 with port 5432 gives
		// "Server:\t\tdb1:5432", while a null port leaves just "db1".
		if (null != event.getPort()) {
			sb.append(":").append(event.getPort());
		}
		// When no username is set, the username line and its leading newline are left out
		// entirely.
		if (null != event.getUsername()) {
			sb.append("\n");
			sb.append("Username:\t").append(event.getUsername());
		}
		sb.append("\n\n");
		sb.append("Please verify that the connection settings and password are still correct.");
		return sb.toString();
	}

	@Override
	public String getToAddress() {
		return CfsData.cfsConfig.emailAddressAdministratorToGet();
	}

	public String getFromAddress() {
		return CfsData.cfsConfig.emailAddressFromGet();
	}

	@Override
	public String getAttachment() {
		return null;
	}

}
