/*
 * Splits a line into segments, with an adjustable maximum index.
 */
package unnamed;

import java.util.List;

public interface Tokenizer {
    public List<LineSegment> tokenize(String line);
    public void setMaxIndex(int maxIndex);
}
