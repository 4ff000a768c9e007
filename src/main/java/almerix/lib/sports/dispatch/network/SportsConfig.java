package almerix.lib.sports.dispatch.network;

import java.util.ArrayList;
import java.util.List;

import almerix.lib.sports.receive.SportsFeedInConfig;

/**
 * The settings file, read with Jackson.
 */
public class SportsConfig {
    private String sessionName;
    private int socketMemoTtlS;
    private SportsFeedInConfig inConfig;
    private String aggregatedStreamName;
    private int level;
    private List<String> streams = new ArrayList<>();
    /** Folder holding one config file, named after the stream, for each stream clients may register. */
    private String streamConfigDir;

    public String getSessionName() {
        return sessionName;
    }

    public int getSocketMemoTtlS() {
        return socketMemoTtlS;
    }

    public SportsFeedInConfig getInConfig() {
        return inConfig;
    }

    public String getAggregatedStreamName() {
        return aggregatedStreamName;
    }

    public int getLevel() {
        return level;
    }

    public List<String> getStreams() {
        return streams;
    }

    public String getStreamConfigDir() {
        return streamConfigDir;
    }
}
