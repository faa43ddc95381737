// Stand-in for the Bukkit API: an online player, with the offline-mode UUID of its name.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Statistic;

public class Player {
    private final String name;
    private final UUID uniqueId;
    private final int playTicks;

    public Player(String name, int playTicks) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.playTicks = playTicks;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    /** Only {@link Statistic#PLAY_ONE_MINUTE} exists here: the ticks played. */
    public int getStatistic(Statistic statistic) {
        return playTicks;
    }

    /** The message goes to the server's log. */
    public void sendMessage(String message) {
        Logger.getLogger("Server").info("[-> " + name + "] " + message);
    }
}
