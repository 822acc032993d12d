/*
 * Stand-in for Paper's RegistrarEvent, written from the plugin's calls; not copied or recalled
 * from Paper's source.
 */
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

public interface RegistrarEvent<R extends Registrar> extends LifecycleEvent {
    R registrar();
}
