/*
 * Stand-in for Paper's LifecycleEventOwner, written from the plugin's calls; not copied or recalled
 * from Paper's source.
 */
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEventOwner {
    LifecycleEventManager<? extends LifecycleEventOwner> getLifecycleManager();
}
