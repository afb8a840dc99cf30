// Stand-in for the remote configuration SDK (config.ConfigCenter): no configuration is ever
// delivered from a server here, so every key reads as not configured and the caller's default is
// returned.
package config;

public final class ConfigCenter {
    private static final ConfigCenter INSTANCE = new ConfigCenter();

    private ConfigCenter() {
    }

    public static ConfigCenter getInstance() {
        return INSTANCE;
    }

    public String getString(String key, String defaultValue) {
        return defaultValue;
    }
}
