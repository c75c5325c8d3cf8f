/*
 * Holds one captured packet's addresses, ports, protocol, header and payload, plus the results
 * that later analysis steps write: user name, application name, identification, how it was
 * identified, and whether it is blocked. Fields start at placeholder values and are filled through
 * setters. The mark methods only ever turn flags on. The three renderings (debug text, a two-line
 * log summary followed by a hex dump of the payload, and a java.util.logging record) read the same
 * fields.
 */
package unnamed;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import wc.cf.server.cfsCfgMaster;

public class ClientData
{
   public static final String PROTO_TCP = "tcp";
   public static final String PROTO_UDP = "udp";
   public static final String PROTO_GRE = "gre";
   /**
    * Default user name, kept until setUserName replaces it.
    */
   private static final String NO_CLIENT = "noclient";

   private String srcAddr;
   private int srcPort;
   private String dstAddr;
   private int dstPort;
   private String protocol;
   private byte[] header;
   private byte[] data;
   private int size;
   private String userName;
   private String appName;
   private boolean analyzed;
   private String identification;
   private boolean byPort;
   private boolean bySignature;
   private boolean byAppName;
   private boolean blocked;

   public ClientData()
   {
      // Placeholders mark unset fields: -1 for ports and size, and empty byte arrays so hexDump
      // and length reads never meet null. Identification starts null, which toLogString and
      // toLogRecord report as UNKNOWN.
      protocol = "unknown";
      srcAddr = "";
      srcPort = -1;
      dstAddr = "";
      dstPort = -1;
      header = new byte[0];
      data = new byte[0];
      size = -1;
      userName = NO_CLIENT;
      appName  = "-";
      analyzed = false;
      identification = null;
      byPort = false;
      bySignature = false;
      byAppName = false;
      blocked = false;
   }

   @Override
   public String toString()
   {
      StringBuffer sb = new StringBuffer();

      sb.append(protocol).append(":");
      sb.append(srcAddr + "/" + srcPort);
      sb.append(" to ");
      sb.append(dstAddr + "/" + dstPort);
      sb.append(" size(").append(size).append("),");
      sb.append("userName(").append(userName).append("),");
      sb.append("applicationName(").append(appName).append("),");
      sb.append("identification(").append(identification).append("),");
      // Only the first set flag is reported, in the order port, signature, application name, so a
      // record marked both by port and by signature shows only the port.
      if (byPort)
         sb.append("by port(").append(byPort).append("),");
      else if (bySignature)
         sb.append("by signature(").append(bySignature).append("),");
      else if (byAppName)
         sb.append("by application name(").append(byAppName).append("),");
      sb.append("blocked(").append(blocked).append(").");
      
      return sb.toString();
   }

   public String toLogString()
   {
      StringBuffer sb = new StringBuffer();
      
      sb.append(protocol).append(":");
      sb.append(srcAddr).append("/").append(srcPort);
      sb.append(" <to> ");
      sb.append(dstAddr).append("/").append(dstPort);
      sb.append("\n");
      
      sb.append(userName).append(":");
      // A missing identification skips the method suffix; with an identification but no flag set,
      // the suffix is "(unknown)".
      if (identification == null)
         sb.append("UNKNOWN");
      else
      {
         sb.append(identification);
         if (byPort)
            sb.append("(port)");
         else if (bySignature)
            sb.append("(signature)");
         else if (byAppName)
            sb.append("(appname)");
         else
            sb.append("(unknown)");
      }
      sb.append(":").append((blocked == true) ? "BLOCKED" : "ALLOW");
      sb.append("\n").append(hexDump(data));
      
      return sb.toString();
   }
   
   public LogRecord toLogRecord()
   {
      // Placeholders {0} to {8} map by position onto the nine-element array below: protocol,
      // source address and port, destination address and port, user name, identification,
      // identification method and verdict.
      LogRecord ret = new LogRecord(Level.INFO, "{0} {1}/{2} --to-- {3}/{4} {5},{6},{7},{8}");
	  
	  Object[] dataHolder = {protocol, srcAddr, srcPort, dstAddr, dstPort, userName, "UNKNOWN", "unknown", ""};
	  ret.setParameters(dataHolder);
      // Slots 6 and 7 keep their defaults "UNKNOWN" and "unknown" unless an identification or a
      // method flag is set; slot 7 uses the same port, signature, appname precedence as
      // toLogString.
      if (identification != null)
         dataHolder[6] = identification;
      if (byPort)
         dataHolder[7] = "port";
      else if (bySignature)
         dataHolder[7] = "signature";
      else if (byAppName)
         dataHolder[7] = "appname";
      
      dataHolder[8] = (blocked == true) ? "BLOCKED" : "ALLOW";
      
      return ret;
   }

   /**
    * Builds rows of 16 bytes: an offset label, the bytes as hex pairs with an extra space after
    * every eighth, then the ASCII column. A row is emitted at every 16th byte and both builders
    * are reset, so a shorter tail is left for the trailer block. An empty array yields an empty
    * string.
    */
   public static String hexDump(final byte[] buff)
   {
      StringBuffer sb1 = new StringBuffer();
      StringBuffer sb2 = new StringBuffer();
      StringBuffer ret = new StringBuffer();
      int index = 0;

      for (index = 0; index < buff.length; index++)
      {
         sb1.append(toHex(buff[index])).append(" ");
         if (((index + 1) % 8) == 0)
            sb1.append(" ");
         
         // Only bytes 0x20 to 0x7E print as themselves; Java bytes are signed, so values 0x80 to
         // 0xFF are negative and also become '.'.
         if (buff[index] >= 0x20 && buff[index] <= 0x7E)
            sb2.append((char)buff[index]);
         else
            sb2.append(".");
         if (((index + 1) % 8) == 0)
            sb2.append("  ");
         
         if (((index + 1) % 16) == 0)
         {
            // The label is the index of the row's last byte, so the first full row is labelled
            // from 15 and the second from 31.
            ret.append(StringUtils.padAligned("" + index, "0", 4, "__RIGHT")).append("  ");
            ret.append(sb1);
            
            // Process the padding.
            for (int count = sb1.length(); count < 16; count++)
               ret.append(" ");
            ret.append(" ");
            
            ret.append(sb2).append("\n");
            sb1 = new StringBuffer();
            sb2 = new StringBuffer();
         }
      }
      
      // This section handles the trailer on the buffer if some
      // left over data is still in the first buffer.
      if (sb1.length() > 0)
      {
         // After the loop index equals buff.length, so a 20-byte buffer labels its four-byte
         // trailer row from 20; the hex text is padded to 47 characters before the ASCII column.
         ret.append(StringUtils.padAligned("" + index, "0", 4, "__RIGHT")).append("  ");
         ret.append(sb1);
         
         // Process the padding.
         for (int count = sb1.length(); count < 47; count++)
            ret.append(" ");
         ret.append("    ");
         
         ret.append(sb2).append("\n");
      }
      
      return ret.toString();
   }

   /**
    * Maps the high and low four bits to lowercase hex digits; masking after the shift drops sign
    * extension, so byte -1 gives (-1 >> 4) & 0x0F = 15 and 15, producing "ff".
    */
   public static String toHex(byte b)
   {
      char[] hexVal = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                        'a', 'b', 'c', 'd', 'e', 'f' };
      char tmpArr[] = new char[2];

      // Do the left side first (a nibble of 4 bits).
      tmpArr[0] = hexVal[(b >> 4) & 0x0F];
      tmpArr[1] = hexVal[b & 0x0F];
      
      return new String(tmpArr);
   }

   public String getProtocol()
   {
      return protocol;
   }

   public String getSrcAddr()
   {
      return srcAddr;
   }

   public int getSrcPort()
   {
      return srcPort;
   }

   public String getDstAddr()
   {
      return dstAddr;
   }

   public int getDstPort()
   {
      return dstPort;
   }

   public byte[] getHeader()
   {
      return header;
   }

   public byte[] getData()
   {
      return data;
   }

   public int getSize()
   {
      return size;
   }
   
   public String getUserName()
   {
      return userName;
   }

   public String getAppName()
   {
      return appName;
   }

   public boolean isAnalyzed()
   {
      return analyzed;
   }

   public String getIdentification()
   {
      return identification;
   }

   public boolean isByPort()
   {
      return byPort;
   }

   public boolean isBySignature()
   {
      return bySignature;
   }

   public boolean isByAppName()
   {
      return byAppName;
   }

   public boolean isBlocked()
   {
      return blocked;
   }
   
   public void setProtocol(String protocol)
   {
      this.protocol = protocol;
   }

   /**
    * Each source address assignment is also passed to ConnectionStats.setLoggingInfo, so every
    * packet the factory builds reports its source address there.
    */
   public void setSrcAddr(String srcAddr)
   {
      this.srcAddr = srcAddr;
      ConnectionStats.setLoggingInfo(this.srcAddr);
   }

   public void setSrcPort(int srcPort)
   {
      this.srcPort = srcPort;
   }

   public void setDstAddr(String dstAddr)
   {
      this.dstAddr = dstAddr;
   }

   public void setDstPort(int dstPort)
   {
      this.dstPort = dstPort;
   }

   public void setHeader(byte[] header)
   {
      this.header = header;
   }

   public void setData(byte[] data)
   {
      this.data = data;
   }

   public void setSize(int size)
   {
      this.size = size;
   }
   
   /**
    * The stored name is whatever cfsCfgMaster.normalizeIdWithDefaults returns for the input, not
    * the raw value.
    */
   public void setUserName(String userName)
   {
      this.userName = cfsCfgMaster.normalizeIdWithDefaults(userName);
   }

   public void setAppName(String appName)
   {
      this.appName = appName;
   }

   public void markAnalyzed()
   {
      this.analyzed = true;
   }

   public void setIdentification(String identification)
   {
      this.identification = identification;
   }
   
   public void markByPort()
   {
      this.byPort = true;
   }

   public void markBySignature()
   {
      this.bySignature = true;
   }

   public void markByAppName()
   {
      this.byAppName = true;
   }

   public void markBlocked()
   {
      this.blocked = true;
   }
   
   public boolean hasUserName()
   {
      return !userName.equals("-");
   }

   public boolean isTcp()
   {
      return protocol.equals(PROTO_TCP);
   }

   public boolean isUdp()
   {
      return protocol.equals(PROTO_UDP);
   }

   public boolean isGre()
   {
      return protocol.equals(PROTO_GRE);
   }

   public boolean isDenied()
   {
      return blocked;
   }

   /**
    * Packets are grouped by source address and protocol only, joined by StringUtils.startOfText;
    * ports and destination take no part, so two tcp connections from one host share a key.
    */
   public String getKey()
   {
      return srcAddr + StringUtils.startOfText + protocol;
   }
}
