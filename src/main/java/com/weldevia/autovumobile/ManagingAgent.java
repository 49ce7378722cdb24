/*
 * Holds a managing agent's document id, auth-code id and auth code as strings. All three are set
 * once in the constructor, and the getters return them unchanged.
 */
package com.weldevia.autovumobile;

/**
 * Read-only managing agent, as downloaded with the diary data.
 */
public class ManagingAgent {
    private final String docId;
    private final String authCodeId;
    private final String authCode;

    public ManagingAgent(String docId, String authCodeId, String authCode) {
        this.docId = docId;
        this.authCodeId = authCodeId;
        this.authCode = authCode;
    }

    public String getDocId() {
        return docId;
    }

    public String getAuthCodeId() {
        return authCodeId;
    }

    public String getAuthCode() {
        return authCode;
    }
}
