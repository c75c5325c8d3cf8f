package unnamed;

/**
 * Qualifies a data object or other object that may be reset to its initial state
 */
public interface Resettable
{
	/**
	 * Restore any changed/important data to the initial values.
	 */
	public void reset();
}
