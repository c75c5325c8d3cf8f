package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import wc.cf.server.cfs;
import wc.cf.server.cfsCfgMaster;
import wc.cf.server.cfsJobRequestData;
import wc.jetty.jal.jalLogfileConfigurationTest;
import wc.utils.jobqueue.jobQueue;
import wc.utils.war.warFileHandler;
import wc.cf.server.cfsStartTest;

/**
 * Scheduled reports of a running report server: the hourly scheduler task queues the due ones, and
 * their jobs mail the report (SMTP on loopback) or save it to a folder, as HTML or as CSV.
 */
class ReportSchedulerTaskTest {

	@RegisterExtension
	static final GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort()).withPerMethodLifecycle(false);

	static Path install;

	@BeforeAll
	static void startServer() throws Exception {
		install = cfsStartTest.copyInstall(cfsStartTest.freePort());
		// no sender address of its own, as on a fresh install
		Files.writeString(install.resolve("wc/cf/db/cfs.cfg"), "configured=true\nemailServer=127.0.0.1\nemailServerPort=" + smtp.getSmtp().getPort()
				+ "\nemailAddressAdministratorTo=admin@example.com\n");
		// a URL list of one category: the report jobs read the categories from it
		warFileHandler war = new warFileHandler(Files.createDirectories(install.resolve("wc/cf/plugin/data")).resolve("data.war").toString());
		try (OutputStream out = war.openOutputStream("/Lists/20260101/rules.data")) {
			out.write("*.games.example\u000219\n".getBytes(StandardCharsets.UTF_8));
		}
		try (OutputStream out = war.openOutputStream("/Lists/20260101/categories.csv")) {
			out.write("Games,19,2,0,false,false,false,true,true\n".getBytes(StandardCharsets.UTF_8));
		}
		war.close();
		cfsStartTest.start(install);
		// the jobs of the start (the URL list is loaded among them) are done first: a queue
		// without a running thread holds scheduled jobs a minute, and the test runs them itself
		for (int i = 0; i < 200 && jobQueue.getInstance().isRunning(); i++) {
			Thread.sleep(100);
		}
		assertFalse(jobQueue.getInstance().isRunning());
		// yesterday's hits of the proxy's access log, imported: what a daily report covers
		jalLogfileConfigurationTest.importProxyLog(install, "Proxy log", LocalDate.now().minusDays(1).atTime(10, 0).atZone(ZoneId.systemDefault())
				.toInstant().toEpochMilli(), "ann", "bob", "ann");
		for (int i = 0; i < 200 && jobQueue.getInstance().isRunning(); i++) {
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stopConsole() throws Exception {
		cfs.jettyServer.stop();
	}

	private static ScheduleItem schedule(String alias, int hour, ReportRequest.ReportDelivery delivery) {
		ReportRequest request = new ReportRequest(DeviceAddress.fourSerial.getSerialNumber());
		request.setRequestType(ReportRequest.RequestType.SCHEDULED_REPORT);
		request.setReportType(ReportType.ALL_USER_SUMMARY.ordinal());
		request.setLogConfiguration("all");
		request.setFrequency("Yesterday");
		request.addGroup("1");
		request.setReportDelivery(delivery);
		request.setOtherEmail("boss@example.com");
		request.setIdentitySaveDirectory(install.resolve("saved").toString());
		ScheduleItem schedule = new ScheduleItem();
		schedule.setAlias(alias);
		schedule.setFrequency(ScheduleItem.Frequency.DAILY);
		schedule.setHour(hour);
		schedule.setReport(request);
		return schedule;
	}

	@Test
	void dueSchedulesAreQueuedAndTheirReportsMailedAndSaved() throws Exception {
		PolicyRegistry schedules = ServiceLocator.getPolicyRegistry(DeviceAddress.fourSerial);
		int hour = LocalDateTime.now(ServiceLocator.getZoneSettings(DeviceAddress.fourSerial).getTimeZone()).getHour();
		schedules.createPolicy(schedule("Mailed", hour, ReportRequest.ReportDelivery.EMAIL));
		schedules.createPolicy(schedule("Saved", hour, ReportRequest.ReportDelivery.SAVE));
		schedules.createPolicy(schedule("Tonight", (hour + 12) % 24, ReportRequest.ReportDelivery.EMAIL));
		assertEquals(3, schedules.listPolicies().size());

		new ReportSchedulerTask().run();

		List<cfsJobRequestData> queued = jobQueue.getInstance().getAllJobs().stream()
				.filter(cfsJobRequestData.class::isInstance).map(cfsJobRequestData.class::cast)
				.filter(job -> job.requestInfoGet().getRequestType() == ReportRequest.RequestType.SCHEDULED_REPORT)
				.collect(Collectors.toList());
		assertEquals(2, queued.size(), "only the schedules due this hour are queued");
		for (cfsJobRequestData job : queued) {
			job.performJob();
			assertEquals(ReportJobResults.JobStatus.SUCCESS, job.resultsGet().getStatus());
		}

		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("Report: Mailed", mail.getSubject());
		assertEquals("boss@example.com", mail.getAllRecipients()[0].toString());
		assertEquals("admin@example.com", mail.getFrom()[0].toString(), "sent from the administrator's address");
		BodyPart attachment = ((Multipart) mail.getContent()).getBodyPart(1);
		assertTrue(attachment.getFileName().endsWith(".html"), attachment.getFileName());

		try (Stream<Path> saved = Files.list(install.resolve("saved"))) {
			List<Path> reports = saved.collect(Collectors.toList());
			assertEquals(1, reports.size());
			String report = Files.readString(reports.get(0));
			assertTrue(report.contains("All User Summary Report</h1>"), report);
			// titled by the product, as its heading
			assertTrue(report.contains("<title>" + cfsCfgMaster.productInfo.getProductName() + " - All User Summary Report</title>"), report);
			// the imported hits of each user, from the report's definition
			assertTrue(report.contains("<td >ann</td>\n<td align=\"right\">2</td>\n<td align=\"right\">1.96 KB</td>"), report);
			assertTrue(report.contains("<td >bob</td>\n<td align=\"right\">1</td>\n<td align=\"right\">1001 B</td>"), report);
		}
		Thread.sleep(500);
		assertEquals(1, smtp.getReceivedMessages().length, "a saved report is not mailed");
	}

	@Test
	void aCsvReportHoldsItsFiguresAsDelimitedText() throws Exception {
		ReportRequest request = schedule("Csv", 0, ReportRequest.ReportDelivery.SAVE).getReport();
		request.setFormat(ReportRequest.ReportFormat.CSV);
		request.setIdentitySaveDirectory(install.resolve("csv").toString());
		cfsJobRequestData job = new cfsJobRequestData("csv", 2, request);
		job.performJob();
		assertEquals(ReportJobResults.JobStatus.SUCCESS, job.resultsGet().getStatus());

		try (Stream<Path> saved = Files.list(install.resolve("csv"))) {
			Path zip = saved.collect(Collectors.toList()).get(0);
			assertTrue(zip.toString().endsWith(".zip"), zip.toString());
			try (ZipFile file = new ZipFile(zip.toFile())) {
				ZipEntry entry = file.entries().nextElement();
				assertTrue(entry.getName().endsWith(".csv"), entry.getName());
				String text = new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
				assertEquals("All User Summary Report\n\nUsers\nUser,Hits,Bytes\nann,2,1.96 KB\nbob,1,1001 B\n\n", text);
			}
		}
	}

	@Test
	void anEmptyCsvReportIsSavedAndMailedWithItsTitle() throws Exception {
		PolicyRegistry reports = ServiceLocator.getPolicyRegistry(DeviceAddress.fourSerial);
		for (ReportRequest.ReportDelivery delivery : List.of(ReportRequest.ReportDelivery.SAVE, ReportRequest.ReportDelivery.EMAIL)) {
			ReportRequest request = schedule("Empty", 0, delivery).getReport();
			request.setFormat(ReportRequest.ReportFormat.CSV);
			// no records today: the imported hits are yesterday's
			request.setFrequency("Today");
			request.setOtherEmail("empty@example.com");
			request.setIdentitySaveDirectory(install.resolve("empty").toString());
			cfsJobRequestData job = reports.buildJobRequest(reports.createPolicyFor(request), false);
			job.performJob();
			assertEquals(ReportJobResults.JobStatus.SUCCESS, job.resultsGet().getStatus(), job.resultsGet().getStatus().getMessage());
		}

		try (Stream<Path> saved = Files.list(install.resolve("empty")); ZipFile file = new ZipFile(saved.findFirst().get().toFile())) {
			assertEquals("All User Summary Report\n\n", new String(file.getInputStream(file.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8));
		}
		for (int i = 0; i < 100 && smtp.getReceivedMessagesForDomain("empty@example.com").length == 0; i++) {
			Thread.sleep(100);
		}
		MimeMessage mail = smtp.getReceivedMessagesForDomain("empty@example.com")[0];
		assertTrue(((Multipart) mail.getContent()).getBodyPart(1).getFileName().endsWith(".zip"));
		// the other tests count the mails of their own reports
		smtp.purgeEmailFromAllMailboxes();
	}

	@Test
	void aReportIsMailedToASubaddressWhole() throws Exception {
		PolicyRegistry reports = ServiceLocator.getPolicyRegistry(DeviceAddress.fourSerial);
		ReportRequest request = schedule("Tagged", 0, ReportRequest.ReportDelivery.EMAIL).getReport();
		request.setOtherEmail("boss+reports@example.com");
		reports.buildJobRequest(reports.createPolicyFor(request), false).performJob();

		for (int i = 0; i < 100 && smtp.getReceivedMessages().length == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("boss+reports@example.com", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
		smtp.purgeEmailFromAllMailboxes();
	}

	@Test
	void everyReportTypeHasItsDefinition() {
		for (ReportType type : ReportType.values()) {
			assertTrue(ReportRepository.getInstance().findReportOptionallyReloading(type.getTitle(), true).isPresent(), type.getTitle());
		}
	}
}
