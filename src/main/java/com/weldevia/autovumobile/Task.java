/*
 * Immutable value holder for a booked task: the constructor sets all ten fields once, and the
 * getters only return them. toString yields just the subject, so anything that shows the object by
 * its string form, such as a default list adapter, shows the subject alone.
 */
package com.weldevia.autovumobile;

public class Task {
    private final int recordId;
    private final String bookedDate;
    private final String isoBookedDate;
    private final String startTime;
    private final String endTime;
    private final String by;
    private final String subject;
    private final String location;
    private final String description;
    private final String telephone;

    /**
     * Arguments are stored as given, with no null or format checks, and the two date strings are
     * not checked against each other.
     */
    public Task(int recordId, String bookedDate, String isoBookedDate, String startTime, String endTime, String by,
                String subject, String location, String description, String telephone) {
        this.recordId = recordId;
        this.bookedDate = bookedDate;
        this.isoBookedDate = isoBookedDate;
        this.startTime = startTime;
        this.endTime = endTime;
        this.by = by;
        this.subject = subject;
        this.location = location;
        this.description = description;
        this.telephone = telephone;
    }

    public int getRecordId() {
        return recordId;
    }

    public String getBookedDate() {
        return bookedDate;
    }

    public String getIsoBookedDate() {
        return isoBookedDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getBy() {
        return by;
    }

    public String getSubject() {
        return subject;
    }

    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    public String getTelephone() {
        return telephone;
    }

    /**
     * Returns only the subject, so a null subject gives null.
     */
    @Override
    public String toString() {
        return subject;
    }
}
