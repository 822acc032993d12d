/*
 * Completes only the last space-separated token of a query. A token without a colon is matched
 * against the parameter keys and flags. A token with a colon is matched on the part after its last
 * comma against the values for that key, and each suggestion re-attaches the key, the earlier
 * comma values and any "!" so it replaces the whole token.
 */
package me.fennoto.justlogs.command;

import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.query.ActionGroups;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

/** Tab completion for the query language shared by lookup, rollback and restore. */
final class QuerySuggestions {

  /**
   * "k:" and "at:" have no case in values(), so they complete as keys but offer no values.
   */
  private static final List<String> KEYS =
      List.of("u:", "t:", "r:", "a:", "b:", "e:", "k:", "w:", "at:", "#verbose", "#count", "#silent");

  private static final List<String> TIMES = List.of("30m", "1h", "12h", "1d", "3d", "7d", "2d-1d");
  private static final List<String> RADII = List.of("5", "10", "25", "50", "#world", "#chunk", "#global");

  /**
   * Caps value suggestions per request, which matters for the long block and entity lists.
   */
  private static final int MAX_VALUES = 60;

  private QuerySuggestions() {}

  static SuggestionProvider<CommandSourceStack> provider() {
    return (context, builder) -> {
      String remaining = builder.getRemaining();
      // Worked example: remaining "u:alex t:1" gives tokenStart 7 and token "t:1"; with no space
      // tokenStart is 0.
      int tokenStart = remaining.lastIndexOf(' ') + 1;
      String token = remaining.substring(tokenStart);
      // The offset builder makes suggestions replace only the last token rather than the whole
      // greedy argument.
      SuggestionsBuilder b = builder.createOffset(builder.getStart() + tokenStart);

      int colon = token.indexOf(':');
      if (colon < 0) {
        String lower = token.toLowerCase(Locale.ROOT);
        KEYS.stream().filter(k -> k.startsWith(lower)).forEach(b::suggest);
        return b.buildFuture();
      }

      String key = token.substring(0, colon).toLowerCase(Locale.ROOT);
      String value = token.substring(colon + 1);
      // Worked example: token "b:stone,!dir" gives key "b", comma 5, typed "!dir", negation true,
      // head "b:stone,!" and prefix "dir".
      int comma = value.lastIndexOf(',');
      String typed = value.substring(comma + 1);
      // A leading "!" counts as negation only for the u, b and e keys; for other keys it stays
      // part of the typed prefix.
      boolean negation = typed.startsWith("!") && ("u".equals(key) || "b".equals(key) || "e".equals(key));
      String head = token.substring(0, colon + 1) + value.substring(0, comma + 1) + (negation ? "!" : "");
      String prefix = (negation ? typed.substring(1) : typed).toLowerCase(Locale.ROOT);
      values(key)
          .filter(v -> v.toLowerCase(Locale.ROOT).startsWith(prefix))
          .limit(MAX_VALUES)
          .forEach(v -> b.suggest(head + v));
      return b.buildFuture();
    };
  }

  private static Stream<String> values(String key) {
    return switch (key) {
      // Only players online at the moment are offered.
      case "u" -> Bukkit.getOnlinePlayers().stream().map(Player::getName);
      case "t" -> TIMES.stream();
      case "r" -> RADII.stream();
      case "a" ->
          Stream.concat(
              ActionGroups.NAMES.stream(),
              Stream.of(Action.values()).map(Action::key));
      case "b" ->
          Stream.of(Material.values())
              .filter(m -> !m.isLegacy() && (m.isBlock() || m.isItem()))
              .map(m -> m.name().toLowerCase(Locale.ROOT));
      case "e" ->
          Stream.of(EntityType.values())
              .filter(t -> t != EntityType.UNKNOWN)
              .map(t -> t.name().toLowerCase(Locale.ROOT));
      case "w" -> Bukkit.getWorlds().stream().map(WorldInfo::getName);
      default -> Stream.empty();
    };
  }
}
