package unnamed;

import java.util.List;

/**
 * Data store for LoginAuditLog entries
 */
public interface EntityRepository
{
	/**
	 * Create a new data entry
	 */
	void createEntry(String user, String ip, String result, String metadata, String identity);

	/**
	 * Store a data entry
	 * @param newValue the value to store
	 */
	void saveEntry(LoginAuditLog newValue);

	/**
	 * List the data store's entries
	 */
	List<LoginAuditLog> listEntries();

	/**
	 * Fetch a single entry
	 * @param identity the user identity to fetch
	 */
	LoginAuditLog findEntry(String identity);
}
