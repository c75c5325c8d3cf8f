package unnamed;

/**
 * The enclosing tags of an XML object script file: the XML declaration with the opening root
 * element, and the closing root element.
 */
public final class XmlTagsMaster {
	private static final String ROOT = "script";

	private XmlTagsMaster() {
	}

	public static String getHeaderTag() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + ROOT + ">";
	}

	public static String getFooterTag() {
		return "</" + ROOT + ">";
	}
}
