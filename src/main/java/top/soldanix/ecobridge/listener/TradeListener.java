package top.soldanix.ecobridge.listener;

import cn.superiormc.ultimateshop.api.ItemFinishTransactionEvent;
import cn.superiormc.ultimateshop.objects.buttons.ObjectItem;

import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

import top.soldanix.ecobridge.api.UShopProvider;
import top.soldanix.ecobridge.bridge.DataPacket;
import top.soldanix.ecobridge.bridge.RustCore;
import top.soldanix.ecobridge.cache.HistoryCache;
import top.soldanix.ecobridge.database.TransactionDao;
import top.soldanix.ecobridge.model.SaleRecord;
import top.soldanix.ecobridge.util.TimeMonitor;

/**
 * 交易监听器。
 * <p>拦截 UltimateShop 的出售事件：检查周限额、记录交易、构建数据包并交给 Rust 演算。</p>
 */
public class TradeListener implements Listener {

    @EventHandler
    public void onTransaction(ItemFinishTransactionEvent event) {
        // true is a buy: only sells are priced.
        if (event.isBuyOrSell()) {
            return;
        }
        Player player = event.getPlayer();
        ObjectItem item = event.getItem();
        int amount = event.getAmount();

        TimeMonitor.checkAndResetQuota(player, item, amount);
        HistoryCache.addRecord(player.getUniqueId(), item.getProduct(), new SaleRecord(amount, System.currentTimeMillis()));
        TransactionDao.saveSaleAsync(player.getUniqueId(), item.getProduct(), amount);

        // The packet reads the Bukkit API, so it is built here on the main thread; the native call runs off it.
        DataPacket packet = UShopProvider.getFullDataPacket(player, item, amount);
        CompletableFuture.runAsync(() -> RustCore.processTrade(packet));
    }
}
