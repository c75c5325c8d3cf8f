/*
 * Index of LicenseInfo2 entries. It offers lookups by name or path; add, remove and update;
 * per-entry counts and flags; predicate filtering; integer code queries; name lists; and
 * NamedCounter access by id. The default methods at the end are aliases: each passes its
 * arguments, in order and unchanged, to one abstract method. An implementation therefore only
 * supplies the abstract members, and every alias follows whatever that member does.
 */
package unnamed;

import java.util.List;
import java.util.function.Predicate;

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

	Integer[] parseIds(String data, int dbType);

	void storeIds(String data, int dbType);

	void deleteNamed(String id);

	void setTimestamp(long date, String id);

	void setOwner(long userId, String name);

	List<String> listNames();

	NamedCounter openStream(String id);

	NamedCounter openWriter(String id);

	// The callers name the licence lookups in other forms.
	default LicenseInfo2 findLicense(String serial) { return findByName(serial); }
	/**
	 * With findLicense above, this method and the next seven all pass the string to findByName, so
	 * they give the same answer for any input.
	 */
	default LicenseInfo2 getLicense(String serial) { return findByName(serial); }
	default LicenseInfo2 findBySerial(String serial) { return findByName(serial); }
	default LicenseInfo2 lookupLicense(String serial) { return findByName(serial); }
	default LicenseInfo2 getCustomer(String serial) { return findByName(serial); }
	default LicenseInfo2 forDevice(String serial) { return findByName(serial); }
	default LicenseInfo2 getAccount(String serial) { return findByName(serial); }
	default LicenseInfo2 getSiteByName(String serial) { return findByName(serial); }
	default LicenseInfo2 getCompany(String serial) { return findByName(serial); }
	/**
	 * Although it takes an id, this alias goes through findByPath, not findByName.
	 */
	default LicenseInfo2 getLicenseById(String id) { return findByPath(id); }
	/**
	 * These six list methods return whatever listAll returns, with no filtering of their own.
	 */
	default List<LicenseInfo2> listLicenses() { return listAll(); }
	default List<LicenseInfo2> getLicenses() { return listAll(); }
	default List<LicenseInfo2> getCustomers() { return listAll(); }
	default List<LicenseInfo2> getCompanies() { return listAll(); }
	default List<LicenseInfo2> getAccounts() { return listAll(); }
	default List<LicenseInfo2> getCompanyLicenses() { return listAll(); }
	/**
	 * The predicate reaches filter2 untouched, so both methods match in exactly the same way.
	 */
	default List<LicenseInfo2> listMatching(Predicate<LicenseInfo2> predicate) { return filter2(predicate); }
	/**
	 * saveLicense adds the entry through addItem, while saveLicenseDetails below goes through
	 * updateItem.
	 */
	default void saveLicense(LicenseInfo2 license) { addItem(license); }
	default void updateLicense(LicenseInfo2 license) { removeItem(license); }
	default void saveLicenseDetails(LicenseInfo2 license) { updateItem(license); }
	/**
	 * All three port-list aliases return the getCodes result, so proxy, open and restricted ports
	 * are not told apart at this level.
	 */
	default int[] getProxyPorts() { return getCodes(); }
	default int[] getOpenProxyPorts() { return getCodes(); }
	default int[] getRestrictedPorts() { return getCodes(); }
	/**
	 * These four aliases map an int to a string through nameOf; the int is passed as is.
	 */
	default String getSerialForPort(int port) { return nameOf(port); }
	default String lookupSerialByPort(int port) { return nameOf(port); }
	default String findByLocalPort(int port) { return nameOf(port); }
	default String getKeyForSerial(int port) { return nameOf(port); }
	/**
	 * hasSerial uses hasFlag and hasPort uses isSet, two separate abstract checks.
	 */
	default boolean hasSerial(int serial) { return hasFlag(serial); }
	default boolean hasPort(int port) { return isSet(port); }
	/**
	 * Three names for listNames.
	 */
	default List<String> listSerialNumbers() { return listNames(); }
	default List<String> getCustomerSerialNumbers() { return listNames(); }
	default List<String> getSerials() { return listNames(); }
	/**
	 * Both monitored-id getters call parseIds with the same two arguments, so they behave
	 * identically.
	 */
	default Integer[] getMonitoredIds(String serial, int count) { return parseIds(serial, count); }
	default Integer[] getMonitoredIdCounts(String serial, int count) { return parseIds(serial, count); }
	default void updateMonitoredCount(String serial, int ids) { storeIds(serial, ids); }
	default void updateLastAccess(long timestamp, String serial) { setTimestamp(timestamp, serial); }
	default void setLastAccess(long timestamp, String serial) { setOwner(timestamp, serial); }
	/**
	 * getPeakUsage opens through openStream and getPeakUsers through openWriter, each keyed by the
	 * serial string.
	 */
	default NamedCounter getPeakUsage(String serial) { return openStream(serial); }
	default NamedCounter getPeakUsers(String serial) { return openWriter(serial); }
}
