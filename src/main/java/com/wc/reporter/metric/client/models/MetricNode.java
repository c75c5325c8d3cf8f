package com.wc.reporter.metric.client.models;

/**
 * A node of the metric server and its storage.
 */
public class MetricNode {
	private final String id;
	private final String host;
	private final NodeFs total;

	public MetricNode(String id, String host, NodeFs total) {
		this.id = id;
		this.host = host;
		this.total = total;
	}

	public String getId() {
		return id;
	}

	public String getHost() {
		return host;
	}

	/**
	 * The storage of all the node's data paths.
	 */
	public NodeFs getTotal() {
		return total;
	}

	public static class NodeFs {
		private final long totalBytes;
		private final long availableBytes;

		public NodeFs(long totalBytes, long availableBytes) {
			this.totalBytes = totalBytes;
			this.availableBytes = availableBytes;
		}

		public long getTotalBytes() {
			return totalBytes;
		}

		public long getAvailableBytes() {
			return availableBytes;
		}
	}

	public static class NodeMem {
		private final double usedPercent;

		public NodeMem(double usedPercent) {
			this.usedPercent = usedPercent;
		}

		public double getUsedPercent() {
			return usedPercent;
		}
	}

	@Override
	public String toString() {
		return "MetricNode{id=" + id + ", host=" + host + "}";
	}
}
