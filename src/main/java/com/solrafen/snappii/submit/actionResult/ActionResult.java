/*
 * An immutable pair of a success flag and a message. AsyncFormSubmit makes one from each result
 * element or from a caught exception.
 */
package com.solrafen.snappii.submit.actionResult;

/**
 * The outcome of one action of a form submission.
 */
public class ActionResult {
    private final boolean success;
    private final String message;

    public ActionResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
