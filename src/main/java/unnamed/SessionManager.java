/*
 * Manages sessions that decide which metric log records are dispatched: resolveValue creates a
 * token with its RecordFilter, setIdentity attaches that filter to the dispatcher, and setTarget
 * or reset detach it and drop the session. Records reach the dispatcher only while a session
 * exists. The dispatcher runs as a job on the shared queue, started here.
 */
package unnamed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Optional;
import java.util.UUID;

public class SessionManager extends AbstractIdentityAdapter implements TransactionMapper {

    public Cache<String, RecordFilter> sessions = CacheBuilder.newBuilder().build();

    public RecordDispatcher sessionStore;

    public SessionManager(DeviceAddress address) {
        super(address);
        sessionStore = new RecordDispatcher(address);
        JobQueueManager.getInstance().getQueue().addJob(sessionStore);
        JobQueueManager.getInstance().start();
    }


    @Override
    public void accept(MetricLogRecord record) {
        // A session counts from the moment its token is created, even before its filter is
        // attached.
        if(isActive()){
            sessionStore.dispatch(record);
        }
    }

    @Override
    public void reset(){
        // Each filter is removed from the dispatcher before its cache entry is invalidated, so no
        // filter stays attached without a session.
        sessions.asMap().keySet()
                .stream()
                .forEach(sessionId ->{
                    RecordFilter session = sessions.getIfPresent(sessionId);
                    if(null != session){
                        sessionStore.removeFilter(session);
                        sessions.invalidate(sessionId);
                    }
                });
    }

    @Override
    public String resolveValue(Optional<String> expression) {
        final String token = "RTM-SESSION--" + UUID.randomUUID();
        final RecordFilter filter = new RecordFilter(token, getIdentityKey());
        sessions.put(token, filter);
        return token;
    }

    @Override
    public RecordFilter findRecord(String sessionId) {
        return sessions.getIfPresent(sessionId);
    }

    @Override
    public void setTarget(String session) {
        RecordFilter filter = sessions.getIfPresent(session);
        if(null != filter){
            sessionStore.removeFilter(filter);
            sessions.invalidate(session);
        }
    }


    @Override
    public void setIdentity(String token) {
        final RecordFilter filter = sessions.getIfPresent(token);
        if(null != filter){
            sessionStore.addFilter(filter);
        }
    }

    @Override
    public boolean isActive() {
        return sessions.size() > 0;
    }

}
