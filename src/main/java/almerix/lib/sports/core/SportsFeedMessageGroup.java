package almerix.lib.sports.core;

import almerix.lib.delivery.api.messages.IMessageGroup;

/**
 * The message group of the sports feed.
 */
public class SportsFeedMessageGroup implements IMessageGroup {
    public static final int ID = 12;

    @Override
    public int id() {
        return ID;
    }
}
