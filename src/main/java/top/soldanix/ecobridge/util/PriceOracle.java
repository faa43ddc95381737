package top.soldanix.ecobridge.util;

import cn.superiormc.ultimateshop.objects.buttons.ObjectItem;

import org.bukkit.configuration.ConfigurationSection;

/**
 * 原始价格查询器。
 * <p>读取 UltimateShop 为商品配置的出售价格，作为 Rust 演算的基础价格。</p>
 */
public class PriceOracle {

    /**
     * 获取商品的原始出售价格。
     *
     * @param item 商品对象
     * @return sell-prices 下第一项的 amount，未配置时为 0
     */
    public static double getOriginalBasePrice(ObjectItem item) {
        ConfigurationSection prices = item.getItemConfig().getConfigurationSection("sell-prices");
        if (prices == null) {
            return 0;
        }
        for (String key : prices.getKeys(false)) {
            return prices.getDouble(key + ".amount", 0);
        }
        return 0;
    }
}
