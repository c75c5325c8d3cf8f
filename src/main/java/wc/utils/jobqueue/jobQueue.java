package wc.utils.jobqueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import unnamed.QueueSearchKey;
import unnamed.JobMatcher;
import unnamed.AbstractJob;
import unnamed.QueueSearchResult;
import unnamed.JobProvider;
import unnamed.JobQueueThread;
import unnamed.JobQueueLocation;
import unnamed.RemoteJobQueueThread;
import unnamed.LocalJobQueueThread;
import unnamed.JobLock;

import wc.utils.array.array;
import wc.utils.array.arrayData;
import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

/**
 * A ThreadSafe Object to manage the job 
 */
public class jobQueue extends Thread	implements JobProvider
{
	/**
	 * Class name
	 */
	public static final String CURRENT_CLASS_NAME = "jobQueue";

	/**
	 * This is the value to pass search methods as forcing a method to stop searching the queue at the very
	 * first location it finds.  This is used because most of the time, this is what is wanted.
	 */
	public static final boolean SEARCH_FIRST = true;
	
	/**
	 * This is the value to pass search methods as forcing a method to search the entire array.  This is helpful
	 * in the case where you want all the results.
	 */
	public static final boolean SEARCH_ALL = false;
	
	/**
	 * This is a return error code on retrieving an id for a job in the job queue.
	 */
	public static final int QUEUE_ERROR = -1;
	
	/**
	 * This is a return code on a add a job to the queue call.
	 */
	public static final int ADDED_TO_QUEUE = 0;
	
	/**
	 * This is a return code on a add a job to the queue call.
	 */
	public static final int RUNNING = 1;
	
	
	/**
	 * Manual Jobs are exempt from dependency constraints.
	 */
	public static final boolean MANUAL_JOB = true;
	
	/**
	 * Scheduled Jobs are always checked up against dependency constraints.
	 */
	public static final boolean SCHEDULED_JOB = false;
	
	
	/** 
	 * This is the lock used by the threads.  All the queues go under
	 * one global lock.
	 */
	private JobLock lock = null;
	
	/**
	 * This is the queue of jobs waiting in high priority queue.
	 */
	private List< AbstractJob > priority1Queue = null;
	
	/**
	 * This is the second priority queue of waiting jobs.
	 */
	private List< AbstractJob > priority2Queue = null;
	
	/**
	 * This is the third priority queue of waiting jobs.
	 */
	private List< AbstractJob > priority3Queue = null;	
	
	/**
	 * These represent how long each of the threads will stay around before dying.
	 */
	private long waitTillTime;
	
	/**
	 * This is the thread pulling jobs from list and sending to secondary host(s).
	 */
	private JobQueueThread remoteQueue = null;
		
	/**
	 * This is the thread pulling jobs from list and processing them on the local host.
	 */
	private JobQueueThread localQueue = null;
	
	/**
	 * This is the instance of the singleton.
	 */
	private static jobQueue queueInstance = new jobQueue();
	
	public static jobQueue getInstance()
	{
		// The instance is built eagerly when the class loads, so the constructor runs before any
		// caller can reach it.
		return queueInstance;
	}
	
	/** 
	 * Constructor
	 */
	private jobQueue()
	{
		final String methodName = "constructor";

		//  allocate the main lock.
		this.lock = new JobLock ( 10 );
		
		// acquire the lock while the queues and threads are being set up.
		this.lock.acquireUninterruptibly();
				
		// get the lists up an ready to use.
		if ( this.priority1Queue == null )
			this.priority1Queue = new LinkedList< AbstractJob > ();
		if ( this.priority2Queue == null )
			this.priority2Queue = new LinkedList< AbstractJob > ();
		if ( this.priority3Queue == null )
			this.priority3Queue = new LinkedList< AbstractJob > ();

		// create the threads (they are not started here)
		this.remoteQueue = new RemoteJobQueueThread (this, this.waitTillTime);
		// waitTillTime has not been assigned yet, so these first threads get the field default 0.
		// They are created but not started; enqueue or interruptThreads starts replacements.
		this.localQueue = new LocalJobQueueThread (this, this.waitTillTime);

		// release the locks...
		this.lock.release();

		// now, add a log entry for this if the log entry is ready to accept messages
		if ( logging.getInstance().pminReady() )
			logging.getInstance().pmin ( CURRENT_CLASS_NAME, methodName, "Job Queue Has Been Initialized" );		
	}	
	
	/**
	 * This returns the total jobs in the queue. It will include jobs that are
	 * executing.
	 * 
	 * @return	number of jobs in the queue.
	 */
	public int totalJobs ()
	{
		int result = 0;		
		
		// check the current running jobs.  If they are not null, then they count.
		final AbstractJob remotejob = this.remoteQueueGet().getCurrentJob();
		if (  remotejob != null )
			result++;
		
		// lock first thing...
		this.lock.acquireUninterruptibly( 1 );
			
		// There are zero or one jobs running, which to check
		if (  this.localQueue != null && this.localQueue.getCurrentJob() != null )
			result++;
		
		// now count the items in the lists.
		result += this.priority1Queue.size() + this.priority2Queue.size() + this.priority3Queue.size();
		
		// now, release the lock
		this.lock.release ( 1 );
		
		// return the total number of jobs that are in the queue (that is running and waiting to run)
		return result;		
	}

	/**
	 * This is the same method as <A HREF="#totalJobs()">totalJobs()</A> with one exception.  This
	 * method is called with the schedule type that you want.  This will only return a total for the
	 * jobs that match the schedule type requested.
	 * 
	 * @param	type	schedule type check (e.g. local or remote)
	 * @return int total number of jobs for the type queried for.
	 */
	public int totalJobs ( final int type )
	{
		int result = 0;		
		
		// check the current running jobs.  If they are not null, then they count.
		final AbstractJob remotejob = this.remoteQueueGet().getCurrentJob();
		if (  remotejob != null && JobQueueLocation.isScheduleMatch ( remotejob.getType(), Integer.valueOf( type ) )  )
			result++;
		
		// lock first thing...
		this.lock.acquireUninterruptibly( 1 );
		
		// now count the matching items in the lists.
		final Iterator < AbstractJob > priority1Iterator = this.priority1Queue.iterator();
		while ( priority1Iterator.hasNext() )
		{
			final AbstractJob currentData = priority1Iterator.next();
			
			// if this one matches, then count it
			if ( JobQueueLocation.isScheduleMatch ( currentData.getType(), Integer.valueOf( type ) ) )
				result++;					
		}
		final Iterator < AbstractJob > priority2Iterator = this.priority2Queue.iterator();
		while ( priority2Iterator.hasNext() )
		{
			final AbstractJob currentData = priority2Iterator.next();
			
			// if this one matches, then count it
			if ( JobQueueLocation.isScheduleMatch ( currentData.getType(), Integer.valueOf( type ) ) )
				result++;					
		}
		final Iterator < AbstractJob > priority3Iterator = this.priority3Queue.iterator();
		while ( priority3Iterator.hasNext() )
		{
			final AbstractJob currentData = priority3Iterator.next();
			
			// if this one matches, then count it
			if ( JobQueueLocation.isScheduleMatch ( currentData.getType(), Integer.valueOf( type ) ) )
				result++;					
		}		
		
		// now, release the lock
		this.lock.release ( 1 );
		
		// return the total number of jobs that are in the queue (that is running and waiting to run)
		return result;		
	}


	
	/** 
	 * if there is available jobs it will return true otherwise false. 
	 */
	@Override
	public boolean isJobAvailable ( final int queueType )
	{
		final String methodName = "isJobAvailable";
		
		boolean result = false;
		
		int queueSize;
		// if there are secondary systems, only count the jobs matching the
		// requested schedule type.
		if ( array.getInstance().hasSecondaries() )
			queueSize = totalJobs ( queueType );
		else
			queueSize = totalJobs();
		
		
		// if there are jobs in the queue, then return true
		if ( queueSize > 0 )
		{
			// now, add a log entry for this if the log entry is ready to accept messages
			if ( logging.getInstance().pdebugReady() )
				logging.getInstance().pdebug ( CURRENT_CLASS_NAME, methodName, "There are (" + queueSize + ") waiting for schedule type(" + queueType + ")" );
						
			result = true;
		}
				
		return result;
	}

	/**
	 * This searches the running jobs, the jobs assigned to arrays, the remote job and the
	 * three priority queues for jobs accepted by the matcher.
	 * 
	 * @param	matcher	decides which jobs are part of the result.
	 * @param	stopOnFirst	SEARCH_FIRST to stop at the first match, SEARCH_ALL to search everything.
	 * @return	QueueSearchResult the matching jobs and their positions.
	 */
	public QueueSearchResult searchQueue ( final JobMatcher matcher, final boolean stopOnFirst )
	{
		final QueueSearchResult result = new QueueSearchResult();
		
		// remembers if the lock has to be released at the end
		boolean locked = false;
		
		// The labelled block lets every early exit reach the single release below. locked ensures
		// the lock is released only if it was taken.
		searching:
		{
			// first, the job running on the local processor
			final AbstractJob current = this.localQueueGet().getCurrentJob();
			// The matcher must accept null. The local current job and the array jobs are passed to
			// it without a null check.
			if ( matcher.matches( current ) )
			{
				result.addJob( current, Integer.valueOf( 0 ) );
				if ( stopOnFirst )
					break searching;
			}
			
			// now, the jobs the arrays are working on
			for ( arrayData data : array.getInstance().arraysGet() )
			{
				if ( !matcher.matches( data.assignedJobGet() ) )
					continue;
				result.addJob( data.assignedJobGet(), Integer.valueOf( 0 ) );
				if ( stopOnFirst )
					break;
			}
			
			if ( result.hasJobs() && stopOnFirst )
				break searching;
			
			// Positions: the local running job and array jobs count as 0, the remote job as 1, and
			// the first priority1 entry as 2.
			int position = 1;
			
			// the job held by the remote thread
			final AbstractJob remote = this.remoteQueueGet().getCurrentJob();
			if ( remote != null && matcher.matches( remote ) )
			{
				result.addJob( remote, Integer.valueOf( position ) );
				if ( stopOnFirst )
					break searching;
			}
			
			// lock before walking the lists
			this.lock.acquireUninterruptibly( 1 );
			locked = true;
			
			// With SEARCH_FIRST, a break here exits only this loop; the later lists are still
			// walked.
			for ( AbstractJob job : this.priority1Queue )
			{
				position++;
				if ( !matcher.matches( job ) )
					continue;
				result.addJob( job, Integer.valueOf( position ) );
				if ( stopOnFirst )
					break;
			}
			for ( AbstractJob job : this.priority2Queue )
			{
				position++;
				if ( !matcher.matches( job ) )
					continue;
				result.addJob( job, Integer.valueOf( position ) );
				if ( stopOnFirst )
					break;
			}
			for ( AbstractJob job : this.priority3Queue )
			{
				position++;
				if ( matcher.matches( job ) )
				{
					result.addJob( job, Integer.valueOf( position ) );
					if ( stopOnFirst )
						break;
				}
			}
		}
		
		// The lock is taken only before walking the lists, so an exit during the running-job
		// checks has nothing to release.
		if ( locked )
			this.lock.release( 1 );
		
		return result;
	}
	
	/**
	 * This is how you know if a specific job is in the queue.  This method will return true if a requested Job Class 
	 * is in the queue.
	 * 
	 * @param	jobType	This is the job type to use as part of determining if job is enqueued.
	 * @return boolean sets to true if found.
	 */
	public boolean isJobEnqueued ( final String jobType )
	{
		final String methodName = "isJobEnqueued";
		
		boolean result = false;
		
		// search the list looking for a specific job.  Use stop on the first one it finds.
		final QueueSearchResult results = searchQueue( QueueSearchKey.createTypeComparator( jobType ), SEARCH_FIRST );
		
		//  if there are any results, then it was found.
		result = results.hasJobs();
		
		// if it was found, then report it in the log
		if ( result )
		{
			// now, add a log entry for this if the log entry is ready to accept messages
			if ( logging.getInstance().pdebugReady() )
				logging.getInstance().pdebug ( CURRENT_CLASS_NAME, methodName, "Job found" );			
		}	
			   
		return result;	
	}
	
	/**
	 * This will check the contents of the job queue looking for a report that was created at a 
	 * specific date and time.
	 * 
	 * @param	dateTimeStamp	This is the date time stamp as msec of the report
	 * @return boolean sets to true if found.
	 */
	public boolean isReportEnqueued ( final long dateTimeStamp )
	{
		final String methodName = "isReportEnqueued";
		
		boolean result = false;
		
		// search the list looking for a specific job.  Use stop on the first one it finds.
		final QueueSearchResult results = searchQueue ( QueueSearchKey.createReportComparator( dateTimeStamp ), SEARCH_FIRST );
		
		//  if there are any results, then it was found.
		result = results.hasJobs();
		
		// if it was found, then report it in the log
		if ( result )
		{
			// now, add a log entry for this if the log entry is ready to accept messages
			if ( logging.getInstance().pdebugReady() )
				logging.getInstance().pdebug ( CURRENT_CLASS_NAME, methodName, "Report with dateTimeStamp(" + dateTimeStamp + ")" );			
		}	
			   
		return result;
	}

	/**
	 * This will check the contents of the job queue looking for an import to be performed
	 * on the specific log.
	 * 
	 * @param	logname	This is the log name to use as part of determining if job is enqueued.
	 * @return boolean sets to true if found.
	 */
	public boolean isImportEnqueued ( final String logname )
	{
		final String methodName = "isImportEnqueued";
		
		boolean result = false;
		
		// get the logs to check
		final QueueSearchResult results = searchQueue ( QueueSearchKey.createImportComparator( logname ), SEARCH_FIRST );
		
		//  if there are any results, then it was found.
		result = results.hasJobs();

		if ( result )
		{
			// now, add a log entry for this if the log entry is ready to accept messages
			if ( logging.getInstance().pdebugReady() )
				logging.getInstance().pdebug ( CURRENT_CLASS_NAME, methodName, "Import of logfile (" + logname + ") found." );
		}
			
		return result;	 
	}
	
	

	/**
	 * This method will return the logs that are missing imports.  The names of the logs 
	 * added to the Set are the lognames.  Logs with specific names are removed.  Thus
	 * a caller can find out what logs, of the ones specified by name, do not have active 
	 * jobs in the job queue. 
	 * 
	 * Note, the set that is passed in is modified.
	 * 
	 * @param	logNames	These are the logs to check in the queue.  What is left are 
	 * logs to create jobs for.
	 */
	public void getMissingImportLognames( final Set < String >  logNames )
	{
		final String methodName = "getMissingImportLognames";
		
		
		// now, add a log entry for this if the log entry is ready to accept messages
		if ( logging.getInstance().pdebugReady() )
			logging.getInstance().pdebug ( CURRENT_CLASS_NAME, methodName, "Checking imports of (" + logNames.size() + ") logs." );
			
		// get the logs to check
		searchQueue ( QueueSearchKey.createImportsComparator( logNames ), SEARCH_ALL );
		
		// now, add a log entry for this if the log entry is ready to accept messages
		if ( logging.getInstance().pdebugReady() )
			logging.getInstance().pdebug ( CURRENT_CLASS_NAME, methodName, "Only (" + logNames.size() + ") logs are not imported." );
	}

	/**
	 * This method returns a specific job with the specified type of job.  If that job is not queued
	 * up then null is returned.
	 * 
	 * @param	jobType	This is the job type to find.
	 * @return	job instance of null.
	 */
	public AbstractJob getJob( final int jobType )
	{
		final String methodName = "getJob";
		
		AbstractJob result = null;
		
		// search the list looking for a specific job.  Use stop on the first one it finds.
		final QueueSearchResult results = searchQueue ( QueueSearchKey.createHashcodeComparator(jobType), SEARCH_FIRST );
		
		// if there are any results, then it was found.
		if ( results.hasJobs() )
		{
			// now, this causes me to create the iterator.
			final Iterator< AbstractJob > jobs = results.getJobList().iterator();
			// This keeps the last job in the result list, or null if there were no matches.
			while ( jobs.hasNext() )
			{
				// get the job.
				result = jobs.next();
			}
		}
		
		return ( result );		
	}
	
	/**
	 * This method returns a specific job with the specified id.  calls QueueSearchKey.createIdComparator
	 * see QueueSearchKey for more definition.  If that job is not queued
	 * up then null is returned.
	 * 
	 * @param	id	This is the id of jobs to find.
	 * @return	job instance of null.
	 */
	public AbstractJob getJobById( final int id )
	{
		final String methodName = "getJob";
		
		AbstractJob result = null;
		
		// search the list looking for a specific job.  Use stop on the first one it finds.
		final QueueSearchResult results = searchQueue ( QueueSearchKey.createIdComparator(id), SEARCH_FIRST );
		
		// if there are any results, then it was found.
		if ( results.hasJobs() )
		{
			// now, this causes me to create the iterator.
			final Iterator< AbstractJob > jobs = results.getJobList().iterator();
			// This keeps the last job in the result list, or null if there were no matches.
			while ( jobs.hasNext() )
			{
				// get the job.
				result = jobs.next();
			}
		}
		
		return ( result );		
	}
	
	
	
	/**
	 * This will return an id for a specific job if that job is in the queue.
	 * 
	 * @param jobType  This is the job type to find.
	 * @return int representing job id..  
	 */
	public int getId( final int jobType  )
	{
		final String methodName = "getId";
		
		// start the query at an error return code
		int result = jobQueue.QUEUE_ERROR;
		
		// search the list looking for a specific job.  Use stop on the first one it finds.
		final QueueSearchResult results = searchQueue( QueueSearchKey.createHashcodeComparator(jobType  ), SEARCH_FIRST );
		
		// if there are any results, then it was found.
		if ( results.hasJobs() )
		{
			// This keeps the id of the last listed job. The result stays QUEUE_ERROR (-1) when
			// nothing matches.
			for ( AbstractJob job : results.getJobList() )
			{
				// get the job.
				result = job.getId();
			}
		}
		
		return result;	 
	}
	
	
	/**
	 * This will get the position in the queue a specific report is at.  The count 
	 * will consider the job being in running to be count 0.
	 * 
	 * @param	hashcode	hashcode of job to find.
	 * @return int representing position in queue - 1 for not found
	 */
	public int isReportEnqueued( final int hashcode )
	{
		final String methodName = "isReportEnqueued";
		
		// start the query at an error return code
		int result = -1;
		
		// search the list looking for a specific job.  Use stop on the first one it finds.
		final QueueSearchResult results = searchQueue( QueueSearchKey.createHashcodeComparator(hashcode), SEARCH_FIRST );
		
		//  if there are any results, then it was found, go get the position in the q
		if ( results.hasJobs() )
		{
			// Each count is logged and the last one is kept. The running local job or an array job
			// gives 0, and the remote job gives 1.
			for ( Integer count : results.getCounts() )
			{

				// get the value
				result = count;
				
				// now, add a log entry for this if the log entry is ready to accept messages
				if ( logging.getInstance().pdebugReady() )
					logging.getInstance().pdebug ( CURRENT_CLASS_NAME, methodName, "Job with hashcode (" + hashcode + ") has position (" + result + ") in the queue." );
			}
			
		}
		
		return result;	 
	}
	
	/** 
	 * This will return ADDED_TO_QUEUE if the job was queued, or RUNNING if the local
	 * thread was started and the job was ready.  QUEUE_ERROR is returned otherwise.
	 * 
	 * @param	addJob  The data in  terms of how to run command & analysis
	 */
	public int enqueue( final AbstractJob addJob, final Boolean isManual )
	{
		final String methodName = "enqueue";
		
		int result = QUEUE_ERROR;
			
		// First, make sure the data is not null.  If we get a null instance, then just report an error and do nothing.
		if ( addJob == null )
		{
			
			// now, I can add to the debug log file, but only if true.
			if ( logging.getInstance().perrReady()  )
				logging.getInstance().perr (CURRENT_CLASS_NAME, methodName, "ERROR:the jobQueueDataMaster object was null. unable to add to the queue." );	   
	    			
		}
		else
		{
			
			// Readiness is captured before the lock is taken and before the job is queued.
			boolean workWasReady = addJob.isReady();
				
			this.lock.acquireUninterruptibly();
				
			// now, add a log entry for this if the log entry is ready to accept messages
			if ( logging.getInstance().pminReady() )
				logging.getInstance().pmin ( CURRENT_CLASS_NAME, methodName, "Adding a job to the queue." );
				
			// scheduled jobs keep the threads around for a minute
			if ( !isManual )
				this.waitTillTime =  60 * 1000;
			else
				this.waitTillTime = 0;
				
			// mark the job exported as necessary.
			addJob.setExported( isManual.booleanValue() );
						
			// Add the object to the queue based on the priority the object has.
			switch ( addJob.getPriority() )
			{
				case 2 :

					this.priority3Queue.add( addJob );
					result = ADDED_TO_QUEUE;
					break;  	
					
				case 1 :	

					// now, add to the queue and let the return code
					// reflect this.
					this.priority2Queue.add( addJob );
					result = ADDED_TO_QUEUE;
					break;  	
					
				case 0 :
					
					// now, add to the queue and let the return code
					// reflect this.
					this.priority1Queue.add( addJob );
					result = ADDED_TO_QUEUE;
						
					break;
			}
				
			// now start (or at least try to) the remote thread
			if ( array.getInstance().hasSecondaries() )
			{
					
				// A Thread object can only be started once, so a dead remote thread is replaced by
				// a new instance rather than restarted. This happens only when the new job's type
				// matches the remote thread's queue type.
				if ( !this.remoteQueue.isAlive() && JobQueueLocation.isScheduleMatch ( addJob.getType(), Integer.valueOf( this.remoteQueue.getQueueType() ) ) )
				{
					this.remoteQueue = new RemoteJobQueueThread ( this, this.waitTillTime );
					this.remoteQueue.start();	
					
					
				}
			}
				
			// start (or because there are not secondary systems to send the work)
			if ( !this.localQueue.isAlive() )
			{
				if ( !array.getInstance().hasSecondaries() || JobQueueLocation.isScheduleMatch ( addJob.getType(), Integer.valueOf( this.localQueue.getQueueType() ) ) )
				{
					// As with the remote thread, a finished local thread is replaced, not
					// restarted. With no secondaries every job goes local; otherwise the job type
					// must match the local queue type.
					this.localQueue = new LocalJobQueueThread ( this, this.waitTillTime );		
					this.localQueue.start();
					
					// set work started status
					if ( workWasReady )
						result = jobQueue.RUNNING;
						
				}
			}
				
			// release the lock so others can use 
			this.lock.release();
						
		} // end else for null check
			
		return (  result );	
	} // end enqueue(...)
		
	/**
	 * This will return the job that is being run in the local processor.  If there
	 * is no job running this call will return null;
	 * 
	 * Note, use this only for query methods as it gives you a reference to the job
	 * and not a copy.
	 * 
	 * @return AbstractJob Details on the job being run.  If null, then no job running.
	 */
	public AbstractJob getCurrentRunningData()
	{
		return localQueueGet().getCurrentJob();
	}

	/**
	 * This will return the job that is running remote...on a server.  Null is returned
	 * if no job is running.
	 * 
	 * Note, use this only for query methods as it gives you a reference to the job
	 * and not a copy.
	 * 
	 * @return AbstractJob Details on that job.
	 */
	public AbstractJob getNextRemoteData()
	{
		return this.remoteQueueGet().getCurrentJob();
	}

		
	/**
	 * This outputs all the items in the queue.  This is useful for getting a
	 * view of the Job Queue.
	 */
	@Override
	public String toString()
	{
		final String methodName = "toString";
		
		final StringBuffer result = new StringBuffer();


		// indicate what the q is (naming & call ref, good to log)
		result.append ( this.lock.toString() );
		result.append( "\n-------------------------------\n" );
			
		// first, output the current one.
		AbstractJob temp = this.localQueueGet().getCurrentJob();
		if ( temp != null )
			result.append( temp.toString() + "\n" );
		
		// now, go through the array and add ones that are going on
		for ( arrayData data : array.getInstance().arraysGet() )
		{
			temp = data.assignedJobGet();
			
			// if the array is working on it, then enter it to report
			if ( temp != null )
				result.append ( temp.toString() + "\n" );				
		}
			
		// last addition is the secondary can have one that is running.
		// Get it, and report on it.
		temp = this.remoteQueueGet().getCurrentJob();
		if ( temp != null )
			result.append( temp.toString() + "\n" );	
			
		
		try
		{
			// The lock is taken interruptibly here. If interrupted, the error is logged and the
			// queued lists are left out of the text; the running jobs already appended remain.
			this.lock.acquire( 1 );

			// dump the list items...
			for ( Iterator < AbstractJob > jobIt = this.priority1Queue.iterator(); jobIt.hasNext(); )
				result.append ( jobIt.next().toString() + "\n" );
			for ( Iterator < AbstractJob > jobIt = this.priority2Queue.iterator(); jobIt.hasNext(); )
				result.append ( jobIt.next().toString() + "\n" );
			for ( Iterator < AbstractJob > jobIt = this.priority3Queue.iterator(); jobIt.hasNext(); )
				result.append ( jobIt.next().toString() + "\n" );

			this.lock.release( 1 );

		}
		catch ( final InterruptedException ie )
		{
			if (logging.getInstance().perrReady())
				logging.getInstance().perr ( CURRENT_CLASS_NAME, methodName, "ERROR:(" + ie + ")" );
			if (logging.getInstance().perrReady())
				logging.getInstance().perrStackTrace ( CURRENT_CLASS_NAME, methodName, ie );
		}

		// if nothing was processed, then report the queue as empty
		if ( result.length() == 0 )
		{
			result.append ( "Job Queue is empty." );
		}
		
		// return the built up string to caller
		return ( result.toString() );
	}

	/**
	 * This returns all the jobs that are currently being handled by the queue.
	 * 
	 * @return	List< AbstractJob > list of all jobs.	
	 */
	public List< AbstractJob > getAllJobs () throws InterruptedException
	{
		final String methodName = "getAllJobs";
		
		// set up the list that will be returned to the caller.
		final List< AbstractJob > result = new ArrayList< AbstractJob > ();
		
		// the first one to get is anything that might be done on local processor.
		AbstractJob currentJob = this.localQueueGet().getCurrentJob();
		if ( currentJob != null )
			result.add( currentJob );
		
		// get the current job of the remote thread.
		currentJob = this.remoteQueueGet().getCurrentJob();
		if ( currentJob != null )
			result.add( currentJob );
					
		// use the lock before going in and reading the lists.
		this.lock.acquireUninterruptibly ( 1 );

		for ( Iterator < AbstractJob > jobIt = this.priority1Queue.iterator(); jobIt.hasNext(); )
			result.add( jobIt.next() );
		for ( Iterator < AbstractJob > jobIt = this.priority2Queue.iterator(); jobIt.hasNext(); )
			result.add( jobIt.next() );
		for ( Iterator < AbstractJob > jobIt = this.priority3Queue.iterator(); jobIt.hasNext(); )
			result.add( jobIt.next() );
	
		this.lock.release( 1 );
			
		// per the contract for the method, return the list, even if it is empty
		return ( result );
	}

	
	/**
	 * the next job in the queue will be returned.  The key here is that the 
	 * queue type is off the array the requesting data sits on. The type
	 * of queue work depends on the binding of the array to the type of array
	 * it runs on.
	 * 
	 * THIS METHOD IS GENERALLY CALLED BY AN ARRAY THREAD TASK LEVEL. THIS IS THE METHOD
	 * BY WHICH THE ARRAY REQUEST WORK TO DO.  A null is returned if no work is found.
	 * 
	 *  @param queueType is the type of array passing in.
	 */
	@Override
	public AbstractJob getNextJob( final int queueType ) throws InterruptedException
	{
		final String methodName = "getNextJob";

		// declare the job that is returning work.
		AbstractJob result = null;
			
		// ask if the remote queue can provide a job.  See if they match on types...
		final JobQueueThread remote = this.remoteQueueGet();
		// The remote thread is asked for work only when the requesting queue type differs from its
		// own. When it returns a job, no local candidates are collected and that job is returned.
		if ( queueType != remote.getQueueType() )
			result = remote.pollJob ( queueType );


		// if there is nothing from the remote queue, then collect the local jobs
		// matching the schedule type, highest priority first.
		ArrayList < AbstractJob > potentialJobs = new ArrayList < AbstractJob > ();
		
		// acquire the lock. get the jobs and hand them off to the list.
		this.lock.acquireUninterruptibly();

		// nothing so far, so I need to check the local queues.
		if ( result == null )
		{
			final Iterator < AbstractJob > jobs = this.priority1Queue.iterator();

			// check all the jobs in there and see if they match schedule type
			while ( jobs.hasNext() )
			{
				final AbstractJob checkData = jobs.next();
				// With no secondaries every job is a candidate regardless of type; otherwise only
				// jobs whose type matches the requested queue type are collected.
				if ( !array.getInstance().hasSecondaries() || JobQueueLocation.isScheduleMatch ( checkData.getType(), Integer.valueOf( queueType ) ) )
					potentialJobs.add( checkData );

			}
		}
			   
		// get the jobs
		if ( result == null )
		{
			final Iterator < AbstractJob > jobs = this.priority2Queue.iterator();

			// check all the jobs in there and see if they match schedule type
			while ( jobs.hasNext() )
			{
				final AbstractJob checkData = jobs.next();
				if ( !array.getInstance().hasSecondaries() || JobQueueLocation.isScheduleMatch ( checkData.getType(), Integer.valueOf( queueType ) ) )
					potentialJobs.add( checkData );

			}			
		}		   
		   
		// get the jobs
		if ( result == null )
		{
			final Iterator < AbstractJob > jobs = this.priority3Queue.iterator();

			// check all the jobs in there and see if they match schedule type
			while ( jobs.hasNext() )
			{
				final AbstractJob checkData = jobs.next();
				if ( !array.getInstance().hasSecondaries() || JobQueueLocation.isScheduleMatch ( checkData.getType(), Integer.valueOf( queueType ) ) )
					potentialJobs.add( checkData );
			}			
		}		   
		   
		// release the lock
		this.lock.release();

		// check each job to see if dependencies are resolved.
		Iterator < AbstractJob > checkIt = potentialJobs.iterator();
		while ( checkIt.hasNext() )
		{
			// now grab the object and check the dependency
			final AbstractJob currentJob = checkIt.next();
				
			// if ready to run then return 
			if ( currentJob.isReady() )
			{
				// take the lock before removing the job from its list.
				this.lock.acquireUninterruptibly();
				
				// the job does not know which list holds it, so try each one in turn.
				final boolean removed = this.priority1Queue.remove( currentJob )
					|| this.priority2Queue.remove( currentJob )
					|| this.priority3Queue.remove( currentJob );
					
				// release right away
				this.lock.release();
				
				// another thread may have taken this job already; then try the next one.
				if ( !removed )
					continue;
				result = currentJob;
				break;
			}
		}
		
		return ( result );		
	}	
	
	
	

	/**
	 * This will return true if the JobSource is currently running.  If the lock can
	 * not be taken within 500 msec, true is returned.
	 * 
	 * @return boolean is true if running.
	 */
	public boolean isRunning()
	{
		boolean result = true;
		
		try
		{
			// The lock is held with a count of 1 for at most 500 ms. On timeout or interrupt,
			// result stays true.
			if ( this.lock.tryAcquire( 1, 500L , TimeUnit.MILLISECONDS) )
			{
				// determine the result by checking to see if it is alive.
				result = this.localQueue.isAlive();
				this.lock.release( 1 );
			}
		}
		catch ( final InterruptedException ie )
		{
		}
		
		return result;
	}
	
	/**
	 *  Remove one or more jobs in the queue by using their serial numbers.
	 */
	public void removeJobs( final int[] jobIds ) throws InterruptedException
	{
		final String methodName = "removeJobs";
		
		// first, look at the job being run and see if it needs to eliminated
		AbstractJob temp = localQueueGet().getCurrentJob();
		if ( temp != null )
		{
			// check for equal ids...
			for ( int i=0; i<jobIds.length; i++ )
			{
				// this means the job is a local job on the current system. Remove it and do the work
				if ( temp.getId() == jobIds[i] )
				{
					if ( logging.getInstance().pdebugReady() )
						logging.getInstance().pdebug( CURRENT_CLASS_NAME, methodName, "Removed current job. (" + temp.getId() + ")" );
					temp.cancelJob();
					break;
				}
			}
		}
		
		// Second, look at the job being run on the secondary systems and see if it needs
		// to eliminated
		temp = this.remoteQueueGet().getCurrentJob();
		if ( temp != null )
		{
			// check for equal ids...
			for ( int i=0; i<jobIds.length; i++ )
			{
				// this means the job is the remote job. Remove it and do the work
				if ( temp.getId() == jobIds[i] )
				{
					if ( logging.getInstance().pdebugReady() )
						logging.getInstance().pdebug( CURRENT_CLASS_NAME, methodName, "Removed current remote job. (" + temp.getId() + ")" );
					
					// clear the job held by the remote thread before cancelling it.
					this.remoteQueueGet().setCurrentJob( null );
					temp.cancelJob();
					break;
				}
			}
		}

		// lock and then go through and look for equals...
		this.lock.acquireUninterruptibly();
		
        // Now the queue
		for ( int i=0; i<this.priority1Queue.size(); i++ )
		{
			temp = this.priority1Queue.get(i);
			
			// check for equal ids...
			for ( int x=0; x<jobIds.length; x++ )
			{
				// this means the job is waiting in the queue. Remove it and do the work
				if ( temp.getId() == jobIds[x] )
				{
					if ( logging.getInstance().pdebugReady() )
						logging.getInstance().pdebug( CURRENT_CLASS_NAME, methodName, "Removed  priority queue 1 job. (" + temp.getId() + ")" );
					// The post-decrement keeps i on the slot the next element shifts into. For
					// example, removing index 2 of [a,b,c,d] sets i to 1; the loop's i++ then
					// looks at index 2 again, which now holds d.
					this.priority1Queue.remove( i-- );
					temp.cancelJob();
					break;
				}
			}
		}      
			
		for ( int i=0; i<this.priority2Queue.size(); i++ )
		{
			temp = this.priority2Queue.get(i);
			
			// check for equal ids...
			for ( int x=0; x<jobIds.length; x++ )
			{
				// this means the job is waiting in the queue. Remove it and do the work
				if ( temp.getId() == jobIds[x] )
				{
					if ( logging.getInstance().pdebugReady() )
						logging.getInstance().pdebug( CURRENT_CLASS_NAME, methodName, "Removed  priority queue 2 job. (" + temp.getId() + ")" );
					// Same index step-back as the first list, so adjacent matching jobs are all
					// removed.
					this.priority2Queue.remove( i-- );
					temp.cancelJob();
					break;
				}
			}
		}      
			
		for ( int i=0; i<this.priority3Queue.size(); i++ )
		{
			temp = this.priority3Queue.get(i);
			
			// check for equal ids...
			for ( int x=0; x<jobIds.length; x++ )
			{
				// this means the job is waiting in the queue. Remove it and do the work
				if ( temp.getId() == jobIds[x] )
				{
					if ( logging.getInstance().pdebugReady() )
						logging.getInstance().pdebug( CURRENT_CLASS_NAME, methodName, "Removed  priority queue 3 job. (" + temp.getId() + ")" );
					// Same index step-back as the first list.
					this.priority3Queue.remove( i-- );
					temp.cancelJob();
					break;
				}
			}
		}      
		
		// unlock... and good to go...
		this.lock.release();		
	}	

	
	/**
	 * This will inform the jobs depending on the job the array just completed
	 * that it is finished, clear the array's job and wake the threads.
	 */
	public void jobCompletedCallback( final arrayData data )
	{
		final String methodName = "jobCompletedCallback";
		
		// the job the array was working on
		final AbstractJob checkToProcess = data.assignedJobGet();
		
		// if there is not job set for this data, report it as it is likely to be problem.
		if ( checkToProcess == null )
			loggingEvent.system( "WARNING: Array[" + data.uniqueNameGet() + "] did not have assigned job." );
		else
		{
			// get the dependencies from the job.
			final Set< AbstractJob > deps = checkToProcess.takeDependents();
			loggingEvent.system( "Job just completed by (" + data.uniqueNameGet() + ") has (" + deps.size() + ") notifications to make." );
			
			// for each dependency, indicate the dependency has been removed
			Iterator< AbstractJob > it = deps.iterator();
			while ( it.hasNext() )
			{
				// get a reference to the dependency
				final AbstractJob nextDep = it.next();
				
				// say that the job has been removed.
				nextDep.removeDependency ( checkToProcess );
				loggingEvent.system( "Job just completed by (" + data.uniqueNameGet() + ") notified (" + nextDep.getDescription() + ")." );
			}
			
			// now clear this link
			data.assignedJobSet( null );
			
			// ensure this job is not flagged as a runaway
			data.runawayJobSet ( false );
		}
		
		// now, tell the threads to wake up and try to find work.
		interruptThreads( false );
	}

	/**
	 * This method is used to tell all the threads to wake up and try get work.  This is called by the job queue
	 * objects adding to the queue and also when a constraint in the queue has been modified.
	 * 
	 * @param	willJobsStart	NOTE:  THIS IS A FLAG. IT NEEDS TO BE SET TO TRUE IF THE NEXT JOB ADDED TO THE QUEUE IS GOING TO EXEC!!!  IF IT IS, THEN I NEED TO MAKE THE THREAD START....
	 */
	public void interruptThreads( final Boolean willJobsStart )
	{
		final String methodName = "interruptThreads";
		
		// now see if there is a remote thread.  If I have one, then ask if it is processing using the alive method
		// which will report if the thread is still alive.  Dead, == no jobs being processed.
		if ( array.getInstance().hasSecondaries() )
		{
			final JobQueueThread remote = this.remoteQueueGet();
			if ( !remote.isAlive() )
			{
				// willJobsStart is unboxed for this comparison, so it must not be null. Only
				// MANUAL_JOB (true) starts a dead thread; SCHEDULED_JOB leaves it dead.
				if ( willJobsStart == jobQueue.MANUAL_JOB )
				{
					// the caller wants the job run right away, so the thread has to be up.
					if ( logging.getInstance().pdebugReady() )
						logging.getInstance().pdebug( CURRENT_CLASS_NAME, methodName, "Interrupt asked for threads to be started, so start remote!" );
											
					this.lock.acquireUninterruptibly();				
					// The new thread is created and the field replaced under the lock, which is
					// why localQueueGet and remoteQueueGet read these fields under the lock.
					this.remoteQueue = new RemoteJobQueueThread ( this, this.waitTillTime );
					this.remoteQueue.start();		
					this.lock.release();
					
					// now, add a log entry for this if the log entry is ready to accept messages
					if ( logging.getInstance().pdebugReady() )
						logging.getInstance().pdebug( CURRENT_CLASS_NAME, methodName, "Remote thread started..." );		
				}	
				else
				{
					// now, add a log entry for this if the log entry is ready to accept messages
					if ( logging.getInstance().pdebugReady() )
						logging.getInstance().pdebug( CURRENT_CLASS_NAME, methodName, "No remote jobs are pending. So just die." );
				}
	    			
			}
			else
			{
				// now, add a log entry for this if the log entry is ready to accept messages
				if ( logging.getInstance().pdebugReady() )
					logging.getInstance().pdebug( CURRENT_CLASS_NAME, methodName, "More remote jobs need to be run. Let remoteQueue know that one is ready." );
						
				// tell the remoteQueue to look again.
				remote.interrupt();
			}
			
		}
			
		// now the local thread
		final JobQueueThread current = this.localQueueGet();
		if ( !current.isAlive() )
		{
			if ( willJobsStart == jobQueue.MANUAL_JOB )
			{
				
				// the caller wants the job run right away, so the thread has to be up.
				if ( logging.getInstance().pdebugReady() )
					logging.getInstance().pdebug( CURRENT_CLASS_NAME, methodName, "Interrupt asked for threads to be started, so start local!" );
									
				this.lock.acquireUninterruptibly();				
				this.localQueue = new LocalJobQueueThread ( this, this.waitTillTime );
				this.localQueue.start();		
				this.lock.release();
			
				// now, add a log entry for this if the log entry is ready to accept messages
				if ( logging.getInstance().pdebugReady() )
					logging.getInstance().pdebug( CURRENT_CLASS_NAME, methodName, "Local thread started..." );		
			}	
			else
			{
				if ( logging.getInstance().pdebugReady() )
					logging.getInstance().pdebug( CURRENT_CLASS_NAME, methodName, "No local jobs are pending. So just die." );
			}
		}
		else
		{
			// now, add a log entry for this if the log entry is ready to accept messages
			if ( logging.getInstance().pdebugReady() )
				logging.getInstance().pdebug( CURRENT_CLASS_NAME, methodName, "More local jobs need to be run. Let localQueue know that one is ready." );			         
		}		
	}

	/**
	 * This is an internal method.  It is visible to the outside world because it is needed for external Thread classes
	 * to use the class.
	 */
	public void releaseLock()
	{
		final String methodName = "releaseLock";
		
		// now, add a log entry for this if the log entry is ready to accept messages
		if ( logging.getInstance().pminReady() )
			logging.getInstance().pmin ( CURRENT_CLASS_NAME, methodName, "Releasing lock." + this.lock.toString() );
		
		// release this blindly because the calling classes take
		// responsibility for holding it.
		this.lock.release();
	}


	/**
	 * Get the script and pass it back
	 */
	public String toXmlScript( final String prefix )
	{
		final StringBuffer result = new StringBuffer();

		// Only the class name is written; queue contents are not part of the script.
		result.append( prefix + "<object instance=\"" + getClass().getName() + "\" />" );
		
		return result.toString();
	}
	
	/**
	 * This returns a reference to the job lock being used to control the data in this list/
	 * 
	 * @return	JobLock	returns the lock of object.
	 */
	final public JobLock lockGet()
	{
		return this.lock;
	}
	

	//
	// A thread safe way to get the threads...
	//
		
	final public JobQueueThread localQueueGet()
	{
	    // The thread fields are replaced under the lock by enqueue and interruptThreads, so
	    // reading them under a count of 1 gives a consistent reference. The returned thread may
	    // still die or be replaced after the lock is released.
	    this.lock.acquireUninterruptibly( 1 );
		final JobQueueThread result = this.localQueue;
		this.lock.release ( 1 );
		return ( result );
	}

	final public JobQueueThread remoteQueueGet()
	{
	    // Same guarded read as localQueueGet, for the remote thread field.
	    this.lock.acquireUninterruptibly( 1 );
		final JobQueueThread result = this.remoteQueue;
		this.lock.release ( 1 );
		return ( result );
	}

	
}
