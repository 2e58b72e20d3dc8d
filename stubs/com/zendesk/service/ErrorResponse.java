/*
 * Stand-in for com.zendesk.service.ErrorResponse of the Zendesk support SDK: why a call failed,
 * with the HTTP status (-1 when no answer came) and the body of the answer.
 */
package com.zendesk.service;

public class ErrorResponse {
    private final String reason;
    private final int status;
    private final String responseBody;

    public ErrorResponse(String reason, int status, String responseBody) {
        this.reason = reason;
        this.status = status;
        this.responseBody = responseBody;
    }

    public String getReason() {
        return reason;
    }

    public int getStatus() {
        return status;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
