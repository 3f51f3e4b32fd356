// Stand-in for the Fabric SDK, which is not served: crash reporting is a service that is not rebuilt.
package io.fabric.sdk.android;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Executor;

/** Runs a kit's background work; the stand-in kits depend on no other task. */
class j<Result> {
    private final Kit<Result> kit;

    j(Kit<Result> kit) {
        this.kit = kit;
    }

    Collection<io.fabric.sdk.android.services.concurrency.i> b() {
        return Collections.emptyList();
    }

    void a(Executor executor, Void... params) {
        // Only doInBackground runs in this stub, whereas the real task also calls the kit's other
        // hooks.
        executor.execute(() -> kit.doInBackground());
    }
}
