/* Stand-in for the Facebook SDK's FacebookCallback, written for this project (the real SDK is not served by any registry here). */
package com.facebook;

public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
