/*
 * Builds the product's display names from the propsVersion properties and reports build details
 * from the jar manifest. The constructor must set the brand before loadVersion, and load the
 * version before composing the full names, because getVersionShort feeds those names. main is a
 * command-line tool that prints one manifest value chosen by its first argument. getName builds a
 * simpler name statically, without the version and without the parenthesized symbol form the
 * constructor uses.
 */
package wc.cyblock.server;

import java.util.Date;
import java.util.Locale;

import unnamed.LocaleDateFormat;
import unnamed.StringUtils;
import unnamed.JarUtil;
import unnamed.ProductVersion;

import wc.utils.utilProperties;

/**
 * <p>
 * Title: cbsVersion.java</p>
 * <p>
 * Description: Where the version of this product is stored</p>
 *
 */
public abstract class cbsVersion extends ProductVersion {

    private static final String PRODUCT_NAME_FOR_PATH = "cyblock";

    /**
     * The trademark symbol from the propsVersion properties.
     */
    private String copyrightSymbol;

    /**
     * Reads the manifest from build/classes/META-INF relative to the working directory.
     */
    public static void main(String[] args) {
        JarUtil jarUtil = new JarUtil();
        jarUtil.setMetaFile("build/classes/META-INF/MANIFEST.MF");
        String version = jarUtil.getAttribute("cyblock-version");
        String build = jarUtil.getAttribute("build-number");
        String relDate = jarUtil.getAttribute("release-date");

        // remove the trailing ".0" of longer versions
        if (version.endsWith(".0") && (version.length() > 5)) {
            version = version.substring(0, version.length() - 2);
        }

        // No argument prints the shortened version with a product prefix. An unrecognized argument
        // prints the same version without the prefix.
        if (args.length == 0) {
            System.out.println("CyBlock v" + StringUtils.collectTokens(version, "."));
        } else if (args[0].equalsIgnoreCase("get_release_date")) {
            try {
                // Prints epoch milliseconds; a date that fails to parse prints nothing, and the
                // exception is swallowed.
                LocaleDateFormat sdf = new LocaleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH);
                Date date = sdf.parse(relDate);
                System.out.println(date.getTime());
            } catch (Exception exc) {
            }
        } else if (args[0].equalsIgnoreCase("get_version_long")) {
            System.out.println(version);
        } else if (args[0].equalsIgnoreCase("get_version")) {
            System.out.println(StringUtils.collectTokens(version, "."));
        } else if (args[0].equalsIgnoreCase("short")) {
            System.out.println(StringUtils.collectTokens(version, "."));
        } else if (args[0].equalsIgnoreCase("build_number")) {
            System.out.println(build);
        } else {
            System.out.println(StringUtils.collectTokens(version, "."));
        }
    }

    public cbsVersion() {
        utilProperties props = new utilProperties("propsVersion");

        setBrand(props.getString("product", "Brightharbor"));
        setDeployment(props.getString("subProduct", "Reporter"));
        // A space separates brand and deployment only when the deployment is non-empty, so an
        // empty subProduct leaves no trailing space.
        subProductSeparator = "";
        if (!getDeployment().equals("")) {
            subProductSeparator = " ";
        }
        setSpecialVersionDescription(props.getString("specialVersionDescription", ""));
        // Needs the brand set just above; getVersionShort used further down depends on what this
        // loads.
        loadVersion(getBrand());
        setShortName(props.getString("shortName", "cfs"));
        setClientOrServer(props.getString("description", "Logfile Server"));

        copyrightSymbol = props.getString("copyrightSymbol", "tm");
        // With brand "Brand" and deployment "Sub", an empty symbol gives "Brand Sub". A symbol
        // equal to "tm" in any case gives "Brand(tm) Sub" as written, plus an HTML superscript in
        // the title. Any other symbol gives "Brand(R) Sub" in the name, while the title appends
        // the raw symbol.
        if (copyrightSymbol.equals("")) {
            setProductName(getBrand() + subProductSeparator + getDeployment());
            setVersionTitle(getBrand() + subProductSeparator + getDeployment());
        } else if (copyrightSymbol.toLowerCase().equals("tm")) {
            setProductName(getBrand() + "(" + copyrightSymbol + ")" + subProductSeparator + getDeployment());
            setVersionTitle(getBrand() + "<FONT CLASS=TitleSmall><SUP>" + copyrightSymbol + "</SUP></FONT>" + subProductSeparator + getDeployment());
        } else {
            setProductName(getBrand() + "(R)" + subProductSeparator + getDeployment());
            setVersionTitle(getBrand() + copyrightSymbol + subProductSeparator + getDeployment());
        }
        props.close();

        // Continuing the example, description "Logfile Server" gives "Brand(tm) Sub - Logfile
        // Server", and the full name appends the short version to that.
        setFullProductName(getProductName() + " - " + getClientOrServer());
        setFullName(getFullProductName() + " " + getVersionShort());
        setDisplayName(getProductName() + " - " + getClientOrServer());
        setFull(getDisplayName() + " " + getVersionShort());
    }

    /**
     * Reads the properties afresh on each call and appends the symbol straight after the product
     * with no parentheses. For example, product "Brand", subProduct "Sub" and the other defaults
     * give "Brandtm Sub - Logfile Server".
     */
    public static String getName() {
        utilProperties props = new utilProperties("propsVersion");

        String versionText = "";
        String titleText = "";
        String symbolText = "";
        String descriptionText = "";
        StringBuffer buf = new StringBuffer();

        String productName = props.getString("product", "Brightharbor");
        String subProduct = props.getString("subProduct", "Reporter");
        String copyrightSymbol = props.getString("copyrightSymbol", "tm");
        String clientOrServer = props.getString("description", "Logfile Server");

        buf.append(productName);
        buf.append(copyrightSymbol);
        if (!subProduct.equals("")) {
            buf.append(" ");
        }
        buf.append(subProduct);
        buf.append(" - ");
        buf.append(clientOrServer);

        props.close();

        return (buf.toString());
    }

    /**
     * Returns true whatever database name and path are passed; isListUpdateRequired below does the
     * same.
     */
    public boolean isWebPolicySupportRequired(String dbNameAndPath) {
        return (true);
    }

    public boolean isListUpdateRequired(String dbNameAndPath) {
        return (true);
    }

    @Override
    public String getProductNameForPath() {
        return (PRODUCT_NAME_FOR_PATH);
    }

    @Override
    public String getDefaultCookieAuthDomain() {
        return "my.cyblock";
    }
}
