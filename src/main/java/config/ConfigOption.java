package config;

/** A camera configuration option. */
public final class ConfigOption {
}
