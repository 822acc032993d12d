/*
 * Builds a SQL WHERE fragment for keyword search over chat, command and sign logs, and appends
 * bind values to params in the same order as their placeholders. On SQLite it matches the trigram
 * FTS5 index when that index is ready. Otherwise it registers a case-insensitive substring
 * function, which is allowed only for time-bounded queries. Other connections use LIKE with '!'
 * escaping, adding a boolean-mode full-text match for word-like keywords.
 * sqliteMigrationStatements emits the FTS tables and the triggers that keep them in step with
 * their source tables.
 */
package me.fennoto.justlogs.storage;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import me.fennoto.justlogs.model.Category;
import me.fennoto.justlogs.query.QuerySyntaxException;

import org.sqlite.Function;
import org.sqlite.SQLiteConnection;

final class KeywordSearch {

    /**
     * Three or more letters or digits and nothing else: "diamond" matches, while "tnt!" and "ab"
     * do not.
     */
    private static final Pattern MARIADB_WORD = Pattern.compile("[\\p{L}\\p{N}]{3,}");

    private KeywordSearch() {
    }

    static boolean supported(Category category) {
        return category == Category.CHAT || category == Category.COMMAND || category == Category.SIGN;
    }

    static String predicate(Connection connection, Category category, String keyword,
            boolean keywordIndexReady, boolean timeBounded, List<Object> params) throws SQLException, QuerySyntaxException {
        if (connection.isWrapperFor(SQLiteConnection.class)) {
            // Length counts code points, so "äöü" counts as 3. A shorter keyword, a keyword with
            // NUL, or an index that is not ready falls through to the substring path.
            if (keywordIndexReady && keyword.codePointCount(0, keyword.length()) >= 3 && keyword.indexOf('\0') < 0) {
                String index = Migrations.table(category.table() + "_fts");
                // Wrapping the keyword in double quotes makes it one FTS5 string, with inner
                // quotes doubled: say "hi" becomes "say ""hi""".
                params.add("\"" + keyword.replace("\"", "\"\"") + "\"");
                return "b.id IN (SELECT rowid FROM " + index + " WHERE " + index + " MATCH ?)";
            }
            // Without the index, jl_contains is evaluated row by row, so an unbounded query is
            // rejected instead.
            if (!timeBounded) {
                throw new QuerySyntaxException("keyword-needs-time", keyword);
            }
            Function.create(connection.unwrap(SQLiteConnection.class), "jl_contains", new Function() {
                @Override
                protected void xFunc() throws SQLException {
                    String value = value_text(0);
                    String needle = value_text(1);
                    // Only the column value is lowercased here. The needle arrives already
                    // lowercased from the caller, and a NULL on either side yields 0.
                    result(value != null && needle != null && value.toLowerCase(java.util.Locale.ROOT).contains(needle) ? 1 : 0);
                }
            }, 2, Function.FLAG_DETERMINISTIC);
            return literal(category, keyword.toLowerCase(java.util.Locale.ROOT), "jl_contains(%s, ?) = 1", params);
        }

        // '!' is doubled first so that the escapes added next are not doubled again: "50%_off"
        // becomes "%50!%!_off%".
        String like = "%" + keyword.toLowerCase(java.util.Locale.ROOT)
                .replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
        // Signs and keywords that are not plain words use only LIKE.
        if (category == Category.SIGN || !MARIADB_WORD.matcher(keyword).matches()) {
            return literal(category, like, "LOWER(%s) LIKE ? ESCAPE '!'", params);
        }

        String table = Migrations.table(category.table());
        // The trailing * makes a boolean-mode prefix match. This value is added before literal
        // adds the LIKE value, matching the order MATCH ? then LIKE ?. The OR with LIKE also
        // catches mid-word substrings that the full-text match does not find.
        params.add(keyword + "*");
        return "(b.id IN (SELECT id FROM " + table
                + " WHERE MATCH(message) AGAINST (? IN BOOLEAN MODE)) OR "
                + literal(category, like, "LOWER(%s) LIKE ? ESCAPE '!'", params) + ")";
    }

    private static String literal(Category category, String value, String predicate, List<Object> params) {
        params.add(value);
        if (category != Category.SIGN) {
            return predicate.formatted("b.message");
        }
        // Signs test both old_text and new_text, so the same value is bound once for each
        // placeholder.
        params.add(value);
        return "(" + predicate.formatted("b.old_text") + " OR " + predicate.formatted("b.new_text") + ")";
    }

    static List<String> sqliteMigrationStatements() {
        List<String> sql = new ArrayList<>();
        addIndex(sql, "chat", List.of("message"));
        addIndex(sql, "command", List.of("message"));
        addIndex(sql, "sign", List.of("old_text", "new_text"));
        return List.copyOf(sql);
    }

    private static void addIndex(List<String> sql, String table, List<String> columns) {
        String source = "{P}" + table;
        String index = source + "_fts";
        String columnList = ", " + String.join(", ", columns);
        String newColumnList = ", " + String.join(", ", columns.stream().map(column -> "new." + column).toList());
        String oldColumnList = ", " + String.join(", ", columns.stream().map(column -> "old." + column).toList());
        String insert = "INSERT INTO " + index + " (rowid" + columnList + ") VALUES (new.id" + newColumnList + ");";
        // An external-content FTS5 table removes entries through its special 'delete' command with
        // the old column values. The update trigger therefore deletes and then reinserts.
        String delete = "INSERT INTO " + index + " (" + index + ", rowid" + columnList + ") VALUES ('delete', old.id"
                + oldColumnList + ");";
        sql.add("@sqlite:CREATE VIRTUAL TABLE " + index + " USING fts5("
                + String.join(", ", columns) + ", content='" + source
                + "', content_rowid='id', tokenize='trigram')");
        sql.add("@sqlite:CREATE TRIGGER " + index + "_ai AFTER INSERT ON " + source
                + " BEGIN " + insert + " END");
        sql.add("@sqlite:CREATE TRIGGER " + index + "_ad AFTER DELETE ON " + source
                + " BEGIN " + delete + " END");
        sql.add("@sqlite:CREATE TRIGGER " + index + "_au AFTER UPDATE OF "
                + String.join(", ", columns) + " ON " + source + " BEGIN " + delete + " " + insert + " END");
        // 'rebuild' indexes the rows that already exist in the source table when the migration
        // runs.
        sql.add("@sqlite:INSERT INTO " + index + " (" + index + ") VALUES ('rebuild')");
    }
}
