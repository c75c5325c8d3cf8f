package unnamed;

import wc.proxy.authentication.NegotiateSettings;

/**
 * Picks the authenticator of a proxy rule's authentication mode. NTLM rules answer a request that
 * carries no credentials with a 407 that offers the schemes (Negotiate when it is enabled for the
 * account, and NTLM), a Negotiate token with the Kerberos authenticator, and an NTLM message with
 * the NTLM handshake.
 */
public final class AuthenticatorFactory {

    private AuthenticatorFactory() {
    }

    /** The request carries the client's own credentials (a Proxy-Authorization header). */
    public static boolean isClientAuth(RequestArgs request) {
        return request.getHeader("Proxy-Authorization") != null;
    }

    public static Authenticator create(ProxyRule.AuthMode mode, DeviceAddress account, RequestArgs request,
            wc.proxy.FilterLevel filterLevel) throws AuthenticationException2 {
        if (mode != ProxyRule.AuthMode.NTLM) {
            throw new AuthenticationException2("AuthenticatorFactory: no authenticator for mode " + mode);
        }
        NegotiateSettings negotiate = ServiceLocator.getProxyTargetRegistry(account).getNegotiateSettings();
        boolean negotiateEnabled = negotiate != null && negotiate.isEnabled();
        if (negotiateEnabled && NegotiateAuthenticator.isNegotiateRequest(request)) {
            return new Challenge(new NegotiateAuthenticator(negotiate));
        }
        if (NtlmAuthenticator.isNtlmRequest(request) || !isClientAuth(request)) {
            return negotiateEnabled ? new Challenge(new NtlmAuthenticator(), new NegotiateAuthenticator())
                    : new Challenge(new NtlmAuthenticator());
        }
        throw new AuthenticationException2("AuthenticatorFactory: unsupported proxy authorization scheme");
    }

    /**
     * Runs the handshake of challenging authenticators: with no credentials in the request the
     * client is sent a 407 with each authenticator's challenge header, else the first one handles
     * the message and its challenge response (if any) goes back to the client.
     */
    private static final class Challenge implements Authenticator {

        private final ChallengingAuthenticator[] authenticators;
        private HttpResponse2 response;

        Challenge(ChallengingAuthenticator... authenticators) {
            this.authenticators = authenticators;
        }

        @Override
        public void handle(SessionData sessionData, RequestArgs requestArgs) throws AuthenticationException2 {
            if (!isClientAuth(requestArgs)) {
                response = new HttpResponse2();
                response.setFirstHeaderLine(requestArgs.getProtocol() + " 407 Proxy Authentication Required");
                for (int i = authenticators.length - 1; i >= 0; i--) {
                    HttpHeaderRecord header = authenticators[i].getChallengeHeader();
                    response.addHeader(header.name, header.value);
                }
                response.addHeader("Content-Length", "0");
                return;
            }
            authenticators[0].handle(sessionData, requestArgs);
            response = authenticators[0].getChallengeResponse();
        }

        @Override
        public HttpResponse2 getResponse() {
            return response;
        }

        @Override
        public SessionData.AuthenticationType getType() {
            return authenticators[0].getType();
        }
    }
}
