// Stand-in for the server API: a block entity of the stand-in server.
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {

    private final Material type;

    public BlockState(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }
}
