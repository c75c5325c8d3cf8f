/*
 * Binds ReportPaths by the name read from the wc.reporter.storage system property, passing
 * DefaultReportPaths as the class.
 */
package unnamed;

public class ReportStorageModule extends AbstractModule {
    private final static String STORAGE_PROPERTY = "wc.reporter.storage";

    @Override
    public void configure() {
        bindByName(ReportPaths.class, System.getProperty(STORAGE_PROPERTY), DefaultReportPaths.class);
    }
}
