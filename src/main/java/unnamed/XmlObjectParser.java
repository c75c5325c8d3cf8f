package unnamed;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import wc.utils.logging.logging;

/**
 * Reads an XML object script and builds the objects it describes, reporting each finished top
 * level object to onObjectComplete. Three forms are read:
 * <ul>
 * <li>blocks: {@code <new class="C"> <set name="v"/> <add name="v"/> <method nameAdd="v"/> </new>}
 * ({@code <instance class>} is the same), where set calls nameSet(v), add calls nameAdd(v) and
 * method calls name(v);</li>
 * <li>statements, as XmlCommandSerializer writes them: {@code <object class="C" />} followed by
 * sibling elements {@code <nameSet><arg>v</arg></nameSet>} that call the named method on that
 * object; an argument is an {@code <arg>} text or a nested object;</li>
 * <li>commands, as XmlWriter writes them: {@code <object class="C"> values </object>} builds a C
 * from the values, and {@code <method name="m"> values </method>} calls m on it; values are
 * {@code <string>}, {@code <int>}, {@code <long>}, {@code <double>}, {@code <boolean>} and
 * {@code <null/>}.</li>
 * </ul>
 * Text arguments are converted to the parameter type of the method (String, primitives and their
 * wrappers, char, enum).
 */
public abstract class XmlObjectParser {
	private static final String LOG_NAME = "XmlObjectParser";

	/** One open element. */
	private static final class Frame {
		private final String name;
		/** The object that statements inside this element apply to. */
		private Object current;
		/** The object a statement element calls its method on; null for other elements. */
		private Object target;
		private boolean statement;
		private boolean block;
		private boolean arg;
		/** The method a {@code <method name="m">} statement calls. */
		private String method;
		/** The type element ({@code <int>} ...) of a value. */
		private String valueType;
		/** The class of an {@code <object class="C">} element, built from the values inside it. */
		private String valueClass;
		private Object made0;
		private final List<Object> args = new ArrayList<>();
		/** Objects made at this level outside any statement, finished when the element closes. */
		private final List<Object> made = new ArrayList<>();
		private final StringBuilder text = new StringBuilder();

		private Frame(String name) {
			this.name = name;
		}
	}

	private final String path;
	private final String xml;
	private final InputStream stream;
	private final Reader reader;
	private Object config;
	private boolean parsed = false;

	/**
	 * @param pathOrXml the path of the script file, or the script itself when it starts with '&lt;'
	 */
	public XmlObjectParser(String pathOrXml) {
		boolean isXml = pathOrXml != null && pathOrXml.trim().startsWith("<");
		this.path = isXml ? null : pathOrXml;
		this.xml = isXml ? pathOrXml : null;
		this.stream = null;
		this.reader = null;
	}

	public XmlObjectParser(InputStream stream) {
		this.path = null;
		this.xml = null;
		this.stream = stream;
		this.reader = null;
	}

	public XmlObjectParser(Reader reader) {
		this.path = null;
		this.xml = null;
		this.stream = null;
		this.reader = reader;
	}

	/**
	 * Called for each finished top level object, in document order.
	 */
	public abstract void onObjectComplete(Object obj);

	/**
	 * A settings object handed to each new object that has a cfgSet method taking it.
	 */
	public void setConfig(Object config) {
		this.config = config;
	}

	/**
	 * True once a parse has read the whole script without an XML or input error.
	 */
	public boolean isParsed() {
		return parsed;
	}

	public void load() {
		parse();
	}

	/**
	 * Reads the script. XML and input errors are logged and leave isParsed false; objects finished
	 * before the error have been reported.
	 *
	 * @return isParsed()
	 */
	public boolean parse() {
		parsed = false;
		try {
			InputSource source;
			InputStream opened = null;
			if (reader != null) {
				source = new InputSource(reader);
			} else if (stream != null) {
				source = new InputSource(stream);
			} else if (xml != null) {
				source = new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			} else {
				opened = new FileInputStream(path);
				source = new InputSource(opened);
			}
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.newSAXParser().parse(source, new Handler());
				parsed = true;
			} finally {
				if (opened != null) {
					opened.close();
				}
			}
		} catch (Exception e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(LOG_NAME, "parse", "Unable to read object script " + (path != null ? path : "") + ": " + e);
			}
		}
		return parsed;
	}

	private final class Handler extends DefaultHandler {
		private final Deque<Frame> frames = new ArrayDeque<>();

		private Frame top() {
			return frames.peek();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			Frame parent = top();
			Frame frame = new Frame(qName);
			String className = attributes.getValue("class") != null ? attributes.getValue("class") : attributes.getValue("instance");
			if (VALUE_TYPES.contains(qName) && parent != null && (parent.statement || parent.valueClass != null)) {
				frame.valueType = qName;
			} else if ("method".equals(qName) && attributes.getValue("name") != null && parent != null && parent.current != null) {
				frame.statement = true;
				frame.target = parent.current;
				frame.method = attributes.getValue("name");
			} else if (("new".equals(qName) || "instance".equals(qName) || "object".equals(qName)) && className != null) {
				Object obj = create(className);
				if ("object".equals(qName)) {
					frame.valueClass = className;
					frame.made0 = obj;
					// A closed object tag: the statements that follow at this level apply to it.
					if (parent != null) {
						parent.current = obj;
						if (parent.statement) {
							parent.args.add(obj);
						} else {
							parent.made.add(obj);
						}
					} else {
						frame.made.add(obj);
					}
				} else {
					frame.block = true;
					frame.current = obj;
				}
			} else if (("set".equals(qName) || "add".equals(qName) || "method".equals(qName)) && parent != null && parent.current != null) {
				String suffix = "set".equals(qName) ? "Set" : "add".equals(qName) ? "Add" : "";
				for (int i = 0; i < attributes.getLength(); i++) {
					String name = attributes.getQName(i);
					List<Object> args = new ArrayList<>();
					args.add(attributes.getValue(i));
					if (!invoke(parent.current, name + suffix, args) && !invoke(parent.current, name, args)) {
						warn("No method " + name + suffix + " for " + parent.current.getClass().getName());
					}
				}
			} else if ("arg".equals(qName) && parent != null && parent.statement) {
				frame.arg = true;
			} else if (parent != null && parent.current != null) {
				frame.statement = true;
				frame.target = parent.current;
			}
			frames.push(frame);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			Frame frame = top();
			if (frame != null) {
				frame.text.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			Frame frame = frames.pop();
			Frame parent = top();
			if (frame.valueType != null) {
				parent.args.add(typedValue(frame.valueType, frame.text.toString()));
			} else if (frame.valueClass != null && !frame.args.isEmpty()) {
				// The values inside an object element are its constructor arguments.
				Object obj = construct(frame.valueClass, frame.args);
				List<Object> owner = parent == null ? frame.made : parent.statement ? parent.args : parent.made;
				int at = owner.indexOf(frame.made0);
				if (at >= 0) {
					owner.set(at, obj);
				} else {
					owner.add(obj);
				}
				if (parent != null) {
					parent.current = obj;
				}
			} else if (frame.arg) {
				parent.args.add(frame.text.toString());
			} else if (frame.block) {
				if (parent != null && parent.statement) {
					parent.args.add(frame.current);
				} else {
					complete(frame.current);
				}
			} else if (frame.statement) {
				List<Object> args = frame.args;
				if (args.isEmpty() && !frame.text.toString().trim().isEmpty()) {
					args.add(frame.text.toString());
				}
				String name = frame.method != null ? frame.method : frame.name;
				if (!invoke(frame.target, name, args)) {
					warn("No method " + name + " for " + frame.target.getClass().getName());
				}
			}
			frame.made.forEach(XmlObjectParser.this::complete);
		}
	}

	private static final List<String> VALUE_TYPES = java.util.Arrays.asList("string", "int", "long", "double", "boolean", "null");

	private static Object typedValue(String type, String text) {
		switch (type) {
			case "int":
				return Integer.valueOf(text.trim());
			case "long":
				return Long.valueOf(text.trim());
			case "double":
				return Double.valueOf(text.trim());
			case "boolean":
				return Boolean.valueOf(text.trim());
			case "null":
				return null;
			default:
				return text;
		}
	}

	/**
	 * Builds the class with the first public constructor whose parameters take the values.
	 */
	private Object construct(String className, List<Object> args) {
		try {
			for (java.lang.reflect.Constructor<?> c : Class.forName(className).getConstructors()) {
				if (c.getParameterCount() != args.size()) {
					continue;
				}
				Object[] values = new Object[args.size()];
				boolean fits = true;
				for (int i = 0; i < values.length && fits; i++) {
					try {
						values[i] = convert(args.get(i), c.getParameterTypes()[i]);
					} catch (IllegalArgumentException e) {
						fits = false;
					}
				}
				if (fits) {
					return c.newInstance(values);
				}
			}
			warn("No constructor of " + className + " for " + args.size() + " values");
		} catch (ReflectiveOperationException | LinkageError e) {
			warn("Unable to create " + className + ": " + e);
		}
		return null;
	}

	private void complete(Object obj) {
		if (obj != null) {
			onObjectComplete(obj);
		}
	}

	private Object create(String className) {
		try {
			Object obj = Class.forName(className).getDeclaredConstructor().newInstance();
			if (config != null) {
				List<Object> args = new ArrayList<>();
				args.add(config);
				invoke(obj, "cfgSet", args);
			}
			return obj;
		} catch (ReflectiveOperationException | LinkageError e) {
			warn("Unable to create " + className + ": " + e);
			return null;
		}
	}

	/**
	 * Calls the first public method of that name whose parameters take the arguments.
	 */
	private boolean invoke(Object target, String name, List<Object> args) {
		if (target == null) {
			return false;
		}
		for (Method method : target.getClass().getMethods()) {
			if (!method.getName().equals(name) || method.getParameterCount() != args.size()) {
				continue;
			}
			Object[] values = new Object[args.size()];
			boolean fits = true;
			for (int i = 0; i < values.length && fits; i++) {
				try {
					values[i] = convert(args.get(i), method.getParameterTypes()[i]);
				} catch (IllegalArgumentException e) {
					fits = false;
				}
			}
			if (fits) {
				try {
					method.invoke(target, values);
				} catch (IllegalAccessException | InvocationTargetException e) {
					warn("Error in " + name + " of " + target.getClass().getName() + ": "
							+ (e.getCause() != null ? e.getCause() : e));
				}
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Object value, Class<?> type) {
		if (value == null) {
			if (type.isPrimitive()) {
				throw new IllegalArgumentException("null for " + type);
			}
			return null;
		}
		if (!(value instanceof String)) {
			if (type.isInstance(value) || (type.isPrimitive() && wrapperOf(type).isInstance(value))) {
				return value;
			}
			throw new IllegalArgumentException(value.getClass() + " for " + type);
		}
		String text = (String) value;
		if (type == String.class || type == Object.class) {
			return text;
		}
		try {
			if (type == int.class || type == Integer.class) {
				return Integer.valueOf(text.trim());
			}
			if (type == long.class || type == Long.class) {
				return Long.valueOf(text.trim());
			}
			if (type == double.class || type == Double.class) {
				return Double.valueOf(text.trim());
			}
			if (type == float.class || type == Float.class) {
				return Float.valueOf(text.trim());
			}
			if (type == short.class || type == Short.class) {
				return Short.valueOf(text.trim());
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(e);
		}
		if (type == boolean.class || type == Boolean.class) {
			if (!"true".equalsIgnoreCase(text.trim()) && !"false".equalsIgnoreCase(text.trim())) {
				throw new IllegalArgumentException(text);
			}
			return Boolean.valueOf(text.trim());
		}
		if (type == char.class || type == Character.class) {
			return "\\t".equals(text) ? '\t' : (text.isEmpty() ? ' ' : text.charAt(0));
		}
		if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, text.trim());
		}
		throw new IllegalArgumentException(type.getName());
	}

	private static Class<?> wrapperOf(Class<?> primitive) {
		if (primitive == int.class) return Integer.class;
		if (primitive == long.class) return Long.class;
		if (primitive == boolean.class) return Boolean.class;
		if (primitive == char.class) return Character.class;
		if (primitive == double.class) return Double.class;
		if (primitive == float.class) return Float.class;
		if (primitive == short.class) return Short.class;
		return primitive;
	}

	private static void warn(String message) {
		if (logging.getInstance().perrReady()) {
			logging.getInstance().perr(LOG_NAME, "parse", message);
		}
	}
}
