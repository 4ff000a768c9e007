// Stand-in for the shared session storage's accessor specification (outside code, not available here).
package almerix.lib.session.datastructure;

/** Names one key space of a session model: equal specifications reach the same keys. */
public record AccessorSpecification(String namespace, String name) {
}
