/*
 * Base class for queued jobs. Each job holds its type, priority, description, progress percent,
 * state flags and a string property map that also stores result status, result text and the job
 * key. Each instance takes a distinct id from a shared counter. Jobs form a dependency graph:
 * `dependencies` holds the jobs this one waits on, and `dependents` holds the jobs waiting on it,
 * both guarded by the job's own `lock`. When a job notifies or is cancelled, it removes itself
 * from each dependent's `dependencies`, and `isReady` turns true once that set is empty.
 */
package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import wc.utils.array.array;
import wc.utils.logging.logging;

@SuppressWarnings("all")
public abstract class AbstractJob
{
  private static final String logSource = "jobQueueDataMaster";

  /**
   * Lower numbers are more urgent; `toJson` turns 0, 1 and 2 into the labels High, Medium and Low.
   */
  public static final int PRIORITY_HIGH = 0;
  public static final int PRIORITY_MEDIUM = 1;
  public static final int PRIORITY_LOW = 2;

  public static final String KEY_JOB = "JOB";
  public static final String KEY_ARRAY_MEMBER = "ARRAY_MEMBER";
  public static final String KEY_RESULT_STATUS = "RESULT_STATUS";
  public static final String KEY_RESULT_DESCRIPTION = "RESULT_DESCRIPTION";

  /**
   * Shared by every job and starting at 1; `getAndIncrement` gives each new job a distinct id even
   * when jobs are built on several threads at once.
   */
  private static AtomicInteger nextId = new AtomicInteger(1);
    
  public int percent;
  public String type;
  public String description = "A Queued Job";
  public int priority;
  public String owner;
  public Map<String, String> properties;
  private int id;
  public boolean exported;
  public boolean enabled;
  public boolean started;
  public boolean frozen;
  public boolean cancelled;
  /**
   * Each method that touches `dependencies` or `dependents` takes this lock uninterruptibly and
   * releases it before returning.
   */
  public LockTracker lock;
  /**
   * Volatile, so a hook set on one thread is seen by a thread that later calls `cancelJob`.
   */
  private volatile Runnable cancelHook;

  /**
   * Jobs this one still waits for; each is removed when that job runs `notifyDependents` on this
   * one.
   */
  private Set<AbstractJob> dependencies;
  /**
   * Jobs waiting on this one. `takeDependents` sets it to null, after which `addDependent` rejects
   * new entries and `notifyDependents` finds nothing.
   */
  private Set<AbstractJob> dependents;

  public AbstractJob(String type, int priority)
  {
    final String constructorName = "constructor";
    this.type = type;
    this.priority = priority;

    this.properties = new HashMap<String, String>();
    // The array member name is recorded only when a local member exists at construction time.
    if (array.getInstance().localGet() != null)
    {
      this.properties.put(KEY_ARRAY_MEMBER, array.getInstance().localGet().uniqueNameGet());
    }

    this.id = nextId.getAndIncrement();
    
    this.cancelled = false;
    this.enabled = true;
    this.frozen = false;
    this.started = false;

    this.dependencies = new HashSet<AbstractJob>();
    this.dependents = new HashSet<AbstractJob>();
    
    this.lock = new LockTracker();
    this.cancelHook = null;
    
    // The job key starts out equal to the type; the property map must exist before this call.
    setJobKey(this.type);
  }

  public abstract boolean performJob();

  @Override
  public String toString()
  {
    // Fields are joined by `StringUtils.startOfText` in the order priority, type, description,
    // percent.
    StringBuffer sb = new StringBuffer();
    sb.append(String.valueOf(this.priority));
    sb.append(StringUtils.startOfText);
    sb.append(String.valueOf(this.type));
    sb.append(StringUtils.startOfText);
    sb.append(String.valueOf(this.description));
    sb.append(StringUtils.startOfText);
    sb.append(String.valueOf(this.percent));
    return sb.toString();
  }

  public String toXmlScript(String spaces)
  {
    return spaces + "<object class=\"" + getClass().getName() + "\" value='NEEDS_TO_XML_SCRIPT_METHOD'/>";
  }

  public JSONObject toJson()
  {
    final String methodName = "toJSON";
    JSONObject json = new JSONObject();
    try
    {
      json.put("type", type);
      json.put("description", description);
      json.put("owner", owner);
      json.put("percent", getPercent());
      // A priority outside 0 to 2 matches no case, so the "priority" key is left out of the JSON.
      switch (getPriority())
      {
        case AbstractJob.PRIORITY_HIGH:
        {
          json.put("priority", "High");
          break;
        }
        case AbstractJob.PRIORITY_MEDIUM:
        {
          json.put("priority", "Medium");
          break;
        }
        case AbstractJob.PRIORITY_LOW:
        {
          json.put("priority", "Low");
          break;
        }
      }
      json.put("started", this.started);
      // The "completed" field is taken from the `frozen` flag.
      json.put("completed", this.frozen);
    }
    catch (Exception e)
    {
      if (logging.getInstance().perrReady())
        logging.getInstance().perr(logSource, methodName, "ERROR:(" + e + ")");
      if (logging.getInstance().perrReady())
        logging.getInstance().perrStackTrace(logSource, methodName, e);
    }
    return json;
  }

  public void cancelJob()
  {
    final String methodName = "cancelJob";
    this.cancelled = true;
    // The prefix check makes repeated cancels add "Canceling..." only once, e.g. "Import" becomes
    // "Canceling...Import". The failed result is also recorded only the first time.
    if (!description.startsWith("Canceling..."))
    {
      description = "Canceling..." + description;
      setResultStatus(false);
      setResultDescription(description);
    }
    // Unlike the description change, the hook runs on every call to this method, repeats included.
    if (cancelHook != null) cancelHook.run();
    notifyDependents();
  }

  public String getSecondaryJob()
  {
    return StringUtils.encodeUrlSpecialChars("ERROR: NOT YET IMPLEMENTED JOB FOR SECONDARY");
  }

  /**
   * Starts with the current local member's name, then each property pair, each pair ending in "&".
   * For example, properties {JOB=x} give "ARRAY_MEMBER=<name>&JOB=x&".
   */
  public String toQueryString()
  {
    StringBuffer queryString = new StringBuffer();
    queryString.append(StringUtils.encodeUrlSpecialChars(KEY_ARRAY_MEMBER));
    queryString.append("=");
    queryString.append(StringUtils.encodeUrlSpecialChars(array.getInstance().localGet().uniqueNameGet()));
    queryString.append("&");
    for (Map.Entry<String, String> entry: properties.entrySet())
    {
      queryString.append(StringUtils.encodeUrlSpecialChars(entry.getKey()));
      queryString.append("=");
      queryString.append(StringUtils.encodeUrlSpecialChars(entry.getValue()));
      queryString.append("&");
    }
    return queryString.toString();
  }
  
  public void prepare()
  {
    
  }
  
  public boolean completeVerificationCheck()
  {
    return true;
  }

  public int getPercent()
  {
    return this.percent;
  }

  public String getType()
  {
    return this.type;
  }

  public String getDescription()
  {
    return this.description;
  }
  
  /**
   * Under the lock, adds "<br>Waiting for jobs:" and then each dependency's description, each
   * after its own "<br>".
   */
  public String getDescriptionWithDependencies()
  {
    StringBuffer newDescription = new StringBuffer(description);
    lock.acquireUninterruptibly();
    if (!dependencies.isEmpty())
    {
      newDescription.append("<br>Waiting for jobs:");
      for (AbstractJob job: dependencies)
      {
        newDescription.append("<br>").append(job.getDescription());
      }
    }
    lock.release();
    return newDescription.toString();
  }
  
  public int getPriority()
  {
    return this.priority;
  }

  public String getOwner()
  {
    return this.owner;
  }

  public Map<String, String> getProperties()
  {
    return this.properties;
  }
  
  public int getId()
  {
    return id;
  }

  public boolean isExported()
  {
    return this.exported;
  }

  public boolean isCancelled()
  {
    return this.cancelled;
  }

  public boolean isEnabled()
  {
    return this.enabled;
  }

  public boolean isFrozen()
  {
    return this.frozen;
  }

  public boolean isStarted()
  {
    return this.started;
  }
  
  /**
   * True only when RESULT_STATUS equals "true", ignoring case; a missing status counts as false.
   */
  public boolean isSuccess()
  {
    boolean result = false;
    String str = properties.get(KEY_RESULT_STATUS);
    if ((str != null) && (str.equalsIgnoreCase("true"))) result = true;
    return result;
  }

  public String getResultStatus()
  {
    return this.properties.get(KEY_RESULT_STATUS);
  }

  public String getJobKey()
  {
    return properties.get(KEY_JOB);
  }

  /**
   * Hands the dependent set to the caller and leaves null behind, so a second call returns null.
   */
  public Set<AbstractJob> takeDependents()
  {
    lock.acquireUninterruptibly();
    Set<AbstractJob> ret = dependents;
    dependents = null;
    lock.release();
    return ret;
  }
  
  /**
   * `prepare` runs first, so a subclass can update its dependencies before the empty check.
   */
  public boolean isReady()
  {
    if (logging.getInstance().pminReady())
      logging.getInstance().pmin(logSource, "isReady", "Updating dependencies for (" + getDescription() + ")");
    prepare();
    lock.acquireUninterruptibly();
    boolean rc = dependencies.isEmpty();
    lock.release();
    return rc;
  }
  
  /**
   * A null description leaves the current text unchanged. While cancelled, new text keeps the
   * "Canceling..." prefix. Always returns null.
   */
  public Void setProgress(int currentProgress, String description)
  {
    setPercent(currentProgress);
    if (description != null)
    {
      setDescription((isCancelled() ? "Canceling..." : "") + description);
    }
    return null;
  }
  
  public void setCancelHook(Runnable hook)
  {
    this.cancelHook = hook;
  }
  
  /**
   * Clamps to 0..99, so 150 is stored as 99 and -5 as 0; 100 is never stored.
   */
  public void setPercent(int percent)
  {
      if (percent < 0)
      {
          this.percent = 0;
      }
      else if (percent > 99)
      {
          this.percent = 99;
      }
      else
      {
          this.percent = percent;
      }
  }
  
  public void setType(String type)
  {
    this.type = type;
  }

  public final void setDescription(String description)
  {
    this.description = description;
  }

  public void setPriority(int priority)
  {
    this.priority = priority;
  }

  public final void setOwner(String owner)
  {
    this.owner = owner;
  }

  public void setExported(boolean exported)
  {
    this.exported = exported;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public void setFrozen(boolean frozen)
  {
    this.frozen = frozen;
  }

  public void setStarted(boolean started)
  {
    this.started = started;
  }

  /**
   * Returns false once `takeDependents` has nulled the set.
   */
  public boolean addDependent(AbstractJob job)
  {
    boolean result = false;
    lock.acquireUninterruptibly();
    if (dependents != null)
    {
      dependents.add(job);
      result = true;
    }
    lock.release();
    return result;
  }
  
  /**
   * A frozen job refuses and returns false. Otherwise the result is true even when the given job
   * is frozen or refuses, in which case it is not recorded. This job's lock is held while the
   * other job's `addDependent` takes that job's lock.
   */
  public boolean addDependency(AbstractJob job)
  {
      final String methodName = "dependenciesAdd";
      boolean result = false;
      
      if (!this.frozen)
      {
        lock.acquireUninterruptibly();
        try
        {
          if ((!job.isFrozen()) && (job.addDependent(this)))
          {
            dependencies.add(job);
          }
        }
        finally
        {
          lock.release();
        }
        result = true;
      }
      
      return result;
  }
 
  /**
   * Clears this job's current dependencies, then records each given job that accepts this one as a
   * dependent. Unlike `addDependency`, it does not check whether the given jobs are frozen.
   */
  public boolean setDependencies(Collection<AbstractJob> jobs)
  {
      final String methodName = "dependenciesAdd";
      boolean result = false;
      
      if (!this.frozen)
      {
        lock.acquireUninterruptibly();
        try
        {
          dependencies.clear();
          for (AbstractJob job: jobs)
          {
            if (job.addDependent(this))
            {
              dependencies.add(job);
            }
          }
        }
        finally
        {
          lock.release();
        }
        result = true;
      }
      
      return result;
  }
  
    public void removeDependency(AbstractJob job)
    {
      lock.acquireUninterruptibly();
      dependencies.remove(job);
      lock.release();
    }
    
    /**
     * Copies and clears the dependents under the lock, then releases it before calling
     * `removeDependency`, so this loop never holds two job locks at once.
     */
    public void notifyDependents()
    {
      lock.acquireUninterruptibly();
      Set<AbstractJob> toNotify = new HashSet<AbstractJob>();
      if (dependents != null)
      {
        toNotify.addAll(dependents);
        dependents.clear();
      }
      lock.release();
      for (AbstractJob job: toNotify)
      {
        // Removing this job may leave the dependent's set empty, which makes its `isReady` return
        // true.
        job.removeDependency(this);
      }
    }

    public String getEmailBody()
    {
      return "";
    }

    public void putProperty(String key, String value)
    {
      properties.put(key, value);
    }

    public void setResultStatus(boolean value)
    {
      // Stored as the text "true" or "false", which `isSuccess` reads back.
      properties.put(KEY_RESULT_STATUS, ""+value);
    }

    public void setResultDescription(String value)
    {
      properties.put(KEY_RESULT_DESCRIPTION, value);
    }

    public void setJobKey(String value)
    {
      properties.put(KEY_JOB, value);
    }
}
