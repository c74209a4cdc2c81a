// Stand-in for the maker's native WebRTC engine (org.acbrtc), written for this project so that
// calls can run without native code or real media.

package org.acbrtc;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The one daemon thread on which every callback of the stand-in is delivered: SDP and ICE
 * events, statistics, camera switches and video frames. A callback that throws is logged and
 * does not stop later ones.
 */
final class EngineThread {

    /** Delay before a callback the real engine would give later, such as onSetSuccess. */
    static final long CALLBACK_DELAY_MS = 10;

    private static final String TAG = "acbrtc";

    private static final ScheduledThreadPoolExecutor EXECUTOR = createExecutor();

    private EngineThread() {
    }

    /** Runs the task once, delayMs milliseconds from now. */
    static ScheduledFuture<?> schedule(Runnable task, long delayMs) {
        return EXECUTOR.schedule(guarded(task), delayMs, TimeUnit.MILLISECONDS);
    }

    /** Runs the task now and then every periodMs milliseconds until the future is cancelled. */
    static ScheduledFuture<?> scheduleRepeating(Runnable task, long periodMs) {
        return EXECUTOR.scheduleAtFixedRate(guarded(task), 0, periodMs, TimeUnit.MILLISECONDS);
    }

    private static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                Log.e(TAG, "Callback failed", t);
            }
        };
    }

    private static ScheduledThreadPoolExecutor createExecutor() {
        ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = defaultFactory.newThread(runnable);
            thread.setName("acbrtc-engine");
            thread.setDaemon(true);
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }
}
