package unnamed;

import java.util.List;

/**
 * Writes the values and method calls of an XML command script: each value is one element named
 * after its type, and a call is a method element holding its arguments.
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

	private static String writeValue(Object aValue) {
		if (aValue == null) {
			return "<null/>";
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
