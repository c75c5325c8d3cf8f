/*
 * Dispatches selector events for channels shared by ChannelHandler2 objects. register attaches a
 * handler and queues the union of the channel's interest ops, and unregister detaches one. run
 * applies queued registrations, runs any snapshot task, then hands each ready key to the handlers
 * whose interest ops overlap its ready ops. handlersByChannel and pendingRegistrations are shared
 * between caller threads and the loop, and handlerLock serialises register, unregister, cleanup
 * and the loop's registration step over them. Channel problems end in handleError, which detaches
 * the channel's handlers and gives each the ChannelError, or closes the channel when none are
 * attached; cleanup turns closed channels and idle handlers into CLOSED and TIMEOUT errors.
 */
package unnamed;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.FutureTask;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

/**
 * Runs one Selector on its own thread. Other threads never register channels directly: register
 * queues the combined interest set under handlerLock and wakes the selector, and run applies the
 * queue. For each channel, the key's interest set is the union of its handlers' interest ops.
 */
public class SelectorThread extends Thread implements SelectorRegistrar {

    /**
     * Besides naming the log source, this is the prefix run puts on the thread's name.
     */
    private static String threadName = "SelectorThread";
    private final Selector selector;

    /**
     * Kinds of channel problem passed to handleError, which forwards the value to each of the
     * channel's handlers.
     */
    public enum ChannelError {

        REGISTER,
        NO_HANDLER,
        INVALID_KEY,
        EXCEPTION,
        TIMEOUT,
        CLOSED,
        INVALID_OP, 
        ;
        
        /**
         * True only for INVALID_KEY and EXCEPTION. handleError uses it as the lock flag for
         * removeHandlers: in this class run raises those two outside handlerLock, while REGISTER,
         * TIMEOUT and CLOSED are raised by code that already holds the permit, so those kinds skip
         * acquiring it.
         */
        public boolean isFailure(){
            return compareTo(INVALID_KEY)==0||compareTo(EXCEPTION)==0;
        }
    }

    
    
    /**
     * One permit, always acquired uninterruptibly; it serialises register, unregister, cleanup and
     * the loop's registration step over the two maps. Helpers take a lock flag so code already
     * holding the permit does not acquire it again.
     */
    private final TrackingSemaphore handlerLock = new TrackingSemaphore(1);
    /**
     * Channel to interest ops waiting for run to apply; a later register for the same channel
     * overwrites the earlier entry.
     */
    private final Map<SelectableChannel  , Integer> pendingRegistrations = new HashMap<>(1000);
    /**
     * Channel to the handlers currently attached to it; addHandler, reached through register,
     * creates an entry on first use.
     */
    private final Map<SelectableChannel,Set<ChannelHandler2>> handlersByChannel = new HashMap<>(1000);

    
    /**
     * Volatile because getSnapshotTask sets it on a caller thread while run reads and clears it.
     */
    private volatile FutureTask<ChannelResult> pendingTask = null;

    public SelectorThread() throws IOException {
        selector = Selector.open();
    }

    
    
    
    /**
     * Main Selector Operation.
     *
     * 1) Wait for some type of network event or a wake-up 2) Process pending
     * registrations from Handlers 3) Process the networking events
     */
    @Override
    public void run() {
        String methodName = "run";
        // Keeps the suffix of the default name from its first '-', so for example Thread-3 becomes
        // SelectorThread-3.
        setName(SelectorThread.threadName + this.getName().substring(this.getName().indexOf('-')));
        int readyChannels = 0;
        while (true) {
            try {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(threadName, methodName, "Calling Selector's select method. Previous number of ready channels("+readyChannels+").");
                }

                /**
                 * Wait for a network event or a wake-up event, then go process
                 * things.
                 */
                if (readyChannels==0){
                    // Blocks only when the previous pass reported no ready channels; after a busy
                    // pass, selectNow polls without waiting. A wakeup from register, unregister,
                    // cleanup or getSnapshotTask also ends the blocking select so queued work
                    // runs.
                    readyChannels=selector.select();
                } else {
                    readyChannels=selector.selectNow();
                }

                /**
                 * Register all of the pending registrations. They are cached
                 * across the Handlers and then registered all at once.
                 */
                handlerLock.acquireUninterruptibly();
                try {
                    if (logging.getInstance().pproxyReady()) {
                        logging.getInstance().pproxy(threadName, methodName, "Registering (" + this.pendingRegistrations.size() + ") channels.");
                    }
                    // Each value is the union of all the channel's handlers' interest ops, as
                    // computed by the latest register call for that channel.
                    for (Entry<SelectableChannel, Integer> entry : pendingRegistrations.entrySet()) {
                        Set<ChannelHandler2> handlers = handlersByChannel.get(entry.getKey());
                        if ((handlers == null) || (handlers.isEmpty())) {
                            if (logging.getInstance().pproxyReady()) {
                                logging.getInstance().perr(threadName, methodName, "ERROR: Unable to register (No Handlers). OP(" + entry.getValue() + ") for (" + ChannelAddressFormatter.formatChannel(entry.getKey()) + ")");
                            }
                            // Called with handlerLock held; NO_HANDLER is not a failure kind, so
                            // handleError's removeHandlers does not try to take the permit again.
                            handleError(entry.getKey(), ChannelError.NO_HANDLER);
                        } else {
                            try {
                                // On a channel already registered with this selector this updates
                                // the existing key's interest set to the union computed in
                                // register.
                                entry.getKey().register(selector, entry.getValue());
                                if (logging.getInstance().pproxyReady()) {
                                    logging.getInstance().pproxy(threadName, methodName, "Register (" + ChannelAddressFormatter.formatChannel(entry.getKey()) + ") with op (" + entry.getValue()+ ").");
                                }
                            } catch (ClosedChannelException e) {
                                if (logging.getInstance().pproxyReady()) {
                                    logging.getInstance().perr(threadName, methodName, "ERROR: Unable to register OP(" + entry.getValue() + ") for (" + ChannelAddressFormatter.formatChannel(entry.getKey()) + ").(" + e + ")");
                                }
                                // Also under handlerLock; REGISTER is not a failure kind, so no
                                // second acquire happens.
                                handleError(entry.getKey(), ChannelError.REGISTER);
                            }
                        }
                    }
                    // Cleared before the permit is released, so a register call blocked on the
                    // lock queues its entry afterwards and that entry survives to the next pass.
                    this.pendingRegistrations.clear();
                } finally {
                    handlerLock.release();
                }

                /**
                 * Always process any pending task after the registrations have
                 * occurred and before the ready keys are handled.
                 */
                if (this.pendingTask != null) {
                    // Runs on this thread, after registrations and before dispatch. FutureTask.run
                    // stores any exception in the task instead of throwing it, so a failing
                    // snapshot surfaces only through the task's get.
                    pendingTask.run();
                    pendingTask = null;
                }

                /**
                 * Now process the network events from the Selectors selection
                 * keys.
                 */
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(threadName, methodName, "Handeling (" + selectedKeys.size() + ") ready keys.");
                }
                for (SelectionKey key : selectedKeys) {
                    try {
                        /**
                         * Before processing the key make sure it is valid
                         */
                        if (!key.isValid()) {
                            if (logging.getInstance().pproxyReady()) {
                                logging.getInstance().perr(threadName, methodName, "Invalid key for (" + ChannelAddressFormatter.formatChannel(key.channel()) + ")");
                            }
                            // INVALID_KEY is a failure kind, so handleError takes the permit
                            // itself and detaches the channel's handlers and notifies each, or
                            // closes the channel when none remain.
                            handleError(key.channel(),ChannelError.INVALID_KEY);
                        } else {
                            /**
                             * Get the channel from the key and the list of
                             * handlers for this channel.
                             */
                            SelectableChannel channel = key.channel();
                            // Detached under the lock while its handlers run; each handler is put
                            // back below only if it still has interest ops.
                            Set<ChannelHandler2> handlers = removeHandlers(channel,true);

                            if (handlers == null) {
                                    if (logging.getInstance().pproxyReady()) {
                                        logging.getInstance().perr(threadName, methodName, "ERROR: No handler for (" + ChannelAddressFormatter.formatChannel(channel) + ")");
                                    }
                                    // With no handler set for the channel, handleError ends up
                                    // closing it, unless a register call attached a handler in the
                                    // meantime.
                                    handleError(channel,ChannelError.NO_HANDLER);
                            } else {
                                
                                /**
                                 * What operations processed during this event
                                 */
                                int opsProcessed = key.readyOps();
                                int opsInterested = 0;

                                /**
                                 * Handlers process any interested operations of
                                 * them.
                                 */
                                for (ChannelHandler2 handler : handlers) {
                                    /**
                                     * If the handler has interested ops that
                                     * were in the fired op then process it
                                     * otherwise put it back as waiting.
                                     */
                                    if ((opsProcessed & handler.getInterestOps()) != 0) {
                                        // Entered when the handler's interest overlaps the ready
                                        // ops. For example, interest OP_READ|OP_WRITE (5) with
                                        // ready OP_READ (1) gives 5 & 1 = 1.
                                        try {
                                            /**
                                             * Handle the handlers operation
                                             * then get its new interest ops set.
                                             */
                                            handler.handleOperation(opsProcessed, channel);
                                            
                                            // Interest is read again after handleOperation, which
                                            // may change it; a handler that now reports 0 is not
                                            // re-added and so leaves the channel.
                                            if (handler.getInterestOps()!=0){
                                                opsInterested |= handler.getInterestOps();
                                                // lock is true because run does not hold handlerLock
                                                // during dispatch.
                                                this.addHandler(channel, handler, true);                                            
                                            }
                                            
                                        } catch (Throwable t){
                                            // All of the channel's handlers are re-added before
                                            // rethrowing so the outer catch's handleError(EXCEPTION)
                                            // still finds them and calls their handleError.
                                            for (ChannelHandler2 h : handlers) {
                                                this.addHandler(channel, h, true);
                                            }
                                            throw t;
                                        }
                                    } else {
                                        if (logging.getInstance().pproxyReady()) {
                                            logging.getInstance().pproxy(threadName, methodName, handler.getLabel() + ":Interested Op (" + handler.getInterestOps() + ") not ready (" + opsProcessed + ") for (" + ChannelAddressFormatter.formatChannel(channel) + ")");
                                        }
                                        // No overlap, for example interest OP_WRITE (4) against
                                        // ready OP_READ (1): the handler is not called and keeps
                                        // its interest in the new union.
                                        opsInterested |= handler.getInterestOps();
                                        this.addHandler(channel, handler, true);
                                    }
                                }

                                /**
                                 * There is no more interest in the channel,
                                 * so cancel its key.
                                 */
                                if (opsInterested == 0) {
                                    // Cancelling only deregisters the channel from this selector
                                    // at the next select; the channel itself is not closed here.
                                    key.cancel();
                                } else {
                                    /**
                                     * The key has moved into an invalid state
                                     * Handle the error.
                                     */
                                    if (!key.isValid()){
                                        // interestOps on an invalid key would throw, so the
                                        // remaining handlers are queued again through register
                                        // instead.
                                        handlers = removeHandlers(channel, true);
                                        // register queues the union again and wakes the selector,
                                        // so the channel is registered anew on the next pass.
                                        if (handlers != null) {
                                            for (ChannelHandler2 channelHandler:handlers){
                                                /**
                                                 * TODO: Important don't reregister if this is a fatal error!
                                                 */
                                                this.register(channelHandler, key.channel());
                                            }
                                        } else {
                                            // Null means the handlers re-added above were removed
                                            // by another thread in between.
                                            handleError(key.channel(), ChannelError.INVALID_KEY);                                                                                    
                                        }
                                    } else {
                                        /**
                                         * Key is good update the interest ops.
                                         */
                                        key.interestOps(opsInterested);
                                    }

                                }
                            }
                        }
                    } catch (Throwable e) {
                        if (logging.getInstance().pproxyReady()) {
                            logging.getInstance().perr(threadName, methodName, "ERROR: While processing key to (" + ChannelAddressFormatter.formatChannel(key.channel()) + ").(" + e + ")");
                            logging.getInstance().perrStackTrace(threadName, methodName, e);
                        }
                        // Unlike the perr lines, this summary is logged whatever the pproxy level.
                        logging.getInstance().caterror(threadName, methodName, "BAD exception causing port to close. "+e.toString());
                        logging.getInstance().catStackTrace(threadName, methodName, e);
                        if (e.getCause()!=null){
                            logging.getInstance().caterror(threadName, methodName, "Root Cause. "+e.getCause().toString());
                            logging.getInstance().catStackTrace(threadName, methodName, e.getCause());
                        }
                        // EXCEPTION is a failure kind, so handleError takes the permit, detaches
                        // the channel's handlers and passes the error to each; the loop then goes
                        // on with the next key.
                        handleError(key.channel(), ChannelError.EXCEPTION);
                    }
                }

                /**
                 * Clear the Selector keys once processed.
                 */
                selectedKeys.clear();

            } catch (Throwable e) {
                // Catches anything thrown outside the per-key handling, such as from select, so
                // the thread keeps looping; the error is logged only when pproxy logging is ready.
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().perr(threadName, methodName, "ERROR:(" + e + ")");
                    logging.getInstance().perrStackTrace(threadName, methodName, e);
                }
            }
        }
    }

    @Override
    public void register(ChannelHandler2 handler, SelectableChannel channel) {

        String methodName = "safeRegister";
        /**
         * Queue the channel's registration for the selector thread.
         */
        this.handlerLock.acquireUninterruptibly();
        try {
            /**
             * Add a new handler for this channel and then get all the handlers
             * associated to the channel so we can register their interested
             * events
             */
            Set<ChannelHandler2> channelhandlers = this.addHandler(channel, handler, false);

            // The permit is already held, so addHandler was called with lock false. The pending
            // value is the union over every handler now on the channel, so one handler on OP_READ
            // (1) and one on OP_WRITE (4) give 5.
            int interestedOps = 0;
            for (ChannelHandler2 h : channelhandlers) {
                interestedOps |= h.getInterestOps();
            }
            
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(threadName, methodName, handler.getLabel() +": Interested ("+handler.getInterestOps()+"), registering ("+interestedOps+"), number of handlers (" + channelhandlers.size() + ")");
            }
            // Replaces any earlier pending value for the channel with this union, which already
            // counts every attached handler.
            this.pendingRegistrations.put(channel,  interestedOps);
        } finally {
            this.handlerLock.release();
        }

        /**
         * Trigger a wakeup on the selector.
         */
        if (logging.getInstance().pproxyReady()) {
            logging.getInstance().pproxy(threadName, methodName, handler.getLabel() +": Wake up Selector!!!!");
        }
        // Called after the permit is released; it makes a blocked select return, or the next
        // select return at once, so run applies the queue promptly.
        selector.wakeup();
    }
    
    
 
    
    
    
    /**
     * Detaches every handler of the channel and passes the error to each, or closes the channel
     * when it has none. removeHandlers takes the permit only for failure kinds, so non-failure
     * kinds can be raised by code already holding handlerLock.
     */
    public void handleError(SelectableChannel channel,ChannelError error){
        String methodName = "handleError";
        if (error == ChannelError.TIMEOUT) {
            // Only TIMEOUT cancels the key here; keyFor is null when the channel is not registered
            // with this selector.
            SelectionKey key = channel.keyFor(this.selector);
            if (key != null) {
                 if (logging.getInstance().pmedReady()) {
                     logging.getInstance().pmed(threadName, methodName, "Cancelling key for (" + ChannelAddressFormatter.formatChannel(channel) + ")");
                 }
                 key.cancel();
            }
        } 
        
        // The handlers are removed before being notified, so they receive no further events unless
        // they register again.
        Set<ChannelHandler2> handlers = removeHandlers(channel,error.isFailure());
        if (handlers!=null){
            for(ChannelHandler2 handler:handlers){
                handler.handleError(error);
            }
        }else{
            // With no handler set, the channel is closed directly and a system error is logged.
            this.closeChannelWithoutHandler(channel);
        }
         
       
    }
    
    
    /**
     * Closing a selectable channel also cancels its keys, so the channel drops out of every
     * selector; an IOException is only logged.
     */
    private void closeChannelWithoutHandler(SelectableChannel channel){
        String methodName = "connectionClose";
        try {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(threadName, methodName, "Closing channel without handler (" + ChannelAddressFormatter.formatChannel(channel) + ")");
            }
            loggingEvent.systemError(this.getName()+":Closing channel without handler (" + ChannelAddressFormatter.formatChannel(channel) + ")");
            channel.close();
        } catch (IOException e) {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().perr(threadName, methodName, "ERROR: While closing (" + ChannelAddressFormatter.formatChannel(channel) + "). " + e);
                logging.getInstance().perrStackTrace(threadName, methodName, e);
            }
        }
                
    }

    @Override
    public void unregister(ChannelHandler2 handler, SelectableChannel channel) {
        this.handlerLock.acquireUninterruptibly();
        try {
            // The set is taken out and put back only if handlers remain. A handler not in the set
            // leaves it unchanged, and a channel with no entry is ignored.
            Set<ChannelHandler2> channelhandlers = this.handlersByChannel.remove(channel);
            if (channelhandlers != null) {
                channelhandlers.remove(handler);
                if (!channelhandlers.isEmpty()) {
                    this.handlersByChannel.put(channel, channelhandlers);
                } else {
                    // Once the last handler is gone, the key is cancelled but the channel is left
                    // open.
                    SelectionKey key = channel.keyFor(this.selector);
                    if (key != null) {
                        key.cancel();
                    }
                    // Wakes the selector so its next select deregisters the cancelled key.
                    this.selector.wakeup();
                }
            }
        } finally {
            this.handlerLock.release();
        }

    }

    /**
     * Add a new channel and attach a handler for that channel. All sub sequent events
     * regarding this channel will be handled by this handler.
     * @param channel The channel to begin listening too.
     * @param handler The handler for the channel's events.
     * @param lock Whether to take the handler lock.
     * @return The channel's handlers, or null if the channel is null.
     */
    private Set<ChannelHandler2> addHandler(SelectableChannel channel, ChannelHandler2 handler, boolean lock) {
        String methodName = "addHandler";
        Set<ChannelHandler2> handlers=null;
        if (channel != null) {
            if (lock){
                this.handlerLock.acquireUninterruptibly();
            }

            // Creates the channel's set on first use; the live set is returned, so register can
            // build the union from it while still holding the permit.
            handlers = this.handlersByChannel.get(channel);
            if (handlers == null) {
                handlers = new HashSet<>(5);
                this.handlersByChannel.put(channel, handlers);
            }

            // Membership follows ChannelHandler2's equals and hashCode; a duplicate is logged and
            // left as is.
            if (handlers.contains(handler)) {
                if (logging.getInstance().pproxyReady()) {
                    logging.getInstance().pproxy(threadName, methodName, handler.getLabel() +":Handler(" + handler + ") already registered.");
                }
            } else {
                handlers.add(handler);                
            }
            if (lock){
                this.handlerLock.release();
            }
        }
        return handlers;
    }
    
    /**
     * Detaches and returns the channel's whole handler set, or null for a null channel or one with
     * no entry; lock says whether to take handlerLock around the removal.
     */
    private Set<ChannelHandler2> removeHandlers(SelectableChannel channel,boolean lock){
        Set<ChannelHandler2> handlers = null; 
        if (channel != null) {
            if (lock){
                this.handlerLock.acquireUninterruptibly();
            }
            handlers = this.handlersByChannel.remove(channel);
            if (lock){
                this.handlerLock.release();
            }
        }
        return handlers;
    }

    /**
     * Collects channels to close under handlerLock in two passes, then raises CLOSED or TIMEOUT
     * for each through handleError. Those kinds are not failures, so handleError does not try to
     * take the permit this method holds.
     */
    @Override
    public void cleanup(final int idleSeconds) {
        String methodName = "cleanup";
        int cleanedKeys = 0;
        // Collected first and acted on after both passes, since handleError removes entries from
        // handlersByChannel, and doing that inside the entrySet loop would throw
        // ConcurrentModificationException.
        Map<SelectableChannel,ChannelError> channelsToClose = new HashMap<>();

        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(threadName, methodName, "Cleaning up everything that is idle longer than (" + idleSeconds + ") seconds.");
        }

        this.handlerLock.acquireUninterruptibly();
        try {
            /**
             * Iterate over the handlers and determine which ones have expired
             * because they are idle too long.
             */
            for (Entry<SelectableChannel, Set<ChannelHandler2>> entry : this.handlersByChannel.entrySet()) {
                SelectableChannel channel = entry.getKey();
                Set<ChannelHandler2> channelHandlers = entry.getValue();
                
                // A closed channel is marked CLOSED whatever its handlers' idle time.
                if(!channel.isOpen()){
                    if (logging.getInstance().pmedReady()) {
                        for(ChannelHandler2 handler:channelHandlers){
                            logging.getInstance().pmed(threadName, methodName, "REMOVING:" + handler.getLabel() + ": because of closing." + ChannelAddressFormatter.formatChannel(channel));
                        }
                    }
                    channelsToClose.put(channel,ChannelError.CLOSED);
                    
                }else{
                    for (ChannelHandler2 handler : channelHandlers) {
                        if (handler.isExpired(idleSeconds)) {
                            if (logging.getInstance().pmedReady()) {
                                logging.getInstance().pmed(threadName, methodName, "REMOVED:" + handler.getLabel() + ": because of expiration. WITH key!" + ChannelAddressFormatter.formatChannel(channel));
                            }
                            // One expired handler marks the whole channel. The map keeps the
                            // channel once, but cleanedKeys counts every expired handler, so two
                            // expired handlers on one channel add 2.
                            channelsToClose.put(channel,ChannelError.TIMEOUT);
                            cleanedKeys++;
                        }
                    }
                }
            }
            // The second pass works from a copy of the selector's keys to find keys whose channel
            // has no handler set; those keys are cancelled directly. A channel seen in both passes
            // is put again, and a TIMEOUT here replaces an earlier CLOSED.
            Set<SelectionKey> fooKeys = new HashSet<>();
            fooKeys.addAll(selector.keys());
            for(SelectionKey key:fooKeys){
                if(key.isValid()){
                    Set<ChannelHandler2> handlers = this.handlersByChannel.get(key.channel());
                    if(handlers!=null){
                        for (ChannelHandler2 handler : handlers) {
                            if (handler.isExpired(idleSeconds)) {
                                channelsToClose.put(key.channel(),ChannelError.TIMEOUT);
                                cleanedKeys++;
                            }
                        }
                    } else {
                        if (logging.getInstance().pmedReady()) {
                            logging.getInstance().pmed(threadName, methodName, "ERROR: Key with no handler!!!!!! ("+ChannelAddressFormatter.formatChannel(key.channel())+")");
                        }
                        key.cancel();
                        cleanedKeys++;
                    }
                }
            }
            

            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(threadName, methodName, "Removing (" + channelsToClose.size() + ") channels and (" + cleanedKeys + ") keys!");
            }

            for (Entry<SelectableChannel,ChannelError> entry:channelsToClose.entrySet()){
                this.handleError(entry.getKey(),entry.getValue());                        
            }
            
            // The selector is woken only if something was counted; channels marked only CLOSED do
            // not add to cleanedKeys.
            if (cleanedKeys > 0) {
                if (logging.getInstance().pmedReady()) {
                    logging.getInstance().pmed(threadName, methodName, "Removed (" + cleanedKeys + ") keys, WAKE UP SELECTOR");
                }
                selector.wakeup();
            }
        } catch (Exception e) {
            logging.getInstance().caterror(threadName, methodName, "ERROR: Could cleanup Selector" + e);
            logging.getInstance().catStackTrace(threadName, methodName, e);
        } finally {
            this.handlerLock.release();
        }
    }
    
    /**
     * synchronized so concurrent callers share one pending task: until run executes and clears it,
     * every caller gets the same task back. The wakeup lets run reach the task without waiting for
     * a network event.
     */
    @Override
    public synchronized FutureTask<ChannelResult> getSnapshotTask(){
        FutureTask<ChannelResult> task = this.pendingTask;
        if (task == null) {

            task = new FutureTask<>(()->{
                // The callable runs in run on the selector thread, between the registration step
                // and dispatch, and reads handlersByChannel and the selector's keys there. The
                // status starts with the thread name, key count, number of channels with handlers
                // and whether the selector is open.
                ChannelResult status = new ChannelResult(getName(),getKeyCount(),handlersByChannel.size(),selector.isOpen());
                handlersByChannel.entrySet().forEach((channelEntry)->{
                    // keyFor is null for a channel not registered with this selector, and that
                    // value goes to describeKey unchanged.
                    SelectionKey channelKey=channelEntry.getKey().keyFor(selector);
                    channelEntry.getValue().forEach((handler)->{
                        status.addHandler(handler.getId(),ChannelAddressFormatter.describeKey(channelKey));
                    });                    
                });
                
                //Account for keys which are rogue keys
                Set<SelectionKey> selectorKeys = new HashSet<>();
                // Iterates a copy of the key set. Keys whose channel has no handler entry are
                // recorded under the id NHD; the others are recorded once per handler.
                selectorKeys.addAll(selector.keys());
                selectorKeys.forEach(key->{
                    Set<ChannelHandler2> handlers=handlersByChannel.get(key.channel());
                    if(handlers==null){
                        status.addKey("NHD", ChannelAddressFormatter.describeKey(key));
                    }else{
                        handlers.forEach(handler->{
                            status.addKey(handler.getId(), ChannelAddressFormatter.describeKey(key));
                        });
                    }
                });                
                return status;
            });
            this.pendingTask = task;
            selector.wakeup();
            
        }
        return  task;
    }
    
    /**
     * Counts the selector's registered keys, which include cancelled keys until the next selection
     * operation deregisters them.
     */
    @Override
    public final int getKeyCount(){
        return (selector!=null)?selector.keys().size():Integer.MAX_VALUE;
    }
    

}
