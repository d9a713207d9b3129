package c.a.a.a;

import android.content.Context;

import c.a.a.a.n.b.s;

import java.io.File;
import java.util.Collection;

/**
 * Ordering puts a component after any component whose type its annotation lists. With no such
 * link, annotated components sort after unannotated ones.
 */
public abstract class i<Result> implements Comparable<i> {
    c_2 b;
    f<Result> e;
    android.content.Context d;
    h<Result> c_4 = new h<Result>(this);
    final c.a.a.a.n.c.e g;
    s f_2;

    public i() {
        // This is null when the class lacks the annotation, and q() reports exactly that.
        this.g = getClass().getAnnotation(c.a.a.a.n.c.e.class);
    }

    @Override
    public int compareTo(i other) {
        if (b(other)) {
            return 1;
        } else if (other.b(this)) {
            return -1;
        } else if (q() && !other.q()) {
            return 1;
        } else
            return (q() || !other.q()) ? 0 : -1;
    }

    public abstract String n();

    public abstract String p();

    void a(android.content.Context context, c_2 fabric, f<Result> callback, s idManager) {
        this.b = fabric;
        // n() must already return a usable value here, because it is used directly and through
        // o().
        this.d = new d(context, n(), o());
        this.e = callback;
        this.f_2 = idManager;
    }

    protected abstract Result c();

    protected void a(Result result) {
    }

    protected void b(Result result) {
    }

    protected s m() {
        return f_2;
    }

    public android.content.Context j() {
        return d;
    }

    public c_2 l() {
        return b;
    }

    public String o() {
        // For example, n() returning "x" gives ".Fabric/x" where the separator is "/".
        return ".Fabric" + File.separator + n();
    }

    protected java.util.Collection<c.a.a.a.n.c.m> k() {
        return c_4.b();
    }

    boolean q() {
        return g != null;
    }

    boolean b(i other) {
        if (q()) {
            // Listed types match subclasses too, because assignability is tested rather than
            // equality.
            for (Class<?> type : g.value()) {
                if (type.isAssignableFrom(other.getClass())) {
                    return true;
                }
            }
        }
        return false;
    }

    final void r() {
        c_4.a(b.b(), new Void[]{null});
    }

    protected boolean s() {
        return true;
    }
}
