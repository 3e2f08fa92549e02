// Stand-in for the Bukkit API's Plugin: a loaded plug-in (none of its members is called here).
package org.bukkit.plugin;

public interface Plugin {
}
