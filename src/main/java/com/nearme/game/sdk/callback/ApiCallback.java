package com.nearme.game.sdk.callback;

/**
 * Answer to one SDK request. BaseSdkProxy calls it on the main thread: resultCode 1001 goes to
 * onSuccess, every other code to onFailure.
 */
public interface ApiCallback {
    void onSuccess(String resultMsg);

    void onFailure(String resultMsg, int resultCode);
}
