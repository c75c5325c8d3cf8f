/*
 * Sends AD and GAI data to other machines. It can send the AD configuration file and wcuck.cfg
 * followed by a service restart, or the GAI files via transferFile(3), or the AD import schedule
 * as setter calls on adManager. All three use sendRequest, so nothing is returned.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;

import wc.utils.ad.adManager;
import wc.utils.logging.logging;

public class GaiDataCommands extends RemoteCommandBase
   {
   private static final String logCategory = "calGaiData";


   public void sendAdConfiguration(final String machineName)
      {
      ArrayList<String> machineNames = new ArrayList<String>();
      machineNames.add(machineName);
      this.sendAdConfiguration(machineNames);
      }

   public void sendAdConfiguration (final Collection<String> machineNames)
      {
      StringBuffer xmlRequest = new StringBuffer();

      this.clearRequest();

      xmlRequest.append("<top>");
      // Attaches the AD file and wcuck.cfg, then appends the default-file transfer and a restart
      // so the target reloads them.
      this.files.add(adManager.getInstance().fileGet());
      this.files.add("wcuck.cfg");
      xmlRequest.append(this.transferDefaultFile());
      xmlRequest.append(this.restartService());
      xmlRequest.append("</top>");

      this.sendRequest(xmlRequest.toString(), this.actions, machineNames, "Sending AD configuration and Restarting Service");
      }

   public void sendGaiFiles(final Collection<String> machineNames)
      {
      StringBuffer xmlRequest = new StringBuffer();

      this.clearRequest();

      xmlRequest.append("<top>");

      this.files.addAll(GaiFileSource.getInstance().getFilePaths());

      xmlRequest.append(this.transferFile(3));

      xmlRequest.append("</top>");

      // The full request XML is logged only when medium-level logging is ready.
      if(logging.getInstance().pmedReady())
         {
         logging.getInstance().pmed(logCategory, "sendGaiFiles", "Sending " + xmlRequest.toString());
         }

      this.sendRequest(xmlRequest.toString(), this.actions, machineNames, "Sending GAI Files to secondary");
      }

   public void scheduleAdImport(final String machineName)
      {
      ArrayList<String> machineNames = new ArrayList<String>();
      machineNames.add(machineName);
      this.scheduleAdImport(machineNames);
      }

   public void scheduleAdImport (final Collection<String> machineNames)
      {
      StringBuffer xmlRequest = new StringBuffer();

      this.clearRequest();

      xmlRequest.append("<top>");
      // The schedule time and email confirmation are sent through their setters, and
      // putConfiguration follows with no arguments. No action labels are recorded for these calls.
      this.arguments.add(adManager.getInstance().schedTimeGet());
      xmlRequest.append(XmlWriter.toXml(adManager.getInstance(), "schedTimeSet", this.arguments));

      this.arguments.clear();
      this.arguments.add(adManager.getInstance().emailConfirmationGet());
      xmlRequest.append(XmlWriter.toXml(adManager.getInstance(), "emailConfirmationSet", this.arguments));

      this.arguments.clear();
      xmlRequest.append(XmlWriter.toXml(adManager.getInstance(), "putConfiguration", this.arguments));

      xmlRequest.append("</top>");

      this.sendRequest(xmlRequest.toString(), this.actions, machineNames, "Schedule AD Import Settings");
      }

   }
