/*
 * Resets a player's weekly sell quota for a shop item once a new week has started. The stored
 * timestamp is read from the player's use-times cache and compared against Monday midnight of the
 * current week. When a reset is due, a new timestamp is written into the cache by reflection, and
 * only then is the sell count replaced and the player notified. A missing or unparseable timestamp
 * is simply set to now, which starts the clock without resetting anything.
 */
package top.soldanix.ecobridge.util;

import cn.superiormc.ultimateshop.api.ShopHelper;
import cn.superiormc.ultimateshop.objects.buttons.ObjectItem;
import cn.superiormc.ultimateshop.objects.caches.ObjectUseTimesCache;

import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.logging.Level;

import org.bukkit.entity.Player;

import top.soldanix.ecobridge.EcoBridge;

public class TimeMonitor {
    /**
     * One pattern is used both to parse the stored timestamp and to write it back when the field
     * holds a String, so the two stay compatible.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 检查并按周重置收购限额
     */
    public static void checkAndResetQuota(Player player, ObjectItem item, int currentTradeAmount) {
        ObjectUseTimesCache cache = ShopHelper.getPlayerUseTimesCache(item, player);
        if (cache == null) return;

        LocalDateTime lastResetTime;
        String lastResetStr = cache.getLastResetSellTime();
        LocalDateTime now = LocalDateTime.now();

        // A first-time or blank entry only records the current time; the count is left as is.
        if (lastResetStr == null || lastResetStr.isEmpty()) {
            updateResetTimeSafely(cache, now);
            return;
        }

        try {
            lastResetTime = LocalDateTime.parse(lastResetStr, FORMATTER);
        } catch (Exception e) {
            updateResetTimeSafely(cache, now);
            return;
        }

        // A failed timestamp write leaves the count untouched, and the old timestamp is still
        // there, so the next call will try the reset again.
        if (shouldReset(lastResetTime, now)) {
            boolean timeUpdated = updateResetTimeSafely(cache, now);

            if (timeUpdated) {
                // The count becomes the current trade amount rather than zero, so this trade
                // already counts against the new week.
                cache.setSellUseTimes(currentTradeAmount);
                player.sendMessage("§a[EcoBridge] 新的一周开始了，您的收购额度已刷新！");
                EcoBridge.getInstance().getLogger().info(String.format(
                        "已重置玩家 %s 对物品 %s 的限购额度 (跨周检测).",
                        player.getName(), item.getProduct()
                ));
            } else {
                EcoBridge.getInstance().getLogger().warning("由于无法更新时间戳，已拦截配额重置，防止逻辑死循环。玩家: " + player.getName());
                player.sendMessage("§c[EcoBridge] 您的收购额度重置失败 (系统内部错误)，请联系管理员检查后台日志。");
            }
        }
    }

    private static boolean shouldReset(LocalDateTime lastReset, LocalDateTime now) {
        // Example: on Wednesday at 15:00 this yields Monday 00:00 of that week; a reset stamped
        // the previous Sunday at 23:00 is before it, but one at exactly Monday 00:00 is not.
        LocalDateTime thisWeekMonday = now.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .withHour(0).withMinute(0).withSecond(0).withNano(0);
        return lastReset.isBefore(thisWeekMonday);
    }

    private static boolean updateResetTimeSafely(ObjectUseTimesCache cache, LocalDateTime time) {
        try {
            Field field = ObjectUseTimesCache.class.getDeclaredField("lastResetSellTime");
            field.setAccessible(true);
            Class<?> fieldType = field.getType();

            // The field's declared type decides the write, accepting either a formatted String or
            // a LocalDateTime.
            if (fieldType == String.class) {
                field.set(cache, time.format(FORMATTER));
                return true;
            } else if (fieldType == LocalDateTime.class) {
                field.set(cache, time);
                return true;
            } else {
                EcoBridge.getInstance().getLogger().severe("无法重置时间: ObjectUseTimesCache 中的 lastResetSellTime 字段类型未知: " + fieldType.getName());
                return false;
            }
        } catch (NoSuchFieldException e) {
            EcoBridge.getInstance().getLogger().log(Level.SEVERE, "反射失败: 找不到字段 lastResetSellTime (插件版本不兼容?)", e);
        } catch (IllegalAccessException e) {
            EcoBridge.getInstance().getLogger().log(Level.SEVERE, "反射失败: 无法访问字段", e);
        } catch (Exception e) {
            EcoBridge.getInstance().getLogger().log(Level.SEVERE, "更新重置时间时发生未知错误", e);
        }
        // Any lookup or access failure is logged above and reported as false.
        return false;
    }
}
