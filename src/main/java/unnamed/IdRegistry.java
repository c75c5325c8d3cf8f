package unnamed;

import java.util.List;

/**
 * Maps CustomerAccount entries to int ids and back, with lookups by name.
 */
public interface IdRegistry
{
	int idOf(CustomerAccount item);

	CustomerAccount getById(int id);
	CustomerAccount getByName(String name);

	List<CustomerAccount> listAll();

	boolean contains(CustomerAccount value);

	int rankOf(CustomerAccount info);
	int nextId(int fromId);

	int mapId(int originalId, int invertIfNonZero);
	boolean isValidId(int id);

	int offsetId(int id, int adjustment);
	List<Integer> expandIds(int id);

	// The callers name the MSP lookups in other forms.
	default List<CustomerAccount> getMspList() { return listAll(); }

	/** The MSP id of the company. */
	default int indexOfCompany(int companyId) { return nextId(companyId); }

	default CustomerAccount getCompany(int mspId) { return getById(mspId); }

	/** The companies of the MSP. */
	default List<Integer> getLinkedAccountIds(int mspId) { return expandIds(mspId); }
}
