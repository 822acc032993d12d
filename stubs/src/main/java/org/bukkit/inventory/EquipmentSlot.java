// Stand-in for the Paper/Bukkit type of the same name, written from the plugin's calls; not copied or recalled from Paper's source.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY;

    public boolean isHand() { return this == HAND || this == OFF_HAND; }

    public boolean isArmor() { return this == FEET || this == LEGS || this == CHEST || this == HEAD || this == BODY; }

    public EquipmentSlot getOppositeHand() {
        if (!isHand()) throw new IllegalArgumentException("Unable to determine an opposite hand for " + this);
        return this == HAND ? OFF_HAND : HAND;
    }
}
