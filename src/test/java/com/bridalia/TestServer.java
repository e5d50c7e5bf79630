/*
 * Wraps the test server and its console so that a test can send lines such as join, cmd, click,
 * chat, view and give, and read back what they printed. The server and the console write through
 * one PrintStream into one buffer. run clears that buffer first, so each call returns only its own
 * output. The constructor writes the plug-in's config before enabling the server, and close stops
 * the server.
 */
package com.bridalia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import standin.Console;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The stand-in server with Emporium loaded from the class path, driven by console lines. */
final class TestServer implements AutoCloseable {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Server server;
    private final Console console;

    TestServer(File root) throws IOException {
        // Autoflush makes each line reach the buffer before run reads it.
        PrintStream out = new PrintStream(output, true, StandardCharsets.UTF_8);
        server = new Server(root, out);
        server.loadClasspath(TestServer.class.getClassLoader());
        // The plug-in is already registered after loadClasspath, so its config can be written
        // before it is enabled.
        Emporium plugin = plugin();
        plugin.saveDefaultConfig();
        // The test clicks once a tick, faster than a person.
        plugin.getConfig().set("shops.click-cooldown-ms", 0);
        ((YamlConfiguration) plugin.getConfig()).save(new File(plugin.getDataFolder(), "config.yml"));
        // Enabling comes after the config save, so the plug-in starts with the zero cooldown.
        server.enable();
        // The console writes to the same stream, so its echoes and replies land in the same
        // buffer.
        console = new Console(server, out);
    }

    /** Runs console lines, one a tick, and returns what they printed. */
    String run(String... lines) {
        output.reset();
        for (String line : lines) console.run(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    static void assertHas(String output, String... expected) {
        // The message is built only on failure and shows the whole output, to make the missing
        // text easy to find.
        for (String text : expected) assertTrue(output.contains(text), () -> "no '" + text + "' in:\n" + output);
    }

    Emporium plugin() {
        return (Emporium) server.getPluginManager().getPlugin("Emporium");
    }

    Player player(String name) {
        return server.getPlayer(name);
    }

    BigDecimal balance(String name) {
        // The player must have joined, since the balance is looked up by the online player's UUID.
        return plugin().economy().getBalance(player(name).getUniqueId());
    }

    int count(String name, Material material) {
        // Sums stack amounts over the storage slots only, skipping empty slots, so 10 oak logs in
        // any layout count as 10.
        return Arrays.stream(player(name).getInventory().getStorageContents()).filter(Objects::nonNull)
                .filter(stack -> stack.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    @Override
    public void close() {
        server.stop();
    }
}
