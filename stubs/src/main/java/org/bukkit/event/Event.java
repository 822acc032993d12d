/*
 * Stand-in for Bukkit's Event, written from the plugin's calls; not copied or recalled from
 * Paper's source. It has no abstract members: the stand-in server keeps one handler registry for
 * all events (standin.Events), so events need no HandlerList of their own. An event class that has
 * its own handler list on Bukkit declares a static getHandlerList, which standin.Events reads only
 * to decide whether handlers of a superclass see it.
 */
package org.bukkit.event;

import standin.Events;

public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** Fires this event to the registered handlers; false when it ends up cancelled. */
    public boolean callEvent() {
        Events.fire(this);
        return !(this instanceof Cancellable c) || !c.isCancelled();
    }

    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
