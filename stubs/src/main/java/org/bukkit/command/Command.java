// Stand-in for the server API: a command from plugin.yml, with the plug-in's handlers.
package org.bukkit.command;

public class Command {

    private TabExecutor executor;
    private TabExecutor completer;

    public TabExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(TabExecutor executor) {
        this.executor = executor;
    }

    public TabExecutor getTabCompleter() {
        return completer;
    }

    public void setTabCompleter(TabExecutor completer) {
        this.completer = completer;
    }
}
