/*
 * Resettable PolicyStore of policyDataBlockProtocol that also lists apProtocolData entries.
 */
package unnamed;

import java.util.List;

import wc.utils.ap.apProtocolData;
import wc.utils.policy.policyDataBlockProtocol;

public interface ProtocolRepository extends PolicyStore<policyDataBlockProtocol>, Resettable {

	List<apProtocolData> getProtocols();

}
