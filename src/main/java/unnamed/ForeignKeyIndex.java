/*
 * Declares an index fed with record-and-file entries that lists up to howMany keys and finds an
 * optional key by foreign key.
 */
package unnamed;

import com.google.common.base.Optional;

import java.nio.file.Path;
import java.util.List;

public interface ForeignKeyIndex<T extends Object> {
    List<String> listKeys(int howMany);
    void addEntry(Path inFile, T record);
    void removeEntry(Path inFile, T record);
    Optional<String> findByForeignKey(String foreignKey);
}
