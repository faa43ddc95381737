// Stand-in for UltimateShop: access to a player's use counts.
package cn.superiormc.ultimateshop.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

import cn.superiormc.ultimateshop.objects.buttons.ObjectItem;
import cn.superiormc.ultimateshop.objects.caches.ObjectUseTimesCache;

public class ShopHelper {
    private static final Map<String, ObjectUseTimesCache> caches = new ConcurrentHashMap<>();

    /** One cache per player and item. */
    public static ObjectUseTimesCache getPlayerUseTimesCache(ObjectItem item, Player player) {
        return caches.computeIfAbsent(player.getUniqueId() + "/" + item.getShop() + "/" + item.getProduct(),
                key -> new ObjectUseTimesCache());
    }
}
