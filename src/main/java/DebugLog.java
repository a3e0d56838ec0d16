public final class DebugLog {
    // The log text was stripped from the first commit; the calls stay as no-ops.
    static void print() {}
}
