package unnamed;

import java.util.List;

/**
 * The origination subnets of the customers: which networks each serial's traffic comes from.
 */
public interface PolicyIndex
{
	List<OriginationSubnet> listAll();

	List<OriginationSubnet> getSubnets();

	List<OriginationSubnet> listBySerial(String serialNumber);

	OriginationSubnet findSubnet(String key);

	boolean addSubnet(OriginationSubnet subnet);

	boolean removeSubnet(OriginationSubnet subnet);

	/** The serial whose subnet holds the address, or null. */
	String lookupSerialByIp(String ipAddress);

	/** Stores the subnet under its customer; the result is its index. */
	int indexOf(OriginationSubnet subnet);
}
