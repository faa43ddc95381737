// Stand-in for the Bukkit API: the base of every event.
package org.bukkit.event;

public abstract class Event {
    public Event() {
    }

    /** The stand-in calls every event on the thread that calls it, so the flag is not kept. */
    public Event(boolean isAsync) {
    }

    public abstract HandlerList getHandlers();
}
