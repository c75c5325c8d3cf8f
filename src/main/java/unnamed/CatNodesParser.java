package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the node list of a CatNodesRequest.
 */
public class CatNodesParser {
	public static final class NodeVersion {
		private final String id;
		private final String name;
		private final String ip;
		private final String version;

		public NodeVersion(String id, String name, String ip, String version) {
			this.id = id;
			this.name = name;
			this.ip = ip;
			this.version = version;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getIp() {
			return ip;
		}

		public String getVersion() {
			return version;
		}

		public JSONObject toJson() {
			return new JSONObject().put("id", id).put("name", name).put("ip", ip).put("version", version);
		}
	}

	public Collection<NodeVersion> parse(String response) {
		JSONArray nodes = new JSONArray(response);
		List<NodeVersion> result = new ArrayList<>();
		for (int i = 0; i < nodes.length(); i++) {
			JSONObject node = nodes.getJSONObject(i);
			result.add(new NodeVersion(node.getString("id"), node.optString("name"), node.optString("ip"), node.optString("version")));
		}
		return result;
	}
}
