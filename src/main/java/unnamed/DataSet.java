/*
 * Holds an ordered list of Series, a Categories collection of metrics, and an optional title.
 * transform builds a scaled copy, and toString prints it as an indented block.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class DataSet {
    private final static String dashboardTypeName = "DashboardChartParserResult";
    private final List<Series> searchResults = new ArrayList<>();
    private final Categories metrics = new Categories();
    private Optional<String> title = Optional.empty();

    public DataSet() {
    }
    public DataSet(String title) {
        this.title = Optional.ofNullable(title);
    }

    public List<Series> getSearchResults() {
        return searchResults;
    }
    public Categories getMetrics() {
        return metrics;
    }
    public void addSearchResult(Series series) {
        searchResults.add(series);
    }
    public void addMetric(Categories.Category category) {
        metrics.add(category);
    }

    public Optional<String> getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = Optional.ofNullable(title);
    }

    /**
     * The series are scaled in order, and the metric categories are added to the new set
     * unchanged. The title is not passed on, so the copy has none.
     */
    public DataSet transform(DataPoint.Scaler scaler) {
        DataSet ds = new DataSet();
        metrics.getCategories().forEach(category-> ds.addMetric(category));
        searchResults.stream().forEachOrdered(resultSet -> ds.addSearchResult(resultSet.transform(scaler)));
        return ds;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append(dashboardTypeName).append("{\n");
        // Appends the Optional itself, so the text reads like "Optional[...]" or "Optional.empty".
        result.append("\t").append(title).append("\n");
        // Each series' toString already ends in a newline, so no separator is added here.
        searchResults.stream().forEachOrdered(e -> result.append("\t").append(e));
        result.append("\t").append(metrics.toString());
        result.append("\n}");
        return result.toString();
    }
}
