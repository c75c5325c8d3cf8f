package com.wc.reporter.metric.client.models;

import java.util.List;

/**
 * A node's used storage by day, and how much it grew from one day to the next.
 */
public class DailyCumulativeNodesData {
	private final List<MetricValue> used;

	public DailyCumulativeNodesData(List<MetricValue> used) {
		this.used = used;
	}

	/**
	 * The mean growth between days that follow each other in the data; NaN with fewer than two
	 * days.
	 */
	public double getAverageDailyGrowth() {
		return DailyCumulativeIndicesData.averageGrowth(used);
	}

	/**
	 * The day of the largest growth, with that growth; null with fewer than two days.
	 */
	public MetricValue getPeakDailyGrowth() {
		MetricValue peak = null;
		for (int i = 1; i < used.size(); i++) {
			double growth = used.get(i).getValue() - used.get(i - 1).getValue();
			if (peak == null || growth > peak.getValue()) {
				peak = new MetricValue(used.get(i).getDate(), growth);
			}
		}
		return peak;
	}
}
