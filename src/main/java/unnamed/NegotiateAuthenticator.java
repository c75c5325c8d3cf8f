/*
 * Handles Negotiate proxy authentication. The Proxy-Authorization token is Base64-decoded and
 * parsed as a SPNEGO init token. The user name in its Kerberos PAC, read with the client's keys,
 * becomes the session credentials. The client comes from a static map keyed by domain and shared
 * by all instances; it is logged in once per domain with the account and password from the
 * settings. isNegotiateRequest decides which requests belong here, in step with
 * NtlmAuthenticator.isNtlmRequest.
 */
package unnamed;

import com.kerb4j.client.SpnegoClient;
import com.kerb4j.server.marshall.spnego.SpnegoInitToken;

import java.util.Base64;
import java.util.HashMap;

import wc.proxy.authentication.NegotiateSettings;
import wc.utils.logging.logging;

public class NegotiateAuthenticator implements ChallengingAuthenticator {
    
    private static String loggerName = NegotiateAuthenticator.class.getSimpleName();

    /**
     * So we don't have to re-allocate clients. The key is the domain name
     * associated with the client.
     */
    private static HashMap<String, SpnegoClient> clients = new HashMap<>( );

    private final NegotiateSettings settings;
    private final SpnegoClient client;

    /**
     * Without settings the client is null, so handle always fails with the no-client error.
     */
    public NegotiateAuthenticator(){
        this.settings = null;
        this.client = null;
    }

    /**
     * Clear the internal map of SPNEGO clients. This will force any new client
     * to be re-created.
     */
    public static void clearClients(){
        // Later constructors log in again for each domain, while instances already built keep the
        // client they hold.
        clients.clear();
    }

    public NegotiateAuthenticator(NegotiateSettings settings) {
        this.settings = settings;

        // The key is only the domain, so settings with another account for a domain seen before
        // reuse the first client until clearClients is called.
        if (!clients.containsKey(settings.getDomain())){
            //make one.
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(loggerName, "constructor", 
                        String.format("Using new client for kerberos domain %s with account %s", 
                        settings.getDomain(), settings.getAccount()));
            }
            
            
            SpnegoClient tempClient = SpnegoClient.loginWithUsernamePassword(
                    settings.getAccount(), settings.getPassword(), true);
            
            clients.put(settings.getDomain(), tempClient);
            
        }else{
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().pproxy(loggerName, "constructor", 
                        String.format("Re-using client for kerberos domain %s with account %s", 
                        settings.getDomain(), settings.getAccount()));
            }
        }
        
        //now one should exist, and we show enforce that it does
        this.client = clients.get(settings.getDomain());
    }
    
    @Override
    public void handle(SessionData sessionData, RequestArgs requestArgs) throws AuthenticationException2 {
        String methodName = "authenticate";
        String negotiateMessage = requestArgs.getHeader("Proxy-Authorization");
        
        if (negotiateMessage == null) {
            throw new AuthenticationException2(loggerName + ":No negotiate auth message.");
        }

        if (this.client == null){
            throw new AuthenticationException2(loggerName + ":No client configuration.");
        }

        try{
            // Skip the Negotiate portion.
            String token = negotiateMessage.substring("Negotiate ".length());
            byte[] tokenBytes = Base64.getDecoder().decode(token);
            SpnegoInitToken spnegoInitToken = new SpnegoInitToken(tokenBytes);

            // The PAC can only be read with the client's Kerberos keys; its logon user name is
            // stored with type NEGOTIATE.
            sessionData.setCredentials(spnegoInitToken.getSpnegoKerberosMechToken()
                    .getPac(this.client.getKerberosKeys()).getLogonInfo().getUserName(), 
                    SessionData.AuthenticationType.NEGOTIATE);
            
        }catch(Throwable ex){
            // Any failure ends here, including bad Base64, a malformed token or a missing PAC.
            // settings is non-null here because a client exists only when settings were given.
            if (logging.getInstance().pproxyReady()) {
                logging.getInstance().perr(loggerName, "authenticate", 
                        String.format(
                        "ERROR: While extracting authentication information for domain %s with token %s. %s",
                                this.settings.getDomain(), negotiateMessage, ex));
                logging.getInstance().perrStackTrace(loggerName, methodName, ex);
            }
            // Keeps the cause so callers can see the original failure.
            throw new AuthenticationException2(loggerName + ":Unable to extract credentials.", ex);
        }
    }

    @Override
    public HttpResponse2 getChallengeResponse(){
        return null;
    }
 
    @Override
    public HttpHeaderRecord getChallengeHeader(){
        return new HttpHeaderRecord("Proxy-Authenticate", "Negotiate");
    }

    @Override
    public SessionData.AuthenticationType getType() {
        return SessionData.AuthenticationType.NEGOTIATE;
    }
 
    public static boolean isNegotiateRequest(RequestArgs requestArgs){

        String authMessage = requestArgs.getHeader("Proxy-Authorization");

        //if there's no auth message, then no.
        if (authMessage == null){
            return false;
        }
        
        // Case-insensitive prefix check, so "Basic" or "NTLM" headers fail here. Headers
        // containing " TlRM" are then excluded and isNtlmRequest accepts them instead, so a
        // Negotiate header carrying that marker goes to NTLM.
        if (!authMessage.toLowerCase().startsWith("negotiate ")){
            //starts with something else, might be basic or other
            return false;
        }
        
        //whatever this is, it isn't a type 3 message (which starts with "Negotiate TlRM)
        return !authMessage.contains(" TlRM");
    }

    @Override
    public HttpResponse2 getResponse() {
         throw new UnsupportedOperationException("Not supported yet.");
    }
}
