/*
 * Stand-in for Paper's LifecycleEventType, written from the plugin's calls; not copied or recalled
 * from Paper's source. The third type parameter (the handler configuration) is kept only for the
 * shape of the signature.
 */
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

public interface LifecycleEventType<O extends LifecycleEventOwner, E extends LifecycleEvent, C> {
    String name();

    interface Prioritizable<O extends LifecycleEventOwner, E extends LifecycleEvent>
            extends LifecycleEventType<O, E, Object> {
    }
}
