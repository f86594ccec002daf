/*
 * Runs a fingerprint authentication whose success triggers a Runnable supplied by the caller. The
 * constructor fetches the keyguard and fingerprint services only when PermissionManager.isMNOP()
 * is true, and the hardware, enrollment and lock-screen checks read those services, while error()
 * combines all checks. start() first creates an AES key in the Android keystore that needs user
 * authentication, initializes a cipher with it, and hands that cipher to the inner
 * FingerprintHelper. The helper calls authenticate and reports results through toasts or the
 * stored Runnable. Outer and inner class share the cancellation signal, so stop() can cancel the
 * attempt the helper started.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.johnnysapp.R;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;

@SuppressWarnings({"WeakerAccess", "unused"})
public class FingerprintHandler {
    private static final String KEY_NAME = "selvavia.com";
    private Context context;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    // Set by FingerprintHelper.startAuth, which also cancels the previous one; null until the
    // first start().
    private CancellationSignal cancellationSignal;
    private FingerprintManager.CryptoObject cryptoObject;
    // Run by onAuthenticationSucceeded; when null, a success toast is shown instead.
    private Runnable mAfterSuccess;

    public FingerprintHandler(Context context) {
        this.context = context;
        mAfterSuccess = null;
        // When this is false the managers stay null, so hasFingerPrint(), usable() and secured()
        // return false and error() returns true.
        if(useFingerPrint()) {
            keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) this.context.getSystemService(Context.FINGERPRINT_SERVICE);

        }
    }

    public boolean useFingerPrint() {
        return PermissionManager.isMNOP();
    }

    public boolean hasFingerPrint() throws SecurityException {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    public boolean hasPermission() {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean usable() throws SecurityException {
        return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
    }

    public boolean secured() {
        return keyguardManager != null && keyguardManager.isKeyguardSecure();
    }

    // True when any check fails. The checks run left to right and stop at the first failure, so a
    // device without the hardware never reaches the permission check.
    public boolean error() {
        return !useFingerPrint() || !hasFingerPrint() || !hasPermission() || !usable() || !secured();
    }

    // Returns false only if key or cipher setup fails. True means the request was issued, or
    // skipped for missing permission; it does not mean the user was verified, which is reported
    // later through the Runnable. afterSuccess replaces any earlier one, and null gives the
    // default toast.
    public boolean start(Runnable afterSuccess) {
        mAfterSuccess = afterSuccess;
        // generateKey must run first because it sets keyStore, which initCipher loads the key
        // from.
        if(!generateKey() || (!initCipher())) return false;
        cryptoObject = new FingerprintManager.CryptoObject(cipher);
        new FingerprintHelper(context).startAuth(fingerprintManager, cryptoObject);
        return true;
    }

    /**
     * Cancels a running authentication, e.g. when its screen pauses; start() listens again.
     */
    public void stop() {
        if (cancellationSignal != null) cancellationSignal.cancel();
    }

    // Creates or replaces the AES key under KEY_NAME on every call, limited to CBC with PKCS7
    // padding and usable only after the user authenticates. Loading the keystore with null is the
    // usual initialization for the Android keystore, which takes no password stream.
    private boolean generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyStore.load(null);
            KeyGenParameterSpec specs = new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build();
            keyGenerator.init(specs);
            keyGenerator.generateKey();
            return true;
        } catch (Exception e) {
            Log.e("generateKey", e.toString());
            return false;
        }
    }

    // Public, but relies on keyStore set by generateKey. If it is called first, the null keystore
    // throws inside the try and the method returns false. The cipher is prepared in encrypt mode
    // with the key that requires authentication.
    public boolean initCipher() {
        try{
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        }catch (Exception e){
            return false;
        }
    }

    // Receives the results of one authenticate call. It writes the outer cancellationSignal and
    // reads mAfterSuccess, so each helper is tied to the handler that created it.
    public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {
        Context context;
        public FingerprintHelper(Context context) {
            this.context = context;
        }

        public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
            // Each attempt cancels the previous signal and gets a new one, stored in the outer field.
            // Without permission it returns silently, and start() has already returned true.
            if (cancellationSignal != null) cancellationSignal.cancel();
            cancellationSignal = new CancellationSignal();
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) return;
            manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {

        }

        @Override
        public void onAuthenticationFailed() {
            Toast.makeText(context, R.string.msg_authentication_failed, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            // Puts the localized help label from Lang before the system's help text, on separate
            // lines.
            Toast.makeText(context, Lang.getString(context, R.string.msg_authentication_help) + "\n" + helpString, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // Runs the callback given to start(), otherwise shows a generic success toast; the
            // result and its crypto object are not read.
            if(mAfterSuccess != null){
                mAfterSuccess.run();
            } else {
                Toast.makeText(context, R.string.msg_success, Toast.LENGTH_LONG).show();
            }
        }
    }
}
