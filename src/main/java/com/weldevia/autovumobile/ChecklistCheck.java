/*
 * Immutable holder for one checklist entry, storing five string values set once in the constructor
 * and exposed through getters with no other logic.
 */
package com.weldevia.autovumobile;

public class ChecklistCheck {
    private final String listType;
    private final String servBID;
    private final String description;
    private final String fieldID;
    private final String sortOrder;

    /**
     * Each argument is stored as given, with no checks, so null or empty values pass straight
     * through to the getters.
     */
    public ChecklistCheck(String listType, String servBID, String description, String fieldID, String sortOrder) {
        this.listType = listType;
        this.servBID = servBID;
        this.description = description;
        this.fieldID = fieldID;
        this.sortOrder = sortOrder;
    }

    public String getListType() {
        return listType;
    }

    public String getServBID() {
        return servBID;
    }

    public String getDescription() {
        return description;
    }

    public String getFieldID() {
        return fieldID;
    }

    public String getSortOrder() {
        return sortOrder;
    }
}
