/*
 * Stand-in for com.zendesk.sdk.model.request.UploadResponse of the Zendesk support SDK: the
 * answer to an upload, the token a ticket names the file by and the uploaded attachment.
 */
package com.zendesk.sdk.model.request;

public class UploadResponse {
    private final String token;
    private final Attachment attachment;

    public UploadResponse(String token, Attachment attachment) {
        this.token = token;
        this.attachment = attachment;
    }

    public String getToken() {
        return token;
    }

    public Attachment getAttachment() {
        return attachment;
    }
}
