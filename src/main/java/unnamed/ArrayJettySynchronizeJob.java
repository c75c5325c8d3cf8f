/*
 * Asks one or all array members to synchronize with this box, then blocks until each member that
 * queued a restart reports back. The constructor picks the members. performJob refreshes each
 * member's status, adds proxy log configuration if it is missing, and re-adds the primary on
 * members that report an invalid configuration. It then sends one synchronize request to the rest.
 * Replies arrive through log and restarts through notifyRebootComplete, which removes the member
 * from pendingRestarts under the shared lock and interrupts the sleeping job thread once none
 * remain.
 */
package unnamed;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import wc.cf.server.cfsCfgMaster;
import wc.utils.array.array;
import wc.utils.array.arrayData;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.xml.xmlLogfiles;

/**
 * Asks the array members to synchronize and waits for the ones
 * that need a restart to report back.
 */
public class ArrayJettySynchronizeJob extends AbstractJob implements CommunicationCallback
{
	private final String logSource = "jobQueueDataArrayJettySynchronize";

	private cfsCfgMaster config;
	private Set<String> arrays;
	private Set<String> synchronizedArrays;
	private Set<String> pendingRestarts;
	private Thread syncThread;
	private boolean initialized;


	public ArrayJettySynchronizeJob(cfsCfgMaster config)
	{
		this(config,"all");
	}

	public ArrayJettySynchronizeJob(cfsCfgMaster config,String uuid)
	{
		super(JobDefaults.getArrayType(),0);

		String me = "constructor";

		this.arrays = new HashSet<String>();
		this.synchronizedArrays = new HashSet<String>();
		this.pendingRestarts = new HashSet<String>();
		this.initialized = false;

		this.config = config;

		// "all", in any case, takes every communicating member. Any other value is looked up as
		// one member, and an unknown one leaves the set empty, so performJob sends nothing.
		if(uuid.equalsIgnoreCase("all"))
		{
			this.arrays.addAll(array.getInstance().arraysCommGet());
		}
		else
		{
			arrayData other = array.getInstance().arrayDataGet(uuid);
			if(other!=null)
				this.arrays.add(other.uniqueNameGet());
		}

		if(logging.getInstance().pminReady())
			logging.getInstance().pmin(logSource, me, "Created job to synchronize ("+arrays+") from ("+uuid+")");
	}

	@Override
	public synchronized void log(String sourceAddr, CommunicationResult msg, RequestArgs arg, HttpResponse2 result, String err)
	{
		String me = "communicationComplete";

		// Starts true so that an error, a bad response or a -1 counts the member as done at once.
		// Only a restartService value other than -1 leaves it pending for a later
		// notifyRebootComplete.
		boolean restart = true;
		if(err != null)
		{
			if(logging.getInstance().pminReady())
				logging.getInstance().pmin(logSource, me, "ERROR: Could not communicate synchronization to "+sourceAddr+". "+err);
		}
		else
		{
			if(msg instanceof QueryMessage)
			{
				Map values = ((QueryMessage)msg).getResult(sourceAddr);

				if(values!=null && values.containsKey("restartService"))
				{
					if( (Integer) values.get("restartService") == -1)
					{
						//Some error happen
						if(logging.getInstance().pminReady())
							logging.getInstance().pmin(logSource, me, "ERROR: Could not add restart job to queue for "+sourceAddr+". "+values.get("restartService"));
					}
					else
					{
						restart = false;
						if(logging.getInstance().pminReady())
							logging.getInstance().pmin(logSource, me, "Restart job added for ("+sourceAddr+"), wait for it's notification.");
					}
				}
				else
				{
					//Some error happen
					if(logging.getInstance().pminReady())
						logging.getInstance().pmin(logSource, me, "ERROR: Invalid response from "+sourceAddr+". "+ values);
				}
			}
			else
			{
				//Some error happen
				if(logging.getInstance().pminReady())
					logging.getInstance().pmin(logSource, me, "ERROR: Invalid message type response from "+sourceAddr+". "+msg);
			}
		}

		if(restart)
			notifyRebootComplete(sourceAddr);
	}


	@Override
	public boolean performJob()
	{
		String me = "performJob";

		// Saved so that notifyRebootComplete, called from another thread, can interrupt this
		// thread's wait.
		this.syncThread = Thread.currentThread();

		for (String arrayName : arrays)
		{
			arrayData data = array.getInstance().arrayDataGet(arrayName);

			//this will check if the paired unit is up or not
			array.getInstance().updateJettyArrayStatus(arrayName);

			if(logging.getInstance().pminReady())
				logging.getInstance().pmin(logSource, "performJob", "Now synchronizing ("+arrayName+") -> ("+data.statusDescriptionGet()+")");

			// In proxy mode, a secondary without log file configuration gets a new entry labelled
			// by product type, aliased to the member name and marked as an array entry.
			if(cfsCfgMaster.instance.isProxyEnabled() && cfsCfgMaster.xmgr.getXmlLogfilesForSecondary(arrayName) == null)
			{
				if(logging.getInstance().pdebugReady())
					logging.getInstance().pdebug(logSource, me, "Missing logfile configuration for proxy secondary ("+arrayName+"), Add configuration for it.");

				String tmp = "Cyfin Proxy";
	
				if(cfsCfgMaster.instance.isBlockerProduct())
					tmp = "CyBlock Software";
	
				//created xml logfile
				xmlLogfiles entry = new xmlLogfiles(config,tmp,arrayName,"proxy",0);
				//set the alias to the array name
				entry.aliasSet(arrayName);
				entry.isArraySet(true);
	
				cfsCfgMaster.xmgr.add(entry);
			}

			// A member whose status reads invalid configuration gets the primary re-added
			// synchronously. A null or non-ok reply skips the member, so it is neither
			// synchronized nor awaited.
			if(data.statusDescriptionGet().equalsIgnoreCase("invalid array configuration."))
			{
				if(logging.getInstance().pdebugReady())
					logging.getInstance().pdebug(logSource, me, "Invalid configuration on the secondary("+arrayName+")! Re-add primary!!!");

				//create the commands, and request to add primary
				//synchronously!
				ArrayCommands commands = new ArrayCommands();
				String response = commands.addPrimary(arrayName);

				if(response == null)
				{
					loggingEvent.array("[array]", "ERROR: Failed to re-add \""+arrayName+"\" to array");
					continue;
				}
				else if(!response.equalsIgnoreCase("ok"))
				{
					loggingEvent.array("[array]", "ERROR: Failed to re-add \""+arrayName+"\" to array."+response);
					continue;
				}
			}

			synchronizedArrays.add(arrayName);
		}

		if(synchronizedArrays.size()>0)
		{
			// pendingRestarts is filled under the lock before the requests go out, so replies that
			// come back at once find their entries.
			lock.acquireUninterruptibly();
			this.pendingRestarts.addAll(synchronizedArrays);
			lock.release();

			//request all arrays to synchronize
			ArrayCommands commands = new ArrayCommands();
			commands.synchronize(synchronizedArrays,this);
	
			//wait for the call backs; interrupted once every secondary has reported
			try
			{
				if(logging.getInstance().perrReady())
					logging.getInstance().perr(logSource, me, "Sleeping for up to 30s!");
	
				// Waits up to 300000 ms. If the last member reported before this call, the
				// thread's interrupt flag is already set and sleep throws at once, so an early
				// finish is not missed.
				Thread.sleep(300000);
	
				if(logging.getInstance().perrReady())
					logging.getInstance().perr(logSource, me, "ERROR: Did not get call backs from: "+pendingRestarts);
			}
			catch(InterruptedException e)
			{
				if(logging.getInstance().pdebugReady())
					logging.getInstance().pdebug(logSource, me, "OK: Finish job, got notified!.");
			}	
		}

		if(logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(logSource, me, "END OF SYNCHRO JOB.");

		return true;
	}

	public void notifyRebootComplete(String uid)
	{
		String me = "notifyRebootComplete";

		// Removing a name not in the set leaves the set unchanged, but the set is still checked,
		// so the interrupt is sent whenever it is found empty.
		lock.acquireUninterruptibly();
		pendingRestarts.remove(uid);
		
		if(logging.getInstance().pdebugReady())
			logging.getInstance().pdebug(logSource, me, "INFO: Secondary ("+uid+") has been restarted.");

		if(pendingRestarts.isEmpty())
		{
			if(logging.getInstance().pdebugReady())
				logging.getInstance().pdebug(logSource, me, "INFO: DONE waiting for secondary(ies) to restart.");

			syncThread.interrupt();
		}
		else
		{
			if(logging.getInstance().pdebugReady())
				logging.getInstance().pdebug(logSource, me, "INFO: Still waiting for secondary(ies): "+pendingRestarts);
		}
		lock.release();
	}
}
