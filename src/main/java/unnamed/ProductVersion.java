/*
 * Holds a product's naming, version and build data, its license state and its feature switches,
 * and builds the web server and list plugin settings from them. loadVersion fills version, build
 * number and release date from the root jar's manifest attributes or, without the jar, from a
 * build.properties file found through the class path. refreshNames then derives the display names
 * from brand, trademark and the short version, so it must run after loadVersion. License state
 * flows from a key parsed by the subclass, through updateLicenseState, into a LicenseChecker that
 * the license and readiness queries consult on each call. Most feature switches read "wc.product."
 * system properties at call time rather than caching them, and subclasses supply key parsing,
 * product code, path name, polling task, edition and settings source.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

import wc.jetty.WavecrestConfiguration;
import wc.utils.gai.gaiImportApplianceData;
import wc.utils.gai.gaiImportTextfileData;
import wc.utils.license.License;
import wc.utils.list.nativeListPluginV7;
import wc.utils.list.pluginCfgData;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;

public abstract class ProductVersion {
    /**
     * Logging tag passed with each AppLogger error raised in this class.
     */
    private static final String versionMasterTag = "utilVersionMaster";
	/**
	 * Name parts start as placeholders; loadVersion, the setters and refreshNames replace them.
	 */
	public String brand = "XX";
	public String deployment = "XX";
	public String version = "XX";
	public String releaseDate = "XX";
	public ZonedDateTime releaseTime = null;
	public String versionShort = "XX";
	public String versionLong = "XX";
	public String shortName = "xx";
	public String clientOrServer = "YY";
	public String specialVersionDescription = "YY";
	/**
	 * These derived fields are computed once, at construction, from the placeholder values above,
	 * so they begin as "XX&reg", "XX&reg YY" and "XX&reg YY vXX"; later changes to brand or
	 * version do not reach them until refreshNames or a setter rewrites them.
	 */
	public String versionTitle =   brand + "&reg";
	public String fullProductName = versionTitle + " " + clientOrServer;
	public String fullName         = fullProductName  + " v" + version;
	public int productIndex = 0;
	/**
	 * Same rule as above: these start as "XX (tm)", "XX (tm) YY" and "XX (tm) YY vXX".
	 */
	public String productName = brand + " (tm)";
	public String displayName = productName + " " + clientOrServer;
	public String full =        displayName + " v" + version;
	/**
	 * Stays empty until loadVersion sets it; getBuildDescription appends it after " b".
	 */
	public String buildNumber = "";
	/**
	 * Text placed between brand and deployment by refreshNames and getBaseProductName.
	 */
	public String subProductSeparator = "";
	/**
	 * Chooses the trademark branch in refreshNames: empty, "tm" in any case, or anything else.
	 */
	public String trademark = "";
    /**
     * Holds the license snapshot that updateLicenseState configures and that every license query
     * checks.
     */
    private final LicenseChecker licenseManager;

	/**
	 * Values compared with productIndex by the isProduct predicates below.
	 */
	public static final int PRODUCT_INDEX_2 = 2;
	public static final int PRODUCT_INDEX_3 = 3;
	public static final int PRODUCT_INDEX_4 = 4;
	public static final int PRODUCT_INDEX_5 = 5;
	public static final int PRODUCT_INDEX_6 = 6;
	public static final int PRODUCT_INDEX_7 = 7;
	public static final int PRODUCT_INDEX_8 = 8;
	
	// a static shared instance
	public static final HttpConfigSerializer jsonMapper = new HttpConfigSerializer();
	/**
	 * Stores and looks up license files and components under the server directory.
	 */
	private final LicenseService licenseRepository;
	
    /**
     * Each instance gets its own checker and repository, so license state is not shared between
     * instances.
     */
    public ProductVersion() {
        this.licenseManager = new LicenseChecker();
        this.licenseRepository = new LicenseManager(Paths.get(utilProductPaths.getServerDirectory()));
	}
	
	/**
	 * short version(v2.2.2.2) e.g. "v2.2.2.2";
	 * 
	 * @param version
	 */
	private void setVersionShort(String version)
	{
		// loadVersion passes only "", giving "v" plus the version, e.g. "v2.1.0"; getMajorVersion
		// relies on that one-letter prefix.
		if (version.equals("")) {
			this.versionShort = "v" + getVersion();
		} else {
			this.versionShort = version + " v" + getVersion();
		}
	}

	/**
	 * long version - e.g. "Version 2.2.2.2";
	 * 
	 * @param version
	 */
	private void setVersionLong(String version)
	{
		// Produces e.g. "Version 2.1.0"; it must run after setVersion because it reads the current
		// version.
		if (version.equals("")) {
			this.versionLong = "Version " + getVersion();
		} else {
			this.versionLong = version + " Version " + getVersion();
		}
	}

	/**
	 * Version to comparable code
	 * @param version in "nn.nn.nn.nn" could be less than 4 digits
	 * @return 8 digit integer
	 */
	private static int toVersionCode(String version) {
		final NumberFormat dfo = new DecimalFormat("00");
		String p, q, r, s;
		p = dfo.format((IntParser.parseIntOrDefault(0, StringUtils.getTokenAt(version, ".", 1))));
		q = dfo.format((IntParser.parseIntOrDefault(0, StringUtils.getTokenAt(version, ".", 2))));
		r = dfo.format((IntParser.parseIntOrDefault(0, StringUtils.getTokenAt(version, ".", 3))));
		s = dfo.format((IntParser.parseIntOrDefault(0, StringUtils.getTokenAt(version, ".", 4))));
		final StringBuffer sb = new StringBuffer(8);
		sb.append(p).append(q).append(r).append(s);
		// A joined string IntParser cannot read yields -1, which sorts below every real code.
		return IntParser.parseIntOrDefault(-1, sb.toString());
	}

	/**
	 * build special version description - example: "Limited"
	 */
	public void setSpecialVersionDescription(String specialVersionDescription)
	{
		// Null makes the equals call below throw. Each non-empty call appends " (X Version)" to
		// productName and versionTitle again, so repeated calls stack; refreshNames rewrites both
		// names and drops the suffix, so call this after it.
		this.specialVersionDescription = specialVersionDescription;
		if (!getSpecialVersionDescription().equals(""))
		{
			setProductName(getProductName() + " (" + getSpecialVersionDescription() + " Version)");
			setVersionTitle(getVersionTitle() + " (" + getSpecialVersionDescription() + " Version)");
		}
	}

	/**
	 * Lists the name and version fields as key(value) pairs, ending with a newline, for logging.
	 */
	@Override
	public String toString() {
		final String methodName = "toString";
		final StringBuffer sb = new StringBuffer();
		sb.append("clientOrServer(").append(getClientOrServer()).append("),");
		sb.append("full(").append(getFull()).append("),");
		sb.append("miniVersion(").append(getMiniVersion()).append("),");
		sb.append("name(").append(getDisplayName()).append("),");
		sb.append("product(").append(getBrand()).append("),");
		sb.append("productIndex(").append(getProductIndex()).append("),");
		sb.append("productName(").append(getProductName()).append("),");
		sb.append("releaseDate(").append(getReleaseDate()).append("),");
		sb.append("shortName(").append(getShortName()).append("),");
		sb.append("specialVersionDescription(").append(getSpecialVersionDescription()).append("),");
		sb.append("subProduct(").append(getDeployment()).append("),");
		sb.append("version(").append(getVersion()).append("),");
		sb.append("versionLong(").append(getVersionLong()).append("),");
		sb.append("versionShort(").append(getVersionShort()).append(")");
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * Fills version, build number, release date, versionShort and versionLong; shortName picks the
	 * manifest attribute "<shortname>-version" in lower case. Each branch calls setVersionShort
	 * and setVersionLong after setVersion, because both read the version just set.
	 */
	public void loadVersion(String shortName)
	{
		final String methodName = "versionFromManifestSet";
		final JarUtil jarUtil = new JarUtil();

		// Without the jar in the product root, the version comes from a build.properties two
		// folders above a class path entry ending in "/build/classes": ".../proj/build/classes"
		// leads to ".../proj/build.properties". The first such existing file wins.
		if (!FileHelper.fileExists(utilProductPaths.createRootPath("wavecrest.jar")))
		{
			// No jar file, perhaps we are running from a build.
			// Let's check the build.properties file for the version info.
			Optional<Path> buildProps = Arrays.asList(System.getProperty("java.class.path"))
				.stream()
				.flatMap(s -> Arrays.stream(s.split(":")))
				.filter(s -> s.endsWith("/build/classes"))
				.map(s -> Paths.get(s).getParent().getParent().resolve("build.properties"))
				.filter(s -> Files.exists(s))
				.findAny();
			if (buildProps.isPresent())
			{
				Properties props = new Properties();
				try
				{
					props.load(Files.newInputStream(buildProps.get()));
					String version = String.format("%s.%s.%s", props.get("cyfin.version.major"),
						props.get("cyfin.version.minor"), props.get("cyfin.version.maintenance"));
					if (!"0".equals(props.get("cyfin.version.patch")))
					{
						version = version + "." + props.get("cyfin.version.patch");
					}
					setVersion(version);
				}
				catch (IOException e)
				{
					if (AppLogger.getInstance().isErrorEnabled())
					{
						AppLogger.getInstance().error(versionMasterTag, methodName,
							String.format("ERROR: Unable to load properties from %s. %s", buildProps.get(), e));
					}
					// A read failure leaves a placeholder version; the release time, build number
					// and version strings below still get set.
					setVersion("X.X.X");
					// Don't return, we still need to set buildNumber, versionShort, versionLong.
				}

				java.time.format.DateTimeFormatter dtf = DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH);
				// With build properties the release time is the current local time, taken as New
				// York time and shifted to the system zone, then formatted like a manifest date.
				releaseTime = ZonedDateTime.of(LocalDateTime.now(), ZoneId.of("America/New_York")).withZoneSameInstant(ZoneId.systemDefault());
				releaseDate = releaseTime.format(dtf);
			}
			else
			{
				// We couldn't find the jar file or the build.properties file.
				setReleaseDate(("none"));
				// With neither jar nor build.properties, the release date becomes "none" and the
				// version "X.X.X".
				setVersion("X.X.X");
	
			}
			// Build number is a placeholder in both non-jar cases.
			setBuildNumber("xxxx");
			setVersionShort("");
			setVersionLong("");
		}
		else
		{
			// Reads manifest attributes from the jar in the product root; this code treats the
			// value "ERROR" as an absent attribute.
			jarUtil.setJarFile(utilProductPaths.createRootPath("wavecrest.jar"));
			jarUtil.logProfile();
	
			// ie: cyfos-version: 1.0.0
			String version = jarUtil.getAttribute(shortName.toLowerCase() + "-version");
	
			if (version.equals("ERROR"))
			{
				// Default version to use.
				version = "X.X.X";
			}
	
			if (version.endsWith(".0") && version.length() > 5) //removes trailing .0
			{
				version = version.substring(0, version.length() - 2);
			}
	
			final String buildReleaseDate = jarUtil.getAttribute("release-date");
			final String revision = jarUtil.getAttribute("build-number");
	
			// setReleaseDate and setBuildNumber map "ERROR" to "Unknown" and "X".
			setReleaseDate(buildReleaseDate);
			setBuildNumber(revision);
			setVersion(version);
			setVersionShort("");
			setVersionLong("");
		}
	}

	/**
	 * Returns one XML element naming a fixed class and static field, indented by the given spaces;
	 * it does not depend on this instance's fields.
	 */
	public String toXmlScript(String spaces) {
		String xml = spaces + "<object class=\"wc.cf.server.cfsCfgMaster\" staticfield=\"v\"/>";
		return xml;
	}
	
	/**
	 * Always sets deployment to "Cloud", then rebuilds the product name, the title and the four
	 * full names from brand, trademark, separator, clientOrServer and versionShort. Run it after
	 * loadVersion and setClientOrServer, or the names carry stale values.
	 */
	public final void refreshNames() {
        setDeployment("Cloud");
        // With brand "B", separator " " and trademark "tm", the product name is "B(tm) Cloud" and
        // the title shows "tm" in a small superscript font; trademark "&reg;" gives "B(R) Cloud"
        // and "B&reg; Cloud".
        if (trademark.equals("")) {
            setProductName(getBrand() + subProductSeparator + getDeployment());
            setVersionTitle(getBrand() + subProductSeparator + getDeployment());
        } else if (trademark.toLowerCase().equals("tm")) {
            setProductName(getBrand() + "(" + trademark + ")" + subProductSeparator + getDeployment());
            setVersionTitle(getBrand() + "<FONT CLASS=TitleSmall><SUP>" + trademark + "</SUP></FONT>" + subProductSeparator + getDeployment());
        } else {
            setProductName(getBrand() + "(R)" + subProductSeparator + getDeployment());
            setVersionTitle(getBrand() + trademark + subProductSeparator + getDeployment());
        }

        // Continuing the example with clientOrServer "Server" and versionShort "v2.1.0": full
        // product name "B(tm) Cloud - Server" and full name "B(tm) Cloud - Server v2.1.0".
        setFullProductName((getProductName()) + " - " + getClientOrServer());
        setFullName(getFullProductName() + " " + getVersionShort());
        setDisplayName(getProductName() + " - " + getClientOrServer());
        setFull(getDisplayName() + " " + getVersionShort());
    }
	
	public void setClientOrServer(String clientOrServer) {
        this.clientOrServer = clientOrServer;
    }

    public void setFull(String full) {
        this.full = full;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setFullProductName(String fullProductName) {
        this.fullProductName = fullProductName;
    }

    public void setVersionTitle(String versionTitle) {
        this.versionTitle = versionTitle;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setProductIndex(int productIndex) {
        this.productIndex = productIndex;
    }

	public void setProductName(String productName) {
	    this.productName = productName;
	}
	
	public void setBrand(String brand) {
	    this.brand = brand;
	}
	
	/**
	 * Maps "ERROR" to "Unknown", then tries to read the raw argument as "MMM dd, yyyy HH:mm:ss" in
	 * English, take it as New York time and reformat it in the system zone. On a parse failure,
	 * for example with "none" or "ERROR", the error is logged, the stored text stays and
	 * releaseTime keeps its earlier value. Null throws at equals.
	 */
	public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate.equals("ERROR") ? "Unknown" : releaseDate;

        try {
            java.time.format.DateTimeFormatter dtf = DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH);
            releaseTime = ZonedDateTime.of(LocalDateTime.parse(releaseDate, dtf), ZoneId.of("America/New_York")).withZoneSameInstant(ZoneId.systemDefault());
            this.releaseDate = releaseTime.format(dtf);
        }
        catch (DateTimeParseException e) {
            loggingEvent.systemError("ERROR: Unable to convert \"" + releaseDate + "\" to date with \"MMM dd, yyyy HH:mm:ss\"." + e);
        }

	}
    
	public void setShortName(String shortName) {
        this.shortName = shortName;
    }
	public void setDeployment(String deployment) {
        this.deployment = deployment;
    }

    /**
     * Private, so only loadVersion sets the version.
     */
    private void setVersion(String version) {
        this.version = version;
    }
    /**
     * Rebuilds versionLong from the version plus the suffix instead of adding to its current text,
     * so after two calls only the last suffix remains.
     */
    public void appendVersionLong(String s) {
        this.versionLong = "Version " + getVersion() + s;
    }

    /**
     * Likewise rebuilds versionShort from "v", the version and the suffix.
     */
    public void appendVersionShort(String s) {
        this.versionShort = "v" + getVersion() + s;
    }

	public void setBuildNumber(String buildNumber) {
        // "ERROR" from a missing manifest attribute becomes "X".
        this.buildNumber = buildNumber.equals("ERROR") ? "X" : buildNumber;
    }
	public String getClientOrServer() {
        return clientOrServer;
    }
   
    public String getFull() {
        return full;
    }
    public String getFullName() {
        return fullName;
    }
    public String getFullProductName() {
        return fullProductName;
    }
    public String getVersionTitle() {
        return versionTitle;
    }
    public String getMiniVersion() {
        return StringUtils.collectTokens(getVersion(), ".");
    }
    public String getDisplayName() {
        return displayName;
    }
    public String getBrand() {
        return brand;
    }
    public int getProductIndex() {
        return productIndex;
    }

	public String getProductName() {
	    return productName;
    }
	
	public String getReleaseDate() {
	    return releaseDate;
	}

	public String getShortName() {
	    return shortName;
	}
	
    public String getSpecialVersionDescription() {
        return specialVersionDescription;
    }
    public String getDeployment() {
        return deployment;
    }

	public String getVersion() {
	    return version;
	}
	
    public String getVersionLong() {
        return versionLong;
    }

    public String getVersionShort() {
        return versionShort;
    }

	/**
	 * Uses productName and versionShort as last set, e.g. "B(tm) Cloud v2.1.0 b42".
	 */
	public String getBuildDescription() {
        return (productName + " " + versionShort + " b" + buildNumber);
    }

	public String getBuildNumberValue() {
	    return buildNumber;
	}
	
	public String getMajorVersion() {
		// example 2.0.0.333 results in returning "2"
		return StringUtils.getTokenAt(versionShort, ".", 1).substring(1);
	}

	public String getMinorVersion() {
		// example 2.0.0.333 results in returning "0"
		return StringUtils.getTokenAt(versionShort, ".", 2);
	}

	public String getMaintenanceVersion() {
		// example 2.0.0.333 results in returning "0"
		return StringUtils.getTokenAt(versionShort, ".", 3);
	}

	public String getPatchVersion() {
		// example 2.0.0.333 results in returning "333"
		return StringUtils.getTokenAt(versionShort, ".", 4);
	}

	/**
	 * The main product is index 7.
	 */
	public boolean isMainProduct() {
		return isProductSeven();
	}

	public boolean isProductSixOrThree() {
		return isProductSix() || isProductThree();
	}

	public boolean isProductTwoOrThree() {
		return isProductTwo() || isProductThree();
	}

	public boolean isProductTwo() {
		return productIndex == PRODUCT_INDEX_2;
	}

	public boolean isProductThree() {
		return productIndex == PRODUCT_INDEX_3;
	}

	public boolean isProductSeven() {
		return productIndex == PRODUCT_INDEX_7;
	}

	public boolean isProductFiveToEight() {
		return isProductFive() || isProductSix() ||
				isProductSeven() || isProductEight();
	}

	public boolean isProductFive() {
		return productIndex == PRODUCT_INDEX_5;
	}

	public boolean isProductSix() {
		return productIndex == PRODUCT_INDEX_6;
	}

	public boolean isProductEight() {
		return productIndex == PRODUCT_INDEX_8;
	}

	/**
	 * True when import jobs of this product run on the secondaries of an array (the remote job
	 * queue): the server edition.
	 */
	public boolean isRemoteProduct() {
		return isServerEdition();
	}

	/**
	 * True when the files that old product updates left in /tmp are removed before an update:
	 * on every system but Windows, which has no such folder.
	 */
	public boolean isCleanupEnabled() {
		return !PlatformUtil.isWindows();
	}

	public boolean isNotProductEight() {
		return !isProductEight();
	}

	/**
	 * True for indexes 2, 3, 5, 6, 7 and 8; the default 0 and index 4 give false.
	 */
	public boolean isAnyKnownProduct() {
		return isProductTwoOrThree() || isProductFiveToEight();
	}

	public static boolean isOlderVersion(String version, String toCheck)
	{
		return  toVersionCode(version) < toVersionCode(toCheck);
	}

	public static boolean isNewerVersion(String version, String toCheck)
	{
		return  toVersionCode(version) > toVersionCode(toCheck);
	}
	
	/**
	 * This routine is application dependent and must be 
	 * overriddent in the application.
	 */
	public abstract LicenseKey parseKey(String serialKey);

	public abstract String getProductCode();
	
    public abstract PollingTask getPollingTask();
	
	public abstract String getProductNameForPath();

    public abstract boolean isServerEdition();

    public abstract SettingsSource getSettingsSource();

    /**
     * Defaults a subclass may override: devices and relay on, bind address off.
     */
    public boolean supportsDevices() {
        return true;
    }

    public boolean supportsRelay() {
        return true;
    }

    public boolean isBindAddressEnabled() {
		return false;
	}

	/** The reader of this product's own log files; none unless the product has one. */
	public LogParser getLogParser(String path) {
		return null;
	}

	public boolean isCsa() {
		return false;
	}

	public boolean isCyfinVm() {
		return false;
	}

	/** Accepts a path that the product may use for its data; every path unless the product limits it. */
	public Predicate<String> getValidPathPredicate() {
		return getAcceptAllFilter();
	}

	/** Accepts a path that is safe to write to; every path unless the product limits it. */
	public Predicate<String> getSafePathPredicate() {
		return getAcceptAllFilter();
	}

	public boolean isLegacyMode()
	{
		return false;
	}
	
	public String getDefaultCookieAuthDomain() {
		return "my.portal.example";
	}

    /**
     * Fresh predicates that accept or reject every path; the path filters below fall back to them.
     */
    public Predicate<String> getAcceptAllFilter() {
        return (s)->true;
    }
    
    public Predicate<String> getDenyAllFilter() {
        return (s)->false;
    }
    
    /**
     * Turns a serial and key string into a license snapshot and hands it to the checker; parseKey
     * picks the subclass key type and decodeKey fills the fields the builder reads.
     */
    public void updateLicenseState(String serial, String keyString)
    {
        final LicenseKey key = parseKey(serial);
        key.decodeKey(serial, keyString);

        // An invalid key gives zero users and an expiry one day before now, so the snapshot reads
        // as expired; a valid key's user count must parse as an int, or Integer.parseInt throws
        // NumberFormatException. Module flags are on when the key enables them or the repository
        // holds the named component, and VPN is always on.
        LicenseInfo snapshot = LicenseInfo.newBuilder()
                .setNumberOfUsers(key.keyValid ? Integer.parseInt(key.currentKeyUsers) : 0)
                .setExpirationDate(Instant.ofEpochMilli(key.keyValid ? key.expiryValue : System.currentTimeMillis() - Duration.ofDays(1).toMillis()))
                .setEvaluation(key.evaluationKey)
                .setLiveChat(key.evaluationKey || "333".equals(serial) || "9333".equals(serial))
                .setApplianceKey(key.isApplianceSerial())
                .setOffice365Enabled(key.moduleEnabled || this.licenseRepository.hasComponent("O365"))
                .setMdefenderEnabled(key.moduleEnabled || this.licenseRepository.hasComponent("MDEFENDER"))
                .setPaloaltoEnabled(key.futureEnabled || this.licenseRepository.hasComponent("FIREWALL"))
                .setArraysEnabled(this.licenseRepository.hasComponent("VPN"))
                .setVpnEnabled(true)
                .build();

        // The blocked-serial check is passed as a supplier, not as a value computed now.
        this.licenseManager.configure(snapshot, ()->ExtendedInterface.getInstance().isSerialBlocked(serial));

    }

    /**
     * Asks the repository with the current detailed license info, and rebuilds state from the
     * given serial and key only on success, so a failed request leaves the old state.
     */
    public LicenseRequestResponse requestLicense(String request, String serial, String keyString, String filename)
    {
        final LicenseRequestResponse response = this.licenseRepository.requestLicense(request, filename, getCurrentLicenseInfo());

        if (response.isSuccess())
        {
            updateLicenseState(serial, keyString);
        }

        return response;
    }

    public Optional<License> findLicense(String request)
    {
        return this.licenseRepository.findLicense(request);
    }

    /**
     * Applies a default key for a fixed serial before either callback runs, so both callbacks see
     * state that is already updated; the serial callback runs first.
     */
    public void notifyLicenseCallbacks(Consumer<String> serialCallback, Consumer<String> keyCallback)
    {
        final String serialNumber = "123";
        final String keyString = this.parseKey(serialNumber).generateDefaultKey();
        updateLicenseState(serialNumber, keyString);
        serialCallback.accept(serialNumber);
        keyCallback.accept(keyString);
    }

    public LicenseInfo getLicenseSnapshot()
    {
        return this.licenseManager.getLicense();
    }

    /**
     * Runs a fresh check in the system zone on every call, so the license-based switches below
     * recheck each time.
     */
    public LicenseChecker.DetailedLicenseInfo getCurrentLicenseInfo()
    {
        return this.licenseManager.checkLicense(ZoneId.systemDefault());
    }

    public LicenseChecker.DetailedLicenseInfo getLicenseInfo(ZoneId timeZone)
    {
        return this.licenseManager.checkLicense(timeZone);
    }

    /**
     * Creates the folder and any missing parents, and an existing folder is accepted. A failure is
     * reported, not thrown, and the path text is returned anyway, so callers must not assume the
     * folder exists.
     */
    public String createDirectoryPath(Path directoryPath)
    {
        try
        {
            Files.createDirectories(directoryPath);
        }
        catch (IOException e)
        {
            ErrorReporter.getInstance().report("System", ErrorReporter.LogLevel.LEVEL_ERROR, String.format("ERROR: Unable to create directory %s. %s", directoryPath, e));
        }

        return directoryPath.toString();
    }

	// Centralize all the WavecrestConfiguration setters in one place - here.

	public WavecrestConfiguration buildConfiguration() {
		// Builds new server settings on each call: install, webapps and temp folders, key and
		// trust stores, product path name, ports, redirect and bind address.
		final String methodName = "getWavecrestConfiguration";
		final WavecrestConfiguration wcc = new WavecrestConfiguration();
		// Backslashes become forward slashes, so Windows install paths join like the others.
		final String jarInstallPath = utilProductPaths.installedDirectoryGet().replace("\\", "/");
        final CertificateSettings keyStore = new CertificateSettings();

		// Install Path and Webapps - Default Setup
		wcc.installPathSet(jarInstallPath);
		wcc.webappsPathSet(createDirectoryPath(Paths.get(jarInstallPath, "wc", "jetty", "webapps")));

		// Jetty needs a temporary directory; here we will clear it and create it.
		Path pathToDelete = Paths.get(jarInstallPath, "wc", "jetty", "tmp");
		// Empties the temp folder before creating it, so each call clears any files a running
		// server keeps there.
		FileHelper.emptyDirectory(pathToDelete.toString());
		wcc.tmpPathSet(createDirectoryPath(pathToDelete));


        // Key store and trust store share one PKCS12 file and password, read through the "BC"
        // provider.
        wcc.keystoreFilenameSet(keyStore.getJettyStorePath());
        wcc.keystorePasswordSet(new String(keyStore.getJettyStorePassword()));
        wcc.keystoreProviderSet("BC");
        wcc.keystoreTypeSet("PKCS12");
        wcc.truststoreFilenameSet(keyStore.getJettyStorePath());
        wcc.truststorePasswordSet(new String(keyStore.getJettyStorePassword()));
        wcc.truststoreProviderSet("BC");
        wcc.truststoreTypeSet("PKCS12");

		wcc.productShortSet(getProductNameForPath());

		// The "outbound" flag adds an HTTP listener and the "inbound" flag an HTTPS one, each with
		// the port getter shown; both, one or neither may be added.
		RelayPortConfig portConfig = getInterfaceConfiguration();

		if (portConfig.isOutbound()) {
			wcc.addPortConfiguration(WavecrestConfiguration.SERVICE_TYPE.HTTP, portConfig.getInboundPort());
		}
		if (portConfig.isInbound()) {
			wcc.addPortConfiguration(WavecrestConfiguration.SERVICE_TYPE.HTTPS, portConfig.getOutboundPort());
		}

		// HTTPS redirect goes to the outbound port when the config is enabled, and is 0 otherwise.
		wcc.forceHttpsRedirectSet(portConfig.isEnabled() ? portConfig.getOutboundPort() : 0);

		// Set only for products that enable a bind address; the value is whatever ServiceLocator
		// reports, possibly empty.
		if (isBindAddressEnabled()) {
			Optional<String> bindAddress = ServiceLocator.getReporterOverride();
			wcc.bindAddressSet(bindAddress);
		}

        // The following block of code empties the contents of wc/jetty/tmp upon shutdown.
        ServiceLocator.getShutdownHookRegistry().register(() -> {
            // Each call registers another hook, so several calls empty the temp folder several
            // times at shutdown.
            FileHelper.emptyDirectory(wcc.tmpPathGet());
        });

		return wcc;
	}

	/**
	 * This method creates a RelayPortConfig object that describes the current
	 * available relay configuration. This object is used to initialize the set of
	 * ports that the cyfin jetty instance listens on.
	 */
	public RelayPortConfig getInterfaceConfiguration() {

		final String methodName = "getInterfaceConfigurationData";

		try {
			// Opens a new key-value file handle per call; stored JSON under
			// KV_INTERFACE_CONFIGURATION wins when present and non-empty.
			KeyValueStore kvStore = new KeyValueFile(utilProductPaths.createDbPath("kvpairs.json"));
			String s = kvStore.get("KV_INTERFACE_CONFIGURATION");
            RelayPortConfig rpc;
			if (s != null && s.isEmpty() == false) {
                rpc = jsonMapper.fromJson(new JSONObject(s));
			}
			else
			{
                // On first use, builds a default config with the bind flag and port 9090 when a
                // bind address is enabled, else 7999, and writes it back so later calls read the
                // same config.
                rpc = RelayPortConfig.create(isBindAddressEnabled(), isBindAddressEnabled() ? 9090 : 7999);
                kvStore.put("KV_INTERFACE_CONFIGURATION", jsonMapper.toJson(rpc).toString());
			}

			return rpc;
		}
        catch (JSONException e) {
			if (AppLogger.getInstance().isErrorEnabled()) {
				AppLogger.getInstance().error(versionMasterTag, methodName,
						"Unable to properly parse json data");
			}
			// Bad JSON falls back to a default-constructed config that is not stored, so the
			// stored text stays and fails again on the next call.
			return new RelayPortConfig();
		}

	}

    /**
     * Returns new list plugin settings on every call: a local war under the plugin data folder,
     * the nativeListPluginV7 class by name and by instance, standard and regional download
     * locations, order 0, enabled.
     */
    public pluginCfgData getListPluginData()                                      // list plugin config
    {
        pluginCfgData pcData = new pluginCfgData();
        pcData.addListFileToClasspathSet("true");
        pcData.useOnlyPositiveSet("false");
        pcData.listFilenameSet(utilProductPaths.createPluginPath("data" + utilProductPaths.getFileSeparator() + "data.war"));
        pcData.pluginClassNameSet("wc.utils.list.nativeListPluginV7");
        pcData.pluginSet(new nativeListPluginV7());
        pcData.remoteUrlSet("https://downloads.vendor.example/release/wavelist/v10/standard/list.war");
        pcData.remoteFtpSet("/release/wavelist/v10/standard/");
        pcData.orderSet("0");
        pcData.disabledSet("false");
        pcData.useListCacheSet("false");
        pcData.embeddedUrlCheckingSet(true);
        pcData.asiaRemoteUrlSet("https://downloads.vendor.example/release/wavelist/v10/asia/list.war");
        return pcData;
    }

	// Product traits. Each is read from the system property "wc.product.<name>" (set from
	// additional.params at start), else it follows from the product folder and platform.

	private static boolean trait(String name, boolean defaultValue) {
		// Only the text "true", in any case, counts as true, and the default applies only when the
		// property is unset; so "yes" or "1" read as false, while wc.product.proxy unset makes
		// trait("proxy", true) true.
		return Boolean.parseBoolean(System.getProperty("wc.product." + name, Boolean.toString(defaultValue)));
	}

	/**
	 * Returns the property text unchanged, or the default when unset.
	 */
	private static String traitText(String name, String defaultValue) {
		return System.getProperty("wc.product." + name, defaultValue);
	}

	/**
	 * Properties are read at each call, so these switches follow later changes to system
	 * properties.
	 */
	public boolean isCloud() { return trait("cloud", false); }
	public boolean isCloudMode() { return isCloud(); }
	public boolean isCloudEnvironment() { return isCloud(); }
	public boolean isCloudEnabled() { return isCloud(); }
	public boolean isCloudManaged() { return isCloud(); }
	public boolean isHosted() { return trait("hosted", false); }
	public boolean isCloudProxy() { return isCloud() && hasProxy(); }
	/**
	 * The default follows isCloud, so with the property unset, storage stays in step with cloud
	 * mode.
	 */
	public boolean isCloudStorage() { return trait("cloudstorage", isCloud()); }
	public boolean requiresRemoteStorage() { return isCloudStorage(); }
	public boolean isHybridCloudEnabled() { return trait("hybridcloud", false); }

	/**
	 * Decided by the subclass's path name; hasProxy and the proxy-based switches below derive from
	 * it.
	 */
	public boolean isCyblock() { return "cyblock".equals(getProductNameForPath()); }
	public boolean isCbs() { return isCyblock(); }
	public boolean isCyBlockFamily() { return isCyblock(); }
	public boolean isCyBlockBranded() { return isCyblock(); }
	public boolean hasProxy() { return isCyblock(); }
	public boolean isProxy() { return hasProxy(); }
	/**
	 * The one "proxy" property acts by product: with path name "cyblock" it defaults on here,
	 * while for other paths isCyFinProxy reads it with default off.
	 */
	public boolean isProxyEnabled() { return hasProxy() && trait("proxy", true); }
	public boolean isProxyMode() { return isProxyEnabled(); }
	public boolean isBlockerProduct() { return hasProxy(); }
	public boolean isCyBlockProxy() { return isCyblock() && !isAppliance(); }
	public boolean isCyFinFamily() { return !isCyblock(); }
	/**
	 * For paths other than "cyblock", hasProxy is false, so every such product counts as a
	 * reporter.
	 */
	public boolean isCyFinReporter() { return isCyFinFamily() && !isProxyEnabled(); }
	public boolean isReporter() { return isCyFinReporter(); }
	public boolean isCyFinProxy() { return isCyFinFamily() && trait("proxy", false); }
	public boolean isDirectoryAgent() { return trait("directoryagent", false); }
	public boolean isCyBlockIsa() { return isCyblock() && trait("isa", false); }

	/**
	 * Lowercases os.name with a fixed locale, so the result does not depend on the default locale.
	 */
	public boolean isLinuxPlatform() { return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux"); }
	public boolean isLinuxServer() { return isLinuxPlatform() && !isAppliance(); }
	public boolean isAppliance() { return trait("appliance", false); }
	public boolean isApplianceAvailable() { return isAppliance(); }
	/** The import of groups and ids from an appliance: the current import when it is one, else one that is not set. */
	public gaiImportApplianceData applianceGet() {
		// Returns the current import when it is an appliance import; otherwise it returns a new
		// empty one that is not stored, so changes to it are lost.
		gaiImportTextfileData current = ImportTextfileManager.getInstance().getCurrentImport();
		return current instanceof gaiImportApplianceData ? (gaiImportApplianceData) current : new gaiImportApplianceData();
	}
	/**
	 * Hardware and virtual appliances split on the "vm" property, which isVirtualMachine also
	 * reads off appliances.
	 */
	public boolean isHardwareAppliance() { return isAppliance() && !isVirtualMachine(); }
	public boolean isVirtualMachine() { return trait("vm", false); }
	public boolean isVirtualAppliance() { return isAppliance() && isVirtualMachine(); }
	public boolean isCyBlockAppliance() { return isCyblock() && isAppliance(); }
	public boolean isSoftware() { return !isAppliance(); }
	public boolean isSoftwareMode() { return isSoftware(); }
	public boolean isSoftwareProduct() { return isSoftware(); }
	public boolean isExternalStorage() { return isAppliance() && trait("externalstorage", false); }
	public boolean isNetworkStorageEnabled() { return isAppliance() && trait("networkstorage", false); }
	public boolean isNetworkRestartRequired() { return isAppliance() && trait("networkrestart", false); }
	public boolean isDnsFromNetwork() { return isAppliance(); }
	public boolean usesDefaultPorts() { return !isAppliance(); }
	public boolean usesCustomDataPath() { return trait("customdatapath", false); }
	public boolean usesDatabase() { return trait("database", true); }
	/** Where the product keeps its data: the database folder unless wc.product.datapath names another. */
	public DataPaths getDataPaths() { return new DataPaths(traitText("datapath", utilProductPaths.getDbDirectory())); }

	/**
	 * Holds one data folder; getDefault returns this same object.
	 */
	public static final class DataPaths {
		private final String dataDirectory;

		DataPaths(String dataDirectory) { this.dataDirectory = dataDirectory; }

		/** The data path used when no other is chosen. */
		public DataPaths getDefault() { return this; }

		public String getDataDirectory() { return dataDirectory; }
	}
	public boolean usesUploadDir() { return isCloud(); }
	/**
	 * Packet reading needs a proxy and its own property; tap mode needs packet reading as well.
	 */
	public boolean isPacketReaderEnabled() { return hasProxy() && trait("packetreader", false); }
	public boolean isTapMode() { return isPacketReaderEnabled() && trait("tap", false); }

	public boolean isArrayPrimary() { return trait("arrayprimary", false); }
	public boolean isArrayMember() { return trait("arraymember", false); }
	/**
	 * Clustered when either array property is set; auto sync then defaults on.
	 */
	public boolean isClustered() { return isArrayPrimary() || isArrayMember(); }
	public boolean hasArrayLogfiles() { return isClustered(); }
	public boolean isAutoSyncEnabled() { return isClustered() && trait("autosync", true); }
	public boolean isSkipOnSecondary() { return isClustered(); }

	public boolean isMultiTenant() { return isCloud(); }
	public boolean isStandalone() { return !isCloud() && !isClustered(); }
	public boolean isLocalMode() { return !isCloud(); }
	public boolean isDefault() { return !isCloud() && !isAppliance(); }
	/**
	 * These license switches run a new license check on each call through getCurrentLicenseInfo.
	 */
	public boolean isReady() { return getCurrentLicenseInfo().isUsable(); }
	public boolean isEnabled() { return !isDisabled(); }
	public boolean isDisabled() { return getCurrentLicenseInfo().isBlocked(); }
	public boolean isLicenseExpired() { return getCurrentLicenseInfo().isExpired(); }
	public boolean isFeatureLocked() { return isLicenseExpired(); }
	public boolean isReportingEnabled() { return trait("reporting", true); }
	public boolean isLocalReportingEnabled() { return isReportingEnabled() && !isCloud(); }
	public boolean isIndexingDisabled() { return trait("indexingdisabled", false); }
	public boolean hasMetricServer() { return !isIndexingDisabled(); }
	public boolean isLoggingEnabled() { return trait("logging", true); }
	public boolean isLocalLogging() { return isLoggingEnabled() && !isCloud(); }
	public boolean isLogfileDisabled() { return !isLoggingEnabled(); }
	public boolean isSyslogOnly() { return trait("syslogonly", false); }
	public boolean isDirectImportBuffered() { return trait("bufferedimport", false); }
	public boolean isContentBlockingEnabled() { return hasProxy(); }
	public boolean isClientAuthEnabled() { return hasProxy(); }
	public boolean isBypassEnabled() { return hasProxy(); }
	public boolean isProtocolBlockingEnabled() { return hasProxy(); }
	public boolean isBlockProtocolsEnabled() { return isProtocolBlockingEnabled(); }
	public boolean isProtocolCaptureEnabled() { return isPacketReaderEnabled(); }
	public boolean isProtocolMonitorSupported() { return isProtocolCaptureEnabled(); }
	public ProductVersion getFeatureSet() { return this; }
	public boolean hasBlockingMessageFile() { return hasProxy(); }
	public boolean hasAuthentication() { return hasProxy(); }
	public boolean isGaiAvailable() { return !isCloud(); }
	public boolean hasImportStorage() { return !isCloud(); }
	public boolean isAuditEnabled() { return trait("audit", false); }
	public boolean isAutoUpdate() { return trait("autoupdate", false); }
	public boolean isResetRequired() { return trait("reset", false); }
	public boolean isCoreDisabled() { return trait("coredisabled", false); }
	public boolean isConfigurable() { return !isCloudManaged(); }
	public boolean isEmailLogin() { return isCloud(); }
	public boolean isStrictMode() { return trait("strict", false); }
	public boolean downloadPrimaryProtocol() { return trait("primaryprotocol", false); }
	public boolean canResolvePolicyNames() { return hasProxy(); }
	public boolean hasAdvancedFeatures() { return !getCurrentLicenseInfo().isEvaluation(); }
	public boolean hasCategoryResolution() { return trait("categoryresolution", true); }
	/**
	 * True only when wc.product.mode is exactly "none".
	 */
	public boolean isModeNone() { return "none".equals(traitText("mode", "")); }
	public boolean isEnabledFlag() { return isEnabled(); }
	public boolean isLogSplit() { return trait("logsplit", false); }
	public boolean isLoggerFeatureEnabled() { return isLoggingEnabled(); }
	public boolean isDelayedImport() { return trait("delayedimport", false); }
	public boolean isAutoSearchEnabled() { return trait("autosearch", true); }
	public boolean isCheckDisabled() { return trait("checkdisabled", false); }
	public boolean isCleanupSkipped() { return trait("skipcleanup", false); }
	public boolean isLogfileUpdateEnabled() { return trait("logfileupdate", true); }
	public boolean isMultiCustomer() { return isMultiTenant(); }
	public boolean isSecondaryBox() { return isArrayMember(); }
	public boolean isSyncEnabled() { return isAutoSyncEnabled(); }
	public boolean isLogFileMode() { return !hasProxy(); }
	/**
	 * False while the checker holds no snapshot; the getter is called twice, once for the null
	 * test.
	 */
	public boolean isVpnEnabled() { return getLicenseSnapshot() != null && getLicenseSnapshot().isVpnEnabled(); }
	public boolean isRemoteEnabled() { return trait("remote", false); }
	public boolean isManaged() { return trait("managed", false); }

	/**
	 * Aliases that forward to the accessors above; name values reflect the last loadVersion,
	 * refreshNames or setter call.
	 */
	public String getTitle() { return getVersionTitle(); }
	public String getProductTitle() { return getFullProductName(); }
	public String productTitle() { return getFullProductName(); }
	public String displayName() { return getDisplayName(); }
	public String productName() { return getProductName(); }
	public String productVersion() { return getVersion(); }
	public String getProductVersion() { return getVersion(); }
	public String versionGet() { return getVersion(); }
	public String getManualVersion() { return getVersion(); }
	public String nameGet() { return getFullName(); }
	public String productEdition() { return getDeployment(); }
	public String getEditionName() { return getDeployment(); }
	public String getSubProductName() { return getDeployment(); }
	public String getProductLine() { return getDeployment(); }
	public String getCompanyName() { return getBrand(); }
	public String getVendorName() { return getBrand(); }
	public String getMainProductName() { return getBrand(); }
	public String getBaseProductName() { return getBrand() + subProductSeparator + getDeployment(); }
	public String getSystemName() { return getClientOrServer(); }
	public String getServerName() { return getFullProductName(); }
	public String getServerLabel() { return getFull(); }
	public String getServiceName() { return getShortName(); }
	public String getProductType() { return getProductNameForPath(); }
	public String getCreateBuffer() { return getFullName(); }
	public String getBuildNumber() { return buildNumber; }
	/**
	 * Null instead of empty when no special description is set.
	 */
	public String getVersionSuffix() { return specialVersionDescription.isEmpty() ? null : specialVersionDescription; }
	/**
	 * An explicit wc.product.vmname wins; otherwise a VM gets shortName + "-vm" and anything else
	 * "".
	 */
	public String getVmName() { return traitText("vmname", isVirtualMachine() ? getShortName() + "-vm" : ""); }
	public String getProxyName() { return getBrand(); }
	public String getProxyLabel() { return getDeployment(); }
	public String getCategoryBuild() { return traitText("categorybuild", "0"); }
	/**
	 * Gives e.g. "help/<path name>/" when the jar separator is "/".
	 */
	public String createBuffer() { return "help" + utilProductPaths.getJarFileSeparator() + getProductNameForPath() + utilProductPaths.getJarFileSeparator(); }
	public String helpFileGet() { return "index.html"; }

	/**
	 * Off appliances every path is allowed and none is restricted. On an appliance a path is
	 * restricted unless its text starts with "/mnt/" or the install folder; the test is by prefix,
	 * so "/mnt" without the slash is restricted. allowedPathFilter is the negation.
	 */
	public Predicate<String> allowedPathFilter() { return isAppliance() ? restrictedPathFilter().negate() : getAcceptAllFilter(); }
	public Predicate<String> restrictedPathFilter() { return isAppliance() ? (p -> !p.startsWith("/mnt/") && !p.startsWith(utilProductPaths.installedDirectoryGet())) : getDenyAllFilter(); }
	public Predicate<String> getPathFilter() { return restrictedPathFilter(); }
	/**
	 * Valid means non-null, not blank and not restricted: on an appliance "/mnt/data" passes and
	 * "/etc/x" fails.
	 */
	public Predicate<String> getPathValidator() { return p -> p != null && !p.trim().isEmpty() && !restrictedPathFilter().test(p); }

	/**
	 * Aliases for the license and setup calls above; each forwards and adds nothing.
	 */
	public LicenseChecker.DetailedLicenseInfo getLicenseInfo() { return getCurrentLicenseInfo(); }
	public LicenseChecker.DetailedLicenseInfo currentLicenseGet() { return getCurrentLicenseInfo(); }
	public LicenseChecker.DetailedLicenseInfo archivePath() { return getCurrentLicenseInfo(); }
	public Optional<License> getLicense(String request) { return findLicense(request); }
	public LicenseInfo licenseInfo() { return getLicenseSnapshot(); }
	public void licenseKeySet(String serial, String keyString) { updateLicenseState(serial, keyString); }
	public pluginCfgData defaultPluginGet() { return getListPluginData(); }
	public PollingTask createSyncTask() { return getPollingTask(); }
	public WavecrestConfiguration getServerConfiguration() { return buildConfiguration(); }

}
