// Stand-in for the server API: the block kinds that the stand-in server's worlds may hold.
package org.bukkit;

public enum Material {
    HOPPER, CHEST, BARREL, FURNACE, SPAWNER, SIGN, BEACON
}
