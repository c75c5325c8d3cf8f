package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The NTLM2 session responses that a Type 3 message carries: LM is the client nonce padded with
 * zeros, NTLM the DES encryption of the session hash with the MD4 password hash.
 */
class NtlmResponseCalculatorTest {

	@Test
	void responsesOfTheNtlm2SessionAlgorithm() throws Exception {
		NtlmResponseCalculator calculator = new NtlmResponseCalculator();
		calculator.computeResponses("SecREt01", NtlmUtils.hexStringToBytes("0123456789abcdef"),
				NtlmUtils.hexStringToBytes("ffffff0011223344"));
		assertEquals("FFFFFF001122334400000000000000000000000000000000", NtlmUtils.toHexString(calculator.getLmResponse()));
		assertEquals("10D550832D12B2CCB79D5AD1F4EED3DF82ACA4C3681DD455", NtlmUtils.toHexString(calculator.getNtlmResponse()));
	}

	@Test
	void aFailedComputationKeepsThePreviousResponses() throws Exception {
		NtlmResponseCalculator calculator = new NtlmResponseCalculator();
		calculator.computeResponses("SecREt01", NtlmUtils.hexStringToBytes("0123456789abcdef"),
				NtlmUtils.hexStringToBytes("ffffff0011223344"));
		byte[] ntlm = calculator.getNtlmResponse();
		assertThrows(Exception.class, () -> calculator.computeResponses("x", new byte[4], new byte[8]));
		assertSame(ntlm, calculator.getNtlmResponse());
	}
}
