package unnamed;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class to make the SimpleDateFormat thread safe since that class is not thread safe
 */

public class ThreadSafeDateFormat extends SimpleDateFormat
{
    private String            pattern;
    private Locale            locale      = Locale.ENGLISH;
    /**
     * Each call clones this delegate, so concurrent callers never share its internal calendar or
     * number format.
     */
    private SimpleDateFormat  delegate;
    
    /**
     *  constructor
     * 
     * @param pattern The pattern for the formatter
     * @param locale  The locale for the formatter
     */
    public ThreadSafeDateFormat(String pattern, Locale locale)
    {
        // The superclass is configured too. Setters called on this instance, such as setTimeZone,
        // change the superclass, not the delegate, so they have no effect on format or parse.
        super(pattern, locale);
        
        this.pattern  = pattern;
        this.locale   = locale;
        this.delegate = new SimpleDateFormat(this.pattern, this.locale);
    }
    
    @Override
    public StringBuffer format(final Date date, final StringBuffer toAppendTo, final FieldPosition pos)
    {
        return ((SimpleDateFormat)(this.delegate.clone())).format(date, toAppendTo, pos);
    }
    
    @Override
    public Date parse(final String text, final ParsePosition pos)
    {
        return ((SimpleDateFormat)(this.delegate.clone())).parse(text, pos);
    }
    
    @Override
    public String toPattern()
    {
      // Returns the constructor's pattern, even after applyPattern changes the superclass.
      return this.pattern;
    }
    
}
