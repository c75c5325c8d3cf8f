package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.filechooser.FileSystemView;

import wc.utils.logging.logging;
import wc.utils.utilProductPaths;
import wc.utils.utilRegistry;

/** This is the backend to the browse policy UI.
*/
public final class BrowseBackend
{
    private static final String browseComponentName = "utilBrowseBackend";

    /** Used by the client GUI to return the roots on a single system.
	*
	* @return An ArrayList containing Strings. Each string describes a
	* root of a filesystem or a folder on the way to the path passed in.
	*/
    public static ArrayList<String> getRoots(String directory)
    {
	// Input is either a plain path or root, separator, path, joined by StringUtils.startOfText. A
	// root of "__" means none. Each returned entry is root key, path and display text joined by
	// the same separator.
	String methodName = "getRoots";
	ArrayList<String> returnVector = new ArrayList<String>();

	try
	{
	    ArrayList<String> myRoots = null;

	    File forest = null;
	    String slash = StringUtils.startOfText;
	    String rootFS = null;
	    String forestPath = directory;

	    if (directory.contains(slash))
	    {
		rootFS = StringUtils.getTokenAt(directory, slash, 1);
		if (rootFS.equals("__"))
		{
		    rootFS = null;
		}
		forestPath = StringUtils.getTokenAt(directory, slash, 2);
	    }

	    forest = new File(forestPath);

	    // Grab the PC drive letters.
	    //
	    if (PlatformUtil.isWindows())
	    {
		TreeMap<String, String> mappedDrives = utilRegistry.getMappedDrives();
		FileSystemView fsv = FileSystemView.getFileSystemView();

		// List all the roots on this PC so that we can get all
		// the physical and mapped drive letters.
		//
		// Fill the map with the rest of the physical drives
		//
		for (File dRoot : File.listRoots())
		{
			// Typically, we will see C:\ D:\ etc.
		    String absPath = dRoot.getAbsolutePath();

		    // Skip the floppy drive
		    //
		    if (absPath.equals("A:\\"))
		    {
			continue;
		    }

		    // If it was not in the map, then it must be a physical drive.
		    //
		    if (!mappedDrives.containsKey(absPath.substring(0, absPath.length() - 1)))
		    {
			// Put the label for the drive in the display string so
			// that it is useful to the user when they see the tree.
			//
			String driveKey = absPath.substring(0, absPath.length() - 1);
			String driveValue = absPath.substring(0, absPath.length() - 1);

			try
			{
			    driveValue = fsv.getSystemDisplayName(fsv.createFileObject(dRoot.getAbsolutePath()));

			}
			catch (Exception e)
			{
			    // driveValue will just contain the drive chars if this fails.
			    //
			}
			// Physical drives join the mapped ones in the TreeMap, so every drive is listed in
			// letter order.
			mappedDrives.put(driveKey, driveValue);
		    }

		}

		boolean rootsHasFS = false;

		for (Map.Entry<String, String> entry : mappedDrives.entrySet())
		{
		    String driveLetter = entry.getKey();
		    String labelText = entry.getValue();

		    // "Local Disk (C:)" for "C:" gives "C:<sep>C:\<sep>Local Disk (C:)". A mapped "Z:"
		    // labelled "\\srv\share" gives "Z:<sep>\\srv\share<sep>\\srv\share (Z:)".
		    if (!(labelText.endsWith("(" + driveLetter + ")") || labelText.equals(driveLetter)))
		    {
			// Show the label together with the drive letter.
			//
			returnVector.add(driveLetter + StringUtils.startOfText + labelText
				+ StringUtils.startOfText + labelText + " (" + driveLetter + ")");
		    }
		    else
		    {
			// The label already names the drive, so return the
			// root folder of the drive.
			//
			returnVector.add(driveLetter + StringUtils.startOfText + (driveLetter + "\\")
				+ StringUtils.startOfText + labelText);
		    }

		    // Now do the rest of the setup for this thru the subpath that
		    // matches what we passed in.  This lets them get to a default
		    // subnode in the browse tree.
		    //
		    String name = driveLetter;
		    boolean prependSlash = false; // Slash only if root name is "\\path\root"

		    if (labelText.startsWith("\\"))
		    {
			name = labelText; // "\\path\server"
			prependSlash = true;
		    }

		    // A drive is expanded when no root was given and the path starts with its name, or
		    // when the given root equals the drive letter.
		    if (((rootFS == null) && forest.getAbsolutePath().startsWith(name))
			    || ((rootFS != null) && rootFS.equals(driveLetter)))
		    {
			rootsHasFS = true;

			// Windows systems use a backslash, Unix uses the forward slash
			//
			String delimited = forest.getAbsolutePath();
			StringTokenizer st = new StringTokenizer(delimited, java.io.File.separator);

			// Walk the string and track each node name so we can
			// then run down it and build the display and return names.
			//
			String[] tokenNames = new String[st.countTokens()];

			// Grabem.
			//
			int tokenCount = 0;

			while (st.hasMoreTokens())
			{
			    tokenNames[tokenCount++] = st.nextToken();
			}

			// Start after the tokens of the root name and add one
			// path for each further folder.
			//
			int endCount = new StringTokenizer(name, File.separator).countTokens();

			// Skips the tokens of the root name. For "C:" (one token) and "C:\a\b", this adds
			// "C:\a\" and "C:\a\b\". For "\\srv\share" (two tokens) and "\\srv\share\x", this adds
			// "\\srv\share\x\".
			while (endCount < tokenNames.length)
			{
			    StringBuffer partialPath = new StringBuffer();

			    // Slash only if root name is "\\path\root"
			    //
			    if (prependSlash)
			    {
				partialPath.append("\\\\");
			    }

			    // Add an indexed-token-path into the lists of possible
			    // real paths the user can provide.
			    //
			    for (int i = 0; i < (endCount + 1); i++)
			    {
				partialPath.append(tokenNames[i]); // Token = folder
				partialPath.append(java.io.File.separator); // tokens delimited by \
			    }
			    returnVector.add(driveLetter + StringUtils.startOfText
				    + partialPath.toString() + StringUtils.startOfText + "-" + partialPath.toString());
			    endCount++;
			}
		    }
		}

		// On windows, we are only talking about drivenames. so if we have not
		// found a variant on a physical or mapped drive, then we have to bubble
		// up the path tree until we find one the user can select.
		//
		if (!rootsHasFS)
		{
		    // Walks up the parents, inserting each at the front so the topmost ends first. Only
		    // the topmost lacks the "-" mark, and these entries use StringUtils.equalsSign between
		    // two fields.
		    File superRoot = new File(directory + utilProductPaths.getFileSeparator());
		    String superRootPath = null;

		    while ((superRoot != null) && superRoot.exists())
		    {
			superRootPath = superRoot.getAbsolutePath();

			// Make sure the path ends with a separator.
			//
			if (!superRootPath.endsWith(utilProductPaths.getFileSeparator()))
			{
			    superRootPath = superRootPath + utilProductPaths.getFileSeparator();
			}

			superRoot = superRoot.getParentFile();
			if ((superRoot != null) && superRoot.exists())
			{
			    returnVector.add(0, superRootPath + StringUtils.equalsSign + "-" + superRootPath);
			}
			else
			{
			    returnVector.add(0, superRootPath + StringUtils.equalsSign + superRootPath);
			}
		    }
		}
	    }
	    else
	    {
		// Grab the UNIX image of the system's filesystems and stuff
		// the display format on them.
		//
		myRoots = new ArrayList<String>();
		FileSystemView fsv = FileSystemView.getFileSystemView();
		File[] roots = File.listRoots();

		for (int i = 0; i < roots.length; i++)
		{
		    // Add each root node to list.
		    // Slash code looks like this to identify "__" roots to the UI
		    returnVector.add("__" + StringUtils.startOfText + roots[i].getAbsolutePath()
					+ StringUtils.startOfText + roots[i].getAbsolutePath());

		    // For root "/" and path "/home/u", the loop below adds "/home/" and "/home/u/", each
		    // keyed "__".
		    String name = roots[i].getAbsolutePath();

		    // Check to see if the host ever asked for lower nodes in
		    // the tree -- need to look at the directory which is the
		    // string they asked for.
		    //
		    if (forest.getAbsolutePath().startsWith(name))
		    {
			// Unix systems use a forwardslash, Windows uses backslash
			//
			String delimited = forest.getAbsolutePath();

			StringTokenizer st = new StringTokenizer(delimited, java.io.File.separator);

			// Walk the string and track each node name so we can
			// then run down it and build the display and return names.
			//
			String[] tokenNames = new String[st.countTokens()];

			// Grabem.
			//
			int tokenCount = 0;

			while (st.hasMoreTokens())
			{
			    tokenNames[tokenCount++] = st.nextToken();
			}

			int endCount = 0; // Token index of the last folder
						// in the path being built

			while (endCount < tokenNames.length)
			{
			    StringBuffer partialPath = new StringBuffer();
			    partialPath.append(java.io.File.separator); // endCount starts at 0

					// get the cumulative folder names from the token list
					//
			    for (int j = 0; j < (endCount + 1); j++)
			    {
					partialPath.append(tokenNames[j]); // add the folder
					partialPath.append(java.io.File.separator); // name and add the separator
			    }

			    // Slash code looks like this to identify "__" roots
			    // to the UI so that they go in the proper tree paths.
			    //
			    returnVector.add("__" + StringUtils.startOfText + partialPath.toString()
						+ StringUtils.startOfText + partialPath.toString());
			    endCount++; // increase the path length
			}
		    }

		}
	    }

	}
	// Log and return whatever has been collected so far.
	//
	catch (Throwable e)
	{
	    // Catches everything, so the caller gets whatever was collected before the failure rather
	    // than an exception.
	    if (logging.getInstance(  ).perrReady(  ))
	    {
		logging.getInstance().perr(  browseComponentName,
			methodName, "ERROR: Looking up roots directory " +
			"\"" + directory + "\"" + e );
	    }
	    if (logging.getInstance(  ).perrReady(  ))
	    {
		logging.getInstance().perrStackTrace(  browseComponentName,
			methodName, e );
	    }

	}

	return returnVector;
    }

    /** Lists the folders, then the files, of the given directory (or of the
    * directory holding the given file), leaving out hidden ones.
    */
    public static ArrayList<String> getFiles(String directory)
    {
	// Returns directories first, each prefixed with StringUtils.startOfText, then plain file names.
	// Each list is sorted by natural order and hidden entries are skipped.
	String methodName = "getFiles";
	ArrayList<String> returnVector = new ArrayList<String>();
	ArrayList<String> fileNames = new ArrayList<String>();
	String path = directory;

	try
	{
	    // A null path lists the platform root: "C:\" on Windows, "/" elsewhere.
	    if (path == null)
	    {
		if (PlatformUtil.isWindows())
		{
		    path = "C:\\";
		}
		else
		{
		    path = "/";
		}
	    }

	    File forest = new File(path);

	    if (forest.isFile())
	    {
		forest = forest.getParentFile();
	    }

	    // listFiles returns null for a path that is not a readable directory. The loop then
	    // throws, and the catch below returns an empty list.
	    File[] trees = forest.listFiles();

	    // Put the directory names and the file names in separate
	    // lists for sorting, so the directories go first.
	    //
	    for (int i = 0; i < trees.length; i++)
	    {
		if (!trees[i].isHidden())
		{
		    if (trees[i].isDirectory())
		    {
			if (logging.getInstance(  ).pmedReady(  ))
			{
			    logging.getInstance().pmed(  browseComponentName,
				    methodName, "File -> (" +
					    trees[i].getName() + ") is a Directory" );

			}

			returnVector.add(StringUtils.startOfText + trees[i].getName());
		    }
		    else
		    {
			if (logging.getInstance(  ).pmedReady(  ))
			{
			    logging.getInstance().pmed(  browseComponentName,
				    methodName, "File -> (" +
					    trees[i].getName() + ") is NOT a Directory" );

			}

			// These are added after the directories so that they
			// go after the directories in the tree view.
			//
			fileNames.add(trees[i].getName());
		    }
		}
	    }

	    // Sort both lists by natural order
	    //
	    Collections.sort(returnVector);
	    Collections.sort(fileNames);

	    // Dirs go first, sorted by name.  Then files are added in the right
	    // sort order.
	    //
	    returnVector.addAll(fileNames);

	    Iterator dfIter = returnVector.iterator();
	    while (dfIter.hasNext())
	    {
		Object entry = dfIter.next();
		if (logging.getInstance(  ).pmedReady(  ))
		{
		    logging.getInstance().pmed(  browseComponentName,
			    methodName, "returnValue -> ( " +
				    entry + ")" );
		}
	    }

	}
	// Log and return whatever has been collected so far.
	//
	catch (Throwable e)
	{
	    if (logging.getInstance(  ).perrReady(  ))
	    {
		logging.getInstance().perr(  browseComponentName,
			methodName, "ERROR: Looking up files for directory " +
			"\"" + path + "\"" + e );
	    }
	    if (logging.getInstance(  ).perrReady(  ))
	    {
		logging.getInstance().perrStackTrace(  browseComponentName,
			methodName, e );
	    }
	}
	return returnVector;
    }

} // end of BrowseBackend
