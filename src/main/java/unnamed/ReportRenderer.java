package unnamed;

import java.util.Locale;
import java.util.function.Function;

public interface ReportRenderer extends Function<String, Function<Object, String>> {

    /**
     * Set the options for the renderer.
     *
     * @param reportOptions the report options to use.
     * @param source        the server data source to use.
     * @param locale        the format locale to use.
     * @param license       the license configuration.
     */
    void render(ReportOptions reportOptions, ReportDataSource source, Locale locale, License2 license);
}
