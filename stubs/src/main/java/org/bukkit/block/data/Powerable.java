// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.block.data;

public interface Powerable extends BlockData {
    boolean isPowered();

    void setPowered(boolean powered);
}
