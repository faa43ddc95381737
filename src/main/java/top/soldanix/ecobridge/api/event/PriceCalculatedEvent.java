/*
 * A Bukkit event carrying a shop id, a product id and the price calculated for them. RustCore
 * fires it from a main-thread task after a non-negative native result. getHandlers and
 * getHandlerList return one static list, which Bukkit's listener registration relies on.
 */
package top.soldanix.ecobridge.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * 价格演算完成事件。
 * 当 Rust 核心完成价格计算后触发，供其他插件获取最终价格。
 *
 */
public class PriceCalculatedEvent extends Event {

    // 静态 HandlerList，符合 Bukkit 规范
    private static final HandlerList handlers = new HandlerList();

    private final String shopId;
    private final String productId;
    private final double newPrice;

    /**
     * Passing false to Event marks this event as non-async, which is why RustCore schedules
     * callEvent onto the main thread.
     */
    public PriceCalculatedEvent(String shopId, String productId, double newPrice) {
        // Sync 调用，由主线程分发
        super(false);
        this.shopId = shopId;
        this.productId = productId;
        this.newPrice = newPrice;
    }

    public String getShopId() {
        return shopId;
    }

    public String getProductId() {
        return productId;
    }

    public double getNewPrice() {
        return newPrice;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public String toString() {
        return "PriceCalculatedEvent{" +
                "shopId='" + shopId + '\'' +
                ", productId='" + productId + '\'' +
                ", newPrice=" + newPrice +
                '}';
    }
}
