/*
 * Turns a record's parameter array into one Common Log Format style line. format copies and cleans
 * the positional parameters into a 17-slot array and passes it, with name, to
 * utilProperties.format. Records without parameters pass through as their plain message.
 */
package unnamed;

import java.util.logging.LogRecord;

import wc.utils.utilProperties;

/**
 * A Logging formatter that will generate Common Log-Format Logfiles
 */
public final class ClfLogFormatter extends HeaderFormatter
{
  private static final String formatterName = "loggingProxyFormatter";
  
  public ClfLogFormatter(boolean isHeaderEnabled){
    super(isHeaderEnabled,"{0} - {1} {2} +000] \"{4} {5} {6}\" {7} {8} {9} {10} \"{12}\" {13} {14} {15} {16}\n","format=%Ses->client.ip% - %Req->vars.pauth-user% [%SYSDATE%] \"%Req->reqpb.proxy-request%\" %Req->srvhdrs.clf-status% %Req->vars.p2c-cl% %Req->srvhdrs.clf-ct% %Req->vars.wc-rc% \"%Req->headers.user-agent%\" %Req->vars.auth-type% %Req->vars.outbound-ip% %Req->headers.referer% %Req->vars.inbound-ip%\n");
    this.headerEnabled = isHeaderEnabled;
  }

  /**
   * Will cut a string at the first ; delimiter and put quotes around the part before it
   */
  public static final String quoteClientField(String s)
  {
    // Only the text before the first semicolon is kept and quoted, so abc;def becomes "abc". Text
    // without a semicolon, or null, is returned unchanged.
    String parseS = s;
    if(parseS != null)
    {
      int semi = parseS.indexOf(";");
      if(semi != -1)
        parseS = String.format("\"%s\"",parseS.substring(0,semi));
    }
    return parseS;
  }
  
  /**
   * Maps the record parameters onto the common log format pattern.
   */
  public String format(java.util.logging.LogRecord record)
  {
    String methodName = "format";
    Object[] parms = record.getParameters();
    String formatted = null;
    //Without parameters the message is returned as it is
    if(parms != null)
    {
      // Slots 3 and 11 stay null, and the pattern has no {3} or {11}. parms needs at least 14
      // entries. For the date, a record with more than 15 parameters uses parms[15] as it is;
      // otherwise parms[2] must be a Long in milliseconds.
      Object[] fparms = new Object[17];
      fparms[0] = parms[0];
      //Spaces in the user entry are escaped, an empty entry becomes "-"
      fparms[1] = (parms[1] != null && !parms[1].toString().isEmpty()) ? parms[1].toString().replace(" ", "%20") : "-";
      //Format the Server response Date-Time value
      fparms[2] = (parms.length > 15) ? parms[15] : DateUtil.formatClfDate(((Long)parms[2]).longValue());
      fparms[4] = parms[4];
      fparms[5] = parms[5];
      fparms[6] = parms[6];
      fparms[7] = parms[7];
      // An empty or missing parameter 8 becomes 0. An empty or missing parameter 9 becomes "-";
      // any other value of parameter 9 goes through quoteClientField.
      fparms[8] = (parms[8] != null && !parms[8].toString().isEmpty()) ? parms[8] : "0";
      fparms[9] = (parms[9] != null && !parms[9].toString().isEmpty()) ? quoteClientField(parms[9].toString()) : "-";
      fparms[10] = parms[10];
      fparms[12] = parms[12];
      fparms[13] = parms[13];
      // Parameters 16 to 18 are optional, so a 16-entry record gets "-" in slots 14, 15 and 16.
      fparms[14] = (parms.length > 16 && parms[16] != null) ? parms[16] : "-";
      fparms[15] = (parms.length > 17 && parms[17] != null) ? parms[17] : "-";
      fparms[16] = (parms.length > 18 && parms[18] != null) ? parms[18] : "-";      
      formatted = utilProperties.format(name,fparms);
    }else
      formatted = record.getMessage();

    return formatted;
  }
}
