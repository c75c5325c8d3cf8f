package unnamed;

import java.io.IOException;
import java.time.ZonedDateTime;

/**
 * This represents a reference to a dashboard panel. This delegates the construction fo the object to a pre-defined
 * JSON template specified by the <tt>templateName</tt> parameter.
 */
public class DashboardQuery extends AbstractSearchQuery {

    /**
     * The template is loaded by name through readResource whenever the query text is requested.
     */
    private final String templateName;

    /**
     * Create a new instance of this query
     *
     * @param templateName the name of the template resource
     */
    public DashboardQuery( final String templateName, final ZonedDateTime startDate, final ZonedDateTime stopDate ) {
        super( startDate, stopDate );
        this.templateName = templateName;

        // subfieldsize defaults to the inherited sampleSize, and setSubfieldSize replaces it.
        params.put( "subfieldsize", Integer.toString( sampleSize ) );
    }

    /**
     * Set the name of the field to pull data from
     *
     * @param field the field to pull from
     */
    public final void setField( final String field ) {
        params.put( "field", field );
    }

    /**
     * If doing a nested query, this can set the sub field name
     *
     * @param subfield the sub-name
     */
    public void setSubfield( final String subfield ) {
        params.put( "subfield", subfield );
    }

    /**
     * If needing sub aggregations of the main feature, this sets the size of that aggregation. By default this will
     * match the sample size parameter value.
     *
     * @param subfieldSize the size of the aggregation
     */
    public void setSubfieldSize( final int subfieldSize ) {
        params.put( "subfieldsize", Integer.toString( subfieldSize ) );
    }

    /**
     * Set the interval name for the data
     *
     * @param interval the interval value
     */
    public void setInterval( final String interval ) {
        params.put( "interval", interval );
    }

    /**
     * For applicable queries, this sets the output format to generate data in.
     *
     * @param format the output format to use
     */
    public void setFormat( final String format ) {
        params.put( "format", format );
    }

    public String readTemplate( final String path ) throws IOException {
        return readResource( path );
    }

    public String getTemplate() throws QueryException {
        return getQueryTemplate();
    }

    @Override
    public String getQueryTemplate() throws QueryException {
        try {
            // The template is read on every call. A bad name or a read failure becomes a
            // QueryException that names the template.
            return readResource( templateName );
        }
        catch( final IllegalArgumentException | IOException e ) {
            throw new QueryException( String.format("Unable to load dashboard query template %s. %s",
                    templateName, e ), e );
        }
    }

}
