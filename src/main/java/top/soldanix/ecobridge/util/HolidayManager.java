/*
 * Keeps the set of holiday dates read from holiday.dates and answers whether the server's current
 * local date is among them. init clears the set before refilling it, so a reload replaces the
 * earlier dates instead of adding to them.
 */
package top.soldanix.ecobridge.util;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import top.soldanix.ecobridge.EcoBridge;

/**
 * 法定节假日管理器。
 * <p>从配置 holiday.dates (yyyy-MM-dd) 读取节假日，供数据包标记当天是否为节假日。</p>
 */
public class HolidayManager {

    /**
     * A concurrent set, so a read that overlaps init's clear-and-refill does not throw.
     */
    private static final Set<LocalDate> holidays = ConcurrentHashMap.newKeySet();

    /**
     * 加载配置中的节假日日期，无法解析的日期记录警告后跳过。
     */
    public static void init() {
        holidays.clear();
        for (String date : EcoBridge.getInstance().getConfig().getStringList("holiday.dates")) {
            try {
                // trim lets entries padded with spaces still parse as ISO yyyy-MM-dd.
                holidays.add(LocalDate.parse(date.trim()));
            } catch (DateTimeParseException e) {
                EcoBridge.getInstance().getLogger().warning("无法解析节假日日期: " + date);
            }
        }
        LogUtil.debug("已加载 " + holidays.size() + " 个节假日。");
    }

    /**
     * 今天 (服务器本地日期) 是否为节假日。
     */
    public static boolean isTodayHoliday() {
        return holidays.contains(LocalDate.now());
    }

    /**
     * 清空节假日，未初始化时调用也安全。
     */
    public static void shutdown() {
        holidays.clear();
    }
}
