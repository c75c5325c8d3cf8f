package unnamed;

import java.util.Collection;
import java.util.Map;

import wc.utils.utilProductPaths;

/**
 * Sends settings changed on the primary to the secondaries of the array: the configuration,
 * the list of plugins (plugins.xml, with the list URLs) and the product update request.
 */
public class ArrayCommSender extends RemoteCommandBase {

	/** The call of a setter of the configuration with this server's value. */
	private String set(final String setter, final Object value) {
		arguments.clear();
		arguments.add(value);
		actions.add(setter);
		return XmlWriter.toXml(cfsConfig, setter, arguments);
	}

	/** Sends the setter calls, then putConfiguration, with which the secondaries store the values. */
	private void sendConfiguration(final Collection<String> targets, final String description, final String setters) {
		final String xml = "<top>" + setters + putConfiguration(3) + "</top>";
		sendRequestWithCallback(xml, actions, targets, new AsyncOutputLogger(), description);
	}

	/** The automatic update: on or off, hour, AM or PM and the confirmation mail. */
	private String automaticUpdateSetters() {
		return set("dlAutomaticUpdateSet", cfsConfig.dlAutomaticUpdateGet() + "")
				+ set("dlHourSet", cfsConfig.dlHourGet())
				+ set("dlHourAmPmSet", cfsConfig.dlHourAmPmGet())
				+ set("dlEmailConfirmationSet", cfsConfig.dlEmailConfirmationGet() + "");
	}

	public void sendUpdateSettings(final Collection<String> targets) {
		clearRequest();
		sendConfiguration(targets, "Updating Settings", automaticUpdateSetters());
	}

	public void sendLicenseSettings(final Collection<String> targets) {
		clearRequest();
		sendConfiguration(targets, "Updating License Settings", set("serialNumberSet", cfsConfig.serialNumberGet() + "")
				+ set("organizationNameSet", cfsConfig.organizationNameGet())
				+ set("currentKeySet", cfsConfig.currentKeyGet()));
	}

	/** The mail settings as setEmail saves them; the password as it is stored (encrypted). */
	public void sendEmailSettings(final Collection<String> targets) {
		clearRequest();
		sendConfiguration(targets, "Updating Email Settings", set("emailAddressAdministratorToSet", cfsConfig.emailAddressAdministratorToGet())
				+ set("emailServerSet", cfsConfig.emailServerGet())
				+ set("emailServerNameSet", cfsConfig.emailServerNameGet() + "")
				+ set("emailServerPortSet", cfsConfig.emailServerPortGet())
				+ set("emailSslSet", cfsConfig.isEmailSecure() + "")
				+ set("emailUsernameSet", cfsConfig.emailUsernameGet())
				+ set("emailPasswordSet", cfsConfig.value("emailPassword", "")));
	}

	public void sendDownloadSettings(final Collection<String> targets) {
		clearRequest();
		sendConfiguration(targets, "Updating Download Settings", automaticUpdateSetters());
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
