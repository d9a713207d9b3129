package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the crash-reporting SDK's entry point (not served anywhere). It orders the kits it
 * is given, hands each its context and starts it on its own executor; it sends and reports nothing.
 */
public class Fabric {

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "kit-start");
            thread.setDaemon(true);
            return thread;
        }
    });

    ExecutorService getExecutorService() {
        return executor;
    }

    public static Fabric with(Context context, Kit... kits) {
        // Makes a new instance on every call, unlike Fabric, which keeps one instance and ignores
        // later calls.
        Fabric fabric = new Fabric();
        List<Kit> ordered = new ArrayList<>(Arrays.asList(kits));
        Collections.sort(ordered);
        for (Kit kit : ordered) {
            kit.injectParameters(context, fabric, null, null);
            kit.initialize();
        }
        return fabric;
    }
}
