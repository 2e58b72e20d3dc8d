/*
 * Stand-in for com.zendesk.sdk.model.request.CustomField of the Zendesk support SDK: one ticket
 * field id with its value.
 */
package com.zendesk.sdk.model.request;

public class CustomField {
    private final long id;
    private final String value;

    public CustomField(long id, String value) {
        this.id = id;
        this.value = value;
    }

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
