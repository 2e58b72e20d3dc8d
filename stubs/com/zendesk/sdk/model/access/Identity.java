/*
 * Stand-in for com.zendesk.sdk.model.access.Identity of the Zendesk support SDK: the type of the
 * user identity handed to ZendeskConfig.setIdentity.
 */
package com.zendesk.sdk.model.access;

public interface Identity {
}
