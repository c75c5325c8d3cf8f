package unnamed;

import java.util.List;

/**
 * Stores MSP records (CustomerAccount) and the links of companies to them, with lookups by id
 * and by the serial number of the root company.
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
}
