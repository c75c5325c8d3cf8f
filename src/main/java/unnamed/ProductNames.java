package unnamed;

/**
 * Names of the licence kinds in status texts: an evaluation, then a purchased licence.
 */
public final class ProductNames
{
	public static final String[] NAMES = { "Evaluation", "License" };

	private ProductNames()
	{
	}
}
