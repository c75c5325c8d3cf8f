package unnamed;

import java.util.HashSet;
import java.util.stream.Stream;

import org.json.JSONException;

import wc.utils.logging.logging;
import wc.utils.utilProductPaths;

/**
 * Converts legacy scheduled report files to report configurations.
 */
public class SchedFilesConverter {
    private static final String logName = "SchedFilesToReportConfigurationConverter";
    private static final ReportRequestJsonAdapter converter = new ReportRequestJsonAdapter(DeviceAddress.fourSerial);

    /**
     * Builds a record addressed to one recipient. The recipient is added as a group when byGroup
     * is set, otherwise as an id. Existing groups are cleared first.
     */
    private static ProfileRecord buildReportConfig(ScheduleItem scheduleItem, String recipient, String email, String alias, boolean byGroup) {
        ScheduleItem scheduleCopy = new ScheduleItem(scheduleItem);

        ReportRequest request = new ReportRequest(scheduleItem.getReport());
        request.clearGroups();
        if (byGroup) {
            request.addGroup(recipient);
        } else {
            request.addId(recipient);
        }
        request.setReportDelivery(ReportRequest.ReportDelivery.EMAIL);
        request.setOtherEmail(email);

        scheduleCopy.setReport(request);
        scheduleCopy.setAlias(alias);

        ProfileRecord profile = new ProfileRecord();
        // The JSON comes from the request set on the line above.
        profile.setJson(converter.toJson(scheduleCopy.getReport()).toString());
        profile.setOwner(scheduleCopy);

        return profile;
    }

    /**
     * For group-recipient delivery, one record is built per group and per user. Any other delivery
     * yields a single record of the schedule as it is. On a JSONException the error is logged and
     * the records built so far are still returned.
     */
    private static Stream<ProfileRecord> buildReportConfigs(ScheduleItem scheduleItem) {
        // A HashSet, so records that are equal to each other are stored once.
        HashSet<ProfileRecord> allReports = new HashSet<>();
        try {
            GaiDirectInterfaceWrapper tree = new GaiDirectInterfaceWrapper(ServiceLocator.getAccountService(DeviceAddress.fourSerial));
            if (scheduleItem.getReport().getReportDelivery() == ReportRequest.ReportDelivery.EMAIL_REPORT_TO_GROUP_RECIPIENTS) {
                // Build groups
                scheduleItem.getReport().getGroups().stream().forEach(uid -> {
                    // A uid that is not numeric makes parseLong throw NumberFormatException, which
                    // the JSONException catch does not handle.
                    GaiUser groupNode = tree.getNodeByUid(Long.parseLong(uid));
                    if (groupNode == null) {
                        System.err.println("Invalid group uid " + uid);
                        // This return skips only the current uid.
                        return;
                    }
                    // Convert the group email addresses to our notation of comma separated
                    String email = groupNode.getEmailAddress().replaceAll("\\+", ",");
                    // If the report doesn't have any customer supplied alias, add in the default report type for a placeholder
                    String alias = String.format("%s - %s", scheduleItem.getAlias().isEmpty() ? scheduleItem.getReport().getReportType().getName() : scheduleItem.getAlias(), groupNode.getName());
                    System.out.println("Email: " + email + " Alias: " + alias);
                    allReports.add(buildReportConfig(scheduleItem, uid, email, alias, true));
                });
                // Build users
                scheduleItem.getReport().getIds().stream().forEach(uid -> {
                    GaiUser userNode = tree.findNode(uid);
                    if (userNode == null) {
                        System.err.println("Invalid user uid " + uid);
                        return;
                    }
                    // Users are emailed at their parent group's address, so a user without a valid
                    // parent is skipped.
                    GaiUser parentNode = tree.getNodeByUid(userNode.getParentUid());
                    if (parentNode == null) {
                        System.err.println("Invalid parent for user " + uid);
                        return;
                    }
                    // Convert the group email addresses to our notation of comma separated
                    String email = parentNode.getEmailAddress().replaceAll("\\+", ",");
                    // If the report doesn't have any customer supplied alias, add in the default report type for a placeholder
                    String alias = String.format("%s - %s", scheduleItem.getAlias().isEmpty() ? scheduleItem.getReport().getReportType().getName() : scheduleItem.getAlias(), userNode.getName());
                    System.out.println("Email: " + email + " Alias: " + alias);
                    ProfileRecord report = buildReportConfig(scheduleItem, uid, email, alias, false);
                    allReports.add(report);
                    allReports.add(report);
                });
            } else {
                // Don't change the scheduleItem values at all
                ProfileRecord profile = new ProfileRecord();
                profile.setJson(converter.toJson(scheduleItem.getReport()).toString());
                profile.setOwner(scheduleItem);
                allReports.add(profile);
            }
        } catch (JSONException jsonEx) {
            if (logging.getInstance().perrReady()) {
                logging.getInstance().perrStackTrace("iaPostInstall", "convertOldSchedFilesToReportConfiguration",
                        jsonEx);
            }
        }
        // The stream is empty when no record could be built.
        return allReports.stream();
    }

    /**
     * Converts scheduled report files to report configurations.
     */
    public static void convertOldSchedFiles() {
        ScheduledReportManager manager = new ScheduledReportManager(utilProductPaths.getScheduleDirectory(), "999");
        manager.reload();

        ReportStorageManager reportStorageManager = new ReportStorageManager(new DefaultReportPaths());
        manager.getReports()
                .stream()
                .flatMap(SchedFilesConverter::buildReportConfigs)
                .forEach(reportStorageManager::storeConfig);

        System.out.println(String.format("Reports converted: %d", reportStorageManager.getSchedules().size()));

        // The services start the job queue when they load, so they are shut down first and the
        // queue stopped after them.
        ServiceLocator.getSchedulingTimer().shutdown();

        JobQueueManager.getInstance().stop();
    }
}
