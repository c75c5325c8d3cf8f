/*
 * Runs one NIO selector loop that registers socket channels for connection handlers and hands
 * ready handlers to a shared thread pool. Other threads call register, which records each handler
 * in channelHandlers and queues the OR of that channel's handler interests in channelInterests,
 * then wakes the selector. Each pass of run first selects, then flushes the queued interests into
 * the selector and clears them. It then dispatches the handlers of every selected key whose
 * interest matches the ready ops and cancels the key. Both maps are shared across threads and
 * guarded by registrationSemaphore; cleanup periodically closes channels that are closed or whose
 * handlers have expired.
 */
package unnamed;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

import wc.proxy.proxyConfiguration;
import wc.proxy.proxyThreads;
import wc.utils.logging.logging;

public class SelectorRunnable implements Runnable, ConnectionManager, Observer {

	private Selector selector;
	private int selectCount;
	private ThreadPoolExecutor executor;
	private TrackingSemaphore registrationSemaphore;
	/**
	 * Channel to combined interest ops queued by register; run flushes it into the selector each
	 * pass and then empties it.
	 */
	private final Map<SocketChannel, Integer> channelInterests = new HashMap<SocketChannel, Integer>(1000);
	/**
	 * Channel to the handlers waiting on it; entries leave through removeHandlers, removeHandler,
	 * cleanup or a failed flush.
	 */
	private Map<SocketChannel, Set<ConnectionRequest>>  channelHandlers = new HashMap<SocketChannel, Set<ConnectionRequest>>(1000);

	/**
	 * Idle limit passed to isExpired by cleanup and describeHandler.
	 */
	private long idleTimeout = ProxyDefaults.IDLE_TIMEOUT;
	/**
	 * currentKeyCount is the number of channels with queued interests in the latest pass;
	 * peakKeyCount keeps the largest such count seen.
	 */
	private int peakKeyCount=0, currentKeyCount=0;
	/**
	 * System.nanoTime stamps of the phases of the most recent loop pass and register call; each is
	 * overwritten on every pass.
	 */
	private long
		safeRegisterStartNanos=0,
		loopStartNanos=0,
		semaphoreWaitStartNanos=0,
		semaphoreWaitEndNanos=0,
		registerFlushEndNanos=0,
		selectStartNanos=0,
		selectEndNanos=0,
		selectedKeysStartNanos=0,
		keyStartNanos=0,
		validKeyNanos=0,
		handleStartNanos=0,
		handlerLookupNanos=0,
		readyNanos=0,
		executeStartNanos=0,
		executeEndNanos=0,
		loopEndNanos=0,
		selectNowStartNanos=0,
		selectNowEndNanos=0;

	/**
	 * Loaded by update from the proxy configuration, default 10, and returned by
	 * getMaxSimultaneousRegisters.
	 */
	private int
		maxSimultaneousRegisters = 10;
	/**
	 * loggingEnabled and blockingEnabled come from update; multipleSelectorsEnabled keeps run
	 * looping even when the selector holds no keys.
	 */
	private boolean
		loggingEnabled=true,
		blockingEnabled=true,
		multipleSelectorsEnabled=false;

	private static final String workerThreadLabel = "proxyServerWorkerThread";
	/**
	 * Loops until a throwable escapes or, with multipleSelectorsEnabled off, until the selector
	 * has no keys; each pass selects, flushes queued registrations, then dispatches selected keys.
	 */
	@Override
	public void run() {
		String methodName = "run";

		try {
			// A local that starts at -1, so the first pass uses selectNow instead of blocking on
			// an empty selector.
			int selectCount = -1;
			
			if(logging.getInstance().pproxyReady()) logging.getInstance().pproxy(workerThreadLabel, methodName, "Overflow worker thread ready for registrations...");
			// With the flag on, as the constructor sets it, this condition never turns false, so
			// only a throwable ends the loop; with it off, the loop ends when a pass finishes with
			// no keys left.
			while(multipleSelectorsEnabled || selector.keys().size()>0){

				// Run a pending snapshot request first
				if(pendingSnapshotTask != null)
				{
					// Running the task here means the snapshot reads the selector and handler map
					// from the selector thread; nulling it afterwards lets getSnapshotTask create
					// a new task on the next request.
					pendingSnapshotTask.run();
					pendingSnapshotTask = null;
				}

				// Block only when the previous pass found nothing ready
				if(selectCount == 0)
				{
					selectStartNanos = System.nanoTime();

					// Blocks until a key is ready or wakeup is called. register, getSnapshotTask and
					// cleanup call wakeup so their queued work is picked up.
					selectCount = selector.select();

					selectEndNanos = System.nanoTime();
				}
				else
				{
					selectNowStartNanos = System.nanoTime();

					selectCount = selector.selectNow();

					selectNowEndNanos = System.nanoTime();
				}

				loopStartNanos = System.nanoTime();

				semaphoreWaitStartNanos = System.nanoTime();

				// The semaphore guards channelInterests and channelHandlers against register,
				// removeHandlers and cleanup on other threads.
				registrationSemaphore.acquireUninterruptibly();

				semaphoreWaitEndNanos = System.nanoTime();

				// Counts channels waiting to be flushed this pass, not keys already in the
				// selector.
				currentKeyCount = channelInterests.size();
				if(peakKeyCount < currentKeyCount)
				{
					peakKeyCount = currentKeyCount;
				}

				try
				{
					// The flush comes after select because keys cancelled in the previous pass are
					// only deregistered by a select; registering before that would hit a cancelled
					// key for the same channel.
					for (Map.Entry<SocketChannel, Integer> entry : channelInterests.entrySet())
					{
						SocketChannel channel = entry.getKey();

						Set<ConnectionRequest> handlers = channelHandlers.get(channel);

						if(handlers != null && !handlers.isEmpty())
						{
							try
							{
								if(logging.getInstance().pproxyReady())
								{
									handlers.stream().forEach(iter ->
									{
										logging.getInstance().pproxy(workerThreadLabel, methodName, "Registering id(" + iter.getConnectionId() + ") with interest ("+iter.getInterestOps()+") as key interest (" + entry.getValue() + ")");
									});
								}


								// Creates the key or replaces its interest set with the combined
								// value, e.g. a reader with OP_READ (1) and a writer with OP_WRITE
								// (4) on one channel register as 5.
								channel.register(selector, entry.getValue());
							}
							catch(Throwable e)
							{
								try
								{
									// exception cleanup!
									Set<ConnectionRequest> removed = channelHandlers.remove(channel);
									// On a failed register every handler of the channel is closed
									// with the exception as reason; the queued interest is dropped
									// by the clear in finally.
									for(ConnectionRequest iter : removed)
									{
										if(logging.getInstance().perrReady())
										{
											logging.getInstance().perr(workerThreadLabel, methodName, "ERROR: Unable to Register (" + entry.getValue() + ")" + channel + ". (" + e + ")");
										}

										if(iter != null)
										{
											iter.close(false, new ExceptionCloseReason(e));
										}
										else
										{
											closeConnection(channel, new ExceptionCloseReason(e));
										}
									}
								}
								catch(Throwable e1)
								{
									if(logging.getInstance().perrReady())
									{
										logging.getInstance().perr(workerThreadLabel, methodName, "ERROR: Unable to clean up exception:" + e + "." + e1);
									}
								}
							}
						}
						else
						{
							// Reached when the handlers were removed after the interest was
							// queued, as removeHandler and cleanup remove handlers without
							// touching channelInterests; the channel is closed instead of
							// registered.
							if(logging.getInstance().perrReady())
							{
								logging.getInstance().perr(workerThreadLabel, methodName, "ERROR: Unable to Register (" + entry.getValue() + ")" + channel + ", Because no proxyRunnableInterface was found.");
							}

							closeConnection(channel, MissingResourceCloseReason.INSTANCE);
						}
					}
				}
				finally
				{
					// Clear the registrations
					channelInterests.clear();

					// The clear happens before release, so any interest that register queues while
					// this thread holds the semaphore cannot exist; later ones wait for the next
					// pass.
					registrationSemaphore.release();
				}

				registerFlushEndNanos = System.nanoTime();

				selectedKeysStartNanos = System.nanoTime();

				// The selector never empties this set itself, so it is cleared after processing;
				// otherwise a key would be handled again on the next pass.
				Set<SelectionKey> selectedKeys = selector.selectedKeys();
				for (SelectionKey key : selectedKeys) {
					try
					{
						keyStartNanos = System.nanoTime();

						if(key.isValid())
						{
							validKeyNanos = System.nanoTime();
							handleStartNanos = System.nanoTime();

							if(logging.getInstance().pproxyReady()) logging.getInstance().pproxy(workerThreadLabel, methodName, "Ready to handle connection!");
							int ops = 0;
							// removeHandlers removes the channel's handlers and any queued
							// interest, so the handlers run below belong to this pass and are no
							// longer mapped to the channel.
							Set<ConnectionRequest> runners = removeHandlers((SocketChannel)key.channel());
							handlerLookupNanos = System.nanoTime();
							// Each handler is tested against the ready ops: e.g. with readyOps 1,
							// a reader (1) goes to the executor, while a writer (4 & 1 = 0) is
							// queued again through register with its own interest, which puts it
							// back into the now empty handler set.
							for(ConnectionRequest runner : runners)
							{
								ops = key.readyOps();
								if((runner.getInterestOps() & ops) != 0)
								{

									runner.setReadyOps(key.readyOps());

									readyNanos = System.nanoTime();
									if(logging.getInstance().pproxyReady())
									{
										logging.getInstance().pproxy(workerThreadLabel, methodName, "Ready to handle (" + runner.getConnectionId() + ") with interest ("+runner.getInterestOps()+") and readyOps("+ops+")");
									}


									executeStartNanos = System.nanoTime();
									executor.execute(runner);
									executeEndNanos = System.nanoTime();
								}
								else
								{
									if(logging.getInstance().pproxyReady())
									{
										logging.getInstance().pproxy(workerThreadLabel, methodName, "NOT Ready to handle (" + runner.getConnectionId() + ") with interest ("+runner.getInterestOps()+") and readyOps("+ops+")");
									}


									// Reset to original registration if there was no ready op
									register(runner, (SocketChannel)key.channel(), runner.getInterestOps());
								}
							}
							// The key is cancelled even when handlers were queued again, so a
							// dispatched handler gets no more events until it calls register; the
							// next flush registers the channel afresh.
							key.cancel();
						}
						else
						{
							if(logging.getInstance().pproxyReady())
							{
								logging.getInstance().pproxy(workerThreadLabel, methodName, "WARNING: Invalid key to (" + ((SocketChannel)key.channel()).socket().getRemoteSocketAddress().toString() + ")");
							}

							// An invalid key means the channel's handlers are told through onClose
							// rather than closed, and are dropped from the maps.
							Set<ConnectionRequest> handlers = removeHandlers((SocketChannel)key.channel());

							if(handlers != null)
							{
								for(ConnectionRequest runnable : handlers)
								{
									runnable.onClose(InvalidKeyCloseReason.INSTANCE);
								}
							}
						}
					}
					catch(Throwable e)
					{
						logging.getInstance().catStackTrace(workerThreadLabel, methodName + ":Handeling Op:", e);

						if(logging.getInstance().pproxyReady())
						{
							logging.getInstance().pproxy(workerThreadLabel, methodName, "ERROR: While processing key to (" + key.channel().toString() + ")");
						}

						if(key.channel() instanceof SocketChannel)
						{
							// Handlers of a key that threw are removed and notified with the
							// exception, and the key is cancelled so the next pass does not select
							// it again.
							Set<ConnectionRequest> handlers = removeHandlers((SocketChannel)key.channel());

							if(handlers != null)
							{
								for(ConnectionRequest runnable : handlers)
								{
									runnable.onClose(new ExceptionCloseReason(e));
								}
							}
						}
						key.cancel();
					}
				}
				// Clear out our ready set after processing
				selectedKeys.clear();

				loopEndNanos = System.nanoTime();
			}
		}
		catch(Throwable e)
		{
			if(logging.getInstance().perrReady())
			{
				logging.getInstance().perr(workerThreadLabel, methodName, "ERROR: Throwable -> " + e);
			}

			if(logging.getInstance().perrReady())
			{
				logging.getInstance().perrStackTrace(workerThreadLabel, methodName, e);
			}

			logging.getInstance().catStackTrace(workerThreadLabel, methodName + ":2:", e);
		}
		finally
		{
			try
			{
				// Closing the selector deregisters every remaining key; the channels themselves
				// are not closed here.
				if(selector!=null)
				{
					selector.close();
				}
			}
			catch(Throwable e){}
		}

		// If the flag is still set the loop condition was still true, so the loop can only have
		// left through a throwable.
		if(multipleSelectorsEnabled)
		{
			logging.getInstance().caterror(workerThreadLabel, methodName, "ERROR: Major error occured causing proxy worker thread to die.");
		}
		else
		{
			logging.getInstance().caterror(workerThreadLabel, methodName, "OK: Worker thread is empty and multiple selectors is turned off. kill thread.");
		}

		// The ended thread stops receiving configuration updates.
		proxyConfiguration.getInstance().deleteObserver(this);

	}

	/**
	 * Loads all settings through update(null, null) before observing configuration. If
	 * Selector.open fails, the error is only logged and selector stays null, which
	 * getKeyCount reports as 0.
	 */
	public SelectorRunnable(){
		String methodName = "constructor";

		registrationSemaphore = new TrackingSemaphore();

		// Set before update and before run starts, so the loop keeps waiting for registrations
		// even while the selector is empty.
		multipleSelectorsEnabled = true;

		// Do initial config
		update(null, null);

		proxyConfiguration.getInstance().addObserver(this);

		// Ready handlers are run on this shared pool, not on the selector thread.
		executor = proxyThreads.getInstance().threadPoolGet().getExecutor();

		try {
			selector = Selector.open();
		}
		catch(Throwable e){
			if(logging.getInstance().perrReady()) logging.getInstance().perr(workerThreadLabel, methodName, "ERROR: Could not OPEN selector(" + e + ")");
			if(logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(workerThreadLabel, methodName, e);
		}

	}

	/**
	 * Adds handler to the channel's set, adjusts its interest ops, queues the OR of all the
	 * channel's handler interests for the next flush, and wakes the selector; -4 stands for
	 * OP_WRITE.
	 */
	@Override
	public void register(ConnectionRequest handler, SocketChannel channel, int interest) {
		String methodName = "safeRegister";

		safeRegisterStartNanos = System.nanoTime();

		// Waits while the loop is flushing or another thread changes the maps.
		registrationSemaphore.acquireUninterruptibly();
			try
			{
				Set<ConnectionRequest> currhandlers = channelHandlers.get(channel);

				if(currhandlers == null)
				{
					// -4 marks a dummy write registration; with no handler there is nothing to do
					if(interest == -4)
					{
						if(logging.getInstance().pproxyReady())
						{
							logging.getInstance().pproxy(workerThreadLabel, methodName, handler.getConnectionId()+": no handler, runnable must be active. Do Nothing." );
						}

						// Returning inside try still releases the semaphore through finally, but
						// skips the wakeup since nothing was queued.
						return;
					}
					else
					{
						currhandlers = new HashSet<ConnectionRequest>(5);

						channelHandlers.put(channel, currhandlers);
					}
				}

				// A duplicate add leaves the set unchanged; it is only logged and the interest is
				// still recomputed below.
				if(currhandlers.contains(handler) )
				{
					if(logging.getInstance().pproxyReady())
					{
						logging.getInstance().pproxy(workerThreadLabel, methodName, handler.getConnectionId()+":Handler("+handler+") already registered." );
					}
				}

				currhandlers.add(handler);

				if(interest == -4)
				{
					if(logging.getInstance().pproxyReady())
					{
						logging.getInstance().pproxy(workerThreadLabel, methodName, handler.getConnectionId()+": Correcting dummy write ops prior to registering" );
					}

					// Use write ops in place of the dummy value
					interest = SelectionKey.OP_WRITE;
				}

					// A nonzero channel interest replaces the handler's interest ops instead of
					// being combined: a handler with 1 and channel interest 4 ends with 4, while
					// with channel interest 0 it ends with 1 | 4 = 5.
					int theInterests = handler.getChannelInterestOps();
					if(theInterests != 0)
					{
						if(logging.getInstance().pproxyReady())
						{
							logging.getInstance().pproxy(workerThreadLabel, methodName, handler.getConnectionId()+":Registering channel op (" + theInterests + ") with app interest of (" + (interest | handler.getInterestOps()) + "). interest(" + handler.getInterestOps() + "), ops (" + interest + "), app (" + handler.getChannelWrapper().getReadTimeout() + ")" );
						}

						handler.getChannelWrapper().setReadTimeout( interest );

						handler.setInterestOps(theInterests);
					}
					else
					{
						handler.setInterestOps(handler.getInterestOps() | interest);
					}



				// The total covers every handler on the channel, so queuing it overwrites any
				// earlier value for the channel without losing another handler's ops.
				int totalInterest = 0;
				// create a bitmap of the total interests
				for(ConnectionRequest iter : currhandlers)
				{
					totalInterest|=iter.getInterestOps();
				}

				if(logging.getInstance().pproxyReady())
				{
					logging.getInstance().pproxy(workerThreadLabel, methodName, handler.getConnectionId()+": Interested (" + handler.getInterestOps() + "), registering (" + totalInterest + "), number of handlers (" + currhandlers.size() + ")" );
				}
				channelInterests.put(channel, totalInterest);

			}
			finally
			{
				registrationSemaphore.release();
			}

		if(logging.getInstance().pproxyReady())
		{
			logging.getInstance().pproxy(workerThreadLabel, methodName, handler.getConnectionId()+":Wake up Selector!!!!" );
		}

		// Wake up the selector
		selector.wakeup();
	}

	/**
	 * Detaches and returns every handler of the channel, or null when none were mapped, and drops
	 * any queued interest so the next flush will not register the channel.
	 */
	@Override
	public Set<ConnectionRequest> removeHandlers(SocketChannel channel) {
		String methodName = "removeHandler";

		registrationSemaphore.acquireUninterruptibly();

		Set<ConnectionRequest> rtnval = channelHandlers.remove(channel);
		if(channelInterests.remove(channel) != null)
		{
			if(logging.getInstance().pproxyReady())
			{
				logging.getInstance().pproxy(workerThreadLabel, methodName, "Cancelled registration because handler is being removed for " + channel.toString() );
			}
		}

		registrationSemaphore.release();

		return rtnval;
	}

	/**
	 * Removes one handler from its channel's set and cancels the channel's key; pass false for
	 * acquireSemaphore to skip acquiring and releasing the semaphore here.
	 */
	@Override
	public void removeHandler(ConnectionRequest handler, boolean acquireSemaphore) {
		String methodName = "removeHandler";

		SocketChannel channel = handler.getChannelWrapper().getChannel();
		if(channel==null)
		{
			return;
		}

		if(acquireSemaphore)
		{
			registrationSemaphore.acquireUninterruptibly();
		}
		try
		{
			boolean removed = false;
			// The set is taken out and put back only if handlers remain, so no empty set stays
			// mapped.
			Set<ConnectionRequest> currhandlers = channelHandlers.remove(channel);

			if(currhandlers != null)
			{
				removed = currhandlers.remove(handler);

				// Put the set back while handlers remain
				if(!currhandlers.isEmpty())
				{
					if(logging.getInstance().pproxyReady())
					{
						logging.getInstance().pproxy(workerThreadLabel, methodName, handler.getConnectionId()+": Removed handler but there is still more remaining (" + currhandlers.size() + "). Re-register " + channel.toString() );
					}

					channelHandlers.put(channel, currhandlers);
				}
			}

			if(logging.getInstance().pproxyReady())
			{
				logging.getInstance().pproxy(workerThreadLabel, methodName, handler.getConnectionId()+": Removed handler for " + channel.toString() + "?" + Boolean.toString(removed)  );
			}
		}
		finally
		{
			if(acquireSemaphore)
			{
				registrationSemaphore.release();
			}
		}
		try
		{
			// Cancelled after the semaphore is released and for the whole channel, even when other
			// handlers remain; keyFor returns null if the channel was never registered with this
			// selector.
			SelectionKey key = channel.keyFor(selector);
			if(key != null)
			{
				key.cancel();
			}
		}
		catch(Throwable e)
		{
			logging.getInstance().caterror(workerThreadLabel, methodName, "ERROR: Could not cancel key for Runnable(" + handler.getConnectionId() + ")");
			logging.getInstance().catStackTrace(workerThreadLabel, methodName + ":1:", e);
		}
	}

	/**
	 * Acts only on a connected channel: closes it, finds the account by the socket's local port
	 * and publishes a close event with the peer's port, address and reason; any exception is
	 * logged.
	 */
	@Override
	public void closeConnection(SocketChannel channel, CloseReason reason) {

		String methodName = "closeConnection";

		try {
			if(channel != null && channel.isConnected()){

				if(logging.getInstance().pproxyReady()) logging.getInstance().pproxy(workerThreadLabel, methodName, "CLOSING: Client Connection to (" + channel.socket().getRemoteSocketAddress().toString() + ")");
				channel.close();

				DeviceAddress acct = DeviceAddress.ofSerial( ServiceLocator.getDefaultAccess().findByLocalPort(channel.socket().getLocalPort()) );
				ServiceLocator.getEventStream(acct).subscribe(new ConnectionCloseEvent(acct, channel.socket().getPort(), channel.socket().getInetAddress().getHostAddress(), reason));
			}
		} catch (Exception e) {
			if(logging.getInstance().perrReady()) logging.getInstance().perr(workerThreadLabel, methodName, "ERROR: While closing " + channel.socket().getRemoteSocketAddress().toString() + ".(" + e + ")");
		}
	}

	/**
	 * Builds "id:expired(start)" or "id:alive(start)" using the current idleTimeout.
	 */
	private String describeHandler(ConnectionRequest handler) {
		StringBuilder description = new StringBuilder();
		description.append(handler.getConnectionId()).append(":");
		if(handler.isExpired(idleTimeout))
			description.append("expired(").append(handler.getContext().getStartTime()).append(")");
		else
			description.append("alive(").append(handler.getContext().getStartTime()).append(")");

		return description.toString();
	}

	/**
	 * Written by getSnapshotTask on a caller's thread and read and cleared by the loop, so it is
	 * volatile for the selector thread to see it.
	 */
	private volatile FutureTask<ChannelResult> pendingSnapshotTask = null;

	/**
	 * Synchronized so callers arriving before the loop runs the pending task all receive the same
	 * task; its get blocks until the loop runs it.
	 */
	@Override
	public synchronized FutureTask<ChannelResult> getSnapshotTask()
	{
		FutureTask<ChannelResult> task = pendingSnapshotTask;
		if (task==null)
		{
			task = new FutureTask<ChannelResult>( () -> {
				// Records the thread name, selector key count, number of mapped channels and
				// whether the selector is open.
				ChannelResult result = new ChannelResult(Thread.currentThread().getName(), getKeyCount(), channelHandlers.size(), selector.isOpen());

				channelHandlers.entrySet().forEach( channelEntry -> {
					SelectionKey key = channelEntry.getKey().keyFor(selector);

					channelEntry.getValue().forEach( handler -> result.addHandler( describeHandler(handler), ChannelAddressFormatter.describeKey(key)));
				});

				// The key set is copied before iterating, and each key is listed against its
				// channel's handlers or as having none.
				Set<SelectionKey> keys = new HashSet<>();
				keys.addAll(selector.keys());
				keys.forEach( key -> {
					Set<ConnectionRequest> channelSet = channelHandlers.get(key.channel());

					if (channelSet == null)
						result.addKey("No RunnableInterface", ChannelAddressFormatter.describeKey(key));
					else
						channelSet.forEach( handler -> result.addKey(describeHandler(handler), ChannelAddressFormatter.describeKey(key)));
				});

				return result;
			});
			pendingSnapshotTask = task;
			// Wakes a blocking select so the loop reaches the task without waiting for I/O.
			selector.wakeup();
		}
		return task;
	}

	/**
	 * Under the semaphore, collects channels that are closed or have an expired handler, cancels
	 * their keys, closes every handler on them and wakes the selector if any key was cancelled.
	 */
	@Override
	public void cleanup() {
		String methodName = "cleanup";

		// Compose of all the keys and channels we need to remove
		SelectionKey key;
		Set<SocketChannel> channelsToWhack = new HashSet<SocketChannel>();
		int removedKeys=0;

		if(logging.getInstance().pproxyReady()) logging.getInstance().pproxy( workerThreadLabel, methodName, "Cleaning up everything that is idle longer than (" + idleTimeout + ") milliseconds." );

		registrationSemaphore.acquireUninterruptibly();

		try {

			// Collect closed channels and channels with an expired handler.

			for (Map.Entry<SocketChannel, Set<ConnectionRequest>> entry : channelHandlers.entrySet()) {

				SocketChannel channel = entry.getKey();

				Set<ConnectionRequest> handlers = entry.getValue();

				// First, test if the channel is already dead.
				if(!channel.isOpen())
				{
					if(logging.getInstance().pproxyReady())
					{
						for(ConnectionRequest handler : handlers)
						{
							logging.getInstance().pproxy( workerThreadLabel, methodName, "REMOVING:" + handler.getConnectionId() + ": because of closing." + channel.toString());
						}
					}

					// A closed channel is collected without checking its handlers for expiry.
					channelsToWhack.add(channel);
					continue;
				}

				// The first expired handler removes the whole channel
				ConnectionRequest lastProcessedRunnable = null;

				// Stops at the first expired handler: with handlers A alive and B expired, A is
				// skipped, B marks the channel and cancels its key once, and the whole channel
				// goes.
				for(ConnectionRequest handler : handlers)
				{
					// Begin removal condition:
					if(handler.isExpired(idleTimeout))
					{
						// Schedule for removal from Selector
						channelsToWhack.add(channel);
					}
					else
					{
						continue;
					}

					// Cancel the key if the channel is registered
					if(channel.isRegistered()){
						loopExternals:
						{
							if(logging.getInstance().pproxyReady())
							{
								logging.getInstance().pproxy( workerThreadLabel, methodName, "REMOVED:" + handler.getConnectionId()  + ": because of expiration. WITH key!" + channel.toString());
								break loopExternals;
							}
						}
						key = channel.keyFor(selector);
						if(key != null)
						{
							key.cancel();
							removedKeys++;
						}
					}
					else
					{
						if(logging.getInstance().pproxyReady()) logging.getInstance().pproxy( workerThreadLabel, methodName, "REMOVED:" + handler.getConnectionId() + ": because of expiration. WITH NO key!" + channel.toString());
					}


					lastProcessedRunnable = handler;
					break;
				}

				if(logging.getInstance().pproxyReady() && lastProcessedRunnable != null && handlers.size() > 1)
				{
					for(ConnectionRequest handler : handlers)
					{
						if(handler.getConnectionId() != lastProcessedRunnable.getConnectionId())
						{
							logging.getInstance().pproxy( workerThreadLabel, methodName, "Expired id (" + lastProcessedRunnable.getConnectionId() + ") caused cancellation of (" + handler.getConnectionId() + ") which expiration was set to (" + handler.isExpired(idleTimeout) + ")");
						}
					}
				}
			}

			// Add the set of channels with expired keys.
			Set<SelectionKey> currKeys = new HashSet<SelectionKey>();
			// The second pass starts from the selector's keys; a channel already collected is not
			// duplicated, but removedKeys counts one per expired handler cancelled here.
			currKeys.addAll( selector.keys() );
			loopExternals: {
				for (SelectionKey iter : currKeys) {

					if(iter.isValid())
					{
						// Begin removal condition:
						Set<ConnectionRequest> runners = channelHandlers.get(iter.channel());
						if(runners != null)
						{
							for(ConnectionRequest runner : runners)
							{
								if(runner.isExpired(idleTimeout))
								{
									// Schedule for removal from Selector
									channelsToWhack.add( (SocketChannel)iter.channel() );
									iter.cancel();
									removedKeys++;
								}
							}
						}
						else if(iter.isValid())
						{
							loopInternals: {
								if(logging.getInstance().pproxyReady())
								{
									logging.getInstance().pproxy( workerThreadLabel, methodName, "ERROR: Key with no handler!!!!!! (" + iter.channel().toString() + ")");
									break loopInternals;
								}
							}
						}
					}


				}

			}

			int keysSize = channelsToWhack.size();

			if(logging.getInstance().pproxyReady()) logging.getInstance().pproxy( workerThreadLabel, methodName, "Removing (" + keysSize + ") channels and (" + removedKeys + ") keys!" );

			for(SocketChannel iter : channelsToWhack)
			{
				// Each collected channel loses its mapping and every handler is closed with
				// CleanupCloseReason; a channel without handlers is closed directly.
				Set<ConnectionRequest> runners = channelHandlers.remove(iter);
				if(runners != null)
				{
					for(ConnectionRequest runner : runners)
					{
						runner.close(false, CleanupCloseReason.INSTANCE);
					}
				}
				else
				{
					closeConnection(iter, CleanupCloseReason.INSTANCE);
				}

			}

			// Cancelled keys stay in the selector until a select runs, so the wakeup makes the
			// loop deregister them promptly.
			if(removedKeys>0)
			{
				if(logging.getInstance().pproxyReady()) logging.getInstance().pproxy( workerThreadLabel, methodName, "Removed (" + removedKeys + ") keys, WAKE UP SELECTOR" );
				selector.wakeup();
			}

		} catch (Throwable e) {
			logging.getInstance().caterror(workerThreadLabel, methodName, "ERROR: Could cleanup Selector");
			logging.getInstance().catStackTrace(workerThreadLabel, methodName, e);
		}
		finally
		{
			registrationSemaphore.release();
		}
	}

	@Override
	public void addChildManager(ConnectionManager connman) {
	}
	/**
	 * A null argument reloads every setting, as the constructor does; a String argument reloads
	 * only the setting with that keyword.
	 */
	@Override
	public void update(Observable o, Object arg) {
		String methodName = "updateNotification";
		boolean update_all = false;
		String s = null;
		if(arg==null)
		{
			update_all = true;
		}
		else if(arg instanceof String)
		{
			s = (String)arg;
			if(logging.getInstance().pmedReady())
			{
				logging.getInstance().pmed( workerThreadLabel, methodName, "Updating configuration keyword: " + s);
			}
		}

		if(update_all || s.equals("max_simultaneous_registers"))
		{
			// Falls back to 10 when the configuration has no value.
			maxSimultaneousRegisters = ServiceLocator.getDataIntOr(null, ServiceLocator.DataScope.PROXY_CONFIG, "max_simultaneous_registers", 10);

			if(logging.getInstance().pproxyReady())
			{
				logging.getInstance().pproxy( workerThreadLabel, methodName, "Setting maximum sequential registers to: " + maxSimultaneousRegisters);
			}
		}

		if(update_all || s.equals("logging_enabled"))
		{
			// Set log level
			String sTmp = ServiceLocator.getDataValue(null, ServiceLocator.DataScope.PROXY_CONFIG, "logging_enabled");
			// Only the text "false", in any case, turns logging off; a missing value leaves it on.
			if(sTmp != null && sTmp.equalsIgnoreCase("false"))
				loggingEnabled = false;
			else
				loggingEnabled = true;

			if(logging.getInstance().pproxyReady())
			{
				logging.getInstance().pproxy( workerThreadLabel, methodName, "Enable logging? " + loggingEnabled);
			}
		}

		if(update_all || s.equals("blocking_enabled"))
		{
			String sTmp = ServiceLocator.getDataValue(null, ServiceLocator.DataScope.PROXY_CONFIG, "blocking_enabled");
			// Same rule as logging: only "false", in any case, disables blocking.
			if(sTmp != null && sTmp.equalsIgnoreCase("false"))
				blockingEnabled = false;
			else
				blockingEnabled = true;

			if(logging.getInstance().pproxyReady())
			{
				logging.getInstance().pproxy( workerThreadLabel, methodName, "Enable blocking? " + blockingEnabled);
			}
		}
	}

	/**
	 * Reports 0 when the selector never opened.
	 */
	@Override
	public final int getKeyCount() {

		return selector!=null?selector.keys().size():0;
	}

	@Override
	public final int getMaxSimultaneousRegisters() {

		return maxSimultaneousRegisters;
	}

	@Override
	public final boolean isLoggingEnabled() {

		return loggingEnabled;
	}
	@Override
	public final boolean isBlockingEnabled() {
		return blockingEnabled;
	}

	/**
	 * Sets idleTimeout, the idle limit in milliseconds used by cleanup and describeHandler.
	 */
	@Override
	public final void setIdleTimeout(long timeOutMilliseconds) {
		idleTimeout = timeOutMilliseconds;
	}

	/**
	 * Turning the flag off lets run end once a pass finishes with no selector keys; a thread
	 * blocked in select only notices after it wakes.
	 */
	@Override
	public final void useMultipleSelectorsSet(boolean sw) {
		multipleSelectorsEnabled = sw;
	}

	@Override
	public final void setPoolSize(int newSize) {
		//NOOP
	}

	@Override
	public final void selectorLimitSet(int sz) {
		//NOOP
	}
}
