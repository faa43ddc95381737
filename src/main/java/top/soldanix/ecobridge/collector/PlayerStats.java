package top.soldanix.ecobridge.collector;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;

/**
 * 玩家统计属性收集器。
 * 负责从 Minecraft 原生统计数据中提取玩家状态。
 */
public class PlayerStats {

    /**
     * 获取玩家的有效在线活跃时长（单位：刻 Ticks）。
     * 
     * @param player 目标玩家
     * @return 总活跃 Ticks
     */
    public static int getActiveTicks(Player player) {
        // Despite its name, this statistic counts ticks, not minutes.
        return player.getStatistic(Statistic.PLAY_ONE_MINUTE);
    }

    /**
     * 获取玩家的有效在线活跃时长（单位：小时）。
     * 
     * @param player 目标玩家
     * @return 总活跃小时
     */
    public static double getActiveHours(Player player) {
        // There are 20 ticks per second, so 72,000 ticks gives 1.0 hour.
        return getActiveTicks(player) / 20.0 / 60.0 / 60.0;
    }

    /**
     * 检查玩家的活跃度是否达到指定门槛。
     * 
     * @param player        目标玩家
     * @param requiredHours 要求的最低小时数
     * @return 是否达标
     */
    public static boolean isActivityAbove(Player player, double requiredHours) {
        return getActiveHours(player) >= requiredHours;
    }
}
