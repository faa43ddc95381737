/*
 * Ties each player's cached sale history to their session, keyed by UUID: joining loads the
 * player's history from the database into HistoryCache, and quitting drops it again.
 */
package top.soldanix.ecobridge.listener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import top.soldanix.ecobridge.cache.HistoryCache;

/**
 * 缓存监听器。
 * <p>玩家加入时从数据库加载历史记录，退出时释放其缓存。</p>
 */
public class CacheListener implements Listener {

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        HistoryCache.loadPlayer(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        HistoryCache.invalidate(event.getPlayer().getUniqueId());
    }
}
