// Stand-in for Bukkit's CommandExecutor.
package org.bukkit.command;

public interface CommandExecutor {

    /** False asks the server to show the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
