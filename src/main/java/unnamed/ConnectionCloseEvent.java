/*
 * Close event for a connection that carries the reason it closed; describe and toString both
 * render that reason.
 */
package unnamed;

public class ConnectionCloseEvent extends ConnectionEvent
{
	private static final String EVENT_NAME = "ConnectionCloseEvent";

	private final CloseReason cause;

	public ConnectionCloseEvent(final DeviceAddress source, final int seq, final String label, final CloseReason cause)
	{
		// The kind is always EventKind.CLOSE, so callers choose only source, sequence, label and
		// cause.
		super(source, EventKind.CLOSE, seq, label);
		this.cause = cause;
	}

	@Override
	public String describe()
	{
		return cause.describe();
	}

	@Override
	public String getName()
	{
		return EVENT_NAME;
	}

	@Override
	public String toString()
	{
		// Renders as createdAt:ConnectionCloseEvent(serial){label:sequence->reason}.
		return new StringBuilder()
						.append(getCreatedAt())
						.append(":")
						.append(EVENT_NAME)
						.append("(")
						.append(getConnection().getSerialNumber())
						.append(")")
						.append("{")
						.append(getLabel())
						.append(":")
						.append(getSequence())
						.append("->")
						.append(cause.describe())
						.append("}")
						.toString();
	}


}
