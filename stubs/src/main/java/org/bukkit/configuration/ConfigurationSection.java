// Stand-in for the Bukkit API's ConfigurationSection: a node of a configuration that holds keys.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {

    /** The keys of this section in their order; with deep, the dotted paths below them too. */
    Set<String> getKeys(boolean deep);
}
