package unnamed;

/**
 * Resolves the user of a proxy session from a request. When the session stays unresolved, the
 * response to send the client is given by {@link #getResponse()}.
 */
public interface Authenticator {

    void handle(SessionData sessionData, RequestArgs requestArgs) throws AuthenticationException2;

    HttpResponse2 getResponse();

    SessionData.AuthenticationType getType();
}
