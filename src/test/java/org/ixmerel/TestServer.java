package org.ixmerel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginManager;

/**
 * The stand-in server in a test's folder, with four WorldGuard regions in "world" (tower lies inside
 * arena), loading the plug-in from target/classes as it loads a jar.
 */
class TestServer {

    static final String REGIONS = """
            regions:
              arena: {min: {x: 0, y: 0, z: 0}, max: {x: 9, y: 99, z: 9}}
              tower: {min: {x: 5, y: 0, z: 0}, max: {x: 9, y: 99, z: 9}}
              spawn: {min: {x: 20, y: 0, z: 0}, max: {x: 29, y: 99, z: 9}}
              vault: {min: {x: 40, y: 0, z: 0}, max: {x: 49, y: 99, z: 9}}
            """;

    final File folder;
    final Server server;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /** config, when not null, is written as plugins/APPDemo/config.yml before the start. */
    TestServer(File folder, String config) throws IOException {
        this.folder = folder;
        write("plugins/WorldGuard/worlds/world/regions.yml", REGIONS);
        if (config != null) {
            write("plugins/APPDemo/config.yml", config);
        }
        server = new Server(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    static TestServer started(File folder, String config) throws Exception {
        return new TestServer(folder, config).start(server -> { });
    }

    /** Starts the server, lets beforePlugin act on it, then loads and enables the plug-in. */
    TestServer start(Consumer<Server> beforePlugin) throws Exception {
        server.start(List.of());
        beforePlugin.accept(server);
        PluginManager pluginManager = server.getPluginManager();
        pluginManager.enablePlugin(pluginManager.loadPlugin(new File("target/classes")));
        return this;
    }

    /** Runs console lines and returns all that was printed since the last call. */
    String run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
        String printed = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return printed;
    }

    Path path(String pathInPluginFolder) {
        return new File(folder, "plugins/APPDemo/" + pathInPluginFolder).toPath();
    }

    YamlConfiguration yaml(String pathInPluginFolder) {
        return YamlConfiguration.loadConfiguration(path(pathInPluginFolder).toFile());
    }

    void write(String path, String text) throws IOException {
        Path file = new File(folder, path).toPath();
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
