package unnamed;

/**
 * The name and port of this server, as the web access password page hands them on.
 */
public class ServerSettings {

	private final String name;
	private final int port;

	public ServerSettings(String name, int port) {
		this.name = name;
		this.port = port;
	}
}
