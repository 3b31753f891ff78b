package session;

/** The key under which a session handler is attached and detached (callbacks.SessionHandler). */
public interface SessionKey {
}
