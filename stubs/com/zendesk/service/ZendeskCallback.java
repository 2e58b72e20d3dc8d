/*
 * Stand-in for com.zendesk.service.ZendeskCallback of the Zendesk support SDK: the outcome of a
 * call, delivered on the main thread.
 */
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse error);
}
