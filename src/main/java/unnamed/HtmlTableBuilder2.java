package unnamed;

import com.google.common.html.HtmlEscapers;
import com.wc.reporter.metric.client.builders.formatters.htmltable.IHtmlTableStyle;

import java.util.Optional;
import java.util.function.Consumer;

/**
 * Writes a two-column HTML table to the consumer piece by piece: one start, any number of addRow
 * calls, then one finish, in that order.
 */
public class HtmlTableBuilder2 implements KeyValueTableBuilder
{
	/** The style wrapper. */
	private final IHtmlTableStyle style;

	/** The underlying output consumer. */
	private final Consumer<String> output;

	/** The section title. */
	private Optional<String> title = Optional.empty();

	/** The first column header. */
	private Optional<String> firstHeader = Optional.empty();

	/** The second column header. */
	private Optional<String> secondHeader = Optional.empty();

	/**
	 * Create a new HTML key/value table builder.
	 *
	 * @param style the style wrapper
	 * @param output the output consumer
	 */
	public HtmlTableBuilder2(final IHtmlTableStyle style, final Consumer<String> output)
	{
		this.style = style;
		this.output = output;
	}

	/** {@inheritDoc} */
	@Override
	public KeyValueTableBuilder setTitle(final String title)
	{
		// Title and headers are read only in start, so changing them afterwards does not affect
		// output already written.
		this.title = Optional.ofNullable(title);
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public KeyValueTableBuilder setFirstHeader(final String key)
	{
		this.firstHeader = Optional.ofNullable(key);
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public KeyValueTableBuilder setSecondHeader(final String key)
	{
		this.secondHeader = Optional.ofNullable(key);
		return this;
	}

	/**
	 * Append the provided class.
	 *
	 * @param sb the StringBuilder to which HTML is appended
	 * @param cls the css class to append
	 */
	private void appendClass(final StringBuilder sb, final String cls)
	{
		sb.append(" class=\"").append(cls).append("\"");
	}

	/**
	 * Encode text for inclusion in HTML content.
	 *
	 * @param text the text to encode, may be null
	 * @return the encoded text, or null if the text is null
	 */
	private static String escapeHtml(final String text)
	{
		return (null == text) ? null : HtmlEscapers.htmlEscaper().escape(text);
	}

	/** {@inheritDoc} */
	@Override
	public void start()
	{
		final StringBuilder sb = new StringBuilder();

		// Start the section wrapper div
		sb.append("\n<div");
		style.getSectionWrapperClass().ifPresent(c -> appendClass(sb, c));
		sb.append(">\n");

		// Append the table title
		if (title.isPresent())
		{
			// Without a title, no title div is written.
			sb.append("\t<div");
			style.getSectionTitleClass().ifPresent(c -> appendClass(sb, c));
			sb.append(">").append(escapeHtml(title.get())).append("</div>\n");
		}

		// Start the table
		sb.append("\t<table");
		style.getTableClass().ifPresent(c -> appendClass(sb, c));
		sb.append(">\n");

		// Append the header row
		sb.append("\t\t<tr");
		// The header row is always written, and it is left empty when neither header is set.
		style.getHeaderRowClass().ifPresent(c -> appendClass(sb, c));
		sb.append(">\n");

		// Append the key cell, if populated
		firstHeader.ifPresent(h -> sb.append("\t\t\t<td>").append(escapeHtml(h)).append("</td>\n"));

		// Append the value cell, if populated
		secondHeader.ifPresent(h -> sb.append("\t\t\t<td>").append(escapeHtml(h)).append("</td>\n"));

		sb.append("\t\t</tr>\n");

		output.accept(sb.toString());
	}

	/** {@inheritDoc} */
	@Override
	public boolean addRow(final String first, final String second)
	{
		// A null cell escapes to null, which StringBuilder writes as the text "null".
		final StringBuilder sb = new StringBuilder();

		// Start the row
		sb.append("\t\t<tr");
		style.getDataRowClass().ifPresent(c -> appendClass(sb, c));
		sb.append(">\n");

		// Append the first cell
		sb.append("\t\t\t<td>").append(escapeHtml(first)).append("</td>\n");

		// Append the second cell
		sb.append("\t\t\t<td>").append(escapeHtml(second)).append("</td>\n");

		// Close the row
		sb.append("\t\t</tr>\n");

		output.accept(sb.toString());

		// This method always returns true.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void finish()
	{
		final StringBuilder sb = new StringBuilder();

		// Close the table
		sb.append("\t</table>\n")
			.append("</div>\n");

		// Closes both the table and the wrapper div opened in start.
		output.accept(sb.toString());
	}

}
