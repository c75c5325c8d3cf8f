/*
 * Holds one in-memory model of the host's network setup, loaded from interface, route, network and
 * resolver files and rewritten by setup methods that replace the lan, wan and bridge device
 * objects. readBaseline must run before toXml, the setup methods or getDeviceFromIp, since they
 * use the parsed net, lan, wan and helper objects without checking for null. Interface alias files
 * are derived from NAT entries: getDeviceFromIp creates numbered alias devices in the shared
 * devices list, and resetVirutalDevices deletes old alias files and writes new ones. Mapped CIFS
 * drives are kept as one marked block at the end of /etc/fstab, appended and mounted together and
 * removed by cutting the file at the marker.
 */
package wc.utils.network;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import unnamed.NetworkException;
import unnamed.HostsConfiguration;
import unnamed.NatConfiguration;
import unnamed.IntParser;

import wc.utils.logging.logging;

/**
 * Each file path field starts at its public constant, can be changed through its setter, and is
 * written out by toXml so that a saved setup keeps its chosen locations.
 */
final public class networkSystem
{
private static final String CURRENT_CLASS_NAME  = networkSystem.class.getSimpleName();

	public static final String LAN_FILE = "/etc/sysconfig/network-scripts/ifcfg-eth0";
	public static final String WAN_FILE = "/etc/sysconfig/network-scripts/ifcfg-eth1";
	public static final String BRIDGE_FILE = "/etc/sysconfig/network-scripts/ifcfg-br0";
	public static final String LAN_STATIC_ROUTE_FILE = "/etc/sysconfig/network-scripts/route-eth0";
	public static final String WAN_STATIC_ROUTE_FILE = "/etc/sysconfig/network-scripts/route-eth1";
	public static final String BRIDGE_STATIC_ROUTE_FILE = "/etc/sysconfig/network-scripts/route-br0";
	public static final String NAT_FILE_BASE = "/etc/sysconfig/network-scripts/ifcfg-";
	public static final String NETWORK_FILE = "/etc/sysconfig/network";
	public static final String DHCP_FILE = "/etc/dhcpd.conf";
	public static final String HWCONF_FILE = "/etc/sysconfig/hwconf";
	public static final String DNS_FILE = "/etc/resolv.conf";
	public static final String HOSTS_FILE = "/etc/hosts";

	/**
	 * Instance copies of the path constants; readBaseline, getDeviceDescription and the alias
	 * logic read these, never the constants, so setters take effect.
	 */
	private String lanFile = LAN_FILE;
	private String wanFile = WAN_FILE;
	private String bridgeFile = BRIDGE_FILE;
	private String lanStaticRouteFile = LAN_STATIC_ROUTE_FILE;
	private String wanStaticRouteFile = WAN_STATIC_ROUTE_FILE;
	private String bridgeStaticRouteFile = BRIDGE_STATIC_ROUTE_FILE;
	private String natFileBase = NAT_FILE_BASE;
	private String networkFile = NETWORK_FILE;
	private String dhcpFile = DHCP_FILE;
	private String hwconfFile = HWCONF_FILE;
	private String dnsFile = DNS_FILE;
	private String hostsFile = HOSTS_FILE;

	/**
	 * Parsed or rebuilt device models; bridge and wan may be null, and isBridged and isWan test
	 * exactly that nullness.
	 */
	private networkConfiguration net;
	private ethernetDeviceConfiguration wan;
	private ethernetDeviceConfiguration lan;
	private ethernetDeviceConfiguration bridge;
	private dnsConfiguration dns;
	private snifferConfiguration sniffer;
	private HostsConfiguration hosts;
	private dhcpConfiguration dhcp;
	private iptablesConfiguration iptables;
	private networkExecuter netexec;
	/**
	 * NAT entries, added one at a time through virtualSet and emitted in toXml.
	 */
	private List<NatConfiguration> virtual;
	/**
	 * Alias devices created on demand by getDeviceFromIp; the list size gives the next alias
	 * number.
	 */
	private List<ethernetDeviceConfiguration> devices;
	private boolean firstTimeNetworkSetup = false;

	/**
	 * Only the lists, sniffer and hosts are built here; every other model stays null until
	 * readBaseline or a setter fills it.
	 */
	public networkSystem()
	{
		// Both lists are synchronized wrappers, but the for-each loops over them in toXml,
		// resetVirutalDevices and getDeviceFromIp iterate without holding the list lock.
		this.devices = Collections.synchronizedList( new ArrayList<ethernetDeviceConfiguration>() );
		this.virtual = Collections.synchronizedList( new ArrayList<NatConfiguration>() );

		this.sniffer = new snifferConfiguration();
		this.hosts = new HostsConfiguration();
	}

	/**
	 * Parses the baseline files in a fixed order; if any parse throws, the remaining assignments,
	 * including creation of dhcp, iptables and netexec, are skipped and those fields keep their
	 * earlier values, and the error is only logged.
	 */
	public void readBaseline()
	{
	final String methodName = "readBaseline";

		try
		{
			this.net = networkConfiguration.parseFile( this.networkFile );
			this.wan = ethernetDeviceConfiguration.parseFile( this.wanFile, this.wanStaticRouteFile );
			this.lan = ethernetDeviceConfiguration.parseFile( this.lanFile, this.lanStaticRouteFile );
			this.bridge = ethernetDeviceConfiguration.parseFile( this.bridgeFile, this.bridgeStaticRouteFile );
			this.dns = dnsConfiguration.parseFile( this.dnsFile );

			// These three models are created empty rather than read from dhcpFile or other files.
			this.dhcp = new dhcpConfiguration();
			this.iptables = new iptablesConfiguration();
			this.netexec = new networkExecuter();
		}
		catch( NetworkException e )
		{
			if( logging.getInstance().perrReady() ) logging.getInstance().perr( CURRENT_CLASS_NAME, methodName, "ERROR: " + e );
			if( logging.getInstance().perrReady() ) logging.getInstance().perrStackTrace( CURRENT_CLASS_NAME, methodName, e );
		}
	}

	/**
	 * Builds XML text: one set element per path and flag, then one class element per model
	 * wrapping that model's own toXml output, so each model's format is defined in its own class.
	 */
	public String toXml()
	{
	final String methodName = "toXml";
	StringBuffer buf = new StringBuffer();

		buf.append( "\t" ).append( "<set firstTimeNetworkSetup=\"" ).append( this.firstTimeNetworkSetup ).append( "\" />" ).append( "\n" );
		buf.append( "\t" ).append( "<set lanFile=\"" ).append( lanFile ).append( "\" />" ).append( "\n" );
		buf.append( "\t" ).append( "<set lanStaticRouteFile=\"" ).append( lanStaticRouteFile ).append( "\" />" ).append( "\n" );
		buf.append( "\t" ).append( "<set wanFile=\"" ).append( wanFile ).append( "\" />" ).append( "\n" );
		buf.append( "\t" ).append( "<set wanStaticRouteFile=\"" ).append( wanStaticRouteFile ).append( "\" />" ).append( "\n" );
		buf.append( "\t" ).append( "<set bridgeFile=\"" ).append( bridgeFile ).append( "\" />" ).append( "\n" );
		buf.append( "\t" ).append( "<set bridgeStaticRouteFile=\"" ).append( bridgeStaticRouteFile ).append( "\" />" ).append( "\n" );
		buf.append( "\t" ).append( "<set natFileBase=\"" ).append( natFileBase ).append( "\" />" ).append( "\n" );
		buf.append( "\t" ).append( "<set networkFile=\"" ).append( networkFile ).append( "\" />" ).append( "\n" );
		buf.append( "\t" ).append( "<set dhcpFile=\"" ).append( dhcpFile ).append( "\" />" ).append( "\n" );
		buf.append( "\t" ).append( "<set hwconfFile=\"" ).append( hwconfFile ).append( "\" />" ).append( "\n" );
		buf.append( "\t" ).append( "<set dnsFile=\"" ).append( dnsFile ).append( "\" />" ).append( "\n" );
		buf.append( "\t" ).append( "<set hostsFile=\"" ).append( hostsFile ).append( "\" />" ).append( "\n" );

		//Any class could come next so mark the appropriate elements
		buf.append( "\t" ).append( "<class net=\"wc.utils.network.networkConfiguration\">\n" ).append( this.net.toXml() ).append( "\t" ).append( "</class>" ).append( "\n" );
		// The bridge block appears only when bridged, the wan block only when a wan device exists;
		// net, lan, dhcp, iptables, netexec, dns and sniffer are always written and must be
		// non-null.
		if( bridge != null )
		{
			buf.append( "\t" ).append( "<class bridge=\"wc.utils.network.ethernetDeviceConfiguration\">" ).append( "\n" ).append( this.bridge.toXml() ).append( "\t" ).append( "</class>" ).append( "\n" );
		}
		//Lan has to exist or network card is not setup properly
		buf.append( "\t" ).append( "<class lan=\"wc.utils.network.ethernetDeviceConfiguration\">" ).append( "\n" ).append( this.lan.toXml() ).append( "\t" ).append( "</class>" ).append( "\n" );
		if( isWan() )
		{
			buf.append( "\t" ).append( "<class wan=\"wc.utils.network.ethernetDeviceConfiguration\">" ).append( "\n" ).append( this.wan.toXml() ).append( "\t" ).append( "</class>" ).append( "\n" );
		}
		buf.append( "\t" ).append( "<class dhcp=\"wc.utils.network.dhcpConfiguration\">" ).append( "\n" ).append( this.dhcp.toXml() ).append( "\t" ).append( "</class>" ).append( "\n" );
		buf.append( "\t" ).append( "<class iptables=\"wc.utils.network.iptablesConfiguration\">" ).append( "\n" ).append( this.iptables.toXml() ).append( "\t" ).append( "</class>" ).append( "\n" );
		buf.append( "\t" ).append( "<class netexec=\"wc.utils.network.networkExecuter\">" ).append( "\n" ).append( this.netexec.toXml() ).append( "\t" ).append( "</class>" ).append( "\n" );
		buf.append( "\t" ).append( "<class dns=\"wc.utils.network.dnsConfiguration\">" ).append( "\n" ).append( this.dns.toXml() ).append( "\t" ).append( "</class>" ).append( "\n" );
		buf.append( "\t" ).append( "<class sniffer=\"wc.utils.network.snifferConfiguration\">" ).append( "\n" ).append( this.sniffer.toXml() ).append( "\t" ).append( "</class>" ).append( "\n" );
		// One class element is written per NAT entry, in list order.
		for( NatConfiguration e : this.virtual )
		{
			if( logging.getInstance().pdebugReady() ) logging.getInstance().pdebug( CURRENT_CLASS_NAME, methodName, "Adding XML data for (" + e.toListingString() + ")" );
			buf.append( "\t" ).append( "<class virtual=\"wc.utils.network.natConfiguration\">" ).append( "\n" ).append( e.toXml() ).append( "\t" ).append( "</class>" ).append( "\n" );
		}

		return( buf.toString() );
	}

	/**
	 * Scans hwconfFile for a line equal to "device: " plus the name, then reads that block until a
	 * desc line or a "-" separator line; returns null when no match, no description or an
	 * IOException occurs.
	 */
	public String getDeviceDescription( final String device )
	{
	final String methodName = "getDeviceDescription";
	String desc = null;

		try
		{
			BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream( new File( this.hwconfFile ) ) ) );
			String line;
			while( ( line = br.readLine() ) != null )
			{
				if( line.equals( "device: " + device ) )
				{
					// Inner reading continues on the same reader, so after a block without a
					// description the outer loop resumes at the line after the "-" separator.
					while( ( line = br.readLine() ) != null )
					{
						if( line.startsWith( "desc: " ) )
						{
							// Drops the prefix plus one character and the final character, so a
							// line desc: "Net Card" yields Net Card.
							desc = line.substring( 7, line.length() - 1 );
							break;
						}
						else if( line.equals( "-" ) )
						{
							break;
						}
					}
					//No description in this device block, keep looking for another match
					if( desc != null || line == null ) break;
				}
			}
			if( br != null ) br.close();
		}
		catch( IOException e )
		{
			if( logging.getInstance().perrReady() ) logging.getInstance().perr( CURRENT_CLASS_NAME, methodName, "ERROR: " + e );
			if( logging.getInstance().perrReady() ) logging.getInstance().perrStackTrace( CURRENT_CLASS_NAME, methodName, e );
		}

		return( desc );
	}

	/**
	 * Rebuilds alias interface files: chooses bridgeFile when bridged and wanFile otherwise,
	 * deletes sibling files whose names extend that file's name, then links every NAT entry to a
	 * device and writes each alias device.
	 */
	public void resetVirutalDevices()
	{
	final String methodName = "resetVirutalDevices";

		File file = null;
		if( isBridged() )
		{
			file = new File( this.bridgeFile );
		}
		else
		{
			file = new File( this.wanFile );
		}
		File[] files = file.getParentFile().listFiles();
		for( int i = 0; i < files.length; i++ )
		{
			// For base ifcfg-eth1 this deletes ifcfg-eth1:0 and ifcfg-eth1:1 but keeps ifcfg-eth1
			// itself; any other file whose name starts with the base name is also removed.
			if( files[i].getName().startsWith( file.getName() ) )
			{
				if( !files[i].getName().equals( file.getName() ) )
				{
					files[i].delete();
				}
			}
		}

		//Attach each NAT configuration to its ethernet device
		for( NatConfiguration v : this.virtual )
		{
			// This call is what populates devices, adding a new alias for every external address
			// not already held by lan, wan or an existing alias.
			v.setEthernetDevice( getDeviceFromIp( v.getExtIpAddress() ) );
		}
		for( ethernetDeviceConfiguration e : this.devices )
		{
			// Each alias is written to natFileBase plus its device name; a write failure is logged
			// and the loop goes on to the next device.
			try { e.writeFile( this.natFileBase + e.deviceGet() ); } catch( NetworkException ne ) { if( logging.getInstance().perrReady() ) logging.getInstance().perr( CURRENT_CLASS_NAME, methodName, "Unable to Write Virtual Device Configuration" ); }
		}
	}

	/**
	 * Returns lan, wan or an existing alias whose address matches ip, otherwise creates and
	 * registers a new alias; returns null only for a null ip. lan must already be set, as its
	 * address is compared first.
	 */
	public ethernetDeviceConfiguration getDeviceFromIp( final String ip )
	{
	final String methodName = "getDeviceFromIp";
	ethernetDeviceConfiguration dev = null;

		if( ip != null )
		{
			if( ip.equals( this.lan.ipaddrGet() ) )
			{
				dev = this.lan;
			}
			else if( this.wan != null && ip.equals( this.wan.ipaddrGet() ) )
			{
				dev = this.wan;
			}
			else
			{
				for( ethernetDeviceConfiguration e : this.devices )
				{
					if( ip.equals( e.ipaddrGet() ) )
					{
						dev = e;
						break;
					}
				}
			}
			if( dev == null )
			{
				// The alias name is the base file path minus natFileBase plus a colon and the
				// current list size: with default paths and two aliases already held, wanFile
				// gives eth1:2. The base file path must start with natFileBase for this cut to be
				// right.
				String filename = ( isBridged() ? this.bridgeFile : this.wanFile ).substring( this.natFileBase.length() ) + ":" + this.devices.size();
				dev = new ethernetDeviceConfiguration();
				dev.ipaddrSet( ip );
				dev.deviceSet( filename );
				this.devices.add( dev );
			}
		}

		return( dev );
	}

	/**
	 * Replaces lan, wan and bridge with new objects for bridged mode: the bridge gets the static
	 * closed-network address, and both ethernet ports lose their addresses and join the bridge.
	 * this.lan and this.wan must be non-null.
	 */
	public void setupBridgeNetwork( final String ipaddrClosedNetwork, final String subnetClosedNetwork )
	{
	final String methodName = "setupBridgeNetwork";
	ethernetDeviceConfiguration bridge = new ethernetDeviceConfiguration();
	ethernetDeviceConfiguration lan = new ethernetDeviceConfiguration();
	ethernetDeviceConfiguration wan = new ethernetDeviceConfiguration();

		// An existing bridge keeps its device name; br0 is used only when no bridge was set.
		if( this.bridge != null )
		{
			bridge.deviceSet( this.bridge.deviceGet() );
		}
		else
		{
			bridge.deviceSet( "br0" );
		}
		bridge.bootprotoSet( "static" );
		bridge.broadcastSet( null );
		bridge.ipaddrSet( ipaddrClosedNetwork );
		bridge.subnetSet( subnetClosedNetwork );
		bridge.networkSet( null );
		bridge.onbootSet( "yes" );
		bridge.typeSet( "Bridge" );
		bridge.dynamicSet( ethernetDeviceConfiguration.NULL_DYNAMIC );
		bridge.hwaddrSet( null );
		bridge.gatewaySet( null );
		bridge.bridgeSet( null );
		bridge.ipv6initSet( null );

		//From lan
		lan.deviceSet( this.lan.deviceGet() );
		lan.bootprotoSet( null );
		lan.broadcastSet( null );
		lan.ipaddrSet( null );
		lan.subnetSet( null );
		lan.networkSet( null );
		lan.onbootSet( "yes" );
		lan.typeSet( "Ethernet" );
		lan.dynamicSet( ethernetDeviceConfiguration.NULL_DYNAMIC );
		lan.hwaddrSet( this.lan.hwaddrGet() );
		lan.gatewaySet( null );
		// Tying each port to bridge.deviceGet makes the port name its bridge even when an existing
		// bridge name was reused.
		lan.bridgeSet( bridge.deviceGet() );
		lan.ipv6initSet( "no" );

		//From wan
		wan.deviceSet( this.wan.deviceGet() );
		wan.bootprotoSet( null );
		wan.broadcastSet( null );
		wan.ipaddrSet( null );
		wan.subnetSet( null );
		wan.networkSet( null );
		wan.onbootSet( "yes" );
		wan.typeSet( "Ethernet" );
		wan.dynamicSet( ethernetDeviceConfiguration.NULL_DYNAMIC );
		wan.hwaddrSet( this.wan.hwaddrGet() );
		wan.gatewaySet( null );
		wan.bridgeSet( bridge.deviceGet() );
		wan.ipv6initSet( "no" );

		// Fields are replaced only after all three objects are built; afterwards isBridged returns
		// true, so alias handling switches to bridgeFile.
		this.lan = lan;
		this.wan = wan;
		this.bridge = bridge;
	}

	/**
	 * Appends the marker line, the entry and a blank line to /etc/fstab, then mounts all drives;
	 * on mount failure it throws, with the entry already written.
	 */
	private void addMappedDrive( final String addition ) throws IOException
	{
	final String methodName = "addMappedDrive";

		//The entry may hold a password, so it is not written to the log
		if( logging.getInstance().pdebugReady() ) logging.getInstance().pdebug( CURRENT_CLASS_NAME, methodName, "Appending mapped drive entry to fstab." );
		BufferedWriter bw = Files.newBufferedWriter( Paths.get( "/etc/fstab" ), Charset.defaultCharset(), StandardOpenOption.APPEND );
		bw.write( "#Examplecorp Restore Path" );
		bw.newLine();
		bw.write( addition );
		bw.newLine();
		bw.newLine();
		bw.close();

		// The mount is done through a new executer rather than the netexec field, so it works even
		// when readBaseline has not run.
		boolean results = new networkExecuter().mountDrives();
		if( !results )
		{
			throw( new IOException( "ERROR: Mount drives failed" ) );
		}
	}

	/**
	 * Unmounts path first and throws if that fails, leaving fstab untouched; otherwise cuts
	 * /etc/fstab at the first marker, dropping the marker and everything after it, including any
	 * lines added after the mapped drive block.
	 */
	public void removeMappedDrive( final String path ) throws IOException
	{
	boolean results = new networkExecuter().unMountDrive( path );
	if( !results )
	{
		throw( new IOException( "ERROR: Unable to unmount " + path ) );
	}

	Path fstab = Paths.get( "/etc/fstab" );
	String file = new String( Files.readAllBytes( fstab ), Charset.defaultCharset() );
	int i = -1;
		// Rewriting is skipped when no marker is found or when the marker sits at the very start
		// of the file.
		if( ( i = file.indexOf( "#Examplecorp" ) )  > 0 )
		{
			Files.delete( fstab );
			Files.write( fstab,  file.substring( 0, i ).getBytes( Charset.defaultCharset() ), StandardOpenOption.CREATE );
		}
	}

	/**
	 * Replaces the single mapped drive: removes the current one, builds a cifs fstab line and
	 * appends and mounts it; returns true or throws.
	 */
	public boolean updateMappedDrives( final String mapOrganizationPath, final String mapMountPath, final String userName, final String userPassword ) throws IOException
	{
		removeMappedDrive( mapMountPath );

	StringBuilder mapRestorePath = new StringBuilder();

		// Backslashes in the share path become slashes before escaping, so \\server\share is
		// written as //server/share.
		mapRestorePath.append( fstabField( mapOrganizationPath.replaceAll( "\\\\", "/" ) ) ).append( " " ).append( fstabField( mapMountPath ) );
		mapRestorePath.append( " " ).append( "cifs" );

	int backLashIndex;

		if( userName.length() > 0 )
		{
			mapRestorePath.append( " " ).append( "username=" );
			backLashIndex = userName.indexOf( "\\" );
			if( backLashIndex == -1 )
			{
				mapRestorePath.append( fstabOption( userName ) );
			}
			else
			{
				mapRestorePath.append( fstabOption( userName.substring( backLashIndex + 1 ) ) );
				mapRestorePath.append( ",domain=" ).append( fstabOption( userName.substring( 0, backLashIndex ) ) ).toString();
			}
			// A password is added only when a user name is given; fstabOption rejects any option
			// value containing a comma.
			if( userPassword.length() > 0 )
			{
				mapRestorePath.append( ",password=" ).append( fstabOption( userPassword ) ).toString();
			}
		}
		else //Guest
		{
			// The tab separates the filesystem type from the guest option, playing the role of the
			// space used in the user branch.
			mapRestorePath.append( "\tguest" );
		}
		// The two zeros fill the dump and pass fields, so the line ends up with the six fields
		// fstab expects.
		mapRestorePath.append( " " ).append( "0" ).append( " " ).append( "0" );

		addMappedDrive( mapRestorePath.toString() );

		return( true );
	}

	//fstab fields are separated by whitespace; such characters are written as octal escapes
	private static String fstabField( final String v )
	{
	StringBuilder sb = new StringBuilder();

		for( char c : v.toCharArray() )
		{
			// Control characters, space, backslash and DEL become three-digit octal escapes, so a
			// space is written as \040 and a backslash as \134.
			if( c <= ' ' || c == '\\' || c == 127 )
			{
				sb.append( String.format( "\\%03o", (int) c ) );
			}
			else
			{
				sb.append( c );
			}
		}
		return( sb.toString() );
	}

	//Mount options are separated by commas, so an option value cannot contain one
	private static String fstabOption( final String v ) throws IOException
	{
		// Throwing here stops updateMappedDrives before anything is appended to fstab.
		if( v.indexOf( ',' ) != -1 )
		{
			throw( new IOException( "ERROR: Mount option value contains a comma" ) );
		}
		return( fstabField( v ) );
	}

	/**
	 * Replaces lan and wan with static-address objects on their existing device names and hardware
	 * addresses, computing each network address, and clears bridge so isBridged becomes false.
	 * this.lan and this.wan must be non-null.
	 */
	public void setupStandardNetwork( final String ipaddrClosedNetwork, final String subnetClosedNetwork, final String ipPublic, final String subnetPublic )
	{
	final String methodName = "setupStandardNetwork";
	ethernetDeviceConfiguration lan = new ethernetDeviceConfiguration();
	ethernetDeviceConfiguration wan = new ethernetDeviceConfiguration();

		//From lan
		lan.deviceSet( this.lan.deviceGet() );
		lan.bootprotoSet( "static" );
		lan.ipaddrSet( ipaddrClosedNetwork );
		lan.subnetSet( subnetClosedNetwork );
		lan.networkSet( getNetwork( ipaddrClosedNetwork, subnetClosedNetwork ) );
		lan.onbootSet( "yes" );
		lan.typeSet( "Ethernet" );
		lan.dynamicSet( ethernetDeviceConfiguration.NULL_DYNAMIC );
		lan.hwaddrSet( this.lan.hwaddrGet() );
		lan.gatewaySet( null );
		lan.bridgeSet( null );
		lan.ipv6initSet( null );

		//From wan
		wan.deviceSet( this.wan.deviceGet() );
		wan.bootprotoSet( "static" );
		wan.ipaddrSet( ipPublic );
		wan.subnetSet( subnetPublic );
		wan.networkSet( getNetwork( ipPublic, subnetPublic ) );
		wan.onbootSet( "yes" );
		wan.typeSet( "Ethernet" );
		wan.dynamicSet( ethernetDeviceConfiguration.NULL_DYNAMIC );
		wan.hwaddrSet( this.wan.hwaddrGet() );
		wan.gatewaySet( null );
		wan.bridgeSet( null );
		wan.ipv6initSet( null );

		this.lan = lan;
		this.wan = wan;
		this.bridge = null;
	}

	public String getNetwork( final String ipaddrClosedNetwork, final String subnetClosedNetwork )
	{
	final String methodName = "getNetwork";
	StringBuffer network = new StringBuffer();

		StringTokenizer st = new StringTokenizer( ipaddrClosedNetwork, "." );
		StringTokenizer st2 = new StringTokenizer( subnetClosedNetwork, "." );

		if( st.countTokens() == 4 && st2.countTokens() == 4 )
		{
			while( st.hasMoreTokens() && st2.hasMoreTokens() )
			{
				final String ip = st.nextToken();
				final String subnet = st2.nextToken();

				// Address octets are parsed with 0 and mask octets with 255 as IntParser's first
				// argument.
				network.append( IntParser.parse( 0, ip ) & IntParser.parse( 255, subnet ) );
				if( st.hasMoreTokens() && st2.hasMoreTokens() )
				{
					network.append( "." );
				}
			}
		}

		return( network.toString() );
	}

	public String getBroadcast( final String ipaddrClosedNetwork, final String subnetClosedNetwork )
	{
	final String methodName = "getBroadcast";
	StringBuffer broadcast = new StringBuffer();

		StringTokenizer st = new StringTokenizer( ipaddrClosedNetwork, "." );
		StringTokenizer st2 = new StringTokenizer( subnetClosedNetwork, "." );

		if( st.countTokens() == 4 && st2.countTokens() == 4 )
		{
			while( st.hasMoreTokens() && st2.hasMoreTokens() )
			{
				final String ip = st.nextToken();
				final String subnet = st2.nextToken();
				final int ipOctet = IntParser.parse( 0, ip );
				final int subnetOctet = IntParser.parse( 255, subnet );
				// The & 255 keeps only the low byte of the inverted mask: ~0 is -1, and without
				// the mask 10 | -1 would append -1 instead of 255.
				broadcast.append( ipOctet | ( ~subnetOctet & 255 ) );
				if( st.hasMoreTokens() && st2.hasMoreTokens() )
				{
					broadcast.append( "." );
				}
			}
		}

		return( broadcast.toString() );
	}

	public String lanFileGet() { return( this.lanFile ); }
	public String wanFileGet() { return( this.wanFile ); }
	public String bridgeFileGet() { return( this.bridgeFile ); }
	public String lanStaticRouteFileGet() { return( this.lanStaticRouteFile ); }
	public String wanStaticRouteFileGet() { return( this.wanStaticRouteFile ); }
	public String bridgeStaticRouteFileGet() { return( this.bridgeStaticRouteFile ); }
	public String networkFileGet() { return( this.networkFile ); }
	public String dhcpFileGet() { return( this.dhcpFile ); }
	public String hwconfFileGet() { return( this.hwconfFile ); }
	public String dnsFileGet() { return( this.dnsFile ); }
	public String hostsFileGet() { return( this.hostsFile ); }
	public String natFileBaseGet() { return( this.natFileBase ); }

	public networkConfiguration netGet() { return( this.net ); }
	public ethernetDeviceConfiguration wanGet() { return( this.wan ); }
	public ethernetDeviceConfiguration bridgeGet() { return( this.bridge ); }
	public ethernetDeviceConfiguration lanGet() { return( this.lan ); }
	public dnsConfiguration dnsGet() { return( this.dns ); }
	public snifferConfiguration snifferGet() { return( this.sniffer ); }
	public HostsConfiguration hostsGet() { return( this.hosts ); }
	public dhcpConfiguration dhcpGet() { return( this.dhcp ); }
	public iptablesConfiguration iptablesGet() { return( this.iptables ); }
	public List<NatConfiguration> virtualGet() { return( this.virtual ); }
	public networkExecuter netexecGet() { return( this.netexec ); }

	public boolean firstTimeNetworkSetupGet() { return( this.firstTimeNetworkSetup ); }

	/**
	 * Bridged and wan modes are read from field nullness alone; setupBridgeNetwork sets bridge,
	 * setupStandardNetwork clears it.
	 */
	public boolean isBridged() { return( this.bridge != null ? true : false ); }
	public boolean isWan() { return( this.wan != null ? true : false ); }
	public boolean isFirstTimeNetworkSetup() { return( this.firstTimeNetworkSetup ); }

	public void lanFileSet( final String v ) { this.lanFile = v; }
	public void wanFileSet( final String v ) { this.wanFile = v; }
	public void bridgeFileSet( final String v ) { this.bridgeFile = v; }
	public void lanStaticRouteFileSet( final String v ) { this.lanStaticRouteFile = v; }
	public void wanStaticRouteFileSet( final String v ) { this.wanStaticRouteFile = v; }
	public void bridgeStaticRouteFileSet( final String v ) { this.bridgeStaticRouteFile = v; }
	public void networkFileSet( final String v ) { this.networkFile = v; }
	public void hwconfFileSet( final String v ) { this.hwconfFile = v; }
	public void dhcpFileSet( final String v ) { this.dhcpFile = v; }
	public void dnsFileSet( final String v ) { this.dnsFile = v; }
	public void hostsFileSet( final String v ) { this.hostsFile = v; }
	public void natFileBaseSet( final String v ) { this.natFileBase = v; }

	public void netSet( final networkConfiguration v ) { this.net = v; }
	public void wanSet( final ethernetDeviceConfiguration v ) { this.wan = v; }
	public void bridgeSet( final ethernetDeviceConfiguration v ) { this.bridge = v; }
	public void lanSet( final ethernetDeviceConfiguration v ) { this.lan = v; }
	public void dnsSet( final dnsConfiguration v ) { this.dns = v; }
	public void snifferSet( final snifferConfiguration v ) { this.sniffer = v; }
	public void hostsSet( final HostsConfiguration v ) { this.hosts = v; }
	public void dhcpSet( final dhcpConfiguration v ) { this.dhcp = v; }
	public void iptablesSet( final iptablesConfiguration v ) { this.iptables = v; }
	/**
	 * Adds to the NAT list rather than replacing it, so repeated calls accumulate entries,
	 * duplicates included.
	 */
	public void virtualSet( final NatConfiguration v ) { this.virtual.add( v ); }
	public void netexecSet( final networkExecuter v ) { this.netexec = v; }

	/**
	 * Only a case-insensitive "true" sets the flag; any other text clears it, and a null argument
	 * throws NullPointerException.
	 */
	public void firstTimeNetworkSetupSet( final String v ) { if( v.equalsIgnoreCase( "true" ) ) { this.firstTimeNetworkSetup = true; } else { this.firstTimeNetworkSetup = false; } }
	/**
	 * Despite the name, this sets the flag to true.
	 */
	public void firstTimeNetworkSetupReset() { this.firstTimeNetworkSetup = true; }
}
