/*
 * Builds the product's display names from the "propsVersion" properties, with a built-in default
 * for each key, and chooses how the trademark or registered mark is shown. The constructor sets
 * brand and deployment first because every later name is concatenated from them. It loads the
 * version before deriving the composite names that append the short version. getName rebuilds a
 * similar name statically without an instance, and main prints version facts from a build manifest
 * for command-line use.
 */
package wc.cf.server;

import java.util.Date;
import java.util.Locale;

import unnamed.LocaleDateFormat;
import unnamed.StringUtils;
import unnamed.JarUtil;
import unnamed.ProductVersion;

import wc.utils.utilProperties;

public abstract class cfsVersion extends ProductVersion {

    private static final String PRODUCT_NAME_FOR_PATH = "cf";

    public cfsVersion() {
        utilProperties properties = new utilProperties("propsVersion");

        this.setBrand(properties.getString("product", "Examplecorp"));
        this.setDeployment(properties.getString("subProduct", "Reporter"));

        // The separator is a space only when the deployment is non-empty, so an empty deployment
        // leaves the brand without a trailing space.
        subProductSeparator = "";

        if (!this.getDeployment().equals("")) {
            subProductSeparator = " ";
        }

        this.setShortName(properties.getString("shortName", "cfs"));
        this.setClientOrServer(properties.getString("description", "Logfile Server"));

        // An empty symbol omits the mark. "tm" in any case gives "(tm)" in the plain name and a
        // superscript in the HTML title, while any other value gives "(R)" in the plain name but
        // the raw value in the title.
        String copyright_symbol = properties.getString("copyrightSymbol", "tm");
        if (copyright_symbol.equals("")) {
            this.setProductName(this.getBrand() + subProductSeparator + this.getDeployment());
            this.setVersionTitle(this.getBrand() + subProductSeparator + this.getDeployment());
        } else {

            if (copyright_symbol.toLowerCase().equals("tm")) {
                this.setProductName(this.getBrand() + "(" + copyright_symbol + ")" + subProductSeparator + this.getDeployment());
                this.setVersionTitle(this.getBrand() + "<FONT CLASS=TitleSmall><SUP>" + copyright_symbol + "</SUP></FONT>" + subProductSeparator + this.getDeployment());
            } else {
                this.setProductName(this.getBrand() + "(R)" + subProductSeparator + this.getDeployment());
                this.setVersionTitle(this.getBrand() + copyright_symbol + subProductSeparator + this.getDeployment());
            }

        }

        this.setSpecialVersionDescription(properties.getString("specialVersionDescription", ""));
        // Runs after the brand is set and before the lines below read getVersionShort.
        this.loadVersion(this.getBrand());

        properties.close();

        // With brand B and the defaults this gives "B(tm) Reporter - Logfile Server", and the full
        // name then appends the short version.
        this.setFullProductName(this.getProductName() + " - " + this.getClientOrServer());
        this.setFullName(this.getFullProductName() + " " + this.getVersionShort());
        this.setDisplayName(this.getProductName() + " - " + this.getClientOrServer());
        this.setFull(this.getDisplayName() + " " + this.getVersionShort());
    }

    /**
     * return a full product name
     *
     * @return a full product name
     */
    public static String getName() {

        // read the properties
        utilProperties properties = new utilProperties("propsVersion");

        // build name from components
        StringBuffer sbName = new StringBuffer();

        String product = properties.getString("product", "Examplecorp");
        String subProduct = properties.getString("subProduct", "Reporter");
        String copyrightSymbol = properties.getString("copyrightSymbol", "tm");
        String description = properties.getString("description", "Logfile Server");

        // build the product name and append it
        sbName.append(product);
        // The symbol is appended raw, without parentheses, so "tm" yields "Btm Reporter - Logfile
        // Server", which differs from the instance's product name.
        sbName.append(copyrightSymbol);

        if (!subProduct.equals("")) {
            sbName.append(" ");
        }

        sbName.append(subProduct);
        sbName.append(" - ");
        sbName.append(description);

        // close the properties
        properties.close();

        // return the name
        return (sbName.toString());
    }

    /**
     * A way users can query the version.
     *
     * @param args Arguments are: none (short version), get_release_date,
     * get_version_long, get_version, short, build_number.
     *
     */
    public static void main(String[] args) {
        JarUtil jarUtil = new JarUtil();
        // The manifest path is relative, so it resolves against the working directory.
        jarUtil.setMetaFile("build/classes/META-INF/MANIFEST.MF");

        String version = jarUtil.getAttribute("cyfin-version");
        String buildNumber = jarUtil.getAttribute("build-number");
        String releasedDate = jarUtil.getAttribute("release-date");

        if (version.endsWith(".0") && version.length() > 5) {
            version = version.substring(0, version.length() - 2);
        }

        if (args.length == 0) {
            // With no arguments the collectTokens form of the version is printed after a fixed
            // product prefix.
            System.out.println("Cyfin v" + StringUtils.collectTokens(version, "."));
        } else if (args[0].equalsIgnoreCase("get_release_date")) {
            try {
                // Prints the release date as epoch milliseconds; a parse failure is swallowed and
                // nothing is printed.
                Date releaseDate = new LocaleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH).parse(releasedDate);
                System.out.println(releaseDate.getTime());
            } catch (Exception e) {
            }
        } else if (args[0].equalsIgnoreCase("get_version_long")) {
            System.out.println(version);
        } else if (args[0].equalsIgnoreCase("get_version")) {
            // get_version, short and any unrecognised argument all print the same collectTokens
            // form; only get_version_long prints the version as read.
            System.out.println(StringUtils.collectTokens(version, "."));
        } else if (args[0].equalsIgnoreCase("short")) {
            System.out.println(StringUtils.collectTokens(version, "."));
        } else if (args[0].equalsIgnoreCase("build_number")) {
            System.out.println(buildNumber);
        } else {
            System.out.println(StringUtils.collectTokens(version, "."));
        }
    }

    @Override
    public String getProductNameForPath() {
        // A fixed path name that does not follow the configured brand.
        return PRODUCT_NAME_FOR_PATH;
    }
}
