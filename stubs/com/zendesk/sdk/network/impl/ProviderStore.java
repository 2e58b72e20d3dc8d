/*
 * Stand-in for com.zendesk.sdk.network.impl.ProviderStore of the Zendesk support SDK: what
 * ZendeskConfig.provider() returns, handing out the upload and request providers.
 */
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.sdk.network.UploadProvider;

public class ProviderStore {
    private final UploadProvider uploadProvider = new UploadProvider();
    private final RequestProvider requestProvider = new RequestProvider();

    public UploadProvider uploadProvider() {
        return uploadProvider;
    }

    public RequestProvider requestProvider() {
        return requestProvider;
    }
}
