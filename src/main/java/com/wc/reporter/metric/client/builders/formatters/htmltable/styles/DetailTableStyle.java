package com.wc.reporter.metric.client.builders.formatters.htmltable.styles;

/**
 * The style of a report's description and information tables.
 */
public class DetailTableStyle extends DataTableStyle {
	@Override
	public java.util.Optional<String> getTableClass() {
		return java.util.Optional.of("DetailTable");
	}
}
