package unnamed;

import wc.utils.logging.logging;
import wc.utils.utilProperties;

/**
 * Class for sending notices to users about what is going on
 * with the Job Queue.
 * <p>
 *
 * Sample mail:    
 *
 * Subject: Report - Expired Time Notification
 * 
 *   Reporting - "Test Report" has exceeded the alloted amount of time configured in the job queue and has been canceled.  This job was 0% complete.
 * 
 *   You may need to increase the amount of time allowed per job or turn off the timer and let the job run until is is completed.
 * 
 *
 */
public class JobQueueMessenger {

    /* Label for this class. */
    private static final String messengerLabel = "jobQueueMessenger";

    /**
     * This is created eagerly, and every caller shares this one instance.
     */
    private static final JobQueueMessenger instance = new JobQueueMessenger();

    public final static JobQueueMessenger getInstance(){
        return instance;
    }

    /* Subject template for a canceled job. */
    private static String getCanceledSubjectTemplate() {

        String methodName = "getEmailSubjectTemplateCanceled";

        StringBuffer temp = new StringBuffer();

        // Placeholders index into the tokens array in notify: {0} job type, {1} description, {2}
        // percent, {3} email body. Example subject: "Report - Test Report:Expired Time
        // Notification".
        temp.append("{0} - {1}");
        temp.append(":");
        temp.append("Expired Time Notification");

        return temp.toString();
    }


    /* Body template for a canceled job. */
    private static String getCanceledBodyTemplate() {

        String methodName = "getEmailBodyTemplateCanceled";

        StringBuffer temp = new StringBuffer();

        temp.append("{0} - {1} ");
        temp.append("has exceeded the allotted amount of time configured " +
                    "in the job queue and has been canceled. ");
        // {2} is the job's percent as text; 0 gives "This job was 0% complete."
        temp.append("This job was {2}% complete.");
        temp.append("\n");
        temp.append("\n");
        temp.append("You may need to increase the amount of time allowed " +
                    "per job or turn off the timer and let the job run until is is completed.");
        // {3} adds the job's own email body at the end.
        temp.append("{3} ");

        return temp.toString();
    }


    /* Subject template for a job that is still running. */
    private static String getNotifySubjectTemplate() {

        String methodName = "getEmailSubjectTemplateNotify";

        StringBuffer temp = new StringBuffer();

        // This is the same subject as the canceled notice, so only the body tells the two apart.
        temp.append("{0} - {1}");
        temp.append(":");
        temp.append("Expired Time Notification");

        return temp.toString();
    }


    /* Body template for a job that is still running. */
    private static String getNotifyBodyTemplate() {

        String methodName = "getEmailBodyTemplateNotify";

        StringBuffer temp = new StringBuffer();

        temp.append("{0} - {1} ");
        temp.append("has exceeded the allotted amount of time configured " +
                    "in the job queue and is currently running. ");
        // Example: a percent of 40 gives "This job is currently 40% complete."
        temp.append("This job is currently {2}% complete.");
        temp.append("{3} ");

        return temp.toString();
    }


    /**
     * Sends a message to the administrator email address.
     *
     * @param type - The type of email to send, "Canceled" or "Notify".
     * @param job - The job that has timed out.
     */
    public void notify(String type, AbstractJob job) {

        String methodName = "notify";

        // A null type sends nothing. For any other type, job must be non-null.
        if (type != null) {

            String subject = null;
            String body = null;

            Object objJob = null;
            String jobType = null;
            String jobName = null;
            String value = null;
            String emailBody = null;

            Object objActualUser = null;

            jobType = job.getType();
            jobName = job.getDescription();

            // The percent is turned into text so that every token is a String.
            value = "" + job.getPercent();
            emailBody = job.getEmailBody();

            // The order here fixes what {0} to {3} mean in all four templates.
            String[] tokens = new String[] { jobType, jobName, value, emailBody  };

            if (type.equals("Canceled")) {

                /* Cancel the job and notify the user. */
                subject = utilProperties.format(getCanceledSubjectTemplate(),
                                                        tokens);
                body = utilProperties.format(getCanceledBodyTemplate(), tokens);
            }
            else if (type.equals("Notify")) {

                /* Notify the user about the expired time, but don't take further action. */
                subject = utilProperties.format(getNotifySubjectTemplate(),
                                                        tokens);
                body = utilProperties.format(getNotifyBodyTemplate(), tokens);
            }
            else {
                /*
                 * JobQueueMessenger needs to be expanded to support
                 * another message type if this case occurs.
                 */
                subject = job.getType() + "-" + job.getDescription();
                // An unknown type still sends mail, with a generic subject and body.
                body = "ERROR: Unable to provide message. Please contact technical support.";
            }


            try {
                // Mail failures are only logged, so the timer task calling this never sees them.
                MailSender.sendMail(CfsData.cfsConfig.emailAddressAdministratorToGet(),
                                    subject,
                                    body);

            } catch (EmailException.MailException e) {
                if (logging.getInstance().perrReady()) {
                    logging.getInstance().perr(messengerLabel, methodName,
                                               "ERROR: Sending jobqueue notification " + body + ". " + e);
                }
            }
        }
    }

} /* End of JobQueueMessenger class declaration */
