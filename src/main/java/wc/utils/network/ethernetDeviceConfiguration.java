/*
 * Holds the settings of one network interface as key=value pairs and moves them between two text
 * files, an XML fragment and JSON. parseFile reads the interface file into a new instance, filling
 * only the fields whose keys it recognises. It then hands the instance to parseStaticRouteFile,
 * which groups numbered ADDRESS, NETMASK and GATEWAY keys into StaticRoute objects through
 * addStaticRoute and staticRouteSet. writeFile and writeStaticRouteFile write the same two formats
 * back, numbering routes from 0 so a written route file reads back into the same groups. Setting
 * the IP address or netmask re-derives the network address through generateNetwork.
 */
package wc.utils.network;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NetworkException;
import unnamed.CharUtils;
import unnamed.IntParser;

import wc.utils.logging.logging;

public final class ethernetDeviceConfiguration {
    /**
     * Passed as the class name to every logging call in this class.
     */
    private static final String CURRENT_CLASS_NAME = "ethernetDeviceConfiguration";

    /**
     * writeFile compares bootproto against this value and writes GATEWAY only when they are equal.
     */
    public final static String STATIC_BOOTPROTO = "static";
    public final static String ETHERNET_TYPE = "Ethernet";
    public final static String BRIDGE_TYPE = "Bridge";
    /**
     * Default for the dynamic field; while dynamic stays null, writeFile and toXml leave out the
     * DYNAMIC entry.
     */
    public final static String NULL_DYNAMIC = null;
    public final static String DHCP_DYNAMIC = "dhcp";

    // for reading
    private final static String DEVICE_KEY = "DEVICE";
    /**
     * These keys are matched exactly and case-sensitively against the text before the first '=' of
     * each interface-file line, and they are also the keys writeFile emits.
     */
    private final static String BOOTPROTO_KEY = "BOOTPROTO";
    private final static String BROADCAST_KEY = "BROADCAST";
    private final static String IPADDR_KEY = "IPADDR";
    private final static String NETMASK_KEY = "NETMASK";
    private final static String NETWORK_KEY = "NETWORK";
    private final static String ONBOOT_KEY = "ONBOOT";
    private final static String TYPE_KEY = "TYPE";
    private final static String DYNAMIC_KEY = "DYNAMIC";
    private final static String HWADDR_KEY = "HWADDR";
    private final static String GATEWAY_KEY = "GATEWAY";
    private final static String BRIDGE_KEY = "BRIDGE";
    private final static String IPV6INIT_KEY = "IPV6INIT";

    /**
     * Used only in the route file, where ADDRESS, NETMASK and GATEWAY carry a numeric suffix such
     * as ADDRESS0 that ties the three lines of one route together.
     */
    private final static String ADDRESS_KEY = "ADDRESS";

    /**
     * Created once in the constructor and never replaced, so it is never null; it changes only
     * through staticRouteSet and staticRouteReset.
     */
    private ArrayList<StaticRoute> staticRoutes;

    private String device;
    private String bootproto;
    private String broadcast;
    private String ipaddr;
    /**
     * Holds the value of the NETMASK key; the field and key names differ, but they are the same
     * setting.
     */
    private String subnet;
    /**
     * Normally derived from ipaddr and subnet by generateNetwork, although parseFile and
     * networkSet can also store a value directly.
     */
    private String network;
    private String onboot;
    private String type;
    private String dynamic;
    private String hwaddr;
    private String gateway;
    private String bridge;
    private String ipv6init;


    /**
     * ethernetDeviceConfiguration
     *
     */
    public ethernetDeviceConfiguration() {
        final String currentMethod = "ethernetDeviceConfiguration";

        // Device starts as an empty string rather than null, so writeFile always emits a DEVICE
        // line unless deviceSet(null) is called.
        this.device = "";
        this.bootproto = null;
        this.broadcast = null;
        this.ipaddr = null;
        this.subnet = null;
        this.network = null;
        // These defaults survive parsing for any key missing from the file, so a file without
        // ONBOOT still yields "yes" and one without TYPE still yields Ethernet.
        this.onboot = "yes";
        this.type = ETHERNET_TYPE;
        this.dynamic = NULL_DYNAMIC;
        this.hwaddr = null;
        this.gateway = null;
        this.bridge = null;
        this.ipv6init = "no";

        this.staticRoutes = new ArrayList<StaticRoute>();
    }


    /**
     * parseFile
     *
     * throws NetworkException
     */
    public static ethernetDeviceConfiguration parseFile(String fileName, String routeFile) throws NetworkException {
        final String currentMethod = "parseFile";

        // Fields are assigned directly below, not through the setters, so a NETWORK value from the
        // file is kept as read and generateNetwork is not run.
        ethernetDeviceConfiguration returnValue = new ethernetDeviceConfiguration();

        try {
            File file = new File(fileName);

            // When the interface file does not exist the method returns null instead of throwing,
            // and the route file is not read at all.
            if (file.exists()) {
                FileInputStream in = new FileInputStream(file);
                InputStreamReader istrmRead = new InputStreamReader(in);
                BufferedReader inReader = new BufferedReader(istrmRead);

                boolean keepReading = true;
                while (keepReading) {
                    String readInput = inReader.readLine();

                    if (readInput == null) {
                        keepReading = false;
                    } else {
                        // Only a '#' in the first column marks a comment; a line with leading
                        // whitespace before '#' is still checked for '='.
                        if (readInput.startsWith("#")) {
                            // skip the comment lines
                        } else {
                            int equalsPosn = readInput.indexOf("=");

                            if (equalsPosn > -1) {
                                // The value is everything after the first '=', unchanged, so
                                // quotes and trailing spaces are kept. A key that appears twice
                                // keeps its later value.
                                String key = readInput.substring(0, equalsPosn);
                                String value = readInput.substring(equalsPosn + 1);

                                if (key.equals(DEVICE_KEY)) {
                                    returnValue.device = value;
                                } else if (key.equals(BOOTPROTO_KEY)) {
                                    returnValue.bootproto = value;
                                } else if (key.equals(BROADCAST_KEY)) {
                                    returnValue.broadcast = value;
                                } else if (key.equals(IPADDR_KEY)) {
                                    returnValue.ipaddr = value;
                                } else if (key.equals(NETMASK_KEY)) {
                                    returnValue.subnet = value;
                                } else if (key.equals(NETWORK_KEY)) {
                                    returnValue.network = value;
                                } else if (key.equals(ONBOOT_KEY)) {
                                    returnValue.onboot = value;
                                } else if (key.equals(TYPE_KEY)) {
                                    returnValue.type = value;
                                } else if (key.equals(DYNAMIC_KEY)) {
                                    returnValue.dynamic = value;
                                } else if (key.equals(HWADDR_KEY)) {
                                    returnValue.hwaddr = value;
                                } else if (key.equals(GATEWAY_KEY)) {
                                    returnValue.gateway = value;
                                } else if (key.equals(BRIDGE_KEY)) {
                                    returnValue.bridge = value;
                                } else if (key.equals(IPV6INIT_KEY)) {
                                    returnValue.ipv6init = value;
                                } else {
                                    // don't care about others keys.
                                }
                            } else {
                                // not a = sign... so not a key/value pair
                            }
                        }
                    }
                }

                // Closing the BufferedReader also closes the wrapped reader and file stream.
                inReader.close();

                // Route parsing runs only after the interface file is fully read; a missing route
                // file just leaves the route list empty.
                parseStaticRouteFile(returnValue, routeFile);
            } else {
                returnValue = null;
            }
        } catch (java.io.IOException ioExc) {
            // Only the message of the IOException is carried into the NetworkException.
            throw new NetworkException(ioExc.getMessage());
        }

        return (returnValue);
    }


    /**
     * parseStaticRouteFile
     *
     */
    public static void parseStaticRouteFile(ethernetDeviceConfiguration returnValue, String routeFile) {
        // These hold the parts of the route being collected and are cleared each time a new route
        // number starts.
        String address = null;
        String netmask = null;
        String gateway = null;
        // A value of -1 means no key has been seen yet, so the first key never flushes an empty
        // route.
        int lastRuleNumber = -1;

        BufferedReader inReader = null;
        try {
            File file = new File(routeFile);

            // Nothing is read when the route file is missing or no configuration was given.
            if (file.exists() && (returnValue != null)) {
                FileInputStream in = new FileInputStream(file);
                InputStreamReader istrmRead = new InputStreamReader(in);
                inReader = new BufferedReader(istrmRead);

                boolean keepReading = true;
                while (keepReading) {
                    String readInput = inReader.readLine();

                    if (readInput == null) {
                        keepReading = false;
                        // add the last one.
                        addStaticRoute(returnValue, address, gateway, netmask);
                    } else {
                        if (readInput.startsWith("#")) {
                            // skip the comment lines
                        } else {
                            int equalsPosn = readInput.indexOf("=");

                            if (equalsPosn > -1) {
                                String key = readInput.substring(0, equalsPosn);
                                String value = readInput.substring(equalsPosn + 1);

                                // Lines belong to the same route while their numbers repeat. For
                                // example, ADDRESS0, GATEWAY0 and NETMASK0 form route 0, and
                                // reading ADDRESS1 flushes route 0 before storing the new address.
                                int ruleNumber = findRouteIndex(key);

                                // A route is flushed whenever the number differs from the previous
                                // line's number, so grouping depends on line order: ADDRESS0,
                                // ADDRESS1, GATEWAY0 produces three routes rather than two.
                                if ((lastRuleNumber != -1) && (lastRuleNumber != ruleNumber)) {
                                    addStaticRoute(returnValue, address, gateway, netmask);
                                    address = null;
                                    netmask = null;
                                    gateway = null;
                                }

                                // Keys outside the three route keys also update the number, so
                                // such a line can split a group.
                                lastRuleNumber = ruleNumber;

                                // Matching is by prefix, because each key carries its route number
                                // after the name.
                                if (key.startsWith(ADDRESS_KEY)) {
                                    address = value;
                                } else if (key.startsWith(NETMASK_KEY)) {
                                    netmask = value;
                                } else if (key.startsWith(GATEWAY_KEY)) {
                                    gateway = value;
                                } else {
                                    // don't care about others keys.
                                }

                            } else {
                                // not a = sign... so not a key/value pair
                            }
                        }
                    }
                }


            } else {
            }
        } catch (java.io.IOException ioExc) {
            // Read errors are logged and not rethrown, so routes read before the error stay in the
            // configuration.
            if (logging.getInstance().perrReady()) {
                logging.getInstance()
                       .perrStackTrace(CURRENT_CLASS_NAME, "currentMethod", ioExc);
            }
        } finally {
            // Closed in finally so the file is released even when reading stops on an exception.
            if (inReader != null) {
                try {
                    inReader.close();
                } catch (IOException exc) {
                }
            }
        }
    }


    /**
     * findRouteIndex - the number after the last non-digit character of the key, or -1
     *
     */
    private static int findRouteIndex(String routeName) {
        // Scans backwards from the last character to the first non-digit and parses the digits
        // after it. For ADDRESS12 the scan passes '2' and '1', stops at 'S' at index 6 and parses
        // "12".
        int counter = routeName.length() - 1;

        // The loop stops before index 0, so that character is never examined: a one-character key,
        // or a key whose characters after the first are all digits, returns -1.
        while (counter != 0) {
            char current = routeName.charAt(counter);

            if (!CharUtils.isDigit(current)) {
                // The first argument to IntParser.parseInt is -1.
                return (IntParser.parseInt(-1, routeName.substring(counter + 1)));
            }

            counter--;
        }

        return (-1);
    }


    /**
     * addStaticRoute
     *
     */
    public static void addStaticRoute(ethernetDeviceConfiguration cfg, String staticAddress, String
                                      staticGateway, String staticNetmask) {
        try {
            // The constructor takes address, gateway, netmask in that order, unlike the address,
            // netmask, gateway order used in the route file. A route whose construction throws
            // InvalidParameterException is logged and not added.
            cfg.staticRouteSet(new StaticRoute(staticAddress, staticGateway, staticNetmask));
        } catch (InvalidParameterException parExc) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance()
                       .perrStackTrace(CURRENT_CLASS_NAME, "currentMethod", parExc);
            }
        }
    }


    /**
     * writeFile
     *
     * throws NetworkException
     */
    public void writeFile(String fileName) throws NetworkException {
        final String currentMethod = "writeFile";

        try {
            File file = new File(fileName);

            // Truncates any existing file. PrintWriter does not throw IOException from println, so
            // write errors are read back with checkError() after closing.
            FileOutputStream stream = new FileOutputStream(file);
            PrintWriter output = new PrintWriter(stream, true);

            // Null fields are skipped, so a field cleared with its setter disappears from the
            // rewritten file. Keys are always written in this fixed order.
            if (this.device != null) {
                output.println(DEVICE_KEY + "=" + this.device);
            }

            if (this.bootproto != null) {
                output.println(BOOTPROTO_KEY + "=" + this.bootproto);
            }

            if (this.broadcast != null) {
                output.println(BROADCAST_KEY + "=" + this.broadcast);
            }

            if (this.ipaddr != null) {
                output.println(IPADDR_KEY + "=" + this.ipaddr);
            }

            if (this.subnet != null) {
                output.println(NETMASK_KEY + "=" + this.subnet);
            }

            if (this.network != null) {
                output.println(NETWORK_KEY + "=" + this.network);
            }

            if (this.onboot != null) {
                output.println(ONBOOT_KEY + "=" + this.onboot);
            }

            if (this.type != null) {
                output.println(TYPE_KEY + "=" + this.type);
            }

            if (this.dynamic != null) {
                output.println(DYNAMIC_KEY + "=" + this.dynamic);
            }

            if (this.hwaddr != null) {
                output.println(HWADDR_KEY + "=" + this.hwaddr);
            }

            if (this.gateway != null) {
                // The gateway is written only when bootproto is exactly "static"; with DHCP or a
                // null bootproto the stored gateway is left out of the file.
                if (STATIC_BOOTPROTO.equals(this.bootproto)) {
                    output.println(GATEWAY_KEY + "=" + this.gateway);
                }
            }

            if (this.bridge != null) {
                output.println(BRIDGE_KEY + "=" + this.bridge);
            }

            if (this.ipv6init != null) {
                output.println(IPV6INIT_KEY + "=" + this.ipv6init);
            }

            // checkError runs after close so that an error from the final flush is still reported
            // as a NetworkException.
            output.close();
            if (output.checkError()) {
                throw new NetworkException("error writing " + fileName);
            }
        } catch (java.io.IOException ioExc) {
            // A file that cannot be opened for writing reaches this catch and is converted to
            // NetworkException.
            throw new NetworkException(ioExc.getMessage());
        }
    }


    /**
     * writeStaticRouteFile - Track number, address, netmask and gateway
     *
     */
    public void writeStaticRouteFile(String fileName) {
        final String currentMethod = "writeStaticRouteFile";

        PrintWriter output = null;
        try {
            File file = new File(fileName);

            // An empty route list writes nothing and deletes the file instead, so a later
            // parseStaticRouteFile finds no file and returns no routes.
            if (!staticRoutes.isEmpty()) {
                FileOutputStream stream = new FileOutputStream(file);
                output = new PrintWriter(stream, true);

                // Numbering starts at 0 and increases by one per route, matching the suffixes that
                // findRouteIndex extracts when the file is read back.
                int counter = 0;

                for (StaticRoute route : this.staticRoutes) {
                    output.println(ADDRESS_KEY + counter + "=" + route.addressGet());
                    output.println(GATEWAY_KEY + counter + "=" + route.gatewayGet());
                    output.println(NETMASK_KEY + counter + "=" + route.netmaskGet());
                    // The blank line after each route is only a separator; the reader skips lines
                    // without '='.
                    output.println();

                    counter++;
                }

                if (logging.getInstance()
                           .pminReady()) {
                    logging.getInstance()
                           .pmin(CURRENT_CLASS_NAME, currentMethod, "Wrote (" + fileName + ") with (" + staticRoutes.size() +
                                 ") entries.");
                }
            } else {
                // File.delete returns false without throwing when the file is absent, so a missing
                // file is not treated as an error here.
                file.delete();
                if (logging.getInstance()
                           .pminReady()) {
                    logging.getInstance()
                           .pmin(CURRENT_CLASS_NAME, currentMethod, "Deleted (" + fileName +
                                 ") because no static route entries");
                }
            }

        } catch (java.io.IOException ioExc) {
            // Write failures are logged, not thrown, so callers get no signal that the route file
            // is incomplete.
            if (logging.getInstance().perrReady()) {
                logging.getInstance()
                       .perrStackTrace(CURRENT_CLASS_NAME, "currentMethod", ioExc);
            }
        } finally {
            // Closed in finally so the stream is released even if writing stops on an exception.
            if (output != null) {
                output.close();
            }
        }
    }


    /**
     * toXml
     *
     */
    public String toXml() {
        final String currentMethod = "toXml";
        // Device settings are indented two tabs and each route gets a third, so routes nest one
        // level deeper in the XML.
        final String tabs = "\t\t";

        StringBuffer xml = new StringBuffer();

        // Each non-null field becomes one self-closing set element. Gateway and broadcast are not
        // emitted here, unlike in writeFile.
        if (this.device != null)
            xml.append(tabs)
               .append("<set device=\"")
               .append(this.device)
               .append("\"/>")
               .append("\n");

        if (this.bootproto != null)
            xml.append(tabs)
               .append("<set bootproto=\"")
               .append(this.bootproto)
               .append("\"/>")
               .append("\n");

        if (this.ipaddr != null)
            xml.append(tabs)
               .append("<set ipaddr=\"")
               .append(this.ipaddr)
               .append("\"/>")
               .append("\n");

        if (this.subnet != null)
            xml.append(tabs)
               .append("<set subnet=\"")
               .append(this.subnet)
               .append("\"/>")
               .append("\n");

        if (this.network != null)
            xml.append(tabs)
               .append("<set network=\"")
               .append(this.network)
               .append("\"/>")
               .append("\n");

        if (this.onboot != null)
            xml.append(tabs)
               .append("<set onboot=\"")
               .append(this.onboot)
               .append("\"/>")
               .append("\n");

        if (this.type != null)
            xml.append(tabs)
               .append("<set type=\"")
               .append(this.type)
               .append("\"/>")
               .append("\n");

        if (this.dynamic != null)
            xml.append(tabs)
               .append("<set dynamic=\"")
               .append(this.dynamic)
               .append("\"/>")
               .append("\n");

        if (this.hwaddr != null)
            xml.append(tabs)
               .append("<set hwaddr=\"")
               .append(this.hwaddr)
               .append("\"/>")
               .append("\n");

        if (this.bridge != null)
            xml.append(tabs)
               .append("<set bridge=\"")
               .append(this.bridge)
               .append("\"/>")
               .append("\n");

        if (this.ipv6init != null)
            xml.append(tabs)
               .append("<set ipv6init=\"")
               .append(this.ipv6init)
               .append("\"/>")
               .append("\n");

        for (StaticRoute route : this.staticRoutes) {
            // Each route builds its own XML from the indent it is given.
            xml.append(route.toXml(tabs + "\t"));
        }


        return (xml.toString());
    }


    /**
     * generateNetwork - Uses the ipaddress and the subnet mask to determine the network address
     * ipaddr 192.168.161.251 mask 255.255.255.0 = .0 in the last byte network 192.168.161.0.
     *
     */
    public void generateNetwork() {
        final String currentMethod = "generateNetwork";

        // assume n/a unless we have an ip and netmask
        if ((this.ipaddr != null) && (this.subnet != null)) {
            StringTokenizer ipTok = new StringTokenizer(this.ipaddr, ".");
            StringTokenizer subnetTok = new StringTokenizer(this.subnet, ".");
            StringBuffer bufferedNetwork = new StringBuffer();

            // When the two strings have different numbers of parts, only the shorter count is
            // used, so "10.1.2" with a four-part mask gives a three-part network.
            int minCount = Math.min(ipTok.countTokens(), subnetTok.countTokens());

            for (int counter = 0; counter < minCount; counter++) {
                String ipTokenValue = ipTok.nextToken();
                String subnetTokenValue = subnetTok.nextToken();

                int ipAsInt = IntParser.parseInt(-1, ipTokenValue);
                int subnetAsInt = IntParser.parseInt(-1, subnetTokenValue);

                // An octet that IntParser returns -1 for, in either string, is written as 0
                // instead of being combined.
                if ((ipAsInt != -1) && (subnetAsInt != -1)) {
                    bufferedNetwork.append(ipAsInt & subnetAsInt);
                } else {
                    bufferedNetwork.append("0");
                }

                // A dot is added after every octet except the last.
                if (counter != (minCount - 1)) {
                    bufferedNetwork.append(".");
                }
            }
            this.network = bufferedNetwork.toString();

        } else {
            // When either input is missing, the network is cleared rather than left with an older
            // value.
            this.network = null;
        }
    }


    /**
     * toJSON
     *
     * throws JSONException
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject returnValue = new JSONObject();

        // In org.json, putting a null value removes the key, so a null ipaddr or device leaves
        // that field out of the object.
        returnValue.put("ip", this.ipaddr);
        returnValue.put("device", this.device);

        // Unlike writeFile, the gateway is included here whatever bootproto is.
        if (this.gateway != null) {
            returnValue.put("gateway", this.gateway);
        }

        JSONArray addresses = new JSONArray();

        for (StaticRoute route : this.staticRoutes) {
            addresses.put(route.toJSON());
        }

        // "routes" is always present, as an empty array when there are no routes.
        returnValue.put("routes", addresses);

        return (returnValue);
    }


    /**
     * deviceGet returns "device"
     *
     * @return      String The gets the device name for this network.
     */
    public String deviceGet() {
        return (this.device);
    }


    /**
     * bootprotoGet returns "bootproto"
     *
     * @return      String The bootproto.
     */
    public String bootprotoGet() {
        return (this.bootproto);
    }


    /**
     * broadcastGet The broadcast address
     *
     * @return      String
     */
    public String broadcastGet() {
        return (this.broadcast);
    }


    /**
     * ipaddrGet retrieves the IP address
     *
     * @return      String The IP address.
     */
    public String ipaddrGet() {
        return (this.ipaddr);
    }


    /**
     * subnetGet retrieves the subnet address
     *
     * @return      String The subnet address.
     */
    public String subnetGet() {
        // Returns the value stored under the NETMASK key.
        return (this.subnet);

    }


    /**
     * networkGet The network address
     *
     * @return      String
     */
    public String networkGet() {
        // Returns the value last set by generateNetwork, networkSet or parsing, whichever ran most
        // recently.
        return (this.network);
    }


    /**
     * onbootGet The onboot.
     *
     * @return      String
     */
    public String onbootGet() {
        return (this.onboot);
    }


    /**
     * typeGet The type.
     *
     * @return      String
     */
    public String typeGet() {
        return (this.type);
    }


    /**
     * dynamicGet The dynamic.
     *
     * @return      String
     */
    public String dynamicGet() {
        return (this.dynamic);
    }


    /**
     * hwaddrGet The hwaddr.
     *
     * @return      String
     */
    public String hwaddrGet() {
        return (this.hwaddr);
    }


    /**
     * gatewayGet The gateway.
     *
     * @return      String
     */
    public String gatewayGet() {
        return (this.gateway);
    }


    /**
     * bridgeGet The bridge
     *
     * @return      String
     */
    public String bridgeGet() {
        return (this.bridge);
    }


    /**
     * ipv6initGet The ipv6Init
     *
     * @return      String
     */
    public String ipv6initGet() {
        return (this.ipv6init);
    }


    /**
     * staticRouteSet
     *
     */
    public void staticRouteSet(StaticRoute staticRoute) {
        final String currentMethod = "staticRouteSet";

        // Routes are kept in insertion order, which sets their numbers when writeStaticRouteFile
        // runs; adding the same route twice stores it twice.
        this.staticRoutes.add(staticRoute);

        if (logging.getInstance()
                   .pminReady()) {
            logging.getInstance()
                   .pmin(CURRENT_CLASS_NAME, currentMethod, "Added to (" + this.device + ")-> (" + staticRoute + ")");
        }
    }


    /**
     * deviceSet sets "device"
     *
     * @param       device The Device to set.
     */
    public void deviceSet(String device) {
        this.device = device;
    }


    /**
     * bootprotoSet sets "bootproto"
     *
     * @param       bootproto The bootproto to set.
     */
    public void bootprotoSet(String bootproto) {
        this.bootproto = bootproto;
    }


    /**
     * broadcastSet The broadcast address to set
     *
     * @param       broadcast The constant String.
     */
    public void broadcastSet(String broadcast) {
        this.broadcast = broadcast;
    }


    /**
     * ipaddrSet sets the ip address
     *
     * @param       ipaddr The IpAddr to set.
     */
    public void ipaddrSet(String ipaddr) {
        this.ipaddr = ipaddr;

        // Re-deriving here means a value given earlier to networkSet is overwritten; to keep a
        // custom network, call networkSet after this.
        this.generateNetwork();
    }


    /**
     * subnetSet sets the subnet
     *
     * @param       subnet The subnet address.
     */
    public void subnetSet(String subnet) {
        this.subnet = subnet;

        // Same as ipaddrSet: a subnet change recomputes the network, or clears it when ipaddr is
        // null.
        this.generateNetwork();
    }


    /**
     * networkSet The network address to set.
     *
     * @param       network The network
     */
    public void networkSet(String network) {
        // Stored as given, with no check against ipaddr and subnet; a later ipaddrSet or subnetSet
        // replaces it.
        this.network = network;
    }


    /**
     * onbootSet The onboot value to set.
     *
     * @param       onboot The onboot
     */
    public void onbootSet(String onboot) {
        this.onboot = onboot;
    }


    /**
     * typeSet The type of the device.
     *
     * @param       type The type
     */
    public void typeSet(String type) {
        this.type = type;
    }


    /**
     * dynamicSet The dynamic setting.
     *
     * @param       dynamic The dynamic
     */
    public void dynamicSet(String dynamic) {
        this.dynamic = dynamic;
    }


    /**
     * hwaddrSet The hwaddr to set.
     *
     * @param       hwaddr The hardware address
     */
    public void hwaddrSet(String hwaddr) {
        this.hwaddr = hwaddr;
    }


    /**
     * gatewaySet The gateway address
     *
     * @param       gateway The gateway address
     */
    public void gatewaySet(String gateway) {
        final String currentMethod = "gatewaySet";
        // Storing a gateway does not put it into the interface file unless bootproto is static;
        // see writeFile.
        this.gateway = gateway;

        if (logging.getInstance()
                   .pdebugReady()) {
            logging.getInstance()
                   .pdebug(CURRENT_CLASS_NAME, currentMethod, "Setting gateway to:(" + gateway + ")");
        }
    }


    /**
     * bridgeSet
     *
     * @param       bridge The bridge.
     */
    public void bridgeSet(String bridge) {
        this.bridge = bridge;
    }


    /**
     * ipv6initSet The Ipv6 Init setting.
     *
     * @param       ipv6init The parameter
     */
    public void ipv6initSet(String ipv6init) {
        this.ipv6init = ipv6init;
    }


    /**
     * staticRouteReset Clear all static routes...
     *
     */
    public void staticRouteReset() {
        // The logging call below is given "staticRouteSet" as the method name.
        final String currentMethod = "staticRouteSet";

        if (logging.getInstance()
                   .pmedReady()) {
            logging.getInstance()
                   .pmed(CURRENT_CLASS_NAME, currentMethod, "CLEARING (" + this.staticRoutes + ")");
        }

        // Clears the same list object, so any view obtained from staticRouteGet now shows it
        // empty.
        this.staticRoutes.clear();
    }


    /**
     * staticRouteGet
     *
     * @return      List <StaticRoute>
     */
    public List<StaticRoute> staticRouteGet() {
        // Returns a read-only view of the live list: callers cannot add or remove routes through
        // it, but later calls to staticRouteSet or staticRouteReset show up in it.
        return (Collections.unmodifiableList(this.staticRoutes));
    }
}
