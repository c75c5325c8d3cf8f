package unnamed;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class ChartBuilderTrend extends ReportBuilder {
	private static final String trendBuilderName = "chartsBuilderTrend";
	
    public ArrayList<String> timeLabels;
    
    // Value used for periods without data
    public Number defaultValue = 0L;
    
    public ChartBuilderTrend() throws JSONException {
    	super();
    	timeLabels = new ArrayList<>();
    }
    
    public ChartBuilderTrend( String aliasPrefix ) throws JSONException {
    	super( aliasPrefix );
    	timeLabels = new ArrayList<>();    	
    }

    @Override
    public void buildData( int categoryCount ) throws JSONException {

        // also sets groupExpression for the table alias being used
        buildTimeLabels();

        // Labels must exist before the base class sizes its data, so the category count passed in
        // is replaced by the number of time labels.
        super.buildData( timeLabels.size() );

        // iterate through all ChartDataGroups; the "-1" group is used for periods that are not present
        int colorIndex = 0;
        for ( ChartElement group : chartElements ) {
            ArrayList<Number> values = new ArrayList<>( timeLabels.size() );
            // colorIndex advances only for groups without a subtitle, so those groups take
            // consecutive palette colours.
            String color = group.getSubtitle() != null ? group.getSubtitle() : ChartSettings.getInstance().getColor(colorIndex++);
            // The -1 series stands in for every period that has no series of its own.
            ReportGroup allSeries = group.getGroup( "-1" );
            
            // track the largest and smallest values over all groups
            yMaxBase = Math.max( yMaxBase.longValue(), group.getMaxValue().longValue() );
            // Bounds are compared as long values, so fractional parts are dropped.
            minValue = Math.min( minValue.longValue(), group.getMinValue().longValue() );

            for ( String time : timeLabels ) {
                ReportGroup series = group.getGroup( time );
            	
            	// if this period is not present, but has an All Series, use that...
                if ( series == null ) {
                	series = allSeries;
                }
                // if this period has data, use its first element
                if ( series != null && series.getValues().isEmpty() == false ) {
                	// Only the first value of a series is plotted.
                	Number value = series.getValues().get( 0 );
                	values.add( value );

                	// may change default bar color
                	if ( series.getColour( value ) != null ) {
                		// The last period whose series gives a colour sets the colour for the
                		// whole group.
                		color = series.getColour( value );
                	}
                }
                // else, periods without any data 
                else {
                	// Keeps values aligned with timeLabels, one entry per label.
                	values.add( defaultValue );
                }
            }
            elements.put( lineSeries( group.getTitle(), color, values ) );
        }
    }

	/**
	 * Labels are appended, so each call adds to any labels already present.
	 */
	public void buildTimeLabels() throws JSONException {
		ArrayList <String> labelDisplay = new ArrayList<> ();
		
		//user chose from new or custom dropdown menu
		if ( "customtimeframe".equals( timeframe ) ) {
			extraParam = "YEAR( datetimeAdded )";
			final String dateFormat = "yyyy"; 
			String previousTime = "";
			ZonedDateTime dTempTime = timeRange.getStart();
			DateTimeFormatter dtDBformat = DateTimeFormatter.ofPattern( dateFormat, Locale.ENGLISH );
			
			// The do-while yields at least one label even when the start is not before the end.
			do {
				// Converting DateTime to String using defined format...
				String timeKey = dTempTime.format( dtDBformat );

				// do not add the same time key twice for custom timeframe
				if ( previousTime.equals( timeKey ) == false ) {
					// Stepping by day repeats the same year key, so this check keeps one label per
					// year. A range crossing one new year yields two labels.
					timeLabels.add( timeKey );
					labelDisplay.add( timeKey );
					previousTime = timeKey;
				}
				
				// if iterate day by day, many days will produce same time key...
				dTempTime = dTempTime.plusDays(1);
			} while ( dTempTime.isBefore( timeRange.getStop() ));
		}
        else if ( timeRange.getStopMillis() - timeRange.getStartMillis() > ReportConstants.DAY_GROUPING_THRESHOLD ) {

			// Only ranges longer than the daily threshold group by day. A range of exactly the
			// threshold falls to the hourly branch.
			if ( DbManager.getInstance().getDefaultConfig().getType().equals("sqlserver")) {
				extraParam = "CAST( " + chartType + ".dateTime AS date)";			
			} else {
				extraParam = "DATE( " + chartType + ".dateTime )";
			}
        	
			// Keys use the yyyy-MM-dd form that the date grouping produces, so grouped rows can be
			// matched to them.
			DateTimeFormatter dtDBformat = DateTimeFormatter.ofPattern( "yyyy-MM-dd", Locale.ENGLISH );
			DateTimeFormatter dtRPformat = DateTimeFormatter.ofPattern( ChartSettings.getInstance().getDateFormat(), Locale.ENGLISH );
			ZonedDateTime dTempTime = timeRange.getStart();
			do {
				// Converting DateTime to String using defined format...
				timeLabels.add( dTempTime.format(dtDBformat) );
				labelDisplay.add( dTempTime.format(dtRPformat) );
				
				dTempTime = dTempTime.plusDays(1);
			} while ( dTempTime.isBefore( timeRange.getStop() ));	
		}
		else {
			extraParam = chartType + ".dateTime";		
			final String dateFormat = "yyyy-MM-dd HH:mm:ss"; 

			// buildTimeLabels using DateTime format for time range between period start and end...  
			DateTimeFormatter dtDBformat = DateTimeFormatter.ofPattern( dateFormat, Locale.ENGLISH );
			DateTimeFormatter dtRPformat = DateTimeFormatter.ofPattern( ChartSettings.getInstance().getHourFormat(), Locale.ENGLISH );
			
			ZonedDateTime dTempTime = timeRange.getStart();
			do {
				// Converting DateTime to String using defined format...
				timeLabels.add( dTempTime.format( dtDBformat ) + ".0" );
				labelDisplay.add( dTempTime.format( dtRPformat ) );
				
				dTempTime = dTempTime.plusHours( 1 ); 
			} while ( dTempTime.isBefore( timeRange.getStop() ) );
		}
        // used only to build X-axis
        this.setXAxis( labelDisplay );
	}

	/**
	 * Hook for a trend chart to complete its data; the default has nothing to do.
	 */
	public void finish() throws JSONException {
	}
}
