package unnamed;

/**
 * Rebuilds an incoming message from its bytes: the bytes are handed in as they arrive, then the
 * message (or the response to it) is built. Each step goes under several names in the
 * assemblers; an assembler writes one name of each step and the others lead to it.
 */
public interface MessageAssembler
{
	/** The class of message this assembler builds. */
	default Class<? extends Response2> getMessageClass()
	{
		return getResponseType();
	}

	default Class<? extends Response2> getResponseType()
	{
		return responseType();
	}

	default Class<? extends Response2> responseType()
	{
		return getMessageClass();
	}

	/**
	 * Takes the next bytes of the message.
	 *
	 * @return the number of bytes taken, or -1 when they can't be read
	 */
	default int appendBytes( byte[] bytes, int length )
	{
		return consumeBuffer( bytes, length );
	}

	default int consumeBuffer( byte[] bytes, int length )
	{
		return write( bytes, length );
	}

	default int write( byte[] bytes, int length )
	{
		return appendBytes( bytes, length );
	}

	/** Builds the message from the bytes taken, or the response to it. */
	default Response2 build()
	{
		return buildResponse();
	}

	default Response2 buildResponse()
	{
		return processBuffer();
	}

	default Response2 processBuffer()
	{
		return build();
	}
}
