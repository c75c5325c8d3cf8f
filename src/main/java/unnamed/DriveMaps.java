/*
 * Translates a Windows mapped-drive path into the network path behind it by parsing the output of
 * "net use", and uses the result to decide whether a path is on a local drive. Both methods are
 * static and keep no state.
 */
package unnamed;

import java.util.StringTokenizer;

import wc.utils.logging.logging;

/**
 * This code is mostly for usage in Win32 networks.  It is useful for someone
 * who is logged in as a user logged in with an account intended as a Local
 * Service account.  This is useful when the user needs to write data to a
 * location other than locally and can do so only via mapped drives.
 *
 */
public class DriveMaps {


	private static final String logTag = "utilDriveMaps";

	/**
	 * Resolves the true path of a mapped network path name.  It shouldn't
	 * technically cause a problem to attempt this translation.  If there is a
	 * problem the error should be logged but a string result should be
	 * returned (perhaps unchanged).
	 *
	 * @param path The path for translation (may be either mapped or UNC)
	 * @return The resolved path; null is only returned if there is an error,
	 *         which is logged without exception.
	 */
	public static String getTruePath(String path) {
		String methodName = "getTruePath";
		String result = null;
		// A path shorter than two characters makes substring throw; the catch below logs it and
		// the method returns null.
		try {
			// Make sure the path isn't already a UNC path
			if (path.substring(0,2).equals("\\\\")) return(path);  // this is already using a UNC name

			// On Windows, an unmapped path is returned unchanged only if its second character is a
			// colon, so a relative path like "data\x" yields null.
			if (PlatformUtil.isWindows()) {
				CommandRunner run = new CommandRunner();
				run.executeWithLog("net use");

				// "Z:\data\x" splits into "Z" and "\data\x"; a bare "Z:" yields just "Z", because
				// split drops the trailing empty string.
				String[] driveSplit = path.split(":");
				StringTokenizer tok = new StringTokenizer(run.getOutputLog(),"\n");
				while (tok.hasMoreTokens()) {
					String token = tok.nextToken();
					if (token.contains(":")) { //  this line has a mapped path
						StringTokenizer wordTok = new StringTokenizer(token, " ");
						while (wordTok.hasMoreTokens()) {
							String str = wordTok.nextToken();
							if (str.contains(":")) { // this token (word) is a mapped path
								// The most recent drive letter is the only one that counts
								if (str.substring(0,1).equalsIgnoreCase(driveSplit[0])) {
									// The word after the drive token is taken as the remote path,
									// and the remainder is appended with a backslash added if
									// missing, so "Z:data" with Z mapped to "\\srv\share" gives
									// "\\srv\share\data". If no word follows, the exception is
									// caught and null is returned.
									result = wordTok.nextToken() + ((driveSplit.length == 1) ? "" : (driveSplit[1].substring(0,1).equals("\\") ? driveSplit[1] : "\\" + driveSplit[1]));
									if (logging.getInstance().pmedReady()) logging.getInstance().pmed(logTag, methodName, "Mapped path conversion: '" + path + "' > '" + result + "'");
								}
							}
						}
					}
				}
				// Return the original path when no mapping was found
				if (result == null && path.charAt(1) == ':') result = path;
			} else {
				// If not Windows, just return the original path no translation is needed
				result = path;
			}
		} catch (Throwable t) {
			if (logging.getInstance().perrReady()) logging.getInstance().perr(logTag, methodName, "ERROR: while obtaining drive information.(" + t + ")");
			if (logging.getInstance().perrReady()) logging.getInstance().perrStackTrace(logTag, methodName, t);
		}
		return(result); 
	}

	/**
	 * Return true if the path resolves to a local path.
	 *
	 * @param path The path for checking
	 * @return True if the path points to a location on the local file system
	 */
	public static boolean isLocalPath(String path) {
		String methodName = "isLocalPath";
		boolean result = false;

		// On non-Windows systems this always returns false; on Windows a path counts as local
		// unless it resolves to a UNC name or resolution returns null.
		if (PlatformUtil.isWindows()) {
			String truPath = getTruePath(path);
			if (logging.getInstance().pmedReady()) logging.getInstance().pmed(logTag, methodName, "Path check: '" + path + "'");
			if (truPath != null) result = truPath.substring(0,2).equals("\\\\") ? false : true; // Here is the one case we are interested (the only one)
		}
		return(result);
	}
}
