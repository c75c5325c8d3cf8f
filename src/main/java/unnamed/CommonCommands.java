/*
 * Queries the general status and version of other machines. Each batch method appends no-argument
 * query calls with a label per call and returns the per-machine map from sendForResult; each
 * single-machine overload wraps one name and returns its entry.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import wc.cf.server.cfsCfgMaster;

public class CommonCommands extends RemoteCommandBase
   {

   private static final String logCategory = "calCommon";

   /*
    * Get the user-friendly status of an Array product.
    */

   public Map<String, Object> getServerStatus(final String machineName)
      {
      ArrayList<String> machineNames = new ArrayList<String>();
      machineNames.add(machineName);
      return this.getServerStatus(machineNames).get(machineName);
      }

   public Map<String, Map<String, Object>> getServerStatus (final Collection<String> machineNames)
      {
      StringBuffer xmlRequest = new StringBuffer();

      this.clearRequest();
      xmlRequest.append("<top>");
      // Three queries on cfsConfig, recorded as isError, isWarning and statusMessage, give an
      // error flag, a warning flag and a short status text.
      xmlRequest.append(XmlWriter.toXml(cfsConfig, "isServerInErrorCondition", this.arguments));
      this.actions.add("isError");
      xmlRequest.append(XmlWriter.toXml(cfsConfig, "isServerInWarningCondition", this.arguments));
      this.actions.add("isWarning");
      xmlRequest.append(XmlWriter.toXml(cfsConfig, "serverStatusShortGet", this.arguments));
      this.actions.add("statusMessage");
      xmlRequest.append("</top>");

      return this.sendForResult(xmlRequest.toString(), this.actions, machineNames, "Getting Server Status");
      }

   /*
    * Get the version details for an Array.
    */

   public Map<String, Object> getProductVersion(final String machineName)
      {
      ArrayList<String> machineNames = new ArrayList<String>();
      machineNames.add(machineName);
      return this.getProductVersion(machineNames).get(machineName);
      }

   public Map<String, Map<String, Object>> getProductVersion (final Collection<String> machineNames)
      {
      StringBuffer xmlRequest = new StringBuffer();

      this.clearRequest();
      xmlRequest.append("<top>");
      // Same product, version and build-number queries as ArrayCommands.getProductVersion.
      xmlRequest.append(XmlWriter.toXml(cfsCfgMaster.productInfo, "productGet", this.arguments));
      this.actions.add("product");
      xmlRequest.append(XmlWriter.toXml(cfsCfgMaster.productInfo, "arrayVersionGet", this.arguments));
      this.actions.add("version");
      xmlRequest.append(XmlWriter.toXml(cfsCfgMaster.productInfo, "buildNumberGet", this.arguments));
      this.actions.add("buildNumber");
      xmlRequest.append("</top>");

      return this.sendForResult(xmlRequest.toString(), this.actions, machineNames, "Getting Product Version");
      }
   }
