package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import wc.cf.server.cfsCfgMaster;
import wc.utils.event.WCEventThread;

class FailedMessageMailTest {
	@RegisterExtension
	static final GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

	@Test
	void failedCloudMessageIsMailedToTheAdministrator() throws Exception {
		cfsCfgMaster cfg = new cfsCfgMaster() {
		};
		cfg.emailServerSet("127.0.0.1");
		cfg.emailServerPortSet(smtp.getSmtp().getPort());
		cfg.emailAddressFromSet("cyblock@example.com");
		cfg.emailAddressAdministratorToSet("admin@example.com");
		CfsData.cfsConfig = cfg;

		// as the server's start-up and the hybrid adapter join it
		Thread eventThread = new Thread(WCEventThread.getInstance(), "WCEventHandler");
		eventThread.start();
		WCEventThread.getInstance().addProxyEventHandlerOnce(new FailedMessageEventHandler());
		WCEventThread.getInstance().addProxyEventHandlerOnce(new FailedMessageEventHandler());

		assertTrue(WCEventThread.getInstance().queueEvent(new FailedMessageEvent(new JSONObject().put("success", false).put("error", "Unknown serial"))));
		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("CyBlock Hybrid Account Syncing Error", mail.getSubject());
		assertEquals("admin@example.com", mail.getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(mail).contains("Unknown serial"));

		// clean shutdown ends the event thread
		WCEventThread.getInstance().shutdown();
		eventThread.join(5000);
		assertFalse(eventThread.isAlive());
		assertEquals(1, smtp.getReceivedMessages().length, "an equal handler is registered once");
	}
}
