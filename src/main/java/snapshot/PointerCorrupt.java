/*
 * A dataless FailureBase case, which callers can compare by identity.
 */
package snapshot;

import common.FailureBase;

public final class PointerCorrupt extends FailureBase {
    /**
     * Single shared instance, used wherever this failure is reported.
     */
    public static final PointerCorrupt INSTANCE = new PointerCorrupt();
}
