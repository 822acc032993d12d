/*
 * Stand-in for Paper's LifecycleEventHandler, written from the plugin's calls; not copied or
 * recalled from Paper's source.
 */
package io.papermc.paper.plugin.lifecycle.event.handler;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

@FunctionalInterface
public interface LifecycleEventHandler<E extends LifecycleEvent> {
    void run(E event);
}
