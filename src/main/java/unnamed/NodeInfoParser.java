/*
 * Turns a node statistics response into NodeInfo objects, one per entry under nodes, holding the
 * node's id, name, host and file system total and free bytes. Entries accumulate across parse
 * calls in a set ordered by name ignoring case, and a used-disk percentage is derived on demand
 * from the two byte counts.
 */
package unnamed;

import com.google.common.math.LongMath;

import java.math.RoundingMode;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Handles parsing of JSON results with node file system information.
 */
public class NodeInfoParser {
    /**
     * Container for information about a node.
     */
    public static final class NodeInfo {
        private final String nodeId;
        private final String nodeName;
        private final String ip;

        private long availableBytes;
        private long totalBytes;

        public NodeInfo(String nodeId, String nodeName, String ip) {
            this.nodeId = nodeId;
            this.nodeName = nodeName;
            this.ip = ip;
        }

        public String getNodeId() {
            return nodeId;
        }

        public String getNodeName() {
            return nodeName;
        }

        public String getIp() {
            return ip;
        }

        public long getAvailableBytes() {
            return availableBytes;
        }

        public void setAvailableBytes(long availableBytes) {
            this.availableBytes = availableBytes;
        }

        public long getTotalBytes() {
            return totalBytes;
        }

        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        public final double getUsedPercent() {
            double userdPercent = -1;
            // Rounds the used share up to a whole percent, for example total 3 and available 2
            // give 100 / 3 rounded up to 34; a total of zero or less returns -1.
            if (totalBytes > 0) {
                userdPercent = LongMath.divide((totalBytes - availableBytes) * 100, totalBytes, RoundingMode.UP);
            }
            return userdPercent;
        }

        @Override
        public String toString() {
            return "NodeInfo{nodeId=" + nodeId
                    + ", nodeName=" + nodeName
                    + ", ip=" + ip
                    + ", availableBytes=" + availableBytes
                    + ", totalBytes=" + totalBytes
                    + ", use%=" + String.format("%.2f", getUsedPercent()) + "}";
        }
    }

    private static Comparator<NodeInfo> nodeNameComparator() {
        return (NodeInfo i1, NodeInfo i2) ->
                String.CASE_INSENSITIVE_ORDER.compare(i1.nodeName, i2.nodeName);
    }

    /**
     * The set uses only the case-insensitive name to order and detect duplicates, so a later node
     * whose name matches an earlier one is not added.
     */
    private final Set<NodeInfo> nodeInfos = new TreeSet<>(nodeNameComparator());

    /**
     * Parses the JSON node response into a set of {@link NodeInfo} objects.
     *
     * @param data
     * The JSON response from the server.
     */
    public void parse(String data) {
        final JSONObject allNodeData = new JSONObject(data);
        final JSONObject nodesInfo = allNodeData.getJSONObject("_nodes");
        int numberOfNodes = nodesInfo.getInt("total");
        // A zero node total returns before nodes is read, leaving the set unchanged.
        if (numberOfNodes == 0) {
            return;
        }

        final JSONObject nodes = allNodeData.getJSONObject("nodes");
        Iterator<String> ids = nodes.keys();
        while (ids.hasNext()) {
            final String nodeId = ids.next();
            JSONObject nodeInfo = nodes.getJSONObject(nodeId);
            // optString yields an empty string when name or host is absent, while the fs totals
            // below are required and throw JSONException if missing.
            NodeInfo ni = new NodeInfo(nodeId, nodeInfo.optString("name"), nodeInfo.optString("host"));
            final JSONObject fsInfo = nodeInfo.getJSONObject("fs").getJSONObject("total");
            ni.setTotalBytes(fsInfo.getLong("total_in_bytes"));
            ni.setAvailableBytes(fsInfo.getLong("free_in_bytes"));

            nodeInfos.add(ni);
        }
    }

    /**
     * @return
     * A collection of all the nodes parsed from the server that have information.
     */
    public Collection<NodeInfo> getNodes() {
        // Returns the live set, not a copy.
        return nodeInfos;
    }
}
