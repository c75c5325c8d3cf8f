/*
 * Static helpers that pack files into a zip archive and unpack an archive into a directory; they
 * report success as a boolean and log failures instead of throwing. Both create methods share one
 * loop: open the output, add one entry per source by streaming it in 4096-byte chunks, close each
 * entry and input in a finally block, and close the archive in the outer finally. They differ only
 * in how an entry is named. extractZipWithOptions walks the entries in order, keeps each one
 * inside the base directory, optionally maps the target, applies the overwrite and exclusion rules
 * and writes the data. In all of them, stopOnError decides whether one bad item ends the run.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import wc.utils.logging.logging;

public class ZipFileUtil
{
    private static final String logTag = "ZipFileUtil";
    /**
     * Chunk size for every copy loop.
     */
    private static final int bufferSize = 4096;

    private File baseDir;

    public ZipFileUtil(File baseDir)
    {
        super();
        this.baseDir = baseDir;
    }

    public void addFiles(Collection<File> files, File target)
    {

    }

    public void addEntries(Collection<String> entries, Collection<File> targets)
    {

    }

    public void addStreams(Collection<InputStream> streams, Collection<File> targets)
    {

    }

    /**
     * Overwrites an existing archive and keeps going past files that fail.
     */
    public static boolean createZip(File zipFile, Collection<File> files, File baseDir)
    {
        return createZipWithOptions(zipFile, files, baseDir, false, true);
    }

    public static boolean createZipWithOptions(File zipFile, Collection<File> files, File baseDir, boolean stopOnError, boolean overwrite)
    {
        // With overwrite off, an existing archive is left untouched and false is returned before
        // anything is opened.
        if (!overwrite && zipFile.exists())
        {
            if (logging.getInstance().pminReady())
                logging.getInstance().pmin(logTag, "create", "zip file(" + zipFile + ") already exists and NOT overwriting.");

            return false;
        }

        ZipOutputStream zipStream = null;

        try
        {
            // Opening the output truncates any existing archive; a FileNotFoundException here, for
            // example from a missing parent directory, ends the call with false.
            FileOutputStream fileOut = new FileOutputStream(zipFile);
            zipStream = new ZipOutputStream(fileOut);

            for (File entryFile : files)
            {
                FileInputStream fileIn = null;

                try
                {
                    fileIn = new FileInputStream(entryFile);
                    // entries are named relative to the base directory
                    Path path = baseDir.toPath().relativize(entryFile.toPath());
                    // For example, baseDir /data and file /data/cfg/a.xml give the entry
                    // "cfg/a.xml", always written with forward slashes. A file that cannot be
                    // relativized against baseDir throws here and goes to the catch below like any
                    // other failing file.
                    zipStream.putNextEntry(new ZipEntry(path.toFile().getPath().replace(File.separatorChar, '/')));

                    byte[] buffer = new byte[bufferSize];
                    int read;

                    while ((read = fileIn.read(buffer)) > 0)
                    {
                        zipStream.write(buffer, 0, read);
                    }
                }
                catch (Exception e)
                {
                    // A failing file is logged. Without stopOnError it is skipped and the method
                    // still returns true, so true does not mean every file was added. With
                    // stopOnError the outer finally closes the archive, which leaves a partial zip
                    // on disk.
                    if (logging.getInstance().perrReady())
                        logging.getInstance().perr(logTag, "create", "ERROR: " + e.toString());

                    if (stopOnError)
                        return false;
                }
                finally
                {
                    if (null != zipStream)
                    {
                        try
                        {
                            // Runs after every file, even a failed one; when no entry is open,
                            // closeEntry does nothing.
                            zipStream.closeEntry();
                        }
                        catch (IOException e)
                        {
                            if (logging.getInstance().perrReady())
                                logging.getInstance().perr(logTag, "create", "Unable to create zip file ( " + zipFile + ") : " + e.toString());
                        }
                    }

                    if (null != fileIn)
                    {
                        try
                        {
                            fileIn.close();
                        }
                        catch (IOException e)
                        {
                            if (logging.getInstance().perrReady())
                                logging.getInstance().perr(logTag, "create", "Unable to create zip file ( " + zipFile + ") : " + e.toString());
                        }
                    }
                }
            }

            return true;
        }
        catch (FileNotFoundException e)
        {
            if (logging.getInstance().perrReady())
                logging.getInstance().perr(logTag, "create", "Unable to create zip file ( " + zipFile + ") : " + e.toString());

            return false;
        }
        finally
        {
            if (null != zipStream)
            {
                try
                {
                    zipStream.close();
                }
                catch (IOException e)
                {
                    if (logging.getInstance().perrReady())
                        logging.getInstance().perr(logTag, "create", "Unable to close zip file ( " + zipFile + ") : " + e.toString());
                }
            }
        }
    }

    /**
     * Same flow as createZipWithOptions, except that getValue gives the source path and getLabel
     * gives the entry name, so entries can be renamed or flattened. Two values with the same label
     * make putNextEntry throw a ZipException for a duplicate entry, which is handled like any
     * other failing file.
     */
    public static boolean createZipFromEntries(File zipFile, Collection<ReportJobResults.ResultValue> entries, File baseDir, boolean stopOnError, boolean overwrite)
    {
        if (!overwrite && zipFile.exists())
        {
            if (logging.getInstance().pminReady())
                logging.getInstance().pmin(logTag, "create", "zip file(" + zipFile + ") already exists and NOT overwriting.");

            return false;
        }

        ZipOutputStream zipStream = null;

        try
        {
            FileOutputStream fileOut = new FileOutputStream(zipFile);
            zipStream = new ZipOutputStream(fileOut);

            for (ReportJobResults.ResultValue resultValue : entries)
            {
                FileInputStream fileIn = null;

                try
                {
                    File entryFile = new File(resultValue.getValue());
                    fileIn = new FileInputStream(entryFile);
                    Path path = baseDir.toPath().relativize(entryFile.toPath());
                    // the entry takes the label given with the file, not its relative path
                    zipStream.putNextEntry(new ZipEntry(resultValue.getLabel()));

                    byte[] buffer = new byte[bufferSize];
                    int read;

                    while ((read = fileIn.read(buffer)) > 0)
                    {
                        zipStream.write(buffer, 0, read);
                    }
                }
                catch (Exception e)
                {
                    if (logging.getInstance().perrReady())
                        logging.getInstance().perr(logTag, "create", "ERROR: " + e.toString());

                    if (stopOnError)
                        return false;
                }
                finally
                {
                    if (null != zipStream)
                    {
                        try
                        {
                            zipStream.closeEntry();
                        }
                        catch (IOException e)
                        {
                            if (logging.getInstance().perrReady())
                                logging.getInstance().perr(logTag, "create", "Unable to create zip file ( " + zipFile + ") : " + e.toString());
                        }
                    }

                    if (null != fileIn)
                    {
                        try
                        {
                            fileIn.close();
                        }
                        catch (IOException e)
                        {
                            if (logging.getInstance().perrReady())
                                logging.getInstance().perr(logTag, "create", "Unable to create zip file ( " + zipFile + ") : " + e.toString());
                        }
                    }
                }
            }

            return true;
        }
        catch (FileNotFoundException e)
        {
            if (logging.getInstance().perrReady())
                logging.getInstance().perr(logTag, "create", "Unable to create zip file ( " + zipFile + ") : " + e.toString());

            return false;
        }
        finally
        {
            if (null != zipStream)
            {
                try
                {
                    zipStream.close();
                }
                catch (IOException e)
                {
                    if (logging.getInstance().perrReady())
                        logging.getInstance().perr(logTag, "create", "Unable to close zip file ( " + zipFile + ") : " + e.toString());
                }
            }
        }
    }

    /**
     * Extracts everything into baseDir, creating directories and overwriting files, with no
     * mapper, and continues past bad entries.
     */
    public static boolean extractZip(File zipFile, File baseDir)
    {
        return extractZipWithOptions(zipFile, Collections.EMPTY_LIST, baseDir, false, true, true, null);
    }

    /**
     * Returns false only when stopOnError ends the run early or when the archive itself cannot be
     * opened or read. With stopOnError off, per-entry failures are logged but success stays true.
     */
    public static boolean extractZipWithOptions(File zipFile, Collection<String> excludes, File baseDir, boolean stopOnError, boolean createDirs, boolean overwrite, FileMapper mapper)
    {
        boolean success = true;

        ZipInputStream zipStream = null;

        try
        {
            byte[] buffer = new byte[bufferSize];
            zipStream = new ZipInputStream(new FileInputStream(zipFile));

            // getNextEntry positions the stream at the start of that entry's data, so the copy
            // below reads exactly that entry.
            ZipEntry nextEntry = zipStream.getNextEntry();

            for (; nextEntry != null; nextEntry = zipStream.getNextEntry())
            {
                boolean hadError = false;

                try
                {
                    Path path = baseDir.toPath().resolve(nextEntry.getName());

                    // Both paths are made absolute and normalized before comparing. For example,
                    // with baseDir /data the entry ../etc/x resolves to /etc/x, which lies
                    // outside, so the entry fails with an IOException instead of being written.
                    if (!path.toAbsolutePath().normalize().startsWith(baseDir.toPath().toAbsolutePath().normalize()))
                    {
                        throw new IOException("entry(" + nextEntry.getName() + ") lies outside of " + baseDir);
                    }

                    File targetFile = path.toFile();

                    // The mapper's result is the file used for the existence check, the exclusion
                    // check, directory creation and the write. A null result makes the entry fail with an
                    // error.
                    if (null != mapper)
                    {
                        targetFile = mapper.map(targetFile);
                    }

                    // an existing file is left alone; it only counts as an error when stopping on errors
                    if (!overwrite && targetFile.exists())
                    {
                        hadError = stopOnError;
                    }
                    else
                    {
                        // Excludes are matched three ways: the entry name with backslashes turned
                        // into slashes, the target's parent directory as a string, and the
                        // target's bare file name. An exclude of config.jar therefore skips
                        // lib/config.jar and any other entry whose target is named config.jar.
                        if (excludes.contains(nextEntry.getName().replace("\\", "/"))
                            || excludes.contains(targetFile.getParentFile().toString()) || excludes.contains(targetFile.getName()))
                        {
                            System.out.println("SKIPPING restore file(" + nextEntry.getName() + ") at " + targetFile);

                            // continue still runs the finally that closes the entry, and a skipped
                            // entry never counts as an error.
                            continue;
                        }

                        if (logging.getInstance().pminReady())
                            logging.getInstance().pmin(logTag, "extract", "restore file(" + nextEntry.getName() + ") at " + targetFile);

                        System.out.println("restore file(" + nextEntry.getName() + ") at " + targetFile);

                        // Without createDirs, a missing parent directory makes opening the output
                        // fail, which counts as an error for this entry.
                        if (createDirs && !targetFile.getParentFile().exists())
                            targetFile.getParentFile().mkdirs();

                        try (FileOutputStream fileOut = new FileOutputStream(targetFile))
                        {
                            int read;

                            // zipStream.read returns -1 at the end of the current entry, so only
                            // this entry's bytes are copied.
                            while ((read = zipStream.read(buffer)) > 0)
                            {
                                fileOut.write(buffer, 0, read);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure within the entry lands here, including the outside-baseDir check
                    // and a null mapper result.
                    hadError = true;

                    if (logging.getInstance().perrReady())
                        logging.getInstance().perr(logTag, "extract", "ERROR: " + e.toString());
                }
                finally
                {
                    // closeEntry skips any unread data of the entry; if it throws, the exception
                    // leaves the loop and the outer catch sets success to false.
                    zipStream.closeEntry();
                }

                // Only with stopOnError does an entry error become an overall failure that stops
                // further entries.
                if (hadError && stopOnError)
                {
                    success = false;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            if (logging.getInstance().perrReady())
                logging.getInstance().perrStackTrace(logTag, "extract", e);

            success = false;
        }
        finally
        {
            try
            {
                if (null != zipStream)
                    zipStream.close();
            }
            catch (IOException e)
            {
                if (logging.getInstance().perrReady())
                    logging.getInstance().perr(logTag, "extract", "Unable to close zip file ( " + zipFile + ") : " + e.toString());
            }
        }

        return success;
    }

    /**
     * Lets the caller redirect where each extracted entry is written; map receives the resolved
     * file inside baseDir.
     */
    public interface FileMapper
    {
        File map(File file);
    }
}
