package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import wc.utils.logging.logging;
import wc.utils.policy.policyDataBlockContent;
import wc.utils.utilBlockedContentGroupInfo;
import wc.utils.utilProductPaths;

/**
 * Holds the blocked-content categories read from one xml file: the named groups in a sorted set, a
 * separate default "other" group, and a map from each extension or content-type key to its group.
 * parseData has to run first, since groups, groupByKey and defaultGroup are all null until then.
 */
public class BlockedContent extends XmlObjectReader
{
    private static String componentName = "utilBlockedContent";

    /**
     * A TreeSet with no comparator, so every group added must be Comparable; the XML and UI order
     * follows that ordering. getNameByCatIndex and toXml iterate it without a null check.
     */
    private TreeSet<utilBlockedContentGroupInfo> groups = null;

    /** This hashmap contains all the extensions/object-names mapped to the category
        object they belong to.  */
    private HashMap<String, utilBlockedContentGroupInfo> groupByKey = null;

    /**
     * The backup copy lives at filePath + ".save"; apply refreshes it and parseData restores from it.
     */
    private String filePath = null;

    private FileLoader store = null;

    // This gets switched out for whatever the "other"
    // category is in the xml file that's loaded.
    //
    private utilBlockedContentGroupInfo defaultGroup = null;

    private static String configFileName = "extensions.cfg";
    private static String htmlContentType = "text/html";
    private static String textContentPrefix = "text/";

    /** Builds the object but nothing more */
    public BlockedContent(String filePath)
    {
        super(filePath);

        String methodName = "constructor";

        this.filePath = filePath;

        // Used for the file operations, including the backup copies
        // of the file.
        //
        store = new FileLoader();

    }

    /** Sets up all the data objects that the xml file parser
        fills. Then parses the file. */
    @Override
    public boolean parseData()
    {
        String methodName = "parseData";

        boolean returnValue = true;

        int id = 1;

        boolean useDefaults = false;

        // Fresh collections on every parse, so a second parse starts from empty rather than
        // merging with the first.
        this.groups = new TreeSet();
        this.groupByKey = new HashMap();

        // The default group is not in the list. This is more of a convenience
        // so that we do not search the entire list to find it.  If no category
        // item is found for any content, then this gets used as the category
        // for that content.
        //
        defaultGroup = new utilBlockedContentGroupInfo();
        // Built-in fallback with the same values toXmlDefault writes for the "other" group.
        // onObjectComplete replaces it if the file holds a default group.
        defaultGroup.propKeywordSet("advancedsettings.filtersettings.blockcontent.pre.other.label");
        defaultGroup.overrideNameSet("");
        defaultGroup.catIndexSet("900");

        // Does the file not even exist?
        if (!store.fileExists(filePath))
        {
            // Fall back to the backup file if there is one
            //
            if (!store.fileExists(filePath + ".save"))
            {
                // Only when neither the file nor its backup exists. applyDefault then writes the
                // template, and the parse below reads that template.
                useDefaults = true;

                // Write the default file
                //
                applyDefault();

            }
            else
            {
                // Restore the file from the backup file.
                //
                store.copyFile(filePath + ".save",
                        filePath);
            }

        }

        // This also sets the blocked content in the policy database
        // if it is not empty in the xml.
        //
        returnValue = super.parseData();

        // After a default parse the state is written back, which also copies the fresh template to
        // ".save". The key map is rebuilt from the groups on both branches.
        if (useDefaults)
        {
            // Write out the current state
            //
            apply();

            // Get the extension class mapping
            //
            initExtensionList();
        }
        else
        {
            // Get the extension class mapping
            //
            initExtensionList();
        }

        return returnValue;

    }

    /**
     * Routes each completed object from the parse. A group flagged as default replaces
     * defaultGroup, other groups go into groups, and a TreeSet is taken as the blocked-content
     * list. Anything else is ignored.
     */
    @Override
    public void onObjectComplete(Object obj)
    {

        String methodName = "foundObject";

        if (obj instanceof utilBlockedContentGroupInfo)
        {
            utilBlockedContentGroupInfo groupInfo = (utilBlockedContentGroupInfo)obj;

            if (groupInfo.isDefault())
            {
                this.defaultGroup = groupInfo;
            }
            else
            {
                groups.add(groupInfo);
            }

        }
        else if (obj instanceof TreeSet)
        {
            // This runs during the parse, before initExtensionList. Keys first mapped here to the
            // default group are later overwritten by initExtensionList for any key a real group
            // lists.
            setBlockedContentList((TreeSet) obj);
        }

    }

    /** Reads the extensions file into the blocked content of the default
        startup policy, saves the policies and writes this object's file. */
    public void convertTextToXml()
    {
        String methodName = "convertTextToXml";

        String s;

        // Get the default policy
        //
        policyDataBlockContent pdbc =
            (policyDataBlockContent) PolicyManager.getInstance().getStartupPolicy("Default",
                    "BLOCK_CONTENT");

        // Without a "Default" BLOCK_CONTENT startup policy nothing is read, saved or written.
        if (pdbc != null)
        {
            // Make sure we have all the defaults in place when we are done
            //
            pdbc.setDefaultValues();

            // Read the extensions file
            //
            FileLoader loader = new FileLoader();
            String fileContents = loader.getFile(utilProductPaths.createDbPath(BlockedContent.configFileName), true);

            // getFile signals a read failure with the literal string "ERROR". Even then the
            // policies are saved and the xml file is rewritten below.
            if (fileContents.equals("ERROR"))
            {
                if (logging.getInstance().perrReady())
                {
                    logging.getInstance().perr(BlockedContent.componentName, methodName, "ERROR: Could not read (" + BlockedContent.configFileName + ")");
                }
            }
            else
            {
                ArrayList tokens = StringUtils.tokenizeToList(fileContents, "\n");

                if (tokens != null)
                {
                    Iterator iter = tokens.iterator();

                    while (iter.hasNext())
                    {
                        s = (String)iter.next();

                        // Skip the entry count line and comment lines
                        //
                        if ((s.indexOf("COUNT") == -1) && (!s.startsWith("#")))
                        {
                            if (s.endsWith("/*"))
                            {
                                pdbc.setBlockedContent(s.toLowerCase().substring(0, s.length() - 2));
                            }
                            else
                            {
                                pdbc.setBlockedContent(s.toLowerCase());
                            }
                        }
                    }

                }
                else
                {
                    if (logging.getInstance().perrReady())
                    {
                        logging.getInstance().perr(BlockedContent.componentName, methodName, "ERROR: No tokens found (" + fileContents + ")");
                    }
                }
            }

            // Write the policies to disk
            //
            PolicyManager.getInstance().saveToDisk();

            // Rewrites the xml from the current groups; the list read above goes only into the
            // policy.
            this.apply();

        }

    }

    /** Adds the given content types to the blocked content of the default
        startup policy, maps new ones to the default group, then saves. */
    public void setBlockedContentList(TreeSet list)
    {
        // Every call saves the policies and rewrites the xml file, even when list or the policy is
        // null. groupByKey must already exist, which parseData guarantees.
        String methodName = "setBlockedContentList";
        policyDataBlockContent pdbc =
            (policyDataBlockContent) PolicyManager.getInstance().getStartupPolicy("Default",
                    "BLOCK_CONTENT");

        if (list != null && pdbc != null)
        {
            Iterator iter = list.iterator();

            while (iter.hasNext())
            {
                String s = ((String)iter.next()).toLowerCase();

                // "text/html" and "text/" are never added to the policy or the key map.
                if (s.equals(BlockedContent.htmlContentType) ||
                        s.equals(BlockedContent.textContentPrefix))
                {
                    continue;
                }

                // An existing mapping is kept. Only unknown keys go to whatever defaultGroup is at
                // this moment, so if the file's default group is read after the list, these keys
                // keep the built-in default object.
                if (! groupByKey.containsKey(s))
                {

                    groupByKey.put(s, this.defaultGroup);

                }

                pdbc.setBlockedContent(s);

            }
        }

        // Write the policies to disk
        //
        PolicyManager.getInstance().saveToDisk();

        this.apply();

    }

    /** Sets up the extension to group data structure: every content key
        of every group is mapped to its group.
        */
    public void initExtensionList()
    {
        // Keys go in exactly as the groups store them, while both lookups lower-case their input,
        // so only lower-case group keys can ever match. When two groups list the same key, the one
        // later in the set's order wins.
        String methodName = "initExtensionList";

        if (this.groups != null)
        {

            Iterator groupIter = groups.iterator();

            while (groupIter.hasNext())
            {
                utilBlockedContentGroupInfo group =
                    (utilBlockedContentGroupInfo)groupIter.next();

                Iterator keyIter = group.contentIteratorGet();

                while (keyIter.hasNext())
                {
                    this.groupByKey.put((String)keyIter.next(), group);
                }

            }

        }
        else
        {
            // This means we have inited but not parsed yet.
            //
            this.groupByKey = null;

        }

        return;

    }

    /** This gets the extension from the end of the object name, starting at
        the last dot and ending before any "?". Without a dot after the first
        character the whole name is returned.

        @param fileNameStr Can be a filename or a directory path for which you
        want to know the extension.
    */
    public static String getExtension(String fileNameStr)
    {

        // Examples: "dir/file.TAR.GZ?x=1" gives ".gz", and "page?f=a.zip" gives ".zip" because the
        // "?" only cuts when it comes after the dot. ".profile" has its dot at index 0, so the
        // whole name is returned. The result keeps the dot, matching keys such as ".swf". A null
        // argument throws.
        String methodName = "getExtension";

        // Fill in the tokenized extension here
        //
        String extension = null;

        int dotIndex = fileNameStr.lastIndexOf('.');

        int endQuestionIndex = fileNameStr.indexOf('?');

        // Extension chars begin at the dot and
        // end at the end of the string or (if it exists)
        // the "?" (beginning of the arguments).
        //
        if (dotIndex > 0)
        {

            // Default to the end of the string or position
            // of the "?" if it comes after the dot
            //
            int lastPos = fileNameStr.length();

            if (endQuestionIndex > dotIndex)
            {
                lastPos = endQuestionIndex;
            }

            extension =
                fileNameStr.substring(dotIndex, lastPos);

        }
        else
        {
            // Default to the whole fileNameStr
            //
            extension = fileNameStr;
        }

        return extension.toLowerCase();

    }

    public static String getFilename(String pathname)
    {
        // Examples: "/a/B.txt?x=1" gives "b.txt". A trailing slash as in "/a/b/", or no slash at
        // all, returns the whole input lower-cased. "/a/?q" gives "?q", since the "?" must come
        // after the first filename character.
        String methodName = "getFilename";

        // Fill in the tokenized filename here
        //
        String filename = null;

        // Get the position of the last slash.
        //
        int slashIndex = pathname.lastIndexOf('/');

        // Get the position of the first "?" so that we can lop
        // off all the extra stuff at the end if necessary.
        //
        int questionIndex = pathname.indexOf('?');

        // Filename chars begin after the last slash and
        // end at the end of the string or (if it exists)
        // the "?" (beginning of the arguments).
        //
        if ((slashIndex >= 0) && ((slashIndex + 1) < pathname.length()))
        {
            // Default the end to either the questionIndex (if it exists)
            // or to the end of the string.
            //
            int lastPos = pathname.length();

            if (questionIndex > (slashIndex + 1))
            {
                lastPos = questionIndex;
            }

            filename =
                pathname.substring(slashIndex + 1, lastPos);

        }
        else
        {
            // Default to the whole pathname
            //
            filename = pathname;
        }

        return filename.toLowerCase();

    }

    public String getExtensionCategoryName(String extensionName)
    {
        String methodName = "getExtensionCategoryName";

        // Throws if parseData has not run, because defaultGroup is still null.
        String returnValue = this.defaultGroup.nameGet();

        if (logging.getInstance(  ).pmedReady(  ))
        {
            logging.getInstance().pmed(  componentName,
                        methodName, "Checking the category name for extension (" +
                        extensionName + ")" );
        }

        utilBlockedContentGroupInfo groupInfo =
            this.getUtilBlockedContentGroupInfoByExtension(extensionName);

        // Without a group info the default category name is used.
        //
        if (groupInfo != null)
        {
             returnValue = groupInfo.nameGet();

        }

        if (logging.getInstance(  ).pminReady(  ))
        {
            logging.getInstance().pmin(  componentName,
                        methodName, "Extension of (" + extensionName +
                        ") is categorized as (" + returnValue + ")" );

        }

        return returnValue;

    }

    public String getContentCategoryName(String contentType)
    {

        String methodName = "getContentCategoryName";

        // Throws if parseData has not run, because defaultGroup is still null.
        String returnValue = this.defaultGroup.nameGet();

        if (logging.getInstance(  ).pmedReady(  ))
        {
            logging.getInstance().pmed(  componentName,
                        methodName, "Checking the category for content-type (" +
                        contentType + ")" );
        }

        utilBlockedContentGroupInfo groupInfo =
            this.getUtilBlockedContentGroupInfoByContent(contentType);

        // Without a group info the default category name is used.
        //
        if (groupInfo != null)
        {
             returnValue = groupInfo.nameGet();

        }

        if (logging.getInstance(  ).pminReady(  ))
        {
            logging.getInstance().pmin(  componentName,
                        methodName, "ContentType (" + contentType +
                        ") is categorized as (" + returnValue + ")" );

        }

        return returnValue;

    }

    public utilBlockedContentGroupInfo getUtilBlockedContentGroupInfoByContent(String contentType)
    {
        // Tries the full lower-cased type first, then the part up to and including the first "/".
        // For example, "audio/mpeg" falls back to the "audio/" key of the audio group. Returns
        // null for a null type or a null or empty map.
        String methodName = "getUtilBlockedContentGroupInfoByContent";

        utilBlockedContentGroupInfo groupInfo = null;

        int index;

        if (logging.getInstance(  ).pmedReady(  ))
        {
            logging.getInstance().pmed(  componentName,
                        methodName, "Getting the blocked info object for content-type (" +
                        contentType + ")" );
        }

        if (contentType != null)
        {

            if (this.groupByKey != null)
            {
                if (!this.groupByKey.isEmpty())
                {
                    groupInfo =
                        this.groupByKey.get(contentType.toLowerCase());
                    if (groupInfo == null)
                    {
                        if ((index =
                                contentType.indexOf('/')) != -1)
                        {
                            groupInfo =
                                this.groupByKey.get(contentType.toLowerCase().
                                        substring(0, index + 1));
                        }
                    }

                }
                else
                {
                    if (logging.getInstance(  ).pmedReady(  ))
                    {
                        logging.getInstance().pmed(  componentName,
                                    methodName, "WARNING: Group Info list is empty." );
                    }
                }

            }

        }

        if (logging.getInstance(  ).pmedReady(  ))
        {
            logging.getInstance().pmed(  componentName,
                        methodName, "Blocked info object for content-type (" +
                        contentType + ") -> (" + groupInfo + ")" );
        }

        return groupInfo;

    }

    public utilBlockedContentGroupInfo getUtilBlockedContentGroupInfoByExtension(String extensionName)
    {
        // The argument may be a whole file name or URL, because it is reduced to its extension
        // first: "clip.MOV?t=1" looks up ".mov".
        String methodName = "getUtilBlockedContentGroupInfoByExtension";

        utilBlockedContentGroupInfo groupInfo = null;

        if (logging.getInstance(  ).pmedReady(  ))
        {
            logging.getInstance().pmed(  componentName,
                        methodName, "Getting the blocked info object for extension (" +
                        extensionName + ")" );
        }

        if (extensionName != null)
        {

            if (this.groupByKey != null)
            {
                if (!this.groupByKey.isEmpty())
                {
                     groupInfo =
                         this.groupByKey.get(BlockedContent.
                                 getExtension(extensionName).toLowerCase());
                }
                else
                {
                    if (logging.getInstance(  ).pmedReady(  ))
                    {
                        logging.getInstance().pmed(  componentName,
                                    methodName, "WARNING: Group Info list is empty." );
                    }
                }

            }

        }

        if (logging.getInstance(  ).pmedReady(  ))
        {
            logging.getInstance().pmed(  componentName,
                        methodName, "Blocked info object for extension (" +
                        extensionName + ") -> (" + groupInfo + ")" );
        }

        return groupInfo;

    }

    /** Lets the caller iterate over the list of utilBlockedContentGroupInfo
        objects of which there is one for each category of block object, as
        defined in the xml file.
        @return An Iterator so the caller can iterate over the utilBlockedContentGroupInfo
        objects, or null if there is no list.
        */
    public Iterator getContentCategoryInfoIterator(  )
    {
        String methodName = "getContentCategoryInfoIterator";

        Iterator itr = null;

        if (this.groups != null)
        {
             itr = this.groups.iterator(  );
        }

        return itr;

    }

    /** Gets the name of the group with the given category index.
        */
    public String getNameByCatIndex(Integer catIndex)
    {
        // The default group is not in groups, so its index never matches here. groups must be
        // non-null and catIndex non-null.
        String returnValue = null;

        Iterator extenIterator;

        // Walk the group list and return with the name of the group
        // that has this category index
        //
        extenIterator = groups.iterator();
        while (extenIterator.hasNext())
        {
            utilBlockedContentGroupInfo groupInfo =
                (utilBlockedContentGroupInfo)extenIterator.next();

            if (groupInfo.catIndexGet() == catIndex.intValue())
            {
                returnValue = groupInfo.nameGet();
                break;
            }

        }

        // If we got here, then the lookup failed. This happens when we have blocked
        // content but there is no catIndex associated with it.
        //
        if (returnValue == null)
        {
            // Return the first one in the map so we are not returning
            // a null, and the caller doesn't have to deal with it.
            //
            Iterator tempItr = groupByKey.values().iterator();

            // HashMap order is unspecified, so this is whichever group the map yields first, not
            // necessarily the default.
            if (tempItr.hasNext())
            {
                returnValue = ((utilBlockedContentGroupInfo)tempItr.next()).nameGet();
            }

        }

        // If we still have null, then nothing is mapped.  So we just send
        // back the "other" name in the default category.
        //
        if (returnValue == null)
        {
            returnValue = defaultGroup.nameGet();
        }

        return returnValue;

    }

    /** @return Returns true only if this entire group is contained in the set
        passed to this routine. If so, then this routine also deletes all the vals
        from the passed-in set that are in the blockedContentGroupInfo.
        */
    public boolean isContentCategoryGroupChecked(HashSet policyTypes,
            utilBlockedContentGroupInfo groupInfo)
    {
        // Example: with policyTypes {".zip", ".tar", ".gz", ".exe", ".mp3"} and a group holding
        // the first four, this returns true and leaves {".mp3"}. A null group or a null or empty
        // set returns false. An empty group against a non-empty set returns true and removes
        // nothing.
        String methodName = "isContentCategoryGroupChecked";

        Iterator contentGroupIterator = null;

        // Default to unchecked
        //
        boolean returnValue = false;

        if ((groupInfo != null) &&
                policyTypes != null &&
                ! policyTypes.isEmpty())
        {
            // Walk the group extension objects and make sure they are all checked
            //
            contentGroupIterator =
                groupInfo.contentIteratorGet();

            // The routine starts with a "true" value. After this point, the
            // returnValue only records whether or not all the extensions in
            // this group are contained in the policy types passed to this
            // routine.
            //
            returnValue = true;

            // Stops at the first key the set lacks; nothing is removed in that case.
            while (contentGroupIterator.hasNext() && returnValue)
            {
                returnValue = policyTypes.contains((String)contentGroupIterator.next());

            }

            // Remove all the extensions that are in this object
            // from the policy set
            //
            if (returnValue)
            {
                // Reset the iterator
                //
                contentGroupIterator =
                    groupInfo.contentIteratorGet();

                while (contentGroupIterator.hasNext())
                {
                    // Remove the entries that are in this group from the
                    // policy set.
                    //
                    policyTypes.remove((String)contentGroupIterator.next());

                }

            }

        }

        return returnValue;

    }

    /** This method writes a complete dump of the state of the object.
        It outputs only lines of text. And outputs only with "\n" newline.
        @return String representation of the object.
        */
    @Override
    public String toString()
    {
        String methodName = "toString";

        StringBuffer returnValue = new StringBuffer();
        Iterator categoryIterator = null;

        returnValue.append("\n***************************************************************\n");

        returnValue.append("Content Category Info\n");
        if (this.groups != null)
        {
            categoryIterator =
                this.groups.iterator();

            while (categoryIterator.hasNext())
            {
                returnValue.append("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
                returnValue.append((utilBlockedContentGroupInfo)categoryIterator.
                        next());
                returnValue.append("\n");
                returnValue.append("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
            }

        }
        else
        {
            returnValue.append("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
            returnValue.append("No content category info available\n");
            returnValue.append("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
        }

        returnValue.append("Blocked Content\n");

        returnValue.append("***************************************************************\n");

        return returnValue.toString();

    }

    // The group look-ups as the console and the block pages call them; the file is read at first use.
    public Iterator<utilBlockedContentGroupInfo> groupIterator()
    {
        if (this.groups == null)
        {
            if (this.filePath == null)
            {
                // The shared reader takes db/content.xml of the product paths in force at first use.
                this.filePath = utilProductPaths.createDbPath("content.xml");
                setFile(this.filePath);
            }
            parseData();
        }
        return this.groups == null ? java.util.Collections.emptyIterator() : this.groups.iterator();
    }

    public Iterator<utilBlockedContentGroupInfo> getContentGroups()
    {
        return groupIterator();
    }

    public boolean matches(java.util.Set<String> policyTypes, utilBlockedContentGroupInfo groupInfo)
    {
        return isContentCategoryGroupChecked(new HashSet(policyTypes), groupInfo);
    }

    public utilBlockedContentGroupInfo findContentGroup(String contentType)
    {
        groupIterator();
        return getUtilBlockedContentGroupInfoByContent(contentType);
    }

    public utilBlockedContentGroupInfo findExtensionGroup(String extensionName)
    {
        groupIterator();
        return getUtilBlockedContentGroupInfoByExtension(extensionName);
    }

    public utilBlockedContentGroupInfo getGroupInfo(String url)
    {
        return findExtensionGroup(getExtension(url));
    }

    public String getContentXml()
    {
        groupIterator();
        return toXml();
    }


    /** This is called to write this object to a string for storage to an xml file. */
    public String toXml()
    {
        // The default group is always written first. No blocked-content set is written, so
        // rereading this file does not call setBlockedContentList.
        String methodName = "toXml";

        StringBuffer buf = new StringBuffer();

        buf.append("<top>\n");

        buf.append(defaultGroup.toXml());
        buf.append("\n");

        Iterator iter = groups.iterator();

        while (iter.hasNext())
        {
            buf.append(((utilBlockedContentGroupInfo)iter.next()).toXml());
            buf.append("\n");
        }

        buf.append("</top>\n");

        return buf.toString();

    }

    /** Returns a stream of string data suitable for writing to an xml file
        and containing the initial pulldown values for the category files.
        */
    public String toXmlDefault()
    {
        // Template used when neither the file nor its backup exists. The category indexes run 900
        // to 908, with 900 as the "other" group.
        String methodName = "toXmlDefault";

        StringBuffer buf = new StringBuffer();

        buf.append("<top>\n");

        // The default "other" group comes first.
        //
        utilBlockedContentGroupInfo groupInfo = new
            utilBlockedContentGroupInfo();
        groupInfo.propKeywordSet("advancedsettings.filtersettings.blockcontent.pre.other.label");
        groupInfo.overrideNameSet("");
        groupInfo.catIndexSet("900");

        buf.append(groupInfo.toXml());
        buf.append("\n");

        groupInfo = new utilBlockedContentGroupInfo();
        groupInfo.propKeywordSet("advancedsettings.filtersettings.blockcontent.pre.animation.label");
        groupInfo.overrideNameSet("");
        groupInfo.catIndexSet("901");
        groupInfo.contentAdd(".swf");
        groupInfo.contentAdd(".jar");

        buf.append(groupInfo.toXml());
        buf.append("\n");

        // Next group
        //
        groupInfo = new utilBlockedContentGroupInfo(   );
        groupInfo.propKeywordSet("advancedsettings.filtersettings.blockcontent.pre.audio.label");
        groupInfo.overrideNameSet("");
        groupInfo.catIndexSet("902");
        groupInfo.contentAdd(".mp3");
        groupInfo.contentAdd(".wav");
        groupInfo.contentAdd(".ram");
        // A prefix key ending in "/" matches any subtype through the prefix lookup.
        groupInfo.contentAdd("audio/");

        buf.append(groupInfo.toXml());
        buf.append("\n");

        // Next group
        //
        groupInfo = new utilBlockedContentGroupInfo(   );
        groupInfo.propKeywordSet("advancedsettings.filtersettings.blockcontent.pre.docs.label");
        groupInfo.overrideNameSet("");
        groupInfo.catIndexSet("903");
        groupInfo.contentAdd(".doc");
        groupInfo.contentAdd(".pdf");

        buf.append(groupInfo.toXml());
        buf.append("\n");

        // Next group
        //
        groupInfo = new utilBlockedContentGroupInfo(   );
        groupInfo.propKeywordSet("advancedsettings.filtersettings.blockcontent.pre.downloads.label");
        groupInfo.overrideNameSet("");
        groupInfo.catIndexSet("904");
        groupInfo.contentAdd(".zip");
        groupInfo.contentAdd(".tar");
        groupInfo.contentAdd(".gz");
        groupInfo.contentAdd(".exe");

        buf.append(groupInfo.toXml());
        buf.append("\n");

        // Next group
        //
        groupInfo = new utilBlockedContentGroupInfo(   );
        groupInfo.propKeywordSet("advancedsettings.filtersettings.blockcontent.pre.images.label");
        groupInfo.overrideNameSet("");
        groupInfo.catIndexSet("905");
        groupInfo.contentAdd(".jpg");
        groupInfo.contentAdd(".gif");
        groupInfo.contentAdd(".bmp");
        groupInfo.contentAdd("image/");

        buf.append(groupInfo.toXml());
        buf.append("\n");

        // Next group
        //
        groupInfo = new utilBlockedContentGroupInfo(   );
        groupInfo.propKeywordSet("advancedsettings.filtersettings.blockcontent.pre.spyware.label");
        groupInfo.overrideNameSet("");
        groupInfo.catIndexSet("906");
        groupInfo.contentAdd(".ods");
        groupInfo.contentAdd("application/oleobject");

        buf.append(groupInfo.toXml());
        buf.append("\n");

        // Next group
        //
        groupInfo = new utilBlockedContentGroupInfo(   );
        groupInfo.propKeywordSet("advancedsettings.filtersettings.blockcontent.pre.video.label");
        groupInfo.overrideNameSet("");
        groupInfo.catIndexSet("907");
        groupInfo.contentAdd(".mpeg");
        groupInfo.contentAdd(".mov");
        groupInfo.contentAdd(".qtm");
        groupInfo.contentAdd("video/");
        groupInfo.contentAdd("application/x-fcs");

        buf.append(groupInfo.toXml());
        buf.append("\n");

        // Next group
        //
        groupInfo = new utilBlockedContentGroupInfo(   );
        groupInfo.propKeywordSet("advancedsettings.filtersettings.blockcontent.pre.scripting.label");
        groupInfo.overrideNameSet("");
        groupInfo.catIndexSet("908");
        groupInfo.contentAdd(".vbs");
        groupInfo.contentAdd(".js");

        buf.append(groupInfo.toXml());
        buf.append("\n");

        // Empty blocked content set
        //
        groupInfo = new utilBlockedContentGroupInfo(   );
        // The empty set comes after every group, so all groups are already in place when
        // onObjectComplete passes it to setBlockedContentList, which writes the file.
        buf.append("\t<new class=\"java.util.TreeSet\">\n");
        buf.append("\t</new>\n");

        buf.append("</top>\n");

        return buf.toString();

    }

    /**
    * Copies the file to its backup file and writes the current state of
    * this object to the file.
    */
    public boolean apply()
    {
        // The current file is copied to ".save" before it is overwritten, so the backup always
        // holds the previous contents. The copy's result is ignored; false means only that putFile
        // failed.
        String methodName = "apply";

        // Default to success
        //
        boolean ret = true;

        // Copy our current file to the backup file
        //
        store.copyFile(filePath,
                filePath + ".save");

        if (!store.putFile(filePath, toXml(),
                true))
        {
            ret = false;

            // Print an error
            //
            if (logging.getInstance(  ).perrReady(  ))
                logging.getInstance().perr(  componentName,
                        methodName,
                        "ERROR: Could not write (" + this + ") to file(" +
                                filePath + ") with putFile" );
        }

        return ret;

    }

    /**
    * This routine overwrites the file with the default template file.
    */
    public boolean applyDefault()
    {
        // Unlike apply, this makes no backup copy first.
        String methodName = "applyDefault";

        // Default to success
        //
        boolean ret = true;

        if (!store.putFile(filePath,
                toXmlDefault(), true))
        {
            ret = false;

            // Print an error
            //
            if (logging.getInstance(  ).perrReady(  ))
                logging.getInstance().perr(  componentName,
                        methodName,
                        "ERROR: Could not write default (" + this + ") to file(" +
                                filePath + ") with putFile" );
        }

        return ret;

    }

    /** This simply returns the name of the default category. */
    public String getDefaultCategoryName()
    {
        return defaultGroup.nameGet();

    }

}
