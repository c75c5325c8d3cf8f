package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

/**
 * Singleton index of the gai*.cfg files found directly under one root directory. Each file is held
 * once as a GaiFileData and reachable both by file name and by uid.
 */
public final class GaiFileSource
{

// CONSTANTS
	private static final String FILES_NAME = "gaiFiles";

	private static final String FILE_PREFIX = "gai";

	private static final String FILE_SUFFIX = ".cfg";

// MEMBERS
	private static GaiFileSource instance = new GaiFileSource();

	/**
	 * Kept in step with filesByUid: every add and every delete touches both maps, so both hold the
	 * same GaiFileData objects.
	 */
	private final HashMap<String, GaiFileData> filesByName;

	private final HashMap<Long, GaiFileData> filesByUid;

	private String rootPath;

	/**
	 * Next uid to hand out. createFile consumes one per call, and loadFiles resets it to 0.
	 */
	private long nextUid;

// METHODS
	/**
	 * Get a singleton instance of this class.
	 *
	 * @return the singleton instance of this class.
	 */
	public static GaiFileSource getInstance()
	{
		return instance;
	}

	/**
	 * Constructor.
	 *
	 * Singleton, no need for an outside interface.
	 */
	private GaiFileSource()
	{
		String methodName = FILES_NAME;

		filesByName = new HashMap<String, GaiFileData>();
		filesByUid = new HashMap<Long, GaiFileData>();

		nextUid = 0L;
	}

	/**
	 * Setup a GaiFileRunnable and return a GaiFileData for our index.
	 *
	 * @param file
	 *            being loaded.
	 * @return a wrapped GaiFileRunnable in it's GaiFileData.
	 */
	private GaiFileData createFile(File file)
	{
		String methodName = "setupFileThread";

		// The runnable and its wrapper get the same uid, which is only advanced after both uses.
		// With nextUid at 3, both get 3 and nextUid becomes 4.
		GaiFileRunnable runnable = createRunnable(file, nextUid);

		return new GaiFileData(file.getName(), nextUid++, runnable);
	}

	private static GaiFileRunnable createRunnable(File file, long uid)
	{
		GaiFileRunnable runnable = new GaiFileRunnable();
		runnable.init(file.getAbsolutePath(), 4096, uid);
		return runnable;
	}

	/**
	 * Load all files for this data source.
	 *
	 * @param rootPath to the directory.
	 */
	public void loadFiles(String rootPath)
	{
		String methodName = "loadFiles";

		// Uids restart at 0 on every load, so entries already in the maps are dropped first.
		nextUid = 0L;
		this.filesByName.clear();
		this.filesByUid.clear();

		this.rootPath = rootPath;

		File dirCheck = new File(this.rootPath);
		// A missing root, or a root that is a plain file, returns here and leaves both maps
		// empty.
		if (!dirCheck.exists() || !dirCheck.isDirectory())
		{
			// A missing directory is silently ignored.
			return;
		}

		List<File> files = new ArrayList<File>();
		files.add(dirCheck);

		// Only the root ever enters this list. Found files go straight into the maps, and
		// sub-directories are skipped, so only the top level is scanned.
		for (int index = 0; index < files.size(); index++)
		{
			File file = files.get(index);

			if (file.isDirectory())
			{
				// The decrement cancels the loop's increment, so the element that slides into this
				// slot after the removal is not skipped.
				files.remove(index--);

				File[] newFiles = file.listFiles();
				for (int newIndex = 0; newIndex < newFiles.length; newIndex++)
				{
					// Sub-directories are skipped.
					if (newFiles[newIndex].isDirectory())
					{
						continue;
					}

					// Files have to be our name.
					if (!newFiles[newIndex].getName().startsWith(FILE_PREFIX) ||
							!newFiles[newIndex].getName().endsWith(FILE_SUFFIX))
					{
						continue;
					}

					if (logging.getInstance().pminReady())
						logging.getInstance().pmin(FILES_NAME, methodName, "Loading File -> (" + newFiles[newIndex].getName() + ")");

					GaiFileData fileData = createFile(newFiles[newIndex]);
					this.filesByName.put(fileData.getName(), fileData);
					this.filesByUid.put(fileData.getUid(), fileData);
				}
			}
		}
	}

	/**
	 * Create a new GaiFileData for a new file.
	 *
	 * We are going to create a new file and a GaiFileRunnable and
	 * add it to 'know' about it.
	 *
	 * @return a new file we created, IF it is new.
	 */
	public synchronized GaiFileData createNewFile()
	{
		String methodName = "createNewFile";

		GaiFileData fileData = null;

		File dirCheck = new File(this.rootPath);
		if (!dirCheck.exists())
		{
			// Note: This creates the directories and sub-directories as needed.
			dirCheck.mkdirs();
		}

		// Before we create, make sure file is not made.
		StringBuffer fullPath = new StringBuffer();
		fullPath.append(this.rootPath).append(utilProductPaths.getFileSeparator()).append(FILE_PREFIX);

		String methodPath = fullPath.toString();
		int index = this.filesByName.size();
		// Post-increment: the first candidate uses the current count, and index moves on to the
		// next number.
		File checkFile = new File(methodPath + index++ + FILE_SUFFIX);

		// Check upto max count to find a file that does not exist.
		try
		{
			int checkCount = 0;
			// Tries up to 256 more names after the first, 257 in all. With 3 known files, gai3.cfg
			// through gai259.cfg are tried.
			while (checkFile.exists() && checkCount++ < 256)
			{
				checkFile = new File(methodPath + index++ + FILE_SUFFIX);
			}
		} catch (SecurityException ex)
		{
			if (logging.getInstance().perrReady()) logging.getInstance()
					.perr(FILES_NAME, methodName, "ERROR: Could not check for existence of file (" + ex + ")");
		}

		// Not yet in existance, create it.
		if (!checkFile.exists())
		{
			if (logging.getInstance().pminReady()) logging.getInstance()
					.pmin(FILES_NAME, methodName, "gaiFiles::Creating File -> (" + checkFile.getName() + ")");

			fileData = createFile(checkFile);
			this.filesByName.put(fileData.getName(), fileData);
			this.filesByUid.put(fileData.getUid(), fileData);
		}

		return fileData;
	}

	/**
	 * Return the files we know about.
	 *
	 * Used to iterate over the discovered files.
	 *
	 * @return the collection of files for this source.
	 */
	public Collection<GaiFileData> getFiles()
	{
		String methodName = "gaiFileDataGet";

		// This is a live view of the name map, in no set order. Adds and deletes made later show
		// through it.
		return this.filesByName.values();
	}

	/**
	 * Delete a GaiFileRunnable by name.
	 *
	 * Removes the file from both the name and the uid index.
	 *
	 * @param name of the file for a thread.
	 */
	public void deleteByName(String name)
	{
		String methodName = "deleteRunnableByName";

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(FILES_NAME, methodName, "BEGIN...(" + name + ")");

		// An unknown name is ignored.
		GaiFileData fileData = this.filesByName.get(name);
		if (fileData == null)
		{
			return;
		}

		this.filesByName.remove(fileData.getName());
		this.filesByUid.remove(fileData.getUid());
	}

	/**
	 * Delete a GaiFileRunnable by uid.
	 *
	 * Removes the file from both the name and the uid index.
	 *
	 * @param uid of the file for a thread.
	 */
	public void deleteByUid(long uid)
	{
		String methodName = "deleteRunnableByUid";

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(FILES_NAME, methodName, "BEGIN...(" + uid + ")");

		GaiFileData fileData = this.filesByUid.get(uid);
		if (fileData == null)
		{
			return;
		}

		this.filesByName.remove(fileData.getName());
		this.filesByUid.remove(fileData.getUid());
	}

	/**
	 * Get a GaiFileRunnable by it's unique name.
	 *
	 * This loader is created if not there yet.
	 *
	 * @param name of the loader we wish to track down.
	 * @return the GaiFileRunnable by name.
	 */
	public GaiFileRunnable getThreadByName(String name)
	{
		String methodName = "getThreadByName";

		GaiFileData fileData = this.filesByName.get(name);
		// A missing loader is rebuilt from the file under the root, with the entry's own uid.
		// No uid is consumed from nextUid.
		if (fileData != null && fileData.getLoader() == null)
		{
			// Load the thread.
			fileData.setLoader(createRunnable(new File(this.rootPath, fileData.getName()), fileData.getUid()));
		}

		// Returns null for an unknown name.
		return fileData == null ? null : fileData.getLoader();
	}

	/**
	 * Get a GaiFileRunnable by it's unique uid.
	 *
	 * This loader is created if not there yet.
	 *
	 * @param uid of the loader we wish to track down.
	 * @return the GaiFileRunnable by uid.
	 */
	public GaiFileRunnable getThreadByUid(long uid)
	{
		String methodName = "getRunnableByUid";

		GaiFileData fileData = this.filesByUid.get(uid);
		// Same rebuild as getThreadByName, but found through the uid map.
		if (fileData != null && fileData.getLoader() == null)
		{
			// Load the thread.
			fileData.setLoader(createRunnable(new File(this.rootPath, fileData.getName()), fileData.getUid()));
		}

		return fileData == null ? null : fileData.getLoader();
	}

	/**
	 * Print a profile of all known GAI files.
	 *
	 * We print by name and also by uid.
	 */
	public void printProfiling()
	{
		String methodName = "toProfiling";

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(FILES_NAME, methodName, "----------------------- GAI FILES ---------------------------");

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(FILES_NAME, methodName, "Name Mapping (" + this.filesByName.size() + ") groups and ids files.");

		// Both maps are printed, so an entry present in only one of them shows up as a difference
		// in the counts or listings.
		for (Map.Entry<String, GaiFileData> entry : this.filesByName.entrySet())
		{
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(FILES_NAME, methodName, "\t" + entry.getKey() + " - " + entry.getValue().getName() + ":" + entry.getValue().getUid());
		}

		if (logging.getInstance().pminReady())
			logging.getInstance().pmin(FILES_NAME, methodName, "UID Mapping (" + this.filesByUid.size() + ") groups and ids files.");

		for (Map.Entry<Long, GaiFileData> entry : this.filesByUid.entrySet())
		{
			if (logging.getInstance().pminReady())
				logging.getInstance().pmin(FILES_NAME, methodName, "\t" + entry.getKey() + " - " + entry.getValue().getName() + ":" + entry.getValue().getUid());
		}
	}

	/**
	 * Return a list of the file paths currently managed.
	 *
	 * @return a list of files managed.
	 */
	public final List<String> getFilePaths()
	{
		List<String> filesCreated = new ArrayList<String>();
		for (GaiFileData checkFile : this.filesByName.values())
		{
			// Uses the rootPath of the last loadFiles call. Before any load this is null.
			filesCreated.add(utilProductPaths.createPath(this.rootPath, checkFile.getName()));
		}

		return filesCreated;
	}
}
