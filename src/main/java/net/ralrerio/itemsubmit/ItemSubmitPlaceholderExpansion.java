/*
 * Serves PlaceholderAPI requests under the itemsubmit prefix. Each parameter is lower-cased and
 * mapped to a read on the plugin: the player's total and rank, the server total, whether
 * submissions are open, the current item, or a leaderboard entry by position. The positional forms
 * are formatted_N, top_N_name and top_N_amount. They parse N as a positive integer and give an
 * empty string when N is invalid. Parameters that match none of these forms return null instead of
 * an empty string.
 */
package net.ralrerio.itemsubmit;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public final class ItemSubmitPlaceholderExpansion extends PlaceholderExpansion {

    private final ItemSubmitPlugin plugin;

    public ItemSubmitPlaceholderExpansion(final ItemSubmitPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "itemsubmit";
    }

    @Override
    public String getAuthor() {
        return "pluginauthor";
    }

    @Override
    public String getVersion() {
        return "1.0.11";
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads; the plugin
     * unregisters it itself in onDisable.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(final Player player, final String paramsRaw) {
        if (paramsRaw == null) {
            return "";
        }

        // Lower-casing makes every key case-insensitive, so TOP_1_NAME and top_1_name resolve the
        // same way.
        final String params = paramsRaw.toLowerCase();

        if (params.equals("total")) {
            // A null player is passed through; the plugin returns 0 for it, as getRank does below.
            return String.valueOf(plugin.getPlayerTotal(player));
        }

        if (params.equals("servertotal")) {
            return String.valueOf(plugin.getServerTotal());
        }

        if (params.equals("isopen")) {
            return String.valueOf(plugin.isSubmissionsOpen());
        }

        if (params.equals("item")) {
            // The enum name is lower-cased but keeps underscores, e.g. GRASS_BLOCK becomes
            // grass_block.
            return plugin.getSubmitMaterial().name().toLowerCase();
        }

        if (params.equals("rank")) {
            return String.valueOf(plugin.getRank(player));
        }

        // For formatted_3, posText is "3" and getFormatted(3) runs. A non-number or a value of
        // zero or less gives an empty string, while a valid position past the end gets the
        // configured empty format.
        if (params.startsWith("formatted_")) {
            final String posText = params.substring("formatted_".length());
            final Integer position = parsePositiveInt(posText);
            return position == null ? "" : plugin.getFormatted(position);
        }

        // top_<position>_name / top_<position>_amount
        if (params.startsWith("top_")) {
            final String remainder = params.substring("top_".length());

            // For top_2_name, remainder is "2_name" and posText is "2". A malformed middle such as
            // top_x_name gives an empty string.
            if (remainder.endsWith("_name")) {
                final String posText = remainder.substring(0, remainder.length() - "_name".length());
                final Integer position = parsePositiveInt(posText);
                if (position == null) {
                    return "";
                }

                final ItemSubmitPlugin.SubmissionRecord record = plugin.getTop(position);
                return record == null ? "" : record.name();
            }

            if (remainder.endsWith("_amount")) {
                final String posText = remainder.substring(0, remainder.length() - "_amount".length());
                final Integer position = parsePositiveInt(posText);
                if (position == null) {
                    return "";
                }

                final ItemSubmitPlugin.SubmissionRecord record = plugin.getTop(position);
                return record == null ? "" : String.valueOf(record.amount());
            }
        }

        // Reached for unknown keys and for top_ keys ending in neither _name nor _amount.
        return null;
    }

    /**
     * Zero, negative numbers, non-numeric text and values outside the int range all come back as
     * null, so callers handle every invalid position the same way.
     */
    private Integer parsePositiveInt(final String value) {
        try {
            final int parsed = Integer.parseInt(value);
            return parsed > 0 ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
