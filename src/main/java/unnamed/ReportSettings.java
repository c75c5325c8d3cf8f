package unnamed;

import java.time.ZoneId;
import java.util.Locale;
import java.util.Optional;

/**
 * A mutable settings holder with no validation. Unset license, text fields, zone and locale are
 * null. pageSize and columnCount start at 0 and rowLimit at 50000. includeHeader starts true,
 * paginated and compact false, and comment empty.
 */
public class ReportSettings
{
	/** The license */
	private License2 license;

	/** The report title */
	private String title;

	/** The report description */
	private String description;

	/** The time zone */
	private ZoneId zone;

	/** The locale */
	private Locale locale;

	/** The file name */
	private String fileName;

	/** The page size */
	private int pageSize;

	/** Whether to paginate */
	private boolean paginated = false;

	/** Whether to make the report compact */
	private boolean compact = false;

	/** Whether or not to render the header */
	private boolean includeHeader = true;

	/** The limit on the number of rows that will be rendered */
	private int rowLimit = 50000;

	/** The name of the column on which the report is being sorted */
	private String sortColumn;

	/** The number of columns in the report table */
	private int columnCount;

	/** The report output format */
	private String outputFormat;

	/** The report comment */
	private Optional<String> comment = Optional.empty();

	/**
	 * Get license
	 *
	 * @return license
	 */
	public License2 getLicense()
	{
		return license;
	}

	/**
	 * Set license
	 *
	 * @param license the license to set
	 */
	public void setLicense(License2 license)
	{
		this.license = license;
	}

	/**
	 * Get title
	 *
	 * @return title
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * Set title
	 *
	 * @param title the title to set
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Get zone
	 *
	 * @return zone
	 */
	public ZoneId getZone()
	{
		return zone;
	}

	/**
	 * Set zone
	 *
	 * @param zone the zone to set
	 */
	public void setZone(ZoneId zone)
	{
		this.zone = zone;
	}

	/**
	 * Get locale
	 *
	 * @return locale
	 */
	public Locale getLocale()
	{
		return locale;
	}

	/**
	 * Set locale
	 *
	 * @param locale the locale to set
	 */
	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}

	/**
	 * Get fileName
	 *
	 * @return fileName
	 */
	public String getFileName()
	{
		return fileName;
	}

	/**
	 * Set fileName
	 *
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * Get pageSize
	 *
	 * @return pageSize
	 */
	public int getPageSize()
	{
		return pageSize;
	}

	/**
	 * Set pageSize
	 *
	 * @param pageSize the pageSize to set
	 */
	public void setPageSize(int pageSize)
	{
		// Stored as given with no range check, so zero or negative values reach consumers
		// unchanged.
		this.pageSize = pageSize;
	}

	/**
	 * Get paginated
	 *
	 * @return paginated
	 */
	public boolean isPaginated()
	{
		return paginated;
	}

	/**
	 * Set paginated
	 *
	 * @param paginated the paginated to set
	 */
	public void setPaginated(boolean paginated)
	{
		// paginated is independent of pageSize here; setting one does not change the other.
		this.paginated = paginated;
	}

	/**
	 * Get compact
	 *
	 * @return compact
	 */
	public boolean isCompact()
	{
		return compact;
	}

	/**
	 * Set compact
	 *
	 * @param compact the compact to set
	 */
	public void setCompact(boolean compact)
	{
		this.compact = compact;
	}

	/**
	 * Get includeHeader
	 *
	 * @return includeHeader
	 */
	public boolean isIncludeHeader()
	{
		return includeHeader;
	}

	/**
	 * Set includeHeader
	 *
	 * @param includeHeader the includeHeader to set
	 */
	public void setIncludeHeader(boolean includeHeader)
	{
		this.includeHeader = includeHeader;
	}

	/**
	 * Get rowLimit
	 *
	 * @return rowLimit
	 */
	public int getRowLimit()
	{
		return rowLimit;
	}

	/**
	 * Set rowLimit
	 *
	 * @param rowLimit the rowLimit to set
	 */
	public void setRowLimit(int rowLimit)
	{
		// Replaces the 50000 default without a range check.
		this.rowLimit = rowLimit;
	}

	/**
	 * Get sortColumn
	 *
	 * @return sortColumn
	 */
	public String getSortColumn()
	{
		return sortColumn;
	}

	/**
	 * Set sortColumn
	 *
	 * @param sortColumn the sortColumn to set
	 */
	public void setSortColumn(String sortColumn)
	{
		this.sortColumn = sortColumn;
	}

	/**
	 * Get columnCount
	 *
	 * @return columnCount
	 */
	public int getColumnCount()
	{
		return columnCount;
	}

	/**
	 * Set columnCount
	 *
	 * @param columnCount the columnCount to set
	 */
	public void setColumnCount(int columnCount)
	{
		// Not derived from any column list here, so callers keep it in step themselves.
		this.columnCount = columnCount;
	}

	/**
	 * Get outputFormat
	 *
	 * @return outputFormat
	 */
	public String getOutputFormat()
	{
		return outputFormat;
	}

	/**
	 * Set outputFormat
	 *
	 * @param outputFormat the outputFormat to set
	 */
	public void setOutputFormat(String outputFormat)
	{
		this.outputFormat = outputFormat;
	}

	/**
	 * Get comment
	 *
	 * @return comment
	 */
	public Optional<String> getComment()
	{
		return comment;
	}

	/**
	 * Set comment
	 *
	 * @param comment the comment to set
	 */
	public void setComment(Optional<String> comment)
	{
		// Stores the Optional as given, replacing the empty default.
		this.comment = comment;
	}

	/**
	 * Get description
	 *
	 * @return description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Set description
	 *
	 * @param description the description to set
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

}
