/*
 * Maps a product code string to a ProductVersion instance. createProduct runs the code through
 * RotCipher.decodeROT13 and compares the result, ignoring case, with the name constants in a fixed
 * order. It returns a new object of the matching type on each call.
 */
package unnamed;

public class VersionFactory
{

   private static final String versionBuilderName = "VersionBuilder";
   private static final String reporterName = "CYFIN Reporter";
   private static final String cyfinSaName = "CYFIN SA";
   private static final String cyfinVmName = "CYFIN VM";
   private static final String cyblockIsaName = "Cyblock ISA";
   private static final String cyblockSaName = "Cyblock SA";
   private static final String cyblockProxyVmName = "CyBlock Proxy VM";
   private static final String cyblockApName = "Cyblock AP";
   private static final String cyblockDirectoryAgentName = "Cyblock Directory Agent";

   /**
    * Decoded text that matches no constant throws IllegalArgumentException, whose message carries
    * the code as received, before decoding. Only the cyblockSaName match looks at cloud; every
    * other match ignores it.
    */
   public final static ProductVersion createProduct(String code, boolean cloud)
   {
      String normalizedCode = RotCipher.decodeROT13(code);
      // The reporter branch also accepts one longer literal, compared against the decoded text the
      // same way.
      if (reporterName.equalsIgnoreCase(normalizedCode)
              || normalizedCode.equalsIgnoreCase("cyfin reporter professional"))
      {
         return new ReporterVersion();
      }
      else if (cyfinVmName.equalsIgnoreCase(normalizedCode))
      {
         return new CyfinVmProduct();
      }
      else if (cyblockProxyVmName.equalsIgnoreCase(normalizedCode))
      {
         return new ProxyExtendedVersion();
      }
      else if (cyfinSaName.equalsIgnoreCase(normalizedCode))
      {
         return new CsaVersion();
      }
      else if (cyblockIsaName.equalsIgnoreCase(normalizedCode))
      {
         return new ISAVersion();
      }
      else if (cyblockSaName.equalsIgnoreCase(normalizedCode))
      {
         if (cloud == true)
         {
            return new CloudVersion();
         }
         else
         {
            return new ProxyVersion();
         }
      }
      else if (cyblockApName.equalsIgnoreCase(normalizedCode))
      {
         return new ApplianceVersion();
      }
      else if (cyblockDirectoryAgentName.equalsIgnoreCase(normalizedCode))
      {
         return new DirectoryAgentVersion();
      }
      else
      {
         throw new IllegalArgumentException("ERROR: Invalid product code " + code);
      }

   } //End createProduct

}
