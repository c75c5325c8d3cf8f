package unnamed;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

/**
 * Expiration dates typed on the console as MM/dd/yyyy.
 */
public final class ExpirationParser
{
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("MM/dd/uuuu").withResolverStyle(ResolverStyle.STRICT);

	private ExpirationParser()
	{
	}

	/**
	 * The end of the given day (the first millisecond of the next day) in the server's zone, or -1
	 * for a date that does not exist, such as 02/31/2030.
	 */
	public static long parseExpiration(String date)
	{
		try {
			return LocalDate.parse(date, FORMAT).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			return -1L;
		}
	}
}
