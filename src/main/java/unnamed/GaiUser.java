package unnamed;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Defines a class that contains all data associated with a Web-Access user
 */
public final class GaiUser implements Comparable
{
  /**
   * Class Identifier
   */
  private static final String staticDataTag = "gaiStaticData";
  //--------------------------------------------------------------------------------------------//

  /** Name of the user (user name) */
  private String    name;
  /** Defines the plex data that stores the identifiers for the node
    ELEMENT    ELEMENT SIZE        INDEX RANGE    ELEMENT DESCRIPTION
    UID            16 bits               0 - 15  ID of this user group
    PARENT_ID      16 bits              16 - 31  ID of the parent user group this user/group belongs to
    FILE_ID         8 bits              32 - 39  ID of the gai file that this node was found in
    LINE           12 bits              40 - 51  Line of the gai entry
   */
  private long      packedIds;
  /** Fullname of the user (Real Name) */
  private String    fullname;
  /** UID of the filter policy strategy to use */
  private String    filterUid;
  /** UID of the content policy strategy to use */
  private String    contentUid;
  /** UID of the abuse threshold policy strategy to use */
  private String    thresholdUid;
  /** UID of the display categories policy strategy to use */
  private String    displayCategoriesUid;
  /** UID of the maxIds policy strategy to use */
  private String    maxIdsUid;
  /** UID of the abuse protocol policy strategy to use */
  private String    protocolUid;
  /** Email address for the user */
  private String    emailAddress;
  /** The users primary save directory */
  private String    saveDirectory;
  /** The hashed password */
  private String    passwordHash;
  /** The salt used for deriving the hash */
  private String    passwordSalt;
  /** If this user/group is active (enabled/disabled) */
  private boolean   active;
  /** If this user/group is read-only. */
  private boolean   readOnly;
  /** The id of this entry for the given database */
  private long      databaseId;


  /**
   * Public Constructor
   * @param name name for new entry
   * @param packedIds pack plex ids for new entry
   */
  public GaiUser(String name, long packedIds)
  {
    final String tag = "gaiStaticData";
    // Every policy, contact and password field starts null, which the getters report as "Default"
    // or an empty string. A new entry is active and writable.
    this.name         = name;
    this.filterUid    = null;
    this.contentUid   = null;
    this.thresholdUid = null;
    this.displayCategoriesUid = null;
    this.maxIdsUid    = null;
    this.protocolUid  = null;
    this.emailAddress = null;
    this.saveDirectory= null;
    this.passwordHash = null;
    this.passwordSalt = null;
    //
    this.packedIds    = packedIds;
    //
    this.active       = true;
    this.readOnly     = false;
  }


  /**
   * Copy this entry
   * @return copy of this entry
   */
  public GaiUser copy()
  {
    // The constructor sets name and ids, and every other field is copied after it. A field added
    // to the class must also be added here.
    GaiUser tmp       = new GaiUser(this.name, this.packedIds);
    tmp.fullname      = this.fullname;
    tmp.filterUid     = this.filterUid;
    tmp.contentUid    = this.contentUid;
    tmp.thresholdUid  = this.thresholdUid;
    tmp.displayCategoriesUid = this.displayCategoriesUid;
    tmp.maxIdsUid     = this.maxIdsUid;
    tmp.protocolUid   = this.protocolUid;
    tmp.emailAddress  = this.emailAddress;
    tmp.saveDirectory = this.saveDirectory;
    tmp.active        = this.active;
    tmp.readOnly      = this.readOnly;
    tmp.databaseId    = this.databaseId;
    tmp.passwordHash  = this.passwordHash;
    tmp.passwordSalt  = this.passwordSalt;
    return tmp;
  }


  @Override
  public int hashCode()
  {
    // Only name and packedIds take part, matching equals. Changing either while the entry sits in
    // a hash-based collection makes it unreachable there.
    int hash = 7;
    hash = 83 * hash + Objects.hashCode(this.name);
    // Folds the upper 32 bits into the lower ones, as Long.hashCode does.
    hash = 83 * hash + (int) (this.packedIds ^ (this.packedIds >>> 32));
    return hash;
  }


  @Override
  public boolean equals(Object obj)
  {
    if (obj == null) {
      return false;
    }
    // Requires the exact class; the class is final, so no subclass can match.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final GaiUser other = (GaiUser) obj;
    if (!Objects.equals(this.name, other.name)) {
      return false;
    }
    if (this.packedIds != other.packedIds) {
      return false;
    }
    return true;
  }


  /**
   * Read the given bits from packed ids
   * @param bitIndex start index
   * @param bitCount number of bits to read
   * @return read value
   */
  public long readBits(int bitIndex, int bitCount)
  {
    final String tag = "plexValue";
    // Bit indexes count from the most significant end. Shifting left by bitIndex drops the fields
    // above; the unsigned right shift drops those below and zero-fills. Example: readBits(16, 16)
    // on 0x0003_0002_0000_0000L gives 2. For the widths used here the result is never negative.
    long out = this.packedIds << bitIndex;
    out = out >>> (64 - bitCount);
    return out;
  }


  /**
   * Store into intIds the given bits and value
   *
   * @param bitIndex   start index
   * @param bitCount   number of bits to store into
   * @param setValue   value to store
   */
  public void writeBits(int bitIndex, int bitCount, long setValue)
  {
    final String tag = "plexStore";
    // mask keeps every bit outside the field: lower covers the bits below it, upper the bits above
    // it. bitIndex + bitCount must stay below 64; the fields here end at bit 52.
    long lower = -1L >>> (bitCount + bitIndex);
    // Java masks shift distances to 6 bits, so -1L << 64 would be -1L and keep the whole word. A
    // field at index 0 has nothing above it, so upper must be 0.
    long upper = (bitIndex == 0) ? 0L : (-1L << (64 - bitIndex));
    long mask = lower | upper;
    //
    long tmp = packedIds & mask;
    // * Cut the value down to bitCount bits, then move it into place
    long toStore = setValue << (64 - bitCount);
    // Only the low bitCount bits survive, so oversized or negative values wrap. setLine(5000)
    // stores 904, and -1 fills the field with ones: the uid reads back as 65535, the file id as
    // 255 and the line as 4095.
    toStore = toStore >>> (64 - bitCount);
    // Moves the value so its top bit lands at bitIndex, counted from the most significant end.
    toStore = toStore << (64 - bitIndex - bitCount);
    //
    this.packedIds = tmp | toStore;
  }


  @Override
  public String toString()
  {
    final String tag = "toString";
    StringBuffer tmp = new StringBuffer();
    tmp.append(this.name);
    tmp.append ("(");
    tmp.append (this.packedIds);
    tmp.append (")");
    //
    tmp.append ("[");
    tmp.append(this.getUid());
    tmp.append(",");
    tmp.append(this.getParentUid());
    tmp.append(",");
    tmp.append(this.getFileUid());
    tmp.append(",");
    tmp.append(this.getLine());
    tmp.append(",");
    tmp.append(this.getFilterUid());
    tmp.append(",");
    tmp.append(this.getContentUid());
    tmp.append(",");
    tmp.append(this.getThresholdUid());
    tmp.append(",");
    tmp.append(this.getDisplayCategoriesUid());
    tmp.append(",");
    tmp.append(this.getMaxIdsUid());
    tmp.append(",");
    tmp.append(this.getProtocolUid());
    tmp.append(",");
    tmp.append(this.getEmailAddress());
    tmp.append(",");
    tmp.append(this.getSaveDirectory());
    tmp.append(",");
    tmp.append(this.getPasswordHash());
    tmp.append(",");
    tmp.append(this.getPasswordSalt());
    tmp.append(",");
    tmp.append(this.getDatabaseId());
    tmp.append ("]");
    return tmp.toString();
  }


  /**
   * String representation of this entry suitable for displaying inside of the listbox
   * @param currentIndex current index of this entry
   * @return String representation
   */
  public String toListboxString(int currentIndex)
  {
    final String tag = "toListboxString";
    StringBuffer tmp = new StringBuffer();
    // Groups (nonzero uid) show their name and list index; plain users use the full-name display.
    if (this.getUid() > 0) {
      tmp.append (this.name);
      tmp.append (" (");
      tmp.append (currentIndex);
      tmp.append (")");
    }
    else {
      // * Use the standard display string
      tmp.append (this.toDisplayString(name));
    }
    return tmp.toString();
  }


  /**
   * Produce a display string of this user
   * @param userDefaultName Name to use as a default
   * @return string representation of this user
   */
  public String toDisplayString(String userDefaultName)
  {
    final String tag = "toDisplayString";
    StringBuffer tmp = new StringBuffer();
    // A fullname of "-" counts as absent, as null does.
    if (this.fullname == null || this.fullname.equals("-")) {
      tmp.append(userDefaultName);
    }
    else {
      //
      tmp.append(this.fullname);
      tmp.append(" (");
      tmp.append(userDefaultName);
      tmp.append(")");
    }
    return tmp.toString();
  }


  /**
   * Comparable interface. Compare based on name.
   * @param o object to compare to
   * @return  -1 if o is no GaiUser, else the comparison of the names
   */
  @Override
  public int compareTo(Object o)
  {
    final String tag = "compareTo";
    int output = -1;
    //
    if (o instanceof GaiUser) {
      // Throws NullPointerException when this name is null. A non-GaiUser argument always yields
      // -1.
      output = this.name.compareTo(((GaiUser) o).getName());
    }
    //
    return output;
  }


  /**
   * Perform a reasonable equality check that handles nulls
   * @param in  other user to match
   * @return if the users are equal based on really simple checks
   */
  public boolean isSameAs(GaiUser in)
  {
    boolean out = false;
    // Only entries of the same kind can match: groups by uid, users by name. For users, a null
    // name in the argument matches any user, while a null name here matches only an argument whose
    // name is also null.
    if (null != in && this.isGroup() == in.isGroup()) {
      if (this == in) {
        return true;
      }
      else if (this.isGroup() && this.getUid() == in.getUid()) {
        return true;
      }
      else if (!this.isGroup() && ((null != this.getName() && this.getName().equals(in.getName())) || null == in.getName())){
        return true;
      }
    }
    return out;
  }


  /**
   * Build a user from a gai record.
   * @param in  gai record to read
   * @return the new user
   */
  public static GaiUser fromGaiProperties(GaiRecord in)
  {
    // All four ids start at zero and are written one by one. A missing or unparsable id falls back
    // to -1, which writeBits stores as all ones in that field.
    long unifiedIds = 0;
    GaiUser out = new GaiUser(in.getField("name"), new Long(unifiedIds));
    //
    out.setFileUid(in.getField("fileUid") != null ? ConfigParser.parseLong(-1L, in.getField("fileUid")) : -1L);
    //
    out.setLine(ConfigParser.parseLong(-1L, in.getField("line")));
    //
    out.setName(in.getField("name"));// -- The name is already set in the constructor
    out.setUid(ConfigParser.parseLong(-1L, in.getField("uid")));
    //
    out.setParentUid(ConfigParser.parseLong(-1L, in.getField("parentUid")));
    //
    out.setFullname(in.getField("fullname"));
    // These setters turn "Default" into null, so a record written by toFullGaiProperties reads
    // back to the same unset state.
    out.setFilterUid(in.getField("filterUid"));
    out.setContentUid(in.getField("contentUid"));
    out.setThresholdUid(in.getField("thresholdUid"));
    out.setDisplayCategoriesUid(in.getField("displayCategoriesUid"));
    out.setMaxIdsUid(in.getField("maxIdsUid"));
    out.setProtocolUid(in.getField("protocolUid"));
    out.setEmailAddress(in.getField("emailAddress"));
    out.setSaveDirectory(in.getField("saveDirectory"));
    out.setPasswordHash(in.getField("webAccessPasswordHash"));
    out.setPasswordSalt(in.getField("webAccessPasswordSalt"));
    // The database id is not packed, so -1 is kept as parsed.
    out.setDatabaseId(ConfigParser.parseLong(-1L, in.getField("databaseId")));
    //
    return out;
  }


  /**
   * Produce a gai record properties object from this record
   * @return  resulting gai record
   */
  public GaiRecord toGaiProperties()
  {
    GaiRecord out = new GaiRecord();
    //
    out.putField("parentName", this.name);
    out.putField("parentUid", this.getUid()+"");
    // Unset policy fields are written as "Default" by their getters.
    out.putField("filterUid", this.getFilterUid());
    out.putField("contentUid", this.getContentUid());
    out.putField("thresholdUid", this.getThresholdUid());
    out.putField("displayCategoriesUid", this.getDisplayCategoriesUid());
    out.putField("maxIdsUid", this.getMaxIdsUid());
    out.putField("protocolUid", this.getProtocolUid());
    out.putField("saveDirectory", this.getSaveDirectory());
    //
    return out;
  }


  /**
   * Get a full set of gai properties, which includes data other then just the default data needed for web config
   * @return finished gai record
   */
  public GaiRecord toFullGaiProperties()
  {
    final String tag = "toGaiData";
    GaiRecord out = new GaiRecord();
    //
    out.putField("fileUid", this.getFileUid()+"");
    out.putField("line", this.getLine()+"");
    out.putField("name", this.name);
    out.putField("uid", this.getUid()+"");
    out.putField("parentUid", this.getParentUid()+"");
    out.putField("fullname", this.fullname);
    out.putField("filterUid", this.getFilterUid());
    out.putField("contentUid", this.getContentUid());
    out.putField("thresholdUid", this.getThresholdUid());
    out.putField("displayCategoriesUid", this.getDisplayCategoriesUid());
    out.putField("maxIdsUid", this.getMaxIdsUid());
    out.putField("protocolUid", this.getProtocolUid());
    out.putField("emailAddress", this.getEmailAddress());
    out.putField("saveDirectory", this.getSaveDirectory());
    out.putField("databaseId", this.getDatabaseId() + "");
    out.putField("webAccessPasswordHash", this.getPasswordHash());
    out.putField("webAccessPasswordSalt", this.getPasswordSalt());
    //
    return out;
  }


  /**
   * Get a full set of gai properties, which includes data other then just the default data needed for web config
   * and the name of the parent group.
   * @param myRef account used to resolve the parent name
   * @return finished gai record
   */
  public GaiRecord toGaiPropertiesWithParent(DeviceAddress myRef)
  {
    final String tag = "toGaiData";
    // The parent name comes from a name provider built from this account's certificates. All other
    // keys match toFullGaiProperties.
    AccountService myCis = ServiceLocator.getAccountService(myRef);
    GaiDirectInterfaceWrapper provider = new GaiDirectInterfaceWrapper(myCis);
    GaiRecord out = new GaiRecord();
    //
    out.putField("fileUid", this.getFileUid()+"");
    out.putField("line", this.getLine()+"");
    out.putField("name", this.name);
    out.putField("uid", this.getUid()+"");
    out.putField("parentUid", this.getParentUid()+"");
    out.putField("parentName", provider.getNameByUid(this.getParentUid()));
    out.putField("fullname", this.fullname);
    out.putField("filterUid", this.getFilterUid());
    out.putField("contentUid", this.getContentUid());
    out.putField("thresholdUid", this.getThresholdUid());
    out.putField("displayCategoriesUid", this.getDisplayCategoriesUid());
    out.putField("maxIdsUid", this.getMaxIdsUid());
    out.putField("protocolUid", this.getProtocolUid());
    out.putField("emailAddress", this.getEmailAddress());
    out.putField("saveDirectory", this.getSaveDirectory());
    out.putField("databaseId", this.getDatabaseId() + "");
    out.putField("webAccessPasswordHash", this.getPasswordHash());
    out.putField("webAccessPasswordSalt", this.getPasswordSalt());
    //
    return out;
  }


  /**
   * Convert this user into a JSON representation
   * @return  this user as json
   */
  public JSONObject toJson()
  {
    JSONObject out = new JSONObject();
    // Any exception stops filling, and the partly filled object is still returned.
    try {
      // org.json's put drops the key for a null value, so a null name or fullname leaves its key
      // out. The other getters never return null.
      out.put ("idname", this.name);
      out.put ("uid", this.getUid());
      out.put ("fullname", this.fullname);
      out.put ("emailAddress", this.getEmailAddress());
      out.put ("saveDirectory", this.getSaveDirectory());
      out.put ("policyBlockProtocol", this.getProtocolUid());
      out.put ("policyBlockCategories", this.getFilterUid());
      out.put ("policyBlockContent", this.getContentUid());
      out.put ("policyAbuseThreshold", this.getThresholdUid());
      out.put ("policyDisplayCategories", this.getDisplayCategoriesUid());
      out.put ("policyMaximumIds", this.getMaxIdsUid());
      out.put ("webpasswordhash", this.getPasswordHash());
      out.put ("webpasswordsalt", this.getPasswordSalt());
    }
    catch (Exception err) {}
    //
    return out;
  }


  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @param fullname the fullname to set
   */
  public void setFullname(String fullname) {
    this.fullname = fullname;
  }

  /**
   * @param uid the uid to set
   */
  public void setUid(long uid)
  {
    // Only the low 16 bits are kept; see writeBits.
    writeBits(0, 16, uid);
  }

  /**
   * @param parentUid the parentUid to set
   */
  public void setParentUid(long parentUid)
  {
    writeBits(16, 16, parentUid);
  }

  /**
   * @param fileUid file uid to set
   */
  public void setFileUid (long fileUid)
  {
    // The file id has 8 bits, 0 to 255.
    writeBits(32, 8, fileUid);
  }

  /**
   * @param line  line to set
   */
  public void setLine (long line)
  {
    // The line has 12 bits, so lines above 4095 wrap.
    writeBits(40, 12, line);
  }


  /**
   * @param packedIds plex data to set for ids
   */
  public void setPackedIds (long packedIds) {
    // Replaces all four ids at once, which also changes hashCode and equals.
    this.packedIds = packedIds;
  }


  /**
   * @param active the active to set
   */
  public void setActive(boolean active)
  {
    this.active = active;
  }

  /**
   * @param readOnlyIn the read-only flag to set
   */
  public void setReadOnly(boolean readOnlyIn)
  {
    this.readOnly = readOnlyIn;
  }


  /**
   * @param databaseId set the database id to this value
   */
  public void setDatabaseId(long databaseId) {
    this.databaseId = databaseId;
  }


  /**
   * Storing "Default" as null keeps one form for the unset state; the getter turns null back into
   * "Default".
   */
  public void setFilterUid(String in) {
    this.filterUid = (in == null || !in.equals("Default")) ? in : null;
  }
  public void setContentUid(String in) {
    this.contentUid = (in == null || !in.equals("Default")) ? in : null;
  }
  public void setThresholdUid(String in) {
    this.thresholdUid = (in == null || !in.equals("Default")) ? in : null;
  }
  public void setDisplayCategoriesUid(String in) {
    this.displayCategoriesUid = (in == null || !in.equals("Default")) ? in : null;
  }
  public void setMaxIdsUid(String in) {
    this.maxIdsUid = (in == null || !in.equals("Default")) ? in : null;
  }
  public void setProtocolUid(String in) {
    this.protocolUid = (in == null || !in.equals("Default")) ? in : null;
  }
  public void setEmailAddress(String emailAddress)
  {
    this.emailAddress = (emailAddress == null || !emailAddress.equals("Default")) ? emailAddress : null;
  }
  public void setSaveDirectory(String in)
  {
    this.saveDirectory = (in == null || !in.equals("Default")) ? in : null;
  }
  /**
   * Password fields are stored as given, with no "Default" mapping. Their getters return an empty
   * string for null.
   */
  public void setPasswordHash(String in) {
    this.passwordHash = in;
  }
  public void setPasswordSalt(String in) {
    this.passwordSalt = in;
  }


  /**
   * Get the name of the stored user
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * Get the fullname of the stored user
   * @return the fullname
   */
  public String getFullname() {
    return fullname;
  }

  /**
   * Get the uid of the stored user group/user
   * @return the uid
   */
  public long getUid()
  {
    return readBits(0, 16);
  }

  /**
   * Get the parent uid of the associated group
   * @return the parentUid
   */
  public long getParentUid()
  {
    return readBits(16, 16);
  }

  /**
   * Get the uid of the file
   * @return  uid
   */
  public long getFileUid()
  {
    return readBits(32, 8);
  }

  /**
   * Get the line this entry is stored on
   * @return line this entry is stored on
   */
  public long getLine()
  {
    return readBits(40, 12);
  }


  /**
   * Get ids stored in plex data form
   * @return ids as plex data
   */
  public long getPackedIds () {
    return packedIds;
  }


  public long getDatabaseId() {
    return databaseId;
  }

  /**
   * Pull the name of the filter uid
   * @return name of the filter uid
   */
  public String getFilterUid()
  {
    // An unset policy reads as "Default", and the matching setter maps that text back to null.
    return (filterUid != null) ? filterUid : "Default";
  }
  public String getContentUid()
  {
    return (contentUid != null) ? contentUid : "Default";
  }
  public String getThresholdUid()
  {
    return (thresholdUid != null) ? thresholdUid : "Default";
  }
  public String getDisplayCategoriesUid() {
    return (displayCategoriesUid != null) ? displayCategoriesUid : "Default";
  }
  public String getMaxIdsUid()
  {
    return (maxIdsUid != null) ? maxIdsUid : "Default";
  }
  public String getProtocolUid()
  {
    return (protocolUid != null) ? protocolUid : "Default";
  }
  public String getEmailAddress()
  {
    return (emailAddress != null) ? emailAddress : "Default";
  }
  public String getSaveDirectory()
  {
    return (saveDirectory != null) ? saveDirectory : "Default";
  }
  public String getPasswordHash() {
    return (passwordHash != null) ? passwordHash : "";
  }
  public String getPasswordSalt() {
    return (passwordSalt != null) ? passwordSalt : "";
  }



  /**
   * Indicates if this entry is a group
   * @return if this is a group
   */
  public boolean isGroup() {
    // The uid is read as an unsigned 16-bit value, so this means any nonzero uid. A uid parsed as
    // -1, stored as 65535, also counts as a group.
    return (this.getUid() > 0) ? true : false;
  }

  /**
   * Indicates if this entry is active (configured)
   * @return if it is active
   */
  public boolean isActive() {
    return active;
  }

  /**
   * If this entry is set to read-only.
   * @return if it is read only
   */
  public boolean isReadOnly() {
    return readOnly;
  }
}
