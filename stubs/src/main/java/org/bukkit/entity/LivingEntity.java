// Stand-in for the server API.
package org.bukkit.entity;

public class LivingEntity extends Entity {

    public LivingEntity(EntityType type) {
        super(type);
    }
}
