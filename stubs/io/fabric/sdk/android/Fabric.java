// Stand-in for the Fabric SDK, which is not served: crash reporting is a service that is not rebuilt.
// Fabric.with() keeps the kits and binds each to the context; nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.services.common.IdManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Fabric {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * This stub makes a new Fabric on every call, whereas the Fabric SDK's with() returns one
     * shared instance.
     */
    public static Fabric with(Context context, Kit... kits) {
        Fabric fabric = new Fabric();
        for (Kit kit : kits) {
            kit.a(context, fabric, null, new IdManager());
        }
        return fabric;
    }

    /** The executor that runs the kits' background work. */
    public ExecutorService b() {
        return executor;
    }

    public static Logger c() {
        return new Logger();
    }

    public static class Logger {
        /** Whether a message of this level is logged for the tag. */
        public boolean a(String tag, int level) {
            return Log.isLoggable(tag, level);
        }
    }
}
