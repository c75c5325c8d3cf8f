package unnamed;

/**
 *
 * JavaInfo - class to get generic information about the running java
 *
 */

public class JavaInfo {

	private static final String logComponent = "utilJavaInfo";

	// ----------------------------------------------------------------------
	// ...                      PUBLIC STATIC METHODS                     ...
	// ----------------------------------------------------------------------
    
	/**
	 * @return the java version as a string (e.g. 1.2)
	 */
    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    /**
	 * @return the jvm data model as a string (e.g. 32-bit or 64-bit)
	 */
    public static String getArchBits() {
        // sun.arch.data.model is not a standard property; where the JVM does not set it, this
        // returns "null-bit".
        return System.getProperty("sun.arch.data.model") + "-bit";
    }

	/**
	 * @return the wrapper.key system property
	 */
    public static String getWrapperKey() {
        // Null when the process was started without this property.
        return System.getProperty("wrapper.key");
    }

	/**
	 * @return the wrapper.version system property
	 */
    public static String getWrapperVersion() {
        return System.getProperty("wrapper.version");
    }

    /**
     * Return string java.compiler
     */
    public static String getJavaCompiler() {
        return System.getProperty("java.compiler");
    }

    /**
     * Get java vendor
     */
    public static String getJavaVendor() {
        return System.getProperty("java.vendor");
    }

    /**
     * Return class version
     */
    public static String getClassVersion() {
        return System.getProperty("java.class.version");
    }

    /**
     * @return true if this jvm is 64-bit
     */
    public static boolean is64Bit() {
        // Requires sun.arch.data.model to be set; "32" or any other value gives false.
        return System.getProperty("sun.arch.data.model").equals("64");
    }

}
