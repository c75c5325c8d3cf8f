/*
 * Reads Active Directory over LDAP through JNDI and turns the entries it finds into plain string
 * maps, lists and group paths. openContext builds and binds a fresh LdapContext for one
 * configuration. searchDirectory runs one search on it, page by page when the configuration asks
 * for paging, turns each entry into a map from attribute ID to its string values and hands that
 * map to a ResultConsumer. The public lookups choose a scope, attributes, base and filter, then
 * read back what their consumer gathered. Group hierarchies are built as a child-to-parent map
 * that buildGroupPath walks. Under proxy authentication, NetBIOS domain names are cached per
 * naming context in shared static state.
 */
package unnamed;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.net.ssl.SSLContext;

import wc.cf.server.cfsCfgMaster;
import wc.utils.ad.adConfigurationData;
import wc.utils.ad.adManager;
import wc.utils.logging.logging;

/**
 * Has only static methods. The one piece of state shared between calls is the NetBIOS name cache,
 * so calls for different configurations read and overwrite each other's cached names.
 */
public final class AdDirectoryLookup {

    /**
     * Component tag passed as the first argument of every logging call in this class.
     */
    private static final String logComponent = "adDirectoryLookup";
    /**
     * Maps a naming context string to its NetBIOS domain name. cacheNetBiosName fills it while
     * searchDirectory runs, and getCachedNetBiosName reads it for the synthetic domainName
     * attribute. No code here ever removes entries.
     */
    private static HashMap<String, String> netBiosNameCache = new HashMap<>();

    /**
     * Returns null without connecting when a setting is missing or the password is empty, and also
     * when binding fails for a reason other than the authentication retry. The only exception
     * thrown is an AuthenticationException from the simple-bind retry. A first failed bind with
     * DIGEST-MD5 is caught and retried, but a failed bind with any other method just yields null.
     */
    private static LdapContext openContext(adConfigurationData data) throws AuthenticationException {
        String method = "open";
        Hashtable<String, String> env = new Hashtable<String, String>();
        LdapContext ctx = null;

        // Initialize data
        String server = data.serverNameGet();
        String port = "" + data.portGet();
        String auth = data.authenticationMethodGet();
        String login = data.loginGet();
        String password = data.passwordGet();
        // The timeout is checked for null here and read again from the adManager singleton when it
        // goes into the environment.
        String timeOut = adManager.getInstance().timeoutGet();
        // The DIGEST-MD5 default is written back into the configuration object, so later calls
        // with the same data start from it instead of from null.
        if (auth == null || auth.equalsIgnoreCase("null")) {    // Handle null values
            data.authenticationMethodSet("DIGEST-MD5");
            auth = data.authenticationMethodGet();
        }

        // Log in Information
        if ((server == null)
                || (port == null)
                || (auth == null)
                || (login == null)
                || (password == null)
                || ("".equals(password))
                || (timeOut == null)
                ) {
            return null;
        }

        // Prepare Hashtable to set up context for searching
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap" + (data.secureConnectionGet() ? "s" : "") + "://" + server + ":" + data.portGet());
        // This is the JNDI LDAP provider's connect timeout, whose value the provider reads as
        // milliseconds.
        env.put("com.sun.jndi.ldap.connect.timeout", adManager.getInstance().timeoutGet());
        // Referrals returned by the server are chased automatically instead of surfacing as
        // referral exceptions.
        env.put(Context.REFERRAL, "follow");
        env.put(Context.SECURITY_AUTHENTICATION, auth);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put(LdapContext.BATCHSIZE, "0");

        if (logging.getInstance().pdebugReady()) {
            // Mask the password before the environment is logged
            Hashtable<String, String> loggedEnv = new Hashtable<String, String>(env);
            loggedEnv.put(Context.SECURITY_CREDENTIALS, "****");
            logging.getInstance().pdebug(logComponent, method, "Connecting to LDAP with env: " + loggedEnv);
        }

        // Set up Simple and SASL Authentication
        if (!auth.equals("DIGEST-MD5")) {       // Set up principal based on auth type.
            // Simple and other non-DIGEST methods bind with the whole login string as the
            // principal.
            env.put(Context.SECURITY_PRINCIPAL, login);
        } else {
            // For DIGEST-MD5 the principal is the part of the login after the backslash
            String domain = null;
            // For login "CORP\jdoe" the backslash is at index 4, so the principal becomes "jdoe".
            // A login with no backslash, or one that ends in a backslash, leaves the principal
            // unset.
            int n = login.indexOf("\\");
            if (n != -1) {
                if (n < login.length() - 1) {
                    domain = login.substring(n + 1);
                }
            }
            if (domain != null) {
                env.put(Context.SECURITY_PRINCIPAL, domain);
            }
        }

        // Set up TLS authentication
        if (data.secureConnectionGet()) {
            try {
                // The provider creates sockets through the named factory class. The
                // SSLSocketFactory it should use is registered just below and must be in place
                // before InitialLdapContext is built.
                env.put("java.naming.ldap.factory.socket", ThreadSocketFactory.class.getName());

                SSLContext sc = SSLContext.getInstance("TLS");
                // Passing nulls makes SSLContext use the default key managers, trust managers and
                // random source.
                sc.init(null, null, null);

                // Hand the socket factory to the factory class named in the environment for this thread
                ThreadSocketFactory.setThreadFactory(sc.getSocketFactory());
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                // On failure the error is logged and the bind is still attempted with the socket
                // factory class name in the environment.
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(logComponent, method, "ERROR: Unable to initialize the TLS context. " + e);
                    logging.getInstance().perrStackTrace(logComponent, method, e);
                }
            }
        }

        try {
            // Create initial context
            ctx = new InitialLdapContext(env, null);

        } catch (NamingException | IllegalStateException e) {
            // Every NamingException, including an authentication failure, lands here. Only
            // DIGEST-MD5 gets a second attempt; for other methods ctx stays null.
            ctx = null;
            if (auth.equals("DIGEST-MD5")) {
                // Retry once with simple authentication and the full login as principal
                env.remove(Context.SECURITY_AUTHENTICATION);
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                env.remove(Context.SECURITY_PRINCIPAL);
                env.put(Context.SECURITY_PRINCIPAL, login);
                try {
                    ctx = new InitialLdapContext(env, null);
                    // The configuration is switched to simple after a successful retry, so later
                    // openContext calls on the same data bind simply at once.
                    data.authenticationMethodSet("simple");
                } catch (AuthenticationException e1) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perrStackTrace(logComponent, method, e1);
                    }
                    // This is the only path on which an AuthenticationException leaves
                    // openContext. testConnection turns it into code 1, while searchDirectory and
                    // countUsersInContext ignore it.
                    throw e1;
                } catch (NamingException | IllegalStateException e1) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perrStackTrace(logComponent, method, e1);
                    }
                    ctx = null;
                }

            }

        } finally {
            if (data.secureConnectionGet()) {
                // The registered factory is cleared after both attempts, whether they succeeded or
                // threw, so it does not carry over to later binds on this thread.
                ThreadSocketFactory.clearThreadFactory();
            }
        }

        return ctx;
    }

    /**
     * Returns how many entries the server returned across all pages. This includes entries whose
     * conversion or consumer call threw, and it is 0 when no context could be opened. The consumer
     * is called synchronously, once per entry, on the calling thread. A fresh context is opened
     * for each call and closed after the last page.
     */
    public static int searchDirectory(adConfigurationData data, int scope, String[] query, String namingContext, String filter, ResultConsumer consumer) {
        String method = "search";
        int resultCount = 0;

        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(logComponent, "search", "BEGIN...Open connection to alias(" + data.aliasGet() + ")");
        }

        LdapContext ctx = null;
        try {
            // An authentication failure is ignored here and handled like any other failed
            // connection: ctx stays null and nothing is searched.
            ctx = openContext(data);
        } catch (AuthenticationException e) {
        }
        if (ctx != null) {
            try {
                if (logging.getInstance().pmedReady()) {
                    logging.getInstance().pmed(logComponent, "search", "Preprocessing...");
                }
                Control[] cons = null;
                byte[] cookie = null;
                // Each page asks for 500 entries. The true flag marks the paging control as
                // critical.
                int size = 500;
                if (data.usePagedResultsGet()) {
                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(logComponent, "search", "Using Paged Results");
                    }
                    cons = new Control[]{new PagedResultsControl(size, true)};
                    ctx.setRequestControls(cons);
                } else {
                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(logComponent, "search", "NOT Using Paged Results");
                    }
                }

                SearchControls ctls = new SearchControls();
                ctls.setSearchScope(scope);
                // The query array lists the attributes the server should return; getFieldList
                // passes {"*"} to ask for all user attributes.
                ctls.setReturningAttributes(query);      // Specify the attributes to bring back
                if (logging.getInstance().pmedReady()) {
                    logging.getInstance().pmed(logComponent, "search", "Preprocessing...Done!");
                }

                // The page number is used only in log messages.
                int page = 0;
                do {
                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(logComponent, "search", "Searching...");
                    }

                    // The same search is issued again for every page. Which page comes back is
                    // chosen by the cookie in the request control set at the end of the previous
                    // pass.
                    NamingEnumeration<SearchResult> answer = ctx.search(namingContext, filter, ctls);
                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(logComponent, "search", "Searching...Done!");
                    }

                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(logComponent, "search", "Processing page(" + page + ")...");
                    }

                    int pageCount = 0;
                    try {
                        while (answer.hasMore()) {
                            // Both counters rise before the entry is read or converted, so entries
                            // that later fail conversion are still counted.
                            pageCount++;
                            resultCount++;
                            SearchResult result = answer.next();
                            Attributes a = result.getAttributes();

                            // Under proxy authentication, with a real naming context, the NetBIOS
                            // lookup runs again for every entry, and each run opens its own
                            // connection. An exception from it leaves this inner try and ends the
                            // current page through the outer catch.
                            if (cfsCfgMaster.usesProxyAuth() && !namingContext.isEmpty() && !namingContext.equals("EMPTY")) {
                                cacheNetBiosName(data, namingContext);
                            }

                            try {
                                // Each attribute ID maps to all of its values. Every value is cast
                                // to String, so an attribute that comes back in another form
                                // throws here, and the entry is skipped after the error is logged.
                                Map<String, List<String>> r = new HashMap<>();
                                for (NamingEnumeration<? extends Attribute> ae = a.getAll(); ae.hasMore();) {
                                    Attribute thisAttribute = ae.next();
                                    List<String> list = new ArrayList<>();

                                    for (NamingEnumeration<?> ae2 = thisAttribute.getAll(); ae2.hasMore();) {
                                        list.add((String) ae2.next());
                                        if (logging.getInstance().pmedReady()) {
                                            logging.getInstance().pmed(logComponent, "search", "Adding [" + thisAttribute.getID() + "] -> (" + list.get(list.size() - 1) + ")");
                                        }
                                    }
                                    r.put(thisAttribute.getID(), list);
                                }

                                // Strip surrounding quotes from the name
                                String dn = result.getName();
                                // A name such as "\"CN=a\,b,OU=X\"" comes back quoted and becomes
                                // "CN=a\,b,OU=X". The name is the one SearchResult reports for the
                                // entry, which getGroupIdMap treats as relative to the search
                                // base.
                                if (dn.endsWith("\"") && dn.startsWith("\"")) {
                                    dn = dn.substring(1, dn.length() - 1);
                                }
                                List<String> newValue = new ArrayList<>();
                                newValue.add(dn);
                                // The synthetic key modDistinguishedName carries the entry name,
                                // so consumers that only receive the map can read it. getOuList
                                // and getGroupIdMap depend on it.
                                r.put("modDistinguishedName", newValue);

                                if (cfsCfgMaster.usesProxyAuth() && !namingContext.isEmpty() && !namingContext.equals("EMPTY")) {
                                    ArrayList<String> netBios = new ArrayList<>(1);
                                    // The value comes from the cache that cacheNetBiosName filled
                                    // just above for the same naming context.
                                    netBios.add(getCachedNetBiosName(namingContext));
                                    r.put("domainName", netBios);
                                }

                                if (logging.getInstance().pmedReady()) {
                                    logging.getInstance().pmed(logComponent, "search", "Name (" + result.getName() + ") has attribs (" + r.size() + ")");
                                }

                                // An exception from the consumer is caught and logged below, and
                                // the loop goes on to the next entry.
                                consumer.accept(r);
                            } catch (Exception e) {
                                if (logging.getInstance().perrReady()) {
                                    logging.getInstance().perr(logComponent, "search", "ERROR: answer.hasMore non-fatal exception(" + e + ")");
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure while iterating, for example when the server stops returning
                        // results, ends this page only. The paging check below still runs.
                        if (logging.getInstance().perrReady()) {
                            logging.getInstance().perr(logComponent, "search", "ERROR: answer.hasMore exception(" + e + ")");
                        }
                    }
                    if (logging.getInstance().pmedReady()) {
                        // The page counter is incremented inside this log call, so it advances
                        // only when medium logging is on; it is used for nothing else.
                        logging.getInstance().pmed(logComponent, "search", "Processing page(" + page++ + ")...Done! (" + pageCount + ") per page. Total(" + resultCount + ").");
                    }

                    // Examine the paged results control response
                    if (data.usePagedResultsGet()) {
                        if (logging.getInstance().pmedReady()) {
                            logging.getInstance().pmed(logComponent, "search", "Getting additional page...");
                        }

                        // The response controls belong to the search just run. JNDI gives a null
                        // cookie once the server has no more entries, and that null ends the
                        // do-while loop.
                        Control[] controls = ctx.getResponseControls();
                        cookie = null;
                        if (controls != null) {
                            for (int i = 0; i < controls.length; i++) {
                                if (controls[i] instanceof PagedResultsResponseControl) {
                                    PagedResultsResponseControl prrc = (PagedResultsResponseControl) controls[i];
                                    cookie = prrc.getCookie();
                                }
                            }
                        }
                        if (logging.getInstance().pmedReady()) {
                            logging.getInstance().pmed(logComponent, "search", "Got cookie...(" + cookie + ")");
                        }

                        // Re-activate paged results
                        ctx.setRequestControls(new Control[]{new PagedResultsControl(size, cookie, true)});

                        if (logging.getInstance().pmedReady()) {
                            logging.getInstance().pmed(logComponent, "search", "Getting additional page...Done!");
                        }
                    } else {
                        if (logging.getInstance().pmedReady()) {
                            logging.getInstance().pmed(logComponent, "search", "No paged results!.");
                        }
                        // Without paging, the single search is the only pass.
                        cookie = null;
                    }
                } while (cookie != null);

                if (logging.getInstance().pmedReady()) {
                    logging.getInstance().pmed(logComponent, "search", "Closing...");
                }
                // The context is closed only when all pages were processed without a
                // NamingException or IOException escaping.
                ctx.close();
                if (logging.getInstance().pmedReady()) {
                    logging.getInstance().pmed(logComponent, "search", "Closing...Done!");
                }

            } catch (NamingException e) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(logComponent, method, "ERROR: " + e);
                }
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(logComponent, method, e);
                }
            } catch (IOException e) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(logComponent, method, "ERROR: " + e);
                }
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(logComponent, method, e);
                }
            }
        } else {
            if (logging.getInstance().pmedReady()) {
                logging.getInstance().pmed(logComponent, "search", "ERROR: Could not open connection to alias (" + data.aliasGet() + ").");
            }
        }

        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(logComponent, "search", "END...alias(" + data.aliasGet() + ")");
        }

        return resultCount;
    }

    /**
     * Performs a base-object search on the empty name, which reads the server's root entry, and
     * returns whatever ResultFieldList gathered for its namingContexts attribute. It returns an
     * empty result when the connection cannot be opened.
     */
    public static List<String> getNamingContexts(adConfigurationData data) {
        String method = "namingContextList";

        String[] queryString;
        queryString = new String[1];
        queryString[0] = "namingContexts";
        int count;
        String nc = "";
        ResultFieldList results = new ResultFieldList(queryString[0]);

        count = searchDirectory(data, SearchControls.OBJECT_SCOPE, queryString, nc, "(objectClass=*)", results);

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(logComponent, "namingContextList", "Search found (" + count + ") entries.");
        }

        return results.getValues();
    }

    /**
     * Returns -1 when no context opens, when no filter is configured or when the search throws; 0
     * when the filter matches nothing under the context; 1 when it matches at least one entry. The
     * name "Root" is treated as the directory root, the empty name. Only the first result is
     * checked, so the count and page limits of 10 just keep the server's answer small.
     */
    public static int countUsersInContext(adConfigurationData data, String namingContext) {
        String method = "userCountNamingContext";
        int rc = -1;                     // Default rc to not search

        LdapContext ctx = null;
        try {
            ctx = openContext(data);
        } catch (AuthenticationException e) {
        }
        String filter = adManager.getInstance().filterGet();
        if (namingContext.equals("Root")) {
            namingContext = "";                  // Root context
        }
        if (logging.getInstance().pmedReady()) {
            logging.getInstance().pmed(logComponent, "userCountNamingContext", "ctx = (" + ctx + "), filter = (" + filter + ")");
        }

        if ((ctx != null) && (filter != null)) {
            try {
                SearchControls ctls = new SearchControls();
                Control[] cons = null;
                int size = 10;
                if (data.usePagedResultsGet()) {
                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(logComponent, "userCountNamingContext", "Using Paged Results");
                    }
                    cons = new Control[]{new PagedResultsControl(size, true)};
                    ctx.setRequestControls(cons);
                } else {
                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(logComponent, "userCountNamingContext", "NOT Using Paged Results");
                    }
                }
                ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                // Only the account attribute is asked for, because the entries are never read
                // beyond checking that one exists.
                ctls.setReturningAttributes(new String[]{adManager.getInstance().accountGet()});
                ctls.setCountLimit(10);

                NamingEnumeration<?> answer = ctx.search(namingContext, filter, ctls);
                // rc moves from -1 to 0 only after the search call returns without an exception.
                rc = 0;                     // No users found
                if (answer.hasMore()) {
                    rc = 1;                 // Found at least one user
                }
                ctx.close();
            } catch (IOException | NamingException e) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perrStackTrace(logComponent, method, e);
                }
            }
        }

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(logComponent, "userCountNamingContext", "Configuration : " + data.serverNameGet() + " has users? (" + rc + ")");
        }

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(logComponent, "userCountNamingContext", "END.");
        }

        return rc;
    }

    /**
     * Gathers every group entry under the configured naming context, with its name,
     * primaryGroupToken, member and memberOf values, as the per-entry attribute maps collected by
     * ResultFieldMap. getGroupMapping reads this to build the hierarchy.
     */
    private static Map<String, Map<String, List<String>>> getGroupMap(adConfigurationData data) {
        String method = "groupMap";

        String[] qstring = new String[4];
        qstring[0] = "name";
        qstring[1] = "primaryGroupToken";
        qstring[2] = "member";
        qstring[3] = "memberOf";

        String nc;
        nc = data.namingContextGet();

        ResultFieldMap results = new ResultFieldMap();
        int count = searchDirectory(data, SearchControls.SUBTREE_SCOPE, qstring, nc, "(objectClass=group)", results);
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(logComponent, "groupMap", "Search found (" + count + ") entries.");
        }

        return results.getRecords();
    }

    /**
     * Returns one map with two kinds of keys that both resolve to a group name. The first kind is
     * the group's primaryGroupToken. The second is the group's full DN, rebuilt by appending the
     * naming context to the entry name. Only the first value of each attribute is used, and a
     * later group with the same key replaces an earlier one.
     */
    public static Map<String, String> getGroupIdMap(adConfigurationData data) {
        String method = "groupIdMap";

        Map<String, String> r = new HashMap<>();

        String nc;
        nc = data.namingContextGet();

        String[] qstring = new String[2];
        qstring[0] = "name";
        qstring[1] = "primaryGroupToken";

        ResultFieldMap results = new ResultFieldMap();
        int count = searchDirectory(data, SearchControls.SUBTREE_SCOPE, qstring, nc, "(objectClass=group)", results);
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(logComponent, "groupIdMap", "Search found (" + count + ") entries.");
        }

        for (Map<String, List<String>> m : results.getRecords().values()) {
            List<String> tokens = m.get("primaryGroupToken");
            List<String> names = m.get("name");
            List<String> relativeDns = m.get("modDistinguishedName");
            if ((tokens != null) && (names != null)) {
                // With token "1105" and name "Sales", the map gains "1105" -> "Sales".
                r.put(tokens.get(0), names.get(0));
            }

            if ((tokens != null) && (relativeDns != null)) {
                // Add entry using the DN to connect group to specific Org. Units
                r.put(relativeDns.get(0) + "," + data.namingContextGet(), names.get(0));
            }
        }

        return r;
    }

    /**
     * Searches the configured user filter and turns each entry name into its organizational-unit
     * path, outermost unit first, joined with backslashes. Duplicate paths are kept once, in
     * first-seen order. An entry with no OU components yields the empty string, which is then
     * listed once.
     */
    public static List<String> getOuList(adConfigurationData data) {
        String method = "ouList";

        List<String> r = new ArrayList<>();

        String nc;
        nc = data.namingContextGet();

        String[] qstring = new String[7];
        qstring[0] = adManager.getInstance().accountGet();
        qstring[1] = adManager.getInstance().fullnameGet();
        qstring[2] = "memberOf";
        qstring[3] = "primaryGroupID";
        qstring[4] = "department";
        qstring[5] = "company";
        qstring[6] = "name";

        ResultFieldList results = new ResultFieldList("modDistinguishedName");
        int count = searchDirectory(data, SearchControls.SUBTREE_SCOPE, qstring, nc, adManager.getInstance().filterGet(), results);
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(logComponent, "ouList", "Search found (" + count + ") entries.");
        }

        for (String dn : results.getValues()) {
            StringBuffer buffer = new StringBuffer();
            List<String> ouList = new ArrayList<>();

            // Escaped commas are removed before splitting, so "OU=Smith\, Jr" reads as "OU=Smith
            // Jr" and does not break into two components.
            dn = dn.replace("\\,", "");
            String[] tokens = dn.split(",");
            for (int i = 0; i < tokens.length; i++) {
                // Position 1 of the "="-separated component is compared with "ou" ignoring case,
                // and position 2 is taken as the unit's value.
                String name = StringUtils.getTokenAt(tokens[i], "=", 1);
                if (name != null) {
                    if (name.toLowerCase().equals("ou")) {
                        name = StringUtils.getTokenAt(tokens[i], "=", 2);
                        if (name != null) {
                            ouList.add(name);
                        }
                    }
                }
            }

            // Entry names list the innermost unit first, so reversing puts the outermost unit
            // first. For "CN=Ann,OU=Sales,OU=East", the units [Sales, East] become "East\Sales".
            Collections.reverse(ouList);

            for (String s : ouList) {
                if (buffer.length() > 0) {
                    buffer.append("\\");
                }
                buffer.append(s);
            }

            if (!r.contains(buffer.toString())) {
                r.add(buffer.toString());
            }
        }

        return r;
    }

    /**
     * Gets the current group mapping objects and returns a list of the mapping
     * values.
     *
     * @param data the directory configuration
     * @return List of mapping values.
     */
    public static List<String> getGroupMappingValues(adConfigurationData data) {
        // The values are copied into a new list; their order follows the HashMap's iteration
        // order.
        return new ArrayList<>(getGroupMapping(data).values());
    }

    /**
     * Gets the current group mapping objects and returns a map where the key is
     * the group name and the value the full path of the group.
     *
     * @param data the directory configuration
     * @return Map of the mapping objects.
     */
    public static Map<String, String> getGroupMapping(adConfigurationData data) {
        // Builds a child-to-parent map from each group's memberOf DN, then resolves each group
        // name to a backslash path through buildGroupPath. Names listed in the ignored-subgroup
        // set are skipped while that map is built. Groups with the same name get one entry.
        String method = "groupMapping";

        Map<String, String> groupMap = new HashMap<>();

        Map<String, Map<String, List<String>>> groups = getGroupMap(data);

        Set<String> ignored = adManager.getInstance().ignoredSubgroupGet();
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(logComponent, "groupMapping", "Ignored (" + ignored + "), subgroupFilter (" + data.subgroupFilterGet() + ")");
        }

        // First we place all elements into a hashmap (group -> parent group) for easier tree walking.
        HashMap<String, String> tmpHashMap = new HashMap<>();
        for (Map.Entry<String, Map<String, List<String>>> group : groups.entrySet()) {
            Map<String, List<String>> g = group.getValue();
            List<String> memberOf = g.get("memberOf");
            List<String> names = g.get("name");

            // Every group record is assumed to carry a name value, because the first one is read
            // at once.
            String now = names.get(0);

            // A group with no memberOf adds no link of its own here. buildGroupPath then yields
            // just its name, unless another group's DN has linked it to a parent.
            if (memberOf == null) {
                // not a member of any other group
                continue;
            }

            // Prepare to check each member_of DistinguishedName
            String currentParent = memberOf.get(0);
            // With exactly one memberOf the parent is clear. With several, a parent is chosen only
            // when a subgroup filter is set and at least one memberOf DN contains it. Otherwise
            // the group is stored with no parent.
            boolean hasParent = (memberOf.size() == 1) ? true : false;
            if (memberOf.size() > 1) {
                // If the current subgroup is set add the first subgroup whose path contains it
                boolean foundMatch = false;
                if (!data.subgroupFilterGet().isEmpty()) {
                    for (String s : memberOf) {
                        if (s.contains(data.subgroupFilterGet())) {
                            if (!foundMatch) {
                                // The first matching DN wins. Later matches are only logged as
                                // warnings.
                                currentParent = s;
                                foundMatch = true;
                                hasParent = true;
                            } else {
                                if (logging.getInstance().pminReady()) {
                                    logging.getInstance().pmin(logComponent, "groupMapping", "WARNING: (" + now + ") with memberOf (" + currentParent + ") has multiple memberOfs that match (" + data.subgroupFilterGet() + ") -> (" + s + ")");
                                }
                            }
                        } else {
                            if (logging.getInstance().pmedReady()) {
                                logging.getInstance().pmed(logComponent, "groupMapping", "Member of (" + s + ") does not contain filter.");
                            }
                        }
                    }
                }
            }

            // Break down the "memberOf" distinguished name into its CN parts,
            // each one linked to the previous one as its parent
            if (!hasParent) {
                // A null parent marks the group as top-level for buildGroupPath.
                tmpHashMap.put(now, null);
            } else {
                // Look for CN because it identifies the group
                currentParent = currentParent.replace("\\,", "");
                String[] dn_parts = currentParent.split(",");
                String lastParent = null;
                for (int i = 0; i < dn_parts.length; i++) {
                    String name = StringUtils.getTokenAt(dn_parts[i], "=", 1);
                    if (name != null) {
                        if (name.equalsIgnoreCase("cn")) {
                            name = StringUtils.getTokenAt(dn_parts[i], "=", 2);
                            if ((name != null) && (!ignored.contains(name))) {
                                if (null != lastParent) {
                                    // For the parent DN "CN=Team A,CN=Eng,DC=corp" of group "Dev",
                                    // the first CN gives Dev -> Team A and the second gives Eng ->
                                    // Team A. A later put for the same name replaces the earlier
                                    // parent, so the order in which groups are visited can change
                                    // the links.
                                    tmpHashMap.put(name, lastParent);
                                    lastParent = name;
                                } else {
                                    lastParent = name;
                                    tmpHashMap.put(now, lastParent);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Now we build the group mappings (a group tree element may contain no child and / or parent)
        Set<String> handled = new HashSet<>();
        // Each group name gets its own entry, whatever order the groups come in.
        for (Map.Entry<String, Map<String, List<String>>> group : groups.entrySet()) {
            // The name set means that groups sharing a name produce one entry, built from the
            // first one met in iteration order.
            String now = group.getValue().get("name").get(0);

            if (!handled.contains(now)) {
                // Every path is built from the full child-to-parent map, so it does not matter in
                // which order groups are visited here.
                String fullPath = buildGroupPath(now, tmpHashMap);
                groupMap.put(now, fullPath);
                handled.add(now);
            }
        }

        return groupMap;
    }

    /**
     * Runs the configured user filter, asks for all attributes, and returns the key list that
     * ResultFieldListing gathered from the matching entries.
     */
    public static List<String> getFieldList(adConfigurationData data) {
        String nc;
        nc = data.namingContextGet();
        ResultFieldListing results = new ResultFieldListing();
        int count = searchDirectory(data, SearchControls.SUBTREE_SCOPE, new String[]{"*"}, nc, adManager.getInstance().filterGet(), results);
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(logComponent, "fieldList", "Search found (" + count + ") entries.");
        }

        return results.getKeyList();
    }

    /**
     * Returns the department values gathered across users matching the configured filter through
     * ResultFieldList.getValues.
     */
    public static List<String> getDepartmentList(adConfigurationData data) {
        String nc;
        nc = data.namingContextGet();

        String[] qstring = new String[1];
        qstring[0] = "department";
        ResultFieldList results = new ResultFieldList(qstring[0]);
        int count = searchDirectory(data, SearchControls.SUBTREE_SCOPE, qstring, nc, adManager.getInstance().filterGet(), results);
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(logComponent, "departmentList", "Search found (" + count + ") entries.");
        }

        return results.getValues();
    }

    /**
     * Same search as getDepartmentList but on the company attribute, returned through
     * getDistinctValues.
     */
    public static List<String> getCompanyList(adConfigurationData data) {
        String nc;
        nc = data.namingContextGet();

        String[] qstring = new String[1];
        qstring[0] = "company";
        ResultFieldList results = new ResultFieldList(qstring[0]);
        int count = searchDirectory(data, SearchControls.SUBTREE_SCOPE, qstring, nc, adManager.getInstance().filterGet(), results);
        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(logComponent, "companyList", "Search found (" + count + ") entries.");
        }

        return results.getDistinctValues();
    }

    /**
     * Returns 3 when a context opens; it stays 3 even if closing it throws. Returns 1 when the
     * simple-bind retry fails authentication. Returns 0 when openContext returns null or throws
     * any other exception.
     */
    public static int testConnection(adConfigurationData data) {
        String method = "testConnection";

        int rc = 0;
        LdapContext ctx = null;

        try {
            ctx = openContext(data);
            if (ctx == null) {
                rc = 0;
            } else {
                rc = 3;
                ctx.close();
            }
        } catch (AuthenticationException ae) {
            rc = 1;
        } catch (Exception ne) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(logComponent, "testConnection", ne);
            }
        }

        return rc;
    }

    /**
     * Searches the configured naming context for entries whose attribute named by type equals the
     * escaped login. It then returns the first record that really holds that value, ignoring case,
     * and null when none does. The type string goes into the filter as it is, so it must be a
     * plain attribute name.
     */
    public static Map<String, List<String>> getAccountInfo(adConfigurationData data, String type, String login) {
        String method = "getAccountInfo";
        Map<String, List<String>> r = null;

        String nc;
        nc = data.namingContextGet();

        String[] qstring = new String[9];
        qstring[0] = adManager.getInstance().accountGet();
        qstring[1] = adManager.getInstance().fullnameGet();
        qstring[2] = "memberOf";
        qstring[3] = "primaryGroupID";
        qstring[4] = "department";
        qstring[5] = "company";
        qstring[6] = "name";
        qstring[7] = adManager.getInstance().emailGet();
        // type is asked for too, so that the value check below has the attribute to read.
        qstring[8] = type;

        ResultFieldMap results = new ResultFieldMap();
        // For type "mail" and login "a*b" the filter is "(&(objectClass=*)(mail=a\2ab))".
        searchDirectory(data, SearchControls.SUBTREE_SCOPE, qstring, nc, "(&(objectClass=*)(" + type + "=" + escapeFilterValue(login) + "))", results);

        Iterator<Map<String, List<String>>> it = results.getRecords().values().iterator();
        List<String> tmp;
        while (it.hasNext()) {
            tmp = null;
            r = it.next();

            tmp = r.get(type);
            if (tmp != null) {
                for (String s : tmp) {
                    if (s.equalsIgnoreCase(login)) {
                        return r;
                    }
                }
            }

            // r is reset after each record that fails the check, so running out of records returns
            // null.
            r = null;
        }

        return r;
    }

    // Escapes the characters that have a special meaning in an LDAP search filter value
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Searches the configured user filter for two attributes and maps the first key value to the
     * first value value, with double quotes removed from both. Entries missing either attribute
     * are skipped. A later entry with the same key overwrites the earlier one.
     */
    public static Map<String, String> getKeyValueMap(adConfigurationData data, String keyField, String valueField) {
        Map<String, String> results = new HashMap<String, String>();


        String nc;
        nc = data.namingContextGet();
        // "Root" names the directory root, which is searched with the empty name.
        if (nc.equals("Root")) {
            nc = "";                  // Root context
        }

        String[] qstring = new String[2];
        qstring[0] = keyField;
        qstring[1] = valueField;

        String filter = adManager.getInstance().filterGet();

        searchDirectory(data, SearchControls.SUBTREE_SCOPE, qstring, nc, filter, record -> {
            // The default empty lists let a missing attribute fail the isEmpty check instead of
            // throwing.
            List<String> keys = record.getOrDefault(keyField, new ArrayList<>());
            List<String> values = record.getOrDefault(valueField, new ArrayList<>());

            if (!keys.isEmpty() && !values.isEmpty()) {
                results.put(keys.get(0).replaceAll("\"", ""), values.get(0).replaceAll("\"", ""));
            }
        });

        return results;
    }

    /**
     * For each configuration, loads its group mappings, configures the shared AdOperationImport
     * consumer and runs the user search that feeds it. It returns server name -> whether that
     * search returned any entry, and a later configuration for the same server overwrites the
     * earlier result. An empty collection, or a missing account or full-name attribute setting,
     * gives an empty map. Any exception is logged and rethrown, so partial results are not
     * returned.
     */
    public static HashMap<String, Boolean> checkUsersExist(Collection<adConfigurationData> configurations, ImportJob importJob) throws Exception {
        String method = "gaiLookup";
        HashMap<String, Boolean> r = new HashMap<>();

        if (configurations.size() > 0) {
            String accountAttributeName, fullnameAttributeName;

            accountAttributeName = adManager.getInstance().accountGet();
            fullnameAttributeName = adManager.getInstance().fullnameGet();

            if ((accountAttributeName != null) && (fullnameAttributeName != null)) {
                AdOperationImport ai = new AdOperationImport(importJob);

                try {
                    if (logging.getInstance().pmedReady()) {
                        logging.getInstance().pmed(logComponent, "gaiLookup", "Systems ok, ready for configurations");
                    }
                    for (adConfigurationData data : configurations) {
                        String nc = data.namingContextGet();
                        if (nc.equals("Root")) {
                            nc = "";                  // Root context
                        }

                        String filter = adManager.getInstance().filterGet();

                        if (logging.getInstance().pmedReady()) {
                            logging.getInstance().pmed(logComponent, "gaiLookup", "Getting mapping (" + data.serverNameGet() + ")->(" + nc + "," + filter + ")");
                        }

                        // Each of these helpers runs its own group search over its own connection.
                        // Without group mapping, empty maps are used instead.
                        Map<String, String> groupMap = data.needGroupMapping() ? getGroupIdMap(data) : new HashMap<>();

                        if (logging.getInstance().pmedReady()) {
                            logging.getInstance().pmed(logComponent, "gaiLookup", "Getting groupIdMap...Done! (" + groupMap.size() + ")");
                        }
                        Map<String, String> subgroupMap = data.needGroupMapping() ? getGroupMapping(data) : new HashMap<>();
                        if (logging.getInstance().pmedReady()) {
                            logging.getInstance().pmed(logComponent, "gaiLookup", "Sub Group Mapping...Done! (" + subgroupMap.size() + ")");
                        }

                        // Build the key/value maps for each configured group field mapping
                        HashMap<String, Map<String, String>> fieldMappingGroups = new HashMap<>();
                        // Each configured field mapping costs one more full search through
                        // getKeyValueMap, whose result is stored under that mapping's field name.
                        data.getGroupMapping().stream().forEach(mapping -> {
                            Map<String, String> groupFieldMap = getKeyValueMap(data, mapping.getKeyField(), mapping.getValueField());
                            fieldMappingGroups.put(mapping.getFieldName(), groupFieldMap);
                        });

                        // The consumer is configured with this configuration's maps before the
                        // search below hands it entries.
                        ai.configureComparator(data, groupMap, subgroupMap, fieldMappingGroups);

                        // Build the list of desired AD parameters
                        Set<String> logonNames = new HashSet<String>();
                        logonNames.add(adManager.getInstance().accountGet());
                        logonNames.add(adManager.getInstance().fullnameGet());
                        logonNames.add("memberOf");
                        logonNames.add("primaryGroupID");
                        logonNames.add("department");
                        logonNames.add("company");
                        logonNames.add("name");
                        logonNames.add(adManager.getInstance().emailGet());
                        // Only grouping values 5 and 6 add the configured group fields to the
                        // requested attributes.
                        if ((data.groupingGet() == 5) ||
                                (data.groupingGet() == 6)) {
                            for (String fieldMappingGroup : data.useGroupsGet()) {
                                logonNames.add(fieldMappingGroup);
                            }
                        }

                        int count = searchDirectory(data, SearchControls.SUBTREE_SCOPE,
                                logonNames.toArray(new String[logonNames.size()]), nc, filter, ai);

                        // The count includes entries the consumer failed on, so true means the
                        // server returned at least one entry.
                        r.put(data.serverNameGet(), count > 0);
                        if (logging.getInstance().pmedReady()) {
                            logging.getInstance().pmed(logComponent, "gaiLookup", "Getting mapping (" + data.serverNameGet() + ")->(" + nc + "," + filter + ")...Done! (" + ai.getImportedCount() + " users)");
                        }
                    }
                } catch (Exception e) {
                    if (logging.getInstance().pminReady()) {
                        logging.getInstance().pmin(logComponent, "gaiLookup", "Exception (" + e + ")");
                    }
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perrStackTrace(logComponent, "gaiLookup", e);
                    }
                    throw (e);
                }
            } else {
                if (logging.getInstance().pminReady()) {
                    logging.getInstance().pmin(logComponent, "gaiLookup", "accountAttributeName (" + ((accountAttributeName != null) ? accountAttributeName : "null") + "), fullnameAttributeName (" + ((fullnameAttributeName != null) ? fullnameAttributeName : "null") + ")");
                }
            }
        } else {
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(logComponent, "gaiLookup", "NO Active Directory Configuration Datas (" + configurations.size() + ")");
            }
        }

        return r;
    }

    /**
     * Looks up the NetBIOS name in the directory. When that yields null, it falls back to the
     * value of the first naming-context component, so "DC=corp,DC=local" caches "corp". A context
     * whose first component has no "=" throws here.
     */
    private static void cacheNetBiosName(adConfigurationData adConfiguration, String namingContext) {
        String domainName = lookupNetBiosName(adConfiguration, namingContext);
        if (domainName == null) {
            // Fall back to the value of the first naming context component
            domainName = namingContext.split(",")[0].split("=")[1];
        }
        netBiosNameCache.put(namingContext, domainName);
    }

    private static String getCachedNetBiosName(String namingContext) {
        // Returns null for a naming context never cached.
        return netBiosNameCache.get(namingContext);
    }

    // Lookup the netbios name based off the domain's naming context
    private static String lookupNetBiosName(adConfigurationData data, String namingContext) {
        String netBiosName = null;
        LdapContext context = null;
        try {
            context = openContext(data);
            String partitions = "cn=Partitions,cn=Configuration," + namingContext;
            int a = 1;
            int b = 2;
            // a + b gives 3, so the filter ends in ":=3))".
            String msFilter = "(&(objectClass=crossRef)(systemFlags:1.2.840.113556.1.4.803:=" + Integer.toString(a + b) + "))";
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            NamingEnumeration<SearchResult> answer = context.search(partitions, msFilter, controls);
            while (answer.hasMore()) {
                SearchResult entry = answer.next();
                // An entry without a NetBIOSName attribute throws here, and the catch below then
                // leaves the method returning null.
                netBiosName = entry.getAttributes().get("NetBIOSName").get(0).toString();
                if (logging.getInstance().pdebugReady()) {
                    logging.getInstance().pdebug(logComponent, "convertToNetBios", "For (" + namingContext + "), found (" + netBiosName + ")");
                }
                if (netBiosName != null || netBiosName.isEmpty()) {
                    return netBiosName;
                }
            }
        } catch (Exception e) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(logComponent, "convertToNetBios", "ERROR: Converting netbios name." + e);
            }
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(logComponent, "convertToNetBios", e);
            }
        } finally {
            // The finally block closes the context on every path, including the early return from
            // inside the loop.
            if (null != context) {
                try {
                    context.close();
                } catch (NamingException ex) {
                    if (logging.getInstance().perrReady()) {
                        logging.getInstance().perrStackTrace(logComponent, "convertToNetBios", ex);
                    }
                }
            }
        }
        return netBiosName;
    }

    /// UTILS

    /// takes an input groupId and a map where key: groupId, and value:parentKey
    /// and builds the backslash separated path from the top-most parent down to the group
    public static String buildGroupPath(String groupId, HashMap<String, String> cli) {
        String method = "constructFullPathForGroup";
        String currentParent = cli.get(groupId);

        Deque<String> chain = new ArrayDeque<>();
        chain.addFirst(groupId);
        // probably an edge case: avoid creating infinity loop when parent=child
        if (null != currentParent && !groupId.equals(currentParent)) {
            // A group recorded as its own parent adds nothing. The scan below then finds the same
            // self-link and stops at once.
            chain.addFirst(currentParent);
        }

        boolean changed;
        do {
            changed = false;
            Iterator<Map.Entry<String, String>> it = cli.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pair = it.next();
                String key = pair.getKey();
                String parent = pair.getValue();
                // Keys are unique, so at most one entry matches per scan. After handling it the
                // inner loop breaks, and the outer loop rescans only when a parent was added.
                if (key.equals(currentParent)) {

                    // groups without a parent have a null value
                    if (null == parent) {
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(logComponent, method, "parent null, breaking...");
                        }
                        break;
                    } // cycle prevention
                    else if (currentParent.equals(parent)) {
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(logComponent, method, "currentParent == parent: " + currentParent + " == " + parent);
                        }
                        break;
                    } // prevent infinity loop: break if chain already contains the parent
                    else if (!chain.contains(parent)) {
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(logComponent, method, "add parent " + parent + " to chain = " + chain + " and reset iterator");
                        }
                        chain.addFirst(parent);
                        currentParent = parent;
                        changed = true;
                    } else {
                        if (logging.getInstance().pminReady()) {
                            logging.getInstance().pmin(logComponent, method, "chain already contains " + parent + " and chain = " + chain);
                        }
                        break;
                    }
                    // restart
                    break;
                }
            }
        } while (changed);

        StringBuilder fullPath = new StringBuilder();
        while (!chain.isEmpty()) {
            // The chain is popped from the front, so names come out top-most first, each followed
            // by a backslash. The last backslash is removed below.
            fullPath.append(chain.pop() + "\\");
        }
        if (fullPath.length() >= 1) {
            fullPath.deleteCharAt(fullPath.length() - 1);
        }
        return fullPath.toString();
    }
}
