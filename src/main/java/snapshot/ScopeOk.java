/*
 * The success case of ScopeState, holding the stored account scope or null.
 */
package snapshot;

import common.ScopeState;

/** accountScope is null when none is stored. */
public final class ScopeOk extends ScopeState {
    public final String accountScope;

    public ScopeOk(String accountScope) {
        this.accountScope = accountScope;
    }
}
