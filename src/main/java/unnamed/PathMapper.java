/*
 * Declares conversion between a Path and a String key, in both directions.
 */
package unnamed;

import java.nio.file.Path;

public interface PathMapper
{

    String toKey(Path path);

    Path toPath(String key);

}
