package unnamed;

/**
 * CyBlock Directory Agent: the CyBlock install that only feeds directory data.
 */
public class DirectoryAgentVersion extends ProxyVersion {

	@Override
	public boolean isDirectoryAgent() {
		return true;
	}
}
