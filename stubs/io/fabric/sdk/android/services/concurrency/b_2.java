// Stand-in for the Fabric SDK, which is not served: crash reporting is a service that is not rebuilt.
package io.fabric.sdk.android.services.concurrency;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The kits a kit depends on. */
@Retention(RetentionPolicy.RUNTIME)
public @interface b_2 {
    Class<?>[] value();
}
