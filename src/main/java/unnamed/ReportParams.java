package unnamed;

import java.util.Optional;

/**
 * Pojo used to encapsulate report parameters
 */
public class ReportParams
{
	/** The report name */
	private String name;

	/** The data source */
	private GaiDirectInterfaceWrapper source;

	/** The filter */
	private Optional<MetricServerConfiguration> filter = Optional.empty();

	/** The layout (state) source */
	private ReportStateSource layout;

	/** The classification set */
	private ClassificationConfiguration classification;

	/** The report notes */
	private String notes;

	/**
	 * Get source
	 *
	 * @return source
	 */
	public GaiDirectInterfaceWrapper getSource()
	{
		// All fields except filter start null, and the setters store values without checks.
		return source;
	}

	/**
	 * Set source
	 *
	 * @param source the source to set
	 */
	public void setSource(GaiDirectInterfaceWrapper source)
	{
		this.source = source;
	}

	/**
	 * Get filter
	 *
	 * @return filter
	 */
	public Optional<MetricServerConfiguration> getFilter()
	{
		return filter;
	}

	/**
	 * Set filter
	 *
	 * @param filter the filter to set
	 */
	public void setFilter(Optional<MetricServerConfiguration> filter)
	{
		// Filter starts as Optional.empty(); this setter replaces it with whatever is passed.
		this.filter = filter;
	}

	/**
	 * Get layout
	 *
	 * @return layout
	 */
	public ReportStateSource getLayout()
	{
		return layout;
	}

	/**
	 * Set layout
	 *
	 * @param layout the layout to set
	 */
	public void setLayout(ReportStateSource layout)
	{
		this.layout = layout;
	}

	/**
	 * Get classification
	 *
	 * @return classification
	 */
	public ClassificationConfiguration getClassification()
	{
		return classification;
	}

	/**
	 * Set classification
	 *
	 * @param classification the classification to set
	 */
	public void setClassification(ClassificationConfiguration classification)
	{
		this.classification = classification;
	}

	/**
	 * Get name
	 *
	 * @return name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Set name
	 *
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Get notes
	 *
	 * @return notes
	 */
	public String getNotes()
	{
		return notes;
	}

	/**
	 * Set notes
	 *
	 * @param notes the notes to set
	 */
	public void setNotes(String notes)
	{
		this.notes = notes;
	}
}
