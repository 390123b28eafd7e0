/*
 * Tests InitManager's init lifecycle under Robolectric. Each test clears the static singleton and
 * creates a fresh config file whose path is handed to init. Results reach a Recorder only after
 * the main looper is idled. Calls into the native library are counted from log lines under the tag
 * "rmwwkb", filtered by call name. The cases cover success, repeated failure, a library that
 * cannot load, a foreign process, queued invokes, restart messages and a throwing callback.
 */
package sdk.runtime.core.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.flyplay.sdk.InitSdkCallback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sdk.runtime.core.bridge.StringDecoder;

/**
 * Every test runs in one Robolectric configuration: the native stand-in can be loaded by one class
 * loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class InitManagerTest {

    /**
     * The folder is new for each test and is removed afterwards, so a deleted or recreated config
     * cannot leak into another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder callback = new Recorder();
    private InitManager manager;
    private File config;

    /**
     * Records each callback as "result message", so one assertEquals on the list checks the code,
     * the exact text and that the callback fired only once.
     */
    static class Recorder implements InitSdkCallback {
        final List<String> results = new ArrayList<String>();

        @Override
        public void onResult(int result, String message) {
            results.add(result + " " + message);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Clearing the private static field makes getInstance build a new manager, so readiness or
        // a final failure cannot carry over from an earlier test.
        Field instance = InitManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = InitManager.getInstance();
        config = folder.newFile("core.cfg");
    }

    private static void idle() {
        // Runs every task queued on the main looper, which is where the result is delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches the call name plus a space, so a call whose name only begins with it is not counted;
     * the number of lines stands for the number of calls.
     */
    private static List<String> coreLog(String call) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("rmwwkb")) {
            if (item.msg.startsWith(call + " ")) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    private void initWith(Recorder recorder) {
        manager.init(context, config.getPath(), recorder);
        idle();
    }

    @Test
    public void initSucceedsOnceAndLaterCallersAreAnsweredAtOnce() {
        manager.init(context, config.getPath(), callback);
        assertTrue("the result waits for the main looper", callback.results.isEmpty());
        idle();
        assertEquals(Collections.singletonList("0 " + StringDecoder.voobm(3)), callback.results);
        assertTrue(manager.isReady());

        Recorder later = new Recorder();
        initWith(later);
        // A caller after success is answered at once with another message, and the single lqpps
        // line shows the core was not started again.
        assertEquals(Collections.singletonList("0 " + StringDecoder.voobm(0)), later.results);
        assertEquals(1, coreLog("lqpps").size());
    }

    @Test
    public void failedRunsGoBackToIdleAndTheThirdIsFinal() throws Exception {
        // Without the file every run fails.
        assertTrue(config.delete());
        for (int run = 1; run <= 3; run++) {
            Recorder attempt = new Recorder();
            initWith(attempt);
            // The exact text is compared, trailing spaces included.
            assertEquals(Collections.singletonList("-1 failed  "), attempt.results);
            // One new lqpps line per run shows that each failure returned to idle rather than
            // ending further runs.
            assertEquals(run, coreLog("lqpps").size());
        }
        assertFalse(manager.isReady());

        // After three failed runs even a valid config gets "already failed" and starts no fourth
        // run.
        assertTrue(config.createNewFile());
        initWith(callback);
        assertEquals(Collections.singletonList("-1 already failed"), callback.results);
        assertEquals("no run after the final failure", 3, coreLog("lqpps").size());
    }

    /** Runs alone, in pom.xml's without-core execution, where the library is not found. */
    @Test
    public void aCoreThatCannotLoadFailsTheRunInsteadOfHanging() {
        initWith(callback);
        Recorder again = new Recorder();
        initWith(again);
        // The run ends with -1 instead of never calling back, and the next init still gets a fresh
        // run.
        assertEquals(Collections.singletonList("-1 failed"), callback.results);
        assertEquals("the next init runs again", callback.results, again.results);
        assertFalse(manager.isReady());
    }

    @Test
    public void nullContextOrAnotherProcessGetsNoCallback() {
        // A null context returns before any run or callback.
        manager.init(null, config.getPath(), callback);

        // A ":remote" name under this pid makes the manager see itself in another process.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName() + ":remote", Process.myPid(), null);
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(Collections.singletonList(other));
        initWith(callback);

        // A list that lacks this process's pid leaves its name unknown, and init is skipped too.
        other.pid = Process.myPid() + 1;
        other.processName = context.getPackageName();
        initWith(callback);

        assertTrue(callback.results.isEmpty());
        assertFalse(manager.isReady());
        assertTrue(coreLog("lqpps").isEmpty());
    }

    @Test
    public void invokeAnswersAfterSuccessAndReplaysTheQueueOnce() throws Exception {
        // Before success invoke returns null; only the call flagged true is kept for later.
        assertNull(manager.invoke(new Object[] {"early"}));
        assertNull(manager.invoke(new Object[] {"queued", "call"}, true));
        assertTrue("nothing reaches the core before success", coreLog("ykbt").isEmpty());

        initWith(callback);
        // The replay is not posted to the main looper, so the test polls the log for up to five
        // seconds.
        long deadline = System.currentTimeMillis() + 5000;
        while (coreLog("ykbt").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Only the queued call is replayed, its arguments joined by commas; "early" was dropped.
        assertEquals(Collections.singletonList("ykbt queued,call"), coreLog("ykbt"));

        // After success invoke returns the core's answer directly, and the count of two shows the
        // queue was not replayed again.
        assertEquals("late,7", manager.invoke(new Object[] {"late", 7}));
        assertEquals(2, coreLog("ykbt").size());
    }

    @Test
    public void coreRestartMessagesRunInitAgainWithTheStoredArguments() {
        initWith(callback);
        // Each message is followed by idle since a restart runs through the main looper; together
        // with init they yield three lqpps runs.
        manager.invoke(new Object[] {900001});
        idle();
        manager.invoke(new Object[] {900003});
        idle();
        manager.invoke(new Object[] {900000});
        idle();

        assertEquals(3, coreLog("lqpps").size());
        // The last run reused the stored config path and returned 0.
        assertEquals("lqpps " + config.getPath() + " -> 0", coreLog("lqpps").get(2));
        assertTrue(manager.isReady());
        assertEquals("the restarts tell nobody", 1, callback.results.size());
    }

    @Test
    public void aFailedRestartCountsTowardTheFinalFailure() {
        initWith(callback);
        // This restart is the second run; the next, after deleting the file, is the third.
        manager.invoke(new Object[] {900001});
        idle();
        assertTrue(config.delete());
        manager.invoke(new Object[] {900001});
        idle();
        assertFalse(manager.isReady());

        Recorder after = new Recorder();
        // The failed third run makes the failure final, so a new init is refused without running.
        initWith(after);
        assertEquals("the third run fails and is final",
                Collections.singletonList("-1 already failed"), after.results);
    }

    @Test
    public void aThrowingCallbackIsIgnored() {
        manager.init(context, config.getPath(), new InitSdkCallback() {
            @Override
            public void onResult(int result, String message) {
                throw new IllegalStateException("the app's own fault");
            }
        });
        idle();
        // The exception does not escape idle, and the manager still becomes ready.
        assertTrue(manager.isReady());
    }
}
