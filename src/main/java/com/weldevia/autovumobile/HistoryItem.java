/*
 * Immutable value for one past job: built either directly or by fromJSON from the server's
 * response, then read through its getters, for example by the history list's rows. Every field is
 * a String or an int, so a list of items can be serialized into an intent without extra work.
 */
package com.weldevia.autovumobile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Read-only record of an earlier job on a site. Serializable, as a list of them is passed to
 * JobHistoryActivity in an intent.
 */
public class HistoryItem implements Serializable {
    private final String servAID;
    private final String bookStart;
    private final String bookEnd;
    private final String complete;
    private final String completionReport;
    /**
     * Read with getInt, so the server must send a whole number.
     */
    private final int duration;
    private final String jobName;
    private final String jobText;
    /**
     * Shown in brackets after the job name in the history list.
     */
    private final int ref;
    private final String reps;
    private final String time;
    private final String authServDue;
    private final String ticketBooked;

    /**
     * The arguments follow the field order; fromJSON passes them in this same order, and the two
     * ints are duration and ref.
     */
    public HistoryItem(String servAID, String bookStart, String bookEnd, String complete, String completionReport,
                       int duration, String jobName, String jobText, int ref, String reps, String time,
                       String authServDue, String ticketBooked) {
        this.servAID = servAID;
        this.bookStart = bookStart;
        this.bookEnd = bookEnd;
        this.complete = complete;
        this.completionReport = completionReport;
        this.duration = duration;
        this.jobName = jobName;
        this.jobText = jobText;
        this.ref = ref;
        this.reps = reps;
        this.time = time;
        this.authServDue = authServDue;
        this.ticketBooked = ticketBooked;
    }

    /**
     * Reads an item from the server's JSON, which uses the column names as keys.
     */
    public static HistoryItem fromJSON(JSONObject json) throws JSONException {
        // Every key is required: getString or getInt throws JSONException for any missing key, so
        // one missing field fails the whole item and, in a list, the whole response. getInt also
        // accepts a number sent as text, such as "45".
        return new HistoryItem(json.getString("ServAID"),
                json.getString("BookStart"),
                json.getString("BookEnd"),
                json.getString("Complete"),
                json.getString("CompletionReport"),
                json.getInt("Duration"),
                json.getString("JobName"),
                json.getString("JobText"),
                json.getInt("Ref"),
                json.getString("Reps"),
                json.getString("Time"),
                json.getString("AuthServDue"),
                json.getString("TicketBooked"));
    }

    public String getServAID() {
        return servAID;
    }

    public String getBookStart() {
        return bookStart;
    }

    public String getBookEnd() {
        return bookEnd;
    }

    public String getComplete() {
        return complete;
    }

    public String getCompletionReport() {
        return completionReport;
    }

    public int getDuration() {
        return duration;
    }

    public String getJobName() {
        return jobName;
    }

    public String getJobText() {
        return jobText;
    }

    public int getRef() {
        return ref;
    }

    public String getReps() {
        return reps;
    }

    public String getTime() {
        return time;
    }

    public String getAuthServDue() {
        return authServDue;
    }

    public String getTicketBooked() {
        return ticketBooked;
    }
}
