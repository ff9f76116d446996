// Stand-in for the server API: what the scheduler is told a task belongs to.
package org.bukkit.plugin;

public interface Plugin {
}
