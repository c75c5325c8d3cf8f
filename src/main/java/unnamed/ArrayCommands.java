/*
 * Builds and sends array-management requests from this machine to other machines in the array.
 * These cover state and version queries, notices to add or remove a primary, a full configuration
 * sync of a secondary, and a startup notice to the primary. Most methods call clearRequest and
 * open a <top> element. They then append one XmlWriter.toXml call per remote method, adding a
 * matching label to the inherited actions list, and hand the XML, labels and target names to an
 * inherited send method. Files placed in the inherited files list travel with the request through
 * the transferFile fragment. The add and remove primary notices skip the XML and go through
 * readValues with an ArrayControlMessage.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import wc.cf.server.cfsCfgMaster;
import wc.jetty.jal.cloud.BandwidthThrottle;
import wc.jetty.jal.cloud.DataManager;
import wc.utils.ad.adManager;
import wc.utils.array.array;
import wc.utils.array.arrayJettyUtilities;
import wc.utils.list.listhackInterface;
import wc.utils.utilProductPaths;

public class ArrayCommands extends RemoteCommandBase
   {

   private static final String logCategory = "calArray";

   /******
    * Get the status of an Array
    *******/

   public Map<String, Object> getArrayState(final String machineName)
      {
      // Each single-machine overload in this class follows this pattern: wrap the name in a list,
      // call the batch form, and return the entry the batch map holds under that same name.
      ArrayList<String> machineNames = new ArrayList<String>();
      machineNames.add(machineName);
      return this.getArrayState(machineNames).get(machineName);
      }

   public Map<String, Map<String, Object>> getArrayState (final Collection<String> machineNames)
      {
      StringBuffer xmlRequest = new StringBuffer();

      this.clearRequest();
      xmlRequest.append("<top>");
      // Two no-argument queries go to the array singleton, with the labels isPrimary and
      // hasSecondaries added in the same order as the calls appended to the XML.
      xmlRequest.append(XmlWriter.toXml(array.getInstance(), "isPrimary", this.arguments));
      this.actions.add("isPrimary");
      xmlRequest.append(XmlWriter.toXml(array.getInstance(), "hasSecondaries", this.arguments));
      this.actions.add("hasSecondaries");
      xmlRequest.append("</top>");

      // sendForResult yields a map keyed by machine name, which the single-machine overload above
      // indexes.
      return this.sendForResult(xmlRequest.toString(), this.actions, machineNames,  "Getting Array State");
      }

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
      // The labels differ from the method names: productGet is recorded as product,
      // arrayVersionGet as version and buildNumberGet as buildNumber.
      xmlRequest.append(XmlWriter.toXml(cfsCfgMaster.productInfo, "productGet", this.arguments));
      this.actions.add("product");
      xmlRequest.append(XmlWriter.toXml(cfsCfgMaster.productInfo, "arrayVersionGet", this.arguments));
      this.actions.add("version");
      xmlRequest.append(XmlWriter.toXml(cfsCfgMaster.productInfo, "buildNumberGet", this.arguments));
      this.actions.add("buildNumber");
      xmlRequest.append("</top>");

      return this.sendForResult(xmlRequest.toString(), this.actions, machineNames,  "Getting Product Version");
      }

   /******
    * Notify another Array to add this Array as a Secondary
    *******/

   public String addPrimary(final String machineName)
      {
      ArrayList<String> machineNames = new ArrayList<String>();
      machineNames.add(machineName);
      return this.addPrimary(machineNames).get(machineName);
      }

   public Map<String, String> addPrimary(final Collection<String> machineNames)
      {
      // No XML is built here; an ArrayControlMessage carrying the addPrimary action goes to
      // readValues, which returns a string for each machine name.
      return this.readValues(new ArrayControlMessage(ArrayControlMessage.ArrayAction.addPrimary), machineNames);
      }

   /******
    * Notify another Array to remove this Array as a Secondary
    *******/

   public String removePrimary(final String machineName)
      {
      ArrayList<String> machineNames = new ArrayList<String>();
      machineNames.add(machineName);
      return this.removePrimary(machineNames).get(machineName);
      }

   public Map<String, String> removePrimary(final Collection<String> machineNames)
      {
      // Same as addPrimary but with the removePrimary action.
      return this.readValues(new ArrayControlMessage(ArrayControlMessage.ArrayAction.removePrimary), machineNames);
      }

   /******
    * Synchronize another Array as a Secondary
    *******/

   public void synchronize (final String machineName, final CommunicationCallback responseHandler)
      {
      ArrayList<String> machineNames = new ArrayList<String>();
      machineNames.add(machineName);
      // Nothing is returned; replies reach responseHandler through the batch form.
      this.synchronize(machineNames, responseHandler);
      }

   public void synchronize (final Collection<String> machineNames, final CommunicationCallback responseHandler)
      {
      // One request copies this machine's configuration onto each target, in this order: metric
      // properties, cfsConfig settings, the optional blocking-message, log, storage and
      // authentication data, the download schedule, directory clears and attached files, then file
      // transfers and a service restart.
      StringBuilder xmlRequest = new StringBuilder();
      this.clearRequest();
      xmlRequest.append("<top>");

      // Sentinel default for System.getProperty, so an unset property is skipped. A property whose
      // value is literally NOT_SET is skipped as well.
      final String NOT_SET = "NOT_SET";

      //List of metric property names
      List<String> properties = Arrays.asList("wc.reporter.metric.esserver.name", "wc.reporter.metric.esserver.port", "wc.reporter.metric.index", "wc.reporter.metric.buffersize");

         //for each property check to see if set and if so add it to the list
      properties.stream().forEach((property) ->
      {
      String value = System.getProperty(property, NOT_SET);
      if(!value.equals(NOT_SET))
         {
         // Each set property becomes its own updateDynamicProperties call with its name and value
         // as arguments, so arguments is cleared for every property. A literal percent sign is
         // sent as %25; for example, 80% becomes 80%25.
         this.arguments.clear();
         this.arguments.add(property);
         this.arguments.add(value.replaceAll("%", "%25"));

         xmlRequest.append(XmlWriter.toXml("wc.cf.server.cfs", "updateDynamicProperties", this.arguments));

         this.actions.add("Metric Property: " + property);
         }
      });


      //+SERIAL_NUMBER
      this.arguments.clear();
      // The +"" concatenation turns the getter's result into its string form before it is passed
      // to serialNumberSet on the target.
      this.arguments.add(this.cfsConfig.serialNumberGet()+"");
      xmlRequest.append(XmlWriter.toXml(this.cfsConfig, "serialNumberSet", this.arguments));
      this.actions.add("serialNumberSet");

      //+ORGANIZATION_NAME
      this.arguments.clear();
      // Every setting below follows the same steps: clear arguments, add the local value, append
      // the matching setter call, and record its label. The target then receives this machine's
      // values.
      this.arguments.add(this.cfsConfig.organizationNameGet());
      xmlRequest.append(XmlWriter.toXml(this.cfsConfig, "organizationNameSet", this.arguments));
      this.actions.add("organizationNameSet");

      //+EXPORTKEYOBJECT

      this.arguments.clear();
      
      xmlRequest.append(XmlWriter.toXml(this.cfsConfig, "setKeyObject", this.arguments));
      this.actions.add("setKeyObject");
      
      //+WCUCK_NAME
      this.arguments.clear();
      this.arguments.add(this.cfsConfig.currentKeyGet());
      xmlRequest.append(XmlWriter.toXml(this.cfsConfig, "currentKeySet", this.arguments));
      this.actions.add("currentKeySet");

      //+EMAIL_ADDRESS_ADMINISTRATOR_TO
     this.arguments.clear();
     this.arguments.add(this.cfsConfig.emailAddressAdministratorToGet());
     xmlRequest.append(XmlWriter.toXml(this.cfsConfig, "emailAddressAdministratorToSet", this.arguments));
     this.actions.add("emailAddressAdministratorToSet");
  
      //+EMAIL_SERVER
      this.arguments.clear();
      this.arguments.add(this.cfsConfig.emailServerGet());
      xmlRequest.append(XmlWriter.toXml(this.cfsConfig, "emailServerSet", this.arguments));
      this.actions.add("emailServerSet");
  
      //+EMAIL_SERVER_NAME
     this.arguments.clear();
     this.arguments.add(this.cfsConfig.emailServerNameGet()+"");
     xmlRequest.append(XmlWriter.toXml(this.cfsConfig, "emailServerNameSet", this.arguments));
     this.actions.add("emailServerNameSet");
  
      //+EMAIL_SERVER_PORT
     this.arguments.clear();
     this.arguments.add(this.cfsConfig.emailServerPortGet());
     xmlRequest.append(XmlWriter.toXml(this.cfsConfig, "emailServerPortSet", this.arguments));
     this.actions.add("emailServerPortSet");

      //+AUTO
      this.arguments.clear();
      // The encryption label is what is sent as the ldapAutoSet argument; the encryption level, as
      // a string, is sent to ldapTimeSet.
      this.arguments.add(this.cfsConfig.getEncryptionLabel());
      xmlRequest.append(XmlWriter.toXml(this.cfsConfig, "ldapAutoSet", this.arguments));
      this.actions.add("ldapAutoSet");

      //+TIME
      this.arguments.clear();
      this.arguments.add(this.cfsConfig.getEncryptionLevel()+"");
      xmlRequest.append(XmlWriter.toXml(this.cfsConfig, "ldapTimeSet", this.arguments));
      this.actions.add("ldapTimeSet");

      //+AD_FILE
     this.files.add(adManager.getInstance().fileGet());

      // The blocking-message file and the log-deletion settings are sent only when the product has
      // a blocking message file; both sit inside this branch.
      if (cfsCfgMaster.productInfo.hasBlockingMessageFile())
         {
         boolean fLocalFile = false;
         String blockingMessageFile;

         if(!this.cfsConfig.filterBlockingMessageFileGet().startsWith("http://")
            && !this.cfsConfig.filterBlockingMessageFileGet().startsWith("https://"))
            {
            fLocalFile = true;
            blockingMessageFile = utilProductPaths.createDbPath("array_" + new File(this.cfsConfig.filterBlockingMessageFileGet()).getName());
            //Make a local copy of the blocking message file to send along.
            FileUtil.copyFile(this.cfsConfig.filterBlockingMessageFileGet(), blockingMessageFile);
            }
         else
            {
            // A URL is sent unchanged and no file is attached for it.
            blockingMessageFile = this.cfsConfig.filterBlockingMessageFileGet();
            }

        //+ServiceDownBlockURL
        this.arguments.clear();
        this.arguments.add(blockingMessageFile);
        xmlRequest.append(XmlWriter.toXml(this.cfsConfig, "filterBlockingMessageFileSetFromArray", this.arguments));
        this.actions.add("filterBlockingMessageFileSetFromArray");

        // Only the local copy is attached, matching the path passed to
        // filterBlockingMessageFileSetFromArray above.
        if(fLocalFile)
           {
           this.files.add(blockingMessageFile);
           }
         
        //+LOG_FILE 
        this.arguments.clear();
        // Reads this device's log deletion settings as JSON and sets customer to the same serial
        // and current_username to array_Sync. The whole object is sent as one string argument to
        // DataManager.setLogFileDeleteSettings.
        JSONObject logDeletionSettings = new JSONObject(DataManager.getLogFileDeleteSettings(DeviceAddress.fourSerial.getSerialNumber()));
        logDeletionSettings.put("customer", DeviceAddress.fourSerial.getSerialNumber());
        logDeletionSettings.put("current_username", "array_Sync");
        this.arguments.add(logDeletionSettings.toString());
        xmlRequest.append(XmlWriter.toXml("wc.jetty.jal.cloud.DataManager", "setLogFileDeleteSettings", this.arguments));
        this.actions.add("setLogFileDeleteSettings");
        }
        
        this.arguments.clear();
        // Same JSON steps for the dashboard limit, but outside the blocking-message branch, so it
        // is sent for every product.
        JSONObject dashboardLimitSettings = new JSONObject(DataManager.getDashboardLimit(DeviceAddress.fourSerial.getSerialNumber()));
        dashboardLimitSettings.put("customer", DeviceAddress.fourSerial.getSerialNumber());
        dashboardLimitSettings.put("current_username", "array_Sync");
        this.arguments.add(dashboardLimitSettings.toString());
        xmlRequest.append(XmlWriter.toXml("wc.jetty.jal.cloud.DataManager", "setDashboardLimit", this.arguments));
        this.actions.add("setDashboardLimit");
        
        // import/storage file 
        if (cfsCfgMaster.productInfo.hasImportStorage())
            {
            //+IMPORT_STORAGE_LOCATION
             this.arguments.clear();
             // Only for products with import storage: the archive mode is sent as the storage
             // location and the storage file is attached.
             this.arguments.add(this.cfsConfig.getArchiveMode());
             xmlRequest.append(XmlWriter.toXml(this.cfsConfig, "importStorageLocationSet", this.arguments));
            this.actions.add("importStorageLocationSet");

            //+STORAGE_FILE 
            this.files.add(cfsCfgMaster.xmgr.storageFileGet());
            }

         //+AUTOMATIC_UPDATE
         this.arguments.clear();
         // The download schedule (automatic update flag, hour, AM/PM and email confirmation) is
         // sent for every product; the flag and the confirmation value are turned into strings
         // first.
         this.arguments.add(this.cfsConfig.dlAutomaticUpdateGet()+"");
         xmlRequest.append(XmlWriter.toXml(this.cfsConfig, "dlAutomaticUpdateSet", this.arguments));
         this.actions.add("dlAutomaticUpdateSet");

         //+HOUR
         this.arguments.clear();
         this.arguments.add(this.cfsConfig.dlHourGet());
         xmlRequest.append(XmlWriter.toXml(this.cfsConfig, "dlHourSet", this.arguments));
         this.actions.add("dlHourSet");

         //+AM_PM
         this.arguments.clear();
         this.arguments.add(this.cfsConfig.dlHourAmPmGet());
         xmlRequest.append(XmlWriter.toXml(this.cfsConfig, "dlHourAmPmSet", this.arguments));
         this.actions.add("dlHourAmPmSet");

         //+SEND_EMAIL_CONFIRMATION
         this.arguments.clear();
         this.arguments.add(this.cfsConfig.dlEmailConfirmationGet()+"");
         xmlRequest.append(XmlWriter.toXml(this.cfsConfig, "dlEmailConfirmationSet", this.arguments));
         this.actions.add("dlEmailConfirmationSet");



      // The GAI directory clear is placed in the request ahead of the file transfer appended near
      // the end. The GAI file paths, the policies file and the timeframe filter file are then
      // attached.
      this.arguments.clear();
      this.arguments.add(arrayJettyUtilities.DirectoryType.GAI);
      xmlRequest.append(XmlWriter.toXml("wc.utils.array.arrayJettyUtilities", "removeDirectoryContents", this.arguments));
      this.actions.add("gaiDirectoryClear");

      this.files.addAll(GaiFileSource.getInstance().getFilePaths());

      this.files.add(PolicyManager.getInstance().getPoliciesFile());

      this.files.add(TimeframeFilterManager.getInstance().getFilePath());

      //+AUTHENTICATION
      if (cfsCfgMaster.productInfo.hasAuthentication())
         {
         // With authentication, authentication.json is attached and the encoded throttle policies
         // are passed to loadArrayData on a BandwidthThrottle built for this device's serial.
         this.files.add(utilProductPaths.createDbPath("authentication.json"));
      
        //+Throttle_File
         this.arguments.clear();
         this.arguments.add(CalProxy.encodeThrottlePolicies());
		 xmlRequest.append(XmlWriter.toXml(new BandwidthThrottle(DeviceAddress.fourSerial.getSerialNumber()), "loadArrayData", this.arguments));

         }

      //+WCUCK_FILE
      this.files.add(utilProductPaths.createDbPath("wcuck.cfg"));

      //+ACCOUNTS_FILE
     this.files.add(utilProductPaths.createDbPath(BrowserUserAccountManager.getAccountsFileName()));

      // A native list plugin needs only customUrlEntries.xml. Otherwise both category directories
      // are cleared on the target and every file listed in the local categories and custom
      // categories directories is attached, much as CategoryCommands.updateCategories does.
      if(listhackInterface.getInstance().getListPlugin().isNativeListPlugin())
        {
      this.arguments.clear();


      this.files.add(utilProductPaths.createDbPath("customUrlEntries.xml"));

        }
      else
         {
        this.arguments.clear();
        this.arguments.add(arrayJettyUtilities.DirectoryType.CATEGORIES);
        xmlRequest.append(XmlWriter.toXml("wc.utils.array.arrayJettyUtilities", "removeDirectoryContents", this.arguments));
        this.actions.add("categoriesDirectoryClear");

        FileUtil categoriesDirectoryFiles = new FileUtil();
        String dir = utilProductPaths.getCategoriesDirectory();

        categoriesDirectoryFiles.listDirectory(dir);

        for(final String fileName : categoriesDirectoryFiles.fileNames)
            {
            files.add(utilProductPaths.createPath(dir, fileName));
            }

         this.arguments.clear();
         this.arguments.add(arrayJettyUtilities.DirectoryType.CUSTOMCATEGORIES);
         xmlRequest.append(XmlWriter.toXml("wc.utils.array.arrayJettyUtilities", "removeDirectoryContents", this.arguments));
         this.actions.add("customCategoriesDirectoryClear");

         dir = utilProductPaths.getCustomCategoriesDirectory();
         categoriesDirectoryFiles.listDirectory(dir);

         for (final String fileName : categoriesDirectoryFiles.fileNames)
            {
            files.add(utilProductPaths.createPath(dir, fileName));
            }
         }

      // The classification policy file is attached on both branches.
      this.files.add(ClassificationIoManager.POLICY_FILE_PATH);

      //+SEND_FILES
      xmlRequest.append(this.transferFile(3));

      //+TRANSFER_DEFAULT_file
      xmlRequest.append(this.transferDefaultFile());

      //+RESTART_SERVICE
      xmlRequest.append(this.restartService());

      // The file-transfer, default-file and restart fragments appended just above are the last
      // items in the request. The XML, labels and names then go to sendRequestWithCallback, whose
      // result goes to responseHandler.
      xmlRequest.append("</top>");

      this.sendRequestWithCallback(xmlRequest.toString(), this.actions, machineNames, responseHandler, "Synchronizing");
      }

   /*
    * send "I am up" message to primary.
    */

   public void notifyOfStartup()
      {
      final String METHODNAME = "notifyOfStartup";

      StringBuffer xmlRequest = new StringBuffer();

      this.clearRequest();
      xmlRequest.append("<top>");
      this.arguments.clear();
      // Passes this machine's own unique name to arrayJettyUtilities.notifyOfStartup on the
      // target.
      this.arguments.add(array.getInstance().localGet().uniqueNameGet());
      xmlRequest.append(XmlWriter.toXml("wc.utils.array.arrayJettyUtilities", "notifyOfStartup", this.arguments));
      this.actions.add("notifyOfStartup");
      xmlRequest.append("</top>");

      // The only target is the current primary from the array singleton. sendRequest returns
      // nothing, so no reply is read here.
      HashSet<String> machineNamesSet = new HashSet<String>();
      machineNamesSet.add(array.getInstance().primaryGet().uniqueNameGet());

      this.sendRequest(xmlRequest.toString(), this.actions, machineNamesSet, "Startup Notification");
      }
   }
