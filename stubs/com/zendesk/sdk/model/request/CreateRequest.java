/*
 * Stand-in for com.zendesk.sdk.model.request.CreateRequest of the Zendesk support SDK: the ticket
 * the app fills in and hands to RequestProvider.createRequest. The getters are what the stand-in
 * RequestProvider reads to send it.
 */
package com.zendesk.sdk.model.request;

import java.util.List;

public class CreateRequest {
    private String subject;
    private String description;
    private String email;
    private List<String> attachments;
    private List<CustomField> customFields;

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public List<String> getAttachments() {
        return attachments;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }
}
