package unnamed;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Writes one statement of an XML object script: an element named after the method to call, holding
 * its arguments. A plain value (text, number, boolean, character, enum) is written as an
 * {@code <arg>} element; any other object is written as a nested object script through its
 * toXmlScript(String) method when it has one, else through XmlCommandSerializer. XmlObjectReader
 * reads this back.
 */
public final class XmlScriptUtil {

	private XmlScriptUtil() {
	}

	/**
	 * @param name the element (method) name
	 * @param multiLine put each argument on its own line
	 * @param attributes attributes of the element, or null
	 * @param args the arguments, in order
	 * @param indent indentation of the element
	 */
	public static String methodCall(String name, boolean multiLine, Map<String, String> attributes, List<?> args, String indent) {
		StringBuilder sb = new StringBuilder();
		sb.append(indent).append('<').append(name);
		if (attributes != null) {
			attributes.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(escape(v)).append('"'));
		}
		sb.append('>');
		for (Object arg : args) {
			if (multiLine) {
				sb.append('\n');
			}
			if (isPlain(arg)) {
				sb.append(multiLine ? indent + "\t" : "").append("<arg>").append(escape(String.valueOf(arg))).append("</arg>");
			} else {
				sb.append(objectXml(arg, indent + "\t"));
			}
		}
		if (multiLine) {
			sb.append('\n').append(indent);
		}
		sb.append("</").append(name).append('>');
		return sb.toString();
	}

	private static boolean isPlain(Object arg) {
		return arg == null || arg instanceof CharSequence || arg instanceof Number || arg instanceof Boolean
				|| arg instanceof Character || arg instanceof Enum;
	}

	private static String objectXml(Object arg, String indent) {
		try {
			Method toXmlScript = arg.getClass().getMethod("toXmlScript", String.class);
			if (toXmlScript.getReturnType() == String.class) {
				return ((String) toXmlScript.invoke(arg, indent)).replaceAll("\\s+$", "");
			}
		} catch (ReflectiveOperationException e) {
			// no script method of its own: written by the serializer
		}
		return XmlCommandSerializer.buildObjectXml(arg, indent).replaceAll("\\s+$", "");
	}

	public static String escape(String text) {
		return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
