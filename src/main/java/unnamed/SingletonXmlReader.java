/*
 * Extends the XML object reader so that a class name matching a supplied object's class yields
 * that existing object instead of a new one, and so that finished objects are only logged.
 */
package unnamed;

import java.io.InputStream;

import wc.utils.logging.logging;

/**
 * Special XmlObjectReader that can handle injection of singleton objects into XML
 * files.
 *
 */
public class SingletonXmlReader extends XmlObjectReader {
	private Object singleton;
	private static final String logTag = "utilDynamicSingletonXmlReader";

	public SingletonXmlReader(String strXmlFileName, Object singletonObj) {
		super(strXmlFileName);
		this.singleton = singletonObj;
	}
	public SingletonXmlReader(InputStream xmlStream, Object singletonObj) {
		super(xmlStream);
		this.singleton = singletonObj;
	}

	/**
	 * Matches the exact runtime class name, so a superclass or interface name falls through to the
	 * superclass lookup; on a match, the held object itself is pushed onto objectStack.
	 */
	@Override
	public void addSingletonInstance(String className) throws Exception {
		String methodName = "createSingletonInstance";
		if (logging.getInstance().pmedReady()) logging.getInstance().pmed(logTag, methodName, "Asking for (" + className + ") singleton. Have (" + this.singleton.getClass().getName() + ")");
		if (className.equals(this.singleton.getClass().getName())) {
			this.objectStack.add(this.singleton);
		} else {
			super.addSingletonInstance(className);
		}
	}
	/**
	 * Only logs at debug level and never calls the superclass version.
	 */
	@Override
	public void onObjectComplete(Object obj) {  
		String methodName = logTag;
		if (logging.getInstance().pdebugReady()) logging.getInstance().pdebug(logTag, methodName, "Singleton, nothing to expect.");
	}
}
