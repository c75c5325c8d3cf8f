package unnamed;

import wc.cf.server.cfsCfgMaster;

/**
* Holds distinct SQL statements for a single query. 
* @see DbManager Hold instances of this type
*/
public class PreparedQuery
{
  private static final String STATEMENT_NAME = "dbStatement";
  private String  sql;
  private int     numParams;
  private boolean ignoreErrors;
  
  /**
  * Sole constructor.  Instances are created by:
  * - DbManager.parseStatement
  */
  public PreparedQuery()
  {
    sql      = null;
    numParams  = 0;
    // Errors are ignored by default unless the product runs in strict mode, and with no product
    // info the default is true. parseStatement always overwrites this with the statement's
    // ignoreErrors attribute.
    ignoreErrors = cfsCfgMaster.productInfo != null ? !cfsCfgMaster.productInfo.isStrictMode() : true;
  }
  
  /**
  * Sets the SQL statements.
  * @param sql String for execution against the database in single line form.
  */
  public final void setSql(String sql)
  {
    this.sql = sql;
  }

  /**
  * Sets the number of parameters used in the SQL statement.
  */
  public final void setNumParams(Integer numParams)
  {
    // A null argument throws NullPointerException on unboxing.
    this.numParams = numParams.intValue();
  }

  /**
  * Sets the flag indicating errors can be ignored when executing this statement.
  */
  public final void setIgnoreErrors(Boolean ignoreErrors)
  {
    this.ignoreErrors = ignoreErrors.booleanValue();
  }

  /**
  * Returns the SQL statements.
  * @return String The SQL query. 
  */
  public final String getSql()
  {
    return sql;
  }

  /**
  * Returns the number of parameters used in the SQL statement 
  */
  public final int getNumParams()
  {
    return numParams;
  }

  /**
  * Returns flag indicating if errors should be ignored when executing this statement. 
  */
  public final boolean isIgnoreErrors()
  {
    return ignoreErrors;
  }
}
