/*
 * Forwards activity lifecycle events to a session manager as START, RESUME, PAUSE and STOP session
 * events, and drives the background detector alongside them. A pause asks the detector to start
 * its delayed check, and a resume clears its flag and cancels any check still pending. Create,
 * save-state and destroy events are ignored.
 */
package com.crashlytics.android.answers;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.ScheduledFuture;

class e extends io.fabric.sdk.android.ActivityLifecycleManager.b_3 {
    private final i b;
    private final v a;

    public e(v sessionManager, i backgroundDetector) {
        this.a = sessionManager;
        this.b = backgroundDetector;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.a.a(activity, SessionEvent.Type.START);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.a.a(activity, SessionEvent.Type.RESUME);
        // Back in the foreground: drop any pending background detection.
        i backgroundDetector = this.b;
        // Resetting the flag lets the next pause schedule a new check, because i.a() only
        // schedules while this flag is false.
        backgroundDetector.e = false;
        ScheduledFuture pending = backgroundDetector.d.getAndSet(null);
        if (pending != null) {
            pending.cancel(false);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.a.a(activity, SessionEvent.Type.PAUSE);
        this.b.a();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.a.a(activity, SessionEvent.Type.STOP);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
