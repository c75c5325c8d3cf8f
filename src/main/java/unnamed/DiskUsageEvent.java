/*
 * Builds a disk-usage alert email event by storing the alert threshold and a text summary of every
 * node's disk figures as template parameters.
 */
package unnamed;

import java.util.Collection;

import wc.jetty.jal.cloud.SystemInfo;
import wc.utils.event.WCEvent;

public class DiskUsageEvent extends PasswordEmailEvent implements WCEvent
{
	private static final String EVENT_NAME = "DataDiskUsageAlertEvent";

	public DiskUsageEvent(Collection<NodeInfoParser.NodeInfo> collection, int threshold)
	{
		super(EmailType.DISK_USAGE_ALERT);
		// The threshold is stored as decimal text, so 90 becomes "90".
		getParameters().put("threshold", Integer.toString(threshold));
		getParameters().put("nodes", buildNodeSummary(collection));
	}
	
	/**
	 * Each node becomes one tab-indented line, in the collection's iteration order. A missing JSON
	 * field prints a fallback such as "error" instead of failing, and an empty collection gives an
	 * empty string.
	 */
	private String buildNodeSummary(Collection<NodeInfoParser.NodeInfo> nodes)
	{
		StringBuilder sb = new StringBuilder();
		
		nodes.stream()
			.map(SystemInfo::convertNodeInfoToJSON)
			.forEachOrdered(node -> {
				sb.append(String.format("\t%s(%s):\t%s used. %s free out of %s\n", 
					node.optString("name", "no name"),
					node.optString("ip", "ip unavailable"),
					node.optString("usepercent", "error"),
					node.optString("freespace", "error"),
					node.optString("totalspace", "error")
				));
			});
		return sb.toString();
	}
}
