/*
 * Loads protocol definitions from protocols.xml through ProtocolReader into a list and builds four
 * hash maps from it that answer which protocol owns a tcp port, a udp port, a byte signature or an
 * application name. getInstance creates the single instance and loads it on first call;
 * loadConfiguration replaces the list and rebuilds the maps. The add, remove, replace and clear
 * methods change only the list, so lookups keep the state of the last load, while toXml, getBytes
 * and saveConfiguration reflect the edited list. Saving writes to the same file loading reads, so
 * a save followed by loadConfiguration brings the maps in line.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wc.utils.ap.apPortData;
import wc.utils.ap.apProgramData;
import wc.utils.ap.apProtocolData;
import wc.utils.ap.apSignatureData;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;

/**
 * A singleton class that manages all known protocol definitions. It holds the
 * list of protocol definitions along with quick lookup containers for tcp ports,
 * udp ports, signatures and application names.
 */
public final class ProtocolManager
{
    // the log name
    private static final String PROTOCOL_MANAGER_NAME                 = "apProtocolManager";
    // the location and name of the protocols.xml file containing protocol
    // definitions
    private static final String protocolsFilePath = utilProductPaths.createDbPath( "protocols.xml" );

    // the only protocol manager instance available
    private static ProtocolManager instance = null;

    // container for all protocol definitions
    private List<apProtocolData> protocols = null;
    
    // containers used for quick lookups
    private HashMap<Integer,   String>  tcpPorts;
    /**
     * Holds every port entry whose tcp flag is false; each port entry goes to either this map or
     * the tcp one, never both.
     */
    private HashMap<Integer,   String>  udpPorts;
    /**
     * Keyed by apSignatureData itself, so whether two definitions collide depends on that class's
     * equals and hashCode.
     */
    private HashMap<apSignatureData, String>  signatures;
    // application names used for quick lookups
    private HashMap<String, String>  applicationNames;

    // method should be used to get protocol manager instance
    public static ProtocolManager getInstance()
    {
        final String methodName = "getInstance";

        // Built lazily: the first call constructs and loads the definitions, and later calls
        // return the same object without reloading.
        if( instance == null )
        {
            instance = new ProtocolManager();

            // load up the protocol definitions
            instance.loadConfiguration();
        }

        return instance;
    }

    // instances are obtained through getInstance
    private ProtocolManager()
    {
        // The lookup maps stay null until loadConfiguration runs; getInstance calls it right after
        // construction.
        protocols = new ArrayList<apProtocolData>();
    }

    /**
     * Dumps the four lookup maps rather than the protocol list, so it shows what lookups will
     * actually answer; it needs the maps built by a prior load.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer( "\n" );
        sb.append( "----- begin of quick lookup protocol definitions --------\n" );
        sb.append( "protocol manager status(" ).append( isStatusOk() ? "Ok" : "Error" ).append( ")\n" );
        sb.append( "portsTcp:size(" ).append( tcpPorts.size() ).append( ")\n" );
        for( Map.Entry<Integer, String> entry : tcpPorts.entrySet() )
        {
            Integer port = entry.getKey();
            String protocolName = entry.getValue();

            sb.append( "\tname(" ).append( protocolName ).append( ")," );
            sb.append( "port(" ).append( port ).append( ")\n" );
        }
        sb.append( "portsUdp:size(" ).append( udpPorts.size() ).append( ")\n" );
        for( Map.Entry<Integer, String> entry : udpPorts.entrySet() )
        {
            Integer port = entry.getKey();
            String protocolName = entry.getValue();

            sb.append( "\tname(" ).append( protocolName ).append( ")," );
            sb.append( "port(" ).append( port ).append( ")\n" );
        }
        sb.append( "signatures:size(" ).append( signatures.size() ).append( ")\n" );
        for( Map.Entry<apSignatureData, String> entry : signatures.entrySet() )
        {
            apSignatureData sig = entry.getKey();
            String protocolName = entry.getValue();

            sb.append( "\tname(" ).append( protocolName ).append( ")," );
            sb.append( "signature(" ).append( sig.toString() ).append( ")\n" );
        }
        sb.append( "applicationNames:size(" ).append( applicationNames.size() ).append( ")\n" );
        for( Map.Entry<String, String> entry : applicationNames.entrySet() )
        {
            String appName = entry.getKey();
            String protocolName = entry.getValue();

            sb.append( "\tname(" ).append( protocolName ).append( ")," );
            sb.append( "application name(" ).append( appName.toString() ).append( ")\n" );
        }
        sb.append( "----- end of quick lookup protocol definitions --------\n" );
        
        return( sb.toString() );
    }

    /**
     * Wraps each protocol's own XML in a new element naming apProtocolData inside a single TOP
     * root; this is the text saveConfiguration writes to disk.
     */
    public String toXml()
    {
        final String methodName = "toXml";

        StringBuffer sb = new StringBuffer();
        sb.append( "<TOP>\n" );
        for( apProtocolData protocol : protocols )
        {
            sb.append( "<new class=\"wc.utils.ap.apProtocolData\">\n" );
            sb.append( protocol.toXml() );
            sb.append( "</new>\n" );
        }
        sb.append( "</TOP>\n" );
    
        return( sb.toString() );
    }

    // returns byte representation of this object
    public byte[] getBytes()
    {
        final String methodName = "getBytes";
        
        int length = 0;
        ArrayList<byte[]>  chunks = new ArrayList<byte[]>();

        // Reserves two bytes for the protocol count header that precedes the concatenated
        // per-protocol chunks.
        length += 2;
        for( apProtocolData protocol : protocols )
        {
            byte[]  chunk = protocol.getBytes();
            length += chunk.length;
            chunks.add( chunk );
        }

        int offset = 0;
        byte[] result = new byte[length];

        // The count is written big-endian in two bytes, keeping only its low 16 bits; e.g. 300
        // protocols give 0x01 0x2C, followed by each chunk in list order.
        result[offset++] = (byte)((chunks.size() >> 8) & 0xff);
        result[offset++] = (byte)((chunks.size()) & 0xff);

        for( byte[] chunk : chunks )
        {
            System.arraycopy( chunk, 0, result, offset, chunk.length );
            offset += chunk.length;
        }
        
        return( result );
    }

    public void  loadConfiguration()
    {
        final String methodName = "getConfiguration";

        // Starts from a fresh list, so any unsaved add, remove or replace edits are discarded
        // before the file is read again.
        protocols = new ArrayList<apProtocolData>();
        
        ProtocolReader  protocolReader = new ProtocolReader( protocolsFilePath );
        protocolReader.parseData();
        protocols.addAll( protocolReader.getProtocols() );
        
        setupForQuickLookups();
    }

    // method used to setup the internal quick lookup containers
    private void setupForQuickLookups()
    {
        final String methodName = "setupForQuickLookups";

        ////////////////////////////////////////////////////////////
        // process the tcpPorts
        ////////////////////////////////////////////////////////////
        boolean  portConflicts = false;      
        // Maps are recreated rather than cleared, so entries from a previous load never linger.
        tcpPorts = new HashMap<Integer, String>();
        udpPorts = new HashMap<Integer, String>();
        for( apProtocolData protocol : protocols )
        {
            for( apPortData port : protocol.portsGet() )
            {
                // Ports not flagged tcp fall to the else branch and are filed as udp.
                if( port.tcpGet() )
                { // add to tcp list
                    // First definition wins: e.g. if protocols A then B both list tcp port 80,
                    // port 80 maps to A, and B's claim is logged and dropped.
                    if( tcpPorts.containsKey( port.portGet() ) == false )
                    {
                        tcpPorts.put( port.portGet(), protocol.nameGet() );
                    }
                    else
                    {
                        // report the details of the port conflict
                        if (logging.getInstance().perrReady())
                            logging.getInstance().perr( PROTOCOL_MANAGER_NAME, methodName, "attempting to add \"" + protocol.nameGet() + "\" with tcp port \"" + port.portGet() + "\"" );
                        if (logging.getInstance().perrReady())
                            logging.getInstance().perr( PROTOCOL_MANAGER_NAME, methodName, "when tcp port \"" + port.portGet() + "\" already defined for \"" + tcpPorts.get(port.portGet()) + "\"" );
                        // Only flagged here; one system error is raised after the loop no matter
                        // how many conflicts were found.
                        portConflicts = true;                     
                    }
                }
                else
                {// add to udp list
                    if( udpPorts.containsKey( port.portGet() ) == false )
                    {
                        udpPorts.put( port.portGet(), protocol.nameGet() );
                    }
                    else
                    {
                        // report the details of the port conflict
                        if (logging.getInstance().perrReady())
                            logging.getInstance().perr( PROTOCOL_MANAGER_NAME, methodName, "attempting to add \"" + protocol.nameGet() + "\" with udp port \"" + port.portGet() + "\"" );
                        if (logging.getInstance().perrReady())
                            logging.getInstance().perr( PROTOCOL_MANAGER_NAME, methodName, "when udp port \"" + port.portGet() + "\" already defined for \"" + udpPorts.get(port.portGet()) + "\"" );
                        portConflicts = true; 
                    }
                }
            }
        }
        if( portConflicts == true )
        {// notify the administrator about port conflicts among the protocol definitions
            loggingEvent.systemError( "there are port conflicts with the protocol definitions" );
        }

        ////////////////////////////////////////////////////////////
        // process the signatures
        ////////////////////////////////////////////////////////////
        boolean  signatureConflicts = false;
        signatures = new HashMap<apSignatureData, String>();
        for( apProtocolData protocol : protocols )
        {
            for( apSignatureData signature : protocol.signaturesGet() )
            {
                // Same first-in-list-order rule as the ports, with duplicates detected through the
                // map's equality on apSignatureData.
                if( signatures.containsKey( signature ) == false )
                {// add to signatures
                    signatures.put( signature, protocol.nameGet() );
                }
                else
                {// report the details of the signature conflict
                    if (logging.getInstance().perrReady())
                        logging.getInstance().perr( PROTOCOL_MANAGER_NAME, methodName, "attempting to add \"" + protocol.nameGet() + "\" with signature \"" + signature.toString() + "\"" );
                    if (logging.getInstance().perrReady())
                        logging.getInstance().perr( PROTOCOL_MANAGER_NAME, methodName, "when signature \"" + signature.toString() + "\" already defined for \"" + signatures.get( signature ) + "\"" );
                    signatureConflicts = true;
                }
            }
        }
        if( signatureConflicts == true )
        {// notify the administrator about signature conflicts among the protocol definitions
            loggingEvent.systemError( "there are signature conflicts with the protocol definitions" );
        }

        ////////////////////////////////////////////////////////////
        // process the application names
        ////////////////////////////////////////////////////////////
        boolean  applicationNameConflicts = false;
        applicationNames = new HashMap<String, String>();
        for( apProtocolData protocol : protocols )
        {
            for( apProgramData program : protocol.programsGet() )
            {
                // Names are compared case-sensitively as String keys, so two names differing only
                // in case are both stored.
                if( applicationNames.containsKey( program.nameGet() ) == false )
                { // add to applicationNames
                    applicationNames.put( program.nameGet(), protocol.nameGet() );
                }
                else
                {// report the details of the application name conflict
                    if (logging.getInstance().perrReady())
                        logging.getInstance().perr( PROTOCOL_MANAGER_NAME, methodName, "attempting to add \"" + protocol.nameGet() + "\" with application name \"" + program.nameGet() + "\"" );
                    if (logging.getInstance().perrReady())
                        logging.getInstance().perr( PROTOCOL_MANAGER_NAME, methodName, "when application name \"" + program.nameGet() + "\" already defined for \"" + applicationNames.get( program.nameGet() ) + "\"" );

                    applicationNameConflicts = true;
                }
            }
        }
        if( applicationNameConflicts == true )
        {// notify the administrator about application name conflicts among the protocol definitions
            loggingEvent.systemError( "there are application name conflicts with the protocol definitions" );
        }
    }

    // used to verify the quick lookup containers have been populated;
    // otherwise the protocol definitions failed to load
    public boolean isStatusOk()
    {
        // True only when all four maps hold at least one entry, so a definition set with, say, no
        // udp ports at all reports Error even if everything else loaded.
        return( ((tcpPorts.isEmpty() == false) &&
                 (udpPorts.isEmpty() == false) &&
                 (signatures.isEmpty() == false) &&
                 (applicationNames.isEmpty() == false)) );
    }

    public void saveConfiguration()
    {
        final String methodName = "putConfiguration";

        try
        {
            // Overwrites the same file loadConfiguration reads; a file that cannot be opened
            // surfaces as the IOException caught below.
            File newFile = new File( protocolsFilePath );
            FileOutputStream fs = new FileOutputStream( newFile );
            PrintWriter writer = new PrintWriter( fs, true );
            writer.println( toXml() );
            writer.close();
            // PrintWriter swallows write errors, so checking its error flag after close is the
            // only way a failed write is detected here.
            if( writer.checkError() && logging.getInstance().perrReady() )
                logging.getInstance().perr( PROTOCOL_MANAGER_NAME, methodName, "error writing \"" + protocolsFilePath + "\"" );
        }
        catch( IOException exe )
        {
            if (logging.getInstance().perrReady())
                logging.getInstance().perrStackTrace( PROTOCOL_MANAGER_NAME, methodName, exe );
        }
    }

    public apProtocolData getProtocolByName( String protocolName )
    {
        final String methodName = "getProtocolByName";

        apProtocolData protocol = null;

        // Linear scan returning the first protocol whose name equals the argument exactly; null
        // when none match, including when the argument is null.
        for( apProtocolData protocolData : protocols )
        {
            if( protocolData.nameGet().equals( protocolName ) )
            {// desired protocol found
                protocol = protocolData;
                break;
            }
        }

        return( protocol );
    }

    public apProtocolData getProtocolByUid( int uid )
    {
        for( apProtocolData protocolData : protocols )
        {
            // Returns the first match in list order, or null when no protocol carries this uid.
            if( protocolData.uidGet() == uid )
            {// desired protocol found
                return( protocolData );
            }
        }

        return( null );
    }

    public void replaceProtocol( String originalName, apProtocolData newProtocol )
    {
        // Removes the first protocol with the old name and appends the new one at the end, so its
        // list position changes and the lookup maps are not rebuilt.
        protocols.remove( getProtocolByName( originalName ) );
        protocols.add( newProtocol );
    }

    public String getTcpProtocolName( int port )
    {
        // Null both when the maps have not been built and when no protocol claims the port; the
        // int is boxed to look up the Integer key.
        return( (tcpPorts != null ? tcpPorts.get( port ) : null) );
    }

    public String getUdpProtocolName( int port )
    {
        return( (udpPorts != null ? udpPorts.get( port ) : null) );
    }

    // method used to match a signature against the known signatures
    public String matchSignature( byte[] buffer )
    {
        String protocolName = null;

        try
        {
            // for each known signature
            for( Map.Entry<apSignatureData, String> signatureEntry : signatures.entrySet() )
            {
                apSignatureData signature = signatureEntry.getKey();
                // An empty buffer never matches, so the result stays null.
                if( buffer.length > 0 )
                {
                    // The signature must fit inside the buffer starting at its offset; e.g. offset
                    // 4 with 3 signature bytes needs a buffer of at least 7 bytes.
                    if( (signature.offsetGet() + signature.signatureGet().length) <= buffer.length )
                    {// the signature to match is not longer than the buffer used for matching
                        boolean isMatching = true;
                        // x walks the signature bytes and y the buffer from the offset; the first
                        // differing byte rejects this signature.
                        for( int x = 0, y = signature.offsetGet(); x < signature.signatureGet().length; x++, y++ )
                        {
                            if( buffer[y] != (signature.signatureGet())[x] )
                            {
                                isMatching = false;
                                break;
                            }
                        }

                        if( isMatching == true )
                        {// desired signature found
                            protocolName = signatureEntry.getValue();
                            // Stops at the first match in HashMap iteration order, which is
                            // unspecified, so when several signatures fit the same buffer the one
                            // returned does not follow list order.
                            break;
                        }
                    }
                }
            }
        }
        catch( Exception exe )
        {
            // Any exception is printed to standard error and the method returns whatever was found
            // before it, normally null.
            exe.printStackTrace( System.err );
        }

        return( protocolName );
    }

    public String getApplicationProtocolName( String applicationName )
    {
        // Same null rules as the port lookups: unbuilt map or unknown name both give null.
        return( (applicationNames != null ? applicationNames.get( applicationName ) : null) );
    }

    public void addProtocol( apProtocolData protocolData )
    {
        protocols.add( protocolData );
    }

    public void removeProtocol( apProtocolData protocolData )
    {
        protocols.remove( protocolData );
    }

    public void clearProtocols()
    {
        protocols.clear();
    }

    // method used to get read-only view of all known protocols
    public List<apProtocolData> getProtocols()
    {
        // Callers cannot modify through this view, but it wraps the live list and so reflects
        // later add, remove and clear calls.
        return( Collections.unmodifiableList( protocols ) );
    }
}
