/*
 * Declares a store of JSON records with named indexes. Records are written by putObjects under a
 * key field and are read through a LogFileScanner, by a recent-value index, or folded into a
 * collector. The store also reports a count, and each query method may throw JsonStorageException.
 */
package unnamed;

import com.google.common.base.Optional;

import org.json.JSONObject;

public interface ReportStore {
    void addIndex(String indexName, ForeignKeyIndex indexOnValueField);
    Optional<ForeignKeyIndex> getIndex(String indexName);

    JsonResultSet query(LogFileScanner lister, String keyName) throws JsonStorageException;

    JsonResultSet queryRecent(String valueIndex, int howMany, String keyName) throws JsonStorageException;

    JsonResultSet putObjects(String key, JSONObject... objects) throws JsonStorageException;

    JsonResultSet queryAll(LogFileScanner lister) throws JsonStorageException;

    <T extends Object> T foldQuery(LogFileScanner lister, ResultCollector<T> collector) throws JsonStorageException;

    int count() throws JsonStorageException;
}
