// Stand-in for the delivery service's stream id (outside code, not available here).
package almerix.lib.delivery.module.subscriber;

public class StreamId {
    public final int group;
    public final String stream;

    public StreamId(int group, String stream) {
        this.group = group;
        this.stream = stream;
    }
}
