/*
 * Stand-in for com.zendesk.sdk.model.request.Attachment of the Zendesk support SDK: an uploaded
 * file, known by the URL it is served at.
 */
package com.zendesk.sdk.model.request;

public class Attachment {
    private final String contentUrl;

    public Attachment(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }
}
