package cn.smssdk;

/** Stand-in for Mob's SMSSDK event handler (not served): gets each event's outcome on the main thread. */
public class EventHandler {
    /** event: SMSSDK.EVENT_*; result: SMSSDK.RESULT_COMPLETE or RESULT_ERROR (data is then a Throwable). */
    public void afterEvent(int event, int result, Object data) {
    }
}
