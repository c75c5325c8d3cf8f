package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import wc.cf.server.cfsCfgMaster;
import wc.utils.array.array;

/*
 * Base class for remote commands.
 * Common, useful methods are implemented.
 */
public class RemoteCommandBase {
	private static final String calMasterName = "calMaster";
	/**
	 * This is read once, when the class is initialised. CfsData.cfsConfig must be set before then,
	 * or initialisation fails with ExceptionInInitializerError. Later changes to the timeout are
	 * not seen.
	 */
	private static final long configVersion = CfsData.cfsConfig.getQueueTimeout();
	
	// Server host and port being processed
	private String host = null, port = null;
	/**
	 * Holds the session of the last send or read. It is null until the first one.
	 */
	private CommMessage session = null;

	// These are the common components of any action request to be sent to a slave.
	// These structures should be reset by clearRequest() method before adding items to them.
	
	// List of files to transfer to slave
	public HashSet<String> files = new HashSet<>();

	// List of actions to perform by slave
	public ArrayList<String> actions = new ArrayList<>();

	// List of objects to pass in the action command
	public ArrayList<Object> arguments = new ArrayList<>();
		
	// Configuration parameters for server
	public cfsCfgMaster cfsConfig = CfsData.cfsConfig;
	
	// Reset constructs for new request. 
	public void clearRequest() {
		// files is not cleared here; only transferFile and transferLog empty it. Build one request
		// at a time per instance, since these lists are shared fields.
		actions.clear();
		arguments.clear();
	}
	
	// Adds a transferFile action request with target 0
	public String transferDefaultFile() {
		return transferFile( 0 );
	}
	
	// Adds a transferFile action request to buffer string for slave
	// The local file to send must be added to "files" before this method is called.
	public String transferFile( int target ) {
		StringBuffer sb = new StringBuffer();
		
		// Pass these parameters to transferFile() method
		// on slave
		arguments.clear();
		// The clear above discards any arguments added before this call. Add the arguments of a
		// following call only after it returns. The call text is built before files is emptied.
		arguments.add( files );
		arguments.add( array.getInstance().localGet().uniqueNameGet() );
		arguments.add( cfsConfig );
		arguments.add( target );
		
		// Build this transferFile action request
		sb.append( XmlWriter.toXml( "wc.utils.array.arrayJettyUtilities", "transferFile", arguments ) );
		
		actions.add( "transferFile" );
		// Ensure that this file does not repeat in next request
		files.clear();
		return sb.toString();
	}
	
	// Adds a command to transfer local log file to slave
	public String transferLog() {
		StringBuffer sb = new StringBuffer();
		
		// Pass these parameters to transferLog() method on slave
		arguments.clear();
		// Same argument order as transferFile, but without a target index.
		arguments.add( files );
		arguments.add( array.getInstance().localGet().uniqueNameGet() );
		arguments.add( cfsConfig );
		
		// Build this transferLog action request
		sb.append( XmlWriter.toXml( "wc.utils.array.arrayJettyUtilities", "transferLog", arguments ) );
		
		actions.add( "transferLog" );
		// Ensure same file does not repeat in next request
		files.clear();
		return sb.toString();
	}
	
	// Adds a putConfiguration action request to buffer string for slave
	// Called upon the cfsCfgMaster instance to perform this action on remote server.
	public String putConfiguration( int target ) {
		StringBuffer sb = new StringBuffer();
		
		arguments.clear();
		arguments.add( target );
		sb.append( XmlWriter.toXml( cfsConfig, "putConfiguration", arguments ) );	
		actions.add( "putConfiguration" );
		return sb.toString();
	}
	
	// Adds XML call to restart the service on slave
	public String restartService() {
		StringBuffer sb = new StringBuffer();
		arguments.clear();
		sb.append( XmlWriter.toXml( "wc.utils.array.arrayJettyUtilities", "restartService", arguments ) );	
		actions.add( "restartService" );
		return sb.toString();
	}
	
	/*
	 * Dispatches the given request and collects, per target, either the error
	 * or the content of the reply.
	 */
	public Map<String, String> readValues( CommMessage session, Collection<String> targets ) {
		Map<String, String> result = new HashMap<>();
		
		// Set name list of remote servers to connect to
		session.addTargets( targets );
		RequestDispatcher requestHandler = new RequestDispatcher();
		// host and port stay null until setCredentials is called, and are passed on as they are.
		session.setTarget( host, port);
		requestHandler.dispatch( session, configVersion );
		
		for ( String target : targets ) {
			String error = session.getError( target );
			HttpResponse2 replyData = session.getResponse( target );
			
			// An error takes precedence over a reply. A target with neither gets no entry in the
			// result.
			if ( error != null ) {
				result.put( target, error );
				
			} else if ( replyData != null ) {
				result.put( target, replyData.getContentString() );
			}
		}
		
		this.session = session;
		return result;
	}
	
	/*
	 * Sends the prepared request to the targets and returns the results
	 * of each target.
	 */
	public Map<String, Map<String, Object>> sendForResult( String requestData, List<String> requestActions, Collection<String> targets, String description ) {
		// Create a new remote session to send request and receive reply
		QueryMessage session = new QueryMessage( requestData, requestActions );
		session.addTargets( targets );
		session.setDescription( description );
		
		// Add the target parameters information to request
		session.setTarget( host, port );

		// Process the request to server
		RequestDispatcher requestHandler = new RequestDispatcher();
		// Unlike sendRequest, this dispatch also passes configVersion.
		requestHandler.dispatch( session, configVersion );
		
		Map<String, Map<String, Object>> result = session.getAllResults();
		
		this.session = session;
		return result;
	}
	
	/*
	 * Sends the prepared request to the targets without collecting results here.
	 */
	public void sendRequest( String requestData, List<String> requestActions, Collection<String> targets, String description ) {
		// Create a new remote session to send request and receive reply
		QueryMessage session = new QueryMessage( requestData, requestActions );

		session.addTargets( targets );
		session.setDescription( description );		
		session.markSent();
		
		// Add the target parameters information to request
		session.setTarget( host, port );

		// Process the request to server
		RequestDispatcher requestHandler = new RequestDispatcher();
		// No results are collected here; the session stays reachable through getSession.
		requestHandler.dispatch( session );
		this.session = session;
	}
	
	/*
	 * Sends the prepared request to the targets. The given result handler
	 * processes the results that come from the remote server.
	 */
	public void sendRequestWithCallback( String requestData, List<String> requestActions, Collection<String> targets, CommunicationCallback replyHandler, String description ) {
		// Create a new remote session to send request and grabs the reply
		QueryMessage session = new QueryMessage( requestData, requestActions );
		
		session.addTargets( targets );
		session.setDescription( description );
		session.markSent();
		
		// Add the target parameters information to request
		session.setTarget( host, port );
		
		// Process the request to server
		RequestDispatcher requestHandler = new RequestDispatcher();
		// Replies go to replyHandler instead of being returned.
		requestHandler.dispatch( session, replyHandler );
		this.session = session;
	}
	
	public final CommMessage getSession() {
		// Null until one of the send or read methods has run.
		return session;
	}
	
	public final void setCredentials( String host, String port ) {
		this.host = host;
		this.port = port;
	}
}
