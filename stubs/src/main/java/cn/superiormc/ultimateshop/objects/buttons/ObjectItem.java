// Stand-in for UltimateShop: one product of a shop with its settings.
package cn.superiormc.ultimateshop.objects.buttons;

import org.bukkit.configuration.ConfigurationSection;

public class ObjectItem {
    private final String shop;
    private final String product;
    private final ConfigurationSection itemConfig;

    public ObjectItem(String shop, String product, ConfigurationSection itemConfig) {
        this.shop = shop;
        this.product = product;
        this.itemConfig = itemConfig;
    }

    public String getShop() {
        return shop;
    }

    public String getProduct() {
        return product;
    }

    public ConfigurationSection getItemConfig() {
        return itemConfig;
    }
}
