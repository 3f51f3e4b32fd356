/*
 * Records in the preference store whether analytics have been launched, by reading and setting the
 * analytics_launched flag.
 */
package com.crashlytics.android.answers;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

class f {
    private final io.fabric.sdk.android.o.c.c_2 a;

    f(io.fabric.sdk.android.o.c.c_2 preferenceStore) {
        this.a = preferenceStore;
    }

    @SuppressLint({"CommitPrefEdits"})
    public boolean a() {
        // The default of false applies when the key was never written, so a fresh install reads as
        // not launched.
        return ((io.fabric.sdk.android.o.c.d) this.a).b().getBoolean("analytics_launched", false);
    }

    @SuppressLint({"CommitPrefEdits"})
    public void b() {
        SharedPreferences.Editor editor = ((io.fabric.sdk.android.o.c.d) this.a).a().putBoolean("analytics_launched", true);
        editor.apply();
    }
}
