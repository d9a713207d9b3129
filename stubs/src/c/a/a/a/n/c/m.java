package c.a.a.a.n.c;

/**
 * Stand-in for the crash-reporting SDK's task type, which a kit's start task lists as dependencies.
 */
public interface m {
}
