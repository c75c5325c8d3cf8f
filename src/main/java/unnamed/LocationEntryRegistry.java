/*
 * Keeps one LocationEntry per location id in a static map, creating each on first request; both
 * methods synchronize on the class so two threads never create two entries for one id.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class LocationEntryRegistry {
	
	private static Map<Long, LocationEntry> entries = new HashMap<>();
	/**
	 * The default entry shares key -1 with getOrCreate(-1).
	 */
	private static final long DEFAULT_KEY = -1L;
	
	public static synchronized LocationEntry getOrCreate(long locationId) 
    {
		LocationEntry e = entries.get(locationId);
		 
        if (null == e) 
        {
        	e = new LocationEntry(Long.valueOf(locationId));
        	entries.put(locationId, e);
        }
        
        return e;
    }
	
	public static synchronized LocationEntry getDefault()
	{
		LocationEntry e = entries.get(DEFAULT_KEY);
		 
        if (null == e) 
        {
        	e = new LocationEntry();
        	entries.put(DEFAULT_KEY, e);
        }
        
        return e;
	}
	
}
