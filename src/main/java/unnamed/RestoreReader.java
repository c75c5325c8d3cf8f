/*
 * Generates the default backup/restore configuration XML, writes it over restore.xml and parses it
 * back into two string sets: the restore points and the items excluded from a config-only restore.
 * The constructor runs the whole sequence in order: delete the old file, write the defaults, point
 * the parent reader at the file, then parse. Parsing hands finished objects to onObjectComplete,
 * which assigns the sets by their order of arrival. The points are stored with their {0}/{1}/{2}
 * placeholders still unexpanded.
 */
package unnamed;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

public final class RestoreReader extends XmlObjectReader
{
    private static final String LOG_NAME = "restoreReader";

    private HashSet<String> restorePoints;
    /**
     * False until the first HashSet arrives; it decides which field the next parsed set goes to.
     */
    private boolean defaultsWritten = false;
    private HashSet<String> excludedItems;

    public RestoreReader(String filePath)
    {
        super(filePath);

        String methodName = "contructor";

        try
        {
            // Empty sets are created first, so the getters return empty sets rather than null if
            // parsing yields no HashSet.
            restorePoints = new HashSet<>();
            excludedItems = new HashSet<>();

            // the file is always replaced by the defaults before it is read
            try
            {
                // A delete failure is ignored; writeDefaultConfiguration still tries to write the
                // file and logs if that fails.
                Files.deleteIfExists(Paths.get(filePath));
            }
            catch (Exception ignored)
            {
            }

            writeDefaultConfiguration(filePath);

            // The file is set only after the defaults exist on disk, so parsing reads the freshly
            // written content.
            super.setFile(filePath);
        }
        catch (Exception e)
        {
        }

        // parseData sits outside the try, so it is reached even when writing the defaults threw.
        super.parseData();
    }

    private void writeDefaultConfiguration(String filePath)
    {
        String methodName = "createDefaultConfiguration";

        // Builds the XML as text: a comment block documenting the placeholders, then a top element
        // holding two HashSet definitions, each filled by add calls.
        StringBuffer buffer = new StringBuffer();

        buffer.append("<!-- restore.xml - contains restore/backup points. -->").append("\n");
        buffer.append("<!-- ARGS: -->").append("\n");
        buffer.append("<!-- 0 = db directory -->").append("\n");
        buffer.append("<!-- 1 = root directory -->").append("\n");
        buffer.append("<!-- 2 = product directory -->").append("\n");
        buffer.append("\n");
        buffer.append("<top>").append("\n");
        // First set: 49 restore points. {0} entries sit under the db directory, {1} entries under
        // the root directory and {2} entries under the product directory.
        buffer.append("\t").append("<new class=\"java.util.HashSet\">").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/accessAccounts.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/arrays.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/authentication.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/authentication.json\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/blockprotocols.cfg\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/blockedSearchTerms.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/bypass.cfg\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/cbs.cfg\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/cfs.cfg\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/classificationPolicies.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/content.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/customUrlEntries.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/domains.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/gai\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/jobqueue.cfg\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/ldap.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/logfilesManager.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/network.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/plugin/plugins.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/policies.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/preferences\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/protocols.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/proxy.cfg\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/restore/restore.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/stdBlkMsg.htm\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/throttlepolicies.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/timeframeFilters.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/useragents.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/wcuck.cfg\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/https/clientcerts.war\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/https/clientcerts.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{0}/kvpairs.json\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{2}/reports/system/configs\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{2}/reports/system/requests\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{2}/reports/system/sched\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{1}/charts.jar\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{1}/config.jar\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{1}/cyblock/pac/proxy.pac\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{1}/cyblock/pac/proxy.xml\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{1}/my files/db\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{1}/my files/customLogConfiguration\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{1}/my files/customReports\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{1}/props.jar\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{1}/mercury.jar\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{1}/utils.jar\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{1}/queries.jar\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{1}/interface.war\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{1}/templatebuilder.mv.db\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"{1}/visualizerdb.mv.db\" />").append("\n");
        buffer.append("\t").append("</new>").append("\n");
        // This comment is appended without a newline, so the second set's opening tag follows it
        // on the same line; the XML is still well formed.
        buffer.append("<!-- hashset of excluded items for a config only restore -->");
        // Second set: seven bare file names with no placeholders or directory part.
        buffer.append("\t").append("<new class=\"java.util.HashSet\">").append("\n");
        buffer.append("\t\t").append("<method add=\"config.jar\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"props.jar\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"queries.jar\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"corelib.jar\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"mercury.jar\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"utils.jar\" />").append("\n");
        buffer.append("\t\t").append("<method add=\"interface.war\" />").append("\n");
        buffer.append("\t").append("</new>").append("\n");
        buffer.append("</top>").append("\n");

        // The write reports success as a boolean. On failure, both the error log and a system
        // error event are raised; on success, an informational log entry and a system event are
        // raised.
        if (!new FileUtil().write(filePath, buffer, true))
        {
            if (logging.getInstance().perrReady())
                logging.getInstance().perr(LOG_NAME, methodName, "ERROR: unable to create file(" + filePath + ")");
            loggingEvent.systemError("unable to create file(" + filePath + ")");
        }
        else
        {
            if (logging.getInstance().pminReady())
                logging.getInstance().pmin(LOG_NAME, methodName, "created backup/restore configuration default file(" + filePath + ")");

            loggingEvent.system("created backup/restore configuration defaults");
        }
    }

    // the first parsed set holds the restore points, any later one the excluded items
    @Override
    public void onObjectComplete(Object object)
    {
        // Objects other than HashSet are ignored. The cast is unchecked, so the elements are taken
        // to be strings without checking. A third HashSet would replace the excluded items again.
        if (object instanceof HashSet<?>)
        {
            if (!defaultsWritten)
            {
                restorePoints = (HashSet<String>) object;
                defaultsWritten = true;
            }
            else
            {
                excludedItems = (HashSet<String>) object;
            }
        }
    }

    /**
     * Reports the raw configured points, placeholders still in them, one per tab-indented line
     * after their count.
     */
    public String getSummary()
    {
        String methodName = "toProfiler";

        StringBuffer buffer = new StringBuffer();

        buffer.append("number of restore points(" + restorePoints.size() + ")\n");

        for (String restorePoint : restorePoints)
        {
            buffer.append("\t");
            buffer.append(restorePoint);
            buffer.append("\n");
        }

        return buffer.toString();
    }

    public HashSet<String> getRestorePoints()
    {
        return restorePoints;
    }

    public HashSet<String> getExcludedItems()
    {
        return excludedItems;
    }

    /**
     * Adds to the in-memory set only; restore.xml is not written, and the next RestoreReader
     * rewrites that file with the defaults.
     */
    public void addRestorePoint(String restorePoint)
    {
        restorePoints.add(restorePoint);
    }
}
