package c.a.a.a.n.b;

/**
 * Stand-in for the crash-reporting SDK's device id manager; nothing here reads an id.
 */
public class s {
}
