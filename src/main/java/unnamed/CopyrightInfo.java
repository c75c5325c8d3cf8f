package unnamed;

import java.util.Calendar;

/**
 * Copyright text and website address.
 */
public class CopyrightInfo{

	/**
	 * The vendor website URL
	 */
	public static final String WEBSITE_URL = "https://www.acmesoftware.example";
	
	/**
	 * Gets the copyright statement
	 * @return Returns the copyright statement
	 */
	public static String getCopyright() {
		// getHtmlCopyrightComment embeds this text inside an HTML comment, so it must not contain
		// "--".
		return("Copyright Acme Software. All rights reserved.");
	}
	
	/**
	 * Gets the copyright statement as a HTML comment
	 * @return Returns the copyright statement for HTML
	 */
	public static String getHtmlCopyrightComment() {
		// The trailing newline keeps any following markup on its own line.
		return("<!-- " + getCopyright() + " -->\n");
	}
	
	/**
	 * Gets the copyright statement for HTML
	 * @return Returns the copyright statement for HTML
	 */
	public static String getHtmlCopyright() {
		// This string uses the &copy; entity, so it is meant for HTML, not plain text.
		return("Copyright &copy; Acme Software. All rights reserved. "+WEBSITE_URL);
	}
	
	/**
	 * Returns the year range to use for the copyright string
	 * @return Returns the year range to use
	 */
	private static String getCopyrightYears() {
		// Initial year
		String startYear = "1996-";

		Calendar.getInstance();
		return(startYear + IntParser.format("x", DateHelper.getYear(DateHelper.today())));
	}
	
}
