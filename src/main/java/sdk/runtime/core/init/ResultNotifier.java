/*
 * Carries one callback with its result code and message so it can be posted to a Handler and
 * delivered on that thread, shielding the looper from anything the callback throws.
 */
package sdk.runtime.core.init;

import com.flyplay.sdk.InitSdkCallback;

class ResultNotifier implements Runnable {
    final InitSdkCallback callback;
    final int result;
    final String message;

    ResultNotifier(InitSdkCallback callback, int result, String message) {
        this.callback = callback;
        this.result = result;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            callback.onResult(result, message);
        } catch (Throwable e) {
            // errors thrown by the caller's callback are ignored
        }
    }
}
