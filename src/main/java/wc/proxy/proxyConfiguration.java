package wc.proxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

import unnamed.ConfigReader;

import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

/** This class manages the storage and retrieval of configuration parameters for the <code>proxy</code> package
 *  */
public class proxyConfiguration extends Observable {

    // proxyConfiguration.java [wc.proxy]

    // Class name for logging.
    private static final String CURRENT_CLASS_NAME = "proxyConfiguration";

    // Required configuration file.
    private static final String CONFIG_FILE = "proxy.cfg";

    // Current state in how data is loaded from conf file.
    private static final int STATE_NOT_LOADED = 0;
    /**
     * Only STATE_NOT_LOADED triggers the lazy load in getParameter and toString. After STATE_ERROR
     * neither of them retries; only configFileSet loads again.
     */
    private static final int STATE_LOADED = 1;
    private static final int STATE_ERROR = -1;

    // Default value for keep alive connection limit
    public static final String DEFAULT_KEEP_ALIVE_CONNECTION_LIMIT = "35000";

    // Default value for connection limit
    public static final String DEFAULT_CONNECTION_LIMIT = "55000";

    // Name of the location of the configuration file being used.
    private String configFile = null;

    // List of configuration parameters and there associated (string) values.
    private Map<String, String> configs = null;

    // Current status in how file is read in from the conf file.
    private int state = STATE_NOT_LOADED;

    // List of old keywords that we should clean up config file of.
    private static final HashSet<String> DEPRECATED_KEYWORDS; 
    // Fill the list of deprecated keywords.
    static {
        // Every load() removes these names from the map and then saves the file again.
        DEPRECATED_KEYWORDS = new HashSet<String>();
        DEPRECATED_KEYWORDS.add("username_cache_timer");
        DEPRECATED_KEYWORDS.add("username_cache_idletimeoutonly");
    };

    /**
     * Defines singular instance of this class
     */
    private static proxyConfiguration instance;

    // Ensure that the static instance is only instantiated once
    static {
        // Creating the instance does not read the file. Loading waits for the first getParameter,
        // toString or configFileSet.
        instance = new proxyConfiguration();
    }
    
    /** Default constructor.
     * Create a new proxyConfiguration instance.
     */
    private proxyConfiguration() {
        // Default to not loaded for now.
        state= STATE_NOT_LOADED;

        // Choose the default conf file.
        configFile = utilProductPaths.createDbPath(
            CONFIG_FILE);

        // Create the master parameter list.
        configs = new HashMap< String, String >();

    } /* constructor */

    /**
     * Gets singular instance of this class
     *
     * @return singular instance of this class
     */
    public static proxyConfiguration getInstance() {
        return instance;
    }

    /** Load the current configuration file.
     * Read in the configuration parameters from the File that was specified.
     * @return TRUE if load was successful.
     */
    private boolean load() {
        final String methodName = "load";
        final boolean result;
        ConfigReader stateManager;
        Iterator iter;
        String keywordCheck;
        boolean deleteEntry= false;

        // Flush any old configuration list.
        ( configs ).clear();

        // Create the configuration file reader
        stateManager= new ConfigReader( configFile, configs );

        // Read in all the configuration parameters.
        result= stateManager.load();

        // Clean up any deprecated keywords.
        iter= DEPRECATED_KEYWORDS.iterator();
        // Deprecated keywords are stripped whether or not the read succeeded, but the file is
        // rewritten only when it succeeded.
        while ( iter.hasNext() ) {
            
            keywordCheck= (String) iter.next();
            
            // Was this one present?
            if ( configs.remove( keywordCheck ) != null ) {
                // Yes, remove it.
                deleteEntry= true;
                
                if ( logging.getInstance().pproxyReady() ) {
                    logging.getInstance().pproxy( CURRENT_CLASS_NAME, methodName,
                        "Removing old config entry of: " +  keywordCheck );
                }
            }
        }

        if ( result ) {
            // State cleaned up?
            if ( deleteEntry ) {
                // Yes, save this change now.
                if ( logging.getInstance().pproxyReady() ) {
                    logging.getInstance().pproxy( CURRENT_CLASS_NAME, methodName,
                        "Flush cleaned up config file." );
                }
                
                // The file is rewritten in the toXml format. A failed write is not checked here,
                // and the state still becomes STATE_LOADED.
                toDisk();
            }
            
            if ( logging.getInstance().pproxyReady() ) {
                logging.getInstance().pproxy( CURRENT_CLASS_NAME, methodName,
                    "Configuration parameters for (" + configFile + ") loaded OK!" );
            }
            state= STATE_LOADED;
            
        } else {
            if ( logging.getInstance().pproxyReady() ) {
                logging.getInstance().perr( CURRENT_CLASS_NAME, methodName,
                    "ERROR: FAILED to load configuration parameters for " +
                    "(" + configFile + ")!" );
            }
            state= STATE_ERROR;
        }

        return( result );
        
    } /* load() */

    // Install the file location to parse,
    /** Set location of configuration file to be used.
     * @param configFile Name and location of configuration file.
     * @return TRUE if load was successful.
     */
    public boolean configFileSet( String configFile ) {
        boolean result= false;
        
        // The path is assigned before the null check, so a null also leaves toDisk with no target;
        // toDisk then logs a warning and returns false.
        this.configFile= configFile;
        if ( this.configFile == null ) {
            state= STATE_ERROR;
            
        } else {
            // Reloading replaces every in-memory parameter, including values set but not yet
            // written by toDisk.
            result= load();
        }
        
        return ( result );
        
    } /* configFileSet() */

    /** Get a configuration parameter.
     * @param paramName Name of parameter to retrieve.
     * @return String representation of parameter value, or null if parameter does not exist.
     */
    public String getParameter( String paramName ) {
        return ( getParameter( paramName, null ) );
        
    } /* getParameter() */

    /** Get a configuration parameter.
     * @param paramName Name of parameter to retrieve.
     * @return String representation of parameter value, or <expr>equivStr</expr> if parameter does not exist.
     */
    public String getParameter( String paramName, String equivStr ) {
        String result= null;

        // Load file contents.
        if ( state == STATE_NOT_LOADED ) {
            // Load the default config file.
            load();
        }

        // Look up the value of the requested parameter.
        if ( paramName != null ) {
            // Try to retrieve the associated value of the specified item.
            result= ( configs ).get( paramName );
        }

        // If nothing was found, default to the equivalent value specified.
        if ( result == null ) {
            // With getParameter("keepalive_timeout", "120000") and no such key, the result is
            // "120000". A null paramName also yields the default.
            result= equivStr;
        }

        return( result );
        
    } /* getParameter() */

    /** Set a configuration parameter.
     * @param paramName Name of parameter to store.
     * @param paramVal String representation of parameter value to store.
     */
    public void setParameter( String paramName, String paramVal ) {

        // A null name is ignored and observers are not notified. If the state is still
        // STATE_NOT_LOADED, the file is loaded first so the set value is kept alongside it.
        if ( paramName != null ) {
            if ( state == STATE_NOT_LOADED ) {
                // Load the default config file.
                load();
            }

            // A null or "null" value clears this item.
            if ( ( paramVal == null ) || paramVal.equals( "null") ) {
                // Remove this parameter from the table.
                ( configs ).remove( paramName );

            } else {
                // Set this parameter into the table.
                ( configs ).put( paramName, paramVal );
            }

            // notify observing objects that a parameter has been updated
            setChanged();
            // setChanged must come first, or notifyObservers does nothing. Observers get the
            // parameter name, for removals and unchanged values alike.
            notifyObservers( paramName );
        }
        
    } /* setParameter() */

    /** Create an XML formatted representation of configuration parameters.
     * @return String representation of this object.
     */
    public String toXml() {
        final StringBuilder result;
        final Iterator opts;
        Map.Entry entry;

        result= new StringBuilder();

        // Create an XML representation of the parameter table.
        ( result ).append( "<TOP>\n" );

        // Scan the entire set of parameters, and write them to the output.
        opts= ( configs ).entrySet().iterator();
        // Entries come out in HashMap iteration order, so the file's line order is unspecified. No
        // load happens here, so an unloaded instance yields an empty TOP element.
        while( opts.hasNext() ) {
            // Write out this option.
            entry= ( Map.Entry ) opts.next();

            // Write out this option.
            ( result ).append( "\t<param keyword=\"" ).append( escapeAttribute( ( String ) entry.getKey() ) );
            ( result ).append( "\" value=\"" ).append( escapeAttribute( ( String ) entry.getValue() ) ).append( "\" />\n" );

        }

        ( result ).append( "</TOP>" );

        // For {a=1} the result is "<TOP>\n\t<param keyword=\"a\" value=\"1\" />\n</TOP>".
        return( result.toString() );
        
    } /* toXml() */

    /** The text as an XML attribute value: markup, quotes and line breaks escaped, so it reads back unchanged. */
    private static String escapeAttribute( String text ) {
        return( text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" )
                .replace( "\r", "&#13;" ).replace( "\n", "&#10;" ).replace( "\t", "&#9;" ) );
    }

    /** Commit the current set of parameters to disk.
     * @return TRUE is file was successfully saved.
     */
    public boolean toDisk() {
        final String methodName = "toDisk";

        // Current result of the save operation.
        boolean result= false;

        // Current file we are writing to.
        File newFile;

        // Current handles to file we're dumping info to.
        FileOutputStream outStream= null;
        PrintWriter outPrintWriter;

        if ( configFile == null ) {
            // We have no filename to write to?!?
            if ( logging.getInstance().pminReady() ) {
                logging.getInstance().pmin( CURRENT_CLASS_NAME, methodName,
                    "WARNING: No filename specified for storing proxy " +
                    "configuration." );
            }

        } else {
            // Create a file writer that corresponds to the file we're
            //  suppose to be saved to.
            try {

                // Create the file.
                newFile= new File( configFile );

                // Opening the stream truncates any existing file. PrintWriter reports no write
                // errors by exception, so this catch sees only failures to open.
                outStream= new FileOutputStream( newFile );
                // Autoflush does not apply to print(); the text reaches the file when close()
                // flushes it.
                outPrintWriter= new PrintWriter( outStream, true );

                // Write the XML content to the output file.
                outPrintWriter.print( toXml() );

                // Terminate the output stream.
                outPrintWriter.close();

                if ( logging.getInstance().pminReady() ) {
                    logging.getInstance().pmin( CURRENT_CLASS_NAME, methodName,
                        "Updated (" + configFile + ")!" );
                }

                // Success!
                result= true;

            } catch ( IOException ioEx ) {
                if ( logging.getInstance().pproxyReady() ) {
                    logging.getInstance().perr( CURRENT_CLASS_NAME, methodName,
                        "ERROR: Unable to write to file(" + configFile + ")." +
                        "(" + ioEx + ")" );
                    logging.getInstance().perrStackTrace( CURRENT_CLASS_NAME, methodName, ioEx );
                }
            }
        }

        return( result );
        
    } /* toDisk() */

    /** Provide a text representation of the configuration parameters.
     * @return String representation of this object.
     */
    @Override
    public String toString() {
        final StringBuffer buff;
        final Iterator opts;
        Map.Entry entry;

        buff= new StringBuffer();

        // This read can trigger load(), which clears the map and may rewrite the file. Printing an
        // unloaded instance therefore shows the stored file contents.
        if ( state == STATE_NOT_LOADED ) {
            // Load the default config file.
            load();
        }

        ( buff ).append( "-----------------------------------------------------------" );

        ( buff ).append( "\nConfiguration File: " ).append( configFile ).append( ":\n" );

        // When there are no parameters, the output has the marker line instead of entries.
        if ( ( configs ).isEmpty() ) {
            ( buff ).append( "\t<EMPTY>" );

        } else {
            opts= ( configs ).entrySet().iterator();
            while( opts.hasNext() ) {
                // Add this option to the buffer.
                entry= ( Map.Entry ) opts.next();
                ( buff ).append( "\t" ).append(( String ) entry.getKey() ).append( "=" );
                ( buff ).append(( String ) entry.getValue() ).append( "\n" );
            }
        }


        ( buff ).append( "-----------------------------------------------------------" );

        return ( buff.toString() );

    } /* toString() */

    /** Generate an XML tag representation of this object.
     * @param tabPrefix Prefix string to prepend onto all XML generated lines.
     * @return String containing XML tag format of this object.
     */
    public String toXmlScript( String tabPrefix ) {
        final String XML_APPLY = "<object instance=\"";
        final String XML_APPLY_END= "\" />";

        // With tabPrefix "\t" this gives "\t<object instance=\"wc.proxy.proxyConfiguration\" />".
        return( tabPrefix + XML_APPLY + this.getClass().getName() + XML_APPLY_END );

    } /* toXmlScript() */

}
