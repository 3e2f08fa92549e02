// Stand-in for the Minecraft server that loads the plug-in: a console that does the host's part and no more.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class ServerConsole {

    private static final String HELP = "Lines: join, give, <sender> /<command>, tab, papi, stop (see README.md)";

    private final PrintStream out;
    private final Map<String, Object> permissionDefaults = new HashMap<>();
    private final Map<String, Sender> senders = new HashMap<>();

    private ServerConsole(final PrintStream out) {
        this.out = out;
        senders.put("console", new Sender("console", false));
    }

    /** The plugins folder is "plugins" unless the first argument names another. */
    public static void main(final String[] args) throws Exception {
        run(new File(args.length > 0 ? args[0] : "plugins"),
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    @SuppressWarnings("unchecked")
    public static void run(final File pluginsFolder, final BufferedReader in, final PrintStream out) throws Exception {
        final Map<String, Object> description;
        try (InputStream yml = ServerConsole.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(yml);
        }
        final ServerConsole server = new ServerConsole(out);
        ((Map<String, Map<String, Object>>) description.get("permissions"))
                .forEach((name, node) -> server.permissionDefaults.put(name, node.get("default")));

        final String name = (String) description.get("name");
        final JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(pluginsFolder, name), ((Map<String, Object>) description.get("commands")).keySet());
        // PlaceholderAPI is installed beside the plug-in.
        final Map<String, Plugin> plugins = Map.of(name, plugin, "PlaceholderAPI", new Plugin() { });
        Bukkit.setPluginManager(plugins::get);

        plugin.onEnable();
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            try {
                server.handle(plugin, line);
            } catch (final ArrayIndexOutOfBoundsException ex) {
                out.println(HELP);
            } catch (final IllegalArgumentException ex) {
                out.println(ex.getMessage());
            }
        }
        plugin.onDisable();
    }

    private void handle(final JavaPlugin plugin, final String line) {
        // A trailing space is an empty last argument only for completion, as a client sends it.
        final String[] words = line.split(" ", line.startsWith("tab ") ? -1 : 0);
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> senders.put(words[1], new OnlinePlayer(words[1], words.length > 2 && words[2].equals("op")));
            case "give" -> {
                final Material material = Material.matchMaterial(words[2]);
                final PlayerInventory inventory = player(words[1]).getInventory();
                final int slot = Arrays.asList(inventory.getContents()).indexOf(null);
                if (material == null || slot < 0) {
                    out.println("No such material, or no room: " + line);
                } else {
                    inventory.setItem(slot, new ItemStack(material, Integer.parseInt(words[3])));
                }
            }
            case "papi" -> out.println(PlaceholderAPI.setPlaceholders(player(words[1]),
                    line.substring(words[0].length() + words[1].length() + 2)));
            case "tab" -> {
                final PluginCommand command = command(plugin, words[2]);
                final List<String> completions = command == null || command.getTabCompleter() == null
                        || !senders.containsKey(words[1]) ? List.of()
                        : command.getTabCompleter().onTabComplete(senders.get(words[1]), command,
                                words[2].substring(1), Arrays.copyOfRange(words, 3, words.length));
                out.println(String.join(" ", completions));
            }
            default -> {
                final PluginCommand command = command(plugin, words[1]);
                if (command == null || command.getExecutor() == null || !senders.containsKey(words[0])) {
                    out.println("Unknown sender or command: " + line);
                } else {
                    command.getExecutor().onCommand(senders.get(words[0]), command, words[1].substring(1),
                            Arrays.copyOfRange(words, 2, words.length));
                }
            }
        }
    }

    private Player player(final String name) {
        if (senders.get(name) instanceof Player player) {
            return player;
        }
        throw new IllegalArgumentException("No such player: " + name);
    }

    private static PluginCommand command(final JavaPlugin plugin, final String typed) {
        return typed.startsWith("/") ? plugin.getCommand(typed.substring(1).toLowerCase(Locale.ROOT)) : null;
    }

    /** The console has every permission; a player those that plugin.yml grants by default. */
    private class Sender implements CommandSender {

        protected final String name;
        private final boolean op;

        Sender(final String name, final boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public void sendMessage(final String message) {
            out.println("[" + name + "] " + message);
        }

        @Override
        public boolean hasPermission(final String permission) {
            // Any sender that is not a Player, here only the console, gets every permission,
            // including one that plugin.yml defaults to false. In Bukkit the console counts as an
            // op, so a permission whose default is false is denied to it as well.
            if (!(this instanceof Player)) {
                return true;
            }
            // A permission that plugin.yml does not declare is for ops only.
            return switch (String.valueOf(permissionDefaults.getOrDefault(permission, "op")).toLowerCase(Locale.ROOT)) {
                case "true" -> true;
                case "false" -> false;
                case "not op" -> !op;
                default -> op;
            };
        }
    }

    private final class OnlinePlayer extends Sender implements Player {

        /**
         * Only the 36 main slots. Bukkit's PlayerInventory.getContents also returns the armour and
         * off-hand slots, so here give can fill only these 36, and the contents never hold armour.
         */
        private final ItemStack[] contents = new ItemStack[36];

        OnlinePlayer(final String name, final boolean op) {
            super(name, op);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public PlayerInventory getInventory() {
            return new PlayerInventory() {
                @Override
                public ItemStack[] getContents() {
                    return contents.clone();
                }

                @Override
                public void setItem(final int index, final ItemStack item) {
                    contents[index] = item;
                }
            };
        }
    }
}
