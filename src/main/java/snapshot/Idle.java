/*
 * Stateless MetaState variant that is used through its single shared INSTANCE.
 */
package snapshot;

import common.MetaState;

public final class Idle extends MetaState {

  public static final Idle INSTANCE = new Idle();
}
