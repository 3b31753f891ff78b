package snapshot;

/**
 * Switch map over {@link Phase} (stage) constants.
 */
public abstract class StageSwitchMap {
    public static final int[] $SwitchMap$snapshot$Stage;

    static {
        // Indexed by Stage ordinal: START 1, PENDING 2, STOP 3; a constant missing at run time
        // leaves its slot 0.
        int[] is = new int[Phase.values().length];
        try {
            is[Phase.START.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[Phase.PENDING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[Phase.STOP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$snapshot$Stage = is;
    }
}
