/*
 * Collects the inputs for one trade's price calculation and packs them into a DataPacket. It takes
 * the item's original base price from PriceOracle, the shop and product ids, and the player's
 * PLAY_ONE_MINUTE statistic. It adds the player's cached sale history for the product, cut down to
 * a configured limit. Tuning values come from the plugin config, with lambda looked up per shop
 * and product before falling back to the global value.
 */
package top.soldanix.ecobridge.api;

import cn.superiormc.ultimateshop.objects.buttons.ObjectItem;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;

import top.soldanix.ecobridge.EcoBridge;
import top.soldanix.ecobridge.bridge.DataPacket;
import top.soldanix.ecobridge.cache.HistoryCache;
import top.soldanix.ecobridge.model.SaleRecord;
import top.soldanix.ecobridge.util.HolidayManager;
import top.soldanix.ecobridge.util.PriceOracle;

/**
 * UltimateShop v2 数据提供商。
 * <p>负责从游戏主线程提取所需的变量数据（Context、Stats、History），
 * 并打包为不可变的 {@link DataPacket}。这是将 Bukkit 对象转换为 Rust 友好型数据的关键桥梁。</p>
 *
 */
public class UShopProvider {

    /**
     * 构建完整的数据包。
     * <p>从插件配置中读取 Rust 演算所需的核心参数，确保逻辑与配置分离。</p>
     * @param player 目标玩家
     * @param item 商品对象
     * @param multi 购买数量
     * @return 构造完成的 DataPacket
     */
    public static DataPacket getFullDataPacket(Player player, ObjectItem item, int multi) {
        // 1. 获取基础信息
        double basePrice = PriceOracle.getOriginalBasePrice(item);
        String shopId = item.getShop();
        String productId = item.getProduct();

        // 2. 获取统计学数据
        int playTicks = player.getStatistic(Statistic.PLAY_ONE_MINUTE);

        // 3. 全量获取交易记录 (从内存缓存)
        List<SaleRecord> fullHistory = HistoryCache.getHistory(player.getUniqueId(), productId);

        // 4. 应用截断逻辑 (Logical Truncation)
        // 使用 config.yml 中的 max-history-records 上限过滤
        // 如果数据量未超标，直接使用原引用，减少内存拷贝
        int maxRecords = EcoBridge.getInstance().getConfig().getInt("economy.max-history-records", 2000);
        // Starts as the cache's own list and is copied only when truncation is needed, so below
        // the limit the packet holds the same list object as the cache.
        List<SaleRecord> effectiveHistory = fullHistory;

        // Example: with the default limit of 2000 and 2,500 cached records, indices 0–1999 go into
        // a new ArrayList and the last 500 are dropped. Copying avoids handing out a subList view
        // backed by the cache's list.
        if (fullHistory.size() > maxRecords) {
            // 假设最新的记录在索引 0 (需确保 HistoryCache 遵循此约定)
            effectiveHistory = new ArrayList<>(fullHistory.subList(0, maxRecords));

            // The truncation note is logged only when system.debug-trace is true, so large
            // histories do not flood the log by default.
            if (EcoBridge.getInstance().getConfig().getBoolean("system.debug-trace", false)) {
                EcoBridge.getInstance().getLogger().info(String.format(
                        "触发数据截断: 玩家 %s 的 %s 记录数 (%d) > %d，已保留最新记录。",
                        player.getName(), productId, fullHistory.size(), maxRecords
                ));
            }
        }

        // 5. 从配置读取动力学参数 (支持特定商品覆盖)
        double lambda = getLambdaForItem(shopId, productId);
        // When the keys are absent, delta defaults to 0.4 and tau to 7.0.
        double delta = EcoBridge.getInstance().getConfig().getDouble("economy.delta", 0.4);
        double tau = EcoBridge.getInstance().getConfig().getDouble("economy.tau", 7.0);

        // 读取 Rust 并行阈值配置
        int parallelThreshold = EcoBridge.getInstance().getConfig().getInt("system.rust.parallel-threshold", 750);

        // Arguments are positional, so their order must match DataPacket's component order. The
        // timestamp and the holiday flag are taken at build time.
        return new DataPacket(
                player.getUniqueId(),
                shopId,
                productId,
                multi,
                playTicks,
                basePrice,
                System.currentTimeMillis(),
                HolidayManager.isTodayHoliday(),
                effectiveHistory,
                lambda,
                delta,
                tau,
                parallelThreshold
        );
    }

    /**
     * 获取特定物品的 Lambda 参数。
     * <p>优先级：特定商品配置 > 全局默认配置 > 硬编码默认值。</p>
     *
     * @param shopId 商店ID
     * @param productId 商品ID
     * @return Lambda 参数值
     */
    private static double getLambdaForItem(String shopId, String productId) {
        // Example: shop "food" and product "apple" give "item-settings.food.apple.lambda". Bukkit
        // treats '.' as a path separator, so ids containing dots resolve to deeper sections.
        String path = "item-settings." + shopId + "." + productId + ".lambda";
        double defaultLambda = EcoBridge.getInstance().getConfig().getDouble("economy.default-lambda", 0.002);

        // Returns the per-item value if it is set, otherwise economy.default-lambda, otherwise
        // 0.002.
        return EcoBridge.getInstance().getConfig().getDouble(path, defaultLambda);
    }
}
