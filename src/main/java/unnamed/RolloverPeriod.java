/*
 * Each period pairs a date pattern string with a regex. Group 1 of the regex captures the date at
 * the end of a name, after a hyphen; Yearly, for example, captures the four-digit year alone.
 * Weekly's regex accepts the week with or without the 'w', and O365Monthly uses a dot instead of a
 * hyphen between year and month.
 */
package unnamed;

import java.util.regex.Pattern;

public enum RolloverPeriod {
	Daily("yyyy-MM-dd", "\\S+-(\\d{4}-\\d{2}-\\d{2})$"), 
	Weekly("YYYY-'w'ww", "\\S+-(\\d{4}-w?\\d{2})$"),
	Monthly("yyyy-MM", "\\S+-(\\d{4}-((0[1-9])|(1[0-2])))$"),
	Yearly("yyyy", "\\S+-(\\d{4})$"),
	O365Monthly("yyyy.MM", "\\S+-(\\d{4}[\\.]((0[1-9])|(1[0-2])))$")
	;	
	
	private final String format;
	private final Pattern suffixPattern;
	
	RolloverPeriod(String format, String suffixRegex) { 
		this.format = format;
		this.suffixPattern = Pattern.compile(suffixRegex);
	}
	
	public String getFormat() {
		return format;
	}
	
	public Pattern getSuffixPattern() {
		return suffixPattern;
	}
}
