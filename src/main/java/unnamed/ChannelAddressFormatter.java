/*
 * Turns NIO channels and selection keys into diagnostic text. describeChannel and describeKeyMap
 * read socket state into string maps under fixed key names. The format methods pull those keys
 * into either a one-line form, (local - remote):(flag/flag/...), or a tab-indented table of tr/td
 * rows. channelHeader and keyHeader print label lines in the same field order as formatChannel and
 * formatKey. describeKey skips the map and builds a ChannelResult.KeyState from the same socket
 * readings. Lookups on the underlying socket sit in try blocks, whose failures become text or
 * false flags instead of exceptions.
 */
package unnamed;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ChannelAddressFormatter {

    private static final String TAG = "ServerUtilities";

    /**
     * Gives a one-line form such as (L - R):(true/true/true/false/true), with flags in the order
     * registered, open, bound, closed, connected. A null channel prints NSD in every slot. A
     * server channel has no RemoteSocketAddress or IsConnected entry in the map, so StringBuilder
     * appends the text null in those two slots.
     */
    public static String formatChannel(SelectableChannel chan) {
        //Build result
        StringBuilder ret = new StringBuilder();

        //Describe channel
        Map<String, String> desc = describeChannel(chan);

        //Interstion list formatting
        ret.append("(").append(desc.get("LocalSocketAddress")).append(" - ").append(desc.get("RemoteSocketAddress")).append("):(").append(desc.get("IsRegistered"))
                .append("/").append(desc.get("IsOpen")).append("/").append(desc.get("IsBound")).append("/").append(desc.get("IsClosed")).append("/").append(desc.get("IsConnected")).append(")");

        //Result
        return ret.toString();
    }

    /**
     * Only the two addresses are used, so a null channel gives NSD - NSD and a server channel
     * gives its local address followed by - null.
     */
    public static String formatChannelSummary(SelectableChannel chan) {
        //Describe channel
        Map<String, String> desc = describeChannel(chan);

        //Interstion list formatting
        return String.format("%s - %s", desc.get("LocalSocketAddress"), desc.get("RemoteSocketAddress"));
    }

    /**
     * Rows follow the set's iteration order, so an empty set yields only the header row inside the
     * table tags. A null element is described as a row of NSD values.
     */
    public static String formatChannels(Set<SocketChannel> chans) {
        //Build result
        StringBuilder ret = new StringBuilder();

        //Table header
        ret.append("<table>\n");
        // Column order here must match the cell order appended for each row below.
        ret.append("\t<tr><td>LocalSocketAddress</td><td>RemoteSocketAddress</td><td>IsRegistered</td><td>IsOpen</td><td>IsBound</td><td>IsClosed</td><td>IsConnected</td></tr>\n");

        //Marshall cannels
        for (SocketChannel chan : chans) {
            //Describe channel
            Map<String, String> desc = describeChannel(chan);

            ret.append("\t<tr><td>").append(desc.get("LocalSocketAddress")).append("</td><td>").append(desc.get("RemoteSocketAddress")).append("</td><td>").append(desc.get("IsRegistered")).append("</td><td>").append(desc.get("IsOpen")).append("</td><td>")
                    .append(desc.get("IsBound")).append("</td><td>").append(desc.get("IsClosed")).append("</td><td>").append(desc.get("IsConnected")).append("</td></tr>\n");
        }

        //Close table
        ret.append("</table>");

        //Result
        return ret.toString();
    }

    /**
     * Same layout as formatChannel, with IsValid first among the flags and InterestedOps last. A
     * null or invalid key fills only IsValid, IsOpen and InterestedOps with NKD, so the two
     * addresses and the other four flags print as null.
     */
    public static String formatKey(SelectionKey key) {
        //Build result
        StringBuilder ret = new StringBuilder();

        //Describe key
        Map<String, String> desc = describeKeyMap(key);

        //Interstion list formatting
        ret.append("(").append(desc.get("LocalSocketAddress")).append(" - ").append(desc.get("RemoteSocketAddress")).append("):(").append(desc.get("IsValid")).append("/").append(desc.get("IsRegistered"))
                .append("/").append(desc.get("IsOpen")).append("/").append(desc.get("IsBound")).append("/").append(desc.get("IsClosed")).append("/").append(desc.get("IsConnected")).append("/").append(desc.get("InterestedOps")).append(")");

        //Result
        return ret.toString();
    }

    public static String formatKeys(Set<SelectionKey> keys) {
        //Build result
        StringBuilder ret = new StringBuilder();

        //Table header
        ret.append("<table>\n");
        // Nine columns, in the order the loop appends cells for each key.
        ret.append("\t<tr><td>LocalSocketAddress</td><td>RemoteSocketAddress</td><td>IsValid</td><td>IsRegistered</td><td>IsOpen</td><td>IsBound</td><td>IsClosed</td><td>IsConnected</td><td>InterestedOps</td></tr>\n");

        //Marshall cannels
        for (SelectionKey key : keys) {
            //Describe key
            Map<String, String> desc = describeKeyMap(key);

            ret.append("\t<tr><td>").append(desc.get("LocalSocketAddress")).append("</td><td>").append(desc.get("RemoteSocketAddress")).append("</td><td>").append(desc.get("IsValid")).append("</td><td>").append(desc.get("IsRegistered"))
                    .append("</td><td>").append(desc.get("IsOpen")).append("</td><td>").append(desc.get("IsBound")).append("</td><td>").append(desc.get("IsClosed")).append("</td><td>").append(desc.get("IsConnected")).append("</td><td>")
                    .append(desc.get("InterestedOps")).append("</td></tr>\n");
        }

        //Close table
        ret.append("</table>");

        //Result
        return ret.toString();
    }

    /**
     * Label line in formatChannel's field order; it ends with a newline, whereas formatChannel
     * output does not.
     */
    public static String channelHeader() {
        //Build result
        StringBuilder ret = new StringBuilder();

        //Interstion list formatting
        ret.append("(").append("LocalSocketAddress").append(" - ").append("RemoteSocketAddress").append("):(").append("IsRegistered")
                .append("/").append("IsOpen").append("/").append("IsBound").append("/").append("IsClosed").append("/").append("IsConnected").append(")\n");

        //Result
        return ret.toString();
    }

    /**
     * Label line in formatKey's field order, ending with a newline.
     */
    public static String keyHeader() {
        //Build result
        StringBuilder ret = new StringBuilder();

        //Interstion list formatting
        ret.append("(").append("LocalSocketAddress").append(" - ").append("RemoteSocketAddress").append("):(").append("IsValid").append("/").append("IsRegistered")
                .append("/").append("IsOpen").append("/").append("IsBound").append("/").append("IsClosed").append("/").append("IsConnected").append("/").append("InterestOps").append(")\n");

        //Result
        return ret.toString();
    }

    /**
     * Unlike describeKeyMap, this still describes an invalid key. A null key gives addresses of No
     * key, every flag false and interest ops 0. Otherwise the addresses and socket flags come from
     * the channel's socket. Validity, registration, open state and interest ops are read from the
     * key and channel outside any try block, so exceptions there reach the caller, such as
     * CancelledKeyException from interestOps() on a cancelled key.
     */
    public static ChannelResult.KeyState describeKey(SelectionKey key) {
        ChannelResult.KeyState ret;

        //Null key trap
        if (key == null) {
            ret = new ChannelResult.KeyState("No key", "No key", false, false, false, false, false, false, 0);
        } else {
            boolean isBound = false;
            boolean isClosed = false;
            // Stays false for server channels, which never assign it.
            boolean isConnected = false;
            String remoteAdd = "";
            String localAdd = "";

            //Dependign on channel type
            SelectableChannel chan = key.channel();
            //SocketChannel
            if (chan instanceof SocketChannel) {
                SocketChannel soc = (SocketChannel) chan;
                Socket sock = null;
                try {
                    sock = soc.socket();

                    // An unconnected socket reports no remote address, recorded as NOT_CONNECTED.
                    remoteAdd = (sock.getRemoteSocketAddress() != null ? sock.getRemoteSocketAddress().toString() : "NOT_CONNECTED");

                    localAdd = (sock.getLocalSocketAddress() != null ? sock.getLocalSocketAddress().toString() : "NOT_CONNECTED");

                    isBound = sock.isBound();

                    isClosed = sock.isClosed();

                    isConnected = sock.isConnected();
                } catch (Throwable ex) {
                    // Any Throwable, Errors included, lands here. Both addresses take the
                    // exception message, which can be null, and the flags are forced false even if
                    // some were read before the failure.
                    remoteAdd = ex.getMessage();
                    localAdd = ex.getMessage();
                    isBound = false;
                    isClosed = false;
                    isConnected = false;
                }
            } else { //ServerSocketChannel
                // Any channel that is not a SocketChannel is cast to ServerSocketChannel here.
                ServerSocketChannel serv = (ServerSocketChannel) chan;
                ServerSocket sock = null;

                // Set before the try so the dash survives a failure; a listening socket has no
                // peer.
                remoteAdd = "-";
                try {
                    sock = serv.socket();

                    localAdd = (sock.getLocalSocketAddress() != null ? sock.getLocalSocketAddress().toString() : "NOT_CONNECTED");

                    isBound = sock.isBound();

                    isClosed = sock.isClosed();

                } catch (Throwable ex) {
                    localAdd = ex.getMessage();
                    isBound = false;
                    isClosed = false;
                }
            }

            ret = new ChannelResult.KeyState(localAdd, remoteAdd, key.isValid(), key.channel().isRegistered(), key.channel().isOpen(), isBound, isClosed, isConnected, key.interestOps());
        }

        return ret;
    }

    /**
     * Fills a map of strings keyed by the names the format methods read. A null channel gets NSD
     * for all seven keys, and a SocketChannel gets all seven. Anything else is treated as a
     * ServerSocketChannel and gets five, with no RemoteSocketAddress or IsConnected. The parameter
     * is Object, so callers can pass a channel of any static type.
     */
    private static Map<String, String> describeChannel(Object chan) {
        Map<String, String> ret = new HashMap<>();

        //Null trap
        if (chan != null) {
            //Separate the two types
            //SocketChannel
            if (chan instanceof SocketChannel) {
                SocketChannel soc = (SocketChannel) chan;
                // Registration and open state come from the channel itself and are read outside
                // any try.
                ret.put("IsRegistered", String.valueOf(soc.isRegistered()));
                ret.put("IsOpen", String.valueOf(soc.isOpen()));

                //Socket object
                Socket sock = null;
                // If socket() fails, sock stays null and the steps below fall back to
                // NOT_CONNECTED addresses and false flags.
                try {
                    sock = soc.socket();
                } catch (Throwable ex) {
                }

                //Socket information
                try {
                    ret.put("RemoteSocketAddress", (sock != null && sock.getRemoteSocketAddress() != null ? sock.getRemoteSocketAddress().toString() : "NOT_CONNECTED"));
                } catch (Throwable ex) {
                    ret.put("RemoteSocketAddress", "ERROR: Unable to obtain remote address(" + chan + "). " + ex);
                }

                try {
                    ret.put("LocalSocketAddress", (sock != null && sock.getLocalSocketAddress() != null ? sock.getLocalSocketAddress().toString() : "NOT_CONNECTED"));
                } catch (Throwable ex) {
                    ret.put("LocalSocketAddress", "ERROR: Unable to obtain remote address (" + chan + "). " + ex);
                }

                // These three calls are not wrapped, unlike the address lookups above.
                ret.put("IsBound", String.valueOf((sock != null ? sock.isBound() : false)));
                ret.put("IsClosed", String.valueOf((sock != null ? sock.isClosed() : false)));
                ret.put("IsConnected", String.valueOf((sock != null ? sock.isConnected() : false)));
            } else { //ServerSocketChannel
                ServerSocketChannel serv = (ServerSocketChannel) chan;

                ret.put("IsRegistered", String.valueOf(serv.isRegistered()));
                ret.put("IsOpen", String.valueOf(serv.isOpen()));

                //Socket object
                ServerSocket sock = null;
                try {
                    sock = serv.socket();
                } catch (Throwable ex) {
                }

                //Socket information
                try {
                    ret.put("LocalSocketAddress", (sock != null && sock.getLocalSocketAddress() != null ? sock.getLocalSocketAddress().toString() : "NOT_CONNECTED"));
                } catch (Throwable ex) {
                    ret.put("LocalSocketAddress", "ERROR: No handler for (" + serv.socket().getLocalSocketAddress().toString() + ")");
                }
                ret.put("IsBound", String.valueOf((sock != null ? sock.isBound() : false)));
                ret.put("IsClosed", String.valueOf((sock != null ? sock.isClosed() : false)));
            }

        } else {
            ret.put("LocalSocketAddress", "NSD");
            ret.put("RemoteSocketAddress", "NSD");
            ret.put("IsRegistered", "NSD");
            ret.put("IsOpen", "NSD");
            ret.put("IsBound", "NSD");
            ret.put("IsClosed", "NSD");
            ret.put("IsConnected", "NSD");
        }

        return ret;
    }

    /**
     * Only a non-null, valid key gets channel details, so IsValid is true whenever it is not NKD.
     * A null or invalid key gets just three entries, IsValid, IsOpen and InterestedOps, all NKD.
     */
    public static Map<String, String> describeKeyMap(SelectionKey key) {
        Map<String, String> ret = new HashMap<>();

        //General information about the channel and selection key
        //Trap null keys
        if (key != null && key.isValid()) {

            // Copied first so the puts below override the channel's own IsOpen entry with the
            // value read through the key.
            ret.putAll(describeChannel(key.channel()));

            ret.put("IsValid", String.valueOf(key.isValid()));
            ret.put("IsOpen", String.valueOf(key.channel().isOpen()));
            ret.put("InterestedOps", String.valueOf(key.interestOps()));
        } else {
            ret.put("IsValid", "NKD");
            ret.put("IsOpen", "NKD");
            ret.put("InterestedOps", "NKD");
        }

        return ret;
    }
}
