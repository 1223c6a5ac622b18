/*
 * Keeps the submitted form value only to label log lines. It writes one info line per
 * ActionResult, and nothing for an empty list.
 */
package com.solrafen.snappii.ui.listeners;

import android.util.Log;

import com.solrafen.snappii.submit.actionResult.ActionResult;

import java.util.List;

/**
 * For background submits: shows nothing, and logs each result with the form it belongs to.
 */
public class SilentReportListener implements SharedReportListener {
    private static final String TAG = SilentReportListener.class.getSimpleName();

    private final String formValue;

    public SilentReportListener(String formValue) {
        this.formValue = formValue;
    }

    @Override
    public void onResults(List<ActionResult> results) {
        for (ActionResult result : results) {
            // For example, a failed result with message "Busy" for form "a=1" logs "a=1: failed:
            // Busy".
            Log.i(TAG, formValue + ": " + (result.isSuccess() ? "succeeded: " : "failed: ") + result.getMessage());
        }
    }
}
