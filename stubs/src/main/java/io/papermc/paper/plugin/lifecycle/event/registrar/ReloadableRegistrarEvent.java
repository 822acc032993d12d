/*
 * Stand-in for Paper's ReloadableRegistrarEvent, written from the plugin's calls; not copied or
 * recalled from Paper's source.
 */
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface ReloadableRegistrarEvent<R extends Registrar> extends RegistrarEvent<R> {
    Cause cause();

    enum Cause {
        INITIAL,
        RELOAD
    }
}
