/*
 * Interface that turns a line's token segments into field names mapped to values.
 */
package unnamed;

import java.util.List;
import java.util.Map;

public interface MetricFieldMapper {
    public Map<String,String> mapFields(List<LineSegment> lineSegments);
}
