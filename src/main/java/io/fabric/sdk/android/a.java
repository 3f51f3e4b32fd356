/*
 * Adapts a b_3 listener to the framework callback interface so ActivityLifecycleManager can
 * register it. Each callback calls the listener method of the same name with the same arguments.
 */
package io.fabric.sdk.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

// Forwards every activity lifecycle event to the wrapped listener.
class a implements Application.ActivityLifecycleCallbacks {
    /**
     * The listener that every callback delegates to. It is set once in the constructor.
     */
    final ActivityLifecycleManager.b_3 a;

    a(ActivityLifecycleManager.a registry, ActivityLifecycleManager.b_3 listener) {
        this.a = listener;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.a.onActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.a.onActivityResumed(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.a.onActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.a.onActivityStopped(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        this.a.onActivityCreated(activity, bundle);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        this.a.onActivitySaveInstanceState(activity, bundle);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        this.a.onActivityDestroyed(activity);
    }
}
