/*
 * Fetches chart data from other machines by sending one getChartData call whose only argument is
 * the given dbCall. The GAI unique names serve as the machine names for sendForResult, and the
 * single-name overload returns that name's entry.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import wc.utils.database.dbCall;

public class DashboardCommands extends RemoteCommandBase
   {
   private static final String logCategory = "calDashboard";


   public Map<String, Object> getChartData(final String gaiUniqueName, final dbCall call)
      {
      ArrayList<String> gaiUniqueNames = new ArrayList<String>();
      gaiUniqueNames.add(gaiUniqueName);
      return this.getChartData(gaiUniqueNames, call).get(gaiUniqueName);
      }

   public Map<String, Map<String, Object>> getChartData(final Collection<String> gaiUniqueNames, final dbCall call)
      {
      StringBuffer xmlRequest = new StringBuffer();

      this.clearRequest();
      // The dbCall is the sole argument and is added right after clearRequest.
      this.arguments.add(call);

      xmlRequest.append("<top>");
      xmlRequest.append(XmlWriter.toXml("wc.utils.array.arrayJettyUtilities", "getChartData", this.arguments));
      this.actions.add("chartData");
      xmlRequest.append("</top>");

      return this.sendForResult(xmlRequest.toString(), this.actions, gaiUniqueNames, "Getting Chart Data");
      }

   }
