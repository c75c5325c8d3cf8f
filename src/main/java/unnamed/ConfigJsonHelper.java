package unnamed;

public class ConfigJsonHelper
{
	private static final String LOG_NAME = "xmlTagsMaster";

	public static final String XML_TAG = "xml";

	/**
	 * Escapes the five XML special characters, plus the comma, which becomes "&#44;". A null
	 * argument throws NullPointerException.
	 */
	public static String encodeXml(String str)
	{
		final String method = "encode";
		int ascii = 0x20;

		StringBuffer b = new StringBuffer();
		int x = 0;

		while (x < str.length())
		{
			char c = str.charAt(x);
			if (c == '&')
				b.append("&amp;");
			else if (c == '<')
				b.append("&lt;");
			else if (c == '>')
				b.append("&gt;");
			else if (c == '\"')
				b.append("&quot;");
			else if (c == '\'')
				b.append("&apos;");
			else if (c == ',')
				b.append("&#44;");
			else
				b.append(c);
			x++;
		} // while

		return (b.toString());
	} // encodeXml

	public static String decodeXml(String str)
	{
		str = str.replace("&lt;", "<");
		str = str.replace("&gt;", ">");
		str = str.replace("&quot;", "\"");
		str = str.replace("&apos;", "'");
		str = str.replace("&#44;", ",");
		// "&amp;" is replaced last, so "&amp;lt;" decodes to "&lt;" and not to "<".
		str = str.replace("&amp;", "&");
		return (str);
	} // decodeXml

	public static String getXmlHeader()
	{
		final String method = "getHeader";
		StringBuffer b = new StringBuffer();
		// The declared ISO-8859-1 must match how the caller writes the bytes. The <TOP> element is
		// closed by getXmlFooter().
		b.append("<?xml version=\"1.0\" encoding=\"");
		b.append("ISO-8859-1");
		b.append("\"?>");
		b.append("\n");
		b.append("<TOP>");
		return (b.toString());
	} // getXmlHeader

	public static String getXmlFooter()
	{
		return ("</TOP>");
	} // getXmlFooter

} // ConfigJsonHelper
