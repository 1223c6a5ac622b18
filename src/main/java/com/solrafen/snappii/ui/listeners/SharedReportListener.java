/*
 * Implemented by whatever should react to a submission; AsyncFormSubmit calls it from
 * onPostExecute.
 */
package com.solrafen.snappii.ui.listeners;

import com.solrafen.snappii.submit.actionResult.ActionResult;

import java.util.List;

/**
 * Told the results of a form submission, on the main thread.
 */
public interface SharedReportListener {
    void onResults(List<ActionResult> results);
}
