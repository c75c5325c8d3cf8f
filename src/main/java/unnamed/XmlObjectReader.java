package unnamed;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import wc.utils.logging.logging;

/**
 * Reads the product's XML object scripts and builds the objects that they describe:
 * <ul>
 * <li>{@code <new class="C"> ... </new>} creates a C, applies the statements inside it and hands
 * the finished object to {@link #onObjectComplete(Object)};</li>
 * <li>{@code <class name="C"> ... </class>} creates a C in the same way and passes it to the
 * enclosing object's {@code nameSet};</li>
 * <li>{@code <set name="v"/>} calls {@code nameSet(v)} and {@code <add name="v"/>} calls
 * {@code nameAdd(v)} on the current object, {@code <method m="v"/>} calls {@code m(v)};</li>
 * <li>{@code <method name="m"> values </method>} calls m with the values inside it, on the current
 * object or, with static="true", on its class;</li>
 * <li>{@code <object instance="C"/>} makes the singleton of C the current object,
 * {@code <object class="C" staticfield="f"/>} the static field f of C, and
 * {@code <object class="C"> values </object>} a C built from the values; the statements that
 * follow apply to it until the enclosing element ends;</li>
 * <li>values are {@code <string>}, {@code <int>}, {@code <long>}, {@code <double>},
 * {@code <boolean>} and {@code <null/>}.</li>
 * </ul>
 * Text arguments are converted to the parameter type of the method called (text, numbers,
 * booleans, characters and enum constants).
 */
public abstract class XmlObjectReader {
	private static final String LOG_TAG = "XmlObjectReader";

	/** The objects being built; the last is the current object. */
	protected final List<Object> objectStack = new ArrayList<>();

	private String file;
	private String content;
	private InputStream stream;
	private boolean parsed = false;
	private boolean attempted = false;

	protected XmlObjectReader() {
	}

	/**
	 * @param fileOrXml the path of the file to read, or the XML itself when it starts with '<'
	 */
	protected XmlObjectReader(String fileOrXml) {
		setFile(fileOrXml);
	}

	protected XmlObjectReader(InputStream in) {
		this.stream = in;
	}

	/** Reads the given file (or XML text) on the next parse. */
	public void setFile(String fileOrXml) {
		this.stream = null;
		if (fileOrXml != null && fileOrXml.trim().startsWith("<")) {
			this.content = fileOrXml;
			this.file = null;
		} else {
			this.file = fileOrXml;
			this.content = null;
		}
	}

	/** The file read, or null when the script is given as text or a stream. */
	public String getFilePath() {
		return file;
	}

	/** Called with each object completed by a {@code <new>} or {@code <command>} element. */
	public abstract void onObjectComplete(Object obj);

	/** Makes the singleton of the class, from its static getInstance(), the current object. */
	public void addSingletonInstance(String className) throws Exception {
		objectStack.add(Class.forName(className).getMethod("getInstance").invoke(null));
	}

	/** Reads the whole script; false when it cannot be read or a statement fails. */
	public boolean parse() {
		attempted = true;
		parsed = false;
		objectStack.clear();
		try (InputStream in = open()) {
			if (in == null) {
				return false;
			}
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.newSAXParser().parse(in, new ScriptHandler());
			parsed = true;
		} catch (Exception e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(LOG_TAG, "parse", "ERROR: Unable to read " + (file != null ? file : "XML script") + ". " + e);
			}
		}
		return parsed;
	}

	public boolean parse2() {
		return parse();
	}

	/** Whether the script was read completely; it is read first if that has not been tried. */
	public boolean isParsed() {
		if (!attempted) {
			parse();
		}
		return parsed;
	}

	/** Keeps a copy of the file as it is, beside it with ".original" added, before it is replaced. */
	public boolean backupOriginal() {
		if (file == null || !Files.exists(Paths.get(file))) {
			return false;
		}
		try {
			Files.copy(Paths.get(file), Paths.get(file + ".original"), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private InputStream open() throws IOException {
		if (stream != null) {
			InputStream in = stream;
			stream = null;
			return in;
		}
		if (content != null) {
			return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		}
		if (file == null || file.isEmpty() || !Files.exists(Paths.get(file))) {
			return null;
		}
		return new FileInputStream(file);
	}

	private Object current() {
		return objectStack.isEmpty() ? null : objectStack.get(objectStack.size() - 1);
	}

	/** An element being read: how many objects it put on the stack and the values inside it. */
	private static final class Frame {
		final String name;
		final Attributes attrs;
		int pushed;
		final List<Object> values = new ArrayList<>();
		final StringBuilder text = new StringBuilder();

		Frame(String name, Attributes attrs) {
			this.name = name;
			this.attrs = attrs;
		}
	}

	private final class ScriptHandler extends DefaultHandler {
		private final Deque<Frame> frames = new ArrayDeque<>();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			Frame frame = new Frame(qName, new org.xml.sax.helpers.AttributesImpl(attributes));
			try {
				switch (qName) {
				case "new":
				case "class":
					objectStack.add(instantiate(classAttribute(qName, attributes)));
					frame.pushed = 1;
					break;
				case "set":
				case "add":
					for (int i = 0; i < attributes.getLength(); i++) {
						invoke(current(), attributes.getQName(i) + (qName.equals("set") ? "Set" : "Add"), attributes.getValue(i));
					}
					break;
				case "method":
					if (attributes.getValue("name") == null) {
						for (int i = 0; i < attributes.getLength(); i++) {
							invoke(current(), attributes.getQName(i), attributes.getValue(i));
						}
					}
					break;
				case "object":
					if (attributes.getValue("instance") != null) {
						addSingletonInstance(attributes.getValue("instance"));
						countPushed();
					} else if (attributes.getValue("staticfield") != null) {
						Field f = Class.forName(attributes.getValue("class")).getField(attributes.getValue("staticfield"));
						objectStack.add(f.get(null));
						countPushed();
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				throw new SAXException("<" + qName + "> " + e, e);
			}
			frames.push(frame);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (!frames.isEmpty()) {
				frames.peek().text.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			Frame frame = frames.pop();
			try {
				switch (qName) {
				case "string":
					value(frame.text.toString());
					break;
				case "int":
					value(Integer.valueOf(frame.text.toString().trim()));
					break;
				case "long":
					value(Long.valueOf(frame.text.toString().trim()));
					break;
				case "double":
					value(Double.valueOf(frame.text.toString().trim()));
					break;
				case "boolean":
					value(Boolean.valueOf(frame.text.toString().trim()));
					break;
				case "null":
					value(null);
					break;
				case "new": {
					Object obj = pop(frame);
					onObjectComplete(obj);
					break;
				}
				case "class": {
					Object obj = pop(frame);
					invoke(current(), classAttributeName(frame.attrs) + "Set", obj);
					break;
				}
				case "method":
					if (frame.attrs.getValue("name") != null) {
						Object target = current();
						String name = frame.attrs.getValue("name");
						if ("true".equals(frame.attrs.getValue("static"))) {
							invokeStatic(target.getClass(), name, frame.values.toArray());
						} else {
							invoke(target, name, frame.values.toArray());
						}
					}
					break;
				case "command":
					// A command builds one object and applies its statements; it ends complete.
					if (frame.pushed > 0) {
						onObjectComplete(current());
					}
					break;
				case "object":
					if (frame.attrs.getValue("instance") == null && frame.attrs.getValue("staticfield") == null) {
						Object obj = construct(Class.forName(frame.attrs.getValue("class")), frame.values.toArray());
						if (frames.isEmpty()) {
							onObjectComplete(obj);
						} else {
							objectStack.add(obj);
							frames.peek().pushed++;
						}
					}
					break;
				default:
					break;
				}
			} catch (SAXException e) {
				throw e;
			} catch (Exception e) {
				throw new SAXException("</" + qName + "> " + e, e);
			}
			// Objects that the element's statements made current end with it.
			for (int i = 0; i < frame.pushed && !objectStack.isEmpty(); i++) {
				objectStack.remove(objectStack.size() - 1);
			}
		}

		/** An object made current by a statement stays so until the enclosing element ends. */
		private void countPushed() {
			if (!frames.isEmpty()) {
				frames.peek().pushed++;
			}
		}

		private void value(Object v) {
			if (!frames.isEmpty()) {
				frames.peek().values.add(v);
			}
		}

		private Object pop(Frame frame) {
			frame.pushed--;
			return objectStack.remove(objectStack.size() - 1);
		}
	}

	private static String classAttribute(String element, Attributes attrs) {
		return element.equals("new") ? attrs.getValue("class") : attrs.getValue(0);
	}

	private static String classAttributeName(Attributes attrs) {
		return attrs.getQName(0);
	}

	private static Object instantiate(String className) throws Exception {
		Constructor<?> c = Class.forName(className).getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}

	private static Object construct(Class<?> type, Object[] args) throws Exception {
		for (Constructor<?> c : type.getConstructors()) {
			Object[] converted = convertAll(c.getParameterTypes(), args);
			if (converted != null) {
				return c.newInstance(converted);
			}
		}
		throw new NoSuchMethodException(type.getName() + " constructor for " + args.length + " values");
	}

	private static void invoke(Object target, String name, Object... args) throws Exception {
		if (target == null) {
			throw new IllegalStateException("no object for " + name);
		}
		call(target.getClass(), target, name, args);
	}

	private static void invokeStatic(Class<?> type, String name, Object... args) throws Exception {
		call(type, null, name, args);
	}

	private static void call(Class<?> type, Object target, String name, Object[] args) throws Exception {
		Method best = null;
		Object[] bestArgs = null;
		for (Method m : type.getMethods()) {
			if (!m.getName().equals(name) || (target == null && !Modifier.isStatic(m.getModifiers()))) {
				continue;
			}
			Object[] converted = convertAll(m.getParameterTypes(), args);
			if (converted != null && (best == null || m.getParameterTypes()[0] == String.class)) {
				best = m;
				bestArgs = converted;
			}
		}
		if (best == null) {
			throw new NoSuchMethodException(type.getName() + "." + name + " for " + args.length + " values");
		}
		best.invoke(target, bestArgs);
	}

	private static Object[] convertAll(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return null;
		}
		Object[] out = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			try {
				out[i] = convert(types[i], args[i]);
			} catch (RuntimeException e) {
				return null;
			}
		}
		return out;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Class<?> type, Object v) {
		if (v == null) {
			if (type.isPrimitive()) {
				throw new IllegalArgumentException("null for " + type);
			}
			return null;
		}
		if (!type.isPrimitive() && type.isInstance(v)) {
			return v;
		}
		String s = v.toString();
		if (type == String.class || type == Object.class || type == CharSequence.class) {
			return s;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(s.trim());
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(s.trim());
		}
		if (type == short.class || type == Short.class) {
			return Short.valueOf(s.trim());
		}
		if (type == byte.class || type == Byte.class) {
			return Byte.valueOf(s.trim());
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(s.trim());
		}
		if (type == float.class || type == Float.class) {
			return Float.valueOf(s.trim());
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(s.trim());
		}
		if (type == char.class || type == Character.class) {
			if (s.equals("\\t")) {
				return '\t';
			}
			if (s.length() != 1) {
				throw new IllegalArgumentException("not one character: " + s);
			}
			return s.charAt(0);
		}
		if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, s.trim());
		}
		throw new IllegalArgumentException("cannot make " + type.getName() + " of " + s);
	}
}
