/*
 * A Kit that groups three other Kit instances made in its constructor and reports a fixed
 * identifier and version string; doInBackground does no work and returns null.
 */
package com.crashlytics.android;

import com.crashlytics.android.answers.b_2;
import com.crashlytics.android.core.p;

import io.fabric.sdk.android.Kit;
import io.fabric.sdk.android.l;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Bundles the three instances built in the constructor; b() hands out that same fixed collection.
 */
public class Crashlytics extends Kit implements l {
    /**
     * Only the read-only wrapper is stored here, so the list inside it stays the same for the
     * object's whole life.
     */
    public final Collection<? extends Kit> h;

    public Crashlytics() {
        // The order in which these are listed below is the order in which b() returns them.
        b_2 answersKit = new b_2();
        com.crashlytics.android.b.a betaKit = new com.crashlytics.android.b.a();
        p coreKit = new p();
        // Wrapped unmodifiable so callers of b() cannot add, remove or reorder entries.
        this.h = Collections.unmodifiableCollection(Arrays.asList(answersKit, betaKit, coreKit));
    }

    @Override
    public String getVersion() {
        return "2.10.1.34";
    }

    @Override
    protected Object doInBackground() {
        return null;
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    @Override
    public Collection<? extends Kit> b() {
        return this.h;
    }
}
