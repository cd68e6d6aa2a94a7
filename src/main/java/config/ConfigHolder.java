package config;

/**
 * Holds the current settings object of a component (for DurationCalculator, the TimerConfig its
 * delay is computed from).
 */
public final class ConfigHolder {
    public Object settings;

    public ConfigHolder(Object settings) {
        this.settings = settings;
    }
}
