package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The NTLM messages as the proxy and its clients exchange them: a Type 2 challenge read back
 * with its challenge and target names, a Type 3 answer with its user and domain.
 */
class NtlmMessageTest {

	@Test
	void challengeAndAnswerReadBack() {
		NtlmType2Message type2 = new NtlmType2Message();
		type2.setTargetName("CORP");
		type2.setDomainName("CORP");
		type2.setServerName("PROXY");
		type2.setDnsDomainName("corp.test");
		type2.setDnsHostName("proxy.corp.test");
		NtlmType2Message read = (NtlmType2Message) NtlmMessage.parse(type2.encode());
		assertArrayEquals(type2.getChallenge(), read.getChallenge());
		assertEquals(type2.toBase64(), read.toBase64());

		NtlmType3Message type3 = new NtlmType3Message();
		type3.setDomain("CORP");
		type3.setWorkstation("Default");
		type3.setUsername("bob");
		type3.getFlags().set(557573);
		type3.setChallenge(read.getChallenge());
		type3.setPassword("pw");
		NtlmType3Message parsed = (NtlmType3Message) NtlmMessage.parse(type3.toBase64());
		assertEquals("bob", parsed.getUsername());
		assertEquals("CORP", parsed.getDomain());

		NtlmType1Message type1 = new NtlmType1Message();
		type1.setDomain("corp");
		type1.setWorkstation("Default");
		type1.getFlags().set(557575);
		byte[] bytes = Base64.getDecoder().decode(type1.toBase64());
		assertEquals(1, bytes[8]);
		assertEquals(0x07, bytes[12]);
		assertTrue(NtlmMessage.parse(type1.toBase64()) instanceof NtlmType1Message);
	}

	@Test
	void foreignTextIsNoMessage() {
		assertThrows(IllegalArgumentException.class, () -> NtlmMessage.parse("bm90IG50bG0gYXQgYWxs"));
		byte[] unknown = Base64.getDecoder().decode(new NtlmType1Message().toBase64());
		unknown[8] = 9;
		assertThrows(IllegalArgumentException.class, () -> NtlmMessage.parse(Base64.getEncoder().encodeToString(unknown)));
	}
}
