/*
 * Marker type joining a PolicyStore of policyDataBlockContent with Resettable; it adds no members.
 */
package unnamed;

import wc.utils.policy.policyDataBlockContent;

public interface PolicyContentRepository extends PolicyStore<policyDataBlockContent>, Resettable {

}
