/*
 * Stand-in for Paper's Registrar, written from the plugin's calls; not copied or recalled from
 * Paper's source.
 */
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface Registrar {
}
