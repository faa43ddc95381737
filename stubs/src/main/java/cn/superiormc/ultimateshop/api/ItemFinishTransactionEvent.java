// Stand-in for UltimateShop: called after a player buys or sells an item.
package cn.superiormc.ultimateshop.api;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import cn.superiormc.ultimateshop.objects.buttons.ObjectItem;

public class ItemFinishTransactionEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    private final boolean buyOrSell;
    private final Player player;
    private final int amount;
    private final ObjectItem item;

    /** @param buyOrSell true for a buy, false for a sell */
    public ItemFinishTransactionEvent(boolean buyOrSell, Player player, int amount, ObjectItem item) {
        this.buyOrSell = buyOrSell;
        this.player = player;
        this.amount = amount;
        this.item = item;
    }

    public boolean isBuyOrSell() {
        return buyOrSell;
    }

    public Player getPlayer() {
        return player;
    }

    public int getAmount() {
        return amount;
    }

    public ObjectItem getItem() {
        return item;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
