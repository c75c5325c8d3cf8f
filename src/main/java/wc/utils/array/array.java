package wc.utils.array;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.JettyMessenger;
import unnamed.ArrayConfigParser;
import unnamed.CommonCommands;
import unnamed.JobQueueCommands;
import unnamed.CfsData;
import unnamed.FileUtil;
import unnamed.utilSystem;
import unnamed.LockTracker;
import unnamed.IntParser;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;

/**
 * this is the array of servers. This maintains the list of servers that are members of the array.
 **/
public final class array
{
  private static final String CURRENT_CLASS_NAME = "array";
  /**
   * CONFIG_FILE must stay declared above singleton. Static fields initialize in textual order, and
   * the constructor reads CONFIG_FILE through init(), so moving singleton first would give the
   * parser a null path.
   */
  private static final String CONFIG_FILE = utilProductPaths.createDbPath( "arrays.xml" );
  /**
   * Built eagerly when the class loads, so the config file is read and messenger threads are set
   * up the first time the class is touched.
   */
  private static array singleton = new array();
  
  private CfsData data = null;
  /**
   * Stays null until init(CfsData) is called, and updateJettyArrayStatus dereferences it.
   */
  private cfsCfgMaster cfg = null;

  private Set<arrayData> arrays;
  private arrayData local;
  
  public JettyMessenger messenger;
   private static int currentIndex = 0;
  
  private LockTracker lock;

  public static final array getInstance()
  {
    return singleton;
  }
  /**
   *@description: constructor
   *@param: none
   **/
  private array()
  {
    final String CURRENT_METHOD_NAME = "constructor";

    try
    {
	lock = new LockTracker();

      init();

      if ( isPrimary())
      {
        loggingEvent.array( "Primary server" );
      }
      else
      {
        loggingEvent.array( "Secondary server has \"" + primaryGet().uniqueNameGet() + "\" for it's primary server" );
      }

      // Clear the array file.
      FileUtil.deleteFile(
        utilProductPaths.createDbPath( "array.xml" ));

      this.messenger = new JettyMessenger();
      // Set up jettyMessenger with all the other sites
      for ( arrayData data : this.arrays )
      {
        // compareTo returns 0 only for the same server name, ignoring case, and the same port. So
        // every member except this host gets a thread.
        if ( data.compareTo(this.local ) != 0 )
        {
          this.messenger.addThread( data, CfsData.cfsConfig.messengerSettingsGet().threadSettingGet());
        }
      }
    }
    catch ( Exception exp )
    {
      if ( logging.getInstance().perrReady())
      {
        logging.getInstance().perr( CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "ERROR: Unable to properly initialize array" );
      }
      if ( logging.getInstance().perrReady())
      {
        logging.getInstance().perrStackTrace( CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, exp );
      }
    }
  }

  /**
   *@description: loads the current array of servers
   *@param: none
   *@return: none
   **/
  private void init()
  {
    final String CURRENT_METHOD_NAME = "init";
    
    ArrayConfigParser parser = new ArrayConfigParser( CONFIG_FILE );
    
	  this.lock.acquireUninterruptibly();

    try
	    {
		    arrays = parser.getArrays();
	    }
    finally
    {
    	this.lock.release();
    }

    // Check to see if an array object was given.
    if ( this.arrays.size() <= 0 )
    {
      createDefault();
    }
    else
    {
      // Find matching local address in array objects
      local = localArrayDataGet( utilSystem.getAllLocalAddresses());

      if ( local == null )
      {
        if ( logging.getInstance().perrReady() )
        {
	        logging.getInstance().perr( CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
	          "ERROR:unable to match array data with a local address" );
        }

        // Remove the bad array data.
        this.remove( this.errorObjectGet() );

        // Save changes to disk, so we can rebuild the array data.
        createDefault();
      }
      else
      {
        // Set the local status of the array member, so we know
        // who we are.
        local.localSet( "true" );
      }
    }
  }

  /**
   *@description: creates a default array object for the current host
   *@param: none
   *@return: none
   **/
  private void createDefault()
  {
    this.local = new arrayData();
    local.serverSet( utilSystem.getLocalAddress());
    local.primarySet( "true" );
    local.portSet( CfsData.cfsConfig.listenPortGet() + "" );
    if ( add( local ) )
    {
    	applyChanges();
    }
  }

  /**
   *@description: informative function that returns the array information in xml format
   *@param: none
   *@return: the array information in xml format
   **/
  public String toXml()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append( "<top>" ).append( "\n" );
  	lock.acquireUninterruptibly();

    for ( arrayData data : this.arrays )
    {
	    buffer.append( data.toXml());
    }
  	lock.release();
    buffer.append( "</top>" ).append( "\n" );
    buffer.append( "\n" );

    return buffer.toString();
  }

  /**
   *@description: overrides the default toString() function, to return the array object information
   *@param: none
   *@return: the array object information as a string
   **/
  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append( "array:size(" ).append( this.arrays.size()).append( ")" ).append( "\n" );
    
	  lock.acquireUninterruptibly();
    for ( arrayData data : this.arrays)
    {
	    buffer.append( data.toString());
    }
  	lock.release();
    return buffer.toString();
  }

  public String toProfiler()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append( "array:size(" ).append( this.arrays.size()).append( ") array members->" ).append( "\n" );
    
  lock.acquireUninterruptibly();
    for ( arrayData data : this.arrays)
    {
      buffer.append( "\t" );
      buffer.append( data.toString());
      buffer.append( "\n" );
    }
    lock.release();
    return buffer.toString();
  }

  /**
   *@description: does nothing
   *@param: none
   *@return: none
   **/
  public void reset()
  {
  }

  /**
   *@description: adds the array information(server + port) to the current array
   *@param: String server, String port
   *@return: boolean indicating success or failure
   **/
  public boolean add( String server, String port )
  {
    arrayData data = new arrayData();
    data.serverSet( server );
    data.portSet( port );

    return add( data );
  }

  /**
   *@description: adds the array object to the current list of arrays
   *@param: arrayData object
   *@return: boolean indicating success or failure
   **/
  public boolean add( arrayData data )
  {
    boolean result = false;
    if ( data != null )
    {
	  lock.acquireUninterruptibly();

      this.arrays.add( data );
  	  lock.release();

	  result = applyChanges();
    }
    return result;
  }

  /**
   *@description: removes the member matching the server name and port
   *@param: String server, int port
   *@return: boolean indicating success or failure
   **/
  public boolean remove( String server, int port )
  {
    boolean result = true;
    arrayData data = null;

    for ( arrayData s : this.arrays )
    {
      if ( s.serverGet().equals( server ) &&
        s.portGet() == port )
      {
        data = s;
        break;
      }
    }

    if ( data != null )
    {
      result = remove(data);
    }
    return result;
  }

  /**
   *@description: Removes the given member from the array list
   *@param: arrayData data
   *@return: boolean indicating success or failure
   **/
  public boolean remove( arrayData data )
  {
    final String CURRENT_METHOD_NAME = "remove";
    boolean result = true;

    if ( data != null )
    {
	  lock.acquireUninterruptibly();

      if ( logging.getInstance().pdebugReady())
      {
        logging.getInstance().pdebug( CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
          "Before deleting (" + data.uniqueNameGet() + ") from (" + this.arrays.toString() + ")" );
      }

      result = result & this.arrays.remove( data ); // returns true/false

      if ( logging.getInstance().pdebugReady())
      {
        logging.getInstance().pdebug( CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
          "After deleting (" + data.uniqueNameGet() + ") from (" + this.arrays.toString() + ")" );
      }

      // Released before applyChanges, which reacquires the lock in toXml.
      lock.release();

	  result = result & applyChanges();
	}
    return result;
  }

  /**
   *@description: puts all the changes made and applies it to the file arrays.xml
   *@param: none
   *@return: boolean indicating success or failure
   **/
  private boolean applyChanges()
  {
    final String CURRENT_METHOD_NAME = "applyChanges";
    boolean saved = false;

    System.out.println( "Current method is" + CURRENT_METHOD_NAME );

    // Write changes out to disk.
    if ( !(new FileUtil()).writeFile( CONFIG_FILE, toXml(),true ))
    {
      if ( logging.getInstance().perrReady())
      {
        logging.getInstance().perr( CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "ERROR:unable to save changes(" +
          CONFIG_FILE + ")" );
      }
    }
    else
    {
      saved = true;
    }

    return saved;
  }

  /**
   *@description: updates the status of the local member and the given target
   *@param: String target
   **/
  public final void updateJettyArrayStatus( String target )
  {
    Set<String> targets = new HashSet<String>();
    targets.add(target);
    updateJettyArrayStatus(targets);
  }

  /**
   *@description: updates the status of the local member and the given targets
   *@param: Collection targets
   **/
  public final void updateJettyArrayStatus( Collection<String> targets )
  {
    final String CURRENT_METHOD_NAME = "updateJettyArrayStatus";

    // Update local status
    if ( this.cfg.isServerInErrorCondition())
    {
      this.local.statusSet( 2 );
    }
    else if ( this.cfg.isServerInWarningCondition())
    {
      this.local.statusSet( 1 );
    }
    else
    {
      this.local.statusSet( 0 );
    }
    this.local.statusDescriptionSet( this.cfg.serverStatusShortGet());

    // Update remote status
    CommonCommands serverStatus = new CommonCommands();
    // A copy, so the caller's collection is left unchanged. Every target starts as non-responsive
    // and is struck off when a report comes back for it.
    Set<String> nonResponsiveArrays = new HashSet<String>(targets);
    Map<String, Map<String, Object>> reportStatus = serverStatus.getServerStatus(nonResponsiveArrays);

    if (reportStatus != null && !reportStatus.isEmpty()) {
      for (Map.Entry<String, Map<String, Object>> responsiveReport : reportStatus.entrySet()) {

          // Struck off before the lookup, so a reply from an unknown or non-ok member still counts
          // as a response.
          nonResponsiveArrays.remove(responsiveReport.getKey());
          arrayData arrayData = arrayDataGet(responsiveReport.getKey());
          // Every known member is updated from its report. A reply with neither flag set returns
          // the status to ok and replaces the description.
          if (arrayData == null) {
              continue;
          }
          Map<String, Object> status = responsiveReport.getValue();
          // Each report must carry a Boolean isError, and also isWarning when not in error. A
          // missing key fails on unboxing.
          if ((Boolean) status.get("isError")) {
              arrayData.statusSet(2);
          } else if ((Boolean) status.get("isWarning")) {
              arrayData.statusSet(1);
          } else {
              arrayData.statusSet(0);
          }
          arrayData.statusDescriptionSet((String) status.get("statusMessage"));
      }
    }
    
    // Targets that never answered and are known members are marked error.
    for (String failedReport : nonResponsiveArrays) {
        arrayData arrayData = arrayDataGet(failedReport);
        if (arrayData == null) {
            continue;
        }
        arrayData.statusSet(2);
        arrayData.statusDescriptionSet("Unable to properly communicate");
    }
  }

  /**
   *@description: finds status of each secondary server to determine whether it is an error, busy, or ready
   *@param: none
   *@return: the array that means its okay to send a report request
   **/
  public final arrayData findOpenSecondary()
  {
    final String CURRENT_METHOD_NAME = "findOpenSecondary";
    arrayData result = null;

    // Check to see if there are any secondary servers available.
    if ( hasSecondaries() )
    {
	    Map<String, Map<String, Object>> clients;

	    // Get the status of all secondaries.
	    clients = new JobQueueCommands().getJobQueueStatus(getInstance().arraysCommGet());

	    for ( String serverName : getInstance().arraysCommGet())
	    {
        Map<String, Object> message = clients.get(serverName);

        if ( message == null )
        {
          if ( logging.getInstance().pminReady())
          {
	          logging.getInstance().pmin( CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
	            serverName + " did not respond. Unknown state." );
          }
          
          continue;
        }

        Integer numberOfJobs = (Integer) message.get("numberOfJobs");
        Boolean isError = (Boolean) message.get("isError");

        // See if this secondary is open to have the report run.
        if ( numberOfJobs == null ||
          numberOfJobs > 0)
        {
          // We are waiting, since secondary has at least one job running.
	        if ( logging.getInstance().pminReady() )
	        {
	          logging.getInstance().pmin( CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
              serverName + " is busy. Number of Jobs (" + numberOfJobs + ")" );
	        }
	      }
	      else if ( isError == null ||
          isError == true )
        {
	        // The response could not be interpreted or the secondary
	        // is in an error state.
	        if ( logging.getInstance().pminReady() )
	        {
	          logging.getInstance().pmin( CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
							  serverName + " is in error state. (" + message.get("statusMessage") + ")" );
	        }
	      }
        else
        {
          // We found a good secondary server to run current report on.
          if ( logging.getInstance().pminReady() )
	        {
	          logging.getInstance().pmin( CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
							  serverName + " is ready for next job." );
	        }

          result = getInstance().arrayDataGet(serverName);

          break;
        }
	    }
    }

    return result;
  }

  public final boolean isSecondaryRunningJob()
  {
    return isSecondaryRunningJob( arraysCommGet() );
  }

  public final boolean isSecondaryRunningJob(String target)
  {
      Set<String> serverList = new HashSet<String>(1);
      serverList.add(target);
    return isSecondaryRunningJob( serverList );
  }

  /**
   * True as soon as any server reports a job count above zero. Servers missing from the reply map
   * are not counted, and a report without numberOfJobs is logged and skipped. An empty list gives
   * false.
   */
  public final boolean isSecondaryRunningJob(Collection<String> serverList)
  {
    final String CURRENT_METHOD_NAME = "isSecondaryRunningJob";
    boolean running = false;

    JobQueueCommands statusRequest = new JobQueueCommands();
    Map<String, Map<String, Object>> reportInfo = statusRequest.getJobQueueStatus(serverList);

    // Check whether any secondary reports a running job.
    for ( Map.Entry<String, Map<String, Object>> serverReportInfo : reportInfo.entrySet() ) {
      
        Map<String, Object> rbClients =  serverReportInfo.getValue();

        if ( rbClients.containsKey("numberOfJobs") == false ) {
            if ( logging.getInstance().perrReady() )
            {
        	    logging.getInstance().perr( CURRENT_CLASS_NAME, CURRENT_METHOD_NAME,
                "ERROR: Invalid data for (" + serverReportInfo.getKey() + "): " + rbClients );
            }
            continue;
        } 
        // Parsed from the value's string form, so any numeric type or numeric string is accepted.
        int value =
          IntParser.parse( 0, rbClients.get("numberOfJobs").toString() );
        if ( value <= 0 )
        {
          continue;
        }

        if ( logging.getInstance().pdebugReady() )
        {
	        logging.getInstance().pdebug( CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "Secondary(" +
	          serverReportInfo.getKey() + ") is idle! (" + value + ")" );
        }
        running = true;
        break;
    }

    return running;
  }

  /**
   *@description: retrieves the current size of the array
   *@param: none
   *@return: the current size of the array
   **/
  public final int sizeGet()
  {
	int size = 0;
	lock.acquireUninterruptibly();
    size = this.arrays.size();
    lock.release();
    
	return size;
  }

  /**
   *@description: getter for the array
   *@param: none
   *@return: the array object
   **/
  public final Set<arrayData> arraysGet()
  {
    // Clone the array objects.
    return new HashSet<arrayData>(arrays);
  }

  /**
   *@description: getter for the names of the jettyMessenger threads
   **/
  public final Collection<String> arraysCommGet()
  {
    return this.messenger.getThreadNames();
  }

  /**
   *@description: returns the primary member followed by the secondary members of the array
   *@param: none
   *@return: the primary member followed by the secondary members
   **/
  public final ArrayList<arrayData> arraysSortedGet()
  {
    ArrayList<arrayData> sorted = new ArrayList<arrayData>();

    sorted.add( primaryGet() );

	lock.acquireUninterruptibly();
    for ( arrayData data : this.arrays )
    {
      if ( data.isSecondary() )
      {
        // Only care about secondary servers.
        sorted.add( data );
      }
    }
    lock.release();

    return sorted;
  }
  
  /**
   *@description: getter for the local array member
   *@param: none
   *@return: the local array member
   **/
  public final arrayData localGet()
  {
    return this.local;
  }

  /**
   *@description: retrieves the correct array object based on the uniqueName
   *@param: String uniqueName - the unique name of the array object; ex. localhost:88
   *@return: the array object with the uniqueName specified
   **/
  public final arrayData arrayDataGet( String uniqueName )
  {
    arrayData data = null;

    int index = uniqueName.indexOf( ":" );
    if ( index != -1 )
    {
        data = arrayDataGet( uniqueName.substring( 0 , index ), IntParser.parse(7999, uniqueName.substring( index + 1 )));
    }
    else
    {
      data = arrayDataGet( uniqueName,  7999);
    }

    return data;
  }

  /**
   *@description: returns the array object from the hostname and port number
   *@param: String hostname - the name of the host(typically IP Address) and the port number
   *@return: the array object that matches the hostname and the port number as specified
   **/
  public final arrayData arrayDataGet( String hostname, int port )
  {
    arrayData data = null;

    lock.acquireUninterruptibly();

    for ( arrayData obj : this.arrays )
    {
      // Search for the array object that matches the current attributes
      if (( obj.serverGet().equals( hostname ) ||
            obj.serverIpGet().equals( hostname )) && obj.portGet() == port )
      {
        data = obj;
        break;
      }
    }

    lock.release();
	  return data;
  }

  /**
   *@description: Finds the local object inside the array
   *@details: Returns the member whose server or IP is one of the local addresses and whose port is the configured port
   *@param: List localAddresses
   *@return: arrayData - the local array object, or null
   **/
  private final arrayData localArrayDataGet( List localAddresses )
  {
    arrayData data = null;

    lock.acquireUninterruptibly();
    try
    {
      // Attempt to find a match
      for ( arrayData arrayData : this.arrays )
      {
	      // Matched on server(local address) and port(the incomming connection port)
	      if (( localAddresses.contains( arrayData.serverGet() ) ||
                  localAddresses.contains( arrayData.serverIpGet() )) &&
	           arrayData.portGet() == CfsData.cfsConfig.listenPortGet() )
	      {
	        data = arrayData;
	        break;
	      }
      }
    }
    finally
    {
    	lock.release();
    }

    return data;
  }

  /**
   *@description: the getter for the primary array object
   *@param: none
   *@return: the primary array object
   **/
  public final arrayData primaryGet()
  {
    arrayData data = null;
    lock.acquireUninterruptibly();

    for ( arrayData obj : this.arrays )
    {
      if ( obj.isPrimary())
      {
        data = obj;
        break;
      }
    }
    lock.release();
    return data;
  }

  /**
   *@description: returns the last primary member found in the array
   *@param: none
   *@return: the last primary member, or null
   **/
  private arrayData errorObjectGet()
  {
    arrayData data = null;

    for ( arrayData obj : this.arrays )
    {
      if ( obj.isPrimary())
      {
        data = obj;
      }
    }
    return data;
  }

  /**
   *@description: returns an xml object tag naming this class
   *@param: String delimiter - prefix for the tag
   *@return: the delimiter followed by the object tag
   **/
  public String toXmlScript( String delimiter )
  {
    return delimiter + "<object instance=\"" + this.getClass().getName() + "\" />";
  }
  
  /**
   *@description: sets up the configuration object necessary to work for just the array, like all others
   *@param: CfsData data
   *@return: none
   **/
  public final void init( CfsData data )
  {
    this.data = data;
    this.cfg = CfsData.cfsConfig;
  }

  /**
   *@description: getter for the array configuration object
   *@param: none
   *@return: the array configuration object
   **/
  public final CfsData dataGet()
  {
    return this.data;
  }

  /**
   *@description: getter for the configuration object
   *@param: none
   *@return: the configuration object
   **/
  public final cfsCfgMaster cfgGet()
  {
    return this.cfg;
  }

  /**
   *@description: checks to see whether your local server is the primary
   *@param: none
   *@return: boolean indicating primary or not
   **/
  public final boolean isPrimary()
  {
    return (local != null)? local.isPrimary() : true;
  }

  /**
   *@description: checks to see whether your local server is a secondary
   *@param: none
   *@return: boolean indicating secondary or not
   **/
  public final boolean isSecondary()
  {
      boolean result = false;
      if (local != null)
      {
          result = ((local.isPrimary() != true) ? true : false);
      }
      return result;
  }

  /**
   *@description: checks to see whether your local server is the only member of the array
   *@param: none
   *@return: boolean indicating only server in array or not
   **/
  public final boolean isSolitary()
  {
    return (sizeGet() <= 1 )? true : false;
  }

  /**
   *@description: checks whether this server is the primary of an array with secondary servers
   *@param: none
   *@return: boolean indicating has secondaries or not
   **/
  public final boolean hasSecondaries()
  {
    return (isSolitary()== true || isPrimary()==false)? false : true;
  }
}
//eof class
