/*
 * Shows a dialog whose text depends on the chosen stage and, only in the fingerprint stage,
 * listens to the sensor while the dialog is in the foreground. The caller builds it through
 * newInstance with the helper, then sets the CryptoObject and the stage before showing it.
 * onResume starts authentication with a fresh CancellationSignal and onPause cancels it. A
 * recognised finger passes the result's cipher to the helper's tryEncrypt and closes the dialog,
 * while failures, hints and errors replace the dialog text.
 */
package com.belravia.mast.mastapp.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

import com.belravia.mast.mastapp.helpers.FingerprintHelper;

/**
 * The fingerprint dialog: in the fingerprint stage it listens for a finger while shown and hands
 * the cipher of a recognised one to the helper; the other stages say what happened.
 */
public class FingerprintAuthFragment extends DialogFragment {

    public enum Stage {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        PASSWORD
    }

    private FingerprintHelper fingerprintHelper;
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Defaults to the fingerprint stage, so a dialog shown without setStage listens to the sensor.
     */
    private Stage stage = Stage.FINGERPRINT;
    private CancellationSignal cancellationSignal;

    public static FingerprintAuthFragment newInstance(FingerprintHelper fingerprintHelper) {
        FingerprintAuthFragment fragment = new FingerprintAuthFragment();
        fragment.fingerprintHelper = fingerprintHelper;
        return fragment;
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message is read once here, so setStage must come before the dialog is created; the
        // cancel button has no listener and only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Fingerprint")
                .setMessage(stageMessage())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private String stageMessage() {
        switch (stage) {
            case NEW_FINGERPRINT_ENROLLED:
                return "A new fingerprint was added to this device, so the fingerprint key no longer works";
            case PASSWORD:
                return "Fingerprint authentication is turned off";
            default:
                return "Touch the fingerprint sensor";
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (stage == Stage.FINGERPRINT) {
            // A new signal each time, because onPause cancels the previous one.
            cancellationSignal = new CancellationSignal();
            getActivity().getSystemService(FingerprintManager.class)
                    .authenticate(cryptoObject, cancellationSignal, 0, authenticationCallback, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sensor when the dialog leaves the foreground; the null check covers stages
        // that never started listening.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    private void showStatus(CharSequence status) {
        // getDialog can be null before the dialog is made or after it is gone, and then the status
        // is dropped.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.setMessage(status);
        }
    }

    private FingerprintManager.AuthenticationCallback authenticationCallback = new FingerprintManager.AuthenticationCallback() {
        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            fingerprintHelper.tryEncrypt(result.getCryptoObject().getCipher());
            dismiss();
        }

        @Override
        public void onAuthenticationFailed() {
            // A wrong finger only changes the text, and listening goes on.
            showStatus("Fingerprint not recognized, try again");
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            showStatus(helpString);
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            showStatus(errString);
        }
    };
}
