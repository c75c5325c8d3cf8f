package unnamed;

/**
 * Interface for a strategy to group the results into meaningful groups.
 */
public interface GroupingStrategy {
	/**
	 * Return the key to use in the report.
	 *
	 * @param catIndex Index of the category.
	 * @param groupUid Group identifier.
	 * @return Identifier to group the results by.
	 */
	long groupKey(int catIndex, long groupUid);

	/**
	 * Create a label resolver to convert the IDs to strings.
	 *
	 * @param deviceAddress Address to use for resolving to the correct datastore files.
	 * @return LabelResolver to use to convert the numeric values into strings.
	 */
	LabelResolver createLookup(final DeviceAddress deviceAddress);

	/**
	 * Label for this strategy (displayed in the UI).
	 */
	String getLabel();

	/**
	 * Numeric identifier of this strategy.
	 */
	int getKind();
}
