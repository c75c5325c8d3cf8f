package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

import wc.utils.array.arrayData;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilBase64;
import wc.utils.utilProductPaths;

/**
 * This thread handles the communication with an array member.
 * It keeps sending the queued messages to the member one at a time.
 * After the member returns from a request, the next message is
 * picked up.
 */
public final class CommThread extends Thread
{
    /**
     * The thread logging name.
     */
    private static final String LOG_SOURCE = "commThread";
    
    /**
     * The array member for this thread.
     */
    private final arrayData member;

    /**
     * The current message - head of the message queue.
     */
    private CommMessage currentMessage = null;
    
    /**
     * This is a queue of messages to be sent to the secondary.
     */
    private final LinkedHashSet<CommMessage> pendingMessages = new LinkedHashSet<>();
    
    /**
     * This is the current list of callbacks to be called when the request
     * is complete.
     */
    private ArrayList<CommLog> currentCallbacks = null;
    
    /**
     * This map is of messages to a callback list.
     */
    private final HashMap<CommMessage, ArrayList<CommLog>> callbacksByMessage = new HashMap<>();
    
    /**
     * This map contains the list of callbacks to be called after each
     * message is finalized.
     */
    private final HashMap<String, CommLog> globalCallbacks = new HashMap<>();    
    
    /**
     * The communication socket to be used for the queue.
     */
    private SocketConnection connection = new SocketConnection();
    
    /**
     * This flag determines if the thread should stop.
     */
    private boolean stopRequested = false;
    
    /**
     * This flag determines whether the thread pauses before it starts
     * processing messages.
     */
    private boolean initialPause = true;
        
    /**
    * This flag indicates whether the thread is sleeping.
    */    
    private boolean sleeping = false;
    
    /**
     * This is a lock used to acquire the queue before adding and removing
     * messages.
     */
    private final LockTracker lock = new LockTracker (1);

    /**
     * This flag is given at construction and decides whether a CONNECT
     * is sent through the proxy.
     */
    private final boolean usesProxy;
    
    /**
     * Main constructor.  
     * 
     * @param m The array member data.
     * @param proxy Indicates whether the connection uses a proxy.  This is used
     * to determine whether we have to do a connect method to pass the data.
     * @throws IllegalArgumentException If an invalid argument was given.
     */
    public CommThread (arrayData m, boolean proxy)
        throws IllegalArgumentException
    {
        final String methodName = "constructor";
        
        this.member = m;
        this.usesProxy = proxy;
        
        if (this.member == null)
        {
            throw new IllegalArgumentException ("ERROR: Invalid array member data object. ");
        }
        
        // Lets cleanup from previous pending requests.
        final String path = getStoreFilePath();
        // Messages left by an earlier run are read from the store file and queued again without
        // callbacks. The file is deleted whether or not parsing succeeded, so a bad file is read
        // at most once.
        if (FileHelper.fileExists (path))
        {
            // It exists so let's read it.
            try
            {
                final CustomUrlParser p = new CustomUrlParser (new FileInputStream (path));
                p.parse();

                // Process the results in a block parsing fashion.
                for (Object h: p.getResults())
                {
                    if (h instanceof CommMessage)
                    {
                        // Only CommMessage results are queued; anything else parsed from the file
                        // is skipped. This runs before start, so the wakeUp inside addMessage
                        // finds no sleeping thread and interrupts nothing.
                        addMessage ((CommMessage) h, (CommLog) null);
                    }
                }

                if (logging.getInstance().pminReady ())
                {
                    logging.getInstance().pmin (LOG_SOURCE, methodName, "OK: Recovered (" + pendingMessages.size() + ") messages.");
                }
            }
            catch (IOException e)
            {
                if (logging.getInstance().perrReady ())
                {
                    logging.getInstance().perr (LOG_SOURCE, methodName, "ERROR: Unable to recoved messages." + "(" + e + ")");
                }                
                
                if (logging.getInstance().perrReady ())
                {
                    logging.getInstance().perrStackTrace (LOG_SOURCE, methodName, e);
                }
            }
            FileHelper.deleteFile(path);
        }
    }
    
    /**
     * This adds a message to the list of messages to be sent.  This
     * message will be retried if the message could not complete.
     * 
     * @param msg The message to be sent.
     * @param cb The callback to call when the message completes sending.
     * This allows the same message to call different callbacks for the
     * different completions thane the global callbacks.
     * @return Returns TRUE if successful.
     */
    public boolean addMessage (CommMessage msg, CommLog cb)
    {
        boolean result = false;
        
        try
        {
            // A lock timeout is turned into InterruptedException so the same handler logs it and
            // tells the callback, with a null request and response.
            if (lock.tryAcquire(2, TimeUnit.SECONDS) == false)
            {
                throw new InterruptedException ("Timeout!");
            }

            // Adding a message that is already queued keeps its place. Its callbacks are still
            // appended and the call still returns true.
            pendingMessages.add (msg);
        
            if (cb != null)
            {
                ArrayList<CommLog> list = callbacksByMessage.get (msg);
                if (list == null)
                {
                    // not found create.
                    list = new ArrayList<>();
                    callbacksByMessage.put (msg, list);
                }
                
                // We have the list now add to it.
                list.add (cb);
            }
            
            result = true;
        
            // After we unlock, let's wake up cause this is a good time.
            lock.release();    
            
            // wakeUp runs only after the lock is released, so the woken thread can take the lock
            // at once.
            wakeUp();
        }
        catch (InterruptedException e)
        {
            final String logMsg = "ERROR: Unable to get lock for adding msg (" + msg + ")." + e;
            if (logging.getInstance().perrReady ())
            {
                logging.getInstance().perr (LOG_SOURCE, "addMessage", logMsg);
            }
            
            if (cb != null)
            {
                cb.log (this.member.uniqueNameGet(), msg, null, null, logMsg);
            }
        }        
        
        return (result);
    }
    
    /**
     * This adds a message to the list of messages to be sent.  This
     * message will be retried if the message could not complete.
     * 
     * @param msg The message to be sent.
     * @param cb The list of callback to call when the message completes sending.
     * This allows the same message to call different callbacks for the
     * different completions thane the global callbacks.
     * @return Returns TRUE if successful.
     */
    public boolean addMessage (CommMessage msg, ArrayList<CommLog> cb)
    {
        boolean result = false;
        
        try
        {
            if (lock.tryAcquire(2, TimeUnit.SECONDS) == false)
            {
                throw new InterruptedException ("Timeout!");
            }

            pendingMessages.add (msg);
        
            // The whole list is appended. With a null list only the message is queued, as when run
            // re-queues a message that had no callbacks.
            if (cb != null)
            {
                ArrayList<CommLog> list = callbacksByMessage.get (msg);
                if (list == null)
                {
                    // not found create.
                    list = new ArrayList<>();
                    callbacksByMessage.put (msg, list);
                }
                
                // We have the list now add to it.
                list.addAll (cb);
            }
            
            result = true;
        
            // After we unlock, let's wake up cause this is a good time.
            lock.release();    
            
            wakeUp();
        }
        catch (InterruptedException e)
        {
            final String logMsg = "ERROR: Unable to get lock for adding msg (" + msg + ")." + e;
            if (logging.getInstance().perrReady ())
            {
                logging.getInstance().perr (LOG_SOURCE, "addMessage", logMsg);
            }
            
            if (cb != null)
            {
                for (CommLog c : cb)
                {
                    c.log (this.member.uniqueNameGet(), msg, null, null, logMsg);
                }
            }
        }        
        
        return (result);
    }    
    
    
    /**
     * This method uses the weird-o way to wake up the thread.
     * If the thread was sleeping, well we let him know more stuff
     * is happening.
     */
    public void wakeUp()
    {
        // Interrupts only while pause is sleeping, so a send in progress is not interrupted. Work
        // added between sleeps is found at the next queue check instead.
        if (sleeping)
        {
            interrupt();
        }
    }
    
    /**
     * This removes a messages from the list of messages to be sent.
     * 
     * @param msg Removes the message.
     * @return This returns true if the message was successfully removed.
     */
    public boolean removeMessage (CommMessage msg)
    {
        boolean result = false;
        
        try
        {
            if (lock.tryAcquire(2, TimeUnit.SECONDS) == false)
            {
                throw new InterruptedException ("Timeout!");
            }

            // A message already taken by run is no longer in the set, so this does not stop it.
            // Its callbacks are dropped along with it, and the result is true even if nothing was
            // queued.
            pendingMessages.remove (msg);
            
            callbacksByMessage.remove (msg);
            result = true;
        
            lock.release();    
        }
        catch (InterruptedException e)
        {
            final String logMsg = "ERROR: Unable to get lock for removing msg (" + msg + ")." + e;
            if (logging.getInstance().perrReady ())
            {
                logging.getInstance().perr (LOG_SOURCE, "removeMessage", logMsg);
            }
        }        
        
        return (result);        
    }
        
    
    /**
     * This uses the member information to build the header information to be 
     * used to communicate to the member.  The message is assumed to be already
     * populated with the content.
     * 
     * @param msg The message to be extended. 
     * @return Returns an http message to be sent.
     * @throws MalformedURLException If the member descriptor does not 
     * form a valid url.
     */
    public RequestArgs prepareRequest (CommMessage msg)
        throws MalformedURLException
    {
        RequestArgs result = msg.getResult();
        
        result.setHeader ("Host", this.member.serverGet() + ":" + this.member.portGet());

        // Keep connections alive and set the cookie correctly
        result.setKeepAliveHeader();
        
        // An empty cookie string sends no Cookie header; sendMessage sets the header again after
        // each response.
        if (this.member.cookieGet().equals("") == false)
        {
            result.setHeader ("Cookie", this.member.cookieGet());
        }
        
        // by default if not https
        result.setSecure (false);
            
        return (result);
    }

    /**
     * This uses the thread's member and the connection maintained
     * to create a connection to the member. The connection maintained
     * by this thread are persistent so this connection
     * should use keep alives.
     * @param proxy Indicates if we use a proxy for this request.  This is
     * determined at the beginning of the call to allow license changes
     * to take effect after the next message sent and not in the middle of 
     * the message being sent.
     * @return True if it was connected.
     * @throws IOException Thrown if the connection could not be established.
     */
    private boolean connect (boolean proxy) throws IOException
    {
        boolean result = false;
        
        final String hostname = proxy ? CfsData.cfsConfig.getProxyHost() : this.member.serverGet();
        final int port = proxy ? CfsData.cfsConfig.getProxyPort() : this.member.portGet();
        final int connTimeOut = CfsData.cfsConfig.getQueueLimit();
        final int socketTimeOut = CfsData.cfsConfig.getQueueTimeout();

        // A connection kept open from the last message is already tunnelled to the member.
        final boolean reused = connection.isConnectedTo (hostname, port);

        // The last argument is true only when this message goes without the proxy although the
        // thread was built with usesProxy.
        result = connection.openConnection (hostname, port, false, connTimeOut, socketTimeOut, (proxy == false) && (this.usesProxy));
        
        // connect never returns false: on failure the member status and description are set before
        // throwing. A new connection through the proxy also needs the CONNECT handshake below.
        if (result == false)
        {
            // Keep track of the error
            this.member.statusSet (2);
            
            // Update the serverStatusText  to be ERROR  so that it shows red
            this.member.statusDescriptionSet ("Could not connect to " + (proxy ? "proxy: " : "array member: ") + hostname + ":" + port);
            
            throw new IOException ("ERROR: Could not connect to " + hostname + ":" + port);
        }
        else if ((proxy) && (this.usesProxy) && (reused == false))
        {
            // We have to send a CONNECT message to the proxy otherwise we won't be able
            // to send these messages safely without seeing them.
            sendProxyConnect (proxy);
        }
        
        return (result);
    }

    /**
     * This sends a CONNECT to the proxy so that the messages
     * can be sent through SSL.
     * @param proxy Indicates that we use proxies and therefore this call cannot
     * connect to the destination member.
     * @throws IOException Thrown if the connection could not be established.
     */
    private void sendProxyConnect (boolean proxy) throws IOException
    {
        final String methodName = "sendProxyConnect";

        RequestArgs message = new RequestArgs();
        // Create the initial page get message.
        message.setFirstHeaderLine (String.format ("CONNECT %s:%s HTTP/1.1", this.member.serverGet(), this.member.portGet()));

        // The request line and Host both carry the server and port.
        message.setHeader ("Host", this.member.serverGet() + ":" + this.member.portGet());

        // Keep connections alive and set the cookie correctly
        message.setKeepAliveHeader();
        
        message.setSecure (true);

        HttpResponse2 response = null;

        int proxyAuthTry = 0;

        // Repeats until the proxy answers 200. A 407 adds credentials and resends, on a new
        // connection when the proxy closed its own, any other
        // status closes the connection and throws, and a header that cannot be read sends the
        // CONNECT again.
        while (response == null)
        {
            if (logging.getInstance().pdebugReady ())
            {
                logging.getInstance().pdebug (LOG_SOURCE, methodName, "Sending to (" + this.member.uniqueNameGet() + ") -> " + "(" + 
                        (proxy ? message.getProxyHeaderLine() : message.buildMessage()) +
                        (message.getContent() != null     ? message.getContentString () : "") + ")");
            }

            connection.getWriter().write ((proxy ? message.getProxyHeaderLine() : 
                                           message.buildMessage()).getBytes());

            if (message.getContent() != null)
            {
                connection.getWriter().write (message.getContent());
            }

            connection.getWriter().flush();

            HttpResponse2 lastResponse = new HttpResponse2();
            if (AuthHandler.readHeader (lastResponse, connection.getReader(), true) == true)
            {
                if (logging.getInstance().pdebugReady ())
                {
                    logging.getInstance().pdebug (LOG_SOURCE, methodName, "Received header from (" + this.member.uniqueNameGet() + ") -> " + "(" + lastResponse.buildMessage() + ")");
                }

                switch (lastResponse.getStatusCode())
                {
                    case "407": // HTTP 407 - Proxy Authentication Required 
                        handleProxyAuthentication (message, lastResponse, proxyAuthTry++);

                        // A proxy that closed the connection with its challenge is connected to
                        // again before the CONNECT is resent.
                        if ((connection.isOpen() == false) &&
                            (connection.openConnection (CfsData.cfsConfig.getProxyHost(), CfsData.cfsConfig.getProxyPort(), false,
                                                        CfsData.cfsConfig.getQueueLimit(), CfsData.cfsConfig.getQueueTimeout(), false) == false))
                        {
                            this.member.statusSet (2);
                            this.member.statusDescriptionSet ("Could not connect to proxy: " + CfsData.cfsConfig.getProxyHost() + ":" + CfsData.cfsConfig.getProxyPort());
                            throw new IOException ("ERROR: Could not connect to " + CfsData.cfsConfig.getProxyHost() + ":" + CfsData.cfsConfig.getProxyPort());
                        }
                        break;

                    case "200": // SUCCUSFUL
                        // The tunnel is switched to SSL before any member request is written
                        // through it.
                        response = lastResponse;
                        
                        // Upgrade the connection if the previous call is successful.
                        connection.upgradeToSsl(this.member.serverGet());
                        break;

                    default:
                        connection.closeConnection();

                        // Keep track of the error
                        this.member.statusSet (2);

                        // Update the serverStatusText  to be ERROR  so that it shows red
                        this.member.statusDescriptionSet ("Could not connect to " + (proxy ? "proxy: " : "array member: ") + this.member.serverGet() + ":" + this.member.portGet());

                        throw new IOException ("ERROR: Could not connect to " + this.member.serverGet() + ":" + this.member.portGet() + "." + lastResponse.buildMessage());
                } // switch
            } // if
        } // while        
    }    
    
    /**
     * This method handles the proxy authentication (NTLM or Basic).
     * @param currentRequest The request message created during the original message.  This is needed to modify the request to
     * include the authorization header.
     * @param lastResponse The last response where the proxy authenticated required is located.
     * @param proxyAuthTry The number of authentication tries so far.
     * @throws IOException If there is a problem.  This will throw
     * a closed connection error if the connection was forcefully closed.
     */
    private void handleProxyAuthentication (RequestArgs currentRequest, HttpResponse2 lastResponse, int proxyAuthTry) 
        throws IOException
    {        
        final String methodName = "handleProxyAuthentication";
    
        String authenticationTypePlusRealm;
        boolean processedAuthentication = false;
    
        if ((AuthHandler.readContent (connection.getReader(), null, lastResponse) == false) ||
            (lastResponse.isKeepAlive() == false))
        {
            connection.closeConnection();
        }
    
        // Tries count from 0, so three 407 answers are handled and the fourth raises the error.
        // The body is drained or the connection closed first, whichever way this ends.
        if (proxyAuthTry > 2)
        {
            // Keep track of the error
            this.member.statusSet (2);

            // Update the serverStatusText  to be ERROR  so that it shows red
            this.member.statusDescriptionSet ("Unable to authenticate to proxy " + connection.getHost() + ":" + connection.getPort());

            throw new IOException ("ERROR: Unable to authenticate to proxy " + connection.getHost() + ":" + connection.getPort() +
                    " after " + proxyAuthTry + " tries.");
        }

        List<String> authenticationTypes = lastResponse.getHeaderRecords ("Proxy-Authenticate");
        // Headers are checked in the order the proxy sent them, and the first supported scheme
        // wins. Each branch sets the header on the request that the caller resends.
        for (String s : authenticationTypes)
        {
            authenticationTypePlusRealm = s;
            if (logging.getInstance().pmedReady ()) 
            {
                logging.getInstance().pmed (LOG_SOURCE, methodName, "authenticationTypePlusRealm: " + authenticationTypePlusRealm);
            }
            
            //NT LM authentication?
            if (authenticationTypePlusRealm.startsWith ("NTLM") && authenticationTypePlusRealm.contains (" "))
            {
                // A header of the form "NTLM <data>" carries the proxy's challenge. The 5 skipped
                // characters are "NTLM ", and the answer is a type 3 message built from the
                // configured credentials.
                NtlmType2Message message = (NtlmType2Message) NtlmMessage.parse (lastResponse.getHeader ("Proxy-Authenticate").substring (5));
                
                NtlmType3Message type3message = new NtlmType3Message ();

                type3message.setDomain (CfsData.cfsConfig.getProxyDomain());
                type3message.setWorkstation ("Default");
                type3message.setUsername (CfsData.cfsConfig.getProxyUser());
                type3message.getFlags().set (557573);
                type3message.setChallenge (message.getChallenge());
                type3message.setPassword (CfsData.cfsConfig.getProxyPassword());

                currentRequest.setHeader ("Proxy-Authorization", "NTLM " + type3message.toBase64());
                processedAuthentication = true;
                break;
            }
            
            String authenticationType = authenticationTypePlusRealm;

            if (logging.getInstance().pmedReady ()) 
            {
                logging.getInstance().pmed (LOG_SOURCE, methodName, "authenticationType: (" + authenticationType + ")");
            }
            
            //basic authentication?
            if (authenticationType.startsWith ("Basic"))
            {
                // Basic credentials are user:password in Base64; for example "u:p" becomes "dTpw".
                String authStringEnc = utilBase64.encode (CfsData.cfsConfig.getProxyUser() + ":" + CfsData.cfsConfig.getProxyPassword());
                
                currentRequest.addHeader ("Proxy-Authorization", "Basic " + authStringEnc);
                processedAuthentication = true;
                break;
            }
            
            
            // A bare "NTLM" starts the handshake with a type 1 message. The proxy then answers
            // with another 407 carrying the challenge, so one NTLM login uses two of the allowed
            // tries.
            if (authenticationType.equals ("NTLM"))
            {
                NtlmType1Message type1Message = new NtlmType1Message();

                type1Message.setDomain (CfsData.cfsConfig.getProxyDomain());
                type1Message.setWorkstation ("Default");
                type1Message.getFlags().set (557575);

                currentRequest.setHeader ("Proxy-Authorization", "NTLM " + type1Message.toBase64());
                processedAuthentication = true;
                break;
            }
            
            // Keep on looping looking for one that we do support.
        }
        
        if (processedAuthentication == false)
        {
            // No offered scheme is supported. Throwing here ends the CONNECT loop, or uses up the
            // retry in sendMessage.
            throw new IOException ("ERROR: Unsupported proxy authentication method. " + authenticationTypes);
        }
    }
 

    /**
     * This converts the 3xx code into product authentication.
     * @param lastResponse The previous response.
     * @param currentRequest The request message created during the original message.  This is returned
     * with the current cookie when no new login is needed.
     * @return Returns the same request but prepared to get a cookie.
     * @throws IOException If there is a problem.  This will throw
     * a closed connection error if the connection was forcefully closed.
     */
    private RequestArgs handleProductAuthentication (HttpResponse2 lastResponse, RequestArgs currentRequest)
        throws IOException
    {
        final String METHOD_NAME = "handleProductAuthentication";
        
        RequestArgs result = null;
        
        // The redirect body is drained, or the connection closed, before anything is sent again.
        if ((AuthHandler.readContent (connection.getReader(), null, lastResponse) == false) ||
            (lastResponse.isKeepAlive() == false))
        {
            connection.closeConnection();
        }

        result = null;
        
        final String location = lastResponse.getHeader ("Location");

        if (location == null)
        {
            throw new IOException ("ERROR: Redirecting without a destination URL.");
        }
        
        // Only a redirect to /index.php means the credentials failed. With r=1 the password is
        // rejected and the message fails. Otherwise the session expired, and a login request is
        // returned in place of the original.
        if (location.startsWith ("/index.php"))            
        {                                   
            /**
             * A redirect to index.php means that the credentials are no longer
             * accepted by the array member.
             */
            if (location.contains ("r=1")) // the current password is wrong.
            {
                String errMessage = "ERROR: Invalid admin password.";
                this.member.statusSet (2);
                this.member.statusDescriptionSet (errMessage);
                throw new IOException ("ERROR: Invalid credentials to " + 
                                         member.uniqueNameGet() + ". Please reset the admin password.");              
            }
            else
            {
                String errMessage = "ERROR: Expired credentials.";
                this.member.statusDescriptionSet (errMessage);
                if (logging.getInstance().perrReady())
                {
                    logging.getInstance().perr (LOG_SOURCE, METHOD_NAME, "ERROR: Expired Credentials to " +
                                    "array member (" + member.uniqueNameGet() + ").");                
                }

                // This forces the retry message to the same path because
                // we need to re-authenticate.
                final RequestArgs loginMsg;
                // The login uses the same target name and path as the current message when it has
                // one.
                if (this.currentMessage.hasTarget())
                {
                    loginMsg = prepareRequest (new LoginMessage (this.currentMessage.getTargetName (), this.currentMessage.getTargetPath()));
                }
                else
                {
                   loginMsg = prepareRequest (new LoginMessage());
                }

                result = loginMsg;
            }
        }
        else
        {
            // A redirection happened after the initial get to the config page.  That 
            // means that the authentication cookie is on.  Set it to the header 
            // of the cookie and redirect to original request.
            this.member.statusSet (0);
            // Any other redirect is taken as a completed login. The original request is returned
            // with the cookie the caller has just stored.
            this.member.statusDescriptionSet ("Ready");

            currentRequest.setHeader ("Cookie", this.member.cookieGet());
            result = currentRequest; 
        }
        
        return (result);
    }
    

    /**
     * This sends a request to the secondary.  This follows thru
     * the redirects so it can gather the real message results.
     * @param initialRequest The request to send.
     * @return This is the response from the request.
     * @throws IOException A serious error occurred.
     */
    private HttpResponse2 sendMessage (RequestArgs initialRequest)
        throws IOException
    {
        final String methodName = "sendMessage";
        HttpResponse2 response = null;
        
        RequestArgs lastRequest = initialRequest;
        HttpResponse2 lastResponse = null;
        OutputStream output = null;
        
        // Decide once per message whether the proxy is used.
        boolean proxy = CfsData.cfsConfig.isLicensePaidSafe();
        
        boolean retry = false;
        int proxyAuthTry = 0;
        
        while (response == null)
        {
            // connect either returns true or throws. It is called outside the try below, so a
            // failed connection propagates straight to run without using the retry.
            if (connect (proxy))
            {                
                if (logging.getInstance().pdebugReady ())
                {
                    logging.getInstance().pdebug (LOG_SOURCE, methodName, "Sending to (" + this.member.uniqueNameGet() + ") -> " + "(" + 
                            (proxy ? lastRequest.getProxyHeaderLine() : lastRequest.buildMessage()) +
                            (lastRequest.getContent() != null     ? lastRequest.getContentString () : "") + ")");
                }

                try
                {                              
                    connection.getWriter().write ((proxy ? lastRequest.getProxyHeaderLine() : 
                                                   lastRequest.buildMessage()).getBytes());
                    
                    if (lastRequest.getContent() != null)
                    {
                        connection.getWriter().write (lastRequest.getContent());
                    }
                    
                    connection.getWriter().flush();

                    lastResponse = new HttpResponse2();
                    if (AuthHandler.readHeader (lastResponse, connection.getReader(), true) == true)
                    {
                        if (logging.getInstance().pdebugReady ())
                        {
                            logging.getInstance().pdebug (LOG_SOURCE, methodName, "Received header from (" + this.member.uniqueNameGet() + ") -> " + "(" + lastResponse.buildMessage() + ")");
                        }
                        switch (lastResponse.getStatusCode())
                        {
                            // The same request is resent, now carrying Proxy-Authorization.
                            case "407": // HTTP proxy authentication
                                handleProxyAuthentication (lastRequest, lastResponse, proxyAuthTry++);
                                break;
                                
                            default:
                                // Any answer that got past the proxy resets the proxy try count.
                                proxyAuthTry = 0;
                                boolean handled = false;
                                // We got our cookie and possibly other cookies in the response.
                                // Lets unset the old ones incase they expired.
                                for (String cookie : lastResponse.getHeaderRecords ("Set-Cookie"))
                                {
                                    // Example: a token "sid=abc" stores abc under sid. "sid=",
                                    // where "=" is the last character, deletes sid. A token
                                    // without "=" is ignored.
                                    String aCookie = StringUtils.getTokenAt (cookie, ";", 1).trim();
                                    int index = aCookie.indexOf ("=");
                                    if (index != -1)
                                    {
                                        String cookieName = aCookie.substring (0, index);
                                        if (index == aCookie.length() - 1)
                                        {
                                            if (logging.getInstance().pdebugReady ())
                                            {
                                                logging.getInstance().pdebug (LOG_SOURCE, methodName, "Remove cookie: " + cookieName);
                                            }
                                            
                                            this.member.cookieDelete (cookieName);                                    
                                        }
                                        else
                                        {
                                            if (logging.getInstance().pdebugReady ())
                                            {
                                                logging.getInstance().pdebug (LOG_SOURCE, methodName, "Setting cookie: " + cookieName);
                                            }
                                            
                                            this.member.cookieSet (cookieName, aCookie.substring (index+1));
                                        }
                                    }
                                }             
                                
                                
                                if (logging.getInstance().pdebugReady ())
                                {
                                    logging.getInstance().pdebug (LOG_SOURCE, methodName, "Using cookie for (" + this.member.uniqueNameGet() + ")");
                                }
                                // Cookies from this response are applied before the status is
                                // examined. Whatever request is sent next, including a re-sent
                                // original, carries the updated cookie set.
                                lastRequest.setHeader ("Cookie", this.member.cookieGet());
                                
                                switch (lastResponse.getStatusCode())
                                {
                                    case "302": // Redirect
                                        // Redirects are resolved against initialRequest, not
                                        // lastRequest. After a login round trip, the next 302
                                        // returns the original request with the new cookie, so the
                                        // caller's request is the one finally sent.
                                        lastRequest = handleProductAuthentication (lastResponse, initialRequest);
                                        handled = true;
                                        break;

                                    case "200": // SUCCUSFUL
                                        if (logging.getInstance().pminReady ())
                                        {
                                            logging.getInstance().pmin (LOG_SOURCE, methodName, "OK: Received valid response from (" + this.member.uniqueNameGet() + ")");
                                        }

                                        // A 200 without a Server header still counts as the
                                        // result, but the member is described as "Unknown
                                        // version." instead of "Ready".
                                        if (lastResponse.getHeader ("Server") == null)
                                        {
                                            this.member.statusSet (1);
                                            this.member.statusDescriptionSet ("Unknown version.");
                                        }
                                        else
                                        {
                                            this.member.statusSet (0);
                                            this.member.statusDescriptionSet ("Ready");
                                        }

                                        if (logging.getInstance().pminReady ())
                                        {
                                            logging.getInstance().pmin (LOG_SOURCE, methodName, "Handle reading of request page.");
                                        }

                                        // The message decides where the body is written. Only a
                                        // ByteArrayOutputStream is copied back into the response
                                        // content; with any other stream the response content is
                                        // not set here.
                                        output = currentMessage.createOutputStream();

                                        /**
                                         * Get the content into an output stream.
                                         */
                                        if ((AuthHandler.readContent (connection.getReader(), output, lastResponse) == false) ||
                                            (lastResponse.isKeepAlive() == false))
                                        {
                                            // Closed when the body could not be read or the
                                            // response does not keep the connection alive, so
                                            // unread bytes are never taken as the next response
                                            // header.
                                            connection.closeConnection();
                                        }
                                        
                                        response = lastResponse;
                                        
                                        /**
                                         * Handle if this is a byte array.
                                         */
                                        if (output instanceof ByteArrayOutputStream)
                                        {
                                            final byte[] content =((ByteArrayOutputStream) output).toByteArray();
                                            response.setContent (content, content.length);
                                        }
                                    
                                        // We are done reading the data
                                        output.close();
                                        output = null;

                                        if (logging.getInstance().pdebugReady ())
                                        {
                                            logging.getInstance().pdebug (LOG_SOURCE, methodName, "Received data from (" + this.member.uniqueNameGet() + ") -> " + 
                                                            "(" + (response.getContent () != null ? response.getContentString () : "") + ")");
                                        }
                                        handled = true;

                                        break;                                                                            
                                }

                                // Any status other than 302 or 200 is final: the body is drained
                                // and the response is returned without a retry. 403 and other
                                // codes differ only in the member status they set.
                                if (handled == false)
                                {
                                    if (logging.getInstance().pminReady ())
                                    {
                                        logging.getInstance().pmin (LOG_SOURCE, methodName, "OK: Received invalid result code from (" + this.member.uniqueNameGet() + ") -> " + lastResponse.getStatusCode());
                                    }
                                    
                                    // We are done with the data
                                    if ((AuthHandler.readContent (connection.getReader(), null, lastResponse) == false) ||
                                        (lastResponse.isKeepAlive() == false))
                                    {
                                        connection.closeConnection();
                                    }                    
                                    
                                    response = lastResponse;
                                    // 403 marks the member configuration as invalid; any other
                                    // code only sets a warning.
                                    if (lastResponse.getStatusCode().equals ("403"))
                                    {
                                        this.member.statusSet (2);
                                        this.member.statusDescriptionSet ("Invalid array configuration.");
                                    }
                                    else
                                    {
                                        this.member.statusSet (1);
                                        this.member.statusDescriptionSet ("WARNING: Invalid response from last message. (" + lastResponse.getStatusCode() + ")");
                                    }
                                }
                        } // switch                    
                    }
                    else
                    {
                        // A header that cannot be read counts as a failure and uses up the single
                        // retry.
                        throw new IOException ("ERROR: Invalid response while trying to read header.");
                    }
                } // try
                catch (IOException e)
                {
                    // Any IOException raised after the connection opened lands here, including
                    // those from the proxy and product authentication handlers. The whole call
                    // gets one retry and the flag is never reset, so a second failure is rethrown
                    // to run.
                    this.connection.closeConnection();

                    // We need to close if this had an output stream.
                    if (output != null)
                    {
                        output.close();
                        output = null;
                    }

                    // Retry once only
                    if (retry == false)
                    {
                        // Update the serverStatusText  to be ERROR  so that it shows red
                        if (e.toString().contains ("Connection reset"))
                        {
                            this.member.statusSet (2);
                            this.member.statusDescriptionSet ("Service not running.");
                        }
                        
                        if (logging.getInstance().perrReady ())
                        {
                            logging.getInstance().perr (LOG_SOURCE, methodName, "ERROR: While communicating to secondary. Will retry sending information" +
                            "(" + e + ").");
                        }

                        if (logging.getInstance().perrReady ())
                        {
                            logging.getInstance().perrStackTrace (LOG_SOURCE, methodName, e);
                        }

                        // reset to original
                        retry = true;
                        // The retry starts over from the original request and drops any login
                        // request built by a redirect. proxyAuthTry is not reset, so proxy tries
                        // spent before the failure still count.
                        lastRequest = initialRequest;
                    }
                    else
                    {
                        // we are done here, so throw exception
                        throw e;
                    }
                } // catch
            } // if (check the open connection call)
        } // while        
        
        return (response);
    }

    /**
     * This is the main thread.  This will loop repeatedly
     * until it is asked to stop.
     */
    @Override
    public void run ()
    {
        final String methodName = "run";
        
        final String suffix = StringUtils.getTokenAt (Thread.currentThread().getName(), "-", 2);
        this.setName ("Comm[" + this.member.uniqueNameGet() + "]-" + suffix);
        
        
        if (this.initialPause)
        {
            // The 3 second startup delay is skipped when setInitialPause(false) is called before
            // start.
            pause (3000L);
        }
        
        if (logging.getInstance().pminReady ())
        {
            logging.getInstance().pmin (LOG_SOURCE, methodName, "Running...");            
        }
        
        do
        {            
            // Acquire the lock the entire time to avoid race conditions.
            lock.acquireUninterruptibly();
            
            // Peak at the top of the list please.
            if (pendingMessages.isEmpty() == false)
            {
                // The set keeps insertion order, so this takes the oldest queued message. The
                // message and its callbacks leave the queue under the lock. Sending then runs with
                // the lock released, so addMessage and removeMessage are not held up by a slow
                // member.
                this.currentMessage = pendingMessages.iterator().next();
                pendingMessages.remove (this.currentMessage);
                this.currentCallbacks = callbacksByMessage.remove (this.currentMessage);
            }
            else
            {
                this.currentMessage = null;
            }
            
            // Let go of the lock because we are good to go!
            lock.release();
            
            if (currentMessage == null)
            {
                // Idle wait between queue checks; addMessage cuts it short through wakeUp.
                pause (QueueSettings.idleSleep);
            }            
            else
            {
                String err = null;
                RequestArgs request = null;
                HttpResponse2 response = null;
                try
                {
                    request = prepareRequest (currentMessage);

                    /**
                     * Loop to send the request and received until a complete response is sent.
                     */
                    response = sendMessage (request);
                }
                catch (Throwable e)
                {
                    // Throwable is caught so any failure, runtime errors included, becomes err.
                    // The finally then still records the result, issues callbacks and re-queues
                    // the message, and the loop keeps running.
                    err = "ERROR: Could not finish " + currentMessage + 
                                    " because of " + e;

                    if (logging.getInstance().perrReady ())
                    {
                        logging.getInstance().perr(LOG_SOURCE, methodName, err);
                    }                

                    if (logging.getInstance().perrReady ())
                    {
                        logging.getInstance().perrStackTrace (LOG_SOURCE, methodName, e);
                    }
                }                
                finally
                {
                    /**
                     * Preserve the results.
                     */
                    currentMessage.recordResult (this.member.uniqueNameGet(), response, err);

                    /**
                     * Issue callbacks. 
                     */
                    if (currentCallbacks != null)
                    {
                        // This runs after success or failure alike. The result was recorded on the
                        // message first, then per-message callbacks run, then global ones, all
                        // with the same request, response and err. request is null when
                        // prepareRequest failed.
                        for (CommLog cb : currentCallbacks)
                        {
                            cb.log (this.member.uniqueNameGet(), currentMessage, request, response, err);
                        }
                    }
                    issueGlobalCallbacks (currentMessage, request, response, err);
                    
                    
                    // Need to retry if mandatory but we need to push on the queue.
                    if ((err != null) && (currentMessage.isFinished() == false) &&
                        (currentMessage.isSent() == true))
                    {
                        // A failed message that was sent but is not finished goes back on the tail
                        // of the queue, with the same callbacks and behind anything queued
                        // meanwhile. A null callback list re-queues it with no callbacks.
                        this.addMessage (currentMessage, currentCallbacks);
                    }
                    // Both fields are cleared before the back-off pause, so no message is held by
                    // this thread while it sleeps.
                    currentMessage = null;
                    currentCallbacks = null;
                                        
                    // The back-off comes after the callbacks. It is 60 seconds when the member
                    // reports an error, 5 seconds after any other failure, and none after success.
                    if (this.member.isError())
                    {
                        pause (60*1000L);
                    }
                    else if (err != null) // there was any error we should back off to avoid locking production.
                    {
                        pause (5*1000L);
                    }
                }
            }
        } while (this.stopRequested == false);
        
        // After a stop request the connection is closed and whatever is still queued is written to
        // the store file, which the next constructor for this member reads back.
        connection.closeConnection();
        
        storeRequests();
        
        if (logging.getInstance().pminReady ())
        {
            logging.getInstance().pmin (LOG_SOURCE, methodName, "... Dying");            
        }        
    }
    
    /**
     * This method goes to sleep for a while unless the thread
     * was already interrupted.
     *
     * @param v The time to sleep in milliseconds. 
    */
    public final void pause(long v)
    {
        final String methodName = "pause";
        
        // Thread.interrupted tests and clears the flag of the calling thread, so an interrupt that
        // arrived outside a sleep skips exactly one pause. pause is meant to be called from this
        // thread's own run; called from another thread, it sleeps and checks that thread instead.
        if (this.interrupted() == false)
        {
            try
            {
                // Notify the world that we are sleeping.
                // We only need to interrupt from sleeping
                this.sleeping = true;
                // sleeping is set right before the sleep and cleared in finally, so wakeUp only
                // interrupts inside this window.
                sleep (v);
                if (logging.getInstance().pminReady ())
                {
                    logging.getInstance().pmin (LOG_SOURCE, "pause", "Queue waking up from (" + v + ")" + 
                                                        " sleep to check for updates.");      
                }
            }
            catch (InterruptedException e)
            {
                if (logging.getInstance().pminReady ())
                {
                    logging.getInstance().pmin (LOG_SOURCE, "pause", "Queue interrupted in middle of (" + v + ")" + 
                                                    " sleep to check for updates.");      
                }
            }
            finally
            {
                this.sleeping = false;
            }
        }
        else
        {
            if (logging.getInstance().pminReady ())
            {
                logging.getInstance().pmin (LOG_SOURCE, "pause", "Queue not sleeping for (" + v + ")" + 
                                                        " because interrupt was called before it got a chance to sleep.");      
            }
        }
    }

    /**
     * Tell the thread to stop.
     */
    public final void shutdown()
    {
        // The loop checks the flag only after a full iteration, so a message in flight completes
        // or fails first; wakeUp only cuts short a pause.
        this.stopRequested = true;
        wakeUp();
    }    
    
     /**
     * This issues the global callback for each
     * message that was finalized.
     * @param message The current message.
     * @param request The request used to send the message.
     * @param response The response from the message.
     * @param err An error description if applies.
     */
    public final void issueGlobalCallbacks (CommMessage message, 
                                            RequestArgs request,
                                            HttpResponse2 response, 
                                            String err)
    {        
        final String METHOD_NAME = "issueGlobalCallbacks";
        
        try
        {
            if (lock.tryAcquire(2, TimeUnit.SECONDS) == false)
            {
                throw new InterruptedException ("Timeout!");
            }
            
            // Callbacks run while the queue lock is held, in HashMap order, which is not
            // registration order.
            for (Map.Entry<String, CommLog> entry : globalCallbacks.entrySet())
            {
                entry.getValue().log (this.member.uniqueNameGet(), message, 
                                        request, response, err);

                if (logging.getInstance().pminReady ())
                {
                    logging.getInstance().pmin (LOG_SOURCE, METHOD_NAME, 
                        "Issued callback to (" + entry.getKey() + ").");
                }
            }
        
            lock.release();    
        }
        catch (InterruptedException e)
        {
            if (logging.getInstance().perrReady ())
            {
                logging.getInstance().perr (LOG_SOURCE, METHOD_NAME, "ERROR: Unable to get lock for issuing global callbacks." + e);
            }
        }
    }
    
    /**
     * This registers a callback that is called after each message
     * is finalized.
     * @param uniqueName The name the callback is registered under.
     * @param cb The callback to register.
     */
    public final void registerGlobalCallback (String uniqueName, CommLog cb)
    {
        try
        {
            if (lock.tryAcquire(2, TimeUnit.SECONDS) == false)
            {
                throw new InterruptedException ("Timeout!");
            }
            
            // Registering under a name that is already in use replaces the earlier callback.
            globalCallbacks.put (uniqueName, cb);
        
            lock.release();    
        }
        catch (InterruptedException e)
        {
            final String errStr = "ERROR: Unable to get lock for adding callback" +             
            " (" + uniqueName + ")." + e;

            if (logging.getInstance().perrReady ())
            {
                logging.getInstance().perr (LOG_SOURCE, "registerGlobalCallback", errStr);
            }   

            // On a lock timeout the callback is told with a null message.
            cb.log (this.member.uniqueNameGet(), null, null, null, errStr);
        }
    }
    
    /**
     * This returns the file path used to store messages.
     * @return This returns the file path path used to store messages.
     */
    public final String getStoreFilePath ()
    {
        // The file is named after the member's unique path name, so each member has its own store
        // file.
        return (utilProductPaths.createMyFilesPath (this.member.uniquePathNameGet() + ".xml"));
    }
    
    /**
     * This method stores all the requests in the file that keeps track of messages.
     */
    public final void storeRequests()
    {
        String methodName = "storeRequests";
        
        try
        {
            if (lock.tryAcquire(2, TimeUnit.SECONDS) == false)
            {
                throw new InterruptedException ("Timeout!");
            }
            
            // With an empty queue no file is written, so the constructor finds nothing to recover.
            if (pendingMessages.isEmpty() == false)
            {
                PrintWriter output = null;
                
                try
                {
                    final File file = new File (getStoreFilePath());
                    FileOutputStream fout = new FileOutputStream (file);
                    output = new PrintWriter (fout, true);

                    // Messages are wrapped in one top element so the constructor's parser reads
                    // them back as one document, in queue order.
                    output.println ("<top>");
                    for (CommMessage msg : pendingMessages)
                    {
                        output.println (XmlWriter.toXml (msg, "\t"));
                    }
                    output.println ("</top>");

                    if (logging.getInstance().pminReady ())
                    {
                        logging.getInstance().pmin (LOG_SOURCE, methodName, "OK: Stored messages in " + file.getCanonicalPath());
                    }
                }
                catch (IOException e)
                {
                    if (logging.getInstance().perrReady ())
                    {
                        logging.getInstance().perr (LOG_SOURCE, methodName, "ERROR:(" + e + ")");
                    }                

                    if (logging.getInstance().perrReady ())
                    {
                        logging.getInstance().perrStackTrace (LOG_SOURCE, methodName, e);
                    }
                }
                finally
                {
                    if (output != null)
                    {
                        output.close();
                    }
                }
            }
            
            lock.release();
        }
        catch (InterruptedException e)
        {
            loggingEvent.systemError ("Unable to store messages for (" + member.uniqueNameGet() + "). " + e);
        }
    }
        
    /**
     * @return This dumps the elements in the arraylist as a JSON array.
     */
    public JSONArray dumpPendingMessages()
    {
        JSONArray array = new JSONArray ();
        
        try
        {
            // On a lock timeout an empty array is returned. A JSONException leaves the rows
            // already added.
            if (lock.tryAcquire (2, TimeUnit.SECONDS))
            {
                try
                {
                    for (CommMessage row : this.pendingMessages)
                    {
                        array.put (row.toJson());
                    }
                }
                catch (JSONException e)
                {
                    if (logging.getInstance().perrReady ())
                    {
                        logging.getInstance().perr (LOG_SOURCE, "dump", "ERROR: Could not get message queue"
                            + " from comm Thread (" + this.member.uniqueNameGet() + ") reason(" + e + ")");
                    }
                }

                lock.release();
                wakeUp();
            }
        }
        catch (InterruptedException e)
        {
            if (logging.getInstance().perrReady ())
            {
                logging.getInstance().perr (LOG_SOURCE, "dumpPendingMessges",
                    "ERROR: Could not acquire lock for array messages reason(" + e + ")");
            }
        }
        
        return (array);
    }

    /**
     * This sets the initial pause flag.
     * @param p The pause intial flag.
     */
    public final void setInitialPause(boolean p)
    {
        this.initialPause = p;        
    }    
}
