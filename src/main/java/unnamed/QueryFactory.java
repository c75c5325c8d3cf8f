package unnamed;

/**
 * Factory to create and obtain instances of report data export implementations.
 *
 * @see ReportWriter for more information around these methods
 */
public interface QueryFactory<C, W> {

    /**
     * Create a report query writer for the given report configuration.
     *
     * @param config the configuration for the report query
     * @return the configured writer
     */
    W create( C config );

}
