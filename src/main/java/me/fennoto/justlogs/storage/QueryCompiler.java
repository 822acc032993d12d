/*
 * Turns a parsed log query into SQL over the per-category log tables, runs it, and returns result
 * pages, match counts, or chronological rollback working sets. Every entry point goes through
 * where, which resolves names to ids through the IdCache, returns null to prune a category that
 * cannot match, and collects parameters in exactly the order their placeholders appear; bind then
 * sets them by position. A single-category lookup reads its table directly and fetches one row
 * past the page size to detect more. A multi-category lookup first runs a key-only UNION, then
 * fetches full rows per category and restores the union order. The Cursor records the last row
 * returned, and where turns it into a predicate that skips rows already seen.
 */
package me.fennoto.justlogs.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.BlockEntry;
import me.fennoto.justlogs.model.Category;
import me.fennoto.justlogs.model.ContainerEntry;
import me.fennoto.justlogs.model.LogEntry;
import me.fennoto.justlogs.model.SignEntry;
import me.fennoto.justlogs.query.LogQuery;
import me.fennoto.justlogs.query.Origin;
import me.fennoto.justlogs.query.QuerySyntaxException;
import me.fennoto.justlogs.query.Radius;

import org.jspecify.annotations.Nullable;

/**
 * Compiles a {@link LogQuery} into a filtered, paginated read across the
 * per-category tables. Category routing: actions select their category; an
 * entity-only query goes to the entity table; a keyword query spans the text
 * categories; otherwise it is a block query. Keyword search stays in SQL, so
 * matches that fall outside the most-recent window are never silently dropped.
 */
public final class QueryCompiler {

    /** Keyset cursor: the last row of a page, as {@code time.id} or {@code time.id.cat}. */
    public record Cursor(int time, long id, int cat) {
        /** A single-category cursor, used when no cross-category merge has occurred. */
        public Cursor(int time, long id) { this(time, id, -1); }

        /**
         * The category part is left out when cat is negative, so Cursor(500, 42) encodes as
         * "500.42" and Cursor(500, 42, 3) as "500.42.3".
         */
        public String encode() {
            return cat < 0 ? time + "." + id : time + "." + id + "." + cat;
        }

        public static @Nullable Cursor decode(@Nullable String text) {
            if (text == null) return null;
            int dot = text.indexOf('.');
            // A dot at index 0 would leave the time part empty, so it is rejected along with a
            // missing dot.
            if (dot <= 0) return null;
            int dot2 = text.indexOf('.', dot + 1);
            try {
                int time = Integer.parseInt(text.substring(0, dot));
                if (dot2 < 0) return new Cursor(time, Long.parseLong(text.substring(dot + 1)), -1);
                long id = Long.parseLong(text.substring(dot + 1, dot2));
                int cat = Integer.parseInt(text.substring(dot2 + 1));
                return new Cursor(time, id, cat);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /** One page of results. {@code next} is non-null when more rows remain. */
    public record Page(List<LogEntry> rows, @Nullable Cursor next) {}

    /** The primary category a query targets (its first, if it spans more). */
    public static Category categoryOf(LogQuery query) {
        // categoriesOf never returns an empty list, because every branch yields at least one
        // category, so getFirst cannot fail here.
        return categoriesOf(query).getFirst();
    }

    /**
     * Every category a query could touch. An action set yields the categories
     * of its actions; an entity query targets entities; a keyword query spans
     * the text categories (chat, command, sign). The default for an unscoped
     * query is blocks.
     */
    public static List<Category> categoriesOf(LogQuery query) {
        if (!query.actions().isEmpty()) {
            // EnumSet iterates in ordinal order, so the resulting list follows Category
            // declaration order, whatever order the actions were given in.
            Set<Category> cats = EnumSet.noneOf(Category.class);
            for (Action action : query.actions()) cats.add(action.category());
            return List.copyOf(cats);
        }
        // Entities are checked only after actions, so a query with both actions and entities is
        // routed by its actions.
        if (!query.entities().isEmpty()) return List.of(Category.ENTITY);
        if (query.keyword() != null) {
            return List.of(Category.CHAT, Category.COMMAND, Category.SIGN);
        }
        return List.of(Category.BLOCK);
    }

    /**
     * Resolves user, material, entity and world names to the numeric ids that the WHERE clauses
     * compare against.
     */
    private final IdCache ids;
    /** Passed on to keyword search to select SQLite full-text matching. */
    private final boolean sqliteFulltext;

    /**
     * Defaults to SQLite full-text matching for keyword predicates.
     */
    public QueryCompiler(IdCache ids) { this(ids, true); }

    public QueryCompiler(IdCache ids, boolean sqliteFulltext) {
        this.ids = ids;
        this.sqliteFulltext = sqliteFulltext;
    }

    /**
     * Runs one page of a lookup. A single-category query reads its table
     * directly; a cross-category query runs one per-category branch each
     * (routed by {@link #categoriesOf}) and joins them in a single UNION so
     * the page is exact.
     */
    public Page lookup(
            Connection conn, LogQuery query, Origin origin, @Nullable Cursor cursor, int limit)
            throws SQLException, QuerySyntaxException {
        // With one category, the plain table read is used; two or more take the UNION path below.
        List<Category> cats = categoriesOf(query);
        if (cats.size() == 1) {
            Category cat = cats.getFirst();
            // Fetch limit+1 rows to learn whether another page exists.
            List<LogEntry> rows = queryCategory(conn, query, origin, cursor, cat, limit + 1);
            // Having more than limit rows means the extra row exists. With limit 50 and 51 rows
            // back, the page keeps rows 1 to 50 and the cursor comes from row 50.
            if (rows.size() > limit) {
                List<LogEntry> page = new ArrayList<>(rows.subList(0, limit));
                LogEntry last = page.getLast();
                // The two-argument cursor has cat -1, so the next where call uses the plain
                // time-then-id comparison.
                return new Page(page, new Cursor(last.time(), last.id()));
            }
            return new Page(rows, null);
        }
        List<String> branches = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Category cat : cats) {
            // Each branch gets the same cursor; where adjusts the cursor predicate to this
            // branch's category ordinal.
            Where w = where(conn, query, origin, cursor, cat);
            if (w == null) continue; // this category cannot match the query
            int ord = cat.ordinal();
            // Each branch carries its own category ordinal as the second sort key,
            // so the whole result paginates with the (time, category, id) cursor.
            // Each branch is wrapped in a derived table so its ORDER BY/LIMIT
            // applies before the UNION, then the union is ordered.
            branches.add("SELECT log_time, log_id, log_category FROM ("
                + "SELECT b.time AS log_time, b.id AS log_id, " + ord + " AS log_category"
                + " FROM " + Migrations.table(cat.table()) + " b" + w.sql
                + " ORDER BY b.time DESC, b.id DESC LIMIT " + (limit + 1) + ") k" + ord);
            // Params are appended branch by branch, which matches the left-to-right order of
            // placeholders in the joined UNION text.
            params.addAll(w.params);
        }
        // Every category was pruned, so the page is empty and has no cursor.
        if (branches.isEmpty()) return new Page(List.of(), null);
        String sql = String.join(" UNION ALL ", branches)
            + " ORDER BY log_time DESC, log_category DESC, log_id DESC LIMIT " + (limit + 1);
        // The key query and the per-category row fetches run inside Database.transaction on the
        // same connection.
        return Database.transaction(conn, c -> readUnionPage(c, sql, params, limit));
    }

    /** A union-paginated row's identity: time, id, and the category table it lives in. */
    private record LogKey(int time, long id, Category category) {}

    /**
     * Executes a multi-category page: collects the ordered
     * (time, id, category) keys, fetches only the rows of the page, and
     * restores the union's order across branches.
     */
    private static Page readUnionPage(
            Connection conn, String sql, List<Object> params, int limit) throws SQLException {
        List<LogKey> keys = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Column 3 is the ordinal literal written into each branch, so indexing
                    // Category.values() maps it back to its category.
                    keys.add(new LogKey(rs.getInt(1), rs.getLong(2), Category.values()[rs.getInt(3)]));
                }
            }
        }
        Cursor next = null;
        // The same limit+1 rule applies as in the single-category path. The cursor also carries
        // the category ordinal, so where can place equal-time rows from other categories on the
        // right side of the boundary.
        if (keys.size() > limit) {
            keys.removeLast();
            LogKey last = keys.getLast();
            next = new Cursor(last.time(), last.id(), last.category().ordinal());
        }

        // Resolve only the rows we are returning, one id-IN fetch per category
        // actually present.
        Map<Category, List<Long>> idsByCat = new EnumMap<>(Category.class);
        // Groups ids by category so each table gets one IN query; EnumMap keeps the groups in
        // ordinal order.
        for (LogKey key : keys) {
            idsByCat.computeIfAbsent(key.category(), c -> new ArrayList<>()).add(key.id());
        }
        Map<LogKey, LogEntry> fetched = new HashMap<>();
        for (Map.Entry<Category, List<Long>> group : idsByCat.entrySet()) {
            Category category = group.getKey();
            List<Long> gids = group.getValue();
            // The id list comes from the key query, so it is never empty and the IN list has at
            // least one placeholder.
            try (PreparedStatement ps = conn.prepareStatement(selectFor(category)
                    + " WHERE b.id IN (" + placeholders(gids.size()) + ")")) {
                for (int i = 0; i < gids.size(); i++) ps.setLong(i + 1, gids.get(i));
                try (ResultSet rs = ps.executeQuery()) {
                    // The group size is passed as the read limit, since at most that many ids can
                    // match.
                    for (LogEntry row : readFor(category, rs, gids.size())) {
                        // The row is keyed by its own time and id plus the table's category, so it
                        // lines up with the LogKey built from the union result.
                        fetched.put(new LogKey(row.time(), row.id(), category), row);
                    }
                }
            }
        }

        // Stitch back into the page's row order.
        List<LogEntry> page = new ArrayList<>(keys.size());
        // Keys are walked in union order. A key with no fetched row is skipped, so the page can be
        // shorter than keys while next still reflects the key list.
        for (LogKey key : keys) {
            LogEntry row = fetched.get(key);
            if (row != null) page.add(row);
        }
        // Copied into an unmodifiable list before returning.
        return new Page(List.copyOf(page), next);
    }

    /** Runs one per-category page (a single table, not the category-tagged UNION). */
    private List<LogEntry> queryCategory(
            Connection conn, LogQuery query, Origin origin, @Nullable Cursor cursor,
            Category cat, int max) throws SQLException, QuerySyntaxException {
        // A pruned category yields no rows and no query.
        Where w = where(conn, query, origin, cursor, cat);
        if (w == null) return List.of();
        // The store SELECT, the compiled WHERE, and descending time then id give the same order
        // the cursor predicate assumes.
        String sql = selectFor(cat) + w.sql
            + " ORDER BY b.time DESC, b.id DESC LIMIT " + max;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, w.params);
            try (ResultSet rs = ps.executeQuery()) {
                // max is limit + 1 from lookup, so the caller can see that one extra row.
                return readFor(cat, rs, max);
            }
        }
    }

    /**
     * Each store's SELECT must alias its base table as b, because every condition built by where
     * refers to b.
     */
    private static String selectFor(Category cat) {
        return switch (cat) {
            case BLOCK -> BlockStore.SELECT;
            case CONTAINER -> ContainerStore.SELECT;
            case ITEM -> ItemStore.SELECT;
            case ENTITY -> EntityStore.SELECT;
            case INTERACT -> InteractStore.SELECT;
            case CHAT -> TextStore.SELECT_CHAT;
            case COMMAND -> TextStore.SELECT_COMMAND;
            case SIGN -> SignStore.SELECT;
            case SESSION -> SessionStore.SELECT;
        };
    }

    /**
     * Each store's typed list is wrapped with List.copyOf, which gives one unmodifiable List of
     * LogEntry for all categories.
     */
    private static List<LogEntry> readFor(Category cat, ResultSet rs, int max)
            throws SQLException {
        return switch (cat) {
            case BLOCK -> List.copyOf(BlockStore.read(rs, max));
            case CONTAINER -> List.copyOf(ContainerStore.read(rs, max));
            case ITEM -> List.copyOf(ItemStore.read(rs, max));
            case ENTITY -> List.copyOf(EntityStore.read(rs, max));
            case INTERACT -> List.copyOf(InteractStore.read(rs, max));
            case CHAT -> List.copyOf(TextStore.read(rs, Action.CHAT, max));
            case COMMAND -> List.copyOf(TextStore.read(rs, Action.COMMAND, max));
            case SIGN -> List.copyOf(SignStore.read(rs, max));
            case SESSION -> List.copyOf(SessionStore.read(rs, max));
        };
    }

    /**
     * Counts matches up to {@code cap} without fetching them. Exact when
     * below cap.
     */
    public int count(Connection conn, LogQuery query, Origin origin, int cap)
            throws SQLException, QuerySyntaxException {
        // Each category only counts up to the remaining budget. With cap 100 and 60 chat matches,
        // command is probed with cap 40; if that also hits 40, sign is never probed.
        int total = 0;
        for (Category cat : categoriesOf(query)) {
            // Stops probing once the cap is reached, so the result never exceeds cap.
            if (total >= cap) break;
            total += countCategory(conn, query, origin, cat, cap - total);
        }
        return total;
    }

    /** The match count for each category a query spans (one probe per category). */
    public Map<Category, Integer> countsByCategory(Connection conn, LogQuery query, Origin origin, int cap)
            throws SQLException, QuerySyntaxException {
        // LinkedHashMap keeps the categoriesOf order. Each category is probed with the full cap,
        // so the values can add up to more than cap, unlike count.
        Map<Category, Integer> counts = new LinkedHashMap<>();
        for (Category cat : categoriesOf(query)) {
            counts.put(cat, countCategory(conn, query, origin, cat, cap));
        }
        return counts;
    }

    private int countCategory(
            Connection conn, LogQuery query, Origin origin, Category cat, int cap)
            throws SQLException, QuerySyntaxException {
        // No cursor is passed, so counts always cover the whole match set.
        Where w = where(conn, query, origin, null, cat);
        if (w == null) return 0;
        // The inner LIMIT stops the scan at cap rows, and the outer COUNT counts only those. With
        // 5000 matches and cap 1000, the result is 1000.
        String sql = "SELECT COUNT(*) FROM ("
            + "SELECT 1 FROM " + Migrations.table(cat.table()) + " b" + w.sql + " LIMIT " + cap + ") t";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, w.params);
            try (ResultSet rs = ps.executeQuery()) {
                // An empty result set yields 0.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * The rollback/restore working set: block changes matching the query in
     * chronological order, filtered by current state — {@code rolledBack=false}
     * for a rollback (only un-undone changes), {@code true} for a restore.
     * Fetches up to {@code max + 1} rows so the caller can detect overflow.
     *
     * @throws QuerySyntaxException if the query's area cannot be resolved.
     */
    public List<BlockEntry> forChange(
            Connection conn, LogQuery query, Origin origin, boolean rolledBack, int max)
            throws SQLException, QuerySyntaxException {
        // Only the block table is searched; a query whose actions all belong to other categories
        // prunes to an empty list here.
        Where w = where(conn, query, origin, null, Category.BLOCK);
        if (w == null) return List.of();
        // Flag bit 1 marks a rolled-back row.
        String sql = BlockStore.SELECT + w.sql
            + (w.sql.isEmpty() ? " WHERE " : " AND ")
            + "(b.flags & 1) = " + (rolledBack ? 1 : 0)
            + " ORDER BY b.time ASC, b.id ASC LIMIT " + (max + 1);
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, w.params);
            try (ResultSet rs = ps.executeQuery()) {
                // Up to max + 1 entries are returned; a size above max tells the caller the
                // working set overflowed.
                return BlockStore.read(rs, max + 1);
            }
        }
    }

    /**
     * The container rollback working set: container rows matching the query
     * in chronological order, filtered by current state —
     * {@code rolledBack=false} for a rollback (only un-undone rows),
     * {@code true} for a restore. Same fetch-limit+1 overflow convention as
     * {@link #forChange}.
     *
     * @throws QuerySyntaxException if the query's area cannot be resolved.
     */
    public List<ContainerEntry> forContainerChange(
            Connection conn, LogQuery query, Origin origin, boolean rolledBack, int max)
            throws SQLException, QuerySyntaxException {
        Where w = where(conn, query, origin, null, Category.CONTAINER);
        if (w == null) return List.of();
        // Uses ContainerStore.SELECT_WITH_DATA rather than the plain SELECT used by lookups and
        // counts.
        String sql = ContainerStore.SELECT_WITH_DATA + w.sql
            + (w.sql.isEmpty() ? " WHERE " : " AND ")
            + "(b.flags & 1) = " + (rolledBack ? 1 : 0)
            + " ORDER BY b.time ASC, b.id ASC LIMIT " + (max + 1);
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, w.params);
            try (ResultSet rs = ps.executeQuery()) {
                return ContainerStore.read(rs, max + 1);
            }
        }
    }

    /**
     * The sign rollback/restore working set: sign edits matching the query in
     * chronological order, filtered by current state — {@code rolledBack=false}
     * for a rollback, {@code true} for a restore.
     *
     * @throws QuerySyntaxException if the query's area cannot be resolved.
     */
    public List<SignEntry> forSignChange(
            Connection conn, LogQuery query, Origin origin, boolean rolledBack, int max)
            throws SQLException, QuerySyntaxException {
        Where w = where(conn, query, origin, null, Category.SIGN);
        if (w == null) return List.of();
        // Sign rows are also limited to the SIGN_EDIT action id, on top of any action IN filter
        // that where added.
        String sql = SignStore.SELECT + w.sql
            + (w.sql.isEmpty() ? " WHERE " : " AND ")
            + "b.action = " + Action.SIGN_EDIT.id()
            + " AND (b.flags & 1) = " + (rolledBack ? 1 : 0)
            + " ORDER BY b.time ASC, b.id ASC LIMIT " + (max + 1);
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, w.params);
            try (ResultSet rs = ps.executeQuery()) {
                // Unlike the block and container sets, this one is limited to max + 1 as well, and
                // the caller applies the same overflow test.
                return SignStore.read(rs, max + 1);
            }
        }
    }

    /** A query's WHERE clause plus its positional parameters (on base table alias {@code b}). */
    private record Where(String sql, List<Object> params) {}

    /**
     * Compiles the query to a WHERE clause for one category, or null when no
     * row of that category could match, checked against the registries to
     * prune early. The base table is aliased {@code b}.
     */
    private @Nullable Where where(
            Connection conn, LogQuery query,
            Origin origin, @Nullable Cursor cursor, Category cat)
            throws SQLException, QuerySyntaxException {
        // Conditions and params grow together; each condition's parameters must be added right
        // after it, in placeholder order.
        List<String> conditions = new ArrayList<>();
        List<Object> params = new ArrayList<>();

        if (!query.actions().isEmpty()) {
            // Only actions of this category can match rows of it (an empty
            // result prunes the whole category).
            List<Integer> actionIds = new ArrayList<>();
            for (Action action : query.actions()) {
                if (action.category() == cat) actionIds.add(action.id());
            }
            // None of the query's actions belong to this category, so it is pruned; this is how a
            // cross-category lookup skips tables.
            if (actionIds.isEmpty()) return null;
            // Chat and command rows are not filtered by action.
            if (cat != Category.CHAT && cat != Category.COMMAND) {
                conditions.add("b.action IN (" + placeholders(actionIds.size()) + ")");
                params.addAll(actionIds);
            }
        }
        if (!query.users().isEmpty()) {
            String op = query.usersNegated() ? "NOT IN" : "IN";
            List<Integer> userIds = ids.findUsers(conn, query.users());
            // With no known user, a positive filter cannot match and prunes, while a negated one
            // adds no condition and excludes nobody.
            if (userIds.isEmpty()) {
                if (!query.usersNegated()) return null; // no user could match
            } else {
                conditions.add("b.user_id " + op
                    + " (" + placeholders(userIds.size()) + ")");
                params.addAll(userIds);
            }
        }
        // A material filter prunes every category except block, container, item and interact.
        if (!query.materials().isEmpty()) {
            if (cat != Category.BLOCK && cat != Category.CONTAINER
                    && cat != Category.ITEM && cat != Category.INTERACT) {
                return null; // categories with no item/block identity cannot match
            }
            List<Integer> matIds = ids.findMaterials(conn, query.materials());
            if (matIds.isEmpty()) {
                if (!query.materialsNegated()) return null; // no material could match
            } else {
                String in = placeholders(matIds.size());
                // Block rows match on either material column, so the placeholder list appears
                // twice and its ids are added twice. For ids [3, 7] that is four parameters: 3, 7,
                // 3, 7.
                String predicate = cat == Category.BLOCK
                    ? "(b.old_mat IN (" + in + ") OR b.new_mat IN (" + in + "))"
                    : "b.mat IN (" + in + ")";
                conditions.add(query.materialsNegated() ? "NOT " + predicate : predicate);
                params.addAll(matIds);
                if (cat == Category.BLOCK) params.addAll(matIds);
            }
        }
        if (!query.entities().isEmpty()) {
            // An entity filter prunes every category but entities.
            if (cat != Category.ENTITY) return null;
            List<Integer> entityIds = ids.findEntities(conn, query.entities());
            if (entityIds.isEmpty()) {
                if (!query.entitiesNegated()) return null; // no entity could match
            } else {
                conditions.add("b.entity_id " + (query.entitiesNegated() ? "NOT IN" : "IN")
                    + " (" + placeholders(entityIds.size()) + ")");
                params.addAll(entityIds);
            }
        }
        if (query.keyword() != null) {
            // KeywordSearch writes its own parameters into params while building the predicate,
            // which keeps them in step with its placeholders.
            if (!KeywordSearch.supported(cat)) return null;
            conditions.add(KeywordSearch.predicate(conn, cat, query.keyword(),
                sqliteFulltext, query.hasTime(), params));
        }
        // A bound of zero or below means that side of the time range is open.
        if (query.fromSec() > 0) {
            conditions.add("b.time >= ?");
            params.add(query.fromSec());
        }
        if (query.toSec() > 0) {
            conditions.add("b.time <= ?");
            params.add(query.toSec());
        }

        // Area: a radius centred on the given coordinates (or the origin),
        // scoped to a world (explicit, derived from the centre, or the origin's).
        Radius radius = query.radius();
        // Explicit coordinates form the centre, using the explicit world or else the origin's;
        // without them the origin itself is the centre.
        int[] at = query.at();
        Origin centre = at != null
            ? new Origin(query.world() != null ? query.world() : origin.world(), at[0], at[1], at[2])
            : origin;
        String areaWorld = query.world();
        // Cube and chunk need a position from coordinates or the origin's world; world scope needs
        // a world name; selection is always rejected; any other kind adds no world filter unless a
        // world was named.
        switch (radius.kind()) {
            case CUBE, CHUNK -> {
                if (at == null && !origin.hasWorld()) {
                    throw new QuerySyntaxException("need-position", query.canonical());
                }
                // With no named world, the area is scoped to the centre's world.
                if (areaWorld == null) areaWorld = centre.world();
            }
            case WORLD -> {
                if (areaWorld == null) areaWorld = origin.world();
                if (areaWorld == null) {
                    throw new QuerySyntaxException("need-world", query.canonical());
                }
            }
            case SELECTION -> throw new QuerySyntaxException(
                "selection-unsupported", query.canonical());
            default -> { }
        }
        if (areaWorld != null) {
            int wid = ids.findWorld(conn, areaWorld);
            // An unknown world id is negative, and no row can be in it, so the category is pruned.
            if (wid < 0) return null; // no row could be in a world never seen
            conditions.add("b.world_id = ?");
            params.add(wid);
        }
        switch (radius.kind()) {
            // Bounds are widened to long so centre plus or minus the radius cannot overflow an
            // int. Centre (100, 64, -20) with radius 5 gives x 95 to 105, z -25 to -15 and y 59 to
            // 69.
            case CUBE -> {
                int r = radius.size();
                conditions.add("b.x BETWEEN ? AND ?");
                params.add((long) centre.x() - r);
                params.add((long) centre.x() + r);
                conditions.add("b.z BETWEEN ? AND ?");
                params.add((long) centre.z() - r);
                params.add((long) centre.z() + r);
                conditions.add("b.y BETWEEN ? AND ?");
                params.add((long) centre.y() - r);
                params.add((long) centre.y() + r);
            }
            case CHUNK -> {
                // floorDiv rounds toward negative infinity, so x = -5 gives chunk start -16 and
                // bounds -16 to -1; y is not bounded for chunks.
                int minX = Math.floorDiv(centre.x(), 16) * 16;
                int minZ = Math.floorDiv(centre.z(), 16) * 16;
                conditions.add("b.x BETWEEN ? AND ?");
                params.add(minX); params.add(minX + 15);
                conditions.add("b.z BETWEEN ? AND ?");
                params.add(minZ); params.add(minZ + 15);
            }
            default -> { /* no spatial bound */ }
        }

        // Cursor conditions are added last, after all filters, so the cursor parameters follow the
        // filter parameters.
        if (cursor != null) {
            // Within the cursor's own category (or a single-category cursor) a
            // row is unseen when its time is older than the cursor's, or equal
            // and its id is smaller. For another category, the union orders
            // equal times by category descending: a higher category at the
            // cursor's time was already returned, a lower one was not.
            int catOrd = cat.ordinal();
            // The cursor came from a union page and this branch is a different category, so only
            // time and category order decide; ids from different tables are not comparable.
            if (cursor.cat() >= 0 && cursor.cat() != catOrd) {
                if (catOrd > cursor.cat()) {
                    // A higher ordinal sorts first at equal times, so rows at the cursor's time
                    // were already returned and are excluded.
                    conditions.add("b.time < ?");
                    params.add(cursor.time());
                } else {
                    // A lower ordinal sorts after the cursor's row at equal times, so rows at that
                    // time are still unseen and kept.
                    conditions.add("b.time <= ?");
                    params.add(cursor.time());
                }
            } else {
                // Standard keyset step: older time, or the same time with a smaller id. The time
                // is bound twice to fill both placeholders.
                conditions.add("(b.time < ? OR (b.time = ? AND b.id < ?))");
                params.add(cursor.time());
                params.add(cursor.time());
                params.add(cursor.id());
            }
        }

        // An empty clause is returned with no WHERE keyword; the forChange methods check for that
        // before appending their own condition.
        if (conditions.isEmpty()) return new Where("", params);
        StringJoiner joined = new StringJoiner(" AND ", " WHERE ", "");
        conditions.forEach(joined::add);
        return new Where(joined.toString(), params);
    }

    /**
     * Parameters are Long, String or Integer. Long is used for cube bounds and cursor ids, Integer
     * for ids, chunk bounds and times, and String for values supplied by KeywordSearch.
     */
    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            if (value instanceof Long l) {
                ps.setLong(i + 1, l);
            } else if (value instanceof String s) {
                ps.setString(i + 1, s);
            } else {
                ps.setInt(i + 1, (Integer) value);
            }
        }
    }

    /**
     * For n = 3 this gives "?, ?, ?". Every caller passes a list already checked to be non-empty,
     * so n is at least 1.
     */
    private static String placeholders(int n) {
        return "?" + ", ?".repeat(Math.max(0, n - 1));
    }
}
