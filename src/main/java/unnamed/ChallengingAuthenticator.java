package unnamed;

/**
 * An authenticator of a challenge and response scheme (NTLM, Negotiate): the proxy answers with a
 * challenge header or a challenge response until the client's message resolves the user.
 */
public interface ChallengingAuthenticator extends Authenticator {

    HttpResponse2 getChallengeResponse();

    HttpHeaderRecord getChallengeHeader();
}
