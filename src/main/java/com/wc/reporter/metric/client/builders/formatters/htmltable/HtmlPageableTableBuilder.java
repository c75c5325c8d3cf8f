package com.wc.reporter.metric.client.builders.formatters.htmltable;

import java.util.function.Consumer;

/**
 * An HTML table that the report page can page through: the table carries the id, and a pager
 * element for it follows the table.
 */
public class HtmlPageableTableBuilder extends HtmlTableBuilder {
	private final int id;

	public HtmlPageableTableBuilder(int id, IHtmlTableStyle style, Consumer<String> output) {
		super(style, output);
		this.id = id;
	}

	@Override
	protected String tableAttributes() {
		return " id=\"table" + id + "\"" + super.tableAttributes();
	}

	@Override
	protected String footer() {
		return "\t<div class=\"Pager\" id=\"pager" + id + "\" data-table=\"table" + id + "\"></div>\n";
	}
}
