/*
 * Supplies the company time zone. The zone is read lazily from appliance settings and cached, and
 * the system default is used when no id is stored.
 */
package unnamed;

import java.time.ZoneId;

public class TimeZoneSettings implements TimeZoneHolder
{
	private static final String LOG_TAG = "TimeZonesComposite";
	private final ApplianceSettings settingsStore;
	private ZoneId zoneId;
	
	public TimeZoneSettings(ApplianceSettings settingsStore)
	{
		this.settingsStore = settingsStore;
	}

	@Override
	public ZoneId getTimeZone()
	{
		// The zone is resolved once and later changes to the store go unseen. If ZoneId.of throws
		// on a bad id, zoneId stays null and the next call tries again.
		if (null == zoneId)
		{
			String id = settingsStore.getValue("KV_COMPANY_TIME_ZONE_ID");
			if (null == id)
			{
				zoneId = ZoneId.systemDefault();
			}
			else
			{
				zoneId = ZoneId.of(id);
			}
		}
		
		return zoneId;
	}
	
	@Override
	public void setTimeZone(ZoneId zoneId) 
	{
		// The new id is persisted before the cache is updated. A null zoneId throws before either
		// happens.
		settingsStore.setValue("KV_COMPANY_TIME_ZONE_ID", zoneId.getId());
		this.zoneId = zoneId;
	}
}
