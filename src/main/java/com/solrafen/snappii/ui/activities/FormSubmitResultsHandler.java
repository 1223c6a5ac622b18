/*
 * Chooses what to publish after a submission by scanning the results in order. An empty list gives
 * null, just as an all-successful one does.
 */
package com.solrafen.snappii.ui.activities;

import com.solrafen.snappii.submit.actionResult.ActionResult;

import java.util.List;

public class FormSubmitResultsHandler {
    /**
     * What the screens are told of a submission: its first failed result, or null when all
     * succeeded.
     */
    public static Object getEventBusMessage(List<ActionResult> results) {
        for (ActionResult result : results) {
            if (!result.isSuccess()) {
                return result;
            }
        }
        return null;
    }
}
