package unnamed;

/**
 * Units of the network transfers.
 */
public final class utilNet
{
	/** Milliseconds in a second: turns an elapsed time in milliseconds into seconds. */
	public static final double divisor = 1000.0;

	private utilNet()
	{
	}
}
