/*
 * Callback that receives the numeric result and message of an SDK init.
 */
package com.flyplay.sdk;

/**
 * Hears the outcome of InitManager.init once, on the main thread. The app implements it.
 */
public interface InitSdkCallback {
    void onResult(int result, String message);
}
