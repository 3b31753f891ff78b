/*
 * Stateless OutcomeRoot variant that is shared through its single INSTANCE.
 */
package snapshot;

public final class Unspecified extends OutcomeRoot {

  public static final Unspecified INSTANCE = new Unspecified();
}
