/*
 * Callback pair through which asynchronous API calls report a result or an error message.
 */
package com.melvelio.noize;

public interface ApiCallback<T> {
    void onSuccess(T data);
    void onError(String message);
}
