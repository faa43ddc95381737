package top.soldanix.ecobridge.model;

/**
 * 单条出售记录。
 *
 * @param amount    出售数量
 * @param timestamp 出售时间 (毫秒时间戳)
 */
public record SaleRecord(int amount, long timestamp) {
}
