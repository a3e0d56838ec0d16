/**
 * All static; no instance is needed.
 */
public final class DebugLog {
    // The game's debug log prints nothing; its calls stay.
    static void print() {}
}
