/*
 * Handles the NTLM proxy handshake across requests. A type 1 message makes handle build a type 2
 * challenge, which getChallengeResponse then returns. A type 3 message supplies the user and
 * domain that become the session credentials. The challenge is kept in the instance between calls,
 * so getChallengeResponse has something to return only after handle has seen a type 1 message.
 */
package unnamed;

import wc.utils.logging.logging;

public class NtlmAuthenticator implements ChallengingAuthenticator {
    
    private static String loggerName = NtlmAuthenticator.class.getSimpleName();
    
    private HttpResponse2 challenge = null;

    @Override
    public void handle(SessionData sessionData, RequestArgs requestArgs) throws AuthenticationException2 {
        String methodName = "authenticate";
        
        String ntlmMessage = requestArgs.getHeader("Proxy-Authorization");
        
        if (ntlmMessage == null) {
            throw new AuthenticationException2(loggerName + ":No ntlm auth message.");
        }

        // The token is the second space-separated word, so both "NTLM <token>" and "Negotiate
        // <token>" headers parse.
        NtlmMessage msg = NtlmMessage.parse(ntlmMessage.split(" ")[1]);
        
        if (msg instanceof NtlmType1Message) {
            // Answer with a type 2 challenge
            NtlmType2Message type2 = new NtlmType2Message();

            // Without cfsConfig, the type 2 message goes out with no target, domain or host names
            // set.
            if (CfsData.cfsConfig!= null) {
                type2.setTargetName(CfsData.cfsConfig.getDomainName());
                type2.setDomainName(CfsData.cfsConfig.getDomainName());
                type2.setServerName(CfsData.cfsConfig.getServerName());
                type2.setDnsHostName(CfsData.cfsConfig.getDnsHostName());
                type2.setDnsDomainName(CfsData.cfsConfig.getDnsDomainName());
            }

            // No credentials are set for a type 1 message; handle returns normally and leaves the
            // handshake open for a type 3 message.
            challenge = BlockResponses.buildNtlmChallengeResponse(requestArgs.getProtocol(), 
                    requestArgs.getVersionNumber(), type2.encode(), requestArgs.isKeepAlive());

            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(loggerName, "authenticate", "Building NTLM type 2 msg.");
            }
          
        } else if (msg instanceof NtlmType3Message) {
            NtlmType3Message type3Msg = (NtlmType3Message) msg;

            String username = type3Msg.getUsername();

            if (username == null) {
                 throw new AuthenticationException2(loggerName + ":Unable to get username from type 3 msg." + msg);
            }
            String domain = type3Msg.getDomain();
            sessionData.setCredentials((domain != null ? domain + "\\" : "") 
                    + username, SessionData.AuthenticationType.NTLM);

        } else {
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().perr(loggerName, "authenticate", "ERROR: Unknown message type!");
                
            }
           throw new AuthenticationException2(loggerName + ":Unknown ntlm msg type. " + msg);
        }    
    }

    @Override
    public HttpResponse2 getChallengeResponse(){
        return challenge;
    }

    @Override
    public HttpHeaderRecord getChallengeHeader(){
        return new HttpHeaderRecord("Proxy-Authenticate", "NTLM");
    }

    @Override
    public SessionData.AuthenticationType getType() {
        return SessionData.AuthenticationType.NTLM;
    }
 
    public static boolean isNtlmRequest(RequestArgs ra){
        String authMessage = ra.getHeader("Proxy-Authorization");

        //if there's no auth message, then no.
        if (authMessage == null){
            return false;
        }
        
        // Accepts a case-insensitive "ntlm " prefix or the " TlRM" marker anywhere, which also
        // claims Negotiate headers that carry it.
        return (authMessage.toLowerCase().startsWith("ntlm ") ||
                authMessage.contains(" TlRM"));
    }

    @Override
    public HttpResponse2 getResponse() {
         throw new UnsupportedOperationException("Not supported yet.");
    }
}
