/*
 * Counts syslog events passed to onResult while performJob waits on the job's own monitor for up
 * to 20 seconds. cancelJob sets a flag and calls notify to end the wait early. toJson reports the
 * count as "valid" and the frozen flag as "completed". The counter and the flag are volatile
 * because the event source and the canceller write them from other threads.
 */
package unnamed;

import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.json.JSONException;
import org.json.JSONObject;

import wc.utils.logging.logging;
import wc.utils.xml.xmlLogfiles;

/**
 * Job that counts incoming syslog events for up to 20 seconds or until cancelled.
 */
public class SyslogLogfilesJob extends LogfileValidationJob implements EventSink<SyslogServerEventIF> {
    private final xmlLogfiles logfiles;

    private volatile int receivedCount = 0;
    private volatile boolean waitCancelled = false;

    public SyslogLogfilesJob(xmlLogfiles logfiles) {
        super(CfsData.cfsConfig, null, false);
        this.logfiles = logfiles;
    }

    @Override
    public boolean performJob() {
        setPercent(0);
        setPercent(50);

        // The deadline is 20 × 1000 = 20,000 ms from the start.
        long end_time = System.currentTimeMillis()+20*1000;

        // The loop re-checks after every wake-up, so an early wake or an interrupt just waits
        // again until the deadline or a cancel.
        while (!waitCancelled && System.currentTimeMillis()<end_time) {
            try {
                synchronized (this) {
                    long remaining = end_time-System.currentTimeMillis();
                    // The guard matters because wait(0) would wait with no time limit.
                    if (remaining > 0) {
                        wait(remaining);
                    }
                }
            } catch (InterruptedException e) {
            }
        }
        
        setPercent(100);
        // frozen is set only after the wait ends, so "completed" stays false while counting.
        frozen = true;

        return true;
    }

    /**
     * builds the json status of this job
     */
    @Override
    public JSONObject toJson()
    {
        String methodName = "toJSON";
        JSONObject json = super.toJson();
        try
        {
            json.put("currentFile", "");
            json.put("valid", receivedCount);
            json.put("invalid", 0);
            json.put("completeds", 0);
            json.put("total", 0);
            json.put("completed", frozen);
        }
        catch(JSONException e)
        {
            if(logging.getInstance().perrReady()){logging.getInstance().perr("jobQueueDataLogfiles", methodName, "ERROR:("+e+")");}
	    if(logging.getInstance().perrReady()){logging.getInstance().perrStackTrace("jobQueueDataLogfiles", methodName, e);        }
        }
        return json;
    }

    /**
     * counts each received syslog event
     */
    @Override
    public void onResult(SyslogServerEventIF obj) {
        receivedCount++;
    }
    @Override
    public void onDone() {
        
    }

    /**
     * cancel the job and wake the waiting thread
     */
    @Override
    public void cancelJob() {
        super.cancelJob();
        // The flag is set before notify, so the woken thread sees it at the loop check and stops
        // waiting.
        waitCancelled = true;
        synchronized (this) {
            notify();
        }
    }
}
