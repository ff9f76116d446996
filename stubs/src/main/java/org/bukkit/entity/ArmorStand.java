// Stand-in for the server API.
package org.bukkit.entity;

public class ArmorStand extends LivingEntity {

    public ArmorStand() {
        super(EntityType.ARMOR_STAND);
    }
}
