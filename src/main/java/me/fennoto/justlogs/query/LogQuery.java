/*
 * Immutable lookup query holding filters for users, time window, radius, actions, materials,
 * entities, keyword, world, exact coordinates and flags. The compact constructor copies every
 * collection and the coordinate array, and the at accessor hands out copies, so callers cannot
 * change a query after building it. canonical renders the fields back into query tokens such as
 * u:, t:, r: and #flag. Builder collects the fields, checks the radius and the time text, then
 * parses the time by handing QueryParser.parse a "t:" token and taking fromSec, toSec and timeText
 * from the query it returns.
 */
package me.fennoto.justlogs.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import me.fennoto.justlogs.model.Action;

import org.jspecify.annotations.Nullable;

/**
 * A parsed lookup query. A time span field of 0 means unbounded; {@code timeText} is used for the
 * canonical output.
 * <p>
 * Immutable.
 */
public record LogQuery(
    List<String> users, boolean usersNegated,
    long fromSec, long toSec, @Nullable String timeText,
    Radius radius,
    Set<Action> actions, List<String> actionTexts,
    List<String> materials, boolean materialsNegated,
    List<String> entities, boolean entitiesNegated,
    @Nullable String keyword,
    @Nullable String world,
    int @Nullable [] at,
    Set<Flag> flags
) {
  public enum Flag { PREVIEW, VERBOSE, COUNT, SILENT }

  /**
   * List.copyOf rejects null elements and returns unmodifiable lists; the empty checks are needed
   * because EnumSet.copyOf throws on an empty collection that is not itself an EnumSet.
   */
  public LogQuery {
    users = List.copyOf(users);
    actions = actions.isEmpty() ? Set.of() : Collections.unmodifiableSet(EnumSet.copyOf(actions));
    actionTexts = List.copyOf(actionTexts);
    materials = List.copyOf(materials);
    entities = List.copyOf(entities);
    // A coordinate triple needs exactly three values; the clone keeps later changes to the
    // caller's array out of the query.
    if (at != null) {
      if (at.length != 3) {
        throw new IllegalArgumentException("Expected three coordinates");
      }
      at = at.clone();
    }
    flags = flags.isEmpty() ? Set.of() : Collections.unmodifiableSet(EnumSet.copyOf(flags));
  }

  /**
   * Returns a copy on each call, so changing the returned array never reaches the stored
   * coordinates.
   */
  public int @Nullable [] at() {
    return at == null ? null : at.clone();
  }

  /**
   * Shorter form with no entity filter and no keyword.
   */
  public LogQuery(List<String> users, boolean usersNegated, long fromSec, long toSec, @Nullable String timeText,
               Radius radius, Set<Action> actions, List<String> actionTexts, List<String> materials,
               boolean materialsNegated, @Nullable String world, int @Nullable [] at, Set<Flag> flags) {
    this(users, usersNegated, fromSec, toSec, timeText, radius, actions, actionTexts, materials,
        materialsNegated, List.of(), false, null, world, at, flags);
  }

  /**
   * A bound of 0 means unbounded, so a time filter exists once either bound is positive.
   */
  public boolean hasTime() {
    return fromSec > 0 || toSec > 0;
  }

  public boolean has(Flag flag) {
    return flags.contains(flag);
  }

  public LogQuery withRadius(Radius newRadius) {
    return new LogQuery(users, usersNegated, fromSec, toSec, timeText, newRadius, actions, actionTexts,
        materials, materialsNegated, entities, entitiesNegated, keyword, world, at, flags);
  }

  /** Rebuilds the query as canonical text. */
  public String canonical() {
    List<String> parts = new ArrayList<>();
    if (!users.isEmpty()) {
      parts.add("u:" + (usersNegated ? "!" : "") + String.join(",", users));
    }
    if (timeText != null) {
      parts.add("t:" + timeText);
    }
    // Kinds not listed here add no r: token.
    switch (radius.kind()) {
      case CUBE -> parts.add("r:" + radius.size());
      case GLOBAL -> parts.add("r:#global");
      case WORLD -> parts.add("r:#world");
      case CHUNK -> parts.add("r:#chunk");
      case SELECTION -> parts.add("r:#worldedit");
      default -> { }
    }
    if (!actionTexts.isEmpty()) {
      parts.add("a:" + String.join(",", actionTexts));
    }
    if (!materials.isEmpty()) {
      parts.add("b:" + (materialsNegated ? "!" : "") + String.join(",", materials));
    }
    if (!entities.isEmpty()) {
      parts.add("e:" + (entitiesNegated ? "!" : "") + String.join(",", entities));
    }
    if (keyword != null) {
      // A keyword with a space is wrapped in quotes, e.g. hello world becomes k:"hello world".
      parts.add("k:" + (keyword.contains(" ") ? "\"" + keyword + "\"" : keyword));
    }
    if (world != null) {
      parts.add("w:" + world);
    }
    if (at != null) {
      parts.add("at:" + at[0] + "," + at[1] + "," + at[2]);
    }
    // Non-empty flags are an EnumSet view, so they print in declaration order: #preview before
    // #verbose whatever order they were given in.
    for (Flag f : flags) {
      parts.add("#" + f.name().toLowerCase(Locale.ROOT));
    }
    return String.join(" ", parts);
  }

  /** Builds a query, validating the radius and the time. */
  public static final class Builder {
    /**
     * An unset builder means no filters: empty lists and sets, no time, and Radius.NONE.
     */
    private List<String> users = List.of();
    private boolean usersNegated;
    private @Nullable String time;
    private Radius radius = Radius.NONE;
    private Set<Action> actions = Set.of();
    private List<String> materials = List.of();
    private boolean materialsNegated;
    private List<String> entities = List.of();
    private boolean entitiesNegated;
    private @Nullable String keyword;
    private @Nullable String world;
    private int @Nullable [] at;
    private Set<Flag> flags = Set.of();

    public Builder users(boolean negated, String... names) {
      // Each call replaces the previous names; List.of rejects nulls.
      this.users = List.of(names);
      this.usersNegated = negated;
      return this;
    }

    public Builder time(String relativeTime) {
      this.time = Objects.requireNonNull(relativeTime);
      return this;
    }

    public Builder radius(Radius scope) {
      this.radius = Objects.requireNonNull(scope);
      return this;
    }

    public Builder actions(Action... values) {
      // Set.copyOf drops duplicates and rejects nulls.
      this.actions = Set.copyOf(List.of(values));
      return this;
    }

    public Builder materials(boolean negated, String... keys) {
      this.materials = List.of(keys);
      this.materialsNegated = negated;
      return this;
    }

    public Builder entities(boolean negated, String... keys) {
      this.entities = List.of(keys);
      this.entitiesNegated = negated;
      return this;
    }

    public Builder keyword(String text) {
      this.keyword = Objects.requireNonNull(text);
      return this;
    }

    public Builder world(String name) {
      this.world = Objects.requireNonNull(name);
      return this;
    }

    public Builder at(int x, int y, int z) {
      this.at = new int[]{x, y, z};
      return this;
    }

    public Builder flags(Flag... values) {
      this.flags = Set.copyOf(List.of(values));
      return this;
    }

    public LogQuery build() throws QuerySyntaxException {
      // A negative cube size is refused under the key "bad-radius"; other radius kinds are not
      // checked here.
      if (radius.kind() == Radius.Kind.CUBE && radius.size() < 0) {
        throw new QuerySyntaxException("bad-radius", String.valueOf(radius.size()));
      }
      // the time is parsed by QueryParser as a single token, so it must not contain whitespace
      if (time != null && time.chars().anyMatch(Character::isWhitespace)) {
        throw new QuerySyntaxException("bad-time", time);
      }

      // Without a time, the parser receives an empty string instead of a t: token.
      String timeToken = time == null ? "" : "t:" + time;
      // The current time in epoch seconds is passed along with the time token.
      LogQuery window = QueryParser.parse(timeToken, System.currentTimeMillis() / 1000L,
          QueryParser.NO_TAGS, 0L);
      // Action texts are sorted in enum order, so the canonical a: token is the same whatever
      // order the actions were given in.
      List<String> names = actions.stream().sorted().map(Action::key).toList();
      // Only the time fields come from the parsed window; every other field is taken from the
      // builder as it stands.
      return new LogQuery(users, usersNegated, window.fromSec(), window.toSec(), window.timeText(),
          radius, actions, names, materials, materialsNegated, entities, entitiesNegated, keyword, world, at, flags);
    }
  }
}
