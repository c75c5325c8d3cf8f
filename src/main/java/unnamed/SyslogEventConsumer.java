/*
 * A consumer of syslog events whose defaults filter nothing, reset nothing and report
 * NOT_INITIALIZED unless an implementation overrides them.
 */
package unnamed;

import java.util.function.Consumer;

import org.graylog2.syslog4j.server.SyslogServerEventIF;

public interface SyslogEventConsumer  extends Consumer<SyslogServerEventIF>  {
    
    default boolean isFiltered(SyslogServerEventIF sseif) {
        return false;
    }
    
    default void reset() {}
    
    default String getStatus() {
    		return "NOT_INITIALIZED";
    }

    @Override
    String toString();
    
}
