// Stand-in for the Bukkit API's Player: a player on the server.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends CommandSender {

    String getName();

    PlayerInventory getInventory();
}
