/*
 * Keeps one process-wide holder of the backup/restore configuration. getInstance builds the config
 * file path from the db path's "restore" subdirectory and constructs a RestoreReader from it,
 * which rewrites and parses that file. loadRestorePoints expands each configured point into
 * canonical paths, splits them into directories and files, and copies the excluded names; the
 * describe and getter methods then read those sets. All state lives in static fields shared by
 * every instance, and loadRestorePoints must run before describeRestorePoints or the set getters
 * return anything but null.
 */
package unnamed;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import wc.utils.logging.logging;
import wc.utils.utilProductPaths;
import wc.utils.utilProperties;

public final class RestorePoints
{
    private static final String subdirName = "restore";
    private static final String configFileName = "restore.xml";
    /**
     * Single shared instance; null until getInstance first runs and again after reset.
     */
    private static RestorePoints instance = null;
    private static String productPath = "";

    private static RestoreReader config;
    /**
     * Canonical paths of configured files, of each direct child of configured directories, and of
     * configured paths that exist as neither; null until loadRestorePoints runs.
     */
    private static HashSet<String> restoreFiles;
    /**
     * Excluded names copied verbatim from the config, with no placeholder expansion and no
     * canonicalisation.
     */
    private static HashSet<String> excludedFiles;
    private static HashSet<String> restoreDirectories;

    /**
     * Lazily creates the instance under the class lock; the config path is the db path for the
     * restore subdirectory, then a separator, then restore.xml.
     */
    public static synchronized RestorePoints getInstance()
    {
        String methodName = "getInstance";

        if (currentInstance() == null)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(utilProductPaths.createDbPath(subdirName));
            buffer.append(utilProductPaths.getFileSeparator());
            buffer.append(configFileName);

            setInstance(new RestorePoints(buffer));
        }

        return currentInstance();
    }

    private RestorePoints(StringBuffer buffer)
    {
        String methodName = "constructor";

        // Any failure while building the reader is only logged, which leaves config unset, and
        // getInstance still stores this instance.
        try
        {
            setProductPath(buffer.toString());
            initConfig();
        }
        catch (Exception e)
        {
            if (logging.getInstance().perrReady())
                logging.getInstance().perr("restore", methodName, "ERROR: Unable to properly initialize restore");

            if (logging.getInstance().perrReady())
                logging.getInstance().perrStackTrace("restore", methodName, e);
        }
    }

    private void initConfig()
    {
        String methodName = "init";
        // Constructing the reader rewrites restore.xml with the defaults and parses it, so after
        // each new instance config reflects the defaults.
        config = new RestoreReader(getProductPath());
    }

    public void loadRestorePoints()
    {
        String methodName = "setup";

        // Each call starts from fresh sets, so earlier results are discarded rather than merged.
        restoreFiles = new HashSet<>();
        excludedFiles = new HashSet<>();
        restoreDirectories = new HashSet<>();

        Set<String> restorePoints = config.getRestorePoints();

        for (String pointPath : restorePoints)
        {
            try
            {
                // {0} = db directory, {1} = root directory, {2} = product directory
                File tmpfile = new File(utilProperties.format(pointPath, new Object[]
                    {
                        utilProductPaths.getDbDirectory(), utilProductPaths.getRootDirectory(), utilProductPaths.getProductDirectory()
                    }));

                // A directory adds itself to restoreDirectories and only its immediate children to
                // restoreFiles; subdirectories are recorded as entries but not descended into.
                if (tmpfile.isDirectory())
                {
                    restoreDirectories.add(tmpfile.getCanonicalPath());

                    File[] listFiles = tmpfile.listFiles();

                    for (File listFile : listFiles)
                    {
                        restoreFiles.add(listFile.getCanonicalPath());
                    }
                }
                else if (tmpfile.isFile())
                {
                    restoreFiles.add(tmpfile.getCanonicalPath());
                }
                else
                {
                    // A path that is neither a file nor a directory, such as one that does not
                    // exist yet, is still recorded, so describeRestorePoints shows it as not
                    // found.
                    restoreFiles.add(tmpfile.getCanonicalPath());
                }
            }
            catch (Exception e)
            {
                // A failing point is logged and skipped; the remaining points are still processed.
                if (logging.getInstance().perrReady())
                    logging.getInstance().perr("restore", methodName, "ERRROR: " + pointPath + "{" + e.toString() + "}");
            }
        }

        for (String pointPath : config.getExcludedItems())
        {
            try
            {
                excludedFiles.add(pointPath);
            }
            catch (Exception e)
            {
                if (logging.getInstance().perrReady())
                    logging.getInstance().perr("restore", methodName, "ERRROR: " + pointPath + "{" + e.toString() + "}");
            }
        }
    }

    /**
     * Lists every restore file. Only paths that are regular files right now are shown plainly;
     * directories and missing paths get the red not-found markup. Throws NullPointerException if
     * loadRestorePoints has not run.
     */
    public String describeRestorePoints()
    {
        String methodName = "toProfiler";

        StringBuffer buffer = new StringBuffer();
        buffer.append("number of restore points(" + restoreFiles.size() + "):\n");

        for (String restoreFile : restoreFiles)
        {
            buffer.append("   ");

            File file = new File(restoreFile);

            if (file.isFile())
            {
                buffer.append("          ");
                buffer.append(restoreFile);
            }
            else
            {
                buffer.append("<font color=\"red\">");
                buffer.append("not found-");
                buffer.append(restoreFile);
                buffer.append("</font>");
            }

            buffer.append("\n");
        }

        return buffer.toString();
    }

    @Override
    public String toString()
    {
        return config.toString();
    }

    /**
     * Clears the shared instance, path and config. restoreFiles, excludedFiles and
     * restoreDirectories keep their last values until the next loadRestorePoints.
     */
    public void reset()
    {
        RestorePoints.setInstance((RestorePoints) null);
        RestorePoints.setProductPath("");
        setConfig((RestoreReader) null);
    }

    private static RestorePoints currentInstance()
    {
        return instance;
    }

    private static String getProductPath()
    {
        return productPath;
    }

    public RestoreReader getConfig()
    {
        return config;
    }

    public Set<String> getRestoreDirectories()
    {
        return restoreDirectories;
    }

    public Set<String> getRestoreFiles()
    {
        return restoreFiles;
    }

    public Set<String> getExcludedFiles()
    {
        return excludedFiles;
    }

    private static void setInstance(RestorePoints instance)
    {
        RestorePoints.instance = instance;
    }

    private static void setProductPath(String productPath)
    {
        RestorePoints.productPath = productPath;
    }

    private void setConfig(RestoreReader config)
    {
        RestorePoints.config = config;
    }
}
