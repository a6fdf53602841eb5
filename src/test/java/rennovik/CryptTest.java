package rennovik;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.mindrot.jbcrypt.BCrypt;

public class CryptTest {
	Crypt cr = new Crypt("salt");

	@Test
	public void cryptComparesOnlyTheSamePlainText() {
		String strCrypted = cr.crypt("uDMX");
		assertTrue(cr.cryptCompare("uDMX", strCrypted));
		// A one-letter difference must already fail the compare.
		assertFalse(cr.cryptCompare("uDMY", strCrypted));
		// each crypt draws its own salt, so the same text never gives the same hash
		assertNotEquals(strCrypted, cr.crypt("uDMX"));
	}

	@Test
	public void crypt2ComparesOnlyTheSamePlainText() {
		// Cost 4 is the lowest jBCrypt accepts, which keeps the test fast.
		String strCrypted = cr.crypt2("uDMX", BCrypt.gensalt(4));
		assertTrue(cr.crypt2Compare("uDMX", strCrypted));
		assertFalse(cr.crypt2Compare("uDMY", strCrypted));
	}
}
