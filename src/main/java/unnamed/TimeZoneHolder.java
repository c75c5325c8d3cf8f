/*
 * Holds a ZoneId; the four default methods are aliases that read or write it through getTimeZone
 * and setTimeZone.
 */
package unnamed;

import java.time.ZoneId;

public interface TimeZoneHolder {
	ZoneId getTimeZone();

	void setTimeZone(ZoneId timeZone);

	default ZoneId getZoneId() {
		return getTimeZone();
	}

	default void setZoneId(ZoneId zoneId) {
		setTimeZone(zoneId);
	}

	default void setZone(ZoneId zoneId) {
		setTimeZone(zoneId);
	}

	default ZoneId getDefaultZone() {
		return getTimeZone();
	}
}
