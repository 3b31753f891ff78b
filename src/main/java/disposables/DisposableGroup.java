package disposables;

/** The group of disposables that a session handler is attached with (callbacks.SessionHandler). */
public interface DisposableGroup {
}
