package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A date format whose pattern is read in a fixed locale, so names and digits do not follow the
 * default locale of the machine.
 */
public class LocaleDateFormat extends SimpleDateFormat
{
	private static final long serialVersionUID = 1L;

	public LocaleDateFormat( String pattern, Locale locale )
	{
		super( pattern, locale );
	}
}
