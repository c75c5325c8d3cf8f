package unnamed;

/**
 * A message that a server sends to a paired server or to the cloud; the receiving side rebuilds
 * it with the MessageAssembler made for its type (getType).
 */
public abstract class Message extends Response2
{
	/** Told of the answer to the message, or of the failure to send it. */
	private ErrorListener callback;

	public ErrorListener getCallback()
	{
		return this.callback;
	}

	public void setCallback( ErrorListener callback )
	{
		this.callback = callback;
	}

	/**
	 * @return a new message with the same content, to be sent again
	 */
	@Override
	public abstract Message clone();

	/**
	 * Writes the next bytes of the message into the buffer, from offset. A message writes one
	 * of readInto and read; each leads to the other.
	 *
	 * @return the number of bytes written, 0 once the whole message is written
	 */
	public int readInto( byte[] buffer, int offset )
	{
		return read( buffer, offset );
	}

	public int read( byte[] buffer, int offset )
	{
		return readInto( buffer, offset );
	}

	public Message copy()
	{
		return clone();
	}

	/** What the communication log shows of the message. */
	public String getDescription()
	{
		return getName();
	}

	/** What the history of sent messages shows of the message. */
	public String getValue()
	{
		return getDescription();
	}

	public String getDisplayName()
	{
		return getDescription();
	}
}
