/*
 * Detects the app moving to the background. A resume clears flag e and cancels any pending task. A
 * later a() call then schedules one task that, five seconds on, clears the pending reference and
 * notifies each listener. Because e starts true, nothing is scheduled before the first resume, and
 * setting e stops repeated pauses from scheduling twice.
 */
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

class i {
    private final ScheduledExecutorService a;
    private final List<b_2> b = new ArrayList();
    /**
     * Master switch set by a(boolean); while it is false, a() schedules nothing.
     */
    private volatile boolean c = true;
    final AtomicReference<ScheduledFuture<?>> d = new AtomicReference();
    boolean e = true;

    public interface b_2 {
        void a();
    }

    public i(ScheduledExecutorService executor) {
        this.a = executor;
    }

    public void a(b_2 listener) {
        this.b.add(listener);
    }

    public void a(boolean enabled) {
        this.c = enabled;
    }

    // Notifies the listeners after five seconds unless an activity resumes in the meantime.
    public void a() {
        if (this.c && !this.e) {
            this.e = true;
            try {
                this.d.compareAndSet(null, this.a.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // The reference is cleared first so that compareAndSet can store the next
                        // check.
                        i.this.d.set(null);
                        for (b_2 listener : i.this.b) {
                            listener.a();
                        }
                    }
                }, 5000, TimeUnit.MILLISECONDS));
            } catch (RejectedExecutionException e) {
                if (io.fabric.sdk.android.Fabric.c().a("Answers", Log.DEBUG)) {
                    Log.d("Answers", "Failed to schedule background detector", e);
                }
            }
        }
    }
}
