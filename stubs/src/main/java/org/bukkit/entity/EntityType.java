// Stand-in for the server API: the entity kinds that the stand-in server's worlds may hold.
package org.bukkit.entity;

public enum EntityType {
    ZOMBIE(true), SKELETON(true), CREEPER(true), VILLAGER(true), COW(true), PIG(true), SHEEP(true), CHICKEN(true),
    ARMOR_STAND(true), PLAYER(true), ITEM(false), MINECART(false), ITEM_FRAME(false), EXPERIENCE_ORB(false);

    private final boolean alive;

    EntityType(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }
}
