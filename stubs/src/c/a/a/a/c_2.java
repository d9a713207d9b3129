package c.a.a.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the crash-reporting SDK's core (not served anywhere). It orders the kits it is
 * given, hands each its context and starts it on its own executor; it sends and reports nothing.
 */
public class c_2 {

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "kit-start");
            thread.setDaemon(true);
            return thread;
        }
    });

    ExecutorService b() {
        return executor;
    }

    public static c_2 with(Context context, i... kits) {
        c_2 fabric = new c_2();
        List<i> ordered = new ArrayList<>(Arrays.asList(kits));
        Collections.sort(ordered);
        for (i kit : ordered) {
            kit.a(context, fabric, null, null);
            kit.r();
        }
        return fabric;
    }
}
