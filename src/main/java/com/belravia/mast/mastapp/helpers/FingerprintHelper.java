/*
 * Sets up fingerprint authentication backed by an AES/CBC/PKCS7 key in the Android KeyStore, then
 * shows a FingerprintAuthFragment and hands back the result of encrypting a fixed message. The
 * constructor obtains the KeyStore, key generator and cipher, checks the device and creates the
 * keys; a failure before key creation is reported to the listener and leaves keysCreated false,
 * which makes auth return at once. auth initializes the cipher with the default key and picks the
 * dialog stage from that outcome and a preference. tryEncrypt and showConfirmation pass the
 * encrypted bytes, or null, to the listener.
 */
package com.belravia.mast.mastapp.helpers;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.belravia.mast.mastapp.R;
import com.belravia.mast.mastapp.fragments.FingerprintAuthFragment;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintHelper {

    private static final String DEFAULT_KEY_NAME = "default_key";
    private static final String KEY_NAME_NOT_INVALIDATED = "key_not_invalidated";
    private static final String DIALOG_FRAGMENT_TAG = "myFragment";
    private static final String SECRET_MESSAGE = "Very secret message";
    private static final String TAG = "FingerprintHelper";

    /**
     * Loaded by initCipher and createKey before each use, since an AndroidKeyStore instance must
     * be loaded before keys can be read or generated.
     */
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    private SharedPreferences mSharedPreferences;
    private FingerprintHelperListener fingerprintHelperListener;

    /**
     * Wrapped in the CryptoObject given to the dialog; auth initializes it for encryption with the
     * default key each time it runs.
     */
    private Cipher defaultCipher;

    /**
     * Set only when the constructor reaches its end, after both createKey calls return, whether or
     * not they reported an exception.
     */
    private boolean keysCreated;

    /**
     * The checks run in order: hardware, secure lock screen, then enrolled fingerprints. The first
     * that fails ends setup and is reported, and keys are created only when all pass.
     */
    public FingerprintHelper(Activity activity, FingerprintHelperListener fingerprintHelperListener) {
        // set first, so that the checks below can report to it
        this.fingerprintHelperListener = fingerprintHelperListener;
        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            if (fingerprintHelperListener != null) {
                fingerprintHelperListener.onException(e);
            }
            return;
        }

        try {
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            if (fingerprintHelperListener != null) {
                fingerprintHelperListener.onException(e);
            }
            return;
        }

        try {
            defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            if (fingerprintHelperListener != null) {
                fingerprintHelperListener.onException(e);
            }
            return;
        }

        // Read by auth to choose between the fingerprint and password stages.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        KeyguardManager keyguardManager = activity.getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = activity.getSystemService(FingerprintManager.class);
        if (keyguardManager == null) {
            return;
        }
        if (fingerprintManager == null) {
            // no fingerprint hardware at all
            if (fingerprintHelperListener != null) {
                fingerprintHelperListener.onHardwareNotDetected();
            }
            return;
        }
        if (!fingerprintManager.isHardwareDetected()) {
            if (fingerprintHelperListener != null) {
                fingerprintHelperListener.onHardwareNotDetected();
            }
            return;
        } else if (!keyguardManager.isKeyguardSecure()) {
            // No secure lock screen has been set up.
            if (fingerprintHelperListener != null) {
                fingerprintHelperListener.onKeyguardNotSecure();
            }
            return;
        } else if (!fingerprintManager.hasEnrolledFingerprints()) {
            if (fingerprintHelperListener != null) {
                fingerprintHelperListener.onNoEnrolledFingerprints();
            }
            return;
        }

        // The default key is marked to be invalidated when a new fingerprint is enrolled, while
        // the second key is not; on versions before N neither flag is applied, see createKey.
        createKey(DEFAULT_KEY_NAME, true);
        createKey(KEY_NAME_NOT_INVALIDATED, false);
        keysCreated = true;

    }

    /**
     * Returns false after reporting any of the listed exceptions. A key invalidated by a new
     * enrollment makes init throw KeyPermanentlyInvalidatedException, a kind of
     * InvalidKeyException, and auth turns that false result into the new-fingerprint stage.
     */
    private boolean initCipher(Cipher cipher, String keyName) {
        try {
            mKeyStore.load(null);
            // AndroidKeyStore keys carry no password, hence the null; the cast relies on the alias
            // holding a secret key, as createKey generates.
            SecretKey key = (SecretKey) mKeyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            if (fingerprintHelperListener != null) {
                fingerprintHelperListener.onException(e);
            }
        }
        return false;
    }

    public void showConfirmation(byte[] encrypted) {
        if (fingerprintHelperListener != null) {
            fingerprintHelperListener.onShowConfirmation(encrypted);
        }
    }

    /**
     * Encrypts the fixed message with the given cipher in one doFinal call and forwards the
     * ciphertext; a null cipher forwards null instead, so the listener has to accept null data.
     * Padding or block size failures go to onException and no confirmation is sent.
     */
    public void tryEncrypt(Cipher cipher) {
        try {
            if (cipher != null) {

                byte[] encrypted = cipher.doFinal(SECRET_MESSAGE.getBytes());
                showConfirmation(encrypted);
            } else {
                showConfirmation(null);
            }

        } catch (BadPaddingException
                | IllegalBlockSizeException e) {
            if (fingerprintHelperListener != null) {
                fingerprintHelperListener.onException(e);
            }
        }

    }

    /**
     * Generates an AES key under keyName for encryption and decryption with CBC and PKCS7 padding,
     * matching the transformation that defaultCipher was created with.
     */
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {

        // Generates a key in the Android KeyStore that requires user authentication to be used.
        try {
            mKeyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // setInvalidatedByBiometricEnrollment exists only from API level 24, so on older
            // devices the flag passed in is not applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }

            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
            if (fingerprintHelperListener != null) {
                fingerprintHelperListener.onException(e);
            }
        }
    }

    /**
     * Does nothing when setup did not complete. Otherwise shows the dialog under
     * DIALOG_FRAGMENT_TAG with the default cipher as its CryptoObject, in one of three stages
     * chosen below.
     */
    public void auth(Activity activity) {
        // setup failed and was reported: there is nothing to authenticate with
        if (!keysCreated) {
            return;
        }
        if (initCipher(defaultCipher, DEFAULT_KEY_NAME)) {

            FingerprintAuthFragment fragment = FingerprintAuthFragment.newInstance(this);
            fragment.setCryptoObject(new FingerprintManager.CryptoObject(defaultCipher));
            // A missing preference reads as true, so the fingerprint stage is the default.
            boolean useFingerprintPreference = mSharedPreferences
                    .getBoolean(activity.getString(R.string.use_fingerprint_to_authenticate_key),
                            true);
            if (useFingerprintPreference) {
                fragment.setStage(
                        FingerprintAuthFragment.Stage.FINGERPRINT);
            } else {
                fragment.setStage(
                        FingerprintAuthFragment.Stage.PASSWORD);
            }

            fragment.show(activity.getFragmentManager(), DIALOG_FRAGMENT_TAG);
        } else {
            FingerprintAuthFragment fragment = FingerprintAuthFragment.newInstance(this);
            fragment.setCryptoObject(new FingerprintManager.CryptoObject(defaultCipher));
            fragment.setStage(
                    FingerprintAuthFragment.Stage.NEW_FINGERPRINT_ENROLLED);
            fragment.show(activity.getFragmentManager(), DIALOG_FRAGMENT_TAG);
        }
    }

    /**
     * Replaces the listener for all later reports; the checks done in the constructor reported
     * only to the listener given there.
     */
    public void setFingerprintListener(FingerprintHelperListener fingerprintListener) {
        this.fingerprintHelperListener = fingerprintListener;
    }

    /**
     * Receives every report of this class: onException for crypto and KeyStore failures, the three
     * device-check callbacks from the constructor, and onShowConfirmation from tryEncrypt with the
     * ciphertext or null.
     */
    public interface FingerprintHelperListener {
        void onShowConfirmation(byte[] encrypted);

        void onException(Exception e);

        void onHardwareNotDetected();

        void onKeyguardNotSecure();

        void onNoEnrolledFingerprints();
    }
}
