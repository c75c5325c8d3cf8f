package unnamed;

import java.util.Collection;

/**
 * Sends the log file delete and dashboard settings of the console to the secondaries of an array,
 * where the same calls of {@code wc.jetty.jal.cloud.DataManager} run with the same request.
 */
public class RemoteLogManager extends RemoteCommandBase {

	private static final String TARGET = "wc.jetty.jal.cloud.DataManager";

	private void send(Collection<String> targets, String method, String requestJSON, String description) {
		clearRequest();
		arguments.add(requestJSON);
		StringBuffer sb = new StringBuffer();
		sb.append("<top>");
		sb.append(XmlWriter.toXml(TARGET, method, arguments));
		sb.append("</top>");
		sendRequest(sb.toString(), actions, targets, description);
	}

	public void sendLogFileDeleteSettings(Collection<String> targets, String requestJSON) {
		send(targets, "setLogFileDeleteSettings", requestJSON, "Setting log file delete settings ");
	}

	public void sendRunLogFileDeleteJob(Collection<String> targets, String requestJSON) {
		send(targets, "runLogFileDeleteJob", requestJSON, "Running the log file delete job ");
	}

	public void sendDashboardLimit(Collection<String> targets, String requestJSON) {
		send(targets, "setDashboardLimit", requestJSON, "Setting the dashboard time limit ");
	}
}
