package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The time format of chart requests: yyyy-MM-dd HH:mm:ss in the server's time zone.
 */
public final class DateFormats {

	private DateFormats() {
	}

	public static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
