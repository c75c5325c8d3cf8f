/*
 * Version descriptor for a non-server CSA edition: it sets productIndex, parses logs with
 * XmlLogParser, returns a fixed product code and picks a license key class from the serial number.
 */
package unnamed;

import wc.cf.server.cfsVersion;

public class CsaVersion
extends
cfsVersion
{
	private static final String LOG_NAME = "csaVersion";

	public CsaVersion()
	{
		super();
		// Assigned after super(), so this value replaces whatever the base constructor left in
		// productIndex.
		productIndex = 3;
	}

	@Override
	public LicenseKey parseKey(String serial)
	{
		// Serials that LicenseKey.isApplianceSerialNumber accepts get a CyfinVmKey; any other
		// serial gets a CyfinReporterKey.
		return LicenseKey.isApplianceSerialNumber(serial) ? new CyfinVmKey() : new CyfinReporterKey();
	}

	@Override
	public boolean isServerEdition()
	{
		return false;
	}

	@Override
	public LogParser getLogParser(String path)
	{
		return new XmlLogParser();
	}

	@Override
	public String getProductCode()
	{
		return "cyfinproxy";
	}

	@Override
	public boolean isCsa()
	{
		return true;
	}

	@Override
	public PollingTask getPollingTask()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public SettingsSource getSettingsSource()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
