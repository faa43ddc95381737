// Stand-in for UltimateShop (served by no reachable registry): loads the shops and runs console sales.
package cn.superiormc.ultimateshop;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import cn.superiormc.ultimateshop.api.ItemFinishTransactionEvent;
import cn.superiormc.ultimateshop.api.ShopHelper;
import cn.superiormc.ultimateshop.objects.buttons.ObjectItem;
import cn.superiormc.ultimateshop.objects.caches.ObjectUseTimesCache;

public class UltimateShop extends JavaPlugin {
    /** Items by "shop/product". */
    private static final Map<String, ObjectItem> items = new ConcurrentHashMap<>();

    /** Loads every shops/&lt;shop&gt;.yml of the data folder: items → &lt;product&gt; → its settings. */
    @Override
    public void onEnable() {
        items.clear();
        File[] files = new File(getDataFolder(), "shops").listFiles((dir, file) -> file.endsWith(".yml"));
        for (File file : files != null ? files : new File[0]) {
            String shop = file.getName().substring(0, file.getName().length() - ".yml".length());
            ConfigurationSection section = FileConfiguration.load(file).getConfigurationSection("items");
            for (String product : section != null ? section.getKeys(false) : Set.<String>of()) {
                items.put(shop + "/" + product, new ObjectItem(shop, product, section.getConfigurationSection(product)));
            }
        }
        getLogger().info("Loaded " + items.size() + " items.");
    }

    /** A player sells: the amount is added to their sell count, then ItemFinishTransactionEvent is called. */
    public static void sell(Player player, String shop, String product, int amount) {
        ObjectItem item = items.get(shop + "/" + product);
        if (item == null) {
            throw new IllegalArgumentException("no product " + product + " in shop " + shop);
        }
        ObjectUseTimesCache cache = ShopHelper.getPlayerUseTimesCache(item, player);
        cache.setSellUseTimes(cache.getSellUseTimes() + amount);
        Bukkit.getPluginManager().callEvent(new ItemFinishTransactionEvent(false, player, amount, item));
    }
}
