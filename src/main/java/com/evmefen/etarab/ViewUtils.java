/*
 * A singleton that keeps at most one loading dialog on screen. createProgressDialog closes any
 * existing one before showing a new one, and closeProgressDialog dismisses it and clears the
 * stored reference. LoadingProgressDialog re-registers itself with the singleton after recreation.
 */
package com.evmefen.etarab;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.Serializable;

public enum ViewUtils {
    INSTANCE;
    public static final String MESSAGE = "message";
    private static final String PROGRESS_DIALOG = "PROGRESS_DIALOG";
    private LoadingProgressDialog progressDialog;

    /**
     * The message is stored as Serializable but is cast to CharSequence when shown, so it must be
     * text such as a String.
     */
    public void createProgressDialog(Serializable message) {
        closeProgressDialog();
        Bundle args = new Bundle();
        args.putSerializable(MESSAGE, message);
        progressDialog = new LoadingProgressDialog();
        progressDialog.setArguments(args);
        progressDialog.show(UserApplication.getInstance().getFragmentManager(), PROGRESS_DIALOG);
    }

    /**
     * Does nothing when no dialog is stored, so extra calls are harmless.
     */
    public void closeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public static class LoadingProgressDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog restored after the activity is recreated is the one closeProgressDialog
            // closes.
            if (savedInstanceState != null) {
                INSTANCE.progressDialog = this;
            }
            Object message = getArguments().get(MESSAGE);
            ProgressDialog dialog = new ProgressDialog(getActivity());
            // A non-CharSequence message, such as an Integer resource id, would throw
            // ClassCastException here.
            dialog.setMessage((CharSequence) message);
            return dialog;
        }
    }
}
