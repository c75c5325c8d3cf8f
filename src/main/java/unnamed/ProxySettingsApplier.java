package unnamed;

import wc.utils.proxySettings.proxySettingsData;

/** Passes proxy settings objects read from a file on to the settings store.
 */
public final class ProxySettingsApplier extends XmlObjectReader
{
	private static final String				TAG	= "proxySettingsInit";

	public ProxySettingsApplier(String aFilename)
	{
		super(aFilename);
	}

	/**
	 * Adds the settings to the store when the object is proxy settings data.
	 * 
	 * @param anObject
	 *              Object read from the file.
	 */
	@Override
	public void onObjectComplete(Object anObject)
	{

		// Objects of other types are skipped without error.
		if (anObject instanceof proxySettingsData)
		{
			ProxySettingsStore.getInstance().addSettings((proxySettingsData) anObject);
		}

	}
}
