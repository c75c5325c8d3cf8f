package unnamed;

import java.util.ArrayList;

/**
 * Class manages database table DDL and related SQL. 
 */  
public class SchemaStatements
{
  private static final String SCHEMA_NAME = "dbSchema";
  /**
   * Each list keeps names in the order added, which in loadSchema is document order, and
   * duplicates are kept.
   */
  private final ArrayList<String> drops;
  private final ArrayList<String> creates;
  private final ArrayList<String> indexes;
  
  /**
   * Sole constructor. 
   */
  public SchemaStatements()
  {
    drops       = new ArrayList<>();
    creates     = new ArrayList<>();
    indexes     = new ArrayList<>();
  }

  /**
   * Add a DROP statement identifier.
   * @param str Key for manager's statment table.
   */
  public final void addDrop(String str)
  {
    drops.add(str);
  }

  /**
   * Add a CREATE statement identifier.
   * @param str Key for manager's statment table.
   */
  public final void addCreate(String str)
  {
    creates.add(str);
  }

  /**
   * Add an INDEX statement identifier.
   * @param str Key for manager's statment table.
   */
  public final void addIndex(String str)
  {
    indexes.add(str);
  }

  /**
   * Return an ordered list of drop identifiers.
   * @return ArrayList DROP statement keys.
   */
  public final ArrayList<String> getDrops()
  {
    // All three getters return the live list, so changes made by a caller alter this object.
    return drops;
  }

  /**
   * Return an ordered list of create identifiers.
   * @return ArrayList CREATE statement keys.
   */
  public final ArrayList<String> getCreates()
  {
    return creates;
  }

  /**
   * Return an ordered list of index identifiers.
   * @return ArrayList INDEX statement keys.
   */  
  public final ArrayList<String> getIndexes()
  {
    return indexes;
  }
}
