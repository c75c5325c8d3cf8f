package unnamed;

/**
 * Create a sink for writing Log record messages, both the format and writer factories are created here.
 */
public class MetricSinkFactory {

    public enum ImportType { HTTP, TCP }

    /**
     * This buffer size is used when wc.reporter.metric.buffersize is not set.
     */
    private static final String DEFAULT_BUFFER_SIZE = "5120000";

    /**
     * Create a listener that writes to a sink of some sort. If this is an HTTP listener, then it will be a pipeline of
     * different elements to process log records into what the sink wants.
     *
     * @return a new listener for dealing with LogRecord instances.
     */
    public static final ClosableListener createSink() {

        // An unrecognised name fails in valueOf before this switch is reached.
        switch( readImportType() ) {
            case TCP:
                return createTcpSink();
            case HTTP:
                return createHttpSink();
        }

        // Reached only if a constant lacks a case above. It also gives the method a return on
        // every path.
        return createHttpSink();
    }

    /**
     * Read the proeprty setting to see if this is targeting HTTP or TCP import for LogStash.
     *
     * @return the import type to use
     */
    private static ImportType readImportType() {
        // The property must match a constant name exactly, so "tcp" throws
        // IllegalArgumentException. It defaults to HTTP.
        return ImportType.valueOf(
                System.getProperty( "wc.reporter.metric.importtype", ImportType.HTTP.name() ) );
    }

    /**
     * Create a sink that will pipe records to LogStash, using TCP connections. This should be configured to accept these
     * records using the <a href=https://www.elastic.co/guide/en/logstash/current/plugins-inputs-tcp.html#plugins-inputs-tcp-codec>JSON_LINES</a>
     * codec. The serialization for this is different than the HTTP
     *
     * @return a tcp based sink
     */
    private static ClosableListener createTcpSink() {
        return StringBufferAccumulator.builder()
                .setBufferSize( Integer.parseInt(
                        System.getProperty( "wc.reporter.metric.buffersize", DEFAULT_BUFFER_SIZE ) ) )
                .setFormatter( new LogStashTcpJsonSerializer() )
                .setAction( new TcpPipe(
                        System.getProperty( "wc.reporter.metric.lsserver.name", "127.0.0.1" ),
                        Integer.parseInt( System.getProperty( "wc.reporter.metric.lsserver.port", "9303" ) ) ) )
                .build();
    }

    /**
     * Create a sink for ES, using HTTP posts to create the records.
     *
     * @return a new HTTP based sink
     */
    private static ClosableListener createHttpSink() {
        return StringBufferAccumulator.builder()
                .setBufferSize( Integer.parseInt(
                        System.getProperty( "wc.reporter.metric.buffersize", DEFAULT_BUFFER_SIZE ) ) )
                .setFormatter(
                        new BulkJsonSerializer( new IndexNameFormatter(
                                RolloverPeriod.valueOf(
                                        System.getProperty( "wc.reporter.metric.rotation",
                                                RolloverPeriod.Weekly.name() ) ) ) ) )
                .setAction( new ElasticSearchBulkSink(
                        System.getProperty( "wc.reporter.metric.esserver.name", "127.0.0.1" ),
                        Integer.parseInt( System.getProperty( "wc.reporter.metric.esserver.port", "9200" ) ) ) )
                .build();
    }
}
