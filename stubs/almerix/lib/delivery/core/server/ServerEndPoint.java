// Stand-in for the delivery service's server-side client socket (outside code, not available here).
package almerix.lib.delivery.core.server;

import java.util.HashMap;
import java.util.Map;

import almerix.lib.delivery.api.IEndPoint;

public class ServerEndPoint implements IEndPoint {
    private final String id;
    private final Map<String, Object> data = new HashMap<>();

    public ServerEndPoint(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public Object getData(String key) {
        return data.get(key);
    }

    public void setData(String key, Object value) {
        data.put(key, value);
    }
}
