package com.wc.reporter.metric.client.models;

import java.time.ZonedDateTime;

/**
 * The oldest and newest record times of some indices; both are null when they hold no records.
 */
public record MetricDateStats(ZonedDateTime minDate, ZonedDateTime maxDate) {
}
