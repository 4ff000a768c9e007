// Stand-in for the delivery service's processor type (outside code, not available here).
package almerix.service.delivery;

public interface IInProcessor {
}
