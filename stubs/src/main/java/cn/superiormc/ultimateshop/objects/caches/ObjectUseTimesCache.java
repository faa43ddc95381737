// Stand-in for UltimateShop: a player's use counts of one item.
package cn.superiormc.ultimateshop.objects.caches;

public class ObjectUseTimesCache {
    /** yyyy-MM-dd HH:mm:ss; null until the first reset. */
    private String lastResetSellTime;
    private int sellUseTimes;

    public String getLastResetSellTime() {
        return lastResetSellTime;
    }

    public int getSellUseTimes() {
        return sellUseTimes;
    }

    public void setSellUseTimes(int sellUseTimes) {
        this.sellUseTimes = sellUseTimes;
    }
}
