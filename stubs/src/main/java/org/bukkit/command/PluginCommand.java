// Stand-in for the Bukkit server API (not the real server): a command of plugin.yml and its executor.
package org.bukkit.command;

public class PluginCommand extends Command {

    private CommandExecutor executor;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /**
     * The executor's result and the command permission are ignored; Bukkit shows the usage on
     * false.
     */
    public void execute(CommandSender sender, String[] args) {
        executor.onCommand(sender, this, getName(), args);
    }
}
