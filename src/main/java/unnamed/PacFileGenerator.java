/*
 * Produces proxy auto-config text by filling a template with three values, in this order: the
 * proxy list, the quoted list of special domains, and a true/false flag. The template is read from
 * the product's "db" folder on every call if that file exists, and from the bundled resource
 * otherwise, so an edited file takes effect without a restart. Both public overloads end in the
 * four-argument generatePac.
 */
package unnamed;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import wc.utils.utilProductPaths;
import wc.utils.utilProperties;

/**
 * The Class PacFileGenerator.
 */
public class PacFileGenerator {

    /**
     * Generate a PAC file given a single proxy.
     *
     * @param proxy A proxy host:port
     * @return The PAC as text
     * @throws IOException Failed to generate correctly
     */
    public static String generatePacForProxy(String proxy) throws IOException {
        // One proxy, no domains, and both flags true. "h:8080" gives the proxy string "PROXY
        // h:8080; DIRECT".
        return generatePac(new ArrayList<String>() {
            {
                add(proxy);
            }
        }, Collections.EMPTY_LIST, true, true);
    }

    /**
     * Generate a PAC file.
     *
     * @param data Collection of data used to make the filter.
     * @return The PAC in text.
     * @throws IOException Failed to generate.
     */
    public static String generatePac(ValueCollection data) throws IOException {
        // isReadOnly becomes useCustomerPac and isWritable becomes allowDirectSites.
        return generatePac(data.getOrderedValues(), data.getUniqueValues(), data.isReadOnly(), data.isWritable());
    }

    /**
     * Generate a proxy PAC file. The template is read from the "db" folder of
     * the product files if present, else from the bundled resource.
     *
     * @param orderedProxies   Ordered list of proxies to generate into the PAC
     * @param specialDomains   List of domains quoted into the PAC template
     * @param useCustomerPac   Flag written into the PAC template as true/false
     * @param allowDirectSites Should return DIRECT if proxies fail.
     * @return The PAC contents
     * @throws IOException Failed to generate correctly
     */
    public static String generatePac(Collection<String> orderedProxies, Collection<String> specialDomains, boolean useCustomerPac, boolean allowDirectSites) throws IOException {
        final Path myfilesPacFilepath = Paths.get(utilProductPaths.createMyFilesPath("db" + utilProductPaths.getFileSeparator() + "proxy.pac"));

        final String myfilesPac;
        if (Files.exists(myfilesPacFilepath)) {
            myfilesPac = new String(Files.readAllBytes(myfilesPacFilepath), Charsets.UTF_8);
        } else {
            // Guava's Resources.getResource throws IllegalArgumentException if the resource is not
            // on the classpath.
            final URL proxyPacUrl = Resources.getResource(PAC_RESOURCE_PATH);
            myfilesPac = Resources.toString(proxyPacUrl, Charsets.UTF_8);
        }

        StringBuilder proxiesSb = new StringBuilder(64);
        // Each proxy adds "PROXY host;". Proxies a and b without DIRECT give "PROXY a;PROXY b;"
        // before trimming.
        orderedProxies.stream().forEach((hostname) -> {
            proxiesSb.append("PROXY ").append(hostname).append(";");
        });
        if (allowDirectSites) {
            // A space goes in only when proxies came first, so DIRECT alone yields "DIRECT;".
            proxiesSb.append(proxiesSb.length() > 0 ? " " : "").append("DIRECT;");
        }
        if (proxiesSb.length() > 0) {
            // Drops the final ";", giving "PROXY a;PROXY b". With no proxies and no DIRECT, the
            // string stays empty.
            proxiesSb.setLength(proxiesSb.length() - 1);
        }

        StringBuilder directSitesSb = new StringBuilder(64);
        specialDomains.stream().forEach((value) -> {
            // Double quotes are removed from each domain so it cannot break out of its quotes.
            // ["a.com","b.org"] becomes "a.com","b.org" once the trailing comma is cut.
            directSitesSb.append("\"").append(value.replace("\"", "")).append("\",");
        });
        if (directSitesSb.length() > 0) {
            directSitesSb.setLength(directSitesSb.length() - 1);
        }
        return utilProperties.format(myfilesPac, new Object[]{proxiesSb.toString(), directSitesSb.toString(), useCustomerPac ? "true" : "false"});
    }

    /**
     * The current path used to retrieve the PAC file template
     */
    private static final String PAC_RESOURCE_PATH = "wc/config/adapter/cloud/queries/customer/pac/proxy.pac";
}
