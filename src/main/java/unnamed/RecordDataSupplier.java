/*
 * Record source contract: open with metrics, read records until null, then close.
 */
package unnamed;

import java.io.IOException;

public interface RecordDataSupplier {

    String getSourceName();

    String getSourceType();

    void open( ParserMetrics metrics ) throws IOException;

    String readRecord() throws IOException;

    void close() throws IOException;

}
