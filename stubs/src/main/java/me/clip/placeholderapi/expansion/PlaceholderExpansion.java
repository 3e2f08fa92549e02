// Stand-in for PlaceholderAPI's PlaceholderExpansion: answers %<identifier>_<params>% once registered.
package me.clip.placeholderapi.expansion;

import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    public String onPlaceholderRequest(final Player player, final String params) {
        return null;
    }

    /** False when it may not register or its identifier is taken. */
    public boolean register() {
        return canRegister() && PlaceholderAPI.EXPANSIONS.putIfAbsent(key(), this) == null;
    }

    public void unregister() {
        PlaceholderAPI.EXPANSIONS.remove(key(), this);
    }

    private String key() {
        return getIdentifier().toLowerCase(Locale.ROOT);
    }
}
