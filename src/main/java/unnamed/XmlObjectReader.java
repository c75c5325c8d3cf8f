package unnamed;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import wc.utils.logging.logging;

/**
 * Reads the product's XML object scripts and builds the objects that they describe:
 * <ul>
 * <li>{@code <new class="C"> ... </new>} (or {@code <instance class="C">}) creates a C, applies
 * the statements inside it and hands the finished object to {@link #onObjectComplete(Object)}, or,
 * inside a statement, passes it as an argument; {@code <instance>} of a class with a static
 * getInstance() takes that singleton (through {@link #addSingletonInstance(String)}) instead;</li>
 * <li>{@code <class name="C"> ... </class>} creates a C in the same way and passes it to the
 * enclosing object's {@code nameSet};</li>
 * <li>{@code <set name="v"/>} calls {@code nameSet(v)} and {@code <add name="v"/>} calls
 * {@code nameAdd(v)} on the current object, {@code <method m="v"/>} calls {@code m(v)};</li>
 * <li>{@code <method name="m"> values </method>} calls m with the values inside it, on the current
 * object or, with static="true", on its class; any other element inside an object is a statement
 * that calls the method of its name with its {@code <arg>} texts and nested objects (the form that
 * XmlScriptUtil writes);</li>
 * <li>{@code <object instance="C"/>} makes the singleton of C the current object,
 * {@code <object class="C" staticfield="f"/>} the static field f of C, and
 * {@code <object class="C"> values </object>} a C built from the values (a new C when there are
 * none), which is completed when the enclosing element ends; the statements that follow apply to
 * it until then (inside a statement it is an argument of that statement, built by the statements
 * that follow it there);</li>
 * <li>values are {@code <string>}, {@code <int>}, {@code <long>}, {@code <double>},
 * {@code <boolean>} and {@code <null/>}, {@code <list>} of values (an argument of a set type
 * takes them as a set) and {@code <map>} of {@code <entry>} key and value pairs.</li>
 * </ul>
 * Text arguments are converted to the parameter type of the method called (text, numbers,
 * booleans, characters and enum constants); a list goes only to a collection parameter. A
 * settings object given by {@link #setConfig(Object)} is handed to each new object that has a
 * cfgSet method taking it.
 */
public abstract class XmlObjectReader {
	private static final String LOG_TAG = "XmlObjectReader";
	private static final List<String> VALUE_TYPES = Arrays.asList("string", "int", "long", "double", "boolean", "null");

	/** The objects being built; the last is the current object. */
	protected final List<Object> objectStack = new ArrayList<>();

	private String file;
	private String content;
	private InputStream stream;
	private Reader reader;
	private Object config;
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

	protected XmlObjectReader(Reader in) {
		this.reader = in;
	}

	/** Reads the given file (or XML text) on the next parse. */
	public void setFile(String fileOrXml) {
		this.stream = null;
		this.reader = null;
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

	/** A settings object handed to each new object that has a cfgSet method taking it. */
	public void setConfig(Object config) {
		this.config = config;
	}

	/** Called with each object completed by a {@code <new>} or top level object element. */
	public abstract void onObjectComplete(Object obj);

	/** Called with the value returned by each method call of a statement (null for a void method). */
	protected void onCallResult(Object result) {
	}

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
			InputSource source = reader != null ? new InputSource(reader) : in != null ? new InputSource(in) : null;
			reader = null;
			if (source == null) {
				return false;
			}
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.newSAXParser().parse(source, new ScriptHandler());
			parsed = true;
		} catch (Exception e) {
			if (logging.getInstance().perrReady()) {
				logging.getInstance().perr(LOG_TAG, "parse", "ERROR: Unable to read " + (file != null ? file : "XML script") + ". " + e);
			}
		}
		return parsed;
	}

	public boolean parseData() {
		return parse();
	}

	public void load() {
		parse();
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
		if (reader != null) {
			return null;
		}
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

	/** An element being read. */
	private static final class Frame {
		final String name;
		final Attributes attrs;
		/** Objects that the element's statements made current; they end with it. */
		int pushed;
		/** A method call: the object and method that its values go to. */
		boolean statement;
		Object target;
		String method;
		boolean isStatic;
		/** Objects built at this level, completed when the element ends. */
		final List<Object> made = new ArrayList<>();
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
			Frame parent = frames.peek();
			Frame frame = new Frame(qName, new AttributesImpl(attributes));
			try {
				if (VALUE_TYPES.contains(qName) || Arrays.asList("arg", "list", "map", "entry").contains(qName)) {
					// read at the end
				} else if ("instance".equals(qName) && attributes.getValue("class") != null && isSingleton(attributes.getValue("class"))) {
					addSingletonInstance(attributes.getValue("class"));
					frame.pushed = 1;
				} else if (("new".equals(qName) || "instance".equals(qName)) && attributes.getValue("class") != null) {
					objectStack.add(create(attributes.getValue("class")));
					frame.pushed = 1;
				} else if ("class".equals(qName) && attributes.getLength() > 0) {
					objectStack.add(create(attributes.getValue(0)));
					frame.pushed = 1;
				} else if ("set".equals(qName) || "add".equals(qName)) {
					String suffix = "set".equals(qName) ? "Set" : "Add";
					for (int i = 0; i < attributes.getLength(); i++) {
						invoke(current(), attributes.getQName(i) + suffix, attributes.getValue(i));
					}
				} else if ("method".equals(qName) && attributes.getValue("name") == null) {
					for (int i = 0; i < attributes.getLength(); i++) {
						invoke(current(), attributes.getQName(i), attributes.getValue(i));
					}
				} else if ("method".equals(qName)) {
					frame.statement = true;
					frame.target = current();
					frame.method = attributes.getValue("name");
					frame.isStatic = "true".equals(attributes.getValue("static"));
				} else if ("object".equals(qName) && attributes.getValue("instance") != null) {
					addSingletonInstance(attributes.getValue("instance"));
					countPushed(parent);
				} else if ("object".equals(qName) && attributes.getValue("staticfield") != null) {
					Field f = Class.forName(attributes.getValue("class")).getField(attributes.getValue("staticfield"));
					if (parent != null && parent.statement) {
						parent.values.add(f.get(null));
					} else {
						objectStack.add(f.get(null));
						countPushed(parent);
					}
				} else if ("object".equals(qName)) {
					// built from its values at the end
				} else if (parent != null && current() != null) {
					frame.statement = true;
					frame.target = current();
					frame.method = qName;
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
			Frame parent = frames.peek();
			String text = frame.text.toString();
			try {
				if (VALUE_TYPES.contains(qName)) {
					value(parent, typed(qName, text));
				} else if ("arg".equals(qName)) {
					value(parent, text);
				} else if ("list".equals(qName) || "entry".equals(qName)) {
					value(parent, new ArrayList<>(frame.values));
				} else if ("map".equals(qName)) {
					Map<Object, Object> map = new HashMap<>();
					frame.values.forEach(entry -> map.put(((List<?>) entry).get(0), ((List<?>) entry).get(1)));
					value(parent, map);
				} else if ((("new".equals(qName) || "instance".equals(qName)) && frame.attrs.getValue("class") != null)) {
					Object obj = pop(frame);
					if (parent != null && parent.statement) {
						parent.values.add(obj);
					} else {
						onObjectComplete(obj);
					}
				} else if ("class".equals(qName) && frame.attrs.getLength() > 0) {
					Object obj = pop(frame);
					invoke(current(), frame.attrs.getQName(0) + "Set", obj);
				} else if (frame.statement) {
					List<Object> args = frame.values;
					if (args.isEmpty() && !text.trim().isEmpty()) {
						args.add(text);
					}
					onCallResult(frame.isStatic || frame.target instanceof Class ? call(frame.target instanceof Class ? (Class<?>) frame.target : frame.target.getClass(), null, frame.method, args.toArray())
							: invoke(frame.target, frame.method, args.toArray()));
				} else if ("object".equals(qName) && frame.attrs.getValue("instance") == null
						&& frame.attrs.getValue("staticfield") == null && frame.attrs.getValue("class") != null) {
					Object obj = frame.values.isEmpty() ? instanceOrClass(frame.attrs.getValue("class"))
							: construct(Class.forName(frame.attrs.getValue("class")), frame.values.toArray());
					if (parent == null) {
						onObjectComplete(obj);
					} else if (parent.statement) {
						// an argument; the statements that follow it in the statement build it
						parent.values.add(obj);
						objectStack.add(obj);
						parent.pushed++;
					} else {
						objectStack.add(obj);
						parent.pushed++;
						parent.made.add(obj);
					}
				}
			} catch (SAXException e) {
				throw e;
			} catch (Exception e) {
				throw new SAXException("</" + qName + "> " + e, e);
			}
			for (int i = 0; i < frame.pushed && !objectStack.isEmpty(); i++) {
				objectStack.remove(objectStack.size() - 1);
			}
			frame.made.forEach(XmlObjectReader.this::onObjectComplete);
		}

		private void countPushed(Frame parent) {
			if (parent != null) {
				parent.pushed++;
			}
		}

		private void value(Frame parent, Object v) {
			if (parent != null) {
				parent.values.add(v);
			}
		}

		private Object pop(Frame frame) {
			int index = objectStack.size() - frame.pushed;
			frame.pushed--;
			return objectStack.remove(index);
		}
	}

	private static Object typed(String type, String text) {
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

	/** Whether the class has a static getInstance(): an {@code <instance>} of it is its singleton. */
	private static boolean isSingleton(String className) throws ClassNotFoundException {
		try {
			return Modifier.isStatic(Class.forName(className).getMethod("getInstance").getModifiers());
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private Object create(String className) throws Exception {
		Constructor<?> c = Class.forName(className).getDeclaredConstructor();
		c.setAccessible(true);
		Object obj = c.newInstance();
		if (config != null) {
			for (Method m : obj.getClass().getMethods()) {
				if (m.getName().equals("cfgSet") && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(config)) {
					m.invoke(obj, config);
					break;
				}
			}
		}
		return obj;
	}

	/** A new object of the class, or the class itself when it has no constructor without arguments (for its static methods). */
	private Object instanceOrClass(String className) throws Exception {
		try {
			return create(className);
		} catch (NoSuchMethodException e) {
			return Class.forName(className);
		}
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

	/** Calls the method on the object; one that it lacks is reported and skipped. */
	private static Object invoke(Object target, String name, Object... args) throws Exception {
		if (target == null) {
			warn("No object for " + name);
			return null;
		}
		return call(target.getClass(), target, name, args);
	}

	private static Object call(Class<?> type, Object target, String name, Object[] args) throws Exception {
		Method best = null;
		Object[] bestArgs = null;
		for (Method m : type.getMethods()) {
			if (!m.getName().equals(name) || (target == null && !Modifier.isStatic(m.getModifiers()))) {
				continue;
			}
			Object[] converted = convertAll(m.getParameterTypes(), args);
			if (converted != null && (best == null || (args.length > 0 && m.getParameterTypes()[0] == String.class))) {
				best = m;
				bestArgs = converted;
			}
		}
		if (best == null) {
			warn("No method " + name + " of " + type.getName() + " for " + args.length + " values");
			return null;
		}
		return best.invoke(target, bestArgs);
	}

	private static void warn(String message) {
		if (logging.getInstance().perrReady()) {
			logging.getInstance().perr(LOG_TAG, "parse", message);
		}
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
		if (v instanceof Collection) {
			if (type.isAssignableFrom(HashSet.class)) {
				return new HashSet<>((Collection<?>) v);
			}
			throw new IllegalArgumentException("a list does not make a " + type.getName());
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
