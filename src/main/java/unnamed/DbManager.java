package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;
import wc.utils.utilProductPaths;

/**
 * Class handles database operations for Superview.
 */
public class DbManager 
{
  /**
   * The instance is built when the class initializes, so the constructor's reload and config
   * rewrite run on first use of DbManager, before any caller can add configs.
   */
  private static final String MANAGER_NAME = "dbManager";
  private static final String PRODUCT_NAME = "Superview";
  private static String cachedPath = null;
  private HashMap<String, DbConfig>      configs;
  private HashMap<String, PreparedQuery> statements;
  private SchemaStatements schema;
  private DocumentBuilder xmlBuilder;
  
  //Singleton 
  private static DbManager instance = new DbManager();
  public static final DbManager getInstance()
  {
    return instance;
  }
  
  /**
  * Sole constructor.  
  */
  private DbManager()
  {
    final String ident = "dbInstance";
    this.configs       = new HashMap<>();
    statements         = new HashMap<>();
    schema             = new SchemaStatements();
    try
    {
      // The builder takes the factory's settings when it is created, so the entity features must
      // be set before newDocumentBuilder. Every parse in this class uses this one builder: config
      // file, statements and schema.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // do not resolve external entities while parsing
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setExpandEntityReferences(false);
      xmlBuilder = factory.newDocumentBuilder();
    }
    catch(ParserConfigurationException googlyEyes)
    {
      if(logging.getInstance().perrReady())
      {
        logging.getInstance().perr(MANAGER_NAME, ident, "ERROR: Cannot instantiate document builder for XML. (" + googlyEyes + ")");
      }
      // The builder stays null from here on, and each later parse dereferences it, so XML loading
      // depends on this step succeeding.
      xmlBuilder = null;
    }
    // Reload fills the maps first, and then the loaded configs are written back with their stored
    // encrypted passwords. If nothing loaded, the file is left as it is.
    reload();
    if(!configs.isEmpty())
    {
      writeConfigs(configs.values(), false);
    }
  }
  
  /**
   * Returns the default connection configuration for 
   * the database manager.  If a default configuration
   * has not been specified, the first configuration
   * that is not flagged keep alive is used.
   * @return DbConfig  The default configuration.
   */
  public DbConfig getDefaultConfig()
  {
    return getConfig((String)null);
  }
  
  /**
  * Lookup connection config by name.
  * @param alias  String used as key into config.
  * @return DbConfig  The matching configuration.
  */
  public DbConfig getConfig(String alias)
  {
    DbConfig defaultDb = null;
    // A null alias picks the first config not flagged keep alive in HashMap order, which does not
    // follow file order. The result is null when the map is empty, when every config is keep
    // alive, or when the alias is unknown.
    if(alias == null)
    {
      for(DbConfig onDeck : configs.values())
      {
        if(!onDeck.isKeepAlive())
        {
          defaultDb = onDeck;
          break;
        }
      }
    }
    else
    {
      defaultDb = configs.get(alias);
    }
    return defaultDb;
  }
  
  /**
  * Add connection config. 
  * NOTE OLD CONFIGS OVERWRITTEN
  * @param config A single database's configuration
  * loaded onto the config map by it's alias.
  */
  public void addConfig(DbConfig config)
  {
    // Configs are keyed by alias, so a second config with the same alias replaces the first.
    configs.put(config.getAlias(), config);
  }  
  
  /**
  * Dumps all connection configurations to stdout for manual inspection.  
  */
  public void printConfigs()
  {
    System.out.println(configs);
  }  
  
  /**
  * Add a statement. 
  * NOTE OLD STATMENTS OVERWRITTEN
  * @param name Key for the statement map.
  * @param statement The statement loaded onto the map by its name
  */
  public void addStatement(String name, PreparedQuery statement)
  {
    statements.put(name, statement);
  }  
  
  
  /**
  * Reloads all connection configurations and statements. 
  */
  public final void reload() 
  {   
    // Both maps are emptied before loading, so a missing or invalid config file leaves no configs
    // and no statements. Statements load only when a config exists, because loadJar reads the
    // default config's type.
    configs.clear();
    statements.clear();
    loadConfigs(getConfigFilePath());
    if(!configs.isEmpty())
    {
      String queryFile = utilProductPaths.createRootPath(utilProductPaths.getFileSeparator() + "queries.jar");
      loadJar(queryFile);
    }
    logConfigs();
  }
  
  /**
  * Fetches a statement by identifier name. 
  * @param name Text string used as key into statement map.
  * @return PreparedQuery One or more SQL queries from JAR file. 
  */
  public PreparedQuery getStatement(String name)
  {
    return statements.get(name);
  }  
  
  /**
  * Write local configuration data to a file. 
  * WARNING,  THIS ASSUMES THAT ALL CONFIGS SHOULD BE WRITTEN TO DISK.  
  * @param encryptPasswords When true a new encryption is 
  * calculated on password strings, when false the existing encrypted 
  * password string is written out.
  * @return boolean True on success else false. 
  * @see DbConfig
  */
  public boolean saveAllConfigs(Boolean encryptPasswords)
  {
    // A null argument throws NullPointerException on unboxing.
    return writeConfigs(configs.values(), encryptPasswords.booleanValue());
  }
  
  /**
  * Writes a single configuration to a file. 
  * @param config The database configuration to write.
  * @return boolean True on success else false. 
  * @see DbConfig
  */
   
  public boolean saveConfig(DbConfig config)
  {
    HashMap<String, DbConfig> configForWriting = new HashMap<>(configs);
    configForWriting.put(config.getAlias(), config);
    // The file is the one saveAllConfigs writes, so the other loaded configs are written with
    // this one, which replaces a loaded config of the same alias.
    return writeConfigs(configForWriting.values(), false);
  }
  
  /**
  * Write local configuration data to a file. 
  * @param configSet Database configurations to write.
  * @param hashPasswords NOTE PASSWORDS CAN BE MIXED. Boolean true will
  * recalculate a new encrypted string, false signals the stored encrypted 
  * string should be written.
  * @return boolean True on success else false. 
  * @see DbConfig
  */
  public boolean writeConfigs(Collection<DbConfig> configSet, boolean hashPasswords)
  {
    final String ident = "writeConfig";
    boolean success = false;
    
    StringBuffer strBuf = new StringBuffer();
    // Each config sits in its own config element, the tag loadConfigs searches for, under a TOP
    // root.
    strBuf.append("<TOP>").append("\n");
    for(DbConfig config : configSet)
    {
      strBuf.append("\t").append("<config>").append("\n");
      strBuf.append(config.toXmlFragment(hashPasswords)).append("\n");
      strBuf.append("\t").append("</config>").append("\n");
    }
    strBuf.append("</TOP>").append("\n");
    String configPath = getConfigFilePath();
    
    FileHelper fio = new FileHelper();
    if(!fio.write(configPath, strBuf, true))
    {
      if(logging.getInstance().perrReady())
      {
        logging.getInstance().perr(MANAGER_NAME, ident, "ERROR:unable to store database configuration. (" + configPath + ")");
      }
      loggingEvent.systemError("ERROR:unable to  store database configuration. (" + configPath + ")");
    }
    else
    {
      loggingEvent.system("Stored database configuration.");
      success = true;
    }
    return success;
  }
  
  /**
  * Load statements and schema names from the query JAR file.
  * @param qf Path to the JAR file.
  */   
  public void loadJar(String qf) 
  {
    final String ident = "loadJar";
    String dbFlavor = "JavaDB";
    DbConfig dc = getDefaultConfig();
    // Types are matched case-sensitively, so any other type, including a differently cased one,
    // selects the JavaDB queries. A null type throws NullPointerException in the switch.
    switch(dc == null ? "" : dc.getType())
    {
      case("mysql")       : { dbFlavor = "MySQL";     break; }
      case("sqlserver")   : { dbFlavor = "SQLServer"; break; }
      default             : { dbFlavor = "JavaDB";    break; } 
    }
    Map<String, byte[]> queryFiles = JarResourceLoader.readAllEntries(qf);
    for(Map.Entry<String, byte[]> entry : queryFiles.entrySet())
    {
      final String sql       = ".sql";
      final String schemaKey = "schema.cfg";
      String filePath        = entry.getKey();
      InputStream is         = new ByteArrayInputStream(entry.getValue());
      // This skips directory entries and names of four characters or fewer, such as ".sql" on its
      // own.
      if(filePath.length() > sql.length() && !filePath.endsWith("/"))
      {
        // A failure on one entry is logged, and the loop moves on to the next entry.
        try
        {
          if(filePath.endsWith(sql))
          {
            // The flavor must occur after the first character of the path. "q/MySQL/add.sql"
            // qualifies, but "MySQL/add.sql" (index 0) does not.
            if(filePath.indexOf(dbFlavor) > 0)
            {
              PreparedQuery pc;
              if(logging.getInstance().pminReady())
              {
                logging.getInstance().pmin(MANAGER_NAME, ident, "Parsing \"" + filePath  + "\" statement.");
              }
              if(filePath.contains("bulkInsert"))
              {
                pc = parseStatement(is);
              }
              else
              {
                pc = parseStatement(is);
              }
              if(pc != null)
              {
                // The key is the name after the last slash, so "q/MySQL/add.sql" becomes
                // "add.sql". Two entries with the same file name for one flavor collide, and the
                // one read later wins.
                int idx = filePath.lastIndexOf("/");
                if(idx == -1)
                {
                  idx = 0;
                }
                else
                {
                  idx++;
                }
                statements.put(filePath.substring(idx), pc);
              }
            }
          }
          else if(filePath.endsWith(schemaKey))
          {
            if(logging.getInstance().pminReady())
            {
              logging.getInstance().pmin(MANAGER_NAME, ident, "Parsing \"" + filePath  + "\" statement.");
            }
            loadSchema(is);
          }
        }
        catch(SAXException googlyeyes)
        {
          if(logging.getInstance().perrReady())
          {
            logging.getInstance().perr(MANAGER_NAME, ident, "ERROR: Invalid XML for (" + filePath + ")." + googlyeyes);
          }
        }
        catch(IOException exception)
        {
          if(logging.getInstance().perrReady())
          {
            logging.getInstance().perr(MANAGER_NAME, ident, "ERROR: Reading file for (" + filePath + ")." + exception);
          }
        }
      }
    }
  }
  
  /**
   * Parse SQL statements and parameter hints from XML into a
   * collection of objects.
   * @param is XML input stream.
   * @return PreparedQuery SQL queries and parameter hints.
   */
  private PreparedQuery parseStatement(InputStream is) throws SAXException, IOException
  {
    NodeList nl;
    PreparedQuery pc = null;

    // Only the first statement element is used, and its text content includes the text of any
    // nested elements.
    Document doc  = xmlBuilder.parse(is);
    nl = doc.getElementsByTagName("statement");
    if(nl.getLength() > 0)
    {
      //<statement name = "insert_placeholder" ignoreErrors="false">
      Element e = (Element)nl.item(0);
      String sql = e.getTextContent();
      if(sql != null)
      {
        pc = new PreparedQuery();
        sql = formatSql(sql);
        pc.setSql(sql);
        // getAttribute returns an empty string for an absent attribute, and Boolean.valueOf of
        // that is false. A missing ignoreErrors therefore replaces the constructor default with
        // false.
        pc.setIgnoreErrors(Boolean.valueOf(e.getAttribute("ignoreErrors")));
        pc.setNumParams(ConfigParser.parseInt(0, e.getAttribute("numberOfParams")));
      }
    }
    return pc;
  }

  /**
   * Parse database schema creation names.
   * @param is XML input stream.
   */
  private void loadSchema(InputStream is) throws SAXException, IOException
  {
    NodeList nl;
    // The drops, creates and indexes elements must all be present. item(0) yields null for a
    // missing one, and the next call then throws NullPointerException, which loadJar does not
    // catch. Names are appended to the schema lists, and reload does not clear those lists.
    Document doc   = xmlBuilder.parse(is);
    Element topElm = (Element)doc.getElementsByTagName("drops").item(0);
    // This matches statement elements at any depth below the section, in document order.
    nl             = topElm.getElementsByTagName("statement");
    for(int i = 0; i < nl.getLength(); i++)
    {
      Element e = (Element)nl.item(i);
      schema.addDrop(e.getAttribute("name"));
    }
    topElm         = (Element)doc.getElementsByTagName("creates").item(0);
    nl             = topElm.getElementsByTagName("statement");
    for(int i = 0; i < nl.getLength(); i++)
    {
      Element e = (Element)nl.item(i);
      schema.addCreate(e.getAttribute("name"));
    }
    topElm         = (Element)doc.getElementsByTagName("indexes").item(0);
    nl             = topElm.getElementsByTagName("statement");
    for(int i = 0; i < nl.getLength(); i++)
    {
      Element e = (Element)nl.item(i);
      schema.addIndex(e.getAttribute("name"));
    }
  }
  
  /**
   * Trim the leading tabs of the first non-empty line off each
   * line in a SQL statement, drop empty lines and remove the
   * trailing newline character.
   * @param sql SQL text.
   * @return String the trimmed SQL. 
   */  
  private String formatSql(String sql) throws IOException
  {
    StringBuilder strBuf = new StringBuilder(sql.length());
    BufferedReader br = new BufferedReader(new StringReader(sql));
    String line       = br.readLine();
    // The offset is the count of leading tabs on the first non-empty line, and it stays fixed for
    // the rest of the text. Spaces are not counted. With two tabs before SELECT and three before
    // FROM, the offset is 2, and FROM keeps one tab.
    int    shaveCow   = -1;
    while(line != null)
    {
      if(!line.equals(""))
      {
        if(shaveCow  == -1)
        {
          shaveCow = 0;
          char[] chars = line.toCharArray();
          for(int i = 0; i < chars.length; i++)
          {
            if(chars[i] == '\t')
            {
              shaveCow++;
              continue;
            }
            break;
          }
        }
        // A later line shorter than the offset resets the offset to 0 for that line and every line
        // after it.
        if(shaveCow > line.length())
        {
          System.out.println("Offending line (" + line + "), offset (" + shaveCow + "). (" + sql + ")");
          shaveCow = 0;
        }
        // The offset cuts characters whatever they are, so a line indented with spaces loses its
        // first characters too. Lines of only whitespace are not empty, so they are kept.
        strBuf.append(line.substring(shaveCow)).append("\n");
      }
      line = br.readLine();
    }
    // This removes the final newline. Input with no non-empty line leaves the builder empty, and
    // this call then throws StringIndexOutOfBoundsException.
    strBuf = strBuf.deleteCharAt(strBuf.length() - 1);
    return strBuf.toString();
  }
  
  /**
* Load configurations from an XML file.
   * @param cf path to the configuration file.
   */   
   public void loadConfigs(String cf) 
   {
     final String ident = "loadConfigs";
      NodeList nl;
      
      try 
      {
         // Configs are added to the existing map without clearing it; reload is what clears it
         // first.
         Document doc = xmlBuilder.parse(new File(cf));
         nl = doc.getElementsByTagName("config");
         for(int x = 0; x < nl.getLength(); x++)
         {
            Element e = (Element)nl.item(x);
            DbConfig conf = new DbConfig();
            // Each set element may carry any of these attributes. When several set elements give
            // the same attribute, the last one wins.
            NodeList propList = e.getElementsByTagName("set");
            for(int i = 0; i < propList.getLength(); i++)
            {
               Element propElm = (Element)propList.item(i);
               if(propElm.hasAttribute("alias"))
               {
                  conf.setAlias(propElm.getAttribute("alias"));
               }
               if(propElm.hasAttribute("type"))
               {
                  conf.setType(propElm.getAttribute("type"));
               }
               if(propElm.hasAttribute("name"))
               {
                  conf.setName(propElm.getAttribute("name"));
               }
               if(propElm.hasAttribute("schema"))
               {
                  conf.setSchema(propElm.getAttribute("schema"));
               }
               if(propElm.hasAttribute("databaseLocation"))
               {
                  conf.setDatabaseLocation(propElm.getAttribute("databaseLocation"));
               }
               if(propElm.hasAttribute("username"))
               {
                  conf.setUser(propElm.getAttribute("username"));
               }
               if(propElm.hasAttribute("password"))
               {
                  conf.setPassword(propElm.getAttribute("password"));
               }
               if(propElm.hasAttribute("passwordDecrypt"))
               {
                  conf.setEncryptedPassword(propElm.getAttribute("passwordDecrypt"));
               }
               if(propElm.hasAttribute("server"))
               {
                  conf.setServer(propElm.getAttribute("server"));
               }
               if(propElm.hasAttribute("port"))
               {
                  conf.setPort(propElm.getAttribute("port"));
               }
               if(propElm.hasAttribute("bulkinsertFolder"))
               {
                  conf.setBulkinsertFolder(propElm.getAttribute("bulkinsertFolder"));
               }
               if(propElm.hasAttribute("useJtds"))
               {
                  conf.setUseJtds(propElm.getAttribute("useJtds"));
               }
            }
            // A later config with the same alias replaces an earlier one.
            configs.put(conf.getAlias(), conf);
         }
      }    
      catch(SAXException googlyeyes)
      {
         if(logging.getInstance().perrReady())
         {
           logging.getInstance().perr(MANAGER_NAME, ident, "ERROR: Invalid XML for (" + cf  + ")." + googlyeyes);
         }
      }
      catch(IOException exception)
      {
         if(logging.getInstance().perrReady())
         {
           logging.getInstance().perr(MANAGER_NAME, ident, "ERROR: Reading file for (" + cf  + ")." + exception);
         }
      }
   }
   
  /**
  * Tests the database connection by opening and closing it.
   * @return boolean True on success else false.  
   */  
  public boolean checkConnection() 
  {
    final String ident = "checkConnection";
    
    boolean success = false;
    try
    {
      // Of the exceptions, only SQLException maps to false. With no default config, getDefaultConfig
      // returns null and the result is false.
      DbConfig dc = getDefaultConfig();
      if(dc != null)
      {
        dc.getConnection().releaseConnection();
        success = true;
      }
    }
    catch(SQLException bummer)
    {
      if(logging.getInstance().perrReady())
      {
        logging.getInstance().perrStackTrace(MANAGER_NAME, ident, bummer);
      }
    } 
    return success; 
  }
  
  /**
   * Profiles the loaded configurations at profile level min.
   */  
  private void logConfigs() 
  {
    final String ident = "toProfiler";
    if(logging.getInstance().pminReady())
    {
      configs.values().stream().forEach((config) -> 
      {
        logging.getInstance().pmin(MANAGER_NAME, ident, config.toString());
      });
    }
  }
  
  /** 
    * Returns the name of the runtime product.  This is a hook so a runtime 
    * can have a custom display name.
    * @return PRODUCT_NAME A text string naming this product.
    */
   public final String getProductName()
   {
     return PRODUCT_NAME;
   }
   
  /**
  * Returns the schema statement identifiers.
   * @return SchemaStatements
   */   
   public final SchemaStatements getSchema()
   {
     return schema;
   }
   
  /**
  * Returns the default configuration file path for the product.
   * @return String
   */   
   public final String getConfigFilePath()
   {
     return utilProductPaths.createDbPath("dbs.cfg");
   }
}
