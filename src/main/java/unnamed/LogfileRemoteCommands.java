/*
 * Builds XML remote commands that manage logfile configuration and log data on other servers and
 * sends them through the inherited senders. Each public method first resets the inherited actions
 * and arguments lists with clearRequest. It then serializes one or more method calls with
 * XmlWriter.toXml and wraps them in a top element. The string goes to sendRequest when no reply is
 * read, sendForResult for a per-target result map, or sendRequestWithCallback to pass the reply to
 * an XmlParseCallback. Single-target methods wrap the location in a one-element list and reuse the
 * collection form; a request must be built and sent completely before another starts on the same
 * instance, since every method shares those lists.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wc.cf.server.cfsCfgMaster;
import wc.utils.array.array;
import wc.utils.xml.xmlLogfiles;

/*
 * Remote commands related to logfiles.
 */
public class LogfileRemoteCommands extends RemoteCommandBase {

	private static final String logfileConfigurationName = "calLogfileConfiguration";

	/*
	 * Requests the logfile configuration data from a target; the reply is
	 * handled by an XmlParseCallback for the given logfile.
	 */
	public void sendLogfileConfiguration( String slaveLocation, xmlLogfiles slaveLogfile ) {
		ArrayList<String> targets = new ArrayList<>();
		targets.add( slaveLocation );
		
		StringBuffer sb = new StringBuffer();
		// After clearRequest the arguments list is empty, so toXmlString is encoded with no
		// arguments and no action is listed for the reply.
		clearRequest();
		// Get the logfile configuration data from the slave
		sb.append( "<top>" );
		sb.append( XmlWriter.toXml( slaveLogfile, "toXmlString", arguments ) );
		sb.append( "</top>" );
		
		// The callback and the description both carry the logfile's uid, tying the reply handling
		// to this logfile.
		sendRequestWithCallback( sb.toString(), actions, targets, new XmlParseCallback( slaveLogfile.uidGet() ), "Getting logfile configuration data: " + slaveLogfile.uidGet() );
	}
	
	/*
	 * Sends the configuration parameters object to one target
	 */
	public void sendLogfileConfigurationTo( String slaveLocation, xmlLogfiles localLogfilesConfig ) {
		ArrayList<String> targets = new ArrayList<>();
		targets.add( slaveLocation );
		sendParsedLogfileConfiguration( targets, localLogfilesConfig );
	}
	
	/*
	 * Sends the logfile configuration, parsed from its XML file, to the targets
	 */
	public void sendParsedLogfileConfiguration( Collection<String> targets, xmlLogfiles localLogfile ) {
		StringBuffer sb = new StringBuffer();
		clearRequest();
		// Send the logfile manager XML command to slave
		sb.append( "<top>" );
		// The only argument is a File made from the logfile's own XML file path, so
		// parseXmlLogfilesFile is encoded with that file.
		arguments.add( new File( localLogfile.getXmlFile() ) );
		sb.append( XmlWriter.toXml( localLogfile, "parseXmlLogfilesFile", arguments ) );
		sb.append( "</top>" );
		
		sendRequest( sb.toString(), actions, targets, "Sending logfile configuration data: " + localLogfile.uidGet() );
	}
	
	/*
	 * Sends the logfile configurations file to one target
	 */
	public void sendConfigurationsFile( String slaveLocation ) {
		ArrayList<String> targets = new ArrayList<>();
		targets.add( slaveLocation );
		sendConfigurationsFileTo( targets );
	}
	
	/*
	 * Sends the logfile configurations storage file to the targets
	 */
	public void sendConfigurationsFileTo( Collection<String> targets ) {
		StringBuffer sb = new StringBuffer();
		clearRequest();
		// Queue the configurations storage file for transfer
		files.add( cfsCfgMaster.xmgr.storageFileGet() );
		sb.append( "<top>" );
		// Target 1 is passed through to the remote transferFile call, where transferDefaultFile
		// would pass 0.
		sb.append( transferFile( 1 ) );
		sb.append( "</top>" );
		
		sendRequest( sb.toString(), actions, targets, "Sending logfile configurations file: " + new File( cfsCfgMaster.xmgr.storageFileGet() ).getName() );
	}
	
	// Get the logfiles information from slave
	public final Map<String, Object> getRemoteLogfiles( String slaveLocation, HashMap<String, String> details ) {
		ArrayList<String> targets = new ArrayList<>();
		targets.add( slaveLocation );
		// Returns null when the result map has no entry for this location.
		return getRemoteLogs( targets, details ).get( slaveLocation );
	}
	
	// Get the remote logfiles based on target screen
	public final Map<String, Map<String, Object>> getRemoteLogs( Collection<String> targets, HashMap<String, String> details ) {
		// A details map without a screenname key makes screen null, and equalsIgnoreCase then
		// throws NullPointerException.
		String screen = details.get( "screenname" );

		String messageDescription = null;
		String methodToCall = null;
		
		if ( screen.equalsIgnoreCase( "logfiles_viewer" ) ) {
			methodToCall = "getLogfiles";
			messageDescription = "Getting Remote Logfiles";
			
		} else if ( screen.equalsIgnoreCase( "import_manual" ) ) {
			methodToCall = "getLogsForImport";
			messageDescription = "Getting Remote Logs For Import";
			
		} else {
			// Any other screen name, for example "logs_delete" or a misspelt "logfile_viewer",
			// ends up calling getLogsForDelete.
			methodToCall = "getLogsForDelete";
			messageDescription = "Getting Remote Imported Logs";
		}
			
		return fetchRemoteLogsWith( targets, methodToCall, messageDescription, details );  
	}
	
	// This method does the common method to get the logfile details using the given method name
	private Map<String, Object> fetchRemoteLogs( String slaveLocation, String methodToCall, String messageDescription, HashMap<String, String> details ) {
		ArrayList<String> targets = new ArrayList<>();
		targets.add( slaveLocation );
		Map<String, Object> result = null;
		
		result = fetchRemoteLogsWith( targets, methodToCall, messageDescription, details ).get( slaveLocation );
		
		return result;
	}
	
	/**
	 * Shared by the screen-based lookups; the returned map comes straight from sendForResult and
	 * is keyed by target location.
	 */
	private Map<String, Map<String, Object>> fetchRemoteLogsWith( Collection<String> targets, String methodToCall, String messageDescription, HashMap<String, String> details ) {
		StringBuffer sb = new StringBuffer();
		clearRequest();
		
		// The whole details map is the single argument of the remote method, and "logfiles" is the
		// one action listed for the reply.
		arguments.add( details );
		actions.add( "logfiles" );
		
		sb.append( "<top>" );
		sb.append( XmlWriter.toXml( "wc.jetty.jal.jalLogfileConfiguration", methodToCall, arguments ) );
		sb.append( "</top>" );
		
		return sendForResult( sb.toString(), actions, targets, messageDescription );		
	}
	
	// Invoke search for new logs
	public void searchNewLogfiles( Collection<String> targets ) {
		StringBuffer sb = new StringBuffer();
		clearRequest();
		
		arguments.add( true );
		sb.append( "<top>" );
		sb.append( XmlWriter.toXml( "wc.jetty.jal.jalLogfileConfiguration", "searchNewLogfiles", arguments ) );
		sb.append( "</top>" );
		
		sendRequest( sb.toString(), actions, targets, "Searching for New Logs " );
	}
	
	// Remove deleted log configurations from the slave
	public void deleteLogfile( String slaveLocation, String logName ) {
		ArrayList<String> targets = new ArrayList<>();
		targets.add( slaveLocation );
		
		StringBuffer sb = new StringBuffer();
		clearRequest();
		
		sb.append( "<top>" );
		arguments.add( logName );
		sb.append( XmlWriter.toXml( cfsCfgMaster.xmgr, "delete", arguments ) );
		sb.append( "</top>" );
		
		sendRequest( sb.toString(), actions, targets, "Searching for New Logs " );
	}
	
	// Make schedule for import data of log files
	public void scheduleLogfileImports( Collection<String> targets ) {
		StringBuffer sb = new StringBuffer();
		clearRequest();
		
		sb.append( "<top>" );
		// Concatenating with an empty string turns the schedule time into text, so the remote
		// setter receives a String.
		arguments.add( "" + cfsConfig.getImportScheduleTime() );
		sb.append( XmlWriter.toXml( cfsConfig, "importDataTimeSet", arguments ) );
		
		// Each toXml call reads the same list, so it is cleared between calls; without this
		// importDataAllSet would also carry the schedule time.
		arguments.clear();
		arguments.add( cfsConfig.isTrialMode() );
		sb.append( XmlWriter.toXml( cfsConfig, "importDataAllSet", arguments ) );
		
		arguments.clear();
		// "success" is listed once, only alongside the final applyChanges call.
		actions.add( "success" );
		sb.append( XmlWriter.toXml( array.getInstance().dataGet(), "applyChanges", arguments ) );
		sb.append( "</top>" );
		
		sendRequest( sb.toString(), actions, targets, "Scheduling Logfile Imports" );
	}
	
	// Delete import data from database
	public void scheduleImportDataDelete( Collection<String> targets ) {
		StringBuffer sb = new StringBuffer();
		clearRequest();
		
		sb.append( "<top>" );
		// Same three-call shape as scheduleLogfileImports: set the delete time, set the constraint
		// from the license key status, then applyChanges.
		arguments.add( "" + cfsConfig.getImportDeleteScheduleTime() );
		sb.append( XmlWriter.toXml( cfsConfig, "importDataDeleteTimeSet", arguments ) );
		
		arguments.clear();
		arguments.add( cfsConfig.getLicenseKeyStatus() );
		sb.append( XmlWriter.toXml( cfsConfig, "importDataDeleteConstraintSet", arguments ) );
		
		arguments.clear();
		actions.add( "success" );
		sb.append( XmlWriter.toXml( array.getInstance().dataGet(), "applyChanges", arguments ) );
		sb.append( "</top>" );
		
		sendRequest( sb.toString(), actions, targets, "Scheduling Import Data Delete" );
	}
	
	public void scheduleLogfileDelete( Collection<String> targets, String logfile ) {
		StringBuilder sb = new StringBuilder();
		clearRequest();
		
		sb.append( "<top>" );
		arguments.clear();
		arguments.add( logfile );
		// The remote call is addressed by a class-name string rather than by serializing a local
		// object.
		sb.append( XmlWriter.toXml( "wc.jetty.jal.cloud.DataManager", "setLogFileDeleteSettings", arguments ) );
		sb.append( "</top>" );
		
		sendRequest( sb.toString(), actions, targets, "Scheduling Logfiles Delete" );
	}
	
	public void setDashboardTimeLimit( Collection<String> targets, String days ) {
		StringBuilder sb = new StringBuilder();
		clearRequest();
		
		sb.append( "<top>" );
		arguments.clear();
		arguments.add( days );
		sb.append( XmlWriter.toXml( "wc.jetty.jal.cloud.DataManager", "setDashboardLimit", arguments ) );
		sb.append( "</top>" );
		
		sendRequest( sb.toString(), actions, targets, "Setting Dashboard Time Limit" );
	}
	
	public void setMetricServerConfiguration( Collection<String> targets ) {
		StringBuilder sb = new StringBuilder();
		clearRequest();
		
		sb.append( "<top>" );
		
		final String notSet = "NOT_SET";
		
		// Only these four system properties are forwarded to the targets.
		final List<String> paramList = Arrays.asList( new String[] { "wc.reporter.metric.esserver.name", "wc.reporter.metric.esserver.port",
				"wc.reporter.metric.index", "wc.reporter.metric.buffersize" } );
		
		paramList.stream().forEach( param -> {
			String value = System.getProperty( param, notSet );
			
			// A property missing from this server's system properties yields the marker value and
			// is skipped, adding neither an update call nor an action.
			if ( !value.equals( notSet ) ) {
				arguments.clear();
				arguments.add( param );
				// Each percent sign is escaped, so a value such as "80%" is sent as "80%25".
				arguments.add( value.replaceAll( "%", "%25" ) );

				sb.append( XmlWriter.toXml( "wc.cf.server.cfs", "updateDynamicProperties", arguments ) );
				// One action per forwarded property, named after it, keeps the actions list in
				// step with the update calls appended to sb.
				actions.add( "Metric Property: " + param );
			}
		} );
		
		arguments.clear();
		// The reload call is appended even when no property was forwarded, so the request always
		// holds at least this one call and its action.
		sb.append( XmlWriter.toXml( "wc.cf.server.cfs", "loadDynamicProperties", arguments ) );
		actions.add( "Metric Server: Reload" );
		
		sb.append( "</top>" );
		
		sendRequest( sb.toString(), actions, targets, "Setting metric server configuration" );
	}
	
	public String setLogConfigurationUid( String target, String uid ) {
		StringBuilder sb = new StringBuilder();
		clearRequest();
		
		// The same key names the single action and is used to pick the value out of the reply.
		String key = "success";
		
		sb.append( "<top>" );
		arguments.clear();
		arguments.add( uid );
		sb.append( XmlWriter.toXml( "wc.utils.array.arrayJettyUtilities", "setLocalLoggingUid", arguments ) );
		actions.add( key );
		sb.append( "</top>" );
		
		// If the result map lacks the target or the key, a get returns null and toString throws
		// NullPointerException.
		return sendForResult( sb.toString(), actions, Arrays.asList( target ), "Setting Log Configuration UID" ).get( target ).get( key ).toString();
	}
	
	public void runLogfileDeleteJob( Collection<String> targets, String logfile ) {
		StringBuilder sb = new StringBuilder();
		clearRequest();
		
		sb.append( "<top>" );
		arguments.clear();
		arguments.add( logfile );
		// Same argument as scheduleLogfileDelete, but calls runLogFileDeleteJob instead of
		// setLogFileDeleteSettings.
		sb.append( XmlWriter.toXml( "wc.jetty.jal.cloud.DataManager", "runLogFileDeleteJob", arguments ) );
		sb.append( "</top>" );
		
		sendRequest( sb.toString(), actions, targets, "Running Logfiles Delete Job" );
	}
}
