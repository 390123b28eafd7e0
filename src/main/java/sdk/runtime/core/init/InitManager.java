/*
 * Coordinates a one-time startup of a native library and the bridge call that configures it, then
 * gates later invoke calls on its success. init stores the context and config path, moves the
 * state from idle to running and runs InitTask on the calling thread. The task loads the library,
 * calls StringDecoder.lqpps with a main-looper Handler and reports through onFinished. onFinished
 * sets success and flushes queued calls, or falls back to idle (failed after the third attempt),
 * then posts the result to every collected callback. State, callbacks and the pending queue are
 * changed under lock.
 */
package sdk.runtime.core.init;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import sdk.runtime.core.bridge.StringDecoder;

import com.flyplay.sdk.InitSdkCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InitManager {

    private static InitManager instance = new InitManager();

    private InitManager() {
    }

    public synchronized static InitManager getInstance() {
        if (instance == null) {
            instance = new InitManager();
        }
        return instance;
    }

    private Context appContext;
    /**
     * Counts every InitTask run for the manager's whole life and is never reset, so once it
     * reaches 3 any later failure is final.
     */
    private int attempts = 0;
    private String configPath;
    private final Object lock = new Object();
    static final int STATE_IDLE = 0;
    static final int STATE_RUNNING = 1;
    static final int STATE_SUCCESS = 2;
    static final int STATE_FAILED = 3;
    /**
     * Moves IDLE to RUNNING in init, then to SUCCESS, IDLE or FAILED in onFinished; retryIfPending
     * can move SUCCESS back to IDLE.
     */
    private int state = STATE_IDLE;
    /**
     * A set, so one callback object registered twice during a run is notified once.
     */
    private final Set<InitSdkCallback> callbacks = new HashSet<InitSdkCallback>();
    private final List<Object[]> pendingCalls = new ArrayList<Object[]>();
    /**
     * Marks the current MessageHandler; replacing or clearing it makes handlers from earlier runs
     * ignore their messages.
     */
    private Handler.Callback handlerCallback;

    private class InitTask implements Runnable {
        String configPath;

        public InitTask(String configPath) {
            this.configPath = configPath;
        }

        /**
         * Runs synchronously on the caller's thread while init still holds lock; onFinished
         * re-enters the same monitor, which Java allows.
         */
        public void start() {
            run();
        }

        @Override
        public void run() {
            // Counted before any check, so a null-context run also uses one of the three attempts.
            ++attempts;
            if (appContext == null) {
                onFinished(-1, "invalid context");
                return;
            }
            if (!loadAndCheck()) {
                onFinished(-1, "failed");
                return;
            }
            // A new handler per run lets handleMessage tell current messages from stale ones.
            handlerCallback = new MessageHandler();
            final Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
            final StringDecoder decoder = new StringDecoder();
            // Context, config path and handler sit in fixed slots of an 11-element array; the rest
            // are null or StringDecoder.voobm values, and any nonzero status counts as failure.
            Object[] args = {appContext, configPath, handler, null, null, null, StringDecoder.voobm(4), null, null, null, StringDecoder.voobm(1)};
            int status = decoder.lqpps(args);
            if (status != 0) {
                onFinished(-1, "failed  ");
                return;
            }
            onFinished(0, StringDecoder.voobm(3));
        }

        private void onFinished(int result, String message) {
            synchronized (lock) {
                // Example: first failure leaves attempts at 1 and state IDLE, so the next init
                // retries; a third failure sets FAILED and later init calls get "already failed".
                if (result == 0) {
                    state = STATE_SUCCESS;
                    flushQueue();
                } else {
                    state = STATE_IDLE;
                    handlerCallback = null;
                    // 如果这是最后一次尝试，则标记为彻底失败
                    if (attempts >= 3) {
                        state = STATE_FAILED;
                    }
                }
                // Only posts to the main looper, so callbacks run after the lock is released.
                dispatch(result, message);
            }
        }

        private boolean loadAndCheck() {
            return InitManager.this.reinitNative();
        }
    }

    /**
     * If the library cannot be loaded, System.loadLibrary throws UnsatisfiedLinkError instead of
     * returning; that is caught here and the run fails.
     */
    private boolean reinitNative() {
        try {
            // A retry may call this again; the JVM ignores a library already loaded by the same
            // class loader.
            System.loadLibrary("rmwwkb");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Starts initialization once; callbacks passed while it is running are
     * collected and notified together with the result.
     */
    public void init(Context context, String configPath, InitSdkCallback callback) {
        // A null context or a non-main process returns without notifying the callback.
        if (context == null) {
            return;
        }
        if (!isMainProcess(context)) {
            return;
        }

        synchronized (lock) {
            switch (state) {
                case STATE_IDLE:
                    state = STATE_RUNNING;
                    this.appContext = context;
                    this.configPath = configPath;
                    addCallback(callback);
                    new InitTask(configPath).start();
                    break;
                // A second init during a run only registers its callback, which then receives the
                // first run's result.
                case STATE_RUNNING:
                    addCallback(callback);
                    break;
                case STATE_SUCCESS:
                    dispatch(callback, 0, StringDecoder.voobm(0));
                    break;
                case STATE_FAILED:
                    dispatch(callback, -1, "already failed");
                    break;
                default:
                    dispatch(callback, -1, "bad status");
                    break;
            }
        }
    }

    private void addCallback(InitSdkCallback callback) {
        synchronized (lock) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    private class MessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages reaching a handler from an earlier run are ignored.
            if (handlerCallback != this) {
                return false;
            }
            if (msg == null) {
                return false;
            }
            // Codes 900001 and 900003 trigger a re-run, 900000 does nothing, and every path
            // returns false.
            switch (msg.what) {
                case 900000:
                    break;
                case 900001:
                    retryIfPending();
                    break;
                case 900003:
                    retryIfPending();
                    break;
                default:
                    return false;
            }
            return false;
        }
    }

    // Resets a finished initialization and runs it again with the stored arguments.
    private void retryIfPending() {
        // Acts only after success; init then sees IDLE and starts a new InitTask with no callback,
        // which also raises attempts.
        if (state == STATE_SUCCESS) {
            state = STATE_IDLE;
            init(appContext, configPath, null);
        }
    }

    private void flushQueue() {
        List<Object[]> items;
        synchronized (lock) {
            items = new ArrayList<Object[]>(pendingCalls);
            pendingCalls.clear();
        }
        // Uses a new thread because onFinished still holds lock and each replayed invoke must
        // acquire it.
        new Thread(new FlushTask(this, items)).start();
    }

    private void dispatch(int result, String message) {
        List<InitSdkCallback> toNotify;
        synchronized (lock) {
            // Snapshot then clear, so each callback hears one result and later registrations wait
            // for the next run.
            toNotify = new ArrayList<InitSdkCallback>(callbacks);
            callbacks.clear();
        }
        for (InitSdkCallback cb : toNotify) {
            dispatch(cb, result, message);
        }
    }

    private void dispatch(InitSdkCallback callback, int result, String message) {
        if (callback == null) return;
        // Posting to the main looper means callbacks always run on the main thread, whichever
        // thread ran init.
        new Handler(Looper.getMainLooper()).post(new ResultNotifier(callback, result, message));
    }

    public boolean isReady() {
        synchronized (lock) {
            return state == STATE_SUCCESS;
        }
    }

    public Object invoke(Object[] invokeArg) {
        return invoke(invokeArg, false);
    }

    public Object invoke(Object[] invokeArg, boolean needDelay) {
        synchronized (lock) {
            // Before success the call returns null; needDelay true keeps the arguments for replay
            // after success, false drops them.
            if (state != STATE_SUCCESS) {
                if (needDelay) {
                    pendingCalls.add(invokeArg);
                }
                return null;
            }
        }
        // Called outside lock so bridge work does not block other callers.
        return new StringDecoder().ykbt(invokeArg);
    }

    private boolean isMainProcess(Context context) {
        try {
            // Returns true when the service or process list is missing or anything throws, false
            // when no entry matches this pid, otherwise whether the name equals the package name,
            // so a process named "pkg:remote" is rejected.
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return true;
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes == null) return true;
            String processName = "";
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (android.os.Process.myPid() == process.pid) {
                    processName = process.processName;
                }
            }
            if (processName == null || "".equals(processName)) {
                return false;
            }
            return processName.equals(context.getPackageName());
        } catch (Throwable e) {
            return true;
        }
    }
}
