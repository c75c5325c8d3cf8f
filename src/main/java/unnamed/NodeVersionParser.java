/*
 * Binds a JSON array of node summaries to NodeVersion objects with Jackson and renders them as
 * text or JSON with human-readable sizes. Each object's short keys are mapped onto named fields by
 * @JsonProperty, and the size fields are scaled to the largest fitting binary unit when shown.
 * Parsing failures are logged and yield an empty list, and a main method runs the parser on a
 * built-in sample.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NodeVersionParser {
    private static final String LOG_TAG = "NodeVersionParser";
    public static final class NodeVersion {
        @JsonProperty("id")
        private String id;

        @JsonProperty("n")
        private String name;

        @JsonProperty("ip")
        private String ip;

        @JsonProperty("v")
        private String version;

        /**
         * The disk, heap and memory sizes are passed to formatBytes, which treats its input as a
         * count of 1024 * 1024 bytes.
         */
        @JsonProperty("dt")
        private Double diskTotal;

        @JsonProperty("du")
        private Double diskUsed;

        @JsonProperty("d")
        private Double diskAvailable;

        @JsonProperty("dup")
        private Double diskUsedPercent;

        @JsonProperty("hc")
        private Double heapUsed;

        @JsonProperty("hp")
        private Double heapUsedPercent;

        @JsonProperty("rc")
        private Double memoryUsed;

        @JsonProperty("rm")
        private Double memoryTotal;

        @JsonProperty("rp")
        private Double memoryUsedPercent;

        @JsonProperty("cpu")
        private Double cpuUsedPercent;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public Double getDiskTotal() {
            return diskTotal;
        }

        public void setDiskTotal(Double diskTotal) {
            this.diskTotal = diskTotal;
        }

        public Double getDiskUsed() {
            return diskUsed;
        }

        public void setDiskUsed(Double diskUsed) {
            this.diskUsed = diskUsed;
        }

        public Double getDiskAvailable() {
            return diskAvailable;
        }

        public void setDiskAvailable(Double diskAvailable) {
            this.diskAvailable = diskAvailable;
        }

        public Double getDiskUsedPercent() {
            return diskUsedPercent;
        }

        public void setDiskUsedPercent(Double diskUsedPercent) {
            this.diskUsedPercent = diskUsedPercent;
        }

        public Double getHeapUsed() {
            return heapUsed;
        }

        public void setHeapUsed(Double heapUsed) {
            this.heapUsed = heapUsed;
        }

        public Double getHeapUsedPercent() {
            return heapUsedPercent;
        }

        public void setHeapUsedPercent(Double heapUsedPercent) {
            this.heapUsedPercent = heapUsedPercent;
        }

        public Double getMemoryUsed() {
            return memoryUsed;
        }

        public void setMemoryUsed(Double memoryUsed) {
            this.memoryUsed = memoryUsed;
        }

        public Double getMemoryTotal() {
            return memoryTotal;
        }

        public void setMemoryTotal(Double memoryTotal) {
            this.memoryTotal = memoryTotal;
        }

        public Double getMemoryUsedPercent() {
            return memoryUsedPercent;
        }

        public void setMemoryUsedPercent(Double memoryUsedPercent) {
            this.memoryUsedPercent = memoryUsedPercent;
        }

        public Double getCpuUsedPercent() {
            return cpuUsedPercent;
        }

        public void setCpuUsedPercent(Double cpuUsedPercent) {
            this.cpuUsedPercent = cpuUsedPercent;
        }

        /**
         * Converts the input to bytes by multiplying by 1024 twice, then picks the power of 1024
         * that fits; for example 1.5 gives 1572864 bytes, exp 2, unit letter M and the text 1.5
         * MB.
         */
        public static String formatBytes(double mbytes){
            final double bytes = mbytes * 1024d * 1024d;
            final int unit = 1024;
            // Below 1024 bytes the raw byte value is printed as a double, for example 0 gives 0.0
            // B.
            if (bytes < unit) {
                return bytes + " B";
            }
            // Floor of the logarithm base 1024 of the byte count; exp 1 selects k, 2 selects M,
            // and so on through E at 6.
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = "" + ("kMGTPE").charAt(exp-1);
            return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }

        @Override
        public String toString() {
            // Each size passed to formatBytes is unboxed to double, so the disk, heap and memory
            // size fields must be non-null before toString or toJson runs; the percent fields are
            // printed as they are, null included.
            return "NodeVersion{" +
                    "id=" + id +
                    ", name=" + name +
                    ", ip=" + ip +
                    ", version=" + version +
                    ", diskTotal=" + formatBytes(diskTotal) +
                    ", diskUsed=" + formatBytes(diskUsed) +
                    ", diskAvailable=" + formatBytes(diskAvailable) +
                    ", diskUsedPercent=" + diskUsedPercent + "%" +
                    ", heapUsed=" + formatBytes(heapUsed) +
                    ", heapUsedPercent=" + heapUsedPercent + "%" +
                    ", memoryUsed=" + formatBytes(memoryUsed) +
                    ", memoryTotal=" + formatBytes(memoryTotal) +
                    ", memoryUsedPercent=" + memoryUsedPercent + "%" +
                    ", cpuUsedPercent=" + cpuUsedPercent + "%" +
                    '}';
        }

        /**
         * Builds a flat object with readable keys instead of the short input keys, sizes as
         * formatted strings and percents as numbers; with org.json a null value leaves its key
         * out.
         */
        public JSONObject toJson() {
            JSONObject res = new JSONObject();
            res.put("id", id);
            res.put("name", name);
            res.put("ip", ip);
            res.put("version", version);
            res.put("diskTotal", formatBytes(diskTotal));
            res.put("diskUsed", formatBytes(diskUsed));
            res.put("diskAvailable", formatBytes(diskAvailable));
            res.put("diskUsedPercent", diskUsedPercent);
            res.put("heapUsed", formatBytes(heapUsed));
            res.put("heapUsedPercent", heapUsedPercent);
            res.put("memoryTotal", formatBytes(memoryTotal));
            res.put("memoryUsed", formatBytes(memoryUsed));
            res.put("memoryUsedPercent", memoryUsedPercent);
            res.put("cpuUsedPercent", cpuUsedPercent);

            return res;
        }
    }

    public List<NodeVersion> parse(String response) {
        // A new mapper is made per call; by Jackson's default an unknown key in the input fails
        // the whole parse.
        ObjectMapper mapper = new ObjectMapper();
        List<NodeVersion> nodes = new ArrayList<>();
        try {
            // readValue replaces the empty list only when the whole array binds.
            nodes = mapper.readValue(
                    response,
                    new TypeReference<List<NodeVersion>>(){}
            );

        } catch (JsonProcessingException ex) {
            // On any processing error the list stays the empty one created above, so callers
            // cannot tell bad input from an empty array.
            if (AuditLog.getLogger().isErrorEnabled()) {
                AuditLog.getLogger().error(LOG_TAG, "parseQueryResponse",
                        String.format("ERROR: Unable to parse node version info. %s", ex));
                AuditLog.getLogger().logThrowable(LOG_TAG, "parseQueryResponse", ex);
            }
        }

        return nodes;
    }

    public static void main(String[] args) {
        // The sample supplies every key except hp and rp, so heapUsedPercent and memoryUsedPercent
        // stay null and print as null%.
        String data = "[{\"id\":\"pD6o7LOcQqCJo_kN_ZjU4Q\",\"n\":\"metric-vm\",\"ip\":\"10.10.10.128\",\"v\":\"7.16.3\",\"dt\":\"251847\",\"du\":\"11689\",\"d\":\"240157\",\"dup\":\"4.64\",\"hc\":\"1282\",\"rc\":\"6899\",\"rm\":\"7953\",\"cpu\":\"0\"}]";

        NodeVersionParser parser = new NodeVersionParser();
        // Printing the list calls toString on each element.
        System.out.println("Nodes: " + parser.parse(data));

    }
}
