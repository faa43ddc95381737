/*
 * Keeps each online player's recent sale records in memory, grouped by product id and capped at
 * 300 per product, with the newest record at index 0. loadPlayer reads the database off the server
 * thread and merges the rows back in on the server thread, addRecord pushes live sales onto the
 * front, and invalidate drops a player's whole entry. Concurrent maps and copy-on-write lists let
 * these run from different threads.
 */
package top.soldanix.ecobridge.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;

import top.soldanix.ecobridge.EcoBridge;
import top.soldanix.ecobridge.database.TransactionDao;
import top.soldanix.ecobridge.model.SaleRecord;
import top.soldanix.ecobridge.util.LogUtil;

/**
 * 玩家历史记录缓存管理类。
 */
public class HistoryCache {
    private static final int MAX_HISTORY_SIZE = 300;
    /**
     * Outer key is the player, inner key the product id.
     */
    private static final Map<UUID, Map<String, List<SaleRecord>>> cache = new ConcurrentHashMap<>();

    public static void loadPlayer(UUID uuid) {
        int days = EcoBridge.getInstance().getConfig().getInt("database.history-days-limit", 30);

        // supplyAsync with no executor runs the query on the common ForkJoin pool, and runTask
        // moves the merge back onto the server thread.
        CompletableFuture.supplyAsync(() -> TransactionDao.getAllRecentHistory(uuid, days))
                .thenAccept(dbData -> Bukkit.getScheduler().runTask(EcoBridge.getInstance(), () -> {
                    // A player who left during the query is skipped so the merge does not
                    // re-create an entry that invalidate just removed.
                    if (Bukkit.getPlayer(uuid) == null) {
                        LogUtil.debug("玩家已离线，取消历史记录回写: " + uuid);
                        return;
                    }

                    Map<String, List<SaleRecord>> playerCache = cache.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());

                    dbData.forEach((productId, dbList) -> {
                        List<SaleRecord> currentList = playerCache.computeIfAbsent(productId,
                                k -> new CopyOnWriteArrayList<>());

                        // Sales added by addRecord before the load finished keep the front slots,
                        // and database rows only fill the room behind them. For example, 280 live
                        // records and 50 rows gives a capacity of 20, so the 20 newest rows are
                        // appended.
                        int remainingCapacity = MAX_HISTORY_SIZE - currentList.size();

                        if (remainingCapacity > 0) {
                            if (dbList.size() > remainingCapacity) {
                                currentList.addAll(dbList.subList(0, remainingCapacity));
                            } else {
                                currentList.addAll(dbList);
                            }
                        }

                        trimList(currentList);
                    });

                    LogUtil.debug("已为玩家 " + uuid + " 加载 " + dbData.size() + " 类物品的历史数据。");
                }))
                .exceptionally(ex -> {
                    // Dropping the entry means a failed load leaves no partial cache for this
                    // player.
                    LogUtil.error("加载玩家历史数据失败: " + uuid, ex);
                    cache.remove(uuid);
                    return null;
                });
    }

    public static void invalidate(UUID uuid) {
        cache.remove(uuid);
        LogUtil.debug("已释放离线玩家缓存: " + uuid);
    }

    public static List<SaleRecord> getHistory(UUID uuid, String productId) {
        Map<String, List<SaleRecord>> playerData = cache.get(uuid);
        if (playerData == null)
            return new ArrayList<>();
        // A known product returns the cached list itself, while an unknown player or product gets
        // a new empty list that is not stored.
        return playerData.getOrDefault(productId, new ArrayList<>());
    }

    public static void addRecord(UUID uuid, String productId, SaleRecord record) {
        Map<String, List<SaleRecord>> playerData = cache.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
        List<SaleRecord> records = playerData.computeIfAbsent(productId, k -> new CopyOnWriteArrayList<>());

        // Each call adds exactly one record, so removing at most one tail entry keeps the list at
        // or under 300.
        records.add(0, record);

        if (records.size() > MAX_HISTORY_SIZE) {
            records.remove(records.size() - 1);
        }
    }

    private static void trimList(List<SaleRecord> list) {
        while (list.size() > MAX_HISTORY_SIZE) {
            list.remove(list.size() - 1);
        }
    }
}
