package com.wc.reporter.metric.client.models;

import java.time.LocalDate;
import java.util.List;

/**
 * The size of the metric indices by day, and how much they grew from one day to the next.
 */
public class DailyCumulativeIndicesData {
	private final List<DailyMetricIndicesData> indices;

	public DailyCumulativeIndicesData(List<DailyMetricIndicesData> indices) {
		this.indices = indices;
	}

	public List<DailyMetricIndicesData> getIndices() {
		return indices;
	}

	static double averageGrowth(List<MetricValue> days) {
		if (days.size() < 2) {
			return Double.NaN;
		}
		return (days.get(days.size() - 1).getValue() - days.get(0).getValue()) / (days.size() - 1);
	}

	public double getAverageDailyGrowth() {
		return averageGrowth(indices.stream().map(d -> new MetricValue(d.getDate(), d.getSize())).toList());
	}

	public double getAverageDailySize() {
		return indices.stream().mapToLong(DailyMetricIndicesData::getSize).average().orElse(Double.NaN);
	}

	/**
	 * One day: the indices' sizes and their sum.
	 */
	public static class DailyMetricIndicesData {
		private final LocalDate date;
		private final List<IndexSize> indices;

		public DailyMetricIndicesData(LocalDate date, List<IndexSize> indices) {
			this.date = date;
			this.indices = indices;
		}

		public LocalDate getDate() {
			return date;
		}

		public long getSize() {
			return indices.stream().mapToLong(IndexSize::getSize).sum();
		}

		public List<IndexSize> getIndices() {
			return indices;
		}

		@Override
		public String toString() {
			return date + ": " + getSize() + " bytes in " + indices.size() + " indices";
		}
	}

	public static class IndexSize {
		private final String index;
		private final long size;

		public IndexSize(String index, long size) {
			this.index = index;
			this.size = size;
		}

		public String getIndex() {
			return index;
		}

		public long getSize() {
			return size;
		}
	}
}
