// Stand-in for the Fabric SDK, which is not served: crash reporting is a service that is not rebuilt.
package io.fabric.sdk.android;

/** Told when a kit has been initialised. */
public interface i<Result> {
}
