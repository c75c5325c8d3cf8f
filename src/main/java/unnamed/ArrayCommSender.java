package unnamed;

import java.util.Collection;
import java.util.Map;

import wc.utils.utilProductPaths;

/**
 * Sends settings changed on the primary to the secondaries of the array: the configuration,
 * the list of plugins (plugins.xml, with the list URLs) and the product update request.
 */
public class ArrayCommSender extends RemoteCommandBase {

	private void sendConfiguration(final Collection<String> targets, final String description) {
		clearRequest();
		final String xml = "<top>" + putConfiguration(3) + "</top>";
		sendRequestWithCallback(xml, actions, targets, new AsyncOutputLogger(), description);
	}

	public void sendUpdateSettings(final Collection<String> targets) {
		sendConfiguration(targets, "Updating Settings");
	}

	public void sendLicenseSettings(final Collection<String> targets) {
		sendConfiguration(targets, "Updating License Settings");
	}

	public void sendEmailSettings(final Collection<String> targets) {
		sendConfiguration(targets, "Updating Email Settings");
	}

	public void sendDownloadSettings(final Collection<String> targets) {
		sendConfiguration(targets, "Updating Download Settings");
	}

	/**
	 * Sends the configuration; when the list was switched ("switching" is "true"), the list
	 * URLs too.
	 */
	public void sendDownloadSettings(final Collection<String> targets, final Map<String, String> data) {
		sendDownloadSettings(targets);
		if ("true".equals(data.get("switching"))) {
			sendListUrls(targets, data);
		}
	}

	/**
	 * Sends plugins.xml, which holds the list URLs the caller has set, and restarts the service
	 * of the secondaries.
	 */
	public void sendListUrls(final Collection<String> targets, final Map<String, String> data) {
		clearRequest();
		files.add(utilProductPaths.createPluginPath("plugins.xml"));
		final String xml = "<top>" + transferFile(2) + "</top>";
		sendRequestWithCallback(xml, actions, targets, new AsyncOutputLogger(),
				"Updating List URLs " + data.get("httpUrl"));
	}

	public void sendProductUpdate(final Collection<String> targets, final boolean isInternal) {
		clearRequest();
		arguments.add(isInternal);
		final String xml = "<top>" + XmlWriter.toXml("wc.utils.array.arrayJettyUtilities", "runProductUpdate", arguments)
				+ "</top>";
		actions.add("runProductUpdate");
		sendRequestWithCallback(xml, actions, targets, new AsyncOutputLogger(), "Updating Product");
	}
}
