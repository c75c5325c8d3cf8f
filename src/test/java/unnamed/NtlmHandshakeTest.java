package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The NTLM handshake at the proxy: a Type 1 message is answered with a 407 that carries a Type 2
 * challenge, and the client's Type 3 answer to it resolves the session's user.
 */
class NtlmHandshakeTest {

	private static RequestArgs request(String authorization) {
		RequestArgs request = new RequestArgs();
		request.addLine("GET http://example.test/ HTTP/1.1", true);
		request.addLine("Host: example.test");
		if (authorization != null) {
			request.addLine("Proxy-Authorization: " + authorization);
		}
		return request;
	}

	@Test
	void challengeAndAnswerResolveTheUser() throws Exception {
		NtlmAuthenticator authenticator = new NtlmAuthenticator();
		SessionData session = new SessionData("127.0.0.1", false, false);

		NtlmType1Message negotiate = new NtlmType1Message();
		negotiate.setDomain("CORP");
		negotiate.setWorkstation("Default");
		negotiate.getFlags().set(557575);
		authenticator.handle(session, request("NTLM " + negotiate.toBase64()));
		assertFalse(session.isResolved());

		HttpResponse2 challenge = authenticator.getChallengeResponse();
		assertNotNull(challenge);
		assertTrue(challenge.getFirstHeaderLine().contains(" 407 "));
		String header = challenge.getHeader("Proxy-Authenticate");
		assertTrue(header.startsWith("NTLM "));
		NtlmType2Message type2 = (NtlmType2Message) NtlmMessage.parse(header.substring(5));
		assertEquals(8, type2.getChallenge().length);

		NtlmType3Message answer = new NtlmType3Message();
		answer.setDomain("CORP");
		answer.setWorkstation("Default");
		answer.setUsername("alice");
		answer.getFlags().set(557573);
		answer.setChallenge(type2.getChallenge());
		answer.setPassword("SecREt01");
		authenticator.handle(session, request("NTLM " + answer.toBase64()));

		assertTrue(session.isResolved());
		assertEquals(SessionData.AuthenticationType.NTLM, authenticator.getType());
	}

	@Test
	void missingOrForeignMessagesAreRefused() {
		NtlmAuthenticator authenticator = new NtlmAuthenticator();
		SessionData session = new SessionData("127.0.0.1", false, false);
		assertThrows(AuthenticationException2.class, () -> authenticator.handle(session, request(null)));
		assertFalse(NtlmAuthenticator.isNtlmRequest(request("Basic dTpw")));
		assertTrue(NtlmAuthenticator.isNtlmRequest(request("NTLM TlRMTVNTUAABAAAA")));
	}
}
