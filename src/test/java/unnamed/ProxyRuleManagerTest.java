package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import wc.proxy.proxyConfiguration;

/**
 * The proxy's authentication rules as the console edits them: ProxyRuleManager over the rules kept
 * in the proxy settings (NegotiateConfigStoreAdapter).
 */
class ProxyRuleManagerTest {

	@AfterEach
	void forgetRules() {
		proxyConfiguration.getInstance().setParameter("proxy.authentication.rules", null);
	}

	@Test
	void aRuleGivenTheRankOfAnotherIsKept() throws Exception {
		proxyConfiguration.getInstance().setParameter("proxy.authentication.rules", null);
		ProxyRuleManager rules = new ProxyRuleManager(new NegotiateConfigStoreAdapter());
		ProxyRule lab = new ProxyRule();
		lab.setAuthMode(ProxyRule.AuthMode.DISABLED);
		lab.setPriority(5);
		lab.setProxy(AbstractIpSpec.factory().forHost("10.0.0.5"));
		rules.addTarget(lab);
		ProxyRule office = new ProxyRule();
		office.setAuthMode(ProxyRule.AuthMode.NTLM);
		office.setPriority(6);
		office.setProxy(AbstractIpSpec.factory().forHost("10.0.0.6"));
		rules.addTarget(office);

		ProxyRule edited = new ProxyRule();
		edited.setSlot(office.getSlot());
		edited.setAuthMode(ProxyRule.AuthMode.NTLM);
		edited.setPriority(lab.getPriority());
		edited.setProxy(AbstractIpSpec.factory().forHost("10.0.0.6"));
		rules.updateTarget(edited);

		assertEquals(3, rules.getAllTargets().size());
		assertEquals(3, new ProxyRuleManager(new NegotiateConfigStoreAdapter()).getAllTargets().size());
		assertEquals(ProxyRule.AuthMode.NTLM, rules.getTargetByAddress(InetAddress.getByName("10.0.0.6")).getAuthMode());
	}
}
