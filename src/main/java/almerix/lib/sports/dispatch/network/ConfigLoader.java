package almerix.lib.sports.dispatch.network;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;

import almerix.lib.delivery.core.server.ServerEndPoint;

/**
 * Reads a stream's config, the file "STREAM.json" in the settings' stream config folder.
 */
public class ConfigLoader {
    final File streamConfigDir;
    final ObjectMapper mapper = new ObjectMapper();

    @Inject
    public ConfigLoader(SportsConfig config) {
        this.streamConfigDir = new File(config.getStreamConfigDir());
    }

    /** Throws an IOException when the stream has no config file or it cannot be read. */
    public JsonNode findConfigFor(ServerEndPoint ep, int group, String stream) throws IOException {
        return mapper.readTree(new File(streamConfigDir, stream + ".json"));
    }
}
