// Stand-in for the Bukkit API type org.bukkit.event.Event (only the members NexCore and the stand-in server use).
package org.bukkit.event;

/** Base of every event; asynchronous events are fired off the main thread. */
public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** The stand-in keeps one global listener registry (see HandlerList); subclasses may still override this. */
    public HandlerList getHandlers() {
        return HandlerList.GLOBAL;
    }

    public final boolean isAsynchronous() {
        return async;
    }
}
