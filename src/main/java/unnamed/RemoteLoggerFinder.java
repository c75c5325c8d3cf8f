/*
 * Searches for Cyfin Reporter remote loggers by sending a UDP probe to each nearby address and
 * keeping those whose reply identifies as Cyfin. performJob probes every address from
 * NetworkManager in turn with a 2000 ms timeout each, stores hits in two maps keyed by IP, and
 * sets the finished flag that isFrozen reports. findRemoteLogger is public and can probe a single
 * address on its own, returning an empty JSON object when nothing qualifying answers.
 */
package unnamed;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

import wc.utils.logging.logging;

public class  RemoteLoggerFinder  extends  AbstractJob 
{
    public final String jobName = "jobQueueDataApRemoteLoggerFinder";

    private Map<String, String>  discoveredLoggers = null;
    private Map<String, JSONObject>  discoveredLoggerObjects = null;
    private boolean  finished = false;
    
    public  RemoteLoggerFinder()
    {
        super( JobDefaults.getRemoteLoggersSearchType(), 1 );

        this.discoveredLoggers = new TreeMap<String, String>();
        this.discoveredLoggerObjects = new TreeMap<String, JSONObject>();
        
        setDescription( JobDefaults.getCyfinRemoteLoggersSearchType() );
    }

    public boolean performJob()
    {
        final String methodName = "performJob";

        this.finished = false;
        
        for( String nearIP : NetworkManager.getInstance().getAllIpsNear() ) 
        {
            JSONObject remoteLoggerObj = findRemoteLogger( nearIP, 2000 );
            // An empty object stands for no answer, a timeout or a reply that failed the checks,
            // so only qualifying addresses are recorded.
            if( remoteLoggerObj.length() > 0 )
            {
                discoveredLoggers.put( nearIP, remoteLoggerObj.toString() );
                discoveredLoggerObjects.put( nearIP, remoteLoggerObj );
            }
        }

        this.finished = true;

        setResultStatus( true );
        setResultDescription( "Successfully completed search for Cyfin Reporter's setup as Remote Loggers for CyBlock Appliance." );

        return( true );
    }
    
    public JSONObject  findRemoteLogger( String ipToSearch, int timeoutMs ) 
    {
        final String methodName = "find";
        
        byte[] sendText = "discwave".getBytes();
        DatagramPacket sendIntro = null;

        byte[] receive = null; 
        DatagramPacket receivePacket = null;
        String receiveIp = null;
        String receiveText = null;
        
        DatagramSocket gaiisocket = null;
        
        final int gaiIntroductionPort = 7980;
        final int gaiMyPort = 7982;

        JSONObject defaultReturn = new JSONObject();

        try
        {
            // send an intro packet to the other system
            sendIntro = new DatagramPacket( sendText, sendText.length, new InetSocketAddress( ipToSearch, gaiIntroductionPort ) );

            // Binds fixed local port 7982 for both sending and receiving, so the reply must arrive
            // at that port; a fresh socket is opened per probe and closed in finally.
            gaiisocket = new DatagramSocket( gaiMyPort );
            gaiisocket.setSoTimeout( timeoutMs );
            
            gaiisocket.send( sendIntro );
            if( logging.getInstance().pminReady() )
            {
                logging.getInstance().pmin( this.jobName, methodName,
                                                                                                            "sending to(" +
                                                                                                            sendIntro.getAddress().getHostAddress() + "/" + gaiMyPort +
                                                                                                            ") sent (" + new String( sendIntro.getData() ) + ")" );
            }

            receive = new byte[1024];
            receivePacket = new DatagramPacket( receive, receive.length );
            // Blocks for one datagram for at most timeoutMs; a timeout lands in the empty catch
            // below and the empty object is returned.
            gaiisocket.receive( receivePacket );

            // Process the response
            String serverResponse = new String( receivePacket.getData() );

            if( serverResponse != null )
            {
                // The recorded address is the one probed, not the source of the received packet.
                receiveIp = ipToSearch; 
                // The whole 1024-byte buffer was decoded, so the token can carry zero padding past
                // the received bytes, which the next step trims.
                receiveText = StringUtils.getTokenAt( serverResponse, "|", 2 );
                // Cuts the token at that first zero byte, if the token holds one.
                if( receiveText.indexOf(0) >= 0 )
                {
                    receiveText = receiveText.substring( 0, receiveText.indexOf(0) );
                }

                // Reverse lookup of the probed address; InetAddress returns the address text
                // itself when no name resolves.
                String receiveHostName = InetAddress.getByName( ipToSearch ).getHostName();
                
                if( logging.getInstance().pminReady() )
                {
                    logging.getInstance().pmin( this.jobName, methodName,
                                                                                                                "received from(" + sendIntro.getAddress().getHostAddress() + "/" + gaiMyPort +
                                                                                                                ") received(" + receiveIp + "|" + receiveText + ")" );
                }
                
                // Accepts only replies whose version text starts with Cyfin, and rejects the two
                // listed addresses by exact string match.
                if( ! receiveIp.equals("127.0.0.1") && ! receiveIp.equals("10.10.10.255") && receiveText.startsWith("Cyfin") )
                {
                    putOptionalValue( defaultReturn, "ipaddress", receiveIp );
                    putOptionalValue( defaultReturn, "hostname", receiveHostName );
                    putOptionalValue( defaultReturn, "version", receiveText );
                }
            }

            gaiisocket.close();
        }
        catch( SocketTimeoutException te )
        {
        }
        catch( Exception e )
        {
            if (logging.getInstance().perrReady()) logging.getInstance().perr( this.jobName, methodName, "Exception:ip(" + ipToSearch + ")" );
            if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace( this.jobName, methodName, e );
        }
        finally
        {
            if( gaiisocket != null )
            {
                gaiisocket.close();
            }
        }

        return( defaultReturn );
    }
    
    /**
     * putOpt stores nothing when the value is null, so a missing field is simply absent; any
     * exception from JSONObject is swallowed and reported as false.
     */
    private boolean  putOptionalValue( JSONObject jsonObj, String propertyKey, Object propertyValue )
    {
        boolean  successful = true;
        
        try
        {
            jsonObj.putOpt( propertyKey, propertyValue );
        }
        catch( Exception e )
        {
            successful = false;
        }
        
        return( successful );
    }
    
    public final Map<String, String>  getDiscoveredLoggers()
    {
        return( this.discoveredLoggers );
    }

    public final Map<String, JSONObject>  getDiscoveredLoggerObjects()
    {
        return( this.discoveredLoggerObjects );
    }
    
    /**
     * False from the start of a performJob run until it completes, true afterwards; also false
     * before the first run.
     */
    @Override
    public final boolean  isFrozen()
    {
        return( this.finished );
    }
}
