/*
 * Serializes a sign's full text state to bytes and writes it back onto a sign; every non-sign
 * block is handed to Containers instead. The payload is written and read in one fixed order: the
 * marker int, the waxed flag, then for each Side in enum order the dye color name, the glow flag
 * and four JSON lines. Any change to that order must be made in both capture and restore.
 */
package me.fennoto.justlogs.rollback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import me.fennoto.justlogs.listener.Containers;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.DyeColor;
import org.bukkit.Keyed;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.jspecify.annotations.Nullable;

/**
 * Sign capture and restore; other blocks go to {@link Containers}. A sign's
 * words are not {@link org.bukkit.block.data.BlockData}, so they are stored
 * separately.
 *
 * <p>Each line is serialized as GSON (JSON) so styling survives: 4 lines per
 * side, dye color, glow, and the waxed flag.
 *
 * <p>The payload starts with a version marker; a reader that meets an unknown
 * marker skips the restore rather than misparse.
 */
public final class BlockSnapshots {

    /** Format marker ("JLS", version 1). */
    private static final int SIGN_V1 = 1246515969;

    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();

    private BlockSnapshots() {}

    /**
     * The pre-state to store: the sign's words for a sign ({@code null} when
     * signs are not to be captured), or the container contents otherwise.
     */
    public static byte @Nullable [] capture(Block block, boolean signs) {
        if (!Tag.ALL_SIGNS.isTagged(block.getType())) {
            return Containers.snapshot(block);
        }
        // Returns null when sign capture is off or when the block's state is not a Sign despite
        // the tag.
        if (!signs || !(block.getState(false) instanceof Sign sign)) {
            return null;
        }
        var bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(SIGN_V1);
            out.writeBoolean(sign.isWaxed());
            for (Side side : Side.values()) {
                SignSide state = sign.getSide(side);
                out.writeUTF(state.getColor().name());
                out.writeBoolean(state.isGlowingText());
                for (int i = 0; i < 4; i++) {
                    // writeUTF throws for a line over 65535 encoded bytes, and that IOException
                    // makes the whole capture return null.
                    out.writeUTF(JSON.serialize(state.line(i)));
                }
            }
        } catch (IOException e) {
            return null;
        }
        return bytes.toByteArray();
    }

    /** Restores a snapshot onto {@code block}; a sign payload that is not intact is ignored. */
    static void restore(Block block, byte[] snapshot) {
        if (!Tag.ALL_SIGNS.isTagged(block.getType())) {
            Containers.restore(block, snapshot);
            return;
        }
        // getState returns a copy, and the edits below stay on it until update. A payload that
        // fails mid-read therefore leaves the live sign unchanged.
        if (!(block.getState() instanceof Sign sign)) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(snapshot))) {
            // A truncated payload ends in an EOFException, which is caught below like any other
            // IOException.
            if (in.readInt() != SIGN_V1) {
                return;
            }
            sign.setWaxed(in.readBoolean());
            for (Side side : Side.values()) {
                SignSide state = sign.getSide(side);
                state.setColor(DyeColor.valueOf(in.readUTF()));
                state.setGlowingText(in.readBoolean());
                for (int i = 0; i < 4; i++) {
                    state.line(i, JSON.deserialize(in.readUTF()));
                }
            }
            // update(false, false) neither forces the write nor applies physics, which matches how
            // BlockApplier placed the block.
            sign.update(false, false);
        } catch (IOException | IllegalArgumentException ignored) {
            // A malformed payload or unknown dye color: skip the restore.
        }
    }
}
