package wc.utils.network;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import unnamed.NatConfiguration;
import unnamed.NetworkException;

/**
 * The firewall settings of the appliance: whether the web filter is on (traffic forwarded through
 * the machine passes the "Protocols" chain, where blocked protocols are dropped), and the script
 * of iptables commands that applies them with the port forwarding rules.
 */
public final class iptablesConfiguration {

	private static final String IPTABLES = "/sbin/iptables";
	private static final String PROTOCOLS_CHAIN = "Protocols";

	private boolean filter = false;
	private String chain = PROTOCOLS_CHAIN;

	public boolean filterGet() { return this.filter; }

	public void filterSet( final boolean v ) { this.filter = v; }

	/** The chain that forwarded traffic passes, where blocked protocols are dropped. */
	public String chainGet() { return this.chain; }

	public void chainSet( final String v ) { this.chain = v; }

	public String toJSON()
	{
		return new org.json.JSONObject().put( "filter", this.filter ).put( "iptablesChain", this.chain ).toString();
	}

	/** The settings as "set" lines of the network XML script. */
	public String toXml()
	{
		return "\t\t<set filter=\"" + this.filter + "\"/>\n"
				+ "\t\t<set chain=\"" + this.chain + "\"/>\n";
	}

	/**
	 * Writes the bash script of iptables commands: all rules flushed, the protocol chain made and,
	 * with the filter on, forwarded traffic sent through it; each forwarding rule as a DNAT rule
	 * (TCP, UDP or both) from the external address and port to the internal address and port;
	 * with a WAN device, traffic leaving it masqueraded.
	 */
	public void writeFile( final String fileName, final ethernetDeviceConfiguration lan, final ethernetDeviceConfiguration wan,
			final ethernetDeviceConfiguration bridge, final networkConfiguration net, final List<NatConfiguration> forwards ) throws NetworkException
	{
		try( PrintWriter pr = new PrintWriter( fileName, "UTF-8" ) )
		{
			pr.println( "#!/bin/bash" );
			pr.println( IPTABLES + " --flush" );
			pr.println( IPTABLES + " --table nat --flush" );
			pr.println( IPTABLES + " --new-chain " + this.chain + " 2>/dev/null" );
			if( this.filter ) pr.println( IPTABLES + " --append FORWARD --jump " + this.chain );
			if( forwards != null )
			{
				for( NatConfiguration rule : forwards )
				{
					if( ( rule.getType() & NatConfiguration.TYPE_FORWARD ) == 0 || rule.getIpAddress() == null ) continue;
					if( ( rule.getType() & NatConfiguration.TCP ) != 0 ) pr.println( dnat( rule, "tcp" ) );
					if( ( rule.getType() & NatConfiguration.UDP ) != 0 ) pr.println( dnat( rule, "udp" ) );
				}
			}
			if( wan != null && wan.deviceGet() != null && bridge == null )
				pr.println( IPTABLES + " --table nat --append POSTROUTING --out-interface " + wan.deviceGet() + " --jump MASQUERADE" );
			if( pr.checkError() ) throw new NetworkException( "error writing " + fileName );
		}
		catch( IOException e )
		{
			throw new NetworkException( e.getMessage() );
		}
	}

	private static String dnat( final NatConfiguration rule, final String protocol )
	{
		StringBuilder cmd = new StringBuilder( IPTABLES ).append( " --table nat --append PREROUTING --protocol " ).append( protocol );
		if( rule.getExtIpAddress() != null ) cmd.append( " --destination " ).append( rule.getExtIpAddress() );
		String to = rule.getIpAddress();
		if( rule.getOrgPort() != null )
		{
			boolean range = ( rule.getType() & NatConfiguration.FLAG_NEW_PORT_PRESENT ) != 0 && rule.getNewPort() != null;
			cmd.append( " --dport " ).append( rule.getOrgPort() ).append( range ? ":" + rule.getNewPort() : "" );
			if( !range && rule.getNewPort() != null ) to += ":" + rule.getNewPort();
		}
		return cmd.append( " --jump DNAT --to-destination " ).append( to ).toString();
	}
}
