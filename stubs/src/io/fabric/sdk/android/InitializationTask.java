package io.fabric.sdk.android;

import io.fabric.sdk.android.services.concurrency.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;

/**
 * Stand-in for the crash-reporting SDK's kit start task: runs the kit's doInBackground() on the
 * executor given and hands the result to the kit's onPostExecute(result).
 */
class InitializationTask<Result> {

    private final Kit<Result> kit;
    private final Collection<Task> dependencies = new ArrayList<>();

    InitializationTask(Kit<Result> kit) {
        this.kit = kit;
    }

    Collection<Task> getDependencies() {
        return dependencies;
    }

    void executeOnExecutor(Executor executor, Void... params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Calls no onPreExecute() first, unlike Fabric's task, which runs it and cancels
                // the kit when it returns false.
                kit.onPostExecute(kit.doInBackground());
            }
        });
    }
}
