// Stand-in for the server API: an entity of the stand-in server.
package org.bukkit.entity;

public class Entity {

    private final EntityType type;

    public Entity(EntityType type) {
        this.type = type;
    }

    public EntityType getType() {
        return type;
    }
}
