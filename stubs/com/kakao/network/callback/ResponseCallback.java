/* Stand-in for the Kakao SDK's ResponseCallback, written for this project (the real SDK is not served by any registry here). */
package com.kakao.network.callback;

import com.kakao.network.ErrorResult;

public abstract class ResponseCallback<T> {

    public abstract void onSuccess(T result);

    public abstract void onFailure(ErrorResult errorResult);
}
