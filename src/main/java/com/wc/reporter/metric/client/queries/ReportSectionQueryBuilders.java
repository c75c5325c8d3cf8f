package com.wc.reporter.metric.client.queries;

/**
 * Creates the query builder of each report section type.
 */
public final class ReportSectionQueryBuilders {
	private ReportSectionQueryBuilders() {
	}

	public static ReportTopSectionQueryBuilder top() {
		return new ReportTopSectionQueryBuilder();
	}

	public static ReportAuditSectionQueryBuilder audit() {
		return new ReportAuditSectionQueryBuilder();
	}

	public static ReportHeatmapSectionQueryBuilder heatmap() {
		return new ReportHeatmapSectionQueryBuilder();
	}
}
