package wc.utils.ad;

import unnamed.CfsData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ServiceLocator;
import unnamed.LogonImportJob;
import unnamed.AdDirectoryLookup;
import unnamed.XmlScriptSerializer;
import unnamed.ImportOperation;
import unnamed.EmailException;
import unnamed.GroupTree;
import unnamed.ImportJob;
import unnamed.UserImportRecord;
import unnamed.ImportTextfileManager;
import unnamed.BlockProtocolsJob;
import unnamed.AbstractJob;
import unnamed.JobDefaults;
import unnamed.MailSender;
import unnamed.DeviceAddress;
import unnamed.IdEntryValidator;

import wc.cf.server.cfsCfgMaster;
import wc.jetty.jal.cloud.SystemInfo;
import wc.utils.array.array;
import wc.utils.gai.gaiImportTextfileData;
import wc.utils.jobqueue.jobQueue;
import wc.utils.logging.logging;

/**
 * Active Directory job responsible for importing ids and groups from the list of configured ad domains
 *
 */
public class jobQueueDataAd extends AbstractJob
{
	public final String CURRENT_CLASS_NAME = "jobQueueDataAd";
	private boolean done;
	
	
	/**
	 * Creates a job that imports all ids and groups defined in the configuration but
	 * the job's constructor does NOT submit it.
	 * @param owner who requested this (may be null)
	 */
	public jobQueueDataAd(final String owner)
	{   		
		super(JobDefaults.getGaiType(), 0);   		    		    		
		setDescription("Importing Users");
		// A null owner becomes "System". This is the value toXmlScript writes back out.
		setOwner(owner != null ? owner : "System");
		done = false;
	}		

	/**
	 * Imports ids and groups and then pushes the results into the proxy.
	 * 
	 * Inside/outside users come from the directories or the imported text file.
	 * Synced users come from the metric server.
	 * 
	 * Roles are pushed to the proxy once the gai results are pushed to the proxy
	 * 
	 * @return true 
	 */
	@Override
	public boolean performJob() {
		final String methodName = "performJob";
		
		StringBuffer results = new StringBuffer();

        HashMap<String, Boolean> map  = null;
		boolean success = true;
		// Reset so doneGet reports false while a rerun is in progress.
		done = false;


		//only the primary will import ids and groups.
		if(array.getInstance().isSecondary())
		{
			done = true;
			setResultStatus(true);
			setResultDescription("Secondaries do not import Groups and IDs from AD");
			return true;
		}

		DeviceAddress deviceAddressWc = DeviceAddress.fourSerial;
		ImportJob  import_ = new ImportJob(deviceAddressWc);
		boolean manageExternalExternal              = ServiceLocator.getDataBoolean(deviceAddressWc, ServiceLocator.DataScope.CUSTOMER_DATA, "INSIDE_OUTSIDE_GAI_MANAGE");
		boolean manageSyncedUsers                   = ServiceLocator.getDataBoolean(deviceAddressWc, ServiceLocator.DataScope.CUSTOMER_DATA, "SYNC_METRIC_SERVER_GAI_MANAGE");

		// A cloud-managed product always disables the importer, whatever INSIDE_OUTSIDE_GAI_MANAGE
		// says.
		import_.setEnabled(cfsCfgMaster.productInfo.isCloudManaged()
				? false
				: manageExternalExternal);

		//get valid certificates
		IdEntryValidator idv = new IdEntryValidator(ServiceLocator.getAccountService(DeviceAddress.getNullAddress()).getDirectory());
		ImportOperation importOp = new ImportOperation(import_);

		int allUsers = 0;
		int syncedUsers = 0;

		try {
			// If this call throws, map stays null. Both the role data and the report below then
			// fall back to their error paths. A false value marks a server that failed.
			map = AdDirectoryLookup.checkUsersExist(adManager.getInstance().configsGet().values(), import_);

			//import any users from the text file
			gaiImportTextfileData textfileData = ImportTextfileManager.getInstance().getCurrentImport();
			if (textfileData != null) {
				textfileData.importTextfile(import_, idv);
				ImportTextfileManager.getInstance().saveToDisk();
			}

			//import monitored users that were not already imported
			if(manageSyncedUsers)
			{
				// Counts before and after give the number of users added here. For example, 120
				// before and 135 after gives syncedUsers = 15.
				allUsers = import_.getImportedCount();

				SystemInfo.getMonitoredUsers(deviceAddressWc.getSerialNumber())
				.stream()
				.filter(user -> !SystemInfo.isIp4Address(user.value()))											//filter out all IP address
				.filter(user -> !import_.isUserImported(user.value()))											//filter users we already imported
				.map(userSync -> { UserImportRecord uir = new UserImportRecord();							//create an import record as if we got it from AD.
									uir.setId(userSync.value());
									uir.addGroup(GroupTree.getUngroupedName()); 
									return uir;} )
				.forEach(usr -> import_.importObject(usr));													//save data in importer				
								
				syncedUsers = import_.getImportedCount() - allUsers;								//delta
			}
		} 
		catch(Exception e) {
            if(logging.getInstance().perrReady())
            {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, e.toString());
            }
            if(logging.getInstance().perrReady())
            {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, methodName, e);
            }
			
			results.append("\n");
			results.append("Active Directory import had an exception ")
			       .append(e)
			       .append(" and importing did not occur.")
			       .append("\n");
						
			success = false;
		} // catch


		//tell ImportOperation that we are done importing and that it can tell the proxy(s) if it needs to
		importOp.releaseSource();

		// This runs in the current thread rather than through the job queue. Its work is therefore
		// finished before roles are handled.
		new BlockProtocolsJob(importOp).performJob();

		//once data has been synced to the proxy(s) add the roles to the proxies also.
		if(cfsCfgMaster.productInfo.isCloud())
		{
			//clear roles
			ServiceLocator.getPairingService(deviceAddressWc).clearRoles(Optional.empty());
			ServiceLocator.getPairingService(deviceAddressWc).clearRoleAssignments(Optional.empty());
		}
		else //on premise, push roles again.
		{
			JSONObject data = new JSONObject();
			
			try {
				//import results from AD are in the key set if all ran. This assumes there were no exceptions as well.
				if(map != null)
				{
					JSONArray fails = new JSONArray(), successes = new JSONArray();
					for(Map.Entry<String, Boolean> entry: map.entrySet())
					{   					
						if(entry.getValue() == false) fails.put(entry.getKey());
						else successes.put(entry.getKey());
					}
					data.put("fails", fails);
					data.put("successes", successes);
				}
				else
				{
					data.put("error", results.toString());
				}
			}
			catch(JSONException ignored) {} //won't happen

			//this ends updating the proxy(s) with this data. done last so it is pushed to them as well.
			ServiceLocator.getPairingService(deviceAddressWc).pushRoles(Optional.empty(), data);
		}

		//ensure that profile has at least one logon integration as it will allow the logon tray to connect 
		//to the end user aspect.
		adManager.getInstance().configsGet().values()
							.stream()
							.filter(adConfigurationData::createLogonsGet)	//is this type of integration enabled?
							.findAny()
							.ifPresent(config -> jobQueue.getInstance().enqueue(			//yes so send off a logon profile
									new LogonImportJob(getOwner(),
													   deviceAddressWc,
													   ServiceLocator.getAccountService(deviceAddressWc),
													   ServiceLocator.getAdConfigStore(deviceAddressWc)
																),
													true));

		// Any false entry sets success to false. That alone can trigger the error email below.
		if(map != null)
		{
			StringBuffer errors  = new StringBuffer(),
						 oks     = new StringBuffer();
			
			for(Map.Entry<String, Boolean> entry: map.entrySet())
			{
				String id = entry.getKey();
				
				//flag errors
				if(entry.getValue() == false)
				{
					errors.append("\t").append(id).append("\n");
					if(logging.getInstance().perrReady()) 	{logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR(" + id + ")"); }
					success = false;
				}
				else //flag as success
				{
					oks.append("\t").append(id).append("\n");
					if(logging.getInstance().pdebugReady()) 	{logging.getInstance().pdebug(CURRENT_CLASS_NAME, methodName, "ok(" + id + ")"); }
				}
			}
			
			//report the servers that failed
			if(errors.length() > 0) 
			{
				results.append("\n");
				results.append("The following active directory server(s) failed to import any groups or ids:")
					   .append("\n\n");
				results.append(errors)
					   .append("\n");
			}
			
			if(oks.length() > 0) 
			{
				results.append("\n");
				results.append("The following active directory server(s) successfuly imported groups or ids:")
					   .append("\n\n");
				results.append(oks)
					   .append("\n");
			}		
		} //scope for fails and success 
		
		// The synced count is reported only when at least one monitored user was added.
		if(syncedUsers > 0)
		{
			results.append("\nNumber of users sync-ed from metric server: ").append(syncedUsers).append("\n");
		}

		//send results in an email if configured or if there was an issue
		if(adManager.getInstance().isEmailAlways() ||
				(adManager.getInstance().isEmailOnErrors() && success == false))
		{
			StringBuffer subject = new StringBuffer();
			// The server name prefixes the subject only if that option is on and the name differs
			// from "productName productVersion".
			if(CfsData.cfsConfig.emailServerNameGet() &&
				!CfsData.cfsConfig.serverNameGet().equals(cfsCfgMaster.productInfo.productName() + " " + cfsCfgMaster.productInfo.productVersion()))
			{
				subject.append(CfsData.cfsConfig.serverNameGet()).append(": ");
			}

			subject.append(cfsCfgMaster.productInfo.displayName())
			.append(" : GAI Import Confirmation");

			try {
				MailSender.sendMail(CfsData.cfsConfig.emailAddressAdministratorToGet(), subject.toString(), results.toString());
				if(logging.getInstance().pminReady())
					logging.getInstance().pmin(CURRENT_CLASS_NAME, methodName, String.format("OK sent(%s)", results));
			} catch (EmailException.MailException e) {
	            if(logging.getInstance().perrReady())
	            {
	                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR sending AD import of groups and ids. " + e);
	            }
			}
		}
	
		//OK we are done with the work. 
		setResultStatus(true);
		setResultDescription("Completed Active Directory import of Groups and IDs");

		// done is true only once every step above has run.
		done = true;
		return true;
	}

	
	

	/**
	 * Writes this job as a script object with its owner as the only argument.
	 */
	@Override
	public final String toXmlScript(String indents) {

		StringBuilder sb = new StringBuilder();
		// The owner is the only argument, matching the single-String constructor.
		sb.append(indents).append("<object class=").append("\"").append(getClass().getName()).append("\"").append(">").append("\n");

		List<Object> args = new ArrayList<>();
		args.add(getOwner());

		sb.append(XmlScriptSerializer.serialize(args, indents));
		sb.append(indents).append("</object>").append("\n");

		return sb.toString();
	}		
	
	public boolean doneGet()
	{
		return done;
	}			
}
