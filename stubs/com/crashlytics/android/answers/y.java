// Stand-in for the Crashlytics SDK, which is not served: crash reporting is a service that is not rebuilt.
package com.crashlytics.android.answers;

/** Turns session events into file records. */
class y {
}
