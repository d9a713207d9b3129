package c.a.a.a;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;

/**
 * Stand-in for the crash-reporting SDK's kit start task: runs the kit's c() on the executor given
 * and hands the result to the kit's a(result).
 */
class h<Result> {

    private final i<Result> kit;
    private final Collection<c.a.a.a.n.c.m> dependencies = new ArrayList<>();

    h(i<Result> kit) {
        this.kit = kit;
    }

    Collection<c.a.a.a.n.c.m> b() {
        return dependencies;
    }

    void a(Executor executor, Void... params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                kit.a(kit.c());
            }
        });
    }
}
