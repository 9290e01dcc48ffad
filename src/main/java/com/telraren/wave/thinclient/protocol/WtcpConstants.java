/*
 * Holds the protocol's numeric codes as int or byte constants grouped by kind, and each group has
 * a switch-based toString that turns a code into a readable label. Every group's toString passes
 * the name it found, or null for an unknown code, to the shared helper, which appends the number.
 * Unknown codes therefore still print, for example UNKNOWN(99).
 */
package com.telraren.wave.thinclient.protocol;

/**
 * Numbers of the protocol, each class with a toString giving a name and the number
 * ('d' shows the number in decimal, any other format in hex).
 */
public class WtcpConstants {
    /**
     * For example, ("Ping", 5, 'x') gives Ping(0x5) and (null, 99, 'D') gives UNKNOWN(99); hex is
     * lowercase and a negative value prints in two's complement, so -1 becomes 0xffffffff.
     */
    static String toString(String name, int value, char format) {
        return ((name == null) ? "UNKNOWN" : name) + '('
                + ((Character.toLowerCase(format) == 'd') ? Integer.toString(value) : "0x" + Integer.toHexString(value)) + ')';
    }

    /**
     * The one-argument toString prints in decimal, for example 4 gives Control(4).
     */
    public static class WtcpMessageType {
        public static final int KEY_EXCHANGE = 3;
        public static final int CONTROL = 4;
        public static final int MEDIA = 5;

        public static String toString(int value) { return toString(value, 'd'); }
        public static String toString(int value, char format) {
            String name = null;
            switch (value) {
            case KEY_EXCHANGE: name = "KeyExchange"; break;
            case CONTROL: name = "Control"; break;
            case MEDIA: name = "Media"; break;
            }
            return WtcpConstants.toString(name, value, format);
        }
    }

    /**
     * This group has only the two-argument toString, so callers must pick the format; for example
     * (2, 'd') gives Response(2).
     */
    public static class WtcpOpType {
        public static final int REQUEST = 1;
        public static final int RESPONSE = 2;
        public static final int UNSOLICITED = 3;
        public static final int ERROR = 4;

        public static String toString(int value, char format) {
            String name = null;
            switch (value) {
            case REQUEST: name = "Request"; break;
            case RESPONSE: name = "Response"; break;
            case UNSOLICITED: name = "Unsolicited"; break;
            case ERROR: name = "Error"; break;
            }
            return WtcpConstants.toString(name, value, format);
        }
    }

    /**
     * 10, 13, 14, 32, 35, 38 and 39 are the ops whose newer request supersedes an older one
     * (WtcMessageFilter.cancel).
     */
    public static class WtcpOpCode {
        /**
         * The codes are grouped by tens: 1 to 5 for the session, the 10s for channels, the 20s for
         * endpoint properties and the address book, and the 30s plus 40 for calls and phone lines.
         */
        public static final int SESSION_OPEN = 1;
        public static final int SESSION_CLOSE = 2;
        public static final int SESSION_RESUME = 3;
        public static final int SET_CREDENTIALS = 4;
        public static final int PING = 5;
        public static final int CHANNEL_SET_ACTIVE = 10;
        public static final int CHANNEL_CHANGE = 11;
        public static final int CHANNEL_ACTIVITY = 12;
        public static final int CHANNEL_PUSH_TO_TALK = 13;
        public static final int CHANNEL_MUTE = 14;
        public static final int CHANNEL_PROPERTIES_GET = 15;
        public static final int CHANNEL_PROPERTIES_SET = 16;
        public static final int ENDPOINT_PROPERTIES_GET = 20;
        public static final int ENDPOINT_PROPERTIES_SET = 21;
        public static final int ENDPOINT_PROPERTY_FILTER_SET = 22;
        public static final int ADDRESS_BOOK = 23;
        public static final int PHONE_LINE_STATUS = 30;
        public static final int CALL_MAKE = 31;
        public static final int ENDPOINT_LOOKUP = 32;
        public static final int CALL_PROGRESS = 33;
        public static final int CALL_OFFER = 34;
        public static final int PHONE_LINES_SET_ACTIVE = 35;
        public static final int CALL_ANSWER = 36;
        public static final int CALL_HANGUP = 37;
        public static final int CALL_PUSH_TO_TALK_ON = 38;
        public static final int CALL_PUSH_TO_TALK_OFF = 39;
        public static final int CALL_DTMF = 40;

        /**
         * For example, 38 with 'x' gives CallPushToTalkOn(0x26).
         */
        public static String toString(int value) { return toString(value, 'd'); }
        public static String toString(int value, char format) {
            String name = null;
            // A new code needs both a constant and a case here, or it prints as UNKNOWN with its
            // number.
            switch (value) {
            case SESSION_OPEN: name = "SessionOpen"; break;
            case SESSION_CLOSE: name = "SessionClose"; break;
            case SESSION_RESUME: name = "SessionResume"; break;
            case SET_CREDENTIALS: name = "SetCredentials"; break;
            case PING: name = "Ping"; break;
            case CHANNEL_SET_ACTIVE: name = "ChannelSetActive"; break;
            case CHANNEL_CHANGE: name = "ChannelChange"; break;
            case CHANNEL_ACTIVITY: name = "ChannelActivity"; break;
            case CHANNEL_PUSH_TO_TALK: name = "ChannelPushToTalk"; break;
            case CHANNEL_MUTE: name = "ChannelMute"; break;
            case CHANNEL_PROPERTIES_GET: name = "ChannelPropertiesGet"; break;
            case CHANNEL_PROPERTIES_SET: name = "ChannelPropertiesSet"; break;
            case ENDPOINT_PROPERTIES_GET: name = "EndpointPropertiesGet"; break;
            case ENDPOINT_PROPERTIES_SET: name = "EndpointPropertiesSet"; break;
            case ENDPOINT_PROPERTY_FILTER_SET: name = "EndpointPropertyFilterSet"; break;
            case ADDRESS_BOOK: name = "AddressBook"; break;
            case PHONE_LINE_STATUS: name = "PhoneLineStatus"; break;
            case CALL_MAKE: name = "CallMake"; break;
            case ENDPOINT_LOOKUP: name = "EndpointLookup"; break;
            case CALL_PROGRESS: name = "CallProgress"; break;
            case CALL_OFFER: name = "CallOffer"; break;
            case PHONE_LINES_SET_ACTIVE: name = "PhoneLinesSetActive"; break;
            case CALL_ANSWER: name = "CallAnswer"; break;
            case CALL_HANGUP: name = "CallHangup"; break;
            case CALL_PUSH_TO_TALK_ON: name = "CallPushToTalkOn"; break;
            case CALL_PUSH_TO_TALK_OFF: name = "CallPushToTalkOff"; break;
            case CALL_DTMF: name = "CallDtmf"; break;
            }
            return WtcpConstants.toString(name, value, format);
        }
    }

    /**
     * One byte on the wire; EXTENDED (32) is followed by a one-byte sub error code, itself one of
     * these codes.
     */
    public static class WtcpErrorCodes {
        /**
         * The named codes run from 0 to 7 without gaps and then jump to EXTENDED.
         */
        public static final int OK = 0;
        public static final int GENERAL = 1;
        public static final int INVALID_ARGUMENT = 2;
        public static final int INVALID_CREDENTIALS = 3;
        public static final int NOT_LOGGED_IN = 4;
        public static final int NOT_FOUND = 5;
        public static final int BUSY = 6;
        public static final int NOT_ALLOWED = 7;
        public static final int EXTENDED = 32;

        /**
         * Always prints in decimal, for example 32 gives Extended(32); the values 8 to 31 have no
         * name and print as UNKNOWN.
         */
        public static String toString(int value) {
            String name = null;
            switch (value) {
            case OK: name = "OK"; break;
            case GENERAL: name = "General"; break;
            case INVALID_ARGUMENT: name = "InvalidArgument"; break;
            case INVALID_CREDENTIALS: name = "InvalidCredentials"; break;
            case NOT_LOGGED_IN: name = "NotLoggedIn"; break;
            case NOT_FOUND: name = "NotFound"; break;
            case BUSY: name = "Busy"; break;
            case NOT_ALLOWED: name = "NotAllowed"; break;
            case EXTENDED: name = "Extended"; break;
            }
            return WtcpConstants.toString(name, value, 'd');
        }
    }

    public static class WtcpCallProgressState {
        public static final int PROCEEDING = 1;
        public static final int RINGING = 2;
        public static final int CONNECTED = 3;

        /**
         * Only decimal; any value other than 1 to 3 prints as UNKNOWN, for example 0 gives
         * UNKNOWN(0).
         */
        public static String toString(int value) {
            String name = null;
            switch (value) {
            case PROCEEDING: name = "Proceeding"; break;
            case RINGING: name = "Ringing"; break;
            case CONNECTED: name = "Connected"; break;
            }
            return WtcpConstants.toString(name, value, 'd');
        }
    }

    /**
     * Unlike the other groups, these constants are bytes; the helper widens the byte to int, so a
     * byte of -1 prints as UNKNOWN(-1).
     */
    public static class WtcpCallType {
        public static final byte ENDPOINT = 1;
        public static final byte PROVIDER = 2;

        public static String toString(byte value) {
            String name = null;
            switch (value) {
            case ENDPOINT: name = "Endpoint"; break;
            case PROVIDER: name = "Provider"; break;
            }
            return WtcpConstants.toString(name, value, 'd');
        }
    }

    public static class WtcpChannelChange {
        public static final int ADDED = 1;
        public static final int REMOVED = 2;

        /**
         * For example, 2 gives Removed(2), and any value other than 1 or 2 prints as UNKNOWN.
         */
        public static String toString(int value) {
            String name = null;
            switch (value) {
            case ADDED: name = "Added"; break;
            case REMOVED: name = "Removed"; break;
            }
            return WtcpConstants.toString(name, value, 'd');
        }
    }
}
