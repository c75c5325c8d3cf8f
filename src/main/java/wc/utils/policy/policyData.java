package wc.utils.policy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.ElapsedTimer;
import unnamed.GaiUser;
import unnamed.GaiDirectory;
import unnamed.GaiStore;
import unnamed.HtmlReportUtil;
import unnamed.IntParser;
import unnamed.PolicyManager;
import unnamed.StringUtils;

import wc.browser.accounts.browserAllowedGaiData;
import wc.utils.logging.logging;

/**
 * Filter policy domain object
 */

public class policyData implements Comparable
{
    /** Class name */
    private static final String CURRENT_CLASS_NAME = "policyData";

    /** filtering types and settings */
    public static final String DEFAULT             = "Default";
    public static final String ALLOW_ALL           = "Allow All";
    public static final String BLOCK_ALL           = "Block All";
    public static final String BLOCK_LEGAL_LIABILITY = "Block Legal Liability";
    public static final String BLOCK_EXCEPT_LUNCH  = "Block Except During Lunch (12-1)";
    
    /** Values to be used for new policy creation */
    public static final String CREATE_NEW_POLICY = "Create new policy";
    
    /** Html code used to create a bullet listing in html note list */
    public static final String HTML_ID_NOTATION_HEADER = "<LI CLASS=liid><B>&#183;</B> ";

    /** source of the in-memory instance ids */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    /** policy attributes */
    private String uid;
    private String typeUid;
    private String typeDefinition;
    public Map fields;      // policy filters by name
    /** groups and users */
    private HashSet<Long> groups                          = new HashSet<Long>(); // list of group ids
    private TreeSet<String> users                         = new TreeSet<String>(); // users' login names
    /** temporarily used for reporting: <I>italicize</I> a group name if not all children/users listed below have the same filter **/
    private HashSet tempGroups;
    /** the database policy id */
    private int databaseId = 0;
	/** the in-memory instance id - comes from instanceCounter */
	private int instanceId;
    
    public policyData (String typeUid, String typeDefinition)
    {
        // A policy built this way starts with an empty uid until uidSet is called.
        this ("", typeUid, typeDefinition);
    }

    public policyData (String uid, String typeUid, String typeDefinition)
    {
        String className = CURRENT_CLASS_NAME;
        
        this.uid = uid;
        this.typeUid = typeUid;
        this.typeDefinition = typeDefinition;
        this.fields  = new HashMap();

        // incrementAndGet makes the first instance id 1, so an instance id is never 0. Ids stay
        // distinct across threads within one process.
        instanceId = instanceCounter.incrementAndGet();
    }
    
    /** sets or changes policy filter */
    public void addField (String name, String value)
    {
        String methodName = "addField";

        fields.put(name, value);
    }
    
    /** parses and sets input policy filters */
    public void setField (Object valueObj)
    {
        // Splits only at the first '=', so "a=b=c" gives field "a" with value "b=c". Input with no
        // '=' leaves value[1] out of range and throws. A non-String argument throws
        // ClassCastException.
        String[]value = ((String)valueObj).split( "=", 2);
        addField(value[0], value[1]);
    }
    
    /** adds a group for an entire policy */
    public void groupAdd (String arg)
    {
        // The id is parsed with -1 passed as the fallback, so text that fails to parse is stored
        // as group -1.
        groups.add( new Long(IntParser.parseLongOrDefault( -1L, arg)));
    }
    
    
    /** removes a group for an entire policy */
    public void groupRemove(Long arg)
    {
        groups.remove(arg);
    }
    
    /** adds a user for an entire policy */
    public void userAdd (String arg)
    {
        users.add(arg);
    }
    
    /** removes a user for an entire policy */
    public void userRemove (String arg)
    {
        users.remove (arg);
    }

    public Object convertObject(Object o) { return o; }
    /** XML representation of policies */
    public String toXml ()
    {
        StringBuffer out= new StringBuffer();
        out.append("\t" + "<new class=\"" + 
            this.getClass().getName() + 
                "\">\n");
            
        out.append ("\t\t<set uid=\"").append(StringUtils.encodeHtmlAmpersand(uid)).append("\"/>\n");
        
        // Each field is written as key=value and read back through setField, which splits at the
        // first '='. So values may contain '=', but keys must not. The HashMap gives no fixed
        // order.
        for (Iterator iter=iterator(); iter.hasNext();)
        {
            Map.Entry element = (Map.Entry) iter.next();
            out.append ("\t\t<method setField=\"")
            .append (escapeHtml(element.getKey ())).append ("=")
            .append(escapeHtml(convertObject(element.getValue()))).append ( "\"/>\n");
        }

        // Groups come from a HashSet, so their order varies. Users come from a TreeSet and are
        // written in sorted order.
        for (Iterator iter=groups.iterator(); iter.hasNext();)
            out.append ("\t\t<add group=\"").append(((Long)iter.next()).toString ()).append ("\"/>\n");
        
        for (Iterator iter=users.iterator(); iter.hasNext();)
            out.append ("\t\t<add user=\"").append(StringUtils.encodeHtmlAmpersand((String)iter.next ())).append ("\"/>\n");
        
        // Subclass XML goes inside the same <new> element, after the common fields, groups and
        // users.
        out.append (toXmlSpecific ());
        out.append ("\t</new>\n");
        return out.toString ();
    }
    
    /** HTML representation of policies */
    public String toHtml ()
    {
        // With showAll true, gaiData is never dereferenced, because the || in getPolicyTree
        // short-circuits. Passing null is fine here.
        return toHtml (true, null);
    }
    
    /** HTML representation of policies */
    public String toHtml (boolean showAll, browserAllowedGaiData gaiData)
    {
        StringBuffer out= new StringBuffer();

        // create a list of all the groups that need to be temp. added for reporting
        tempGroups= new HashSet();
        // Collects each listed user's ancestor groups so getPolicyTree can italicize them. The
        // path entry equal to the login name is skipped, case-insensitively. Every other entry
        // must be numeric, or new Long throws NumberFormatException.
        for (Iterator iter=users.iterator(); iter.hasNext();)
        {
            String name=(String)iter.next();
            for (Iterator path=GaiDirectory.getPathIteratorFromName(name); path.hasNext();)
            {
                String tmp=(String)path.next();
                if (!name.equalsIgnoreCase( tmp))
                    tempGroups.add( new Long( tmp));
            }
        }
        // Adds each listed group's ancestors but not the group itself. Entries that fail to parse
        // become -1.
        for (Iterator iter=groups.iterator(); iter.hasNext();)
        {
            Long rawGroupUid= (Long)iter.next();
            for (Iterator path=GaiDirectory.getPathIteratorFromUid( rawGroupUid.longValue()); path.hasNext();)
            {
                long tmp= IntParser.parseLongOrDefault( -1L, (String)path.next());
                if (rawGroupUid.longValue() != tmp)
                    tempGroups.add( new Long( tmp));
            }
        }
            
        // tempGroups must be filled before createReport runs, because getPolicyTree reads it. It
        // is rebuilt on every toHtml call.
        out.append (HtmlReportUtil.createViewerHeader ("", "rbPolicyGai", HtmlReportUtil.info,
            typeDefinition + " \"" + escapeHtml(uid) + "\"", createReport(showAll, gaiData).toString(),""));

        return out.toString ();
    }

    /** Gets all current info on setup groups and formats accordingly.
     */
    @SuppressWarnings("unchecked")
	private StringBuffer createReport (boolean showAll, browserAllowedGaiData gaiData)
    {
        String methodName = "createReport";
        
        StringBuffer reportBuff = new StringBuffer ();
        // Set Up Timer
        ElapsedTimer time = new ElapsedTimer ();
        // Start of section for groups and users
        reportBuff.append ("<PRE><FONT class=DataLabel>");
        
        // List all setup groups and users
        ElapsedTimer gtime = new ElapsedTimer ();
        // With no groups and no users, the directory tree is not walked at all.
        if (groups.isEmpty() && users.isEmpty())
        {
            reportBuff.append ("This policy is currently not assigned to any users.<BR>");
        }
        else
            reportBuff.append (getPolicyTree (showAll, gaiData, GaiDirectory.getRootGroupUid(), ""));
        reportBuff.append ("<BR><B>Notes:</B>");
        reportBuff.append ("<UL>").append("\n");
        // Note: Groups are bolded and their ids are not
        reportBuff.append (HTML_ID_NOTATION_HEADER).append ("Groups are <B>bolded</B> and IDs are not.").append("\n");
        // Note: italicized groups only have some of the necessary conditions to inherit policy
        reportBuff.append (HTML_ID_NOTATION_HEADER)
            .append ("Groups that are <I>italicized</I> do not adhere to listed policy, but are displayed for hierarchical purpose.").append("\n");
        // Note: a parenthesized number appears after the group and user to denote
        // how much a group contains
        reportBuff.append (HTML_ID_NOTATION_HEADER).append ("The number of IDs within a group is denoted by parentheses.").append("\n");
        // Note: login name listed if full name exists
        reportBuff.append (HTML_ID_NOTATION_HEADER).append ("If an ID has a full name, its login name is shown in parentheses.").append("\n");
        // Append the list of groups and users to the parent string buffer
		reportBuff.append ("</UL>").append ("\n");

        // The timing message is built only when pmin logging is enabled.
        if (logging.getInstance().pminReady())
        {
            logging.getInstance().pmin (CURRENT_CLASS_NAME, methodName, "time to create groups and ids policy report(" + time.describe () + ")");
        }
        
        return (reportBuff);
    }

    /** Recursive function that traverses the entire gaiTree and builds a 
     * corresponding report.  First checks if group is in the list of groups, 
     * then checks if each user is in the list of users to determine how to format.
     */
    @SuppressWarnings("unchecked")
	private StringBuffer getPolicyTree (boolean showAll, browserAllowedGaiData gaiData, long gid, String tabs)
    {   
        String methodName = "getPolicyTree";
        
        StringBuffer outBuff = new StringBuffer();
        // Unless showAll is set, only groups the viewer is allowed to see are
        // printed; their subgroups are still searched.
        boolean rootAdmin = showAll || gaiData.isGroupAllowed(new Long (gid));
       

        // A group hidden from the viewer prints neither itself nor its users. Its subgroups are
        // still walked.
        if (rootAdmin)
        {
            // Start printing group
            if (groups.contains(new Long (gid)))
            {
                outBuff.append(tabs).append("+ <B>").append(escapeHtml(GaiDirectory.getNameFromUid(gid))).append(" (").append(GaiDirectory.getUserCountFromUid(gid)).append(")</B>\n");
            }   
            else if (tempGroups.contains( new Long(gid)))
            {
                outBuff.append( tabs).append( "+ <B><I>").append( escapeHtml(GaiDirectory.getNameFromUid( gid))).append( " (").append( GaiDirectory.getUserCountFromUid( gid)).append( ")</B></I>\n");
            }
        }
                
        // Now check if each user is in the list of users
        for(Iterator groupUsers = GaiStore.getInstance().getTree().getSingleLayerUsers(gid).iterator(); groupUsers.hasNext(); )
        {
            GaiUser currentGaiData = (GaiUser)groupUsers.next();
            if (rootAdmin)
            {
                // Users named in this policy are always listed under every visible group that
                // contains them.
                if (users.contains(currentGaiData.getName()))
                {
                    outBuff.append(tabs).append("\t- ");
                    // A full name of "-" is treated as absent, and only the login name is shown.
                    if (currentGaiData.getFullname() != null  && !currentGaiData.getFullname().equals("-"))
                        outBuff.append(escapeHtml(currentGaiData.getFullname())).append(" (").append(escapeHtml(currentGaiData.getName())).append(")");
                    else
                        outBuff.append(escapeHtml(currentGaiData.getName()));
                    outBuff.append("\n");
                }
                else if (    (groups.contains(new Long (gid)))
                          && (!PolicyManager.getInstance().isUserInOtherPolicy(typeUid, uid, currentGaiData.getName())))
                {
                    // append the user 
                    outBuff.append(tabs);
                    outBuff.append("\t- ");
                    if (currentGaiData.getFullname() != null  && !currentGaiData.getFullname().equals("-"))
                        outBuff.append(escapeHtml(currentGaiData.getFullname())).append(" (").append(escapeHtml(currentGaiData.getName())).append(")");
                    else
                        outBuff.append(escapeHtml(currentGaiData.getName()));
                    outBuff.append("\n");
                }
            }
        }
            
        // Repeat the process for subgroups
        for(Iterator children = GaiStore.getInstance().getTree().getSingleLayerGroupsAndUsers(gid).iterator(); children.hasNext(); )
        {
            GaiUser currentGaiData = (GaiUser)children.next();
            if(currentGaiData.isGroup())
            {
                // Increase level
                outBuff.append(getPolicyTree(showAll, gaiData, currentGaiData.getUid (), tabs + (rootAdmin?"\t":"")));
            }
        }
       
        return (outBuff);
    }

    /** encodes a value as HTML text */
    private static String escapeHtml (Object value)
    {
        // A null value is rendered as the text "null". All five markup characters are escaped, so
        // names can sit in element text or in quoted attributes.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    /** used by children extensions of this class to set the default filtering */
    public void setDefaultValues ()
    {
    }
    
    /** used by children extensions of this class to set the allow all */
    public void setAllowAllValues ()
    {
    }
    
    /** used by children extensions of this class to set the block all */
    public void setBlockAllValues ()
    {
    }
    
    /** used by children extensions of this class to set the block legal liability values */
    public void setBlockLegalLiabilityValues ()
    {
    }
    
    /** used by children extensions of this class to set the block except lunch values */
    public void setBlockExceptLunchValues ()
    {
    }

    /** used by children extensions of this class to set the XML for the specific policy */
    public String toXmlSpecific ()
    {
        return "";
    }
    
    /** used for default sorting */
    @Override
    public int compareTo(Object o)
    {
        String methodName = "compareTo";
        
        int ret = -1;
        
        // Sorts by uid. Any object that is not a policyData compares as -1, and a null uid on this
        // side throws NullPointerException.
        if (o instanceof policyData)
            ret = uidGet().compareTo(((policyData)o).uidGet());
        
        return ret;
    }

    /** accessors and modifiers */
    public void uidSet (String id)
    {
        this.uid = id;
    }
    
    public void typeUidSet (String type)
    {
        this.typeUid=type;
    }
    
    public void fieldsReset ()
    {
        fields.clear ();
    }
    
    public void removeField (String name)
    {
        fields.remove (name);
    }
    
    public void databaseIdSet (int databaseId)
    {
        this.databaseId = databaseId;
    }
    
    public String uidGet ()
    {
        return uid;
    }
    
    public String typeUidGet ()
    {
        return typeUid;
    }

    public Map fieldsGet ()
    {
        // This returns the live map, so changes made by callers alter this policy's filters.
        return fields;
    }
    
    public int databaseIdGet ()
    {
        return (databaseId);
    }
    
    public int instanceIdGet ()
    {
        return (instanceId);
    }
    
    public int identifierGet ()
    {
        // A policy with no database id yet (0) is identified by its in-memory id. For example,
        // databaseId 0 and instanceId 7 give 7, while databaseId 42 gives 42.
        return ((databaseId == 0)? instanceId:databaseId);
    }
    
    public HashSet<Long> groupsGet ()
    {
        // This returns the live set, so caller changes alter the policy's group assignment.
        return groups;
    }
    
    public TreeSet<String> usersGet ()
    {
        // This returns the live set, so caller changes alter the policy's user assignment.
        return users;
    }
    
    public Iterator iterator ()
    {
        return fields.entrySet ().iterator ();
    }

}
