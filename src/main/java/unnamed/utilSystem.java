/*
 * Static helpers for the running JVM and host: sleeping, memory and system-property logging, a
 * forced garbage collection that can also run an external cache-clearing command, IPv4 address and
 * host-name lookup across network interfaces, the caller's method name, random free-port selection
 * and class-path listing. The methods share no state. Logging goes through the logging singleton
 * and is gated on its ready checks. garbageCollect builds on getMemoryStats and clearDiskCache,
 * findFreePort on isPortInUse, and dumpSystemProperties ends with dumpRuntime.
 */
package unnamed;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

public class utilSystem
{

    private static final String logSource = "utilSystem";

    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Thread Management
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------

    public static void sleep(final long milliseconds)
    {
        // Sleeps quietly; an interrupt is not logged.
        sleep(milliseconds, true);
    }

    public static void sleepVerbose(long milliseconds)
    {
        // Same sleep, but the stack trace is logged when the thread is interrupted.
        sleep(milliseconds, false);
    }

    /**
     * Zero or negative durations return at once. On interruption the sleep ends early and the
     * interrupt flag is set again, because catching InterruptedException clears it and callers
     * checking the flag would otherwise miss it.
     */
    public static void sleep(final long milliseconds, final boolean suppressExceptions)
    {
        final String methodName = "threadSleep";
        try {
            if (milliseconds > 0) {
                Thread.sleep(milliseconds);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            if (!suppressExceptions && logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(utilSystem.logSource, methodName, e);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Diagnostics
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------

    public static void dumpRuntime()
    {
        final String methodName = "dumpRuntime";
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(utilSystem.logSource, methodName, utilSystem.getRuntimeInfo());
        }
    }

    /**
     * Formats getMemoryStats as one line in whole megabytes. The value labelled Total is stats[2],
     * which getMemoryStats fills from maxMemory.
     */
    public static String getRuntimeInfo()
    {
        final String methodName = "getRuntimeInfo";
        StringBuffer result = new StringBuffer();
        final long[] stats = getMemoryStats();

        result.append("virtual memory:");
        result.append("Used(");
        result.append(stats[0]);
        result.append(" MB)");
        result.append(",Free(");
        result.append(stats[1]);
        result.append(" MB)");
        result.append(",Total(");
        result.append(stats[2]);
        result.append(" MB)");

        return result.toString();
    }

    /**
     * Index 0 is heap in use (totalMemory minus freeMemory) and index 2 is maxMemory. Index 1 is
     * max minus used, the room left before the heap limit rather than freeMemory. Example: total
     * 512 MB, free 200 MB and max 1024 MB give {312, 712, 1024}. Each value is truncated to whole
     * megabytes by integer division.
     */
    public static long[] getMemoryStats()
    {
        final String methodName = "getMemoryStats";
        final long[] result = new long[3];

        Runtime runtime = Runtime.getRuntime();

        // Values in MB: used, free, max
        result[0] = ((runtime.totalMemory() - runtime.freeMemory()) / 1024) / 1024;
        result[2] = (runtime.maxMemory() / 1024) / 1024;
        // This value is derived from the two truncated figures, so it must be computed after
        // result[0] and result[2].
        result[1] = result[2] - result[0];

        return result;
    }

    /**
     * Does nothing unless medium-level logging is ready. It then logs each system property, then
     * the two IP-preference properties (null when unset), then the heap figures through
     * dumpRuntime, which logs only at the minimum level.
     */
    public static void dumpSystemProperties()
    {
        final String methodName = "dumpSystemProperties";
        if (logging.getInstance().pmedReady()) {
            Properties systemInfo = System.getProperties();
            Enumeration enums = systemInfo.propertyNames();
            String name = null;
            String value = null;
            while (enums.hasMoreElements()) {
                name = (String)enums.nextElement();
                value = systemInfo.getProperty(name);
                if (logging.getInstance().pmedReady()) {
                    logging.getInstance()
                            .pmed(utilSystem.logSource, methodName, new StringBuffer().append("system properties:").append(name).append("(")
                                    .append(value).append(")").toString());
                }
            }

            // -->Display relevant system properties
            String[] systemPropertyNames = {"java.net.preferIPv4Stack", "java.net.preferIPv6Addresses"};
            // java.net.preferIPv4Stack and java.net.preferIPv6Addresses are standard java.net
            // properties that choose the IPv4 or IPv6 preference of the networking stack.
            String propName, propValue;

            for (int i = 0; i < systemPropertyNames.length; i++) {
                propName = systemPropertyNames[i];
                propValue = systemInfo.getProperty(propName);
                if (logging.getInstance().pmedReady()) {
                    logging.getInstance()
                            .pmed(utilSystem.logSource, methodName, new StringBuffer().append("extra properties:").append(propName).append("(")
                                    .append(propValue).append(")").toString());
                }
            }

            // -->Dump runtime stats
            utilSystem.dumpRuntime();
        }
    }

    /**
     * This method forces garbage collection and also logs some statistics pertaining to VM utilization.
     *
     */
    public static void garbageCollect()
    {

        // -->Get pre-stats
        long[] stats = utilSystem.getMemoryStats();
        // getMemoryStats reports megabytes, so the values are multiplied back to bytes for
        // formatBytes; anything below one megabyte was already lost to truncation.
        String preStats = StringUtils.formatBytes(stats[0] * 1024 * 1024) + " / " + StringUtils.formatBytes(stats[1] * 1024 * 1024) + " / "
                + StringUtils.formatBytes(stats[2] * 1024 * 1024);
        if (logging.getInstance().pminReady()) {
            logging.getInstance()
                    .pmin(utilSystem.logSource, "garbageCollect", String.format("Memory:Pre:(Actual)/(Free)/(Max):%s", preStats));
        }

        // -->Collect
        System.gc();
        // System.gc and runFinalization are requests to the JVM; the post-stats show whatever they
        // achieved.
        System.runFinalization();

        // Runs between the collection and the second measurement, so its time and effect land
        // before the post-stats.
        clearDiskCache();

        // -->Get post-stats
        stats = utilSystem.getMemoryStats();
        String postStats = StringUtils.formatBytes(stats[0] * 1024 * 1024) + " / " + StringUtils.formatBytes(stats[1] * 1024 * 1024) + " / "
                + StringUtils.formatBytes(stats[2] * 1024 * 1024);
        if (logging.getInstance().pminReady()) {
            logging.getInstance()
                    .pmin(utilSystem.logSource, "garbageCollect", String.format("Memory:Post:(Actual)/(Free)/(Max):%s", postStats));
        }

    }

    /**
     * Acts only when the clear_cache_command system property is set. It then runs that command
     * prefixed with sudo through CommandRunner, bounded to 10 seconds, and reports the command and
     * its output log as a MEMORY event.
     */
    public static void clearDiskCache()
    {

        String command = System.getProperty("clear_cache_command");
        if (command != null) {
            CommandRunner exec = new CommandRunner();
            exec.executeWithTimeout(Arrays.asList(new String[] {"sudo", command}), 10, TimeUnit.SECONDS);
            loggingEvent.report("MEMORY", String.format("Command: %s\nResult: %s", command, exec.getOutputLog()));
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Host
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------
    public final static String getHostname()
    {
        // Returns the host name of an IPv4 address on an interface not named "lo", or null when
        // there is none or enumeration fails. The break leaves only the address loop, so the outer
        // loop keeps going and a later interface overwrites the result. The answer therefore comes
        // from the last interface in enumeration order that has an IPv4 address.
        String methodName = "getHostname";
        String result = null;
        try {
            Enumeration e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface)e.nextElement();
                String name = ni.getName();
                if (!name.equalsIgnoreCase("lo")) {
                    Enumeration ex = ni.getInetAddresses();
                    while (ex.hasMoreElements()) {
                        InetAddress ia = (InetAddress)ex.nextElement();
                        if (ia instanceof Inet4Address) {
                            result = ia.getHostName();
                            break;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(utilSystem.logSource, methodName, "FATAL ERROR: Unable to Enumerate NICs/IPs");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(utilSystem.logSource, methodName, ex);
            }
        }
        return result;
    }

    public final static String getLocalHostName()
    {
        // Asks InetAddress.getLocalHost for its name; any exception is logged and yields null.
        final String methodName = "getLocalHostName";
        String result = null;
        try {
            result = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(utilSystem.logSource, methodName, "ERROR:(" + e + ")");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(utilSystem.logSource, methodName, e);
            }

        }
        return result;
    }

    public final static String getLocalHostAddress()
    {
        // Returns the local host's textual address, or null on failure. It logs under the same
        // method name as getLocalHostName.
        final String methodName = "getLocalHostName";
        String result = null;
        try {
            result = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(utilSystem.logSource, methodName, "ERROR:(" + e + ")");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(utilSystem.logSource, methodName, e);
            }

        }
        return result;
    }

    public final static String getIpAddress(String hostNameOrAddress)
    {
        // Resolves a name or literal address to its textual IP. An unknown host returns null
        // without logging; other exceptions are logged and also give null.
        final String methodName = "getIpAddress";
        String result = null;
        try {
            result = InetAddress.getByName(hostNameOrAddress).getHostAddress();
        } catch (UnknownHostException e) {
            // If not found, just ignore the exception.
        } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(utilSystem.logSource, methodName, e);
            }
        }
        return result;
    }

    public static List<String> getAllLocalAddresses()
    {
        // Collects every IPv4 address of every interface not named "lo", in enumeration order.
        // After a SocketException the list holds whatever was gathered before it, possibly
        // nothing, and is never null.
        String methodName = "getAllLocalAddresses";
        List<String> ipList = new ArrayList<String>();
        try {
            for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();) {
                NetworkInterface iface = ifaces.nextElement();
                String name = iface.getName();
                if (!name.equalsIgnoreCase("lo")) {
                    for (Enumeration<InetAddress> addresses = iface.getInetAddresses(); addresses.hasMoreElements();) {
                        InetAddress ia = addresses.nextElement();
                        if (ia instanceof Inet4Address) {
                            String ip = ia.getHostAddress();
                            ipList.add(ip);
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(utilSystem.logSource, methodName, "FATAL ERROR: Unable to Enumerate NICs/IPs");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(utilSystem.logSource, methodName, ex);
            }
        }

        return ipList;
    }

    public static String getLocalAddress()
    {
        // Walks the interfaces the same way as getHostname but returns the textual address, so it
        // also ends with the first IPv4 address of the last qualifying interface, or null.
        String methodName = "getLocalAddress";
        String result = null;
        try {
            Enumeration e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface)e.nextElement();
                String name = ni.getName();
                if (!name.equalsIgnoreCase("lo")) {
                    Enumeration ex = ni.getInetAddresses();
                    while (ex.hasMoreElements()) {
                        InetAddress ia = (InetAddress)ex.nextElement();
                        if (ia instanceof Inet4Address) {
                            result = ia.getHostAddress();
                            break;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(utilSystem.logSource, methodName, "FATAL ERROR: Unable to Enumerate NICs/IPs");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(utilSystem.logSource, methodName, ex);
            }
        }

        return result;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Tools
    // ---------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static String getCurrentMethodName()
    {
        // Index 0 of a fresh exception's stack trace is this method, so index 1 is the method that
        // called it: calling it from foo() returns "foo". The result is an empty string if the
        // lookup throws.
        String methodName = "getCurrentMethod";
        String result = "";
        try {
            result = new Exception().getStackTrace()[1].getMethodName();
        } catch (Throwable t) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(utilSystem.logSource, methodName, "ERROR:(" + t + ")");
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(utilSystem.logSource, methodName, t);
            }
        }
        return result;
    }

    /**
     * Picks random ports in [minPort, minPort + maxOffset) until isPortInUse reports one free;
     * maxOffset 1000 and minPort 20000 try 20000 to 20999. maxOffset must be positive, since
     * Random.nextInt throws IllegalArgumentException otherwise. There is no attempt limit, so the
     * loop keeps going as long as every port in the range is busy.
     */
    public static int findFreePort(final int maxOffset, final int minPort)
    {
        Random rand = new Random();
        int result = minPort;
        do {
            result = rand.nextInt(maxOffset) + minPort;
        } while (isPortInUse(result));
        return result;
    }

    /**
     * A port counts as free only if a ServerSocket can be bound to it and closed. Negative ports,
     * ports above 65535 (which the ServerSocket constructor rejects) and bind failures all count
     * as in use. Port 0 binds an ephemeral port and so reports free.
     */
    public static boolean isPortInUse(final int port)
    {
        if (port < 0) {
            return true;
        }

        try {
            (new ServerSocket(port)).close();
            return false;
        } catch (Exception e) {
            return true;
        }
    }
    
    /**
     * Splits java.class.path on path.separator and copies the pieces into a new list in order.
     * split takes a regex, and the usual separators, colon and semicolon, are not regex
     * metacharacters. An empty class path yields a single empty entry.
     */
    public static List<String> getClassPathEntries() 
    {
        List<String> classPathEntries = new ArrayList<>();
        Arrays.asList(System.getProperty("java.class.path")
            .split(System.getProperty("path.separator"))).stream()
            .forEach(classPathEntry -> {
                classPathEntries.add(classPathEntry);
            });
        
        return classPathEntries;
    }
}
