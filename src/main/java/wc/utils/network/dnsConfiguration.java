/*
 * Holds up to three name-server addresses and a domain, read from and written back to
 * resolv.conf-style text. parseFile fills a new instance line by line through the setters.
 * writeFile and toXml write out only the fields that are non-null, so unset values leave no trace
 * in either output. dhcpConfiguration reads the three server getters when it builds its
 * name-server option.
 */
package wc.utils.network;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import unnamed.NetworkException;

/**
 * Wrapper class for DNS specific configuration on the wc. Currently -
 * - primary
 * - secondary
 * - tertiary DNS server IP address
 * - domain
 **/


public final class dnsConfiguration {

  //---------------------------------------------------------------------------
  // CONSTANT DATA
  //---------------------------------------------------------------------------

  private static final String CURRENT_CLASS_NAME =
      "dnsConfiguration";

  /**
   * Line prefix that marks a name-server entry; the rest of the line, trimmed, becomes the
   * address.
   */
  private static final String NAMESERVER_KEY = "nameserver";

  /**
   * Line prefix whose trimmed remainder becomes the domain.
   */
  private static final String DOMAIN_KEY = "domain";

  //---------------------------------------------------------------------------
  // PRIVATE DATA
  //---------------------------------------------------------------------------

  private String primary;
  /**
   * Secondary and tertiary are filled only after the one before them holds a value when parsing.
   */
  private String secondary;
  private String tertiary;
  private String domain;


  //---------------------------------------------------------------------------
  // CONSTRUCTOR / DESTRUCTOR / FINALIZE
  //---------------------------------------------------------------------------

  /** Default Constructor */
  public dnsConfiguration() {
    final String thisMethodName =
        CURRENT_CLASS_NAME +  "Constructor";

    // Null marks a field as unset, which both writers rely on to skip it.
    primary = null;
    secondary = null;
    tertiary = null;

    domain = null;
  }

  /** Parse a resolv.conf style file */
  public static dnsConfiguration parseFile(String fName) throws unnamed.NetworkException {
    final String thisMethodName =
        CURRENT_CLASS_NAME +  "::parseFile";

    // A file with no matching lines yields an instance with all four fields null.
    dnsConfiguration dns = new dnsConfiguration();

    // Open the file
    try {
      // File name is passed as argument. Construct the file object
      File f = new File(fName);

      // Create a streams from the file
      FileInputStream fis = new FileInputStream(f);
      InputStreamReader is = new InputStreamReader(fis);
      BufferedReader buf = new BufferedReader(is);

      // Parse the lines and populate the config object
      String line;
      while ((line = buf.readLine()) != null) {
        // Only lines whose first character is '#' count as comments; indented lines match neither
        // key and are ignored.
        if(!(line.startsWith("#"))) {
          if(line.startsWith(NAMESERVER_KEY)) {
            // The first three name-server lines fill primary, secondary and tertiary in that
            // order, and any further ones are dropped.
            if(dns.primaryGet() == null)
              dns.primarySet(line.substring(NAMESERVER_KEY.length()).trim());
            else if(dns.secondaryGet() == null)
              dns.secondarySet(line.substring(NAMESERVER_KEY.length()).trim());
            else if(dns.tertiaryGet() == null)
              dns.tertiarySet(line.substring(NAMESERVER_KEY.length()).trim());
          } else if(line.startsWith(DOMAIN_KEY))
            dns.domainSet(line.substring(DOMAIN_KEY.length()).trim());
        }
      }
      buf.close();

    } catch(IOException e) {
      // A missing or unreadable file surfaces as NetworkException carrying the I/O message.
      throw(new unnamed.NetworkException(e.getMessage()));
    }
    return dns;
  }

  /** Write the configuration in resolv.conf format */
  public void writeFile(String fileName) throws NetworkException {
    final String thisMethodName =
        CURRENT_CLASS_NAME +  "::writeFile";

    try{
      File f = new File(fileName);
      FileOutputStream fos = new FileOutputStream(f);
      PrintWriter pr = new PrintWriter(fos, true);

       // Writes the domain first and then the servers in primary, secondary, tertiary order; with
       // every field null the file is created empty.
       if(domain != null)
        pr.println("domain " + domain);
      if(primary != null)
        pr.println("nameserver " + primary);
      if(secondary != null)
        pr.println("nameserver " + secondary);
      if(tertiary != null)
        pr.println("nameserver " + tertiary);
      pr.close();
      // Write failures are only visible through checkError, since PrintWriter does not throw them.
      if(pr.checkError())
        throw(new NetworkException("error writing " + fileName));

    } catch(IOException e) {
      throw(new NetworkException(e.getMessage()));
    }
  }

  // To XML
  public String toXml() {
    final String thisMethodName =
        CURRENT_CLASS_NAME +  "::toXml";

    StringBuffer xml = new StringBuffer();

    // Each non-null field becomes its own set element, and with all fields null the result is an
    // empty string.
    if(domain != null)
      xml.append        ( "\t\t"      )
          .append        ( "<set "     )
          .append        ( "domain=\"" )
          .append        ( domain     )
          .append        ( "\"/>\n"    );

    if(primary != null)
      xml.append        ( "\t\t"      )
          .append        ( "<set "     )
          .append        ( "primary=\"" )
          .append        ( primary     )
          .append        ( "\"/>\n"    );

    if(secondary != null)
      xml.append        ( "\t\t"      )
          .append        ( "<set "     )
          .append        ( "secondary=\"" )
          .append        ( secondary     )
          .append        ( "\"/>\n"    );

    if(tertiary != null)
      xml.append        ( "\t\t"      )
          .append        ( "<set "     )
          .append        ( "tertiary=\"" )
          .append        ( tertiary     )
          .append        ( "\"/>\n"    );

    return xml.toString();
  }


  //---------------------------------------------------------------------------
  // ACCESSORS / MUTATORS
  //---------------------------------------------------------------------------

  // primary
  public String primaryGet(){
    return primary;
  }
  public String secondaryGet(){
    return secondary;
  }
  public String tertiaryGet(){
    return tertiary;
  }

  // Domain
  public String domainGet(){
    return domain;
  }

  // primary
  public void primarySet(String primary){
    // The setters do no checking, so passing null clears a field and removes it from both outputs.
    this.primary = primary;
  }
  public void secondarySet(String secondary){
    this.secondary = secondary;
  }
  public void tertiarySet(String tertiary){
    this.tertiary = tertiary;
  }

  // Domain
  public void domainSet(String domain){
    this.domain = domain;
  }

}
