/*
 * Marker type joining a PolicyStore of policyDataBlock with Resettable; it adds no members.
 */
package unnamed;

import wc.utils.policy.policyDataBlock;

public interface BlockRepository extends PolicyStore<policyDataBlock>, Resettable {

}
