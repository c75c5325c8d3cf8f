package unnamed;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Optional;
import java.util.TreeSet;

import wc.config.adapter.common.reporttemplates.entity.ReportTemplate;

/**
 * Java bean spec report options.
 *
 */
public class ReportOptions
{
	/** The start date. */
	private ZonedDateTime startDate;

	/** The end date. */
	private ZonedDateTime endDate;

	/** Selected filters. */
	private final Collection<String> filters = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	/** Selected hidden filters. */
	private final Collection<String> hiddenFilters = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	/** Selected metrics. */
	private final Collection<String> metrics = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	/** Selected dimensions. */
	private final Collection<String> dimensions = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	/** The sort fields. */
	private final Collection<String> sortFields = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	/** The suppressed fields. */
	private final Collection<String> suppressedFields = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	/** The summary. */
	private Optional<String> summary = Optional.empty();

	/** Report subtitle. */
	private String subtitle;

	/** True if the report should show totals. */
	private Optional<Boolean> showTotals = Optional.empty();

	/** True if the report should show subtotals. */
	private Optional<Boolean> showSubtotals = Optional.empty();

	/** True if the file should be opened after creation. */
	private boolean autoOpen = false;

	/** True if user names are shown as anonymous ids. */
	private boolean anonymousIds = false;

	/** The rbTemplate override for the header section label. */
	private String sectionTitle;

	/** The rbTemplate override for the footer. */
	private String footer;

	/** The rbTemplate override for the header. */
	private String header;

	/** The report name. */
	private String reportName;

	/** The report watermark. */
	private String watermark;

	/** The report template. */
	private Optional<ReportTemplate> template = Optional.empty();

	/** Whether columns with empty data should be hidden. */
	private boolean hideEmpty;

	/** Whether the report file should include a footer. */
	private boolean includeFooter = true;

	/** Instances are created through the builder. */
	private ReportOptions()
	{
	}

	/** Copy all settings except the template from another instance. */
	private ReportOptions(final ReportOptions other)
	{
		// The template is left empty. The collections are copied into new sets, so the copy and
		// the source never share them. Dates, Optionals and strings are shared references.
		this.startDate = other.startDate;
		this.endDate = other.endDate;
		this.filters.addAll(other.filters);
		this.hiddenFilters.addAll(other.hiddenFilters);
		this.metrics.addAll(other.metrics);
		this.dimensions.addAll(other.dimensions);
		this.sortFields.addAll(other.sortFields);
		this.summary = other.summary;
		this.subtitle = other.subtitle;
		this.suppressedFields.addAll(other.suppressedFields);
		this.showTotals = other.showTotals;
		this.showSubtotals = other.showSubtotals;
		this.autoOpen = other.autoOpen;
		this.anonymousIds = other.anonymousIds;
		this.sectionTitle = other.sectionTitle;
		this.footer = other.footer;
		this.header = other.header;
		this.reportName = other.reportName;
		this.watermark = other.watermark;
		this.hideEmpty = other.hideEmpty;
		this.includeFooter = other.includeFooter;
	}

	/**
	 * @return the start date
	 */
	public ZonedDateTime getStartDate()
	{
		return startDate;
	}

	/**
	 * @return the endDate date
	 */
	public ZonedDateTime getEndDate()
	{
		return endDate;
	}

	/**
	 * Get filters.
	 *
	 * @return all filters.
	 */
	public Collection<String> getFilters()
	{
		// All six collections are TreeSets ordered by String.CASE_INSENSITIVE_ORDER. They iterate
		// sorted ignoring case and drop a value that differs only in case from one already
		// present, so adding "Name" then "name" keeps "Name". Adding null throws
		// NullPointerException. The live set is returned, so changes made through it affect these
		// options.
		return filters;
	}

	/**
	 * Get hidden filters.
	 *
	 * @return all hidden filters.
	 */
	public Collection<String> getHiddenFilters()
	{
		return hiddenFilters;
	}

	/**
	 * @return all metrics.
	 */
	public Collection<String> getMetrics()
	{
		return metrics;
	}

	/**
	 * @return	The dimensions.
	 */
	public Collection<String> getDimensions()
	{
		return dimensions;
	}

	/**
	 * Get the fields used for sorting
	 *
	 * @return the fields used for sorting
	 */
	public Collection<String> getSortFields()
	{
		// Sort fields come back in case-insensitive alphabetical order, not in the order they were
		// added.
		return sortFields;
	}

	/**
	 * @return The summary.
	 */
	public Optional<String> getSummary()
	{
		return summary;
	}

	/**
	 * @return the report subtitle
	 */
	public String getSubtitle()
	{
		return subtitle;
	}

	/**
	 * Get the suppressed fields.
	 *
	 * @return the suppressed fields
	 */
	public Collection<String> getSuppressedFields()
	{
		return suppressedFields;
	}

	/**
	 * Get the report-level show totals flag.
	 *
	 * @return the report-level show totals flag.
	 */
	public Optional<Boolean> getShowTotals()
	{
		// This flag has three states; empty, the default, means no report-level choice was made
		// and is distinct from false.
		return showTotals;
	}

	/**
	 * Get the report-level show subtotals flag.
	 *
	 * @return the report-level show subtotals flag.
	 */
	public Optional<Boolean> getShowSubtotals()
	{
		return showSubtotals;
	}

	/**
	 * Whether the file should be auto-opened after creation.
	 *
	 * @return true if the file should be auto-opened.
	 */
	public boolean isAutoOpen()
	{
		return autoOpen;
	}

	/**
	 * Whether user names are shown as anonymous ids.
	 *
	 * @return true if user names are anonymized.
	 */
	public boolean isAnonymousIds()
	{
		return anonymousIds;
	}

	/**
	 * Get the rbTemplate override for the footer
	 *
	 * @return text value for html footer
	 */
	public String getFooter()
	{
		return footer;
	}

	/**
	 * Get the rbTemplate override for the header
	 *
	 * @return text value for html header
	 */
	public String getHeader()
	{
		return header;
	}

	/**
	 * Get the rbTemplate override for the header section label.
	 *
	 * @return the section title
	 */
	public String getSectionTitle()
	{
		return sectionTitle;
	}

	/**
	 * Get reportName
	 *
	 * @return reportName
	 */
	public String getReportName()
	{
		return reportName;
	}

	/**
	 * Get the watermark
	 *
	 * @return the watermark
	 */
	public String getWatermark()
	{
		return watermark;
	}

	/**
	 * Get the report template.
	 *
	 * @return the report template
	 */
	public Optional<ReportTemplate> getTemplate()
	{
		return template;
	}

	/**
	 * Whether columns with empty data should be hidden.
	 *
	 * @return whether columns with empty data should be hidden
	 */
	public boolean isHideEmpty()
	{
		return hideEmpty;
	}

	/**
	 * Whether the report file should include a footer.
	 *
	 * @return whether the report file should include a footer
	 */
	public boolean isIncludeFooter()
	{
		return includeFooter;
	}

	public static boolean isFullType(final String type)
	{
		// Null gives false. The match is a case-sensitive substring test, so "FullDetail" matches
		// and "full" does not.
		return (null != type) && type.contains("Full");
	}

	/**
	 * Is the val equal to 'Text' case insensitive.
	 *
	 * @param val
	 * @return is equal
	 */
	public static boolean isTextType(final String val)
	{
		// Null gives false; "TEXT" and "text" both match.
		return "Text".equalsIgnoreCase(val);
	}

	/**
	 * Construct a new ReportOptions builder.
	 *
	 * @return ReportOptions builder.
	 */
	public static ReportOptionsBuilder builder()
	{
		return new ReportOptionsBuilder();
	}

	/**
	 * Construct a new ReportOptions builder using the provided instance as a template.
	 *
	 * @param	other the other instance to use as a template
	 * @return ReportOptions builder.
	 */
	public static ReportOptionsBuilder builderFrom(final ReportOptions other)
	{
		return new ReportOptionsBuilder(other);
	}

	/** Encapsulate ReportOptions creation. */
	public static final class ReportOptionsBuilder
	{
		/** The instance under construction. */
		private final ReportOptions options;

		private ReportOptionsBuilder()
		{
			// Unset dates and strings are null. Summary, template, showTotals and showSubtotals
			// start empty. hideEmpty, autoOpen and anonymousIds start false, and includeFooter starts true.
			this.options = new ReportOptions();
		}

		private ReportOptionsBuilder(final ReportOptions other)
		{
			// Starts from a copy of other, without its template.
			this.options = new ReportOptions(other);
		}

		/**
		 * Add the filters.
		 *
		 * @param filters
		 * @return builder
		 */
		public ReportOptionsBuilder addFilters(final Collection<String> filters)
		{
			// Merges into the filters already present; unlike the set methods, this clears
			// nothing.
			options.filters.addAll(filters);
			return this;
		}

		/**
		 * Set the summary.
		 *
		 * @param summary
		 * @return builder
		 */
		public ReportOptionsBuilder setSummary(final Optional<String> summary)
		{
			options.summary = summary;
			return this;
		}

		/**
		 * Set the report name.
		 *
		 * @param reportName
		 * @return builder
		 */
		public ReportOptionsBuilder setReportName(final String reportName)
		{
			options.reportName = reportName;
			return this;
		}

		/**
		 * Set the start date.
		 *
		 * @param start
		 * @return builder
		 */
		public ReportOptionsBuilder setStartDate(final ZonedDateTime start)
		{
			options.startDate = start;
			return this;
		}

		/**
		 * Set whether the file should be auto-opened.
		 *
		 * @param autoOpen
		 * @return builder
		 */
		public ReportOptionsBuilder setAutoOpen(final boolean autoOpen)
		{
			options.autoOpen = autoOpen;
			return this;
		}

		/**
		 * Set whether user names are shown as anonymous ids.
		 *
		 * @param anonymousIds
		 * @return builder
		 */
		public ReportOptionsBuilder setAnonymousIds(final boolean anonymousIds)
		{
			options.anonymousIds = anonymousIds;
			return this;
		}

		/**
		 * Set the hidden filters.
		 *
		 * @param hiddenFilters the filter to be hidden
		 * @return Return builder.
		 */
		public ReportOptionsBuilder setHiddenFilters(final Collection<String> hiddenFilters)
		{
			// The set is cleared before copying, so passing this instance's own set, as returned
			// by getHiddenFilters, leaves it empty. The other set methods behave the same way.
			options.hiddenFilters.clear();
			options.hiddenFilters.addAll(hiddenFilters);
			return this;
		}

		/**
		 * Set the report-level show totals flag.
		 *
		 * @param showTotals true if the report should show totals.
		 * @return Return builder.
		 */
		public ReportOptionsBuilder setShowTotals(final Optional<Boolean> showTotals)
		{
			options.showTotals = showTotals;
			return this;
		}

		/**
		 * Add a hidden filter.
		 *
		 * @param hiddenFilter the filter to be hidden
		 * @return Return builder.
		 */
		public ReportOptionsBuilder addHiddenFilter(final String hiddenFilter)
		{
			options.hiddenFilters.add(hiddenFilter);
			return this;
		}

		/**
		 * Set the end date.
		 *
		 * @param endDate
		 * @return builder
		 */
		public ReportOptionsBuilder setEndDate(final ZonedDateTime endDate)
		{
			options.endDate = endDate;
			return this;
		}

		/**
		 * Set the 'hide empty fields' flag.
		 *
		 * @param hideEmpty flag
		 * @return Return builder.
		 */
		public ReportOptionsBuilder setHideEmpty(final boolean hideEmpty)
		{
			options.hideEmpty = hideEmpty;
			return this;
		}

		/**
		 * Set the fields use for sorting.
		 *
		 * @param sortFields the column used for sorting
		 * @return Return builder.
		 */
		public ReportOptionsBuilder setSortFields(final Collection<String> sortFields)
		{
			// Replaces the previous sort fields, and the set's case-insensitive order overrides
			// the argument's order.
			options.sortFields.clear();
			options.sortFields.addAll(sortFields);
			return this;
		}

		/**
		 * Set the report-level show subtotals flag.
		 *
		 * @param showSubtotals true if the report should show subtotals.
		 * @return Return builder.
		 */
		public ReportOptionsBuilder setShowSubtotals(final Optional<Boolean> showSubtotals)
		{
			options.showSubtotals = showSubtotals;
			return this;
		}

		/**
		 * Add a sort field.
		 *
		 * @param sortField the field used for sorting
		 * @return Return builder.
		 */
		public ReportOptionsBuilder addSortField(final String sortField)
		{
			options.sortFields.add(sortField);
			return this;
		}

		/**
		 * Set the include footer flag.
		 *
		 * @param includeFooter whether the html file should include a footer
		 * @return Return builder
		 */
		public ReportOptionsBuilder setIncludeFooter(final boolean includeFooter)
		{
			options.includeFooter = includeFooter;
			return this;
		}

		/**
		 * Set the metrics.
		 *
		 * @param metrics
		 * @return builder
		 */
		public ReportOptionsBuilder setMetrics(final Collection<String> metrics)
		{
			options.metrics.clear();
			options.metrics.addAll(metrics);
			return this;
		}

		/**
		 * Set the report template, if present.
		 *
		 * @param template
		 * @return builder
		 */
		public ReportOptionsBuilder setTemplate(final Optional<ReportTemplate> template)
		{
			// An empty Optional leaves any template already set, so once a template is set this
			// builder cannot clear it.
			if (template.isPresent())
			{
				options.template = Optional.of(template.get());
			}

			return this;
		}

		/**
		 * Add a dimension.
		 *
		 * @param dimension the dimension to add
		 * @return builder
		 */
		public ReportOptionsBuilder addDimension(final String dimension)
		{
			options.dimensions.add(dimension);
			return this;
		}

		/**
		 * Set the dimensions.
		 *
		 * @param dimensions the dimensions to add
		 * @return builder
		 */
		public ReportOptionsBuilder setDimensions(final Collection<String> dimensions)
		{
			options.dimensions.clear();
			options.dimensions.addAll(dimensions);
			return this;
		}

		/**
		 * Set the report subtitle
		 *
		 * @param subtitle report subtitle
		 * @return builder
		 */
		public ReportOptionsBuilder setSubtitle(final String subtitle)
		{
			options.subtitle = subtitle;
			return this;
		}

		/**
		 * Set the suppressed fields.
		 *
		 * @param suppressedFields
		 * @return builder
		 */
		public ReportOptionsBuilder setSuppressedFields(final Collection<String> suppressedFields)
		{
			options.suppressedFields.clear();
			options.suppressedFields.addAll(suppressedFields);
			return this;
		}

		/**
		 * Set the rbTemplate override for the footer
		 *
		 * @param footer text value for html footer
		 * @return builder
		 */
		public ReportOptionsBuilder setFooter(final String footer)
		{
			options.footer = footer;
			return this;
		}

		/**
		 * Set the rbTemplate override for the header
		 *
		 * @param header text value for html header
		 * @return builder
		 */
		public ReportOptionsBuilder setHeader(final String header)
		{
			options.header = header;
			return this;
		}

		/**
		 * Set the section title label
		 *
		 * @param sectionTitle text value for section title
		 * @return builder
		 */
		public ReportOptionsBuilder setSectionTitle(final String sectionTitle)
		{
			options.sectionTitle = sectionTitle;
			return this;
		}

		/**
		 * Set the report watermark
		 *
		 * @param watermark report watermark
		 * @return builder
		 */
		public ReportOptionsBuilder setWatermark(final String watermark)
		{
			options.watermark = watermark;
			return this;
		}

		/**
		 * Construct a new ReportOptions instance.
		 *
		 * @return the instance
		 */
		public ReportOptions build()
		{
			// Returns the held instance, not a copy, so setter calls after build change the
			// options already returned.
			return options;
		}

	}

}
