package wc.utils;

import java.io.File;

/**
 * The install, product, database, log and plugin folders of the running product.
 * <p>
 * Everything hangs off the install root set by {@link #reset(String, String)}:
 * <pre>
 *   root/wc/utils               shared utilities (list, proxy ...)
 *   root/wc/&lt;product&gt;          product folder (product is "cf" or "cyblock")
 *   root/wc/&lt;product&gt;/db       configuration and data files
 *   root/wc/&lt;product&gt;/log      logs
 *   root/wc/&lt;product&gt;/plugin   plugins
 * </pre>
 */
public final class utilProductPaths {

	private static String rootDirectory = new File("").getAbsolutePath();
	private static String productName = "cf";

	private utilProductPaths() {
	}

	/**
	 * Sets the install root and the product folder name. An empty root keeps the working folder.
	 */
	public static synchronized void reset(String installPath, String product) {
		if (installPath != null && !installPath.isEmpty()) {
			rootDirectory = new File(installPath).getAbsolutePath();
		}
		if (product != null && !product.isEmpty()) {
			productName = product;
		}
	}

	public static String getFileSeparator() {
		return File.separator;
	}

	/** Separator of entries inside a jar, the same on every platform. */
	public static String getJarFileSeparator() {
		return "/";
	}

	private static String join(String dir, String name) {
		if (name == null || name.isEmpty()) {
			return dir;
		}
		if (dir.endsWith(File.separator) || dir.endsWith("/")) {
			return dir + name;
		}
		return dir + File.separator + name;
	}

	public static String createPath(String dir, String name) {
		return join(dir, name);
	}

	public static String getRootDirectory() {
		return rootDirectory;
	}

	public static String installedDirectoryGet() {
		return rootDirectory;
	}

	public static String createRootPath(String name) {
		return join(rootDirectory, name);
	}

	public static String getPropsJarDirectory() {
		return "/wc/utils/props";
	}

	public static String getServerDirectory() {
		return join(rootDirectory, "wc");
	}

	public static String createServerPath(String name) {
		return join(getServerDirectory(), name);
	}

	public static String getUtilsDirectory() {
		return join(getServerDirectory(), "utils");
	}

	public static String createUtilsPath(String name) {
		return join(getUtilsDirectory(), name);
	}

	public static String getProductDirectory() {
		return join(getServerDirectory(), productName);
	}

	public static String createProductPath(String name) {
		return join(getProductDirectory(), name);
	}

	public static String getDbDirectory() {
		return createProductPath("db");
	}

	public static String createDbPath(String name) {
		return join(getDbDirectory(), name);
	}

	public static String getLogDirectory() {
		return createProductPath("log");
	}

	public static String createLogPath(String name) {
		return join(getLogDirectory(), name);
	}

	public static String getPluginDirectory() {
		return createProductPath("plugin");
	}

	public static String createPluginPath(String name) {
		return join(getPluginDirectory(), name);
	}

	public static String getMyFilesDirectory() {
		return createProductPath("myfiles");
	}

	public static String createMyFilesPath(String name) {
		return join(getMyFilesDirectory(), name);
	}

	public static String getGaiDirectory() {
		return createProductPath("gai");
	}

	public static String createGaiPath(String name) {
		return join(getGaiDirectory(), name);
	}

	public static String getCategoriesDirectory() {
		return createProductPath("categories");
	}

	public static String getCustomCategoriesDirectory() {
		return join(getCategoriesDirectory(), "custom");
	}

	public static String getXmlWebDirectory() {
		return createProductPath("xmlweb");
	}

	/** The logfile configuration file of one logfile set: xmlweb/&lt;uid&gt;/&lt;file&gt;. */
	public static String createXmlCfgPath(String uid, String listName, String fileName) {
		return join(join(getXmlWebDirectory(), uid), fileName);
	}

	/** The folder of one logfile set under a configuration root. */
	public static String getXmlCfgPath(String uid, String cfgRoot) {
		return join(cfgRoot, uid);
	}

	public static String getScheduleDirectory() {
		return createProductPath("schedule");
	}

	public static String createReportsPath(String name) {
		return join(createProductPath("reports"), name);
	}

	public static String createInteractiveReportsPath() {
		return createReportsPath("interactive");
	}

	/** A file or folder of the Jetty server: root/wc/jetty/&lt;name&gt;. */
	public static String createJettyPath(String name) {
		return join(createServerPath("jetty"), name);
	}

	public static String getJettyInterfaceDirectory() {
		return createJettyPath("interface");
	}

	public static String createJettyInterfacePath(String name) {
		return join(getJettyInterfaceDirectory(), name);
	}

	public static String getUploadsDirectory() {
		return createProductPath("uploads");
	}

	public static String getCloudStorageDirectory() {
		return createProductPath("storage");
	}

	public static String getPDFCreatorDirectory() {
		return createUtilsPath("pdf");
	}

	/**
	 * The part of an array member's file path below its install root (after its "wc" folder),
	 * with '/' separators; a path without a "wc" folder is kept whole.
	 */
	public static String getArrayFileTransferPathRemote(String remoteFile) {
		String path = remoteFile.replace('\\', '/');
		int index = path.indexOf("/wc/");
		return index >= 0 ? path.substring(index + 1) : path;
	}

	/** The local file for a path relative to the install root. */
	public static String getArrayFileTransferPathLocal(String relativePath) {
		return createRootPath(relativePath.replace("/", File.separator));
	}
}
