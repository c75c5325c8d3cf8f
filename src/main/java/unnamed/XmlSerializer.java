package unnamed;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Writes objects into the XML object script that XmlObjectReader reads back: a list is its values
 * one a line (the arguments of the enclosing object, a plain value being one element named after
 * its type), a set is created as an object and filled by add calls, an object with a
 * toXmlScript(String prepend) method writes itself, and a plain value on its own is an object
 * built from that value.
 */
public final class XmlSerializer {

	private XmlSerializer() {
	}

	public static String toXml(Object value, String prepend) {
		if (value instanceof List) {
			StringBuilder sb = new StringBuilder("\n");
			for (Object item : (List<?>) value) {
				if (isPlain(item)) {
					sb.append(prepend).append(valueElement(item)).append('\n');
				} else {
					sb.append(toXml(item, prepend)).append('\n');
				}
			}
			return sb.toString();
		}
		if (value instanceof Set) {
			StringBuilder sb = new StringBuilder();
			sb.append(prepend).append("<object class=\"").append(value.getClass().getName()).append("\" />");
			for (Object item : (Collection<?>) value) {
				sb.append('\n').append(prepend).append("<method name=\"add\">\n");
				sb.append(prepend).append('\t').append(valueElement(item)).append('\n');
				sb.append(prepend).append("</method>");
			}
			return sb.toString();
		}
		if (!isPlain(value)) {
			try {
				Method script = value.getClass().getMethod("toXmlScript", String.class);
				return (String) script.invoke(value, prepend);
			} catch (ReflectiveOperationException e) {
				// not a scripted object: built from its text
			}
		}
		if (value == null) {
			return prepend + valueElement(null);
		}
		return prepend + "<object class=\"" + value.getClass().getName() + "\">" + valueElement(isPlain(value) ? value : value.toString()) + "</object>";
	}

	private static boolean isPlain(Object value) {
		return value == null || value instanceof String || value instanceof Number || value instanceof Boolean;
	}

	private static String valueElement(Object value) {
		if (value == null) {
			return "<null/>";
		}
		String tag;
		if (value instanceof Integer) {
			tag = "int";
		} else if (value instanceof Long) {
			tag = "long";
		} else if (value instanceof Boolean) {
			tag = "boolean";
		} else if (value instanceof Double) {
			tag = "double";
		} else {
			tag = "string";
		}
		return "<" + tag + ">" + escape(value.toString()) + "</" + tag + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
