package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

import wc.utils.logging.logging;

/**
 * A cache of the existing gai constants.
 * - Static Data Tree
 * - Associated File Lines
 */
public final class GaiStore
{
  //--------------------------------------------------------------------------------------------//
  private static final String staticsTag = "gaiStatics";
  /**
   * Created lazily under the class lock in getInstance. The public constructor still allows
   * separate instances.
   */
  private static GaiStore instance;
  /**
   * Get the standard static instance that is defined for the Gai Store
   * @return standard static instance of a GaiStore
   */
  public synchronized static GaiStore getInstance()
  {
    final String tag = "getInstance";
    if (instance == null)
      instance = new GaiStore ();
    //
    return instance;
  }
  //--------------------------------------------------------------------------------------------//


  //--------------------------------------------------------------------------------------------//
  // Start Object Specific Settings
  //--------------------------------------------------------------------------------------------//
  private GroupTree tree;
  /**
   * Line numbers per file, keyed by the fileUid text of each record as given. Each list holds a
   * line at most once.
   */
  private HashMap<String, java.util.ArrayList<String>> fileLines;
  /**
   * Cleared by reset; only setDirty sets it.
   */
  private boolean dirty;
  //--------------------------------------------------------------------------------------------//
  // Stop Object Specific Settings
  //--------------------------------------------------------------------------------------------//


  /**
   * Default ctor
   */
  public GaiStore()
  {
    final String tag = "gaiStatics";
    //
    reset();
  }


  /**
   * Reset fields and make this instance the same as it would be if it was just created
   */
  public void reset()
  {
    final String tag = "reset";
    //
    // * Initialize fields and tree design
    this.dirty = false;
    // New objects replace the old ones, so references taken earlier from getTree or getFileLines
    // still point at the discarded tree and map.
    tree  = new GroupTree ();
    fileLines = new HashMap<> ();
  }


  /**
   * Use a gai properties object to add data to an existing tree object
   * @param tree tree to add the gai record to
   * @param gaiProperties  gai properties object with which to do lookups
   * @return result of adding to the tree, or 2 if the entry could not be found afterwards
   */
  public static int addToTreeWithDatabaseId(GroupTree tree, GaiRecord gaiProperties)
  {
    // A missing fileUid becomes -1. The record must hold a numeric databaseId, and a numeric uid
    // when hasUid is true, or parsing throws NumberFormatException.
    final String tag = "addGaiDataToTreeWithDatabaseId";
    //
    int output = tree.addNode(gaiProperties.getField("name"),
                          ConfigParser.parseInt(-1, gaiProperties.getField("uid")),
                          gaiProperties.getField("parentName"),
                          ConfigParser.parseInt(-1, gaiProperties.getField("parentUid")),
                          (gaiProperties.getField("fileUid") != null ? ConfigParser.parseInt(-1, gaiProperties.getField("fileUid")) : -1),
                          ConfigParser.parseInt(-1, gaiProperties.getField("line")),
                          gaiProperties.getField("filterUid"),
                          gaiProperties.getField("contentUid"),
                          gaiProperties.getField("fullname"),
                          gaiProperties.getField("thresholdUid"),
                          gaiProperties.getField("displayCategoriesUid"),
                          gaiProperties.getField("maxIdsUid"),
                          gaiProperties.getField("protocolUid"),
                          gaiProperties.getField("emailAddress"),
                          gaiProperties.getField("saveDirectory"),
                          gaiProperties.getField("webAccessPasswordHash"),
                          gaiProperties.getField("webAccessPasswordSalt"));
    //
    if (logging.getInstance().pdebugReady()) {
      logging.getInstance().pdebug(staticsTag, tag, String.format("Tree add returned %d for %s", output, gaiProperties));
    }
    //
    // * Store the database id of this entry
    GaiUser temp = null;
    // * Find the given user
    if (gaiProperties.hasUid()) {
      if (logging.getInstance().pdebugReady()) {
        logging.getInstance().pdebug(staticsTag, tag, String.format("Looking up group uid %d for %s", Long.valueOf(gaiProperties.getField("uid")), gaiProperties));
      }
      // Entries with a uid are found by it; the others are found by name.
      temp = tree.findByUid(Long.valueOf(gaiProperties.getField("uid")));
    }
    else {
      if (logging.getInstance().pdebugReady()) {
        logging.getInstance().pdebug(staticsTag, tag, String.format("Looking up user %s for %s", gaiProperties.getField("name"), gaiProperties));
      }
      temp = tree.findNode(gaiProperties.getField("name"));
    }
    if (null == temp) {
      if (logging.getInstance().pdebugReady()) {
        logging.getInstance().pdebug(staticsTag, tag, String.format("ERROR: Did not find %s.", gaiProperties));
      }
      // 2 replaces whatever addNode returned, so a lookup miss and a failed add give the same
      // code.
      output = 2;
    }
    else {
      // * Store the database id into this user
      temp.setDatabaseId(Integer.parseInt(gaiProperties.getField("databaseId")));
    }
    //
    return output;
  }


  /**
   * Use a gai record to add data to an existing tree object
   * @param tree object with which to do lookups
   * @param gaiRecord object with which to do lookups
   * @return result of adding the node to the tree
   */
  public static int addToTree(GroupTree tree, GaiRecord gaiRecord) {

    int successful = tree.addNode(gaiRecord.getField("name"),
                        ConfigParser.parseInt(-1, gaiRecord.getField("uid")),
                        gaiRecord.getField("parentName"),
                        ConfigParser.parseInt(-1, gaiRecord.getField("parentUid")),
                        ConfigParser.parseInt(-1, gaiRecord.getField("fileUid")),
                        ConfigParser.parseInt(-1, gaiRecord.getField("line")),
                        gaiRecord.getField("filterUid"),
                        gaiRecord.getField("contentUid"),
                        gaiRecord.getField("fullname"),
                        gaiRecord.getField("thresholdUid"),
                        gaiRecord.getField("displayCategoriesUid"),
                        gaiRecord.getField("maxIdsUid"),
                        gaiRecord.getField("protocolUid"),
                        gaiRecord.getField("emailAddress"),
                        gaiRecord.getField("saveDirectory"),
                        gaiRecord.getField("webAccessPasswordHash"),
                        gaiRecord.getField("webAccessPasswordSalt"));

    return successful;
  }


  /**
   * Add the given static/constant data
   * @param entry static data to add
   * @return true if the tree accepted the entry
   */
  public synchronized boolean addStatic(GaiRecord entry)
  {
    final String tag = "addStatic";
    boolean addUsernameEntry = false;
    //
    // * Store the tree properly
    if (logging.getInstance().pmedReady()) {
      logging.getInstance().pmed(staticsTag, tag, "Adding Static Data For: " + entry.toString());
    }
    // Only a zero status reports success. Any other status records the entry's file line instead.
    int status = addToTree(tree, entry);
    if (status == 0) {
      addUsernameEntry = true;
    }
    else {
      // * Remember the line of this entry for its file
      ArrayList <String> lines = fileLines.get(entry.getField("fileUid"));
      if (lines == null) {
        lines = new ArrayList <> ();
        fileLines.put(entry.getField("fileUid"), lines);
      }
      if (!lines.contains(entry.getField("line"))) {
        lines.add(entry.getField("line"));
      }
    }
    //
    return addUsernameEntry;
  }


  /**
   * Computes the next open user id we can use
   * @return next open uid (first 1 that is not in use). Or -1 if none is free up to 0xFFFF
   */
  public synchronized long getOpenUid()
  {
    final String tag = "getOpenUid";

    // The scan starts at 1, so uid 0 is never handed out. With uids 1 to 3 in use it returns 4.
    long foundUid = 1;
    while (tree.getEntries(foundUid) != null) {
      ++foundUid;
    }
    // Uids are packed into 16 bits, so 0xFFFF is the largest that fits.
    if (foundUid > 0xFFFF) {
      foundUid = -1;
    }
    else {
      // * Mark this UID as taken
      tree.reserveUid(foundUid);
    }
    return foundUid;
  }


  /**
   * @param dirty the dirty to set
   */
  public final void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  /**
   * @return the dirty
   */
  public final boolean isDirty() {
    return dirty;
  }

  @Override
  public final String toString()
  {
    return tree.toString();
  }


  /**
   * @return the tree
   */
  public final GroupTree getTree() {
    return tree;
  }

  /**
   * @return the fileLines
   */
  public final HashMap<String, ArrayList<String>> getFileLines() {
    return fileLines;
  }
}
