/*
 * Registers activity lifecycle listeners with the application. Each listener extends b_3 and is
 * wrapped in a forwarder of type a before registration. The nested registry a holds the
 * application together with a set of every forwarder added, and the no-argument a() walks that set
 * to unregister them.
 */
package io.fabric.sdk.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ActivityLifecycleManager {
    private final Application application;
    private ActivityLifecycleManager.a b;

    public ActivityLifecycleManager(Context context) {
        // The application is reached through getApplicationContext, so callers may pass an
        // activity or service context.
        this.application = (Application) context.getApplicationContext();
        this.b = new ActivityLifecycleManager.a(this.application);
    }

    // Unregisters every forwarder registered so far.
    public void a() {
        if (this.b != null) {
            Iterator<Application.ActivityLifecycleCallbacks> iterator = this.b.a.iterator();

            while (iterator.hasNext()) {
                Application.ActivityLifecycleCallbacks callbacks = iterator.next();
                this.b.application.unregisterActivityLifecycleCallbacks(callbacks);
            }
        }

    }

    /**
     * Returns false without registering anything when the registry or its application is null.
     * Otherwise it wraps the listener, registers the wrapper, records it, and returns true.
     */
    public boolean a(ActivityLifecycleManager.b_3 listener) {
        if (this.b == null || this.b.application == null) {
            return false;
        }
        Application.ActivityLifecycleCallbacks forwarder = new io.fabric.sdk.android.a(this.b, listener);
        this.b.application.registerActivityLifecycleCallbacks(forwarder);
        // The forwarder class does not override equals, so the set compares by identity. Adding
        // one listener twice creates two forwarders, registers both, and records both.
        this.b.a.add(forwarder);
        return true;
    }

    static class a {
        private final Set<Application.ActivityLifecycleCallbacks> a = new HashSet<>();
        private final Application application;

        a(Application application) {
            this.application = application;
        }
    }

    /**
     * Subclasses must implement created, started and resumed. Paused, stopped, save-state and
     * destroyed default to doing nothing.
     */
    public abstract static class b_3 {
        public b_3() {
        }

        public abstract void onActivityCreated(Activity activity, Bundle bundle);

        public abstract void onActivityStarted(Activity activity);

        public abstract void onActivityResumed(Activity activity);

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    }
}
