package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import wc.cf.server.cfs;
import wc.cf.server.cfsStartTest;

/** The switch of the URL list to version 9 on a fresh install, which has no logon account. */
class ListVersionJobTest {
	@RegisterExtension
	static final GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

	@AfterAll
	static void stopConsole() throws Exception {
		cfs.jettyServer.stop();
	}

	@Test
	void theConversionReportIsMailedToTheAdministrator() throws Exception {
		Path install = cfsStartTest.copyInstall(cfsStartTest.freePort());
		Files.writeString(install.resolve("wc/cf/db/cfs.cfg"), "configured=true\nemailServer=127.0.0.1\nemailServerPort=" + smtp.getSmtp().getPort()
				+ "\nemailAddressAdministratorTo=admin@example.com\n");
		cfsStartTest.start(install);

		ListVersionJob.switchToV9();

		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("List conversion report", mail.getSubject());
		assertEquals("admin@example.com", mail.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(mail).contains("The URL list was switched to another version"), GreenMailUtil.getBody(mail));
	}
}
