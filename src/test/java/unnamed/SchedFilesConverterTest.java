package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wc.utils.utilProductPaths;

/**
 * An upgrade converts the schedule files of old versions (ScheduledReportManager, sched*.cfg) into
 * the report store that the server's scheduler reads.
 */
class SchedFilesConverterTest {

	@TempDir
	Path root;

	@Test
	void oldScheduleFileBecomesAStoredSchedule() throws Exception {
		ProductInitializer.initialize();
		utilProductPaths.reset(root.toString(), "cf");
		Path folder = Files.createDirectories(Paths.get(utilProductPaths.getScheduleDirectory()));
		ReportRequest request = new ReportRequest(DeviceAddress.fourSerial.getSerialNumber());
		request.setRequestType(ReportRequest.RequestType.SCHEDULED_REPORT);
		request.setReportType(ReportType.ALL_USER_SUMMARY.ordinal());
		request.setFrequency("Yesterday");
		request.setReportDelivery(ReportRequest.ReportDelivery.SAVE);
		request.setIds(List.of("7"));
		request.setGroups(List.of("alice"));
		ScheduleItem old = new ScheduleItem();
		old.setAlias("Old weekly");
		old.setFrequency(ScheduleItem.Frequency.WEEKLY);
		old.setWeekday("monday");
		old.setHour(6);
		old.setReport(request);
		new ScheduledReportManager(folder.toString(), "admin").saveReport(old);
		assertTrue(Files.exists(folder.resolve("sched0.cfg")), "a new schedule takes the lowest free id");

		SchedFilesConverter.convertOldSchedFiles();

		List<ScheduleItem> stored = new ReportStorageManager(new DefaultReportPaths()).getSchedules();
		assertEquals(1, stored.size());
		ScheduleItem schedule = stored.get(0);
		assertEquals("Old weekly", schedule.getAlias());
		assertEquals(ScheduleItem.Frequency.WEEKLY, schedule.getFrequency());
		assertEquals("monday", schedule.getWeekday());
		assertEquals(6, schedule.getHour());
		assertEquals(ReportType.ALL_USER_SUMMARY, schedule.getReport().getReportType());
		assertEquals("Yesterday", schedule.getReport().getFrequency());
		assertEquals(ReportRequest.ReportDelivery.SAVE, schedule.getReport().getReportDelivery());
		assertEquals(request.getIds(), schedule.getReport().getIds());
		assertEquals(request.getGroups(), schedule.getReport().getGroups());
	}
}
