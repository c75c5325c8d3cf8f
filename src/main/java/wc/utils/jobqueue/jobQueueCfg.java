package wc.utils.jobqueue;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.ConfigParser;
import unnamed.FileUtil;
import unnamed.XmlConfigReader;

import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

/**
 * Job queue notification settings, stored as XML in the jobqueue.cfg file.
 */
public class jobQueueCfg {

    private final static String CURRENT_CLASS_NAME = jobQueueCfg.class.getSimpleName();
    /**
     * Config file; written with the current values if it does not exist
     */
    private final String FILENAME = utilProductPaths.createDbPath("jobqueue.cfg");

    /* Default Parameter Values */

    /* No email and no cancel */
    private final int DEFAULT_NOTIFICATION_TYPE = 0;

    /**
     * In hours; the setter allows 1 to 24.
     */
    private final int DEFAULT_NOTIFICATION_DELAY = 5;

    private final int DEFAULT_APPLICABLE_JOBS = 2; //Scheduled Only

    public static final Map<Integer, String> TYPES = new LinkedHashMap<Integer, String>();
    public static final Map<Integer, String> JOBTYPES = new LinkedHashMap<Integer, String>();

    static {
        TYPES.put(0, "Off");
        TYPES.put(1, "Email only");
        TYPES.put(2, "Cancel job and email");

        JOBTYPES.put(0, "All");
        JOBTYPES.put(1, "Manual Only");
        JOBTYPES.put(2, "Scheduled Only");
    }

    private int notificationType;

    private int notificationDelay;

    private int applicableJobTypes;

    /**
     * Created after the static block that fills TYPES and JOBTYPES, because static initializers
     * run in text order. The constructor's file read calls setters that check those maps, and with
     * empty maps every loaded value would fall back to its default.
     */
    private final static jobQueueCfg instance;
    static {
        instance = new jobQueueCfg();
    }

    /**
     * Gets the instance attribute of the jobQueueCfg class
     * 
     * @return The instance value
     */
    public final static jobQueueCfg getInstance() {
        return instance;
    }

    private jobQueueCfg() {

        String CURRENT_METHOD_NAME = "jobQueueCfg";

        // Defaults are assigned before the read, so any property absent from the file keeps its
        // default. The String setters also pass the current field to ConfigParser.parseInt.
        notificationType = DEFAULT_NOTIFICATION_TYPE;
        notificationDelay = DEFAULT_NOTIFICATION_DELAY;
        applicableJobTypes = DEFAULT_APPLICABLE_JOBS;

        // When there is no file, one is written holding the defaults.
        if (FileUtil.exists(FILENAME)) {
            //load from file
            XmlConfigReader cal = new XmlConfigReader(FILENAME, this);
            cal.read();
        } else {
            //store current state
            write();
        }

        toProfiler();
    }

    /**
     * Tells whether a job of the given kind is subject to notification.
     * 
     * @param isManual true for a manual job, false for a scheduled one
     * @return true if the job is to be notified
     */
    public final boolean isApplicableJob(boolean isManual) {
        String CURRENT_METHOD_NAME = "isApplicableJob";

        // The codes follow JOBTYPES: 0 matches every job, 1 only manual jobs and 2 only scheduled
        // jobs. The setter keeps other values out.
        boolean notify = false;

        /* No filter */
        if( applicableJobTypes == 0) {
            notify = true;
        }
        else if( applicableJobTypes == 1 && isManual) {
            notify = true;
        }
        else if( applicableJobTypes == 2 && !isManual) {
            notify = true;
        }

        if (notify) {

            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "(" + (isManual ? "Manual" : "Scheduled") + ") job is to be notified.");
            }
        } else {
            if (logging.getInstance().pminReady()) {
                logging.getInstance().pmin(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "(" + (isManual ? "Manual" : "Scheduled") + ") job is NOT to be notified.");
            }
        }

        return notify;

    }

    /** Writes the current settings to the config file. */

    public void write() {
        String CURRENT_METHOD_NAME = "write";
        try {

            // FileWriter replaces the whole file. IO errors are only logged, so the in-memory
            // values stay in use.
            BufferedWriter dest = new BufferedWriter(new FileWriter(FILENAME));
            dest.write(toXml());
            dest.close();

        } catch (IOException e) {

            if (logging.getInstance().perrReady()) {
                logging.getInstance().perr(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, "ERROR: Unable to write jobQueue config file \"" + FILENAME + "\". (" + e + ")");
            }

            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace(CURRENT_CLASS_NAME, CURRENT_METHOD_NAME, e);
            }

        }

    }

    @Override
    public String toString() {

        String CURRENT_METHOD_NAME = "toString";

        StringBuffer buff = new StringBuffer();
        buff.append("\n---------------- ").append(getClass().getName()).append(" ------------\n");
        buff.append("Notification Type: ").append( TYPES.get(notificationType)).append("\n");
        // The delay is kept in hours; getDelay() converts it to milliseconds.
        buff.append("Notification Delay: ").append(notificationDelay).append(" hours\n");
        buff.append("Applicable Job Types: ").append( JOBTYPES.get(applicableJobTypes)).append("\n");

        return buff.toString();
    }

    /**
     * Builds the XML form of every field that has a String setter named after it.
     * 
     * @return the XML text
     */

    public String toXml() {

        final String CURRENT_METHOD_NAME = "toXml";

        StringBuffer buff = new StringBuffer();
        buff.append("<instance class=\"").append(getClass().getName()).append("\">\n");
        // Only fields with a matching "<field>Set(String)" method are written. Here those are
        // notificationType, notificationDelay and applicableJobTypes. Renaming a field without its
        // setter drops it from the file. Field order from reflection is not fixed.
        for (Field aFields : getClass().getDeclaredFields()) {
            String setmethodName = aFields.getName() + "Set";
            try {
                // Throws NoSuchMethodException for fields without such a setter, such as the
                // constants and instance. The catch below skips those fields.
                getClass().getDeclaredMethod(setmethodName, Class.forName("java.lang.String"));
                // Reading a private field works here because the call is made from the declaring
                // class.
                buff.append("\t<set ").append(aFields.getName()).append("=\"").append(aFields.get(this)).append("\"/>\n");
            } catch (Exception e) {
                continue;
            }
        }
        buff.append("</instance>\n");

        /* sample xml
		<instance class="wc.utils.jobqueue.jobQueueCfg">
			<set propertyName="value"/>
        </instance>
         */

        return buff.toString();

    }



    /**
     * dump the jobQueueCfg
     * 
     * 
     */

    public final void toProfiler() {

        if (logging.getInstance().pminReady()) {
            logging.getInstance().pmin(CURRENT_CLASS_NAME, "toProfiler", toString());
        }
    }

    /**
     * Sets the notificationType attribute of the jobQueueCfg object
     * 
     * @param value The new notification type
     */
    public final void notificationTypeSet(String value) {
        // Goes through the int setter so values from the file get the same range check.
        notificationTypeSet(ConfigParser.parseInt(notificationType, value));
    }

    /**
     * Sets the notificationDelay attribute of the jobQueueCfg object
     * 
     * @param value The new delay in hours
     */
    public final void notificationDelaySet(String value) {
        notificationDelaySet(ConfigParser.parseInt(notificationDelay, value));
    }

    /**
     * Sets the applicableJobTypes attribute of the jobQueueCfg object
     * 
     * @param value The new applicable job types
     */
    public final void applicableJobTypesSet(String value) {
        applicableJobTypesSet(ConfigParser.parseInt(applicableJobTypes, value));
    }

    public final void notificationTypeSet(int value) {
        // An unknown code falls back to 0 (Off), not to the previous value.
        notificationType = TYPES.containsKey(value) ? value : DEFAULT_NOTIFICATION_TYPE;
    }

    public final void notificationDelaySet(int value) {
        // Accepts 1 to 24 hours. A value of 0, a negative value or 25 and up resets the delay to
        // 5, not to the previous value.
        notificationDelay = ( (value > 0) && (value < 25) ) ? value : DEFAULT_NOTIFICATION_DELAY;
    }

    public final void applicableJobTypesSet(int value) {
        // An unknown code falls back to 2 (Scheduled Only).
        applicableJobTypes = ( JOBTYPES.containsKey(value) ) ? value : DEFAULT_APPLICABLE_JOBS;
    }

    public final int notificationTypeGet() {
        return notificationType;
    }

    public final int applicableJobTypesGet() {
        return applicableJobTypes;
    }


    /**
     * Gets the isCancelAndEmail attribute of the jobQueueCfg object
     * 
     * @return The isCancelAndEmail value
     */

    public final boolean isCancelAndEmailNotificationOn() {
        // The codes are exclusive, so with code 2 isEmailNotificationOn() is false.
        return notificationType == 2;
    }

    /**
     * Gets the isEmail attribute of the jobQueueCfg object
     * 
     * @return The isEmail value
     */

    public final boolean isEmailNotificationOn() {
        return notificationType == 1;
    }

    public final int notificationDelayGet() {
        return notificationDelay;
    }

    /**
     * Gets the notification delay in milliseconds
     * 
     * @return The delay value
     */

    public final long getDelay() {
        // The product is computed as an int and widened afterwards. The 24-hour cap keeps it in
        // range: 24 gives 86,400,000 ms and 5 gives 18,000,000 ms.
        return notificationDelay * 60 * 60 * 1000; 
    }








}
