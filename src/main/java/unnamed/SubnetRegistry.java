/*
 * Looks up OriginationSubnet entries by name, lists active or all entries, and gives an entry's
 * index and existence.
 */
package unnamed;

import java.util.List;

public interface SubnetRegistry
{
	List<OriginationSubnet> findAllByName(String name);

	List<OriginationSubnet> listActive();
	List<OriginationSubnet> listAllEntries();

	OriginationSubnet findByName(String label);

	int indexOf(OriginationSubnet value);

	boolean exists(OriginationSubnet newValue);

	String resolveName(String label);
}
