package sdk.common.log;

/**
 * Stand-in for the outside ivi video SDK's log (see ru.valvonex.sdk.player.IviPlayer): keeps what
 * the stand-in player logged.
 */
public class IviLog {
    private static final StringBuilder sLog = new StringBuilder();

    public static synchronized void log(String line) {
        sLog.append(line).append('\n');
    }

    public static synchronized String dump() {
        return sLog.toString();
    }
}
