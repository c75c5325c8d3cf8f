/*
 * Holds the DHCP server flag and writes a dhcpd-style configuration file. writeFile makes the
 * device address the router and lists the non-null DNS servers. It then uses classBNetworkGet to
 * turn that address into a /16 subnet with host ranges that skip the router's own address. The
 * server flag only feeds toXml and is not used by writeFile.
 */
package wc.utils.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import unnamed.NetworkException;

/**
 * Wrapper class for - dhcp configuration specific data. Currently -
 * - Flag to indicate if DHCP server is enabled or not
 **/

public final class dhcpConfiguration {

  //---------------------------------------------------------------------------
  // CONSTANT DATA
  //---------------------------------------------------------------------------

  private static final String CURRENT_CLASS_NAME =
      "dhcpConfiguration";


  //---------------------------------------------------------------------------
  // PRIVATE DATA
  //---------------------------------------------------------------------------

  private boolean server;


  //---------------------------------------------------------------------------
  // CONSTRUCTOR / DESTRUCTOR / FINALIZE
  //---------------------------------------------------------------------------

  /** Default Constructor */
  public dhcpConfiguration() {
    final String thisMethodName =
        CURRENT_CLASS_NAME +  "Constructor";

    // The server starts out disabled until serverSet is called.
    server = false;
  }


  //---------------------------------------------------------------------------
  // PUBLIC METHOD
  //---------------------------------------------------------------------------

  // To XML
  public String toXml() {
    final String thisMethodName =
        CURRENT_CLASS_NAME +  "::toXml";

    StringBuffer xml = new StringBuffer();

    // Emits a single set element with two-tab indentation, writing the flag as "true" or "false".
    xml.append        ( "\t\t"    )
       .append        ( "<set "   )
       .append        ( "server=\"")
       .append        ( server   )
       .append        ( "\"/>"    )
       .append        ( "\n"      );

    return xml.toString();
  }


  /**
   * With no device address nothing is written and no file is created; any existing file at
   * fileName is left untouched.
   */
  public void writeFile(String fileName, ethernetDeviceConfiguration config, dnsConfiguration dnsConfig) throws unnamed.NetworkException {
    final String thisMethodName =
        CURRENT_CLASS_NAME +  "::writeFile";

    // Writes a dhcpd configuration: router, name servers and a class B
    // subnet with host ranges per third octet, leaving out the router address

    if(config.ipaddrGet() == null) return;

    try{
      File f = new File(fileName);
      FileOutputStream fos = new FileOutputStream(f);
      PrintWriter pr = new PrintWriter(fos, true);

      pr.println("ddns-update-style ad-hoc;");
      // The device's own address is advertised as the default router.
      pr.println("option routers " + config.ipaddrGet() + ";");
      if((dnsConfig.primaryGet() != null)
          || (dnsConfig.secondaryGet() != null)
          || (dnsConfig.tertiaryGet() != null)) {

        pr.print("option domain-name-servers ");
        // Servers are joined with ", " in primary, secondary, tertiary order, so a null primary
        // with secondary and tertiary set gives "b, c" without a leading comma.
        boolean needComma = false;
        if(dnsConfig.primaryGet() != null) {
          pr.print(dnsConfig.primaryGet());
          needComma = true;
        }
        if(dnsConfig.secondaryGet() != null) {
          if(needComma) pr.print(", ");
          needComma = true;
          pr.print(dnsConfig.secondaryGet());
        }
        if(dnsConfig.tertiaryGet() != null) {
          if(needComma) pr.print(", ");
          needComma = true;
          pr.print(dnsConfig.tertiaryGet());
        }
        pr.println(";");
      }

      // A null result means the address did not split into four parts, so the subnet block is left
      // out and the file holds only the router and name-server options.
      String b = classBNetworkGet(config.ipaddrGet());
      if(b != null) {
        pr.println("subnet " + b + ".0.0 netmask 255.255.0.0 {");
        String [] routerOctets = config.ipaddrGet().split("\\.");
        // Writes one range block for each third octet from 0 to 254.
        for(int i = 0; i < 255; i++) {
          // The match is on text, so the router's third octet must be written exactly as
          // Integer.toString would print it for its block to be split.
          if(Integer.toString(i).equals(routerOctets[2])) {
            int h = Integer.parseInt(routerOctets[3]);
            if(h > 1)
              pr.println("\trange " + b + "." + i + ".1 " + b + "." + i + "." + (h - 1) + ";");
            if(h < 254)
              pr.println("\trange " + b + "." + i + "." + (h + 1) + " " + b + "." + i + ".254;");
          } else {
            pr.println("\trange " + b + "." + i + ".1 " + b + "." + i + ".254;");
          }
        }
        pr.println("}");
      }

      pr.close();
      // PrintWriter does not throw on write failures, so checkError is the only way a failed write
      // is reported.
      if(pr.checkError())
        throw(new NetworkException("error writing " + fileName));

    } catch(IOException e) {
      // Opening the file can fail here, for example when the directory does not exist.
      throw(new NetworkException(e.getMessage()));
    }
  }

  public String classBNetworkGet(String ip) {
    final String thisMethodName =
        CURRENT_CLASS_NAME +  "::classBNetworkGet";

    String b = null;
    String [] octets = ip.split("\\.");
    System.out.println(octets[0]);
    if(octets.length == 4) {
      b = new String(octets[0] + "." + octets[1]);
    }
    return(b);
  }






  //---------------------------------------------------------------------------
  // ACCESSORS / MUTATORS
  //---------------------------------------------------------------------------

  // Server
  public boolean serverGet(){
    return server;
  }
  public void serverSet(boolean server){
    this.server = server;
  }
  /**
   * Any text other than "true", ignoring case, turns the server off.
   */
  public void serverSet(String server) {
    if(server.equalsIgnoreCase("true"))
      this.server = true;
    else
      this.server = false;
  }
}
