package com.ea.games.pushsdk;

/**
 * Outcome of a push SDK operation: success with its result, a failure, or an error.
 */
public interface SdkCallback<T> {

    public void OnSucceed(T obj);

    public void OnFailed(String msg);

    public void OnError(String msg);
}
