package com.wc.reporter.metric.client.builders.formatters.htmltable;

import java.util.Optional;

/**
 * The CSS classes of an HTML table's parts; an empty one leaves the part without a class.
 */
public interface IHtmlTableStyle {
	Optional<String> getSectionWrapperClass();

	Optional<String> getSectionTitleClass();

	Optional<String> getTableClass();

	Optional<String> getHeaderRowClass();

	Optional<String> getDataRowClass();
}
