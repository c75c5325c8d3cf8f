package com.wc.reporter.metric.client.builders.formatters.htmltable.styles;

import com.wc.reporter.metric.client.builders.formatters.htmltable.IHtmlTableStyle;

import java.util.Optional;

/**
 * The style of a report's data tables.
 */
public class DataTableStyle implements IHtmlTableStyle {
	@Override
	public Optional<String> getSectionWrapperClass() {
		return Optional.of("Section");
	}

	@Override
	public Optional<String> getSectionTitleClass() {
		return Optional.of("SectionTitle");
	}

	@Override
	public Optional<String> getTableClass() {
		return Optional.of("DataTable");
	}

	@Override
	public Optional<String> getHeaderRowClass() {
		return Optional.of("Header");
	}

	@Override
	public Optional<String> getDataRowClass() {
		return Optional.of("Data");
	}
}
