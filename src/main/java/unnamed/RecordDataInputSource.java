package unnamed;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base class to read, and optionally process, a source of records.
 * <p>
 * This implementation reads a record at a time, passes these to an optional
 * <pre>RecordListener</pre> for processing, and reports it has processed a
 * batch at a time.
 */
public class RecordDataInputSource extends ParserObserverList implements Runnable {

    private static final String loggerName = RecordDataInputSource.class.getSimpleName();

    // Utility classes

    /**
     * A class readable and writeable by multiple threads that 
     * controls the parsing of a parser.  The parser checks this
     * control class at the beginning of it's parsing loop to
     * determine the action it needs to take, if any.
     * <p>
     * Changing the control state is guaranteed to be atomic.
     */
    public static class ParseControl {

        /**
         * Possible control state the parser needs to know about.
         */
        public enum ParseState {
            /**
             * No specific instruction.
             */
            NONE,

            /**
             * Instruction to stop parsing and report it as a success.
             */
            STOP,

            /**
             * Instruction to start parsing; not acted on by the parse loop.
             */
            START,

            /**
             * Instruction to pause parsing; not acted on by the parse loop.
             */
            PAUSE,

            /**
             * Instruction to stop parsing and report it as stopped early.
             */
            INTERRUPT
        }

        /**
         * Volatile so the parse loop can read the state without the lock; the write lock only
         * keeps the check-then-set in setState atomic.
         */
        private volatile ParseState state;
        private final ReadWriteLock lock;

        public ParseControl() {
            this.state = ParseState.NONE;
            this.lock = new ReentrantReadWriteLock();
        }

        /**
         * Once STOP or INTERRUPT is set the state is final: later calls change nothing and return
         * false, so a stop cannot be undone by START.
         */
        public boolean setState( ParseState newState ) {
            Lock writeLock = lock.writeLock();
            writeLock.lock();
            try {
                if ( this.state == ParseState.STOP ||
                    this.state == ParseState.INTERRUPT ) {
                    return false;
                }
                this.state = newState;
                return true;
            }
            finally {
                writeLock.unlock();
            }
        }

        public ParseState getState() {
            return state;
        }
    }

    // Instance variables
    private final ParseControl control = new ParseControl();

    /**
     * The <pre>RecordDataSupplier</pre> instance this parser should use to get
     * records to process.
     */
    private final RecordDataSupplier source;

    /**
     * A <pre>RecordListener</pre> instance that can be set to handle actual
     * non-null reading, conversion and processing of the source.
     */
    private RecordListener recordConsumer;

    /**
     * A running set of information on how this parser is working through the
     * source log file.
     */
    private final ParserMetrics metrics = new ParserMetrics();

    /**
     * Number of records between reports on the parsing progress.
     */
    private final int batchSize = 20;
    private int batchNum;

    /**
     * Construct with the source (implicit file or similar) to parse the
     * source for records to process.
     */
    public RecordDataInputSource( RecordDataSupplier source ) {
        this.source = source;
        this.batchNum = 1;
    }

    /**
     * Return the shared control instance that can be used to control this
     * Parser instance.
     */
    public ParseControl getControl() {
        return control;
    }

    public RecordListener getRecordConsumer() {
        return this.recordConsumer;
    }

    public void setRecordConsumer( RecordListener recordConsumer ) {
        this.recordConsumer = recordConsumer;
    }

    /**
     * Exceptions cannot leave run, so failures are only logged here; callers that need them should
     * call parse directly.
     */
    @Override
    public void run() {
        try {
            parse();
        } catch ( ParseException2 | IOException ex ) {
            if ( AppLogger.get().isErrorEnabled() ) {
                AppLogger.get().error( loggerName, "run", String.format( "EXCEPTION: While parsing %s. %s", this.source.getSourceName(), ex ) );
                AppLogger.get().logException( loggerName, "run", ex );
            }
        }
    }

    /**
     * Method that does the actual work of reading the source and parsing out
     * each record for the next processing stage. While Runnable, this method
     * has a throw clause on it.
     */
    public final void parse() throws ParseException2, IOException {
        // Checked before open, so a missing source fails without notifying observers.
        if ( this.source == null ) {
            throw new IOException( "ERROR: No source provided." );
        }
        // Handed to the consumer with each record; its metrics are the live object, not a
        // snapshot.
        ParseContext context = new ParseContext() {
            @Override
            public String getSourceName() {
                return RecordDataInputSource.this.source != null ?
                    RecordDataInputSource.this.source.getSourceName() : null;
            }
            @Override
            public String getSourceType() {
                return RecordDataInputSource.this.source != null ?
                    RecordDataInputSource.this.source.getSourceType() : null;
            }
            @Override
            public ParserMetrics getMetrics() {
                return RecordDataInputSource.this.metrics;
            }
        };
        // Open is outside the try, so close runs only once open has returned.
        source.open(metrics);

        int recordNum = 0;
        try {
            // The big event loop
            for ( ;; ) {

                // Check to see if we should stop parsing the file
                if ( control.state == ParseControl.ParseState.STOP ) {
                    // STOP and INTERRUPT are checked only between records, so a record in progress
                    // is always finished first.
                    finish(true, ParserObserver.ParseOutcome.SUCCESS);
                    break;
                } else if ( control.state == ParseControl.ParseState.INTERRUPT ) {
                    // INTERRUPT reports failure as STOPPED_EARLY, where STOP reports success.
                    finish(false, ParserObserver.ParseOutcome.STOPPED_EARLY);
                    break;
                }

                // Read from the source until we finish or otherwise have to abort
                try {
                    String data= source.readRecord();
                    // A null record is end of input, reported as success.
                    if ( data==null ) {
                        finish(true, ParserObserver.ParseOutcome.SUCCESS);
                        break;
                    }
                    // Without a consumer, records are still read and counted for progress.
                    if (recordConsumer!=null) {
                        recordConsumer.onRecord(context, data);
                    }
                    ++recordNum;
                    // Progress goes out every batchSize records: with 20, after records 20, 40 and
                    // 60. A source with fewer than 20 records only produces the completion event.
                    if ( recordNum % batchSize == 0 ) {
                        reportProgress();
                    }
                } catch ( Throwable ex ) {
                    // Any Throwable here, including one from the consumer or from an observer
                    // during progress or completion, ends the parse as FATAL_EXCEPTION and is
                    // rethrown wrapped. Observers can then see a second completion.
                    if ( AppLogger.get().isErrorEnabled() ) {
                        AppLogger.get().error( loggerName, "parse", String.format( "EXCEPTION: While parsing %s. %s", source.getSourceName(), ex ) );
                        AppLogger.get().logException( loggerName, "parse", ex );
                    }

                    // Log the problem and abort the parsing since we do not know what the
                    // structure of the file is
                    finish(false, ParserObserver.ParseOutcome.FATAL_EXCEPTION );
                    throw new ParseException2( ex, "ERROR: Uncaught exception " + ex );
                }
            }

        } finally {
            // Closes the source on every exit from the loop, including the rethrown exception.
            source.close();
        }
    }

    /*
     * Notify all observers that parsing of this data source has finished.
     */
    private void finish(boolean succeeded, ParserObserver.ParseOutcome outcome ) {
        // One snapshot is taken per notification, so every observer sees the same frozen counts.
        notifyComplete(succeeded, outcome, metrics.snapshot());
    }

    /*
     * Report progress to all observers as things are progressing.
     */
    private void reportProgress() {
        notifyProgress(metrics.snapshot());
    }

}
