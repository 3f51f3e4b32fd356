/*
 * Base class for kits. Each kit has an optional b_2 dependency annotation, a wrapped context, and
 * a j task created with the kit itself. The package-private a(...) must run before m(). m() reads
 * fabric.b(), so with fabric still null it throws NullPointerException. compareTo orders kits by
 * their annotation dependencies.
 */
package io.fabric.sdk.android;

import android.content.Context;

import io.fabric.sdk.android.services.common.IdManager;

import java.io.File;
import java.util.Collection;

public abstract class Kit<Result> implements Comparable {
    
    Context context;
    Fabric fabric;
    i<Result> initializationCallback;
    IdManager idManager;
    
    /**
     * g holds the class's b_2 annotation, or null when the class has none. l() reports whether it
     * is present.
     */
    final io.fabric.sdk.android.services.concurrency.b_2 g = this.getClass().getAnnotation(io.fabric.sdk.android.services.concurrency.b_2.class);
    /**
     * Returns whatever the task's b() gives.
     */
    protected Collection<io.fabric.sdk.android.services.concurrency.i> getDependencies() {
        return this.c_4.b();
    }
    
    boolean dependsOn(final Kit kit) {
        boolean depends = false;
        if (this.l()) {
            // The check uses isAssignableFrom, so a kit whose class subclasses or implements a
            // listed type also counts as a dependency.
            for (final Class<?> type : this.g.value()) {
                if (type.isAssignableFrom(kit.getClass())) {
                    depends = true;
                    break;
                }
            }
        }
        return depends;
    }
    
    boolean l() {
        return this.g != null;
    }
    
    void a(final Context context, final Fabric fabric, final i<Result> initializationCallback, final IdManager idManager) {
        this.fabric = fabric;
        // The caller's context is replaced by a g built from that context, the identifier and
        // getPath().
        this.context = new g(context, this.getIdentifier(), this.getPath());
        this.initializationCallback = initializationCallback;
        this.idManager = idManager;
    }
    
    protected abstract Result doInBackground();
    
    // A kit that depends on the other one sorts after it.
    @Override
    public int compareTo(final Object o) {
        final Kit kit = (Kit) o;
        // Trace: if this depends on the other kit, the result is 1. If the other kit depends on
        // this, it is -1. If neither depends on the other, an annotated kit against an unannotated
        // one gives 1, the reverse gives -1, and otherwise 0.
        int order = 1;
        if (!this.dependsOn(kit)) {
            if (!kit.dependsOn(this)) {
                if (this.l() && !kit.l()) {
                    return order;
                }
                if (this.l() || !kit.l()) {
                    return 0;
                }
            }
            order = -1;
        }
        return order;
    }
    
    public Context getContext() {
        return this.context;
    }
    
    public Fabric getFabric() {
        return this.fabric;
    }
    
    protected IdManager getIdManager() {
        return this.idManager;
    }
    
    public abstract String getIdentifier();
    
    public String getPath() {
        // For identifier "abc" with "/" as the separator, the path is ".Fabric/abc".
        return ".Fabric" + File.separator + this.getIdentifier();
    }
    
    public abstract String getVersion();
    
    /**
     * Returns true here, and subclasses may override it.
     */
    protected boolean n() {
        return true;
    }
    
    final void m() {
        // The task receives the result of fabric.b() and an argument array holding one null Void.
        this.c_4.a(this.fabric.b(), new Void[] { null });
    }
    
    /**
     * Field initializers run before the constructor body, so c_4 exists, holding this kit, as soon
     * as construction finishes.
     */
    j<Result> c_4 = new j<Result>(this);
}
