/*
 * Pulls a set of files, and in proxy mode a set of log files, from one named array member into
 * local paths, then optionally reloads local configuration. Callers add names and request reloads
 * before the job runs. performJob sends one FileGetMessage per name, records each in
 * pendingTransfers, and polls until that map empties. The log callback renames each downloaded
 * temp file into place, removes its entry and advances progress; cancelJob clears the map to end
 * the wait. Progress is 5% after the file sends, 10% after all sends, then rises by up to 80
 * points as replies arrive, 95% after waiting and 100% at the end.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import wc.cf.server.cfsCfgMaster;
import wc.utils.array.array;
import wc.utils.array.arrayData;
import wc.utils.logging.logging;
import wc.utils.utilProductPaths;
import wc.utils.utilShutdown;

/**
 * This job should transfer all file and logs
 */

public class ArrayJettyFileTransferJob extends AbstractJob implements CommLog
{
	private final String logSource = "jobQueueDataArrayJettyFileTransfer";

	/**
	 * Each cycle is one 5 s sleep. Since the check is waited++ > 80, the loop breaks on its 82nd
	 * pass, about 410 s after the sends.
	 */
	private static final int MAX_WAIT_CYCLES = 80; //5s wait,80*5 is max 400s (7min)

	/**
	 * Maps each sent request to its final local path. It is a synchronized map because performJob
	 * polls it while the log callback and cancelJob remove entries from other threads.
	 */
	private Map<CommMessage,String> pendingTransfers;
	private HashSet<String> remoteFiles;
	private HashSet<String> remoteLogFiles;

	private cfsCfgMaster config;
	private String arrayName;

	/**
	 * Set by the request methods and acted on only after a wait that was not cancelled.
	 */
	private boolean reloadXml = false;
	private boolean restartService = false;
	private boolean reloadGroups = false;
	private boolean reloadFilters = false;
	private boolean reloadUnused = false;
 	private boolean reloadAuth = false;

 	/**
 	 * totalTransfers counts every request sent and is the divisor for progress; errorCount counts
 	 * error callbacks against maxErrors.
 	 */
 	private int totalTransfers = 0;
 	private int errorCount = 0;
 	private int maxErrors = 5;

	public ArrayJettyFileTransferJob(String name,cfsCfgMaster config)
	{
		super(JobDefaults.getArrayType(),0);

		this.pendingTransfers = Collections.synchronizedMap(new HashMap<CommMessage,String>());
		this.remoteFiles = new HashSet<String>();
		this.remoteLogFiles = new HashSet<String>();
		this.config = config;
		this.arrayName = name;
		updateStatus();
	}

	@Override
	public boolean performJob()
	{
		String me = "performJob";

		arrayData data = array.getInstance().arrayDataGet(this.arrayName);

		if(data!=null)
		{
			for (String remoteFile : remoteFiles)
			{
				if(isCancelled()) break;

				// The local target is derived from the remote name. The request downloads to that
				// path plus the member's path-name suffix, and the callback later renames it onto
				// the plain path.
				String path = utilProductPaths.getArrayFileTransferPathLocal(utilProductPaths.getArrayFileTransferPathRemote(remoteFile));

				if(logging.getInstance().pdebugReady())
					logging.getInstance().pdebug(logSource, me, "Transferring file from ("+remoteFile+") to local ("+path+") while connecting to (" +data.uniqueNameGet() +")");

		        FileGetMessage transfer = new FileGetMessage(remoteFile,path+"."+data.uniquePathNameGet());
		        // The entry is registered before the send, so a fast reply finds it in the map.
		        pendingTransfers.put(transfer,path);

		    	array.getInstance().messenger.send(transfer, data.uniqueNameGet(), this);

		    	//we may never get a response
		    	totalTransfers++;
			}

			setPercent(5);

			// Log files are only fetched in proxy mode. A log type with no local path is skipped
			// and never counted in totalTransfers.
			if(cfsCfgMaster.instance.isProxyEnabled())
			{
				for (String remoteLogFile : remoteLogFiles)
				{
					if(isCancelled()) break;

					String logfile = remoteLogFile;
					String uuid = null;
					String type = LogFileHelper.getLogName(logfile);

					String localPath = cfsCfgMaster.xmgr.createLocalPath(data.uniqueNameGet(),type);

					if(localPath==null)
						continue;

					if(logging.getInstance().pdebugReady())
						logging.getInstance().pdebug(logSource, me, "Transferring log from ("+logfile+") to local ("+localPath+") while connecting to (" +data.uniqueNameGet() +")");

			        FileGetMessage transfer = new FileGetMessage(logfile,localPath+"."+data.uniquePathNameGet());
			        pendingTransfers.put(transfer,localPath);

			    	array.getInstance().messenger.send(transfer, data.uniqueNameGet(), this);

			    	totalTransfers++;
				}
			}

			updateStatus();

			setPercent(10);
			
			int waited = 0;
			// Only callbacks without an error remove entries, so failed or unanswered requests
			// keep the loop going until cancellation or the cycle limit.
			while(!pendingTransfers.isEmpty())
			{
				if(logging.getInstance().pdebugReady())
					logging.getInstance().pdebug(logSource, me, "("+this.hashCode()+"). Waiting for transfers to complete. Remaining requests?:("+pendingTransfers.size()+")." +pendingTransfers.toString());

				SystemUtils.sleepQuietly(5000);

				if(isCancelled())
				{
					if(logging.getInstance().pdebugReady())
						logging.getInstance().pdebug(logSource, me, "Job cancelled, stop transferring data.");

					break;
				}

				if(waited++ > MAX_WAIT_CYCLES)
				{
					if(logging.getInstance().pdebugReady())
						logging.getInstance().pdebug(logSource, me, "Not getting callback after (" +waited +"). Break!");

					break;
				}
			}

			if(logging.getInstance().pdebugReady())
				logging.getInstance().pdebug(logSource, me, "Transfers complete!");

			setPercent(95);

			// Reloads run only if the job was not cancelled, in this order: XML, service restart,
			// groups, filters, then authentication.
			if(!isCancelled())
			{
				if(reloadXml)
					cfsCfgMaster.xmgr.readXml();

				if(restartService)
					utilShutdown.restartService(cfsCfgMaster.instance);

				if(reloadGroups)
				{
					GaiRestartOperation restart = new GaiRestartOperation(cfsCfgMaster.instance);

					if(!restart.run())
					{
						if(logging.getInstance().perrReady())
							logging.getInstance().perr(logSource, me, "ERROR: Failed to reload the groups and ids after file transfer from ("+arrayName+").");
					}
					else
					{
						if(logging.getInstance().pminReady())
							logging.getInstance().pmin(logSource, me, "Reloaded groups and ids after file transfer from ("+arrayName+")."+GaiDirectory.getUserCountFromUid(GaiDirectory.getRootGroupUid()));
					}
				}

				if(reloadFilters)
				{
					TimeframeFilterManager.getInstance().loadDefinitions();

					if(logging.getInstance().pminReady())
						logging.getInstance().pmin(logSource, me, "Reloaded timeframe filters after file transfer from ("+arrayName+")."+PolicyManager.getInstance().toString());

					//now ask a reset of the policy manager to pick up the new timeframe filters
					PolicyManager.getInstance().resetToDefaults();

					if(logging.getInstance().pminReady())
						logging.getInstance().pmin(logSource, me, "Reloaded policies after file transfer from ("+arrayName+")."+PolicyManager.getInstance().toString());
					
				}

				if(reloadAuth)
				{
					ServiceLocator.getBypassService().reload();

					if(logging.getInstance().pminReady())
					{
						StringBuilder allowed=new StringBuilder();
						ServiceLocator.getBypassService().getBypasses().stream()
							.forEachOrdered((s) -> {
								allowed.append('\t').append(s).append('\n');
							});

						logging.getInstance().pmin(logSource, me, "Reloaded user authentication after file transfer from ("+arrayName+")."
								+ allowed);
					}
				}
			}

			setPercent(100);
			return true;
		}

		// Reached only when the member name is unknown. The result is marked failed, yet
		// performJob still returns true.
		if(logging.getInstance().perrReady())
			logging.getInstance().perr(logSource, me, "ERROR: Could not find array data information for ("+arrayName+")");
		{
			setResultStatus(false);
			setResultDescription("Could not find server information for("+arrayName+").");
		}

		return true;
	}

	@Override
	public void cancelJob()
	{
		String me = "cancelJob";
		// super.cancelJob runs first. Each pending message is then marked finished and cancelled
		// at the messenger, and the map is cleared, which ends the wait loop in performJob.
		super.cancelJob();

		//We are canceling all our pending transfers.
		arrayData data = array.getInstance().arrayDataGet(this.arrayName);

		for (CommMessage message : this.pendingTransfers.keySet())
		{
			message.markFinished();
			array.getInstance().messenger.cancel(message, data.uniqueNameGet());
		}

		pendingTransfers.clear();
	}

	@Override
	public synchronized void log(String sourceAddr, CommMessage msg, RequestArgs arg, HttpResponse2 result, String err)
	{
		String me = "communicationComplete";

		
		if(msg instanceof FileGetMessage)
		{
			FileGetMessage tmp = (FileGetMessage)msg;

			// Callbacks that arrive after cancellation skip renaming and progress, but the temp
			// path is still marked processed below.
			if(isCancelled())
			{
				//Do nothing!
				if(logging.getInstance().pdebugReady())
					logging.getInstance().pdebug(logSource, me, "INFO: Do nothing with ("+tmp.getDestPath()+")  because job is cancelled.");
			}
			else
			if(err == null)
			{
				String name = pendingTransfers.get(msg);

				if(name != null)
				{
					// Only an HTTP 200 triggers the rename. Any other status leaves the temp file
					// in place, and the request still counts as done.
					if(result.getStatusCode().equals("200"))
					{
						if(!LogFileHelper.renameTo(tmp.getDestPath(),name))
						{
							if(logging.getInstance().pdebugReady())
								logging.getInstance().pdebug(logSource, me, "ERROR: Could NOT rename ("+tmp.getDestPath()+") to ("+name+")");
						}
						else
						{
							if(logging.getInstance().pdebugReady())
								logging.getInstance().pdebug(logSource, me, "INFO: Renamed ("+tmp.getDestPath()+") to ("+name+")");
						}
					}
				}
				else
				{
					if(logging.getInstance().pdebugReady())
						logging.getInstance().pdebug(logSource, me, "ERROR: Could not find local file for "+tmp.getSourcePath());
				}

				//Remove it from our list of pending transfers
				if(logging.getInstance().pdebugReady())
					logging.getInstance().pdebug(logSource, me, "DEBUG: ("+this.hashCode()+")"+msg+").BEFORE -> "+pendingTransfers.size()+"."+pendingTransfers.toString());

				// Progress is computed before the entry is removed, so it reflects replies already
				// finished. With 4 transfers, the first reply sees 4 pending and sets 10%; the
				// second sees 3 and sets 10+20=30%.
				int percent = ((totalTransfers-pendingTransfers.size())*80)/totalTransfers;
				setPercent(10+percent);
				pendingTransfers.remove(msg);

				updateStatus();

				if(logging.getInstance().pdebugReady())
					logging.getInstance().pdebug(logSource, me, "DEBUG: ("+this.hashCode()+"): AFTER -> "+pendingTransfers.size()+"."+pendingTransfers.toString());

			}
			else
			{
				//some error go here

				if(logging.getInstance().pdebugReady())
					logging.getInstance().pdebug(logSource, me, "INFO: Could not get file because of "+err);

				// The check uses a post-increment. With maxErrors 5, the first five errors pass
				// and the sixth cancels the job, which also ends the wait in performJob.
				if(errorCount++ >= maxErrors)
				{
					//Stop and be done with error
					if(logging.getInstance().pdebugReady())
						logging.getInstance().pdebug(logSource, me, "WARNING: Number of error responses exceeded!, cancel job.");
					
					this.cancelJob();
				}
			}


			//Update our files, we will remove the ones in process
			LogFileHelper.markProcessed(tmp.getDestPath());
		}
	}

	private void updateStatus()
	{
		//set some status value here so we can notify the UI
		setDescription("Transferring files");

		// One name shows only its last 45 characters, so a 60-character path loses its first 15.
		// Several names show a count, plus the number left once requests are pending.
		if(remoteFiles.isEmpty() && remoteLogFiles.isEmpty())
		{
			setDescription("Transferring files");
		}
		else
		{
			int numFiles = remoteFiles.size()+remoteLogFiles.size();

			if(numFiles == 1)
			{
				String one = null;
				if(!remoteFiles.isEmpty())
					one = remoteFiles.iterator().next();
				else
					one = remoteLogFiles.iterator().next();

				if(one != null)
				{
					if(one.length()>45)
					{
						one = one.substring(one.length()-45);
					}

					setDescription("Transferring ..."+one);
				}
			}
			else
			{
				if(pendingTransfers.isEmpty())
				{
					//We, do not know yet, let's use the ones we are getting

					setDescription("Transferring "+numFiles+" files");
				}
				else
				{
					//We know the remaining!
					setDescription("Transferring "+numFiles+" files. "+pendingTransfers.size()+" left");
				}
			}
		}

		return;
	}

	/**
	 * Names are held in sets, so adding the same name twice sends it once. Each add refreshes the
	 * status text.
	 */
	public final void addLogFile(String fileName)
	{
		remoteLogFiles.add(fileName);
		updateStatus();
	}

	public final void addLogFiles(Set<String> fileNames)
	{
		remoteLogFiles.addAll(fileNames);
		updateStatus();
	}

	public final void addFile(String fileName)
	{
		remoteFiles.add(fileName);
		updateStatus();
	}

	public final void addFiles(Set<String> fileNames)
	{
		remoteFiles.addAll(fileNames);
		updateStatus();
	}

	public final void requestReloadXml()
	{
		this.reloadXml = true;
	}

	public final void requestRestart()
	{
		this.restartService = true;
	}

	public final void requestReloadGroups()
	{
		this.reloadGroups = true;
	}

	public final void requestReloadFilters()
	{
		this.reloadFilters = true;
	}

	public final void requestReloadAuth()
	{
		this.reloadAuth = true;
	}

	/**
	 * Non-positive values are ignored and the previous limit, 5 by default, is kept.
	 */
	public final void setMaxErrors(int max)
	{
		if(max>0)
			this.maxErrors = max;
	}
}
