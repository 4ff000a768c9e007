package almerix.lib.sports.receive;

/**
 * The feed ingestion's part of the settings file.
 */
public class SportsFeedInConfig {
    private boolean excludeRateId;
    /** The recycle bin's TTL, in seconds. */
    private int ttlConfig;

    public boolean isExcludeRateId() {
        return excludeRateId;
    }

    public int getTtlConfig() {
        return ttlConfig;
    }
}
