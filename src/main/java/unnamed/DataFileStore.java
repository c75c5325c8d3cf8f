/*
 * Reads a value of type T from a file and writes one back, both addressed by path.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Path;

public interface DataFileStore<T> {
    T read(Path f) throws IOException;
    boolean write(T data, Path f) throws IOException;
}
