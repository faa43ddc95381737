/*
 * An immutable record of one trade's inputs for the native price calculation. toJson serializes it
 * with a shared Gson instance into the string that RustCore hands to calculatePrice. Packets are
 * built either through the canonical constructor, as UShopProvider does, or through create. create
 * reads the play-time statistic, the clock and the holiday flag itself.
 */
package top.soldanix.ecobridge.bridge;

import java.util.List;
import java.util.UUID;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;

import top.soldanix.ecobridge.libs.gson.Gson;
import top.soldanix.ecobridge.model.SaleRecord;
import top.soldanix.ecobridge.util.HolidayManager;

/**
 * 跨语言数据传输对象 (Transfer Object)。
 * <p>
 * 用于序列化为 JSON 字符串并通过 JNI 发送给 Rust。
 * </p>
 *
 */
public record DataPacket(
        UUID playerUuid,
        String shopId,
        String productId,
        int amount,
        int playTicks,
        double basePrice,
        long timestamp,
        boolean isStatutoryHoliday,
        List<SaleRecord> history,
        double lambda,
        double delta,
        double tau,
        int parallelThreshold
) {

    // 静态 Gson 单例，避免重复创建开销
    private static final Gson GSON = new Gson();

    /**
     * 工厂方法：在主线程环境下构建数据包。
     * <p>此方法内部会调用 Bukkit API (Player.getStatistic)，必须在 Main Thread 调用。</p>
     */
    public static DataPacket create(Player player, String shopId, String productId, int amount, double basePrice,
                                    List<SaleRecord> history, double lambda, double delta, double tau, int parallelThreshold) {
        // The statistic, the current time and the holiday flag are all captured at call time. The
        // history list is stored by reference, as records do for their components.
        return new DataPacket(
                player.getUniqueId(),
                shopId,
                productId,
                amount,
                player.getStatistic(Statistic.PLAY_ONE_MINUTE),
                basePrice,
                System.currentTimeMillis(),
                HolidayManager.isTodayHoliday(),
                history,
                lambda,
                delta,
                tau,
                parallelThreshold
        );
    }

    /**
     * 将当前对象序列化为 JSON 字符串。
     * @return JSON String
     */
    public String toJson() {
        // One static Gson is reused for every packet instead of being created per trade.
        return GSON.toJson(this);
    }
}
