/*
 * Stand-in for Paper's LifecycleEvent, written from the plugin's calls; not copied or recalled from
 * Paper's source.
 */
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEvent {
}
