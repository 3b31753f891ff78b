/*
 * Builds three ordinal-to-case tables, for Stage, AttemptStatus and AckState, in one static
 * initializer. Each table is indexed by a constant's ordinal and gives the case number used for
 * switching. Any constant not listed stays at 0.
 */
package snapshot;

import app.service.AckState;

/**
 * Switch maps over {@link Stage}, {@link AttemptStatus} and
 * {@link AckState} (terminal report) constants.
 */
public abstract class TransitionSwitchMaps {
    public static final int[] $SwitchMap$snapshot$Stage;
    public static final int[] $SwitchMap$snapshot$AttemptStatus;
    public static final int[] $SwitchMap$report$TerminalReport;

    static {
        // Here the Stage cases run PENDING 1, START 2 and STOP 3. This numbering differs from
        // StageSwitchMap, so the two tables cannot be swapped.
        int[] is = new int[Stage.values().length];
        try {
            is[Stage.PENDING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[Stage.START.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[Stage.STOP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$snapshot$Stage = is;
        int[] is1 = new int[AttemptStatus.values().length];
        try {
            is1[AttemptStatus.Pending.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AttemptStatus.Committed.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is1[AttemptStatus.Stopping.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$snapshot$AttemptStatus = is1;
        int[] is2 = new int[AckState.values().length];
        try {
            is2[AckState.Accepted.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is2[AckState.AlreadyTerminal.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is2[AckState.Stale.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$report$TerminalReport = is2;
    }
}
