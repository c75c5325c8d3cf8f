package unnamed;

import java.util.List;

/**
 * Maps CustomerAccount entries to int ids and back, with lookups by name.
 */
public interface IdRegistry
{
	int save(CustomerAccount mspInfo);

	CustomerAccount getById(int id);
	CustomerAccount getByName(String name);

	List<CustomerAccount> listAll();

	boolean delete(CustomerAccount mspInfo);

	int update(CustomerAccount mspInfo);
	int getMspIdOfCompany(int companyId);

	int linkCompany(int mspInfoId, int companyId);
	boolean unlinkCompany(int companyId);

	int updateCompanyLink(int mspInfoId, int companyId);
	List<Integer> getCompanyIdsOfMsp(int mspId);

	// The callers name the MSP lookups in other forms.
	default List<CustomerAccount> getMspList() { return listAll(); }

	/** The MSP id of the company. */
	default int indexOfCompany(int companyId) { return getMspIdOfCompany(companyId); }

	default CustomerAccount getCompany(int mspId) { return getById(mspId); }

	/** The companies of the MSP. */
	default List<Integer> getLinkedAccountIds(int mspId) { return getCompanyIdsOfMsp(mspId); }
}
