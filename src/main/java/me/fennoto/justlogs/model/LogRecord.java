/*
 * Common view over every kind of recorded event: the epoch-second time, actor, action, world and
 * block coordinates. The permits list fixes which record types exist, and lowPriority is derived
 * from the action and the actor alone.
 */
package me.fennoto.justlogs.model;

/** A single recorded event, before it is persisted. */
public sealed interface LogRecord permits BlockRecord, ContainerRecord, SignRecord, ChatRecord,
    CommandRecord, SessionRecord, InteractRecord, ItemRecord, EntityRecord {

  int time();

  Actor actor();

  Action action();

  String world();

  int x();

  int y();

  int z();

  /** Flow, interaction and hopper records count as low priority. */
  default boolean lowPriority() {
    // Record equality means any Actor.source("#hopper") counts, not only the HOPPER constant
    // itself.
    return action() == Action.FLOW || action().category() == Category.INTERACT
        || actor().equals(Actor.HOPPER);
  }
}
