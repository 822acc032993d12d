/*
 * Stand-in for Paper's LifecycleEvents, written from the plugin's calls; not copied or recalled
 * from Paper's source.
 */
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {
    public static final LifecycleEventType.Prioritizable<LifecycleEventOwner, ReloadableRegistrarEvent<Commands>>
            COMMANDS = () -> "commands";

    private LifecycleEvents() {
    }
}
