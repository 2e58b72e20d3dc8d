/*
 * Stand-in for com.zendesk.sdk.network.RequestProvider of the Zendesk support SDK (not served by
 * any registry here). createRequest sends the ticket to the support desk part of the stand-in
 * server (com.fenlalin.standin.StandInServer, under /support/), which keeps it with its requester:
 * the name and email of the identity set with ZendeskConfig.setIdentity.
 */
package com.zendesk.sdk.network;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestProvider {

    /**
     * Creates the ticket: subject, description, email, attachment tokens, custom fields and the
     * requester (name and email of the SDK's identity, when one is set). A token the support desk
     * does not know is refused with "Bad Request"; the callback then gets onError, and onSuccess
     * gets the request otherwise.
     */
    public void createRequest(final CreateRequest request, final ZendeskCallback<CreateRequest> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject ticket = new JSONObject();
                    ticket.put("subject", request.getSubject());
                    ticket.put("description", request.getDescription());
                    ticket.put("email", request.getEmail());
                    JSONArray attachments = new JSONArray();
                    if (request.getAttachments() != null) {
                        for (String token : request.getAttachments()) {
                            attachments.put(token);
                        }
                    }
                    ticket.put("attachments", attachments);
                    JSONArray fields = new JSONArray();
                    if (request.getCustomFields() != null) {
                        for (CustomField field : request.getCustomFields()) {
                            fields.put(new JSONObject().put("id", field.getId()).put("value", field.getValue()));
                        }
                    }
                    ticket.put("custom_fields", fields);
                    Identity identity = ZendeskConfig.INSTANCE.getIdentity();
                    if (identity instanceof AnonymousIdentity) {
                        AnonymousIdentity requester = (AnonymousIdentity) identity;
                        ticket.put("requester", new JSONObject().put("name", requester.getName()).put("email", requester.getEmail()));
                    }
                    byte[] body = new JSONObject().put("request", ticket).toString().getBytes("UTF-8");
                    UploadProvider.call("POST", UploadProvider.SUPPORT_URL + "requests", "application/json", body);
                    UploadProvider.deliver(callback, request, null);
                } catch (UploadProvider.Failure f) {
                    UploadProvider.deliver(callback, null, f.response);
                } catch (Exception e) {
                    UploadProvider.deliver(callback, null, new ErrorResponse(String.valueOf(e), -1, ""));
                }
            }
        }).start();
    }
}
