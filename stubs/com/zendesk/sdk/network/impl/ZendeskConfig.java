/*
 * Stand-in for com.zendesk.sdk.network.impl.ZendeskConfig of the Zendesk support SDK (not served
 * by any registry here): the SDK's single configuration, holding the user identity and the
 * default ticket fields, and giving access to the providers.
 */
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CustomField;

import java.util.List;

public enum ZendeskConfig {
    INSTANCE;

    private final ProviderStore providerStore = new ProviderStore();
    private Identity identity;
    private List<CustomField> customFields;

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public ProviderStore provider() {
        return providerStore;
    }
}
