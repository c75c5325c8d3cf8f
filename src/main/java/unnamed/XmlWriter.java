package unnamed;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Writes the values and method calls of an XML command script: each value is one element named
 * after its type (an object that writes its own script, such as the configuration, is that object
 * element), and a call is a method element holding its arguments.
 */
public final class XmlWriter {

	private XmlWriter() {
	}

	/**
	 * One line per value, indented one tab deeper than aIndent.
	 */
	public static String writeList(List<?> aValues, String aIndent) {
		StringBuilder sb = new StringBuilder();
		for (Object value : aValues) {
			sb.append(aIndent).append('\t').append(writeValue(value)).append('\n');
		}
		return sb.toString();
	}

	/**
	 * A call of aMethod with the given arguments. aOnObject tells that the call goes to the object
	 * of the enclosing command; otherwise it is static. A non-null aResult names the result.
	 */
	public static String writeCall(String aMethod, boolean aOnObject, String aResult, List<?> aArgs, String aIndent) {
		StringBuilder sb = new StringBuilder();
		sb.append(aIndent).append("<method name=\"").append(escape(aMethod)).append('"');
		if (!aOnObject) {
			sb.append(" static=\"true\"");
		}
		if (aResult != null) {
			sb.append(" result=\"").append(escape(aResult)).append('"');
		}
		sb.append(">\n").append(writeList(aArgs, aIndent)).append(aIndent).append("</method>\n");
		return sb.toString();
	}

	/**
	 * The same as writeList.
	 */
	public static String toXml(List<?> aValues, String aIndent) {
		return writeList(aValues, aIndent);
	}

	/**
	 * The same as writeCall.
	 */
	public static String toXml(String aMethod, boolean aOnObject, String aResult, List<?> aArgs, String aIndent) {
		return writeCall(aMethod, aOnObject, aResult, aArgs, aIndent);
	}

	/**
	 * The object element of a command: a class name gives a class element, an object writes
	 * its own script (toXmlScript), or else an instance element naming its class.
	 */
	public static String toXml(Object aTarget, String aIndent) {
		if (aTarget instanceof String) {
			return aIndent + "<object class=\"" + escape((String) aTarget) + "\" />\n";
		}
		try {
			Method script = aTarget.getClass().getMethod("toXmlScript", String.class);
			String text = (String) script.invoke(aTarget, aIndent);
			return text.endsWith("\n") ? text : text + "\n";
		} catch (ReflectiveOperationException e) {
			return aIndent + "<object instance=\"" + escape(aTarget.getClass().getName()) + "\" />\n";
		}
	}

	/**
	 * One command calling aMethod on aTarget: an object, or a class name for a static call.
	 */
	public static String toXml(Object aTarget, String aMethod, List<?> aArgs) {
		return "<command>\n" + toXml(aTarget, "\t") + writeCall(aMethod, !(aTarget instanceof String), null, aArgs, "\t") + "</command>\n";
	}

	private static String writeValue(Object aValue) {
		if (aValue == null) {
			return "<null/>";
		}
		if (aValue instanceof Collection) {
			StringBuilder sb = new StringBuilder("<list>");
			for (Object value : (Collection<?>) aValue) {
				sb.append(writeValue(value));
			}
			return sb.append("</list>").toString();
		}
		if (aValue instanceof Map) {
			StringBuilder sb = new StringBuilder("<map>");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) aValue).entrySet()) {
				sb.append("<entry>").append(writeValue(entry.getKey())).append(writeValue(entry.getValue())).append("</entry>");
			}
			return sb.append("</map>").toString();
		}
		try {
			aValue.getClass().getMethod("toXmlScript", String.class);
			return toXml(aValue, "").trim();
		} catch (NoSuchMethodException e) {
			// written as a value of its type
		}
		String tag;
		if (aValue instanceof Integer) {
			tag = "int";
		} else if (aValue instanceof Long) {
			tag = "long";
		} else if (aValue instanceof Boolean) {
			tag = "boolean";
		} else if (aValue instanceof Double) {
			tag = "double";
		} else {
			tag = "string";
		}
		return "<" + tag + ">" + escape(aValue.toString()) + "</" + tag + ">";
	}

	private static String escape(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
