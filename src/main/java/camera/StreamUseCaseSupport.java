/*
 * One ConfigOption instance, created when the class loads and shared by all callers.
 */
package camera;

import config.ConfigOption;

/** Holds the stream use-case option that the check loads. */
public final class StreamUseCaseSupport {
    public static final ConfigOption option = new ConfigOption();
}
