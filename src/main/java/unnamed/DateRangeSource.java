/*
 * Lets a source report the earliest and latest record dates it holds. DateValidationResult builds
 * up that range and says whether it is complete and ordered.
 */
package unnamed;

import java.util.Date;
import java.util.Objects;

public interface DateRangeSource {
    DateValidationResult getStartStopDate();

    
    /**
     * Mutable holder for a start and a stop date; two results are equal when both dates are equal.
     */
    class DateValidationResult
    {
        /**
         * A new result each call; start and stop are null, so isValid() is false for it.
         */
        static public DateValidationResult empty()
        {
            return new DateValidationResult();
        }
        /**
         * Stores the given dates as they are, so the result is invalid if stop is before start or
         * either date is null.
         */
        static public DateValidationResult of(Date start, Date stop)
        {
            DateValidationResult result = new DateValidationResult();
            result.start = start;
            result.stop = stop;
            return result;
        }
        private Date start = null, stop = null;        

        public DateValidationResult()
        {
        }        
        
        public void setStart(Date start)
        {
            this.start = start;
        }
        public void setStop(Date stop)
        {
            this.stop = stop;
        }
        
        /**
         * Widens the range to cover the date; null is ignored. Tracing 10, 5, 20: the first call
         * sets start to 10. Then 5 moves start to 5, and the old start becomes stop 10. Then 20
         * raises stop to 20. A single date leaves stop null, and a date between start and stop
         * changes nothing.
         */
        public void include(Date  date)
        {
            if (date == null) return;
            
            if (start == null)
                start = date;
            else
            if (start.after(date))
            {
                if (stop == null)
                    stop = start;
            
                start = date;
            }
            else
            if (stop == null || stop.before(date))
                stop = date;
        }
        /**
         * Valid only when both dates are set and stop is not before start, so equal start and stop
         * dates count as valid.
         */
        public boolean isValid()
        {
            return (null != start && null != stop && !stop.before(start));
        }
        public Date getStart()
        {
            return start;
        }
        public Date getStop()
        {
            return stop;
        }
        @Override
        public String toString()
        {
            return "DateValidationResult{" + "start=" + start + ", stop=" + stop + '}';
        }
        @Override
        public int hashCode()
        {
            int hash = 3;
            hash = 29 * hash + Objects.hashCode(this.start);
            hash = 29 * hash + Objects.hashCode(this.stop);
            return hash;
        }
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final DateValidationResult other = (DateValidationResult) obj;
            if (!Objects.equals(this.start, other.start)) {
                return false;
            }
            return Objects.equals(this.stop, other.stop);
        }          
    }    
}
