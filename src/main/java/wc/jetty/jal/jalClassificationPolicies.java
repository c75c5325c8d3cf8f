/*
 * Manages classification policies and the shared classification set behind an API marked
 * deprecated, returning classificationPolicyOpResult values instead of throwing. Each method that
 * makes a change first alters the in-memory state held by the classificationManager singleton,
 * then calls writeOut on the ClassificationIoManager followed by readIn, so the stored copy and
 * the reloaded state follow the change. Form post data maps category names to classification
 * indexes and is copied into a new ClassificationConfiguration by addPostDataToConfig. Policy
 * names are listed with the fixed "Default" entry first and an optional no-classifications entry
 * second, ahead of the configured policies.
 */
package wc.jetty.jal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CategoryData;
import unnamed.ClassificationConfiguration;
import unnamed.ClassificationIoException;
import unnamed.ClassificationIoManager;
import unnamed.ReportType;

import wc.reporter.configurables.classification;
import wc.reporter.configurables.classificationManager;
import wc.utils.list.listhackInterface;
import wc.utils.logging.logging;

/**
 * @deprecated This API is deprecated. Do not add calls to this API.
 */
@Deprecated
public class jalClassificationPolicies
{
    /**
     * Class tag passed to the error log with each caught ClassificationIoException.
     */
    private static final String className = "jalClassificationPolicies";

    /**
     * Taken from the singleton once, at construction; all policy lookups, additions and removals
     * go through it, and it is the object handed to writeOut.
     */
    private classificationManager    classificationMgr;
    /**
     * One IO manager per instance; each successful change calls writeOut with the manager and then
     * readIn.
     */
    private ClassificationIoManager  classificationIOManager;

    public jalClassificationPolicies()
    {
        classificationMgr = classificationManager.getInstance();
        classificationIOManager = new ClassificationIoManager();
    }

    /**
     * A trivial data class-like class which holds the result of a classification policy operation.<br>
     * The success flag signals whether or not an operation succeeded or failed. If it failed then the
     * error message holds the reason. If there is no error there will be no error message.
     */
    public static class classificationPolicyOpResult
    {
        private boolean success;
        private String  errorMessage;

        /**
         * The class has no setters, so this one shared instance is returned by every successful
         * operation.
         */
        public static final classificationPolicyOpResult SUCCESS = new classificationPolicyOpResult(true, null);

        public classificationPolicyOpResult(boolean success, String errorMessage)
        {
            this.success = success;
            this.errorMessage = errorMessage;
        }

        public boolean isSuccess()
        {
            return success;
        }

        public String getErrorMessage()
        {
            return errorMessage;
        }

        public String toJsonString()
        {
            return toJson().toString();
        }

        /**
         * success is stored as the string "true" or "false", not a JSON boolean. With org.json,
         * putting a null errorMessage removes the key, so SUCCESS serializes as
         * {"success":"true"}.
         */
        public JSONObject toJson()
        {
            try
            {
                JSONObject obj = new JSONObject();
                obj.put("success", isSuccess() ? "true" : "false");
                obj.put("errorMessage", getErrorMessage());
                return obj;
            }
            catch (JSONException e)
            {
                // JSONException is checked; rethrowing it unchecked means callers of toJson and
                // toJsonString need no handling.
                throw new RuntimeException(e);
            }
        }
    }

    public classificationPolicyOpResult addClassificationPolicy(String newPolicyName, Map<String, String> postData)
    {
        // The candidate is built against the current classification set and filled from post data
        // before the duplicate check, so the check sees the complete configuration. A duplicate
        // returns a failure without touching the manager. If writing or reloading fails, the error
        // is logged and a failure is returned, while the configuration already added in memory
        // stays in the manager.
        final ClassificationConfiguration newConfig = new ClassificationConfiguration(newPolicyName,
                classificationMgr.getClassificationSet());

        addPostDataToConfig(postData, newConfig);

        if (classificationMgr.doesConfigurationAlreadyExist(newConfig))
        {
            final String duplicateNameErrorMessage = "There is already a classification policy named " + newConfig.getName()
                    + ".";

            return new classificationPolicyOpResult(false, duplicateNameErrorMessage);
        }

        classificationMgr.addConfiguration(newConfig);

        try
        {
            classificationIOManager.writeOut(classificationMgr);
            classificationIOManager.readIn();

            return classificationPolicyOpResult.SUCCESS;
        }
        catch (ClassificationIoException ex)
        {
            logging.getInstance().perrStackTrace(className, "addClassificationPolicy", ex);

            return new classificationPolicyOpResult(false, "Error adding classification policy.");
        }
    }

    /**
     * Attempt to edit a classification policy.
     */
    public classificationPolicyOpResult editClassificationPolicy(String oldPolicyName, String newPolicyName,
            Map<String, String> postData)
    {
        final ClassificationConfiguration oldConfig = classificationMgr.queryByName(oldPolicyName);

        // An unknown old name fails before anything in the manager changes.
        if (null == oldConfig)
        {
            final String noOldErrorMessage = "Could not find classification policy named " + oldPolicyName + " to edit.";
            return new classificationPolicyOpResult(false, noOldErrorMessage);
        }

        // If we cannot remove the old config then we cannot edit it.
        if (!classificationMgr.removeConfiguration(oldConfig))
        {
            return new classificationPolicyOpResult(false, "Error editing policy " + oldConfig.getName() + ".");
        }

        // The old policy is already out of the manager when the duplicate check runs, so saving a
        // policy under its own name, for example "Sales" as "Sales", does not collide with itself.
        final ClassificationConfiguration newConfig = new ClassificationConfiguration(newPolicyName,
                classificationMgr.getClassificationSet());

        addPostDataToConfig(postData, newConfig);

        if (classificationMgr.doesConfigurationAlreadyExist(newConfig))
        {
            final String duplicateNameErrorMessage = "There is already a classification policy named " + newConfig.getName()
                    + ".";

            // Putting the old configuration back restores the manager to its state before the edit
            // when the new name clashes with another policy.
            classificationMgr.addConfiguration(oldConfig);
            return new classificationPolicyOpResult(false, duplicateNameErrorMessage);
        }

        try
        {
            // From here the old policy stays removed; a write or reload failure is logged and
            // reported, but the manager keeps the new configuration.
            classificationMgr.addConfiguration(newConfig);
            classificationIOManager.writeOut(classificationMgr);
            classificationIOManager.readIn();

            return classificationPolicyOpResult.SUCCESS;
        }
        catch (ClassificationIoException ex)
        {
            logging.getInstance().perrStackTrace(className, "editClassificationPolicy", ex);

            return new classificationPolicyOpResult(false, "Error adding classification policy.");
        }
    }

    /**
     * Delete a classification policy with the given name, if possible.
     */
    public classificationPolicyOpResult deleteClassificationPolicy(String name)
    {
        final ClassificationConfiguration selectedPolicy = classificationMgr.queryByName(name);

        // Unknown names fail before anything changes. A known policy is removed in memory and then
        // persisted, and a failed removal returns a failure without writing.
        if (null == selectedPolicy)
        {
            final String unfoundErrorMessage = "Could not find policy named " + name + " to delete.";

            return new classificationPolicyOpResult(false, unfoundErrorMessage);
        }

        if (classificationMgr.removeConfiguration(selectedPolicy))
        {
            try
            {
                classificationIOManager.writeOut(classificationMgr);
                classificationIOManager.readIn();

                return classificationPolicyOpResult.SUCCESS;
            }
            catch (ClassificationIoException ex)
            {
                logging.getInstance().perrStackTrace(className, "deleteClassificationPolicy", ex);

                return new classificationPolicyOpResult(false, "Error adding classification policy.");
            }
        }
        else
        {
            return new classificationPolicyOpResult(false, "Error editing policy " + selectedPolicy.getName() + ".");
        }
    }

    public classificationPolicyOpResult resetClassifications()
    {
        // Sets every classification's localized name back to the value of nameGet, then persists
        // and reloads the whole manager. The loop works on the set returned by
        // classificationManager.getInstance().
        classificationManager mgr = classificationManager.getInstance();
        for (classification item : mgr.getClassificationSet())
        {
        	item.localizedNameSet(item.nameGet());
        }
        
        try
        {
       		classificationIOManager.writeOut(classificationMgr);
       		classificationIOManager.readIn();
       		
            return classificationPolicyOpResult.SUCCESS;
        }
        catch (ClassificationIoException ex)
        {
            logging.getInstance().perrStackTrace(className, "editClassification", ex);

            return new classificationPolicyOpResult(false, "Error adding classification policy.");
        }
    }
    
    public classificationPolicyOpResult editClassification(int level,
            String localizedName, String description)
    {
    	// level is used as the index into the classification set, and the entry at that index
    	// supplies the name kept in the replacement.
    	String original = classificationMgr.getClassificationSet().getByIndex(level).nameGet();
    	classification newClass =  new classification(level, original, description, "ad" + original);
    	newClass.localizedNameSet(localizedName);
    	
    	// remove depends on the set's equality matching the existing entry against the
    	// replacement. Both remove and add always run, because & does not short-circuit, and
    	// success needs both to return true.
    	if (classificationMgr.getClassificationSet().remove(newClass) & classificationMgr.getClassificationSet().add(newClass))
    	{
    		try
            {
           		classificationIOManager.writeOut(classificationMgr);
           		classificationIOManager.readIn();
           		
                return classificationPolicyOpResult.SUCCESS;
            }
            catch (ClassificationIoException ex)
            {
                logging.getInstance().perrStackTrace(className, "editClassification", ex);

                return new classificationPolicyOpResult(false, "Error adding classification policy.");
            }
        } 
    	else 
    	{
        	return new classificationPolicyOpResult(false, "Error adding classification policy.");
        }
     }
    
    public classification getClassification(String policyName, int uid)
    {
    	// Returns whatever getClassificationOrDefault gives for uid in the named policy.
    	ClassificationConfiguration cfg = classificationMgr.getConfigurationByName(policyName);
    	return cfg.getClassificationOrDefault(uid);
    }
    
    public final Map<String, String> getClassifications()
    {
    	return classificationMgr.getClassificationSetAsMap();
    }

    public List<String> getAllClassificationPolicyNames(int widgetReportCategoryId)
    {
        final List<ClassificationConfiguration> configCopy = classificationMgr.configurationsGet();
        // Capacity leaves room for the two fixed entries ahead of the configured names.
        final List<String> lines = new ArrayList<String>(configCopy.size() + 2);
        lines.add("Default");

        // The 'No Classifications' option is hidden for these report types.
        boolean showNoClassificationOption = true;
        try
        {
            // fromIndex throws IllegalArgumentException for an id with no report type, and the
            // catch below then leaves the option shown. Example: with three configured policies,
            // an ACCEPTABLE id yields four names and an invalid id yields five.
            final ReportType rType = ReportType.fromIndex(widgetReportCategoryId);
            if (rType == ReportType.ACCEPTABLE || rType == ReportType.UNACCEPTABLE || rType == ReportType.NEUTRAL
                    || rType == ReportType.ALL_USER_SUMMARY)
            {
                showNoClassificationOption = false;
            }
        }
        catch (IllegalArgumentException e)
        {
            // Not a valid id. Ignore.
        }
        if (showNoClassificationOption)
        {
            lines.add(classificationManager.NO_CLASSIFICATIONS_CONFIG.getName());
        }

        // Configured names follow in the order configurationsGet returns them.
        for (ClassificationConfiguration cfg : configCopy)
        {
            lines.add(cfg.getName());
        }

        return lines;
    }

    public static String getDefaultName()
    {
        // Same literal as the first entry added by getAllClassificationPolicyNames.
        return "Default";
    }

    public static String getNoneName()
    {
        return "No Classifications";
    }

    private void addPostDataToConfig(Map<String, String> postData, final ClassificationConfiguration newConfig)
    {
        // Look up each category's name in the post data to find the classification chosen for it
        for (unnamed.CategoryData category : wc.utils.list.listhackInterface.getInstance().categoriesGet())
        {
            // Categories missing from postData are left unset in the configuration. Each present
            // value is parsed as a decimal index into the classification set, so a non-numeric
            // value throws NumberFormatException out to the caller. Example: postData {"News":
            // "2"} stores the classification at index 2 under the News category's uid.
            String classificationUid = postData.get(category.getName());
            if (classificationUid != null)
            {
                classification classification = classificationMgr.getClassificationSet().getByIndex(Integer.parseInt(
                        classificationUid));
                newConfig.putClassification(Integer.valueOf(category.getUid()), classification);
            }
        }
    }
    
    public static List<classification> classificationListGet()
    {
    	// Each call returns a new list, so callers can change it without altering the manager's
    	// set.
    	return new ArrayList<>(classificationManager.getInstance().getClassificationSet());
    }
}
