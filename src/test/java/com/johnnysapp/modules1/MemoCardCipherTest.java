package com.johnnysapp.modules1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import main.java.com.selvavia._new_ui.module_memocard.Encrypter;
import main.java.com.selvavia._new_ui.module_memocard.MEMOcard;

/** J13: memo card texts are kept encrypted with a password and shown decrypted. */
@RunWith(RobolectricTestRunner.class)
public class MemoCardCipherTest {

	@Test
	public void decryptGivesBackWhatEncryptWasGiven() throws Exception {
		Encrypter encrypter = new Encrypter("a password");
		encrypter.generateKey();
		String sealed = encrypter.encryptMsg("PIN 4711, card 1234-5678");
		assertNotEquals("PIN 4711, card 1234-5678", sealed);

		Encrypter other = new Encrypter("a password");
		other.generateKey();
		assertEquals("PIN 4711, card 1234-5678", other.decryptMsg(sealed));
	}

	@Test
	public void decryptThrowsOnTextThatIsNotEncrypted() throws Exception {
		Encrypter encrypter = new Encrypter("a password");
		encrypter.generateKey();
		for (String plain : new String[]{"Bank account", "QUJDREVGR0hJSktMTU5PUFFSU1RVVldYWVo0NTY3ODkw", ""}) {
			try {
				encrypter.decryptMsg(plain);
				fail("no exception for " + plain);
			} catch (Exception expected) {
			}
		}
		// A text sealed with another password does not open either.
		Encrypter other = new Encrypter("another password");
		other.generateKey();
		try {
			encrypter.decryptMsg(other.encryptMsg("secret"));
			fail("opened with the wrong password");
		} catch (Exception expected) {
		}
	}

	@Test
	public void memoCardShowsStoredTextDecryptedAndPlainTextAsItIs() throws Exception {
		Encrypter encrypter = new Encrypter("ENCRYPTION_PASSWORD_PLACEHOLDER");
		encrypter.generateKey();
		assertEquals("Locker code 2468", MEMOcard.decryptContent(encrypter.encryptMsg("Locker code 2468")));
		assertEquals("Locker code 2468", MEMOcard.decryptContent("Locker code 2468"));
	}
}
