package com.wc.reporter.metric.client.models;

import java.time.LocalDate;

/**
 * A value of one day.
 */
public class MetricValue {
	private final LocalDate date;
	private final double value;

	public MetricValue(LocalDate date, double value) {
		this.date = date;
		this.value = value;
	}

	public LocalDate getDate() {
		return date;
	}

	public double getValue() {
		return value;
	}

	@Override
	public String toString() {
		return date + "=" + value;
	}
}
