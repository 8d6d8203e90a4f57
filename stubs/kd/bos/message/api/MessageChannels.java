/*
 * Stand-in for the platform's message channels (kd.bos.message.api.MessageChannels): the ways a
 * message-center notice reaches a user, by number.
 */
package kd.bos.message.api;

public enum MessageChannels {

    SYS("sys"),
    EMAIL("email"),
    SMS("sms");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The channel with this number, or null when there is none. */
    public static MessageChannels getChannelValueOf(String number) {
        for (MessageChannels channel : values()) {
            if (channel.number.equals(number)) {
                return channel;
            }
        }
        return null;
    }
}
