/*
 * Turns syslog server events into text records and hands each one to a RecordListener, together
 * with a context whose name and type are read from suppliers. The builder collects the listener,
 * an optional message filter, the timestamp flag and the suppliers. The private constructor
 * chooses one of two formatters once. When a filter is given, it is installed on the parent
 * consumer through setFilter.
 */
package unnamed;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.util.SyslogUtility;

/**
 * Syslog event processor that formats each received event and passes it on
 * as a record to a <pre>RecordListener</pre>.
 */
public class SyslogDataSupplier extends FilteringSyslogEventConsumer {

    /**
     * Consumer that receives each formatted message.
     */
    private final RecordListener recordConsumer;

    /**
     * Function to format the data in the log records.
     */
    private final Function<SyslogServerEventIF, String> messageFormatter;

    /**
     * Cumulative parsing data created by this instance.
     */
    private final ParserMetrics metrics = new ParserMetrics();

    /**
     * Context for events.
     */
    private final ParseContext context;

    /**
     * Reached only through the builder. The name and type suppliers are called on every context
     * lookup, so the values reported can change from one record to the next.
     */
    private SyslogDataSupplier(
        Supplier<String> sourceName, Supplier<String> sourceType,
        boolean timestamp,
        RecordListener recordConsumer,
        Predicate<String> filter ) {
        this.recordConsumer = recordConsumer;
        this.context = new ParseContext() {
            @Override
            public String getSourceName() {
                return sourceName.get();
            }
            @Override
            public String getSourceType() {
                return sourceType.get();
            }
            @Override
            public ParserMetrics getMetrics() {
                // Listeners get the same ParserMetrics instance that getMetrics exposes, so any
                // counts they record are visible there.
                return metrics;
            }
        };

        if ( timestamp ) {
            // Prefix the message with the time, facility, level and host
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm:ss" );
            // The fields are tab separated, and facility and level are joined by a dot. The time
            // is the local clock at formatting, not a time carried by the event.
            messageFormatter = (event) -> {
                // Multiplying by 8 gives the facility in the shifted form used by the syslog
                // priority value, where priority is facility times 8 plus severity.
                return String.format( "%s\t%s.%s\t%s\t%s",
                    LocalDateTime.now().format( fmt ),
                    SyslogUtility.getFacilityString( event.getFacility() * 8 ),
                    SyslogUtility.getLevelString( event.getLevel() ),
                    event.getHost(),
                    event.getMessage() );
            };
        } else {
            // Strip off the host if present
            messageFormatter = (event) -> {
                // When the host is still in the message, everything from the first space onward is
                // returned with that space kept, so "web01 disk full" becomes " disk full". A
                // message that starts with a space, or has no space at all, is returned whole.
                if ( !event.isHostStrippedFromMessage() ) {
                    int ix = event.getMessage().indexOf( " " );
                    if ( ix > 0 ) {
                        return event.getMessage().substring( ix );
                    } else {
                        return event.getMessage();
                    }
                } else {
                    return event.getMessage();
                }
            };
        }

        // Filter the messages if requested.
        if ( filter != null ) {
            // The predicate tests only the raw event message, before any formatting.
            setFilter((t) -> {
                return filter.test(t.getMessage());
            });
        }
    }

    @Override
    public void process(SyslogServerEventIF event) {
        recordConsumer.onRecord(context, messageFormatter.apply(event));
    }

    public ParserMetrics getMetrics() {
        return metrics;
    }

    //
    // Support methods
    //
    @Override
    public String toString() {
        // Shows the current value of the source type supplier, which is null if the builder never
        // set one.
        return "SyslogDataSupplier{config=" + context.getSourceType() + "}";
    }

    /**
     * Builder for <pre>SyslogDataSupplier</pre> instances.
     */
    public static class SyslogDataSupplierBuilder {

        private RecordListener recordConsumer;
        private Predicate<String> filter;
        private boolean timestamp = false;
        /**
         * These defaults return null, so name and type stay null unless they are set.
         */
        private Supplier<String> sourceNameSupplier = ()->{return null;};
        private Supplier<String> sourceTypeSupplier = ()->{return null;};

        private SyslogDataSupplierBuilder() {
        }

        public SyslogDataSupplierBuilder withSourceName( Supplier<String> ss ) {
            this.sourceNameSupplier = ss;
            return this;
        }

        public SyslogDataSupplierBuilder withSourceType( Supplier<String> ss ) {
            this.sourceTypeSupplier = ss;
            return this;
        }

        public SyslogDataSupplierBuilder withTimestamp( boolean timestamp ) {
            this.timestamp = timestamp;
            return this;
        }

        public SyslogDataSupplierBuilder withRecordConsumer( RecordListener recordConsumer ) {
            this.recordConsumer = recordConsumer;
            return this;
        }

        public SyslogDataSupplierBuilder withFilter( Predicate<String> filter ) {
            this.filter = filter;
            return this;
        }

        /**
         * No field is checked here; the record consumer must be set, since process calls it for
         * every event.
         */
        public SyslogDataSupplier build() {
            return new SyslogDataSupplier(
                sourceNameSupplier, sourceTypeSupplier, timestamp,
                recordConsumer, filter );
        }
    }

    /**
     * The only way to get a builder, since its constructor is private.
     */
    public static SyslogDataSupplierBuilder newBuilder() {
        return new SyslogDataSupplierBuilder();
    }

}
