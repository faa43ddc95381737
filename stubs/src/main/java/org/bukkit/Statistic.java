// Stand-in for the Bukkit API: the one statistic the plug-in reads.
package org.bukkit;

public enum Statistic {
    /** Ticks played, despite the name. */
    PLAY_ONE_MINUTE
}
