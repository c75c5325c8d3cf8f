/*
 * Reads Windows registry values through the native getRegEntry method from the javaReg library,
 * which the static initializer loads once when the class is first used. If loading fails,
 * libraryLoaded stays false and every getter returns an empty map or empty string without calling
 * the native method. getMappedDrives probes the RemotePath value of each drive letter from A to Z
 * under the current user's Network key and keeps the letters that resolve, while the two MSDE
 * getters each return a single value as read.
 */
package wc.utils;

import java.util.TreeMap;

import wc.utils.logging.logging;

public final class utilRegistry {

    private static final String CURRENT_CLASS_NAME = "utilRegistry";
    private static final String NETWORK_KEY_PREFIX = "HKEY_CURRENT_USER\\Network\\";

    private static final String MSDE_KEY_PREFIX = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSFW\\MSSQLServer\\";
    private static final String MSDE_LOGIN_MODE_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSFW\\MSSQLServer\\LoginMode";
    private static final String MSDE_PROTOCOL_LIST_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\MSFW\\MSSQLServer\\SuperSocketNetLib\\ProtocolList";

    private static final String REMOTE_PATH_VALUE = "\\RemotePath";
    /**
     * Set only when the static initializer loads javaReg; each getter checks it first, since
     * calling a native method whose library was never loaded throws UnsatisfiedLinkError.
     */
    private static boolean libraryLoaded = false;
	
    static {
        try {
            System.loadLibrary("javaReg");
            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(
                        CURRENT_CLASS_NAME, "static", "Loaded javaReg Library");
            }

            libraryLoaded = true;
        } catch (UnsatisfiedLinkError ule) {
            System.out.println("in catch");
            ule.printStackTrace();
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(
                        CURRENT_CLASS_NAME, "static",
                        "ERROR:Could not load the javaReg library!, cannot load Mapped Drives");
            }
        }
    }
	
	
    public static native String getRegEntry(String key);


    public static TreeMap getMappedDrives() {
        String method = "getMappedDrives";
        TreeMap d_Driver_Map = new TreeMap();

        String key;
        char drivel = 0;
        String drive;
        String path;

        if (libraryLoaded) {
            // Codes 65 to 90 are the letters A to Z; for i = 72 the key is
            // HKEY_CURRENT_USER\Network\H\RemotePath and the map key is "H:".
            for (int i = 65; i < 91; i++) {
                drivel = (char) i;
                key = NETWORK_KEY_PREFIX + drivel + REMOTE_PATH_VALUE;
                // The file separator is appended before the error check, which still works because
                // only the start of the reply is tested.
                path = getRegEntry(key) + utilProductPaths.getFileSeparator();
                drive = drivel + ":";
	
                // A reply starting with ERROR means that letter has no mapping and it is skipped;
                // the TreeMap keeps the found drives sorted from A: to Z:.
                if (!path.startsWith("ERROR")) {
                    d_Driver_Map.put(drive, path);
                    if (logging.getInstance().pminReady()) {
                        logging.getInstance().pmin(
                                CURRENT_CLASS_NAME,
                                "getMappedDrives",
                                "Mapped Drive Check (" + drive + "->" + path + ")");
                    }
                }
            }
        }

        return (d_Driver_Map);
    }


    public static String getMsdeLoginMode() {
        String method = "getMsdeLoginMode";
        String loginMode = "";

        if (libraryLoaded) {
            // Unlike getMappedDrives, no ERROR check is made here, so whatever the native call
            // returns is passed on unchanged.
            loginMode = getRegEntry(MSDE_LOGIN_MODE_KEY);
        }

        return(loginMode);
    }


    public static String getMsdeEnabledProtocols() {
        String protocols = "";
        if (libraryLoaded) {
            protocols = getRegEntry(MSDE_PROTOCOL_LIST_KEY);
        }

        return(protocols);
    }

}
