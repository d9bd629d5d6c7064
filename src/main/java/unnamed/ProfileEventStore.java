/*
 * A per-thread queue of CustomConfigError events: CategorizedSessionLog adds sql entries, and
 * SessionProfilerImpl reads and clears them after each query. Each thread sees only its own list.
 */
package unnamed;

import java.util.List;

/**
 * Simple ThreadLocal-based store of profile events
 */
public final class ProfileEventStore {

    /**
     * Per-thread list of events.
     */
    private static final EventListThreadLocal EVENTS = new EventListThreadLocal();

    public static void clearEvents() {
        EVENTS.remove();
    }

    public static void addEvent(CustomConfigError event) {
        ((List) EVENTS.get()).add(event);
    }

    private static CustomConfigError getEventAt(int index) {
        return (CustomConfigError) ((List) EVENTS.get()).get(index);
    }

    public static List getEvents() {
        return (List) EVENTS.get();
    }
}
