package unnamed;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Writes objects into the XML command script that the command parser reads back: a plain value is
 * one element named after its type, a list is its values one a line (the arguments of the
 * enclosing object), a set is created as an object and filled by add calls, and any other object
 * writes itself through its toXmlScript(String prepend) method.
 */
public final class XmlSerializer {

	private XmlSerializer() {
	}

	public static String toXml(Object value, String prepend) {
		if (value instanceof List) {
			StringBuilder sb = new StringBuilder("\n");
			for (Object item : (List<?>) value) {
				sb.append(toXml(item, prepend)).append('\n');
			}
			return sb.toString();
		}
		if (value instanceof Set) {
			StringBuilder sb = new StringBuilder();
			sb.append(prepend).append("<object class=\"").append(value.getClass().getName()).append("\" />");
			for (Object item : (Collection<?>) value) {
				sb.append('\n').append(prepend).append("<method name=\"add\">\n");
				sb.append(toXml(item, prepend + "\t")).append('\n');
				sb.append(prepend).append("</method>");
			}
			return sb.toString();
		}
		if (value != null && !(value instanceof String || value instanceof Number || value instanceof Boolean)) {
			try {
				Method script = value.getClass().getMethod("toXmlScript", String.class);
				return (String) script.invoke(value, prepend);
			} catch (ReflectiveOperationException e) {
				// not a scripted object: written as its text
			}
		}
		return prepend + valueElement(value);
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
