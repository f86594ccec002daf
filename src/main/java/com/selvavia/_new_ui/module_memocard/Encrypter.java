package main.java.com.selvavia._new_ui.module_memocard;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of memo card texts. The key is the SHA-256 digest of the password, and
 * each message is sealed with AES-GCM under a fresh random IV. The stored form is Base64 of the IV
 * followed by the cipher text and its tag, so decryptMsg throws on any text this class did not
 * produce with the same password.
 */
public class Encrypter {
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final String mPassword;
    private SecretKeySpec mKey = null;

    public Encrypter(String password) {
        mPassword = password == null ? "" : password;
    }

    /**
     * Derives the AES key from the password. It must run before encryptMsg or decryptMsg.
     */
    public void generateKey() throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(mPassword.getBytes(StandardCharsets.UTF_8));
        mKey = new SecretKeySpec(digest, "AES");
    }

    public String encryptMsg(String message) throws GeneralSecurityException {
        if (mKey == null) throw new IllegalStateException("generateKey() not called");
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));

        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Throws when the text is not Base64, too short to hold an IV and a tag, or fails the tag
     * check (plain text, another password, or altered data). MEMOcard.decryptContent then shows
     * the stored value as it is.
     */
    public String decryptMsg(String cipherText) throws GeneralSecurityException {
        if (mKey == null) throw new IllegalStateException("generateKey() not called");
        byte[] in = Base64.decode(cipherText, Base64.DEFAULT);
        if (in.length < IV_LENGTH + TAG_BITS / 8) throw new GeneralSecurityException("not an encrypted text");

        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
