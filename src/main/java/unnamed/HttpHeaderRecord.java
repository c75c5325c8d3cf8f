/*
 * Stores one header as a name and value pair and formats it as "name: value" when HttpHeader
 * builds a message. HttpHeader edits the public fields in place, for example in setHeader and
 * appendHeader.
 */
package unnamed;

//---------------------------------------------------------------------------

public class HttpHeaderRecord
{
	private static final String LOG_NAME = "httpHeaderRecord";
	public static final String SEPARATOR = ": ";
	public static final String LINE_BREAK = "\r\n";

	//---------------------------------------------------------------------
	
	public String name = null;
	public String value = null;
	
	//---------------------------------------------------------------------

	public HttpHeaderRecord()
	{
		this.name = "";
		this.value = "";
	}
	
	public HttpHeaderRecord(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	//---------------------------------------------------------------------
	
	public void appendValue(String value)
	{
		// Folded continuation lines are joined with CRLF; for example, "a" then " b" gives "a\r\n
		// b", so the fold is kept in toHeaderLine output.
		this.value = this.value + LINE_BREAK + value; 
	}

	//---------------------------------------------------------------------

	public String toHeaderLine()
	{
		StringBuffer buffer = new StringBuffer();
	
		// Nothing is trimmed here; for example, "Host" and "h" give "Host: h", and the caller adds
		// the line break.
		buffer.append(this.name).append(SEPARATOR).append(this.value);

		return buffer.toString();
	}	

	//---------------------------------------------------------------------
	
	//Description for logging
	public String describe()
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("http Header Object: (").append(this.name).
		append(") -> (").append(this.value).append(")");

		return buffer.toString();
	}
}
