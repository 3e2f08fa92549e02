/*
 * Runs a drive in which players hand in every stack of one configured item with /submit. Running
 * totals are kept in data.yml under players.<name>. The /itemsubmit subcommands open or close
 * submissions, change the item, reload, and clear one total or all of them. The open flag exists
 * only in memory. After any change to totals, the item or the state, refreshPlaceholderCache
 * rebuilds a sorted leaderboard, a lower-cased rank map and the server total from dataConfig, and
 * the placeholder getters rebuild it again before each read.
 */
package net.ralrerio.itemsubmit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;

public final class ItemSubmitPlugin extends JavaPlugin implements TabExecutor {

    /**
     * Location of data.yml inside the plugin data folder; set by loadDataFile.
     */
    private File dataFile;
    /**
     * In-memory copy of data.yml. All reads and writes of totals go through it, and saveDataFile
     * writes it back whole. It is null until loadDataFile runs.
     */
    private FileConfiguration dataConfig;
    private Material submitMaterial = Material.GRASS_BLOCK;
    /**
     * Nothing saves this flag, so submissions start closed after every enable.
     */
    private boolean submissionsOpen = false;

    /**
     * Leaderboard in rank order, holding only positive totals; cleared and refilled in place by
     * refreshPlaceholderCache.
     */
    private final List<SubmissionRecord> cachedTop = new ArrayList<>();
    /**
     * Maps a lower-cased player name to its 1-based rank, matching the positions in cachedTop.
     */
    private final Map<String, Integer> cachedRanks = new HashMap<>();
    private int cachedServerTotal = 0;

    private ItemSubmitPlaceholderExpansion placeholderExpansion;

    /**
     * One leaderboard row: the player key as stored in data.yml and its positive total.
     */
    public record SubmissionRecord(String name, int amount) {
    }

    @Override
    public void onEnable() {
        // Default config.yml is written first so reloadPluginState reads real values. Commands and
        // placeholders are hooked up only after the item and cache are ready.
        saveDefaultConfig();
        loadDataFile();
        reloadPluginState();
        registerCommands();
        setupPlaceholders();
        getLogger().info("ItemSubmit enabled.");
    }

    @Override
    public void onDisable() {
        // Still null when placeholders are disabled in config or PlaceholderAPI is not installed.
        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
        }
        saveDataFile();
    }

    private void registerCommands() {
        // getCommand gives null for a command missing from plugin.yml. Each command is checked on
        // its own, so one absent command does not block the other.
        final PluginCommand itemSubmitCommand = getCommand("itemsubmit");
        if (itemSubmitCommand != null) {
            itemSubmitCommand.setExecutor(this);
            itemSubmitCommand.setTabCompleter(this);
        }

        final PluginCommand submitCommand = getCommand("submit");
        if (submitCommand != null) {
            submitCommand.setExecutor(this);
            submitCommand.setTabCompleter(this);
        }
    }

    /**
     * Re-reads config.yml and data.yml from disk, resolves the submit item, and rebuilds the
     * cache. Any in-memory dataConfig is replaced by the freshly loaded file.
     */
    public void reloadPluginState() {
        reloadConfig();
        loadDataFile();

        // Setting the key to null removes it, and saveConfig writes config.yml back without it.
        getConfig().set("placeholders.update-interval-seconds", null);
        saveConfig();

        final String itemName = getConfig().getString("item", "GRASS_BLOCK");
        // Trimming and upper-casing let a value like " diamond " resolve. A missing key falls back
        // to GRASS_BLOCK through the default.
        Material resolved = Material.matchMaterial(itemName == null ? "GRASS_BLOCK" : itemName.trim().toUpperCase(Locale.ROOT));
        // isItem rejects materials that cannot exist as an inventory item, which /submit could
        // never find.
        if (resolved == null || !resolved.isItem()) {
            getLogger().warning("Invalid item in config.yml: " + itemName + ". Using GRASS_BLOCK.");
            resolved = Material.GRASS_BLOCK;
        }

        submitMaterial = resolved;
        refreshPlaceholderCache();
    }

    private void setupPlaceholders() {
        if (!getConfig().getBoolean("placeholders.enabled", true)) {
            return;
        }

        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            getLogger().info("PlaceholderAPI not found. Placeholders disabled.");
            return;
        }

        placeholderExpansion = new ItemSubmitPlaceholderExpansion(this);
        placeholderExpansion.register();
        getLogger().info("PlaceholderAPI support enabled with identifier: itemsubmit");
    }

    /**
     * Scans only the direct children of players. Entries with a total of zero or less are skipped,
     * so they get no rank and add nothing to the server total.
     */
    public synchronized void refreshPlaceholderCache() {
        final List<SubmissionRecord> entries = new ArrayList<>();
        int totalAll = 0;

        final ConfigurationSection section = dataConfig.getConfigurationSection("players");
        if (section != null) {
            for (String playerName : section.getKeys(false)) {
                final int amount = dataConfig.getInt("players." + playerName, 0);
                if (amount <= 0) {
                    continue;
                }

                entries.add(new SubmissionRecord(playerName, amount));
                totalAll += amount;
            }
        }

        // Highest amount first, ties broken by name
        entries.sort(Comparator
                .comparingInt(SubmissionRecord::amount)
                .reversed()
                .thenComparing(SubmissionRecord::name, String.CASE_INSENSITIVE_ORDER));

        cachedTop.clear();
        cachedTop.addAll(entries);

        cachedRanks.clear();
        // Ranks are unique even when amounts tie, because the name decides the order among equal
        // amounts.
        for (int i = 0; i < entries.size(); i++) {
            cachedRanks.put(entries.get(i).name().toLowerCase(Locale.ROOT), i + 1);
        }

        cachedServerTotal = totalAll;
    }

    /**
     * Makes sure data.yml exists with a players section, then replaces dataConfig with a fresh
     * load from disk.
     */
    private void loadDataFile() {
        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().severe("Could not create plugin data folder.");
        }

        dataFile = new File(getDataFolder(), "data.yml");
        if (!dataFile.exists()) {
            try {
                // createNewFile returns false if the file already exists, and then no seed section
                // is written here.
                if (dataFile.createNewFile()) {
                    final YamlConfiguration yaml = new YamlConfiguration();
                    yaml.createSection("players");
                    yaml.save(dataFile);
                }
            } catch (IOException ex) {
                getLogger().log(Level.SEVERE, "Could not create data.yml", ex);
            }
        }

        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        // Covers a file that exists but lacks players, or holds it as a plain value.
        // refreshPlaceholderCache and tab completion read it as a section.
        if (!dataConfig.isConfigurationSection("players")) {
            dataConfig.createSection("players");
            saveDataFile();
        }
    }

    private void saveDataFile() {
        // Skips saving if loadDataFile has never set these fields, for example when onDisable runs
        // first.
        if (dataConfig == null || dataFile == null) {
            return;
        }

        try {
            dataConfig.save(dataFile);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Could not save data.yml", ex);
        }
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
        // /submit ignores any arguments.
        if (command.getName().equalsIgnoreCase("submit")) {
            return handleSubmit(sender);
        }

        if (!command.getName().equalsIgnoreCase("itemsubmit")) {
            return false;
        }

        if (args.length < 1) {
            sender.sendMessage(color("&cUsage: /itemsubmit <reload|open|close|set|clear|clearall>"));
            return true;
        }

        final String subcommand = args[0].toLowerCase(Locale.ROOT);
        // clear and set take a second argument, so they are handled before the single-argument
        // check below. Any further arguments are ignored.
        if (subcommand.equals("clear")) {
            if (!sender.hasPermission("itemsubmit.clear")) {
                return noPerm(sender);
            }
            if (args.length < 2) {
                sender.sendMessage(color("&cUsage: /itemsubmit clear <player>"));
                return true;
            }

            // The name is used exactly as typed, so it only removes a stored key with the same
            // case. The confirmation is sent whether or not an entry existed.
            clearPlayer(args[1]);
            sender.sendMessage(color("&aCleared ItemSubmit total for &e" + args[1] + "&a."));
            return true;
        }

        if (subcommand.equals("set")) {
            if (!sender.hasPermission("itemsubmit.set")) {
                return noPerm(sender);
            }
            if (args.length < 2) {
                sender.sendMessage(color("&cUsage: /itemsubmit set <material>"));
                return true;
            }

            return setSubmitMaterial(sender, args[1]);
        }

        // The remaining subcommands accept no extra arguments.
        if (args.length != 1) {
            sender.sendMessage(color("&cUsage: /itemsubmit <reload|open|close|set|clear|clearall>"));
            return true;
        }

        switch (subcommand) {
            case "reload" -> {
                if (!sender.hasPermission("itemsubmit.reload")) {
                    return noPerm(sender);
                }
                reloadPluginState();
                sender.sendMessage(color("&aItemSubmit config/data reloaded."));
                return true;
            }

            // Either of the two permissions is enough, matching the two accepted aliases.
            case "open", "start" -> {
                if (!sender.hasPermission("itemsubmit.open") && !sender.hasPermission("itemsubmit.start")) {
                    return noPerm(sender);
                }

                submissionsOpen = true;
                refreshPlaceholderCache();
                sender.sendMessage(color("&aItem submissions are now open."));
                return true;
            }

            case "close", "end" -> {
                if (!sender.hasPermission("itemsubmit.close") && !sender.hasPermission("itemsubmit.end")) {
                    return noPerm(sender);
                }

                submissionsOpen = false;
                refreshPlaceholderCache();
                sender.sendMessage(color("&cItem submissions are now closed."));
                return true;
            }

            case "clearall" -> {
                if (!sender.hasPermission("itemsubmit.clearall")) {
                    return noPerm(sender);
                }
                clearAllPlayers();
                sender.sendMessage(color("&aCleared all ItemSubmit player totals."));
                return true;
            }

            default -> {
                sender.sendMessage(color("&cUsage: /itemsubmit <reload|open|close|set|clear|clearall>"));
                return true;
            }
        }
    }

    /**
     * Spaces become underscores, so "oak log" resolves to OAK_LOG. The choice is saved to
     * config.yml so a reload keeps it. Existing totals are left untouched even when the item
     * changes.
     */
    private boolean setSubmitMaterial(final CommandSender sender, final String input) {
        final String normalized = input.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        final Material material = Material.matchMaterial(normalized);
        if (material == null || !material.isItem()) {
            sender.sendMessage(color("&cInvalid item material: &e" + input + "&c."));
            return true;
        }

        submitMaterial = material;
        getConfig().set("item", material.name());
        saveConfig();
        refreshPlaceholderCache();
        sender.sendMessage(color("&aSubmit item set to &e" + niceMaterialName(material) + "&a."));
        return true;
    }

    private boolean noPerm(final CommandSender sender) {
        sender.sendMessage(color("&cYou do not have permission to use this command."));
        return true;
    }

    private boolean handleSubmit(final CommandSender sender) {
        if (!sender.hasPermission("itemsubmit.submit")) {
            return noPerm(sender);
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(color("&cOnly players can use this command."));
            return true;
        }

        // The checks run in order: permission, player-only, open state. A player never has items
        // removed while submissions are closed.
        if (!submissionsOpen) {
            player.sendMessage(color("&cSubmissions are currently closed."));
            return true;
        }

        final int removed = countAndRemove(player, submitMaterial);
        if (removed <= 0) {
            player.sendMessage(color("&cYou do not have any &e" + niceMaterialName(submitMaterial) + "&c to submit."));
            return true;
        }

        // Totals are keyed by the player's name with its exact case, and the new total is saved
        // before the reply. Example: stored 12, stacks of 64 and 10 removed, new total 86.
        final String path = "players." + player.getName();
        final int currentTotal = dataConfig.getInt(path, 0) + removed;
        dataConfig.set(path, currentTotal);
        saveDataFile();
        refreshPlaceholderCache();

        player.sendMessage(color("&aSubmitted &e" + removed + " &a" + niceMaterialName(submitMaterial) + "&a. Your total: &e" + currentTotal));
        return true;
    }

    /**
     * Sums and empties every slot whose type equals the material. Index i from getContents is
     * passed back to setItem, so each emptied slot is the one that was counted. Returns 0 when
     * nothing matches.
     */
    private int countAndRemove(final Player player, final Material materialType) {
        final PlayerInventory inventory = player.getInventory();
        int removed = 0;

        final ItemStack[] items = inventory.getContents();
        for (int i = 0; i < items.length; i++) {
            final ItemStack stack = items[i];
            if (stack == null || stack.getType() != materialType) {
                continue;
            }

            removed += stack.getAmount();
            inventory.setItem(i, null);
        }

        return removed;
    }

    private void clearPlayer(final String playerName) {
        dataConfig.set("players." + playerName, null);
        saveDataFile();
        refreshPlaceholderCache();
    }

    private void clearAllPlayers() {
        // Deleting the section and then creating it empty keeps players a section for the cache
        // rebuild and tab completion.
        dataConfig.set("players", null);
        dataConfig.createSection("players");
        saveDataFile();
        refreshPlaceholderCache();
    }

    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias, final String[] args) {
        // /submit gets no suggestions.
        if (!command.getName().equalsIgnoreCase("itemsubmit")) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            return filter(List.of("reload", "open", "close", "set", "clear", "clearall"), args[0]);
        }

        // Suggests item materials whose enum name starts with the typed text, capped at 50 and
        // shown in lower case. set runs the same normalizing as setSubmitMaterial, so any of these
        // is accepted.
        if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
            final String fragment = args[1].toUpperCase(Locale.ROOT);
            final List<String> matches = new ArrayList<>();

            for (Material material : Material.values()) {
                if (!material.isItem() || !material.name().startsWith(fragment)) {
                    continue;
                }

                matches.add(material.name().toLowerCase(Locale.ROOT));
                if (matches.size() >= 50) {
                    break;
                }
            }

            return matches;
        }

        // Suggests the player keys currently stored in data.yml, including those whose total is
        // zero or less.
        if (args.length == 2 && args[0].equalsIgnoreCase("clear")) {
            final List<String> options = new ArrayList<>();
            final ConfigurationSection section = dataConfig.getConfigurationSection("players");
            if (section != null) {
                options.addAll(section.getKeys(false));
            }
            return filter(options, args[1]);
        }

        return Collections.emptyList();
    }

    /**
     * Case-insensitive prefix match that returns options with their original case; an empty token
     * matches every option.
     */
    private List<String> filter(final List<String> options, final String token) {
        final String lower = token.toLowerCase(Locale.ROOT);
        final List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                out.add(option);
            }
        }
        return out;
    }

    /**
     * Turns & colour codes such as &a into Minecraft colour formatting.
     */
    private String color(final String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * E.g. OAK_LOG becomes "oak log".
     */
    private String niceMaterialName(final Material material) {
        return material.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    public boolean isSubmissionsOpen() {
        return submissionsOpen;
    }

    public Material getSubmitMaterial() {
        return submitMaterial;
    }

    public int getPlayerTotal(final Player player) {
        if (player == null) {
            return 0;
        }
        // Reads data.yml directly under the exact name. A zero or negative stored total is returned
        // as is, even though it is left out of ranking.
        return dataConfig.getInt("players." + player.getName(), 0);
    }

    /**
     * Rebuilds from dataConfig before each read, so every placeholder request pays for a full scan
     * and sort of the players section.
     */
    public int getServerTotal() {
        refreshPlaceholderCache();
        return cachedServerTotal;
    }

    public int getRank(final Player player) {
        refreshPlaceholderCache();
        if (player == null) {
            return 0;
        }
        // The lookup is case-insensitive. A player with no positive total gets 0.
        return cachedRanks.getOrDefault(player.getName().toLowerCase(Locale.ROOT), 0);
    }

    public SubmissionRecord getTop(final int position) {
        refreshPlaceholderCache();
        // Positions are 1-based. Zero, negative numbers and values past the last entry give null.
        if (position < 1 || position > cachedTop.size()) {
            return null;
        }
        return cachedTop.get(position - 1);
    }

    /**
     * Example with the default format: position 1 holding Bob with 9 gives "Top 1 user: Bob with
     * score 9". A position with no entry gives the empty-format string, "-" by default.
     */
    public String getFormatted(final int position) {
        final SubmissionRecord entry = getTop(position);
        if (entry == null) {
            return getConfig().getString("placeholders.formatted.empty-format", "-");
        }

        return getConfig().getString("placeholders.formatted.format", "Top %position% user: %name% with score %amount%")
                .replace("%position%", String.valueOf(position))
                .replace("%name%", entry.name())
                .replace("%amount%", String.valueOf(entry.amount()));
    }
}
