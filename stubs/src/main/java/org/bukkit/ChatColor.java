// Stand-in for the server API: hands colour codes on to the real bungeecord-chat ChatColor.
package org.bukkit;

public enum ChatColor {
    GRAY(net.md_5.bungee.api.ChatColor.GRAY),
    WHITE(net.md_5.bungee.api.ChatColor.WHITE);

    private final net.md_5.bungee.api.ChatColor color;

    ChatColor(net.md_5.bungee.api.ChatColor color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return color.toString();
    }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return net.md_5.bungee.api.ChatColor.translateAlternateColorCodes(altColorChar, text);
    }

    public static String stripColor(String text) {
        return net.md_5.bungee.api.ChatColor.stripColor(text);
    }
}
