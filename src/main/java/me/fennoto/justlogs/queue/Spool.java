/*
 * Keeps log records on disk as segment files in one directory until a consumer acknowledges them,
 * with a byte cap on their total size. write serializes a list of records into a temp file through
 * a byte-limited stream and renames it into place as a spool-<timestamp>-<uuid>.bin segment. peek
 * lists committed segments in name order and decodes the oldest readable one into a Batch, and ack
 * deletes that file and subtracts its counts. Two atomic counters track pending records and bytes
 * so size queries never touch the disk: the startup scan seeds them, write and ack adjust them,
 * and recount rebuilds them after peek discards corrupt files. Segments found at construction are
 * remembered so their batches can be flagged as coming from a previous run.
 */
package me.fennoto.justlogs.queue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.Actor;
import me.fennoto.justlogs.model.BlockRecord;
import me.fennoto.justlogs.model.ChatRecord;
import me.fennoto.justlogs.model.CommandRecord;
import me.fennoto.justlogs.model.ContainerRecord;
import me.fennoto.justlogs.model.EntityRecord;
import me.fennoto.justlogs.model.InteractRecord;
import me.fennoto.justlogs.model.ItemRecord;
import me.fennoto.justlogs.model.LogRecord;
import me.fennoto.justlogs.model.SessionRecord;
import me.fennoto.justlogs.model.SignRecord;

import org.jspecify.annotations.Nullable;

/**
 * Durable, bounded spool of log records. Writes follow the temp-file +
 * atomic-rename protocol so a crash mid-write never leaves a partial file
 * that could be read as committed. Files left over from a previous process
 * are discovered at construction.
 */
public final class Spool {

    /** Default spool size cap (256 MiB). */
    public static final long DEFAULT_MAX_BYTES = 256L * 1024 * 1024;

    /**
     * Every segment begins with three big-endian ints: this value, VERSION, then the record count.
     * A wrong value here counts as corruption and the file is deleted. A wrong version only raises
     * a plain IOException, so the file is kept.
     */
    private static final int MAGIC = 0x4A4C5350; // "JLSP"
    private static final int VERSION = 1;

    /**
     * The first byte of each record selects its subtype in readRecord. These values are stored on
     * disk, so renumbering them makes existing segments decode as the wrong type.
     */
    private static final byte TYPE_BLOCK = 1;
    private static final byte TYPE_CONTAINER = 2;
    private static final byte TYPE_SIGN = 3;

    private static final byte TYPE_CHAT = 4;
    private static final byte TYPE_COMMAND = 5;
    private static final byte TYPE_SESSION = 6;
    private static final byte TYPE_INTERACT = 7;
    private static final byte TYPE_ITEM = 8;
    private static final byte TYPE_ENTITY = 9;

    /** A durably written segment that still awaits acknowledgement. */
    public record Batch(Path file, List<LogRecord> records, long sizeBytes, boolean fromPreviousRun) {
    }

    /**
     * Both the startup scan and peek look only at the direct children of this directory. write
     * creates it on demand.
     */
    private final Path dir;
    /**
     * Cap on the sum of committed segment sizes. pendingBytes is compared against it.
     */
    private final long maxBytes;
    private final Logger log;
    /**
     * Records and bytes in committed segments not yet acknowledged. Atomic so the getters can run
     * from other threads.
     */
    private final AtomicLong pendingRecords = new AtomicLong();
    private final AtomicLong pendingBytes = new AtomicLong();
    /** Segments recovered from a previous process. */
    private final Set<Path> previousRun = ConcurrentHashMap.newKeySet();
    /**
     * Equal to the name-based UUID of the absolute, normalized directory path plus a colon, so the
     * same directory always yields the same prefix.
     */
    private final String legacyReceiptPrefix;
    /**
     * Highest timestamp used or seen in a segment name. It keeps new names sorting after older
     * ones.
     */
    private long lastTimestamp;
    /**
     * Limits the capacity warning to one log line until a write or ack succeeds again.
     */
    private boolean fullWarned;

    public Spool(Path dir, Logger log) {
        this(dir, DEFAULT_MAX_BYTES, log);
    }

    /**
     * The fields must be set before scanExisting runs, because the scan reads dir and updates
     * lastTimestamp and the counters.
     */
    public Spool(Path dir, long maxBytes, Logger log) {
        this.dir = dir;
        this.maxBytes = maxBytes;
        this.log = log;
        // Prefix derived from the spool directory, used for receipts of
        // segments named in the legacy fixed-length format.
        this.legacyReceiptPrefix = java.util.UUID.nameUUIDFromBytes(
                dir.toAbsolutePath().normalize().toString().getBytes(StandardCharsets.UTF_8)).toString() + ":";
        // Passing true marks every segment already on disk as belonging to a previous run and
        // loads its header count into the counters.
        scanExisting(true);
    }

    /** Records pending in the spool. Constant time instead of listing the directory. */
    public long pendingCount() {
        return pendingRecords.get();
    }

    /** Bytes pending in the spool. Constant time instead of walking the directory. */
    public long pendingBytes() {
        return pendingBytes.get();
    }

    /** Whether any records are pending in the spool. */
    public boolean hasPending() {
        return pendingRecords.get() > 0;
    }

    /**
     * Acknowledgement identity for a batch. Segment names in the legacy
     * fixed-length format are prefixed with an id derived from the spool
     * directory.
     */
    public String receipt(Batch batch) {
        String name = batch.file().getFileName().toString();
        // Only a name exactly as long as the legacy pattern gets the prefix, i.e. 30 characters.
        // Current names have 60 characters (6 + 13 + 1 + 36-char UUID + 4), so they are returned
        // unchanged.
        return name.length() == "spool-0000000000000-000000.bin".length()
                ? legacyReceiptPrefix + name
                : name;
    }

    /**
     * Durably writes a batch. Returns true once the batch is durably readable
     * (committed via atomic move); returns false if the spool is full or
     * unwritable.
     */
    public boolean write(List<LogRecord> records) {
        // Each call gets a fresh segment name, so two writes never target the same file.
        return write(nextSegment(), records);
    }

    /**
     * Allocates a unique, strictly increasing segment name, even when the
     * clock has not advanced since the previous one.
     */
    String nextSegment() {
        // Example: the clock reads 1000 and lastTimestamp is 1000, so this yields 1001. The
        // 13-digit zero padding then makes name order match time order for peek.
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return String.format(Locale.ROOT, "spool-%013d-%s.bin", lastTimestamp, UUID.randomUUID());
    }

    /**
     * A successful write adds to both counters. A write that is refused or fails leaves the
     * counters untouched and no file behind.
     */
    boolean write(String segment, List<LogRecord> records) {
        // An empty list creates no file and counts as success.
        if (records.isEmpty()) return true;
        // Fast-fail when the cap is already reached.
        if (pendingBytes.get() >= maxBytes) return spoolFull();

        // The .tmp suffix keeps the file out of peek's spool-*.bin filter until the rename. A file
        // left behind by a crash is deleted by the next scan.
        Path tmp = dir.resolve(segment + ".tmp");
        try {
            Files.createDirectories(dir);
            Path bin = dir.resolve(segment);

            // Backstop: the actual bytes, refused mid-flight instead of committed blind.
            try (DataOutputStream out = new DataOutputStream(new LimitedOutput(
                    new BufferedOutputStream(Files.newOutputStream(tmp)), maxBytes - pendingBytes.get()))) {
                // The layout is MAGIC, VERSION, record count, then each record as written by
                // writeRecord. The header alone is 12 bytes.
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeInt(records.size());
                for (LogRecord r : records) {
                    writeRecord(out, r);
                }
            }
            // Read after the stream is closed, so all buffered bytes are included in the size.
            long bytes = Files.size(tmp);
            // Re-check against the current pending total before committing.
            if (bytes > maxBytes - pendingBytes.get()) return spoolFull();
            // Forced to disk before the rename, so a segment that peek can see survives a power loss.
            try (FileChannel channel = FileChannel.open(tmp, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            // Only after this rename can peek see the segment, so the counters are raised only
            // after it succeeds.
            moveAtomic(tmp, bin);
            pendingRecords.addAndGet(records.size());
            pendingBytes.addAndGet(bytes);
            fullWarned = false;
            return true;
        } catch (CapacityExceeded e) {
            return spoolFull();
        } catch (IOException e) {
            // writeUTF also fails here, with UTFDataFormatException, when a string encodes to more
            // than 65535 bytes. The batch is then rejected without touching the counters.
            log.log(Level.WARNING, "Failed to write spool batch to " + dir, e);
            return false;
        } finally {
            // After a successful rename the temp file is gone and this skips. On any refusal or
            // error the partial file is removed.
            if (Files.exists(tmp)) {
                deleteQuietly(tmp);
            }
        }
    }

    /** Internal: a write exceeded its remaining byte budget. */
    private static final class CapacityExceeded extends IOException {
        private static final long serialVersionUID = 1L;
    }

    /** Refuses writes past an absolute byte budget. */
    private static final class LimitedOutput extends FilterOutputStream {
        private long remaining;

        LimitedOutput(OutputStream out, long remaining) {
            super(out);
            this.remaining = remaining;
        }

        @Override
        public void write(int b) throws IOException {
            reserve(1);
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            reserve(len);
            out.write(b, off, len);
        }

        private void reserve(int n) throws CapacityExceeded {
            // The check happens before the write. Example: remaining 10 and a write of 12 throws
            // with nothing written, while a write of 10 leaves 0.
            if (n > remaining) throw new CapacityExceeded();
            remaining -= n;
        }
    }

    /**
     * Always returns false so callers can return its result directly.
     */
    private boolean spoolFull() {
        if (!fullWarned) {
            fullWarned = true;
            log.warning("Spool directory " + dir + " has insufficient capacity within its "
                    + maxBytes + " byte limit");
        }
        return false;
    }

    /** Oldest committed file first, so replay preserves spool order. */
    public Optional<Batch> peek() {
        // A missing directory simply means nothing has been written yet.
        if (!Files.isDirectory(dir)) return Optional.empty();
        List<Path> files;
        try (Stream<Path> s = Files.list(dir)) {
            files = s.filter(p -> {
                        String n = p.getFileName().toString();
                        return n.startsWith("spool-") && n.endsWith(".bin");
                    })
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .toList();
        } catch (IOException e) {
            log.log(Level.WARNING, "Cannot list spool directory " + dir, e);
            return Optional.empty();
        }
        // Returns the first file that decodes. Corrupt files ahead of it are deleted and skipped,
        // so one bad segment does not block the ones behind it.
        for (Path file : files) {
            try {
                long bytes = Files.size(file);
                List<LogRecord> records = readFile(file);
                // sizeBytes is the size measured here, and ack later subtracts exactly this
                // amount.
                return Optional.of(new Batch(file, records, bytes, previousRun.contains(file)));
            } catch (CorruptSegment | EOFException | UTFDataFormatException e) {
                log.log(Level.WARNING, "Discarding corrupt spool file " + file.getFileName() + ": "
                        + e.getMessage());
                deleteQuietly(file);
                previousRun.remove(file);
            } catch (IOException e) {
                log.log(Level.WARNING, "Cannot read spool file " + file.getFileName() + "; will retry", e);
                return Optional.empty();
            }
        }
        // Reached only when no file could be returned, for example when every candidate was
        // discarded. The counters are then rebuilt from disk.
        recount();
        return Optional.empty();
    }

    /** Deletes an acknowledged file. Returns false if it could not be removed. */
    public boolean ack(Batch batch) {
        try {
            // A file that is already missing still counts as acknowledged.
            Files.deleteIfExists(batch.file());
        } catch (IOException e) {
            log.log(Level.WARNING, "Cannot remove committed spool segment " + batch.file(), e);
            return false;
        }
        previousRun.remove(batch.file());
        // Clamped at zero, since a recount between peek and ack may already have dropped this
        // file's share from the counters.
        pendingRecords.updateAndGet(v -> Math.max(0, v - batch.records().size()));
        pendingBytes.updateAndGet(v -> Math.max(0, v - batch.sizeBytes()));
        fullWarned = false;
        return true;
    }

    /**
     * True while any segment found at startup is still waiting to be acknowledged.
     */
    boolean hasPreviousRun() {
        return !previousRun.isEmpty();
    }

    /**
     * Despite the name, it also deletes every .tmp file it finds, not just those at startup.
     */
    private void scanExisting(boolean startup) {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> s = Files.list(dir)) {
            List<Path> files = s.toList();
            // Forgets previous-run entries whose files no longer exist.
            previousRun.retainAll(files);
            for (Path p : files) {
                String name = p.getFileName().toString();
                if (name.endsWith(".tmp")) {
                    deleteQuietly(p); // partial write that never committed via atomic move
                    continue;
                }
                if (name.startsWith("spool-") && name.endsWith(".bin")) {
                    // Only the constructor passes true. A recount never adds new files to the
                    // previous-run set.
                    if (startup) previousRun.add(p);
                    rememberTimestamp(name);
                    try {
                        // Reads only the 12-byte header, so startup cost does not depend on how
                        // large the segments are.
                        int count = readHeaderCount(p);
                        pendingBytes.addAndGet(Files.size(p));
                        pendingRecords.addAndGet(count);
                    } catch (CorruptSegment | EOFException e) {
                        // The count is only in the header, so a torn header makes
                        // the file's worth of records unknowable.
                        log.log(Level.WARNING, "Discarding corrupt spool file " + name + ": " + e.getMessage());
                        deleteQuietly(p);
                        previousRun.remove(p);
                    } catch (IOException e) {
                        log.log(Level.WARNING, "Cannot scan spool file " + name + "; will retry", e);
                        // The file's size and real count are unknown here. One record is still
                        // counted, so hasPending stays true while the file exists.
                        pendingRecords.incrementAndGet();
                    }
                }
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Cannot scan spool directory " + dir, e);
        }
    }

    private void rememberTimestamp(String name) {
        // Needs at least the 20-character prefix "spool-" plus 13 digits plus "-". Both legacy and
        // current names keep the timestamp at this position.
        if (name.length() < "spool-0000000000000-".length()) return;
        try {
            // Parses characters 6 to 18. Example: spool-0000000001234-… gives 1234, so the next
            // segment is named at least 1235 even if the clock is behind.
            lastTimestamp = Math.max(lastTimestamp, Long.parseLong(name.substring(
                    "spool-".length(), "spool-0000000000000".length())));
        } catch (NumberFormatException ignored) {
        }
    }

    /** Re-derives the counters from disk after corrupt files were discarded. Cold path only. */
    private void recount() {
        // The counters are zeroed first so the scan rebuilds them from scratch instead of adding
        // on top of stale values.
        pendingRecords.set(0);
        pendingBytes.set(0);
        scanExisting(false);
    }

    /** Reads and validates only the header; record bodies are never materialized. */
    private static int readHeaderCount(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(file)))) {
            int magic = in.readInt();
            int version = in.readInt();
            int count = in.readInt();
            // Magic is checked before version, so a file that is not a segment counts as
            // corruption, not as an unsupported format.
            if (magic != MAGIC || count < 0) throw new CorruptSegment("invalid spool header");
            if (version != VERSION) throw new IOException("unsupported spool format " + version);
            return count;
        }
    }

    private static List<LogRecord> readFile(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(file)))) {
            int magic = in.readInt();
            int version = in.readInt();
            int count = in.readInt();
            if (magic != MAGIC || count < 0) throw new CorruptSegment("invalid spool header");
            if (version != VERSION) throw new IOException("unsupported spool format " + version);
            // Initial capacity is capped at 1024, so a huge count in a damaged header cannot force
            // a large allocation before any record is read.
            List<LogRecord> out = new ArrayList<>(Math.min(count, 1024));
            for (int i = 0; i < count; i++) {
                out.add(readRecord(in));
            }
            // The file must end exactly after the declared number of records. Leftover bytes mean
            // the header and body disagree.
            if (in.read() != -1) {
                throw new CorruptSegment("trailing data in spool file");
            }
            return out;
        }
    }

    /** A committed segment failed validation, unlike a transient I/O error. */
    private static final class CorruptSegment extends IOException {
        private static final long serialVersionUID = 1L;

        CorruptSegment(String message) {
            super(message);
        }
    }

    private static void writeRecord(DataOutputStream out, LogRecord record) throws IOException {
        // Field order must match readRecord exactly. Adding or reordering a field changes the
        // on-disk format.
        switch (record) {
            case BlockRecord b -> {
                out.writeByte(TYPE_BLOCK);
                writeCommon(out, b);
                out.writeUTF(b.oldMaterial());
                out.writeUTF(b.oldData());
                out.writeUTF(b.newMaterial());
                out.writeUTF(b.newData());
                writeBytes(out, b.oldNbt());
            }
            case ContainerRecord c -> {
                out.writeByte(TYPE_CONTAINER);
                writeCommon(out, c);
                out.writeUTF(c.holderMaterial());
                out.writeUTF(c.material());
                out.writeInt(c.amount());
                writeBytes(out, c.itemData());
            }
            case SignRecord s -> {
                out.writeByte(TYPE_SIGN);
                writeCommon(out, s);
                out.writeInt(s.side());
                out.writeUTF(s.oldText());
                out.writeUTF(s.newText());
            }


            case ChatRecord ch -> {
                out.writeByte(TYPE_CHAT);
                writeCommon(out, ch);
                out.writeUTF(ch.message());
            }
            case CommandRecord cm -> {
                out.writeByte(TYPE_COMMAND);
                writeCommon(out, cm);
                out.writeUTF(cm.message());
            }
            case SessionRecord se -> {
                out.writeByte(TYPE_SESSION);
                writeCommon(out, se);
                writeNullable(out, se.ipHash());
                writeNullable(out, se.ip());
            }
            case InteractRecord in -> {
                out.writeByte(TYPE_INTERACT);
                writeCommon(out, in);
                out.writeUTF(in.material());
            }
            case ItemRecord it -> {
                out.writeByte(TYPE_ITEM);
                writeCommon(out, it);
                out.writeUTF(it.material());
                out.writeInt(it.amount());
                writeBytes(out, it.itemData());
            }
            case EntityRecord en -> {
                out.writeByte(TYPE_ENTITY);
                writeCommon(out, en);
                out.writeUTF(en.entityType());
                writeActor(out, en.victim());
                out.writeInt(en.cause());
                writeNullable(out, en.name());
                writeNullable(out, en.detail());
            }
        }
    }

    /**
     * Common fields shared by every subtype, written right after the type byte in this fixed
     * order.
     */
    private static void writeCommon(DataOutputStream out, LogRecord r) throws IOException {
        out.writeInt(r.time());
        out.writeUTF(r.actor().ident());
        out.writeUTF(r.actor().name());
        out.writeBoolean(r.actor().player());
        out.writeInt(r.action().id());
        out.writeUTF(r.world());
        out.writeInt(r.x());
        out.writeInt(r.y());
        out.writeInt(r.z());
    }

    /**
     * Java evaluates constructor arguments left to right, so the chained reads below consume the
     * stream in the same order writeRecord produced it.
     */
    private static LogRecord readRecord(DataInputStream in) throws IOException {
        byte type = in.readByte();
        int time = in.readInt();
        Actor actor = new Actor(in.readUTF(), in.readUTF(), in.readBoolean());
        int actionId = in.readInt();
        // An unknown id raises a plain IOException, which peek treats as a retryable read error
        // rather than corruption.
        Action action = Action.byId(actionId)
                .orElseThrow(() -> new IOException("unknown action id " + actionId));
        String world = in.readUTF();
        int x = in.readInt();
        int y = in.readInt();
        int z = in.readInt();
        return switch (type) {
            case TYPE_BLOCK -> new BlockRecord(time, actor, action, world, x, y, z,
                    in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), readBytes(in));
            case TYPE_CONTAINER -> new ContainerRecord(time, actor, action, world, x, y, z,
                    in.readUTF(), in.readUTF(), in.readInt(), readBytes(in));
            case TYPE_SIGN -> new SignRecord(time, actor, action, world, x, y, z,
                    in.readInt(), in.readUTF(), in.readUTF());


            // Chat and command records are built without the action read above.
            case TYPE_CHAT -> new ChatRecord(time, actor, world, x, y, z, in.readUTF());
            case TYPE_COMMAND -> new CommandRecord(time, actor, world, x, y, z, in.readUTF());
            case TYPE_SESSION -> new SessionRecord(time, actor, action, world, x, y, z,
                    readNullable(in), readNullable(in));
            case TYPE_INTERACT -> new InteractRecord(time, actor, action, world, x, y, z,
                    in.readUTF());
            case TYPE_ITEM -> new ItemRecord(time, actor, action, world, x, y, z,
                    in.readUTF(), in.readInt(), readBytes(in));
            case TYPE_ENTITY -> new EntityRecord(time, actor, action, world, x, y, z,
                    in.readUTF(), readActor(in), in.readInt(), readNullable(in), readNullable(in));
            // An unrecognized type byte is corruption, so peek discards the segment.
            default -> throw new CorruptSegment("unknown record type " + type);
        };
    }

    /**
     * A presence flag comes before the string, so null and an empty string stay distinct on disk.
     */
    private static void writeNullable(DataOutputStream out, @Nullable String s) throws IOException {
        if (s == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeUTF(s);
        }
    }

    private static @Nullable String readNullable(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * Same layout as the actor fields in writeCommon, with a leading presence flag.
     */
    private static void writeActor(DataOutputStream out, @Nullable Actor a) throws IOException {
        if (a == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeUTF(a.ident());
            out.writeUTF(a.name());
            out.writeBoolean(a.player());
        }
    }

    private static @Nullable Actor readActor(DataInputStream in) throws IOException {
        if (!in.readBoolean()) return null;
        return new Actor(in.readUTF(), in.readUTF(), in.readBoolean());
    }

    /**
     * Length -1 marks null, while 0 is a real empty array, so the two round-trip differently.
     */
    private static void writeBytes(DataOutputStream out, byte @Nullable [] data) throws IOException {
        if (data == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(data.length);
            out.write(data);
        }
    }

    private static byte @Nullable [] readBytes(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) return null;
        // Example: a length of 100 with only 40 bytes left in the file gives a 40-byte array, and
        // the check below turns that into an EOFException.
        byte[] data = in.readNBytes(len); // returns fewer bytes at EOF; never over-allocates
        if (data.length != len) {
            // EOFException is one of the exceptions peek treats as corruption, so a truncated
            // attachment gets the segment discarded.
            throw new EOFException("truncated spool attachment");
        }
        return data;
    }

    private static void moveAtomic(Path src, Path dst) throws IOException {
        try {
            // Readers see either no segment or the whole file.
            Files.move(src, dst, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // The fallback is used only when the file system rejects atomic moves. The segment is
            // then renamed without that guarantee.
            Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Failures are swallowed. The callers ignore the result, so a file that cannot be deleted is
     * simply seen again on the next scan or peek.
     */
    private static boolean deleteQuietly(Path file) {
        try {
            return Files.deleteIfExists(file);
        } catch (IOException ignored) {
            return false;
        }
    }
}
