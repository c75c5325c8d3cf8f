package unnamed;

import java.util.List;
import java.util.function.Predicate;

/**
 * Most queries are keyed by a LicenseInfo2 entry. The rest use ids, names, paths or int codes.
 */
public interface FileIndex {
	int countOf(LicenseInfo2 license);

	int lengthOf(LicenseInfo2 license);

	int priorityOf(LicenseInfo2 license);

	LicenseInfo2 findByName(String fullNme);

	LicenseInfo2 findByPath(String path);

	void addItem(LicenseInfo2 file);

	void removeItem(LicenseInfo2 file);

	void updateItem(LicenseInfo2 file);

	boolean isLocked(LicenseInfo2 licenseInfo);

	boolean isHidden(LicenseInfo2 licenseInfo);

	boolean isReadOnly(LicenseInfo2 licenseInfo);

	List<LicenseInfo2> listAll();

	List<LicenseInfo2> filter2(Predicate<LicenseInfo2> predicate);

	int[] getCodes();

	boolean exists(String uri);

	String[] splitPath(String type);

	String nameOf(int type);

	boolean hasFlag(int access);

	boolean isSet(int code);

	/**
	 * Converts between a data string and ids for a given dbType. storeIds is the write side.
	 */
	Integer[] parseIds(String data, int dbType);

	void storeIds(String data, int dbType);

	void deleteNamed(String id);

	void setTimestamp(long date, String id);

	void setOwner(long userId, String name);

	List<String> listNames();

	/**
	 * Both return a NamedCounter for the given id.
	 */
	NamedCounter openStream(String id);

	NamedCounter openWriter(String id);

}
