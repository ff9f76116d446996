// Stand-in for the server API.
package org.bukkit.block;

import org.bukkit.Material;

public class Hopper extends BlockState {

    public Hopper() {
        super(Material.HOPPER);
    }
}
