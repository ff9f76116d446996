// Stand-in for the server API: a dropped item.
package org.bukkit.entity;

public class Item extends Entity {

    public Item() {
        super(EntityType.ITEM);
    }
}
