// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.block.sign;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.DyeColor;

public interface SignSide {
    List<Component> lines();

    Component line(int index) throws IndexOutOfBoundsException;

    void line(int index, Component line) throws IndexOutOfBoundsException;

    DyeColor getColor();

    void setColor(DyeColor color);

    boolean isGlowingText();

    void setGlowingText(boolean glowing);
}
