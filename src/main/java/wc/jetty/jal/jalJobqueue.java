/*
 * Exposes the job queue to the web layer. cfgGet and cfgSet read and write notification settings
 * through one cached jobQueueCfg instance. getJobqueueData turns the local queue into JSON rows,
 * and on a primary with secondaries it adds each member's queue fetched through JobQueueCommands.
 * Each row's delete token has the form "member_id". deleteFromJobqueue parses that form and either
 * removes jobs locally or forwards the request to the owning member. deleteAll is a thin wrapper
 * over deleteFromJobqueue, and test returns a fixed sample in the same row format.
 */
package wc.jetty.jal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JobQueueCommands;
import unnamed.AbstractJob;
import unnamed.JobQueueLocation;
import unnamed.JobDefaults;
import unnamed.ConfigParser;
import unnamed.JobDescriptionProvider;

import wc.utils.array.array;
import wc.utils.array.arrayData;
import wc.utils.jobqueue.jobQueue;
import wc.utils.jobqueue.jobQueueCfg;
import wc.utils.logging.logging;

/**
 * Jetty AJAX Layer (JAL)<BR>
 * Javascript AJAX/JSON Support Layer.<BR>
 */
public final class jalJobqueue {

    private final static String     CURRENT_CLASS_NAME = "jobQueue";

    /**
     * The singleton is fetched once at class load, and every read and write in this class goes
     * through it.
     */
    private final static jobQueueCfg jobsCfg            = jobQueueCfg.getInstance();

    /**
	 * Request Jobqueue configuration data.<BR>
	 * @param name: String specifying the key requested
	 */
	public static final Object cfgGet(String name) {
		Object value = null;
		if (name.equals("notification_types")) {
			value = jobQueueCfg.TYPES;
		} else if (name.equals("job_types")) {
			value = jobQueueCfg.JOBTYPES;
		} else if (name.equals("current_notification_type")) {
			value = jobsCfg.notificationTypeGet();
		} else if (name.equals("current_notification_delay")) {
			value = jobsCfg.notificationDelayGet();
		} else if (name.equals("current_notifiable_jobs")) {
			value = jobsCfg.applicableJobTypesGet();
		}
		return value;
	}

	public static final void cfgSet(HashMap<String,String> data) {
		final String METHOD_NAME = "cfgSet";
		try {
			// The values are parsed in order, so a bad value stops the sequence and skips write();
			// setters before it may already have changed the in-memory config. A missing key also
			// lands in the catch, because Integer.parseInt(null) throws NumberFormatException.
			jobsCfg.notificationTypeSet(Integer.parseInt(data.get("notification_type")));
			jobsCfg.notificationDelaySet(Integer.parseInt(data.get("notification_delay")));
			jobsCfg.applicableJobTypesSet(Integer.parseInt(data.get("applicable_type")));
			jobsCfg.write();
		} catch (NumberFormatException nfex) {
			if (logging.getInstance().pmedReady()) {
				logging.getInstance().pmed(CURRENT_CLASS_NAME, METHOD_NAME, "Invalid value for jobqueue cfg (" + nfex.getStackTrace() + ")");
			}
		}
	}

	public static final String getJobqueueData() {
		String jsonArrayString = null;
		JSONArray resultArray = new JSONArray();
		JSONArray jqArray = new JSONArray();
		try {
			List<AbstractJob> jobs = jobQueue.getInstance().getAllJobs();
			arrayData member = array.getInstance().localGet();
			// Even an empty queue yields one row carrying only the member name.
			if (jobs.isEmpty()) {
				JSONObject jobObject = new JSONObject();
				jobObject.put("member", member.uniqueNameGet());
				jqArray.put(jobObject);
			} else {
			    AbstractJob job;
			    JSONObject jobObject;
				for (int x = 0; x < jobs.size(); x++) {
					jobObject = new JSONObject();
					jobObject.put("member", member.uniqueNameGet());

					job = jobs.get(x);
					// Priorities 0, 1 and 2 map to High, Medium and Low; any other value leaves
					// the row with no priority key.
					switch (job.getPriority()) {
						case 0:
							jobObject.put("priority", "High");
							break;
						case 1:
							jobObject.put("priority", "Medium");
							break;
						case 2:
							jobObject.put("priority", "Low");
							break;
					}
					// Index is 1-based: the first job is 1.
					jobObject.put("index", x + 1);
					jobObject.put("type", job.getType());
					// When job descriptions are off, only the first row takes the provider's
					// status text.
					if (JobDescriptionProvider.useJobDescriptions()) {
						jobObject.put("description", job.getDescriptionWithDependencies());
					} else {
						// Only the first job takes the provider's description
						if (x==0) {
							jobObject.put("description", JobDescriptionProvider.getStatusDescription());
						} else {
							jobObject.put("description", job.getDescriptionWithDependencies());
						}
					}
					// Only the first job gets a real percentage. Even that one shows "Queued" when
					// this member has secondaries and the job's location type is 2.
					if (x==0){//only the running job will give percentage
						if (array.getInstance().hasSecondaries() && JobQueueLocation.getLocationType(job.getType())==2){
							jobObject.put("percent", "Queued");
						}else{
							jobObject.put("percent", "" + job.getPercent());
						}
					}else{
						jobObject.put("percent", "Queued");
					}
					jobObject.put("owner", job.getOwner() != null ? job.getOwner() : JobDefaults.getSystemType());
					// The delete token is the local unique name, an underscore and the job id, for
					// example "m1_12". Cancelled or disabled jobs get an empty token.
					if (!job.isCancelled() && job.isEnabled()) {
						jobObject.put("delete", member.uniqueNameGet() + '_' + job.getId());
					} else {
						jobObject.put("delete", "");
					}
					jqArray.put(jobObject);
				}
			}
            // Include secondary job queues, if part of an array
			if (jalCommon.hasSecondaries()) {
				resultArray.put("primary");
				resultArray.put(jqArray);
				JobQueueCommands jqComm = new JobQueueCommands();
				Collection<String> members = array.getInstance().arraysCommGet();
				Map<String,Map<String,Object>> remoteData = jqComm.getJobQueueData(members);
				JSONObject jsonObject = new JSONObject();
				JSONArray jsonArray;
				for (Iterator<String> it = members.iterator(); it.hasNext();) {
					String key = it.next();
				    Map<String,Object> value;
					// A member missing from the response gets a single "nodata" row. A member
					// whose data has no "jobqueue" key gets a single "baddata" row.
					if (remoteData != null && remoteData.get(key) != null) {
						value = remoteData.get(key);
						if (value.containsKey("jobqueue")) {
							// The remote queue is turned into a string and reparsed as a JSON
							// array, then added as that member's entry.
							jsonArray = new JSONArray(String.valueOf(value.get("jobqueue")));
						} else {
							jsonObject = new JSONObject();
							jsonObject.put("member", key);
							jsonObject.put("baddata", true);
							jsonArray = new JSONArray();
							jsonArray.put(jsonObject);
						}
					} else {
						jsonObject = new JSONObject();
						jsonObject.put("member", key);
						jsonObject.put("nodata", true);
						jsonArray = new JSONArray();
						jsonArray.put(jsonObject);
					}
					resultArray.put(jsonArray);
				}
			} else if (jalCommon.isPrimary()) {
				resultArray.put(jqArray);
				resultArray.put("primary");
			} else {
				resultArray = jqArray;
			}
		} catch (InterruptedException e) {
			// An interrupt while reading the queue appends an ERROR object to whatever was already
			// built, and the method still returns normally.
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("ERROR", "Unable to acquire thread safety lock");
				resultArray.put(jsonObject);
			} catch (JSONException je) {
				if (logging.getInstance().perrReady()) {
			         logging.getInstance().perr("jalJobqueue", "getJobqueueData", "ERROR: Unable to acquire thread safety lock.");
			     }
			     if (logging.getInstance().perrReady()) {
			         logging.getInstance().perrStackTrace("jalJobqueue", "getJobqueueData", je);
			     }
			}
		} catch (JSONException e) {
			if (logging.getInstance().perrReady()) {
		         logging.getInstance().perr("jalJobqueue", "getJobqueueData", "ERROR: Unable to get job queue data.");
		     }
		     if (logging.getInstance().perrReady()) {
		         logging.getInstance().perrStackTrace("jalJobqueue", "getJobqueueData", e);
		     }
		}
		// A string is returned even after either exception, possibly holding only part of the
		// data.
		jsonArrayString = resultArray.toString();
		return jsonArrayString;
	}

	public static final String getJobqueueMetadata() {
		String jobqueueData = jobQueue.getInstance().toString();
		// Every comma gets a newline after it, so the dump shows one item per line.
		jobqueueData = jobqueueData.replaceAll(",",",\n");
		return jobqueueData;
	}

	public static final void releaseLock() {
		jobQueue.getInstance().releaseLock();
	}

	/**
	 * Takes "jobid" as comma-separated "member_id" tokens. The member comes from the first token
	 * only, and all ids go to it. Example: "m1_4,m1_7" gives member m1 and ids [4, 7].
	 */
	public static final boolean deleteFromJobqueue(HashMap<String,String> objectmap) throws JSONException {
		final String METHOD_NAME = "deleteJob";
		boolean deleteSuccess = true;
		JobQueueCommands jqComm = new JobQueueCommands();
		String jobstrid = objectmap.get("jobid");
		String jobidArray[] = jobstrid.split(",");
		int jobid[] = new int[jobidArray.length];
		String strmember = jobidArray[0].split("_")[0];
		boolean delete = false;
		int i = 0;
		for (String member : jobidArray) {
			String strjobid = member.split("_")[1];

			// An id that parses to -1 is rejected and marks the whole call unsuccessful, while the
			// other ids in the list are still removed.
			if (strjobid!=null && ConfigParser.parseInt(-1, strjobid) != -1) {
				jobid[i++] = ConfigParser.parseInt(-1, strjobid);
				delete = true;
			} else {
					deleteSuccess = false;
					if (logging.getInstance().perrReady()) {
						logging.getInstance().perr(CURRENT_CLASS_NAME, METHOD_NAME, "Could not delete job(" + member + ")! Recd invalid job Id format.");
					}
			}
		}
		// Nothing is removed or forwarded unless at least one id was valid.
		if (delete) {
			arrayData member = array.getInstance().localGet();
			// The target member is compared with the local unique name. A match removes locally;
			// any other name is forwarded to that member.
			if (strmember.equals(member.uniqueNameGet())) {
				if (logging.getInstance().pdebugReady()) {
					logging.getInstance().pdebug("jalJobqueue", METHOD_NAME, "Job is mine(" + member.uniqueNameGet() + ")!" + " remove (" + jobstrid + ")");
				}
				try {
					// Remove from local queue
					jobQueue.getInstance().removeJobs(jobid);
				} catch (InterruptedException je) {
					deleteSuccess = false;
					if (logging.getInstance().perrReady()) {
						logging.getInstance().perr("jalJobqueue", METHOD_NAME, "ERROR: Unable to cancel jobs (" + jobstrid + ")");
					}
					if (logging.getInstance().perrReady()) {
						logging.getInstance().perrStackTrace("jalJobqueue", METHOD_NAME, je);
					}
				}
			} else {
				// The forwarded removal does not change the returned flag.
				jqComm.removeJobs(strmember, jobid);
				if (logging.getInstance().pdebugReady()) {
					logging.getInstance().pdebug("jalJobqueue", METHOD_NAME, "Job not meant for me(" + member.uniqueNameGet() + "), sent to (" + strmember + ") for delete.");
				}
			}
		}
		return deleteSuccess;
	}

    public static final boolean deleteAll(String member) throws JSONException {
    	boolean status = false;
    	HashMap<String,String> objectmap = new HashMap<String,String>();
    	// A null or blank argument returns false without attempting any deletion; otherwise the
    	// argument is used directly as the "jobid" list.
    	if (member != null && !member.trim().equals("")) {
    		objectmap.put("jobid", member);
    		status = jalJobqueue.deleteFromJobqueue(objectmap);
    	}
    	return status;
    }

	/**
	 * Builds two fixed rows in the live row format. Only the second row carries a delete token.
	 */
	public static final String test() throws JSONException {
		JSONArray resultArray = new JSONArray();
		JSONArray jqArray = new JSONArray();
		{
			JSONObject jobObject = new JSONObject();
			jobObject.put("member", "member1");
			jobObject.put("index", 1);
			jobObject.put("type", "type1");
			jobObject.put("description", "description1");
			jobObject.put("percent", 50);
			jobObject.put("owner", "owner1");
			jqArray.put(jobObject);
		}
		{
			JSONObject jobObject = new JSONObject();
			jobObject.put("member", "member1");
			jobObject.put("index", 2);
			jobObject.put("type", "type2");
			jobObject.put("description", "description2");
			jobObject.put("percent", "Queued2");
			jobObject.put("owner", "owner2");
			jobObject.put("delete", "delete2");
			jqArray.put(jobObject);
		}
		{
			resultArray.put(jqArray);
		}
		return resultArray.toString();
	}

}
