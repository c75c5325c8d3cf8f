package unnamed;

import wc.utils.array.arrayData;

/**
 * The messenger of the array: one communication thread per other member, under the names that
 * the array's console handlers and jobs use.
 */
public class JettyMessenger extends CommManager
{
	/**
	 * Starts a thread for a member that is being added; it waits before its first message
	 * unless startPaused is false.
	 */
	public void register( arrayData member, boolean startPaused, boolean proxy )
	{
		addThread( member, startPaused, proxy );
	}

	public void unregister( arrayData member )
	{
		removeThread( member );
	}

	/**
	 * A member was added to the array (this server's new primary).
	 */
	public void announceAdd( arrayData member, boolean startPaused, boolean proxy )
	{
		addThread( member, startPaused, proxy );
	}

	/**
	 * A member left the array.
	 */
	public void announceRemove( arrayData member )
	{
		removeThread( member );
	}

	/**
	 * A member was restarted: its thread stops waiting and sends what is queued.
	 */
	public void announceStartup( String uniqueName )
	{
		stopThread( uniqueName );
	}

	public void clear()
	{
		stopAll();
	}

	public boolean send( CommMessage message, String uniqueName, CommLog callback )
	{
		return sendMessage( message, uniqueName, callback );
	}

	public void cancel( CommMessage message, String uniqueName )
	{
		removeMessage( message, uniqueName );
	}
}
