package unnamed;

import java.util.List;

/**
 * The origination subnets of the customers: which networks each serial's traffic comes from.
 */
public interface PolicyIndex
{
	List<OriginationSubnet> findAllByName(String serialNumber);

	List<OriginationSubnet> listActive();

	List<OriginationSubnet> listAllEntries();

	/** Inserts the subnet and returns its id. */
	int indexOf(OriginationSubnet subnet);

	OriginationSubnet findByName(String id);

	/** Removes the subnet. */
	boolean exists(OriginationSubnet subnet);

	/** The serial number of the account whose subnet holds the address. */
	String resolveName(String ipAddress);

	// The callers name the same operations in other forms.
	default List<OriginationSubnet> listAll() { return listActive(); }

	default List<OriginationSubnet> getSubnets() { return listAllEntries(); }

	default List<OriginationSubnet> listBySerial(String serialNumber) { return findAllByName(serialNumber); }

	default OriginationSubnet findSubnet(String key) { return findByName(key); }

	default int addSubnet(OriginationSubnet subnet) { return indexOf(subnet); }

	default boolean removeSubnet(OriginationSubnet subnet) { return exists(subnet); }

	default String lookupSerialByIp(String ipAddress) { return resolveName(ipAddress); }
}
