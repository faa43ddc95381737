/*
 * Runs the plugin's startup and shutdown. onEnable saves the default config, starts logging, and
 * disables itself if UltimateShop is not enabled. It then initializes TransactionDao before
 * HolidayManager, registers the cache and trade listeners, and schedules a daily asynchronous
 * database cleanup. The static instance is set first in onEnable and cleared last in onDisable.
 * Shutdown releases HolidayManager, then TransactionDao, then cancels this plugin's remaining
 * scheduler tasks.
 */
package top.soldanix.ecobridge;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import top.soldanix.ecobridge.database.TransactionDao;
import top.soldanix.ecobridge.listener.CacheListener;
import top.soldanix.ecobridge.listener.TradeListener;
import top.soldanix.ecobridge.util.HolidayManager;
import top.soldanix.ecobridge.util.LogUtil;

/**
 * EcoBridge 插件主入口。
 * <p>负责插件的生命周期管理、组件初始化、数据库异步清理以及事件监听器注册。</p>
 *
 */
public class EcoBridge extends JavaPlugin {

    // 插件单例，在 onEnable 中赋值，在 onDisable 中清空
    private static EcoBridge instance;

    @Override
    public void onEnable() {
        // Set before anything else, so code reached during startup through getInstance, such as
        // config lookups, sees a non-null plugin.
        instance = this;
        // Bukkit writes the bundled config.yml only when the data folder has none, so getConfig
        // reads below see either the user's file or the defaults.
        saveDefaultConfig();

        // 1. 初始化日志系统
        LogUtil.init();
        getLogger().info("§a[EcoBridge] 正在启动核心组件...");

        // 2. 依赖检查
        // 必须确保 UltimateShop 存在，否则本插件无法工作
        if (!Bukkit.getPluginManager().isPluginEnabled("UltimateShop")) {
            getLogger().severe("§c[EcoBridge] 未找到 UltimateShop！本插件需要 UltimateShop 作为基础。");
            getLogger().severe("§c[EcoBridge] 正在自动禁用...");
            Bukkit.getPluginManager().disablePlugin(this);
            // Returning right after disabling means no listeners or timers are registered for a
            // plugin that is already off.
            return;
        }

        // An exception from either init disables the plugin and returns before listeners or the
        // cleanup timer exist, so trades are never handled against a half-initialized database.
        try {
            // 3. 初始化核心模块
            // 先初始化数据库连接，再初始化假日系统
            TransactionDao.init(); // 初始化数据库连接
            HolidayManager.init(); // 初始化假日系统
        } catch (Exception e) {
            getLogger().severe("§c[EcoBridge] 核心组件初始化失败，请检查配置文件！");
            e.printStackTrace();
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // 4. 注册事件监听器 (Listener Registry)
        // 注册缓存监听器 (加载/卸载玩家数据)
        getServer().getPluginManager().registerEvents(new CacheListener(), this);
        // 注册交易监听器 (拦截 UltimateShop 事件)
        getServer().getPluginManager().registerEvents(new TradeListener(), this);

        // 5. 启动定时任务 (Scheduler)
        // 自动清理数据库旧数据，防止表无限膨胀
        scheduleDatabaseCleanup();

        getLogger().info("§a========================================");
        getLogger().info("§a   EcoBridge v1.0 启动成功");
        getLogger().info("§a   架构模式: Rust JNI + MariaDB + MemoryCache");
        getLogger().info("§a========================================");
    }

    @Override
    public void onDisable() {
        getLogger().info("§e[EcoBridge] 正在停止服务...");

        // 1. 关闭假日系统
        HolidayManager.shutdown();

        // 2. 关闭数据库连接
        TransactionDao.close();

        // 3. 取消所有残留任务
        getServer().getScheduler().cancelTasks(this);

        getLogger().info("§c[EcoBridge] 插件已安全卸载。");
        // Cleared last, so getInstance returns null after shutdown; callers must not assume a
        // non-null plugin outside the enabled period.
        instance = null;
    }

    /**
     * 重载配置文件。
     * <p>注意：数据库设置的重载需要重启服务器，此处仅重载配置与日志系统。</p>
     */
    public void reload() {
        // The config is re-read first so LogUtil.init picks up the new values. The cleanup timer
        // keeps the daysToKeep it captured when scheduled, so retention changes also need a
        // restart.
        reloadConfig();
        LogUtil.init();
        // 告知用户数据库设置需要重启服务器才能生效
        getLogger().info("§a[EcoBridge] 配置已重载 (数据库设置需重启服务器生效)。");
    }

    /**
     * 启动每日数据库清理任务。
     * <p>每 24 小时异步执行一次，清理过期交易记录。</p>
     */
    private void scheduleDatabaseCleanup() {
        // 获取配置的保留天数
        int daysToKeep = getConfig().getInt("database.history-days-limit", 30);

        // 延迟 10 分钟启动，周期 24 小时
        long initialDelay = 20L * 60L * 10L; // 10 Minutes
        // Delays are in server ticks at 20 per second: 20*60*10 = 12,000 ticks for 10 minutes, and
        // 20*60*60*24 = 1,728,000 ticks for 24 hours.
        long period = 20L * 60L * 60L * 24L; // 24 Hours

        // Runs off the main thread, so cleanup queries do not stall the server tick. daysToKeep
        // (default 30) is read once and captured by the lambda.
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            LogUtil.debug("触发每日数据库清理任务...");
            TransactionDao.cleanup(daysToKeep);
        }, initialDelay, period);
    }

    /**
     * Returns null before onEnable has run and after onDisable.
     */
    public static EcoBridge getInstance() {
        return instance;
    }
}
