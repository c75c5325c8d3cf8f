package wc.utils.database;

import unnamed.DbManager;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

import unnamed.PreparedQuery;
import unnamed.XmlScriptSerializer;

import wc.cf.server.cfsCfgMaster;
import wc.utils.logging.logging;
import wc.utils.utilProperties;

public class dbCall
{

    private static final String CURRENT_CLASS_NAME = "dbCall";
    private String key, color, statementName, statement;
    private String encoding;
    private Boolean ignoreErrors;
    private String formattedStatement; // contains the statement after it has been formatted by PROPERTIES
    private ArrayList<Object> params;
    private int numberOfParams;
    private boolean usePropertiesFormatting;
    private boolean sendStringAsEncodedByteArray = false;

    private boolean usePropertiesFormattingSafe;

    public dbCall(String statementName)
    {

        this.usePropertiesFormattingSafe = (cfsCfgMaster.productInfo != null) ? cfsCfgMaster.productInfo.isCloudEnvironment() : false;

        this.encoding = "UTF-8";
        this.key = statementName;
        this.color = "";
        this.statementName = statementName;
        this.formattedStatement = null;
        this.usePropertiesFormatting = false;

        PreparedQuery prepQuery = DbManager.getInstance().getStatement(statementName);
        if (prepQuery != null)
        {
            this.statement = prepQuery.getSql();
            this.numberOfParams = prepQuery.getNumParams();
            this.ignoreErrors = prepQuery.isIgnoreErrors();
            this.params = new ArrayList<Object>(this.numberOfParams);
            this.usePropertiesFormatting = this.statement.indexOf("{") != -1;
        }
        else
        {
            this.statement = null;
            this.numberOfParams = -1;
            this.params = new ArrayList<Object>(1); // Start at one and grow as necessary.
            this.ignoreErrors = false;
        }

    }

    public dbCall(String statementName, ArrayList<Object> params) throws SQLException
    {
        this(statementName);
        this.addAll(params);
    }

    public dbCall(dbCall val) throws SQLException
    {
        this(val.statementName, val.params);
        this.key = val.key;
        this.usePropertiesFormattingSafe = val.usePropertiesFormattingSafe;
    }

    /**
     * Prepares the statement on the given connection.
     */
    public PreparedStatement prepare(Connection dbc) throws SQLException
    {
        return this.prepare(dbc, -1);
    }

    /**
     * Prepares the statement on the given connection; a flag other than -1 is passed on to
     * Connection.prepareStatement.
     */
    public PreparedStatement prepare(Connection dbc, int flag) throws SQLException
    {
        String methodName = "prepare";
        // Make sure we have a statement to send.

        if (this.statement == null)
        {
            if (logging.getInstance().perrReady()) logging.getInstance().perr(CURRENT_CLASS_NAME, methodName, "ERROR: Missing statement (" + this.statementName + ")");
            throw new SQLException("Missing \"" + this.statementName + "\" statement.");
        }
        else if (this.params.size() != this.numberOfParams)
        {
            throw new SQLException("ERROR: \"" + this.statementName + "\" needs " + this.numberOfParams + " parameters. "
                            + "Currently only " + this.params.size() + " parameters " + this.params + " added.");
        }

        String sql = this.statement;
        ArrayList<Object> bindParams = this.params;

        // Safe formatting: each collection parameter becomes a list of placeholders.
        if ((this.usePropertiesFormatting) && (this.usePropertiesFormattingSafe == true))
        {

            int n = 0;
            ArrayList<Object> tmpParams = new ArrayList<Object>();
            for (Object param : this.params)
            {

                if (param instanceof Collection)
                {
                    Collection<String> data = (Collection<String>) param;
                    String replaceStr = "(?" + StringUtils.repeat(",?", (data.size() - 1)) + ")";

                    sql = sql.replaceAll("[{]" + n + "[}]", replaceStr);
                    tmpParams.addAll(data);
                    n++;
                }
                else
                {
                    throw new SQLException("safePropertiesFormatting only supports passing collections as parameters.");
                }
            }
            bindParams = tmpParams;
        }
        if ((this.usePropertiesFormatting) && (this.usePropertiesFormattingSafe == false))
        {
            if ((cfsCfgMaster.productInfo != null) && (cfsCfgMaster.productInfo.isCloudEnvironment() == true) && (logging.getInstance().perrReady()))
            {
                logging.getInstance().perr(CURRENT_CLASS_NAME, methodName,
                                "WARNING(" + this.statementName + "): Do not use propertiesFormating on dbCall in a cloud enviornment.");
            }

            Object[] formatParams = new Object[this.numberOfParams];
            int c = 0;
            for (Object param : this.params)
            {
                if (param instanceof Collection)
                {
                    // we are processing a group of arguments for an in clause
                    Collection<Object> values = (Collection<Object>) param;
                    StringBuffer ph = new StringBuffer();
                    ph.append("(");
                    if (this.params.size() > 0)
                    {
                        for (Object value : values)
                        {
                            if (value instanceof String)
                            {
                                ph.append("'");
                            }

                            ph.append(value instanceof String ? ((String) value).replace("'", "''") : value);

                            if (value instanceof String)
                            {
                                ph.append("'");
                            }
                            ph.append(",");
                        }
                        ph.setCharAt(ph.length() - 1, ')');
                    }
                    else
                    {
                        ph.append(")");
                    }
                    formatParams[c++] = ph;
                }
                else
                {
                    formatParams[c++] = param.toString();
                }

            }
            // Set our formatted statement.
            this.formattedStatement = utilProperties.format(this.statement, formatParams);
        }
        else
        {
            this.formattedStatement = sql;
        }
        PreparedStatement stmt;
        if (flag == -1)
        {
            stmt = dbc.prepareStatement(this.formattedStatement);
        }
        else
        {
            stmt = dbc.prepareStatement(this.formattedStatement, flag);
        }

        if ((!this.usePropertiesFormatting || this.usePropertiesFormattingSafe == true) && (!bindParams.isEmpty()))
        {

            int n = 1;
            for (Object param : bindParams)
            {
                // optionally send Strings as byte arrays in the configured encoding
                if (this.sendStringAsEncodedByteArray && (param instanceof String))
                {
                    try
                    {
                        stmt.setBytes(n++, ((String) param).getBytes(this.encoding));
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        throw new SQLException(e);
                    }
                }
                else
                {
                    stmt.setObject(n++, param);
                }
            }

        }

        return stmt;
    }

    public void prepare(PreparedStatement stmt) throws SQLException
    {
        int n = 1;
        for (Object param : this.params)
        {
            stmt.setObject(n++, param);
        }

    }

    public void add(Object param) throws SQLException
    {
        if (this.params.size() > this.numberOfParams)
        {
            throw new SQLException("ERROR: \"" + this.statementName + "\" only accepts " + this.numberOfParams + " parameters. "
                            + "Cannot add parameter: " + param);
        }
        this.params.add(param);
    }

    public void add(int i, Object param) throws SQLException
    {
        if (i > this.numberOfParams)
        {
            throw new SQLException("ERROR: \"" + this.statementName + "\" only accepts " + this.numberOfParams + " parameters. "
                            + "Cannot add parameter " + param + " to index: " + i);
        }

        this.params.add(i, param);
    }

    public void addAll(Collection<? extends Object> params) throws SQLException
    {
        if (this.params.size() + params.size() > this.numberOfParams)
        {
            throw new SQLException("ERROR: \"" + this.statementName + "\" only accepts " + this.numberOfParams + " parameters. "
                            + "Cannot add parameters: " + params.toString());
        }
        this.params.addAll(params);
    }

    public void addAll(int i, Collection<? extends Object> params) throws SQLException
    {
        if (i + params.size() > this.numberOfParams)
        {

            throw new SQLException("ERROR: \"" + this.statementName + "\" only accepts " + this.numberOfParams + " parameters. "
                            + "Cannot add parameters: " + params.toString() + " to index " + i);
        }
        this.params.addAll(params);
    }

    public String toXmlScript(String i)
    {
        String methodName = "toXmlScript";
        StringBuffer s = new StringBuffer();
        s.append(i).append("<object class=\"").append(getClass().getName()).append("\">\n");
        ArrayList<Object> vals = new ArrayList<Object>();
        vals.add(this.statementName);
        vals.add(this.params);
        s.append(XmlScriptSerializer.serialize(vals, i));
        s.append(i).append("</object>\n");
        return s.toString();
    }

    /*
     * Accessors and Mutators
     */
    /*
     * Mutators
     */
    public final void keySet(String key)
    {
        this.key = key;
    }

    public final void colorSet(String color)
    {
        this.color = color;
    }

    public final void sendStringAsEncodedByteArraySet(boolean flag)
    {
        this.sendStringAsEncodedByteArray = flag;
    }

    public final void setByteArrayEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public final void ignoreErrorsSet(Boolean flag)
    {
        this.ignoreErrors = flag;
    }

    public final void useSafePropertiesFormattingSet(Boolean isSafe)
    {
        this.usePropertiesFormattingSafe = isSafe;
    }

    /*
     * Accessors
     */
    public final String keyGet()
    {
        return this.key;
    }

    public final String colorGet()
    {
        return this.color;
    }

    public final String statementNameGet()
    {
        return this.statementName;
    }

    public final String formattedStatementGet()
    {
        return this.formattedStatement;
    }

    public final String getParameters()
    {
        return (this.params != null) ? this.params.toString() : "EMPTY";
    }

    public final ArrayList<Object> paramsGet()
    {
        return this.params;
    }

    public final int numberOfParametersGet()
    {
        return this.numberOfParams;
    }

    public final boolean usePropertiesFormattingGet()
    {
        return this.usePropertiesFormatting;
    }

    public final boolean ignoreErrorsGet()
    {
        return this.ignoreErrors;
    }
}
