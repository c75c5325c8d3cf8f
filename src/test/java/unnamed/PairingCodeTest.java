package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PairingCodeTest {
	@Test
	void codeMadeFromServerAndPortIsReadBack() {
		PairingCode made = PairingCode.create(1, 9443);
		PairingCode read = PairingCode.parse(made.getCode());
		assertTrue(read.isValid());
		assertEquals(1, read.getServerId());
		assertEquals(9443, read.getPort());
		assertEquals(made, read);
	}

	@Test
	void codeWithWrongCheckDigitOrShapeIsRefused() {
		String good = PairingCode.create(1, 9443).getCode();
		int last = good.charAt(good.length() - 1) - '0';
		String bad = good.substring(0, good.length() - 1) + ((last + 1) % 10);
		assertFalse(PairingCode.parse(bad).isValid());
		PairingCode junk = PairingCode.parse("not-a-code");
		assertFalse(junk.isValid());
		assertEquals(0, junk.getPort());
	}

	@Test
	void unknownServerIsRejected() {
		assertThrows(IllegalArgumentException.class, () -> PairingCode.create(7, 9443));
	}
}
