/*
 * Holds one client certificate's settings (subject DN, status, expiration date, ident, friendly
 * name, war path) together with sets of group ids, users and domains, and writes them out as an
 * XML script of one new element with set and add children. The set and add attribute names match
 * the String overloads of the setters and adders, so each written value comes back through
 * identSet(String), statusSet(String), expirationDateSet(String) or groupAdd(String). Equality and
 * hashing depend only on subjectDN. Changing subjectDN while the object sits in a hash-based
 * collection therefore strands it under its old hash.
 */
package wc.utils.cert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import wc.utils.logging.logging;
import unnamed.XmlScriptUtil;

public class ClientCertificateData
{
    @Override
    public int hashCode()
    {
        // Hashes only subjectDN, consistent with equals: 97 * 7 + hash(subjectDN), so the result
        // is 679 plus the string's hash.
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.subjectDN);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        // Comparing getClass() rather than using instanceof means an instance of a subclass never
        // equals a ClientCertificateData, even with the same DN.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final ClientCertificateData other = (ClientCertificateData) obj;
        if (!Objects.equals(this.subjectDN, other.subjectDN))
        {
            return false;
        }

        return true;
    }

    private static final String CURRENT_CLASS_NAME = "ClientCertificateData";
    private String friendlyName;
    private String warPath;
    /**
     * Closes the attribute's quote and self-closes the element, giving one element per line in
     * toXml.
     */
    private static final String XML_LINE_TERMINATOR = "\" />\n";

    public enum Status
    {
        ENABLED, PENDING, DISABLED;

        /**
         * Each label is spelled like its constant name, so a label written by toXml maps back to
         * the same constant in fromString.
         */
        public String toLabel()
        {
            if (this.ordinal() == ENABLED.ordinal())
            {
                return "ENABLED";
            }
            else if (this.ordinal() == PENDING.ordinal())
            {
                return "PENDING";
            }
            else if (this.ordinal() == DISABLED.ordinal())
            {
                return "DISABLED";
            }
            else
            {
                return "INVALID";
            }
        }

        /**
         * Matching ignores case, and any other text maps to DISABLED, so "pending" gives PENDING
         * and "foo" gives DISABLED. A null label throws NullPointerException.
         */
        public static Status fromString(String label)
        {
            if (label.equalsIgnoreCase("ENABLED"))
            {
                return ENABLED;
            }
            else if (label.equalsIgnoreCase("PENDING"))
            {
                return PENDING;
            }
            else
            {
                return DISABLED;
            }
        }
    }

    /**
     * groups is a HashSet, so its toXml order is unspecified. users and domains are TreeSets, kept
     * sorted and free of duplicates, and a null entry throws NullPointerException.
     */
    private final Set<Long> groups;
    private final Set<String> users;
    private final Set<String> domains;
    private Status status;
    private String subjectDN;
    private Date expirationDate;
    private long ident;
    private final SimpleDateFormat dateFormatter;

    /**
     * Starts DISABLED with ident -1 and no expiration date until one of the expirationDateSet
     * overloads is called.
     */
    public ClientCertificateData()
    {
        this.warPath = "";
        this.groups = new HashSet<Long>();
        this.users = new TreeSet<String>();
        this.domains = new TreeSet<String>();
        this.status = Status.DISABLED;
        this.subjectDN = "";
        this.expirationDate = null;
        this.ident = -1;
        this.friendlyName = "";

        // The same yyyyMMdd pattern is used to parse and to format, so a date written by toXml
        // parses back to the same day.
        this.dateFormatter = new SimpleDateFormat("yyyyMMdd");
    }

    /**
     * The sets are new, so later adds or clears on the copy leave the original untouched. Each
     * copy gets its own formatter.
     */
    public ClientCertificateData(ClientCertificateData toBeCopied)
    {
        this.friendlyName = toBeCopied.friendlyName;
        this.warPath = toBeCopied.warPath;
        this.groups = new HashSet<Long>();
        this.groups.addAll(toBeCopied.groups);
        this.domains = new TreeSet<String>();
        this.domains.addAll(toBeCopied.domains);
        this.users = new TreeSet<String>();
        this.users.addAll(toBeCopied.users);
        this.status = toBeCopied.status;
        this.ident = toBeCopied.ident;
        this.subjectDN = toBeCopied.subjectDN;
        this.expirationDate = toBeCopied.expirationDate;

        this.dateFormatter = new SimpleDateFormat("yyyyMMdd");
    }

    public String warPathGet()
    {
        return this.warPath;
    }

    public void warPathSet(String warPath)
    {
        this.warPath = warPath;
    }

    public void groupAdd(long groupId)
    {
        this.groups.add(groupId);
    }

    public void groupAdd(String groupId)
    {

        // Long.valueOf throws NumberFormatException on text like "12a". "42" adds 42L.
        this.groups.add(Long.valueOf(groupId));
    }

    public void userAdd(String user)
    {
        this.users.add(user);
    }

    public void domainAdd(String domain)
    {
        this.domains.add(domain);
    }

    public void removeDomain(String domain)
    {
        this.domains.remove(domain);
    }

    public void clearGroupsAndUsers()
    {
        this.groups.clear();
        this.users.clear();
    }

    public void clearDomains()
    {
        this.domains.clear();
    }

    public Set<Long> getGroups()
    {
        // A read-only live view that shows later changes. Callers change the set through groupAdd
        // or addGroups.
        return Collections.unmodifiableSet(this.groups);
    }

    public List<String> getGroupsAsUidStrings()
    {
        // Builds a fresh list each call. Its order follows the HashSet's iteration.
        List<String> groupsToReturn = new ArrayList();
        for (Long group : this.groups)
        {
            groupsToReturn.add(group.toString());
        }
        return groupsToReturn;
    }

    public List<String> getUsers()
    {
        // Returns a new list in the TreeSet's sorted order. Changing it does not touch the stored
        // users.
        List<String> retval = new ArrayList<String>();
        for (String user : this.users)
        {
            retval.add(user);
        }
        return retval;
    }

    public Set<String> getdomains()
    {
        return Collections.unmodifiableSet(this.domains);
    }

    public void addDomains(Collection<String> domains)
    {
        this.domains.addAll(domains);
    }

    public void addGroups(Collection<Long> groups)
    {
        this.groups.addAll(groups);
    }

    public void addUsers(Collection<String> users)
    {
        this.users.addAll(users);
    }

    public void friendlyNameSet(String friendlyName)
    {
        this.friendlyName = friendlyName;
    }

    public String friendlyNameGet()
    {
        return this.friendlyName;
    }

    public Status statusGet()
    {
        return this.status;
    }

    public void statusSet(Status status)
    {
        this.status = status;
    }

    public void statusSet(String status)
    {
        this.status = Status.fromString(status);
    }

    public long identGet()
    {
        return this.ident;
    }

    public void identSet(long ident)
    {
        this.ident = ident;
    }

    public void identSet(String ident)
    {
        // On non-numeric text parseLong throws NumberFormatException before the assignment, so
        // ident keeps its old value.
        this.ident = Long.parseLong(ident);
    }

    public String subjectDNGet()
    {
        return this.subjectDN;
    }

    public void subjectDNSet(String subjectDN)
    {
        this.subjectDN = subjectDN;
    }

    public Date expirationDateGet()
    {
        // Hands out a clone so callers cannot change the stored date.
        return (Date) this.expirationDate.clone();
    }

    public void expirationDateSet(Date expirationDate)
    {
        this.expirationDate = (Date) expirationDate.clone();
    }

    /**
     * Parses with the yyyyMMdd formatter. If the text cannot be parsed (for example "abc"), the
     * current time is stored instead, and the stack trace is logged when the logger is ready.
     */
    public void expirationDateSet(String expirationDate)
    {
        try
        {
            this.expirationDate = this.dateFormatter.parse(expirationDate);
        }
        catch (ParseException ex)
        {
            this.expirationDate = new Date();
            if (logging.getInstance().perrReady())
            {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, "expirationDateSet", ex);
            }
        }
    }

    @Override
    public String toString()
    {
        return "";
    }

    /**
     * Writes ident, friendlyName, warPath, status, subjectDN and expirationDate, then one add
     * element per group, user and domain. Free text goes through XmlScriptUtil.escape. The ident,
     * group ids and status label are written unescaped because they are numbers or fixed constant
     * names.
     */
    public String toXml()
    {
        StringBuilder xmlScript = new StringBuilder();
        xmlScript.append("<new class=\"wc.utils.cert.ClientCertificateData\">").append("\n");
        xmlScript.append("<set ident=\"").append(this.ident).append(XML_LINE_TERMINATOR);
        xmlScript.append("<set friendlyName=\"").append(XmlScriptUtil.escape(this.friendlyName)).append(XML_LINE_TERMINATOR);
        xmlScript.append("<set warPath=\"").append(XmlScriptUtil.escape(this.warPath)).append(XML_LINE_TERMINATOR);
        xmlScript.append("<set status=\"").append(this.status.toLabel()).append(XML_LINE_TERMINATOR);
        xmlScript.append("<set subjectDN=\"").append(XmlScriptUtil.escape(this.subjectDN)).append(XML_LINE_TERMINATOR);
        xmlScript.append("<set expirationDate=\"").append(this.dateFormatter.format(this.expirationDate)).append(XML_LINE_TERMINATOR);
        for (Long gid : this.groups)
        {
            xmlScript.append("<add group=\"").append(gid).append(XML_LINE_TERMINATOR);
        }
        for (String user : this.users)
        {
            xmlScript.append("<add user=\"").append(XmlScriptUtil.escape(user)).append(XML_LINE_TERMINATOR);
        }
        for (String ourl : this.domains)
        {
            xmlScript.append("<add domain=\"").append(XmlScriptUtil.escape(ourl)).append(XML_LINE_TERMINATOR);
        }
        xmlScript.append("</new>").append("\n");

        return xmlScript.toString();
    }
}
