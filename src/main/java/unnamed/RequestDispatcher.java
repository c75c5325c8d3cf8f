package unnamed;

import wc.utils.array.array;

/**
 * Hands a request to the communication threads of each of its targets, and either waits for
 * the answers, or lets a callback hear of each one.
 */
public class RequestDispatcher
{
	/**
	 * Queues the request for every target and returns at once.
	 */
	public void dispatch( CommMessage request )
	{
		for ( String target : request.getTargets() )
			array.getInstance().messenger.sendMessage( request, target );
	}

	/**
	 * Queues the request and waits until every target has answered or failed, or until the
	 * timeout (in milliseconds) has passed; targets that did not answer are then given a
	 * time-out error.
	 */
	public void dispatch( CommMessage request, long timeout )
	{
		dispatch( request );
		final long end = System.currentTimeMillis() + timeout;
		while ( !isAnswered( request ) && System.currentTimeMillis() < end )
		{
			try
			{
				Thread.sleep( 20L );
			}
			catch ( InterruptedException e )
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
		request.expireUnanswered();
	}

	/**
	 * Queues the request; the callback is told of each target's answer, with the request, which
	 * holds the answers so far.
	 */
	public void dispatch( CommMessage request, final CommunicationCallback callback )
	{
		final CommLog log = ( name, message, out, in, err ) -> callback.log( name, message, out, in, err );
		for ( String target : request.getTargets() )
			array.getInstance().messenger.sendMessage( request, target, log );
	}

	private static boolean isAnswered( CommMessage request )
	{
		for ( String target : request.getTargets() )
		{
			if ( request.getError( target ) == null && request.getResponse( target ) == null )
				return false;
		}
		return true;
	}
}
