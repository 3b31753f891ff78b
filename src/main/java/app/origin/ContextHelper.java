/*
 * Holds no state; its constructor takes a ContextBase and keeps nothing from it.
 */
package app.origin;

/** Made by a ContextBase for itself; nothing reads it. */
public final class ContextHelper {
    public ContextHelper(ContextBase base) {
    }
}
