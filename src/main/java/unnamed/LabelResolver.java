package unnamed;

/**
 * Interface that converts numeric IDs used to group the data into a form recognizable by the UI.
 */
public interface LabelResolver {
	/**
	 * Convert the ID into a string for display in the UI.
	 *
	 * @param id Identifier to convert.
	 * @return Display string for this ID.
	 */
	String resolve(Long id);
}
