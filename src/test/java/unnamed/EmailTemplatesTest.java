package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The mail templates of the stand-alone server, each rendered with the variables that its event gives. */
class EmailTemplatesTest {
	private static final Map<String, List<String>> TEMPLATES = Map.ofEntries(
			// CustomerEmailAdapter.queuePasswordEmail, then NonCloudEmailSender.sendNewLogonAccountEmail
			Map.entry("new_noncloud_logon_account.tpl", List.of("product_name", "accountname", "url", "username", "tmp_password")),
			Map.entry("new_noncloud_ad_logon_account.tpl", List.of("product_name", "accountname", "url", "username", "tmp_password")),
			// CustomerEmailAdapter.queuePasswordEmail, then NonCloudEmailSender.sendForgotPasswordEmail
			Map.entry("forgot_password.tpl", List.of("product_name", "accountname", "url", "tmp_password")),
			Map.entry("forgot_password_customer_supported.tpl", List.of("product_name", "accountname", "url", "tmp_password")),
			// NonCloudEmailSender.sendAdAccountErrorEmail renders with an empty map
			Map.entry("ad_account.tpl", List.of()),
			// ServerConnectEvent of GroupsAndIds.sendUpdatePasswordEmail
			Map.entry("web_access_setup.tpl", List.of("product_name", "url", "token")));

	@Test
	void everyTemplateRendersWithTheVariablesOfItsEventAndLeavesNoneUnfilled() throws Exception {
		for (Map.Entry<String, List<String>> row : TEMPLATES.entrySet()) {
			Map<String, String> variables = new HashMap<>();
			row.getValue().forEach(name -> variables.put(name, "<" + name + ">"));
			EmailTemplateLoader.RenderedEmail mail = EmailTemplateLoader.render(row.getKey(), variables);
			String text = mail.subject + "\n" + mail.body;
			assertFalse(mail.subject.isBlank() || mail.body.isBlank(), row.getKey());
			assertFalse(text.matches("(?s).*\\{[^}]*}.*"), row.getKey() + ":\n" + text);
		}
	}
}
