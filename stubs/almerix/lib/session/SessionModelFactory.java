// Stand-in for the shared session storage's client (outside code, not available here): an
// in-memory replacement, shared by everyone in this JVM who asks for the same model name.
package almerix.lib.session;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class SessionModelFactory {
    private final Map<String, SessionModel> models = new ConcurrentHashMap<>();

    public SessionModel getSessionModel(String name) {
        return models.computeIfAbsent(name, k -> new SessionModel());
    }
}
