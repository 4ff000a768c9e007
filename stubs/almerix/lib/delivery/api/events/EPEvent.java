// Stand-in for the delivery service's endpoint event (outside code, not available here).
package almerix.lib.delivery.api.events;

public interface EPEvent {
}
