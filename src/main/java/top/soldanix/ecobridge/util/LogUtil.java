package top.soldanix.ecobridge.util;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

import top.soldanix.ecobridge.EcoBridge;

/**
 * 日志工具类。
 * <p>统一通过插件 Logger 输出调试日志、错误日志与抽样交易日志。</p>
 */
public class LogUtil {

    private static final AtomicLong transactionCounter = new AtomicLong();
    private static Logger logger;
    private static boolean debug;
    private static int sampleRate = 1;

    /**
     * 读取 system.debug 与 system.log-sample-rate。
     */
    public static void init() {
        FileConfiguration config = EcoBridge.getInstance().getConfig();
        logger = EcoBridge.getInstance().getLogger();
        debug = config.getBoolean("system.debug", false);
        // A rate below 1 would divide by zero: it logs every message instead.
        sampleRate = Math.max(1, config.getInt("system.log-sample-rate", 1));
    }

    /**
     * 调试日志，仅在 system.debug 开启时输出。
     */
    public static void debug(String message) {
        if (debug) {
            logger.info("[Debug] " + message);
        }
    }

    /**
     * 错误日志 (SEVERE)。
     *
     * @param throwable 可为 null
     */
    public static void error(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }

    /**
     * 抽样交易日志：每 log-sample-rate 次调用输出一次 (首次调用必定输出)。
     */
    public static void logTransactionSampled(String message) {
        if (transactionCounter.getAndIncrement() % sampleRate == 0) {
            logger.info(message);
        }
    }
}
