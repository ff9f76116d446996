// Stand-in for the server API: a player of the stand-in server, whose messages, teleports and game
// mode changes the server prints.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends LivingEntity implements CommandSender {

    private final String name;
    private final boolean op;
    private Location location;
    private GameMode mode;

    public Player(String name, Location location, GameMode mode, boolean op) {
        super(EntityType.PLAYER);
        this.name = name;
        this.location = location;
        this.mode = mode;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Operators hold every permission, other players none.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().send(this, message);
    }

    /**
     * Returns the player's own Location object, where Bukkit hands out a new copy each call, so
     * setting pitch on the result moves the player here.
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Always succeeds here; Bukkit's teleport can return false, as when an event cancels it.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        logState();
        return true;
    }

    public GameMode getGameMode() {
        return mode;
    }

    public void setGameMode(GameMode mode) {
        this.mode = mode;
        logState();
    }

    private void logState() {
        Bukkit.getServer().print(String.format(Locale.ROOT, "%s is in %s at %.1f %.1f %.1f pitch %.1f mode %s", name,
                location.getWorld().getName(), location.getX(), location.getY(), location.getZ(), location.getPitch(), mode));
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {

        /**
         * Prints the component's text followed by the command that each click in it runs.
         */
        public void sendMessage(BaseComponent component) {
            Bukkit.getServer().send(Player.this, component.toLegacyText() + clicks(component));
        }

        private String clicks(BaseComponent component) {
            String out = component.getClickEvent() == null ? "" : " [click: " + component.getClickEvent().getValue() + "]";
            if (component.getExtra() != null) {
                for (BaseComponent extra : component.getExtra()) {
                    out += clicks(extra);
                }
            }
            return out;
        }
    }
}
