package unnamed;

/**
 * Collects the client information of negotiated connections of an account.
 */
public interface MessagePoster
{
	void add(ClientInfo info);
}
