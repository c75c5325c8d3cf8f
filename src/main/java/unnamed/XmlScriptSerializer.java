package unnamed;

import java.util.Collection;
import java.util.Map;

/**
 * Writes the constructor arguments of an object in the XML script, one element a line, in the
 * element forms of java.beans XML: string, int, long, double, boolean and null, lists and maps
 * as objects filled by add and put.
 */
public final class XmlScriptSerializer {

	private XmlScriptSerializer() {
	}

	/** The values, each on its own line, indented one tab deeper than indent. */
	public static String serialize(Collection<?> values, String indent) {
		StringBuilder sb = new StringBuilder();
		for (Object v : values) {
			value(sb, v, indent + "\t");
		}
		return sb.toString();
	}

	private static void value(StringBuilder sb, Object v, String indent) {
		if (v == null) {
			sb.append(indent).append("<null/>\n");
		} else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			simple(sb, "int", v, indent);
		} else if (v instanceof Long) {
			simple(sb, "long", v, indent);
		} else if (v instanceof Double || v instanceof Float) {
			simple(sb, "double", v, indent);
		} else if (v instanceof Boolean) {
			simple(sb, "boolean", v, indent);
		} else if (v instanceof Collection) {
			sb.append(indent).append("<object class=\"java.util.ArrayList\">\n");
			for (Object item : (Collection<?>) v) {
				sb.append(indent).append("\t<void method=\"add\">\n");
				value(sb, item, indent + "\t\t");
				sb.append(indent).append("\t</void>\n");
			}
			sb.append(indent).append("</object>\n");
		} else if (v instanceof Map) {
			sb.append(indent).append("<object class=\"java.util.HashMap\">\n");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(indent).append("\t<void method=\"put\">\n");
				value(sb, e.getKey(), indent + "\t\t");
				value(sb, e.getValue(), indent + "\t\t");
				sb.append(indent).append("\t</void>\n");
			}
			sb.append(indent).append("</object>\n");
		} else {
			simple(sb, "string", v, indent);
		}
	}

	private static void simple(StringBuilder sb, String tag, Object v, String indent) {
		sb.append(indent).append('<').append(tag).append('>').append(escape(v.toString())).append("</").append(tag).append(">\n");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
