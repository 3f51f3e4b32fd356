// Stand-in for the Fabric SDK, which is not served: crash reporting is a service that is not rebuilt.
package io.fabric.sdk.android.o.c;

/** Where a kit keeps its preferences. */
public interface c_2 {
}
