/*
 * Maps each Stage ordinal to a case number for switching: START to 1, PENDING to 2 and STOP to 3.
 * Any other constant maps to 0.
 */
package snapshot;

/**
 * Switch map over {@link Stage} constants.
 */
public abstract class StageSwitchMap {
    public static final int[] $SwitchMap$snapshot$Stage;

    static {
        int[] is = new int[Stage.values().length];
        try {
            is[Stage.START.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[Stage.PENDING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[Stage.STOP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$snapshot$Stage = is;
    }
}
