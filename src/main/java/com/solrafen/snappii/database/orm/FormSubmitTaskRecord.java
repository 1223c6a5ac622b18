/*
 * Carries a form's value together with its row id and finished flag between the submit task and
 * FormSubmitTaskHelper.
 */
package com.solrafen.snappii.database.orm;

/**
 * One queued form submission. The id is 0 until the record is saved.
 */
public class FormSubmitTaskRecord {
    private long id;
    private final String formValue;
    /**
     * AsyncFormSubmit sets this on its background thread; volatile makes that write visible to
     * other threads.
     */
    private volatile boolean finished;

    public FormSubmitTaskRecord(String formValue) {
        this.formValue = formValue;
    }

    public long getId() {
        return id;
    }

    /**
     * Package-private, so only code in this package, such as FormSubmitTaskHelper, assigns ids.
     */
    void setId(long id) {
        this.id = id;
    }

    public String getFormValue() {
        return formValue;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
