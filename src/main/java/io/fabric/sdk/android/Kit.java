/*
 * Base class for a component that Fabric sets up and starts. injectParameters stores the Fabric
 * instance, a wrapped context and an IdManager, and initialize then runs initializationTask on
 * Fabric's executor service. compareTo orders components by the DependsOn annotation, read once in
 * the constructor, so that dependencies come first.
 */
package io.fabric.sdk.android;

import android.content.Context;

import io.fabric.sdk.android.services.common.IdManager;
import io.fabric.sdk.android.services.concurrency.DependsOn;
import io.fabric.sdk.android.services.concurrency.Task;

import java.io.File;
import java.util.Collection;

/**
 * Ordering puts a component after any component whose type its annotation lists. With no such
 * link, annotated components sort after unannotated ones.
 */
public abstract class Kit<Result> implements Comparable<Kit> {
    Fabric fabric;
    InitializationCallback<Result> initializationCallback;
    Context context;
    /**
     * Created in the field initializer with this, so it exists before the constructor body reads
     * the annotation.
     */
    InitializationTask<Result> initializationTask = new InitializationTask<Result>(this);
    final DependsOn dependsOnAnnotation;
    IdManager idManager;

    public Kit() {
        // This is null when the class lacks the annotation, and hasAnnotatedDependency() reports
        // exactly that.
        this.dependsOnAnnotation = getClass().getAnnotation(DependsOn.class);
    }

    @Override
    public int compareTo(Kit other) {
        // Example: Second, annotated with DependsOn(First.class), gives second.compareTo(first) =
        // 1 here and first.compareTo(second) = -1 on the next branch, so sorting puts first ahead.
        if (containsAnnotatedDependency(other)) {
            return 1;
        } else if (other.containsAnnotatedDependency(this)) {
            return -1;
        } else if (hasAnnotatedDependency() && !other.hasAnnotatedDependency()) {
            return 1;
        } else
            return (hasAnnotatedDependency() || !other.hasAnnotatedDependency()) ? 0 : -1;
    }

    public abstract String getIdentifier();

    public abstract String getVersion();

    void injectParameters(Context context, Fabric fabric, InitializationCallback<Result> callback, IdManager idManager) {
        this.fabric = fabric;
        // getIdentifier() must already return a usable value here, because it is used directly
        // and through getPath().
        this.context = new FabricContext(context, getIdentifier(), getPath());
        this.initializationCallback = callback;
        this.idManager = idManager;
    }

    protected abstract Result doInBackground();

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
    }

    protected IdManager getIdManager() {
        return idManager;
    }

    public Context getContext() {
        return context;
    }

    public Fabric getFabric() {
        return fabric;
    }

    public String getPath() {
        // For example, getIdentifier() returning "x" gives ".Fabric/x" where the separator is "/".
        return ".Fabric" + File.separator + getIdentifier();
    }

    protected Collection<Task> getDependencies() {
        return initializationTask.getDependencies();
    }

    boolean hasAnnotatedDependency() {
        return dependsOnAnnotation != null;
    }

    boolean containsAnnotatedDependency(Kit other) {
        if (hasAnnotatedDependency()) {
            // Listed types match subclasses too, because assignability is tested rather than
            // equality.
            for (Class<?> type : dependsOnAnnotation.value()) {
                if (type.isAssignableFrom(other.getClass())) {
                    return true;
                }
            }
        }
        return false;
    }

    final void initialize() {
        // Needs injectParameters to have run first, since fabric is set only there and is
        // dereferenced here.
        initializationTask.executeOnExecutor(fabric.getExecutorService(), new Void[]{null});
    }

    protected boolean onPreExecute() {
        return true;
    }
}
