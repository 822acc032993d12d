/*
 * Identifies who caused a record. Players are stored by their UUID string together with their
 * name, while non-player sources use their '#'-prefixed name as both ident and name. Record
 * equality compares all three components, which lets code compare against the shared constants.
 */
package me.fennoto.justlogs.model;

import java.util.UUID;

/**
 * Who caused an action: a player, or a named source (fire, hopper, console).
 */
public record Actor(String ident, String name, boolean player) {

  public static final Actor FIRE = source("#fire");
  public static final Actor WATER = source("#water");
  public static final Actor LAVA = source("#lava");
  public static final Actor TNT = source("#tnt");
  public static final Actor CONSOLE = source("#console");
  public static final Actor HOPPER = source("#hopper");

  public static Actor player(UUID uuid, String name) {
    return new Actor(uuid.toString(), name, true);
  }

  /** A non-player actor; every such name starts with {@code '#'}. */
  public static Actor source(String name) {
    // Any name without the leading '#' is rejected with IllegalArgumentException, so a source can
    // never match a player ident.
    if (!name.startsWith("#")) {
      throw new IllegalArgumentException("source names start with #: " + name);
    }
    return new Actor(name, name, false);
  }
}
