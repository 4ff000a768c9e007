// Stand-in for the delivery service's endpoint type (outside code, not available here).
package almerix.lib.delivery.api;

public interface IEndPoint {
    String getId();
}
