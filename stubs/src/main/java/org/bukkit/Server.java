// Stand-in for the game server, which cannot be had here. It does the server's part for the
// plug-ins it is given and no more: one world named "world", the WorldGuard and WorldEdit
// stand-ins, and a console that reads lines from standard input (see the README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A class with its own console here; in Bukkit, Server is an interface that the server software
 * implements.
 */
public class Server {

    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // Each new Server replaces the one Bukkit hands calls to, so a test can start a second
        // server; Bukkit.setServer refuses a second server.
        Bukkit.setServer(this);
    }

    /** java -jar server.jar [plugin.jar …], run in the server's folder. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(System.getProperty("user.dir")), System.out);
        server.start(Arrays.stream(args).map(File::new).toList());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.run(line)) {
            // each line is done in run
        }
        server.stop();
    }

    /** Creates "world" with its regions, enables WorldGuard and WorldEdit, then each plug-in jar in order. */
    public void start(List<File> pluginFiles) throws Exception {
        World world = new World("world");
        worlds.put(world.getName(), world);
        File regionsFile = new File(folder, "plugins/WorldGuard/worlds/" + world.getName() + "/regions.yml");
        ConfigurationSection regions = YamlConfiguration.loadConfiguration(regionsFile).getConfigurationSection("regions");
        RegionManager manager = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
        for (String id : regions == null ? List.<String>of() : regions.getKeys(false)) {
            manager.addRegion(new ProtectedRegion(id, corner(regions, id + ".min"), corner(regions, id + ".max")));
        }
        addPlugin("WorldGuard");
        addPlugin("WorldEdit");
        for (File file : pluginFiles) {
            pluginManager.enablePlugin(pluginManager.loadPlugin(file));
        }
    }

    private static BlockVector3 corner(ConfigurationSection regions, String path) {
        return BlockVector3.at(Double.parseDouble(regions.getString(path + ".x")),
                Double.parseDouble(regions.getString(path + ".y")), Double.parseDouble(regions.getString(path + ".z")));
    }

    /** Registers and enables a plug-in of that name that does nothing, as the WorldGuard and WorldEdit stand-ins. */
    public void addPlugin(String name) {
        JavaPlugin plugin = new JavaPlugin() {
        };
        // Only a name is given; Bukkit's PluginDescriptionFile refuses a description without main
        // and version.
        pluginManager.addPlugin(plugin, new PluginDescriptionFile(new StringReader("name: " + name)), null);
        pluginManager.enablePlugin(plugin);
    }

    public void stop() {
        pluginManager.disablePlugins();
    }

    /** Carries out one console line; false once the line is stop. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> {
                    return false;
                }
                case "join" -> {
                    players.put(words[1], new Player(this, words[1], Arrays.asList(words).subList(2, words.length)));
                    print(words[1] + " joined the game");
                }
                case "as" -> dispatch(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
                case "tab" -> {
                    // split again, keeping an empty last word when the line ends in a space
                    String[] parts = line.stripLeading().split(" ", -1);
                    CommandSender sender = parts[1].equals("console") ? console : player(parts[1]);
                    PluginCommand command = command(parts[2]);
                    String[] args = parts.length > 3 ? Arrays.copyOfRange(parts, 3, parts.length) : new String[]{""};
                    print(String.valueOf(command.tabComplete(sender, parts[2], args)));
                }
                case "place", "break" -> {
                    Player player = player(words[1]);
                    Block block = worlds.get("world").getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
                    boolean place = words[0].equals("place");
                    Material material = place ? material(words[5]) : Material.AIR;
                    BlockEvent event = place ? new BlockPlaceEvent(block, player) : new BlockBreakEvent(block, player);
                    pluginManager.callEvent(event);
                    if (!event.isCancelled()) {
                        block.setType(material, true);
                    }
                    print(words[0] + (event.isCancelled() ? " cancelled" : " done") + " at " + words[2] + " " + words[3] + " " + words[4]);
                }
                case "look" -> print(worlds.get("world").getBlockAt(Integer.parseInt(words[1]),
                        Integer.parseInt(words[2]), Integer.parseInt(words[3])).getType().toString());
                default -> dispatch(console, words);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            print(e instanceof IndexOutOfBoundsException ? "Too few words: " + line : e.getMessage());
        }
        return true;
    }

    private void dispatch(CommandSender sender, String[] words) {
        command(words[0]).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(String name) {
        PluginCommand command = pluginManager.getCommand(name.toLowerCase());
        if (command == null) {
            throw new IllegalArgumentException("Unknown command: " + name);
        }
        return command;
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("Unknown player: " + name);
        }
        return player;
    }

    private static Material material(String name) {
        try {
            return Material.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown material: " + name);
        }
    }

    /** Prints a line to the console without its colour codes. */
    public void print(String line) {
        out.println(line.replaceAll("\u00a7[0-9a-fk-orA-FK-OR]", ""));
    }

    public int broadcastMessage(String message) {
        // Sends to every joined player and the console; Bukkit sends only to holders of
        // bukkit.broadcast.user.
        players.values().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return players.size();
    }

    public File getFolder() {
        return folder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }
}
