package unnamed;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
	 * Queues the request and waits until every target's answer or failure has been recorded, or
	 * until the timeout (in milliseconds) has passed; targets that did not answer are then given
	 * a time-out error.
	 */
	public void dispatch( CommMessage request, long timeout )
	{
		final CountDownLatch answers = new CountDownLatch( request.getTargets().size() );
		for ( String target : request.getTargets() )
			array.getInstance().messenger.sendMessage( request, target, ( name, message, out, in, err ) -> answers.countDown() );
		try
		{
			answers.await( timeout, TimeUnit.MILLISECONDS );
		}
		catch ( InterruptedException e )
		{
			Thread.currentThread().interrupt();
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
}
