package unnamed;

/**
 * Resolves an id or group to the policy assigned to it in the directory tree. The secondary value
 * is the block policy, the primary value the content policy; an unassigned name resolves to itself.
 */
public class GaiTreeResolver
{
	private final CertificateStore tree;

	public GaiTreeResolver(CertificateStore tree)
	{
		this.tree = tree;
	}

	public String getSecondaryValue(String name)
	{
		String value = tree == null ? null : tree.getBlockPolicyId(name);
		return value != null ? value : name;
	}

	public String getPrimaryValue(String name)
	{
		String value = tree == null ? null : tree.getContentPolicyId(name);
		return value != null ? value : name;
	}
}
