package c.a.a.a;

/**
 * Stand-in for the crash-reporting SDK's kit start callback; the kit only keeps it.
 */
public interface f<Result> {
}
