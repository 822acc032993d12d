// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit;

import java.util.Objects;

import io.papermc.paper.math.FinePosition;
import org.bukkit.block.Block;
import org.jspecify.annotations.Nullable;

public class Location implements Cloneable, FinePosition {
    private @Nullable World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(@Nullable World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(@Nullable World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public void setWorld(@Nullable World world) { this.world = world; }

    public boolean isWorldLoaded() {
        return world != null && standin.WorldState.world(world.getUID()) == world;
    }

    public @Nullable World getWorld() { return world; }

    public Chunk getChunk() { return getWorld().getChunkAt(this); }

    public Block getBlock() { return getWorld().getBlockAt(this); }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public void setX(double x) { this.x = x; }

    public void setY(double y) { this.y = y; }

    public void setZ(double z) { this.z = z; }

    public float getYaw() { return yaw; }

    public float getPitch() { return pitch; }

    public void setYaw(float yaw) { this.yaw = yaw; }

    public void setPitch(float pitch) { this.pitch = pitch; }

    public int getBlockX() { return locToBlock(x); }

    public int getBlockY() { return locToBlock(y); }

    public int getBlockZ() { return locToBlock(z); }

    @Override public double x() { return x; }

    @Override public double y() { return y; }

    @Override public double z() { return z; }

    public static int locToBlock(double loc) { return (int) Math.floor(loc); }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    /**
     * Adds the other location's coordinates without comparing worlds, where Bukkit throws
     * IllegalArgumentException for Locations of differing worlds, and subtract(Location) below
     * skips the same check.
     */
    public Location add(Location other) {
        return add(other.x, other.y, other.z);
    }

    public Location subtract(double dx, double dy, double dz) {
        return add(-dx, -dy, -dz);
    }

    public Location subtract(Location other) {
        return add(-other.x, -other.y, -other.z);
    }

    public Location multiply(double m) {
        x *= m;
        y *= m;
        z *= m;
        return this;
    }

    public Location set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    /**
     * Throws only when the two world references differ, so two null worlds still yield a distance,
     * whereas Bukkit also throws IllegalArgumentException when either world is null.
     */
    public double distanceSquared(Location o) {
        if (o.world != world) throw new IllegalArgumentException("Cannot measure distance between worlds");
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance(Location o) { return Math.sqrt(distanceSquared(o)); }

    public Location toBlockLocation() {
        return new Location(world, getBlockX(), getBlockY(), getBlockZ(), yaw, pitch);
    }

    public Location toCenterLocation() {
        return new Location(world, getBlockX() + 0.5, getBlockY() + 0.5, getBlockZ() + 0.5, yaw, pitch);
    }

    @Override public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof Location l && l.world == world && Double.compare(l.x, x) == 0
                && Double.compare(l.y, y) == 0 && Double.compare(l.z, z) == 0
                && Float.compare(l.yaw, yaw) == 0 && Float.compare(l.pitch, pitch) == 0;
    }

    @Override public int hashCode() {
        return Objects.hash(world == null ? null : world.getUID(), x, y, z, yaw, pitch);
    }

    @Override public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}
