// Stand-in for the host platform: raises business events. Here no subscriber runs; each event is
// recorded so that a run or a test can read it.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

public class EventServiceHelper {
    private static final List<String[]> TRIGGERED = new ArrayList<>();

    public static void triggerEventSubscribe(String eventName, String payload) {
        TRIGGERED.add(new String[] {eventName, payload});
    }

    /** The events raised so far, each as {name, payload}; tests may clear it. */
    public static List<String[]> getTriggered() {
        return TRIGGERED;
    }
}
