/*
 * Checked exception with only a message; FeedSubscriptions.remove throws it.
 */
package almerix.lib.sports.dispatch;

public class EPDispatcherException extends Exception {
    public EPDispatcherException(String message) {
        super(message);
    }
}
