// Stand-in for the delivery service's message group (outside code, not available here).
package almerix.lib.delivery.api.messages;

public interface IMessageGroup {
    int id();
}
