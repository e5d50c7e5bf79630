// Stand-in for the Paper server's console: loads plug-in jars, then reads one action a line from standard input
// and prints what players see. Not a Minecraft server: see the README.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Console {
    private static final String USAGE = """
            join NAME | quit NAME | op NAME | give NAME MATERIAL COUNT
            cmd NAME COMMAND [ARGS] | console COMMAND [ARGS] | chat NAME TEXT
            click NAME SLOT [left|right|shift_left|shift_right] | view NAME | inv NAME | papi NAME TEXT | stop""";

    private final Server server;
    private final PrintStream out;

    public Console(Server server, PrintStream out) {
        this.server = server;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server(new File("."), System.out);
        for (String jar : args) server.loadJar(new File(jar));
        server.enable();
        Console console = new Console(server, System.out);
        System.out.println("Stand-in server ready. Actions:\n" + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && console.run(line)) {
            // one action a line
        }
        server.stop();
    }

    /** Handles one line on the main thread, then lets a tick pass; false once the line is {@code stop}. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+", 3);
        String rest = words.length > 2 ? words[2] : "";
        try {
            // Each line is an action word from the usage text, while Paper's console reads every
            // line as a command.
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "", "#" -> { }
                case "stop" -> { return false; }
                case "join" -> server.join(words[1]);
                case "quit" -> server.quit(words[1]);
                case "op" -> server.setOp(words[1]);
                case "console" -> server.dispatch(server.console(), words[1] + " " + rest);
                case "cmd" -> server.dispatch(player(words[1]), rest);
                case "chat" -> server.chat(player(words[1]), rest);
                case "give" -> give(player(words[1]), rest.split("\\s+"));
                case "click" -> {
                    String[] args = rest.split("\\s+");
                    ClickType click = args.length > 1 ? ClickType.valueOf(args[1].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
                    server.click(player(words[1]), Integer.parseInt(args[0]), click);
                }
                case "view" -> view(player(words[1]));
                case "inv" -> print(player(words[1]).getInventory());
                case "papi" -> out.println("[" + words[1] + "] " + PlaceholderAPI.setPlaceholders(player(words[1]), rest));
                default -> out.println("Unknown action. Actions:\n" + USAGE);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
            out.println("Cannot do '" + line.trim() + "': " + ex.getMessage() + ". Actions:\n" + USAGE);
        }
        // Every line that does not stop the loop lets one tick pass, even a blank or failed one,
        // so scheduled tasks advance only as input arrives, unlike Paper, whose server ticks on
        // its own about twenty times a second.
        server.tick();
        return true;
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private void give(Player player, String[] args) {
        Material material = Material.matchMaterial(args[0]);
        if (material == null || material.isAir()) throw new IllegalArgumentException("no material " + args[0]);
        int left = player.getInventory().addItem(new ItemStack(material, Integer.parseInt(args[1])))
                .values().stream().mapToInt(ItemStack::getAmount).sum();
        if (left > 0) out.println("[" + player.getName() + "] " + left + " did not fit");
    }

    private void view(Player player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        if (top == player.getInventory()) out.println("[" + player.getName() + "] no menu open");
        else print(top);
    }

    /** The title, then each filled slot: name, amount and lore. Filler panes, whose name is blank, are left out. */
    private void print(Inventory inventory) {
        out.println("== " + Server.plain(inventory.title()) + " ==");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack == null) continue;
            ItemMeta meta = stack.getItemMeta();
            String name = meta.hasDisplayName() ? Server.plain(meta.displayName())
                    : stack.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
            if (name.isBlank()) continue;
            List<String> parts = new ArrayList<>(List.of(slot + ": " + name + " x" + stack.getAmount()));
            if (meta.hasLore()) meta.lore().stream().map(Server::plain).filter(s -> !s.isBlank()).forEach(parts::add);
            out.println(String.join(" | ", parts));
        }
    }
}
