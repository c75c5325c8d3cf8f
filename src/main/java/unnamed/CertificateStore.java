package unnamed;

/**
 * The directory (GAI) tree of an account: its groups and ids, and the block and content policies
 * assigned to each.
 */
public interface CertificateStore
{
	GroupTree getGroupTree();

	/** Reads the tree again from its source. */
	void refresh();

	/** The name of the block policy assigned to an id or group, or null. */
	String getBlockPolicyId(String name);

	/** The name of the content policy assigned to an id or group, or null. */
	String getContentPolicyId(String name);
}
