// Stand-in for the Crashlytics SDK, which is not served: crash reporting is a service that is not rebuilt.
package com.crashlytics.android.answers;

/** An event that a kit records. */
public abstract class q<T extends q> {
}
