/*
 * Pushes category data to other machines. updateCategories queues removal of the categories and
 * custom categories directories on each target, attaches every file listed in the matching local
 * directories plus the classification policy file, and sends them with transferFile(2).
 * updateNativeCategories attaches only customUrlEntries.xml and queues no directory clear. Both
 * pass an AsyncOutputLogger to sendRequestWithCallback, so replies are logged rather than
 * returned.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;

import wc.utils.array.arrayJettyUtilities;
import wc.utils.utilProductPaths;

public class CategoryCommands extends RemoteCommandBase
   {
   private static final String logCategory = "calCategories";

   public void updateCategories(final String machineName)
      {
      ArrayList<String> machineNames = new ArrayList<String>();
      machineNames.add(machineName);
      this.updateCategories(machineNames);
      }

   public void updateCategories(final Collection<String> machineNames)
      {
      StringBuffer xmlRequest = new StringBuffer();
      this.clearRequest();
      xmlRequest.append("<top>");
      this.arguments.clear();
      this.arguments.add(arrayJettyUtilities.DirectoryType.CATEGORIES);
      // The clear for each directory is appended before that directory's files are listed and
      // attached, so the request names the clear ahead of the transfer.
      xmlRequest.append(XmlWriter.toXml("wc.utils.array.arrayJettyUtilities", "removeDirectoryContents", this.arguments));
      this.actions.add("categoriesDirectoryClear");

      FileUtil categoriesDirectoryFiles = new FileUtil();
      String dir = utilProductPaths.getCategoriesDirectory();

      categoriesDirectoryFiles.listDirectory(dir);

      for(final String fileName : categoriesDirectoryFiles.fileNames)
         {
         files.add(utilProductPaths.createPath(dir, fileName));
         }
         
       // The classification policy file goes with the category files in the same transfer.
       files.add(ClassificationIoManager.POLICY_FILE_PATH);

      this.arguments.clear();
      this.arguments.add(arrayJettyUtilities.DirectoryType.CUSTOMCATEGORIES);
      xmlRequest.append(XmlWriter.toXml("wc.utils.array.arrayJettyUtilities", "removeDirectoryContents", this.arguments));
      this.actions.add("customCategoriesDirectoryClear");

      dir = utilProductPaths.getCustomCategoriesDirectory();
      categoriesDirectoryFiles.listDirectory(dir);

      for(final String fileName : categoriesDirectoryFiles.fileNames)
         {
         files.add(utilProductPaths.createPath(dir, fileName));
         }

      xmlRequest.append(this.transferFile(2));
      xmlRequest.append("</top>");

      this.sendRequestWithCallback(xmlRequest.toString(), this.actions, machineNames, new AsyncOutputLogger(), "Updating Category Modifications");
      }

   public void updateNativeCategories(final String machineName)
      {
      ArrayList<String> machineNames = new ArrayList<String>();
      machineNames.add(machineName);
      this.updateNativeCategories(machineNames);
      }

   public void updateNativeCategories(final Collection<String> machineNames)
      {
      StringBuffer xmlRequest = new StringBuffer();
      this.clearRequest();

      xmlRequest.append("<top>");

      // Only this one file is attached; no action label is recorded before the transfer.
      this.files.add(utilProductPaths.createDbPath("customUrlEntries.xml"));

      xmlRequest.append(this.transferFile(2));
      xmlRequest.append("</top>");

      this.sendRequestWithCallback(xmlRequest.toString(), this.actions, machineNames, new AsyncOutputLogger(), "Updating Category Modifications for native List");
      }
   }
