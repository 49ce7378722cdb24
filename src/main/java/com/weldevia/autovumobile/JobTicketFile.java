package com.weldevia.autovumobile;

/**
 * Read-only job ticket file: the file is opened from its URL followed by its name.
 */
public class JobTicketFile {
    private final String fileName;
    private final String fileURL;
    private final String productRef;
    private final String servAID;

    public JobTicketFile(String fileName, String fileURL, String productRef, String servAID) {
        this.fileName = fileName;
        this.fileURL = fileURL;
        this.productRef = productRef;
        this.servAID = servAID;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileURL() {
        return fileURL;
    }

    public String getProductRef() {
        return productRef;
    }

    public String getServAID() {
        return servAID;
    }
}
