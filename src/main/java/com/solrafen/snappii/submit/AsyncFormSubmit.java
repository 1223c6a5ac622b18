/*
 * Runs one form submission on an AsyncTask. doInBackground posts the record's form value to forms,
 * parses the XML reply into one ActionResult per result element, and marks the record finished
 * when all of that worked. Any failure becomes a single failed ActionResult instead. onPostExecute
 * runs on the main thread, hands the list to the listener and then to onFormSubmitted, which
 * subclasses may override.
 */
package com.solrafen.snappii.submit;

import android.content.Context;
import android.os.AsyncTask;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.network.SnappiiServer;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper;
import com.solrafen.snappii.submit.actionResult.ActionResult;
import com.solrafen.snappii.ui.listeners.SharedReportListener;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Sends a form's value to the server. offline: the record comes from the queue; otherwise it is a
 * live submit, whose record is queued when it fails, for the next sync.
 */
public class AsyncFormSubmit extends AsyncTask<Void, Void, List<ActionResult>> {
    private final Context context;
    private final FormSubmitTaskRecord data;
    private final boolean offline;
    private final SharedReportListener listener;

    public AsyncFormSubmit(Context context, FormSubmitTaskRecord data, boolean offline, SharedReportListener listener) {
        this.context = context;
        this.data = data;
        this.offline = offline;
        this.listener = listener;
    }

    @Override
    protected List<ActionResult> doInBackground(Void... params) {
        List<ActionResult> results = new ArrayList<>();
        try {
            String reply = SnappiiServer.post(SnappiiApplication.getConfig(), "forms", data.getFormValue());
            // The reply must be XML. A result element counts as a success only when its success
            // attribute is exactly "true", and its text becomes the message.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(reply))).getElementsByTagName("result");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element result = (Element) nodes.item(i);
                results.add(new ActionResult("true".equals(result.getAttribute("success")), result.getTextContent()));
            }
            // Reached only when both the post and the parse succeeded, so finished means the
            // server took the form.
            data.setFinished(true);
        } catch (SnappiiApiException e) {
            // Error statuses arrive as SnappiiApiException and their message becomes the app's
            // text. Network and parse errors keep their own message, which may be null.
            results.add(new ActionResult(false, SnappiiApiExceptionHelper.getLocalizedMessageError(e)));
        } catch (Exception e) {
            results.add(new ActionResult(false, e.getMessage()));
        }
        // Saved before get() returns. A queued record is updated once it went through; a live one
        // is queued once it failed.
        if (offline == data.isFinished()) {
            // Example: offline with finished true updates the queued row by its id. Live with
            // finished false saves a record whose id is 0, so it is inserted as a new queued row.
            FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
            try {
                helper.save(data);
            } finally {
                helper.close();
            }
        }
        return results;
    }

    @Override
    protected void onPostExecute(List<ActionResult> results) {
        listener.onResults(results);
        onFormSubmitted(results);
    }

    public void onFormSubmitted(List<ActionResult> results) {
    }
}
