/*
 * Runs job-queue operations on other machines. These are: completion notices, status and queue
 * queries, import generation and deletion, job removal, and enqueueing. Each method builds a <top>
 * request of one or more XmlWriter.toXml calls with a label per call. Queries and enqueueing
 * return the per-machine map from sendForResult. The completion notice is sent with an
 * AsyncOutputLogger callback, and job removal uses sendRequest with no result. Most entry points
 * take a single machine name and wrap it in a list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import wc.utils.array.array;
import wc.utils.jobqueue.jobQueue;

public class JobQueueCommands extends RemoteCommandBase
   {

   private static final String logCategory = "calJobqueue";

   /******
    * Sends a custom notifyOfJobCompleted command with the job's properties
    *******/

   public void notifyJobCompleted(final String machineName, final Map<String, String> aJobCompletedProperties)
      {
      final List<String> machineNames = new ArrayList<String>();
      machineNames.add(machineName);

      StringBuffer xmlRequest = new StringBuffer();

      this.clearRequest();
      xmlRequest.append("<top>");
      this.arguments.clear();
      // The whole property map is the single argument to notifyOfJobCompleted.
      this.arguments.add(aJobCompletedProperties);
      xmlRequest.append(XmlWriter.toXml("wc.utils.array.arrayJettyUtilities", "notifyOfJobCompleted", this.arguments));
      this.actions.add("success");
      xmlRequest.append("</top>");

      // The request description carries the map's JOB value, and the reply is only logged by
      // AsyncOutputLogger.
      this.sendRequestWithCallback(xmlRequest.toString(), this.actions, machineNames, new AsyncOutputLogger(), "Job Completed: " + aJobCompletedProperties.get("JOB"));
      }

   /******
    * Gets Job Queue Status (statusMessage, isServerErrorCondition, and number of jobs)
    *******/

   public Map<String, Object> getJobQueueStatus(final String machineName)
      {
      ArrayList<String> machineNames = new ArrayList<String>();
      machineNames.add(machineName);
      return this.getJobQueueStatus(machineNames).get(machineName);
      }

   public Map<String, Map<String, Object>> getJobQueueStatus (final Collection<String> machineNames)
      {
      StringBuffer xmlRequest = new StringBuffer();

      this.clearRequest();
      xmlRequest.append("<top>");
      // Labels isError, statusMessage and numberOfJobs pair with the two cfsConfig queries and the
      // total from the job queue singleton.
      xmlRequest.append(XmlWriter.toXml(cfsConfig, "isServerInErrorCondition", this.arguments));
      this.actions.add("isError");
      xmlRequest.append(XmlWriter.toXml(cfsConfig, "serverStatusShortGet", this.arguments));
      this.actions.add("statusMessage");
      xmlRequest.append(XmlWriter.toXml(jobQueue.getInstance(), "totalJobs", this.arguments));
      this.actions.add("numberOfJobs");
      xmlRequest.append("</top>");

      return this.sendForResult(xmlRequest.toString(), this.actions, machineNames,  "Getting JobQueue Status");
      }

   /******
    * Generate Import Data
    *******/

   public Map<String, Object> generateImportData(final String machineName, final String aUserSearch)
      {
      final List<String> aUserSearches = new ArrayList<String>();
      aUserSearches.add(aUserSearch);

      return this.generateImportData(machineName, aUserSearches);
      }

   public Map<String, Object> generateImportData(final String machineName, final Collection<String> aUserSearches)
      {
      StringBuffer xmlRequest = new StringBuffer();

      this.clearRequest();

      final List<String> machineNames = new ArrayList<String>();
      machineNames.add(machineName);

      xmlRequest.append("<top>");

      this.arguments.clear();
      // Arguments are the search collection followed by this machine's unique name, so the target
      // knows which machine asked.
      this.arguments.add(aUserSearches);
      this.arguments.add(array.getInstance().localGet().uniqueNameGet());

      xmlRequest.append(XmlWriter.toXml("wc.utils.array.arrayJettyUtilities", "generateImportdata", this.arguments));
      this.actions.add("queueResult");

      xmlRequest.append("</top>");

      // The description embeds the collection's text; for a single search "ou=sales" from the
      // overload above, it reads "Import: [ou=sales]". Only this machine's entry is returned.
      return this.sendForResult(xmlRequest.toString(), this.actions, machineNames, "Import: " + aUserSearches).get(machineName);
      }

   /******
    * Does delete import operations
    *******/

   public Map<String, Object> deleteImportData(final String aUserSearch, final String machineName)
      {
      final List<String> aUserSearches = new ArrayList<String>();
      aUserSearches.add(aUserSearch);

      // Note the parameter order is the reverse of generateImportData: searches first, then
      // machine name.
      return this.deleteImportData(aUserSearches, machineName);
      }

   public Map<String, Object> deleteImportData(final Collection<String> aUserSearches, final String machineName)
      {
      StringBuffer xmlRequest = new StringBuffer();

      this.clearRequest();

      final List<String> machineNames = new ArrayList<String>();
      machineNames.add(machineName);

      xmlRequest.append("<top>");
      // Same two arguments as the import call, sent to deleteImportdata.
      this.arguments.add(aUserSearches);
      this.arguments.add(array.getInstance().localGet().uniqueNameGet());
      xmlRequest.append(XmlWriter.toXml("wc.utils.array.arrayJettyUtilities", "deleteImportdata", this.arguments));
      this.actions.add("queueResult");
      xmlRequest.append("</top>");

      return this.sendForResult(xmlRequest.toString(), this.actions, machineNames, "Delete: " + aUserSearches).get(machineName);
      }

   /******
    * Returns the Jobqueue
    *******/

   public final Map<String, Object> getJobQueueData(final String machineName)
      {
      ArrayList<String> machineNames = new ArrayList<String>();
      machineNames.add(machineName);
      return this.getJobQueueData(machineNames).get(machineName);
      }

   public final Map<String, Map<String, Object>> getJobQueueData (final Collection<String> machineNames)
      {
      StringBuffer xmlRequest = new StringBuffer();

      this.clearRequest();
      xmlRequest.append("<top>");
      // Asks jalJobqueue for its data with no arguments, under the single label jobqueue.
      xmlRequest.append(XmlWriter.toXml("wc.jetty.jal.jalJobqueue", "getJobqueueData", this.arguments));
      xmlRequest.append("</top>");
      this.actions.add("jobqueue");

      return this.sendForResult(xmlRequest.toString(), this.actions, machineNames, "Getting Job Queue");
      }

   /******
    * Removes jobs from the queue.
    *******/

   public final void removeJobs(final String machineName, final int[] jobIds)
      {
      StringBuffer xmlRequest = new StringBuffer();

      this.clearRequest();

      final List<String> machineNames = new ArrayList<String>();
      machineNames.add(machineName);

      String commaDelimitedJobIds = "";

      for (final int jobId : jobIds)
         {
         commaDelimitedJobIds += jobId;
         }

      xmlRequest.append("<top>");
      this.arguments.clear();
      // The job id array itself is the only argument to removeJobs on the job queue singleton; no
      // label is recorded and no result is read.
      this.arguments.add(jobIds);
      xmlRequest.append(XmlWriter.toXml(jobQueue.getInstance(), "removeJobs", this.arguments));
      xmlRequest.append("</top>");

      this.sendRequest(xmlRequest.toString(), this.actions, machineNames, "Delete job id: " + commaDelimitedJobIds);
      }

   /******
    * Puts a job in a single machine's job queue
    *******/

   public Map<String, Object> enqueueJob(final String machineName, final AbstractJob job)
      {
      ArrayList<String> machineNames = new ArrayList<String>();
      machineNames.add(machineName);
      return this.enqueueJob(machineNames, job).get(machineName);
      }

   public Map<String, Map<String, Object>> enqueueJob(final Collection<String> machineNames, final AbstractJob job)
      {
      StringBuffer xmlRequest = new StringBuffer();

      this.clearRequest();

      xmlRequest.append("<top>");
      // The job and a true flag are passed to enqueue, and the job's type is used in the
      // description.
      this.arguments.add(job);
      this.arguments.add(true);
      xmlRequest.append(XmlWriter.toXml(jobQueue.getInstance(), "enqueue", this.arguments));
      this.actions.add("queueResult");
      xmlRequest.append("</top>");

      return this.sendForResult(xmlRequest.toString(), this.actions, machineNames, "Enqueue job: " + job.getType());
      }

   }
