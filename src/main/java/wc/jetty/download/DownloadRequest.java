/*
 * Holds one pending zip download: a key identifying it, the owning user, an optional download name
 * and the files to pack. Paths arrive as strings and are parsed to Path objects as they are added.
 * Readers get a read-only view of the list, and a name that falls back to a default the caller
 * supplies.
 */
package wc.jetty.download;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.DeviceAddress;

public class DownloadRequest {

    private static final String CURRENT_CLASS_NAME = "DownloadRequest";

    /** Identifies the request. */
    private final DeviceAddress key;

    /** Will hold a list of all files to be zipped up */
    private final List<Path> files = new ArrayList<>();

    /** The user the request belongs to. */
    private String user = "";

    /** Optional. Used as the downloads file name. */
    private String downloadName = "";

    public DownloadRequest(final DeviceAddress __key)
    {
        key = __key;
    }

    public String userGet()
    {
        return user;
    }

    public void userSet(final String __user)
    {
        user = __user;
    }

    public void downloadNameSet(final String __downloadName)
    {
        downloadName = __downloadName;
    }

    public String getDownloadName(final String backupName)
    {
        // An empty name counts as unset, so calling downloadNameSet with an empty string brings
        // the fallback back.
        if(downloadName.isEmpty())
            return backupName;
        else
            return downloadName;
    }

    public final DeviceAddress identGet()
    {
        return key;
    }

    public final void filesAdd(final String path)
    {
        files.add(Paths.get(path));
    }

    public List<Path> getFiles()
    {
        // The returned view is read-only but live, so later filesAdd calls show through it.
        return Collections.unmodifiableList(files);
    }

    @Override
    public String toString()
    {
        return "DownloadRequest{ key=" + key + ", user=" + user + ", files(" + files.size() + ")=" + files + "}";
    }

}
