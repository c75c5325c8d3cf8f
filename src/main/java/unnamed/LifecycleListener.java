/*
 * Declares callbacks for each WebLogRecord and for start and stop.
 */
package unnamed;

public interface LifecycleListener
{

    public void onRecord(WebLogRecord record);

    public void onStart();

    public void onStop();

}
