// Stand-in for the Bukkit API's Bukkit class: the server's static entry point.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public final class Bukkit {

    private static PluginManager pluginManager;

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    /** The host's side: the console hands in its plug-in manager at start, as a server does. */
    public static void setPluginManager(final PluginManager manager) {
        pluginManager = manager;
    }
}
