package unnamed;

import lombok.Builder;
import lombok.Getter;

/**
 * The connection settings of the mail server that the server sends its mail through.
 */
@Getter
@Builder
public class MailServerSettings
{
	private final String server;
	private final int port;
	private final String login;
	private final String password;
	private final boolean secure;
}
