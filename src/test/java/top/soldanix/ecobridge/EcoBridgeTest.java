/*
 * Drives the plug-in end to end through the Server class. Before each test, a fresh Server is
 * created and enables the plug-ins it finds on the classpath, a one-item shop is written for
 * UltimateShop and ecobridge_sales is emptied. Tests then send console lines (join, sell, quit,
 * stop) or call the plug-in's static APIs directly. Assertions read the database through sql,
 * match raw root-logger messages collected in log, and poll asynchronous effects with await, which
 * fails after ten seconds.
 */
package top.soldanix.ecobridge;

import static org.junit.jupiter.api.Assertions.*;

import cn.superiormc.ultimateshop.api.ItemFinishTransactionEvent;
import cn.superiormc.ultimateshop.api.ShopHelper;
import cn.superiormc.ultimateshop.objects.buttons.ObjectItem;
import cn.superiormc.ultimateshop.objects.caches.ObjectUseTimesCache;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import top.soldanix.ecobridge.api.UShopProvider;
import top.soldanix.ecobridge.api.event.PriceCalculatedEvent;
import top.soldanix.ecobridge.bridge.DataPacket;
import top.soldanix.ecobridge.bridge.RustCore;
import top.soldanix.ecobridge.cache.HistoryCache;
import top.soldanix.ecobridge.collector.PlayerStats;
import top.soldanix.ecobridge.database.TransactionDao;
import top.soldanix.ecobridge.libs.hikari.HikariDataSource;
import top.soldanix.ecobridge.model.SaleRecord;
import top.soldanix.ecobridge.util.HolidayManager;
import top.soldanix.ecobridge.util.LogUtil;

/** Runs the plug-in on the stand-in server (working directory target/) against the MariaDB that config.yml names. */
class EcoBridgeTest {
    /**
     * Milliseconds in a day (86,400 s × 1000). Rows placed 29 or 31 days back fall on either side
     * of a 30-day limit.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Relative to the working directory. It is deleted before each test so the plug-in writes its
     * default config again and a partial config written by one test does not leak into the next.
     */
    private static final Path CONFIG = Path.of("plugins/EcoBridge/config.yml");
    /**
     * Copy-on-write because records arrive from the main "Server thread" and from async tasks
     * while the test thread reads the list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Stores only the raw message text, without level or formatting, so assertions compare exact
     * strings, colour codes included.
     */
    private final Handler capture = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private Server server;

    /**
     * Runs once for the whole class, so the library extracted by the first start stays in place
     * for the later tests.
     */
    @BeforeAll
    static void dropExtractedLibrary() throws Exception {
        // RustCore keeps a library already in the data folder: this build's is extracted anew
        Files.deleteIfExists(Path.of("plugins/EcoBridge/libecobridge_rust.so"));
    }

    @BeforeEach
    void start() throws Exception {
        // Handlers on the root logger receive records from every child logger that passes them to
        // its parents, the plug-in's logger among them.
        Logger.getLogger("").addHandler(capture);
        Files.deleteIfExists(CONFIG);
        Files.createDirectories(Path.of("plugins/UltimateShop/shops"));
        // Shop id "blocks" comes from the file name; stone sells at 10, the base price behind the
        // expected value in sellPublishesTheNativePriceOnTheMainThread.
        Files.writeString(Path.of("plugins/UltimateShop/shops/blocks.yml"),
                "items:\n  stone:\n    sell-prices:\n      1:\n        amount: 10\n");
        server = new Server();
        // start waits for each onEnable to finish on the main thread, so the plug-in is up when
        // this returns.
        server.start();
        // Runs after start, once the enabled plug-in has the table in place; every test then
        // begins with no sales.
        sql("TRUNCATE TABLE ecobridge_sales");
    }

    @AfterEach
    void stop() throws Exception {
        // A test whose plug-in never came up, such as startWithoutUltimateShopDisablesItself, has
        // no instance and gets no stop.
        if (EcoBridge.getInstance() != null) {
            server.dispatch("stop");
        }
        // JUnit makes a new test instance, and so a new capture handler, for each test; removing
        // this one keeps old handlers from piling up on the root logger.
        Logger.getLogger("").removeHandler(capture);
    }

    @Test
    void startWritesConfigCreatesTableAndLogsBanner() throws Exception {
        assertTrue(Files.exists(CONFIG));
        assertEquals(1, sql("SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 'ecobridge_sales'"));
        assertTrue(log.contains("§a   EcoBridge v1.0 启动成功"));
    }

    @Test
    void startWithoutUltimateShopDisablesItself() throws Exception {
        // The started server is stopped, and a new one is built without start(), so UltimateShop
        // is never enabled and EcoBridge is enabled alone, on the test thread.
        server.dispatch("stop");
        server = new Server();
        EcoBridge plugin = new EcoBridge();
        plugin.init("EcoBridge", server);
        server.getPluginManager().enablePlugin(plugin);
        assertFalse(server.getPluginManager().isPluginEnabled("EcoBridge"));
        assertNull(EcoBridge.getInstance());
        assertTrue(log.stream().anyMatch(line -> line.contains("未找到 UltimateShop")));
    }

    @Test
    void stopDrainsQueuedWritesAndClosesThePool() throws Exception {
        server.dispatch("join erin");
        server.dispatch("sell erin blocks stone 4");
        // No await follows: dispatch blocks until stop has finished on the main thread, so the
        // queued write must already be committed when the pool is closed.
        server.dispatch("stop");
        assertEquals(1, sql("SELECT COUNT(*) FROM ecobridge_sales WHERE amount = 4"));
        // dataSource is a private static field, read by reflection to check that the pool was
        // closed.
        Field dataSource = TransactionDao.class.getDeclaredField("dataSource");
        dataSource.setAccessible(true);
        assertTrue(((HikariDataSource) dataSource.get(null)).isClosed());
    }

    @Test
    void joinLoadsRecentHistoryNewestFirstUpTo300AndQuitDropsIt() throws Exception {
        UUID uuid = new Player("alice", 0).getUniqueId();
        long now = System.currentTimeMillis();
        // 301 recent sales, amounts 1..301 from newest to oldest, and one past history-days-limit
        sql("INSERT INTO ecobridge_sales(player_uuid, product_id, amount, timestamp) SELECT ?, 'stone', seq, ? - seq FROM seq_1_to_301",
                uuid.toString(), now);
        sql("INSERT INTO ecobridge_sales(player_uuid, product_id, amount, timestamp) VALUES (?, 'stone', 999, ?)",
                uuid.toString(), now - 31 * DAY);
        server.dispatch("join alice");
        // Join loads asynchronously. Of 301 recent rows only the newest 300 are kept, and the
        // 31-day-old row is excluded.
        await(() -> HistoryCache.getHistory(uuid, "stone").size() == 300);
        List<SaleRecord> history = HistoryCache.getHistory(uuid, "stone");
        assertEquals(new SaleRecord(1, now - 1), history.get(0));
        assertEquals(300, history.get(299).amount());

        // No await is needed: the listener adds the record synchronously inside the dispatched
        // sell.
        server.dispatch("sell alice blocks stone 7");
        // history is the live cached list. Adding 7 at the front and capping at 300 drops amount
        // 300, so 299 becomes the last entry.
        assertEquals(300, history.size());
        assertEquals(7, history.get(0).amount());
        assertEquals(299, history.get(299).amount());

        server.dispatch("quit alice");
        // For a player with no cache entry, getHistory gives an empty list.
        assertTrue(HistoryCache.getHistory(uuid, "stone").isEmpty());
    }

    @Test
    void sellIsCachedAndStoredButBuyIsIgnored() throws Exception {
        server.dispatch("join bob");
        // A fresh Player with the same name finds the joined bob, so the UUID here follows from
        // the name.
        Player bob = Bukkit.getPlayer(new Player("bob", 0).getUniqueId());
        // A buy (true), raised directly on the test thread, which TradeListener ignores.
        Bukkit.getPluginManager().callEvent(new ItemFinishTransactionEvent(true, bob, 3, item("stone", Map.of())));
        server.dispatch("sell bob blocks stone 5");
        await(() -> sql("SELECT COUNT(*) FROM ecobridge_sales WHERE player_uuid = ? AND product_id = 'stone' AND amount = 5",
                bob.getUniqueId().toString()) == 1);
        // A total of one row proves that the buy was neither stored nor cached.
        assertEquals(1, sql("SELECT COUNT(*) FROM ecobridge_sales"));
        assertEquals(List.of(5), HistoryCache.getHistory(bob.getUniqueId(), "stone").stream().map(SaleRecord::amount).toList());
    }

    @Test
    void sellPublishesTheNativePriceOnTheMainThread() throws Exception {
        CompletableFuture<PriceCalculatedEvent> received = new CompletableFuture<>();
        // A plain list is enough: it is written on the main thread before received completes, and
        // get() orders that write before the read.
        List<String> threads = new ArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onPrice(PriceCalculatedEvent event) {
                threads.add(Thread.currentThread().getName());
                received.complete(event);
            }
        }, EcoBridge.getInstance());
        server.dispatch("join carol");
        server.dispatch("sell carol blocks stone 100");
        PriceCalculatedEvent event = received.get(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("blocks", event.getShopId());
        assertEquals("stone", event.getProductId());
        // Sold 100 at base 10: exp(−0.2) ≈ 0.8187, 1 − 0.8187 = 0.1813, × 0.4 ≈ 0.0725, giving a
        // price ≈ 10 × 0.9275 ≈ 9.275.
        assertEquals(10 * (1 - 0.4 * (1 - Math.exp(-0.002 * 100))), event.getNewPrice(), 1e-4);
        // The native call runs off the main thread, but the event must be raised back on it.
        assertEquals(List.of("Server thread"), threads);
        assertTrue(Files.exists(Path.of("plugins/EcoBridge/libecobridge_rust.so")));
    }

    @Test
    void weeklyQuotaIsInitialisedThenResetOnceAfterMonday() throws Exception {
        server.dispatch("join dave");
        ObjectUseTimesCache cache = ShopHelper.getPlayerUseTimesCache(item("stone", Map.of()), new Player("dave", 0));
        server.dispatch("sell dave blocks stone 5");
        // The first sale of 5 is counted and also sets the reset stamp, which was null until now.
        assertEquals(5, cache.getSellUseTimes());
        assertNotNull(cache.getLastResetSellTime());

        Field stamp = ObjectUseTimesCache.class.getDeclaredField("lastResetSellTime");
        stamp.setAccessible(true);
        // Backdates the stamp to the last second before a Monday long past, so the next sale falls
        // in a later week.
        stamp.set(cache, "2000-01-02 23:59:59");
        server.dispatch("sell dave blocks stone 7");
        // UltimateShop.sell adds 7 first (5 + 7 = 12); the reset then leaves only this sale, so
        // the count is 7. The player is told, and that message shows up in the log with the "[->
        // dave]" prefix.
        assertEquals(7, cache.getSellUseTimes());
        assertTrue(log.stream().anyMatch(line -> line.startsWith("[-> dave]")));

        server.dispatch("sell dave blocks stone 2");
        // The stamp is now current, so there is no second reset: 7 + 2 = 9.
        assertEquals(9, cache.getSellUseTimes());
    }

    @Test
    void cleanupDeletesOnlyExpiredRowsInBatches() throws Exception {
        long now = System.currentTimeMillis();
        // 1001 rows, all more than 31 days old, each one millisecond apart.
        sql("INSERT INTO ecobridge_sales(player_uuid, product_id, amount, timestamp) SELECT 'x', 'stone', 1, ? - seq FROM seq_1_to_1001",
                now - 31 * DAY);
        // A 29-day-old row that must survive cleanup(30).
        sql("INSERT INTO ecobridge_sales(player_uuid, product_id, amount, timestamp) VALUES ('x', 'stone', 1, ?)", now - 29 * DAY);
        TransactionDao.cleanup(30);
        // Cleanup runs asynchronously and reports its total only when it finishes, so the test
        // waits for that line.
        await(() -> log.contains("数据库维护完成：已清理 1001 条过期交易记录。"));
        assertEquals(1, sql("SELECT COUNT(*) FROM ecobridge_sales"));
    }

    @Test
    void holidayDatesFromConfigFlagThePacket() throws Exception {
        // Replaces the whole config with today's date plus one unparsable entry.
        Files.writeString(CONFIG, "holiday:\n  dates: ['" + LocalDate.now() + "', 'not-a-date']\n");
        EcoBridge.getInstance().reloadConfig();
        HolidayManager.init();
        // create reads today's holiday flag, which is true only because init loaded today's date
        // despite the bad entry.
        assertTrue(DataPacket.create(new Player("eve", 0), "blocks", "stone", 1, 10, List.of(), 0.002, 0.4, 7, 750)
                .isStatutoryHoliday());
        assertTrue(log.contains("无法解析节假日日期: not-a-date"));
        HolidayManager.shutdown();
        // After shutdown the set is empty.
        assertFalse(HolidayManager.isTodayHoliday());
    }

    @Test
    void reloadRereadsConfigAndLogging() throws Exception {
        // Debug is off by default, so this message is dropped.
        LogUtil.debug("before reload");
        Files.writeString(CONFIG, "system:\n  debug: true\n");
        // reload must reread the file and reinitialise LogUtil, otherwise the debug flag would
        // stay false.
        EcoBridge.getInstance().reload();
        LogUtil.debug("after reload");
        assertFalse(log.contains("[Debug] before reload"));
        assertTrue(log.contains("[Debug] after reload"));
    }

    @Test
    void playerStatsAndDataPacketCreateReadThePlayer() {
        // 90,000 ticks at 20 per second is 4,500 s, which is 1.25 hours.
        Player player = new Player("frank", 90_000);
        assertEquals(1.25, PlayerStats.getActiveHours(player));
        // Equal to the threshold counts as above, while 1.3 does not.
        assertTrue(PlayerStats.isActivityAbove(player, 1.25));
        assertFalse(PlayerStats.isActivityAbove(player, 1.3));
        DataPacket packet = DataPacket.create(player, "blocks", "stone", 2, 10, List.of(), 0.002, 0.4, 7, 750);
        assertEquals(90_000, packet.playTicks());
        assertEquals(player.getUniqueId(), packet.playerUuid());
    }

    @Test
    void packetKeepsNewestRecordsBasePriceAndItemLambda() throws Exception {
        // Limits packets to 2 history records and gives stone in shop blocks its own lambda.
        Files.writeString(CONFIG, "economy:\n  max-history-records: 2\nitem-settings:\n  blocks:\n    stone:\n      lambda: 0.005\n");
        EcoBridge.getInstance().reloadConfig();
        Player player = new Player("gina", 0);
        for (int i = 1; i <= 3; i++) {
            // Records 1, 2, 3 are added in order, so 3 is the newest.
            HistoryCache.addRecord(player.getUniqueId(), "stone", new SaleRecord(i, i));
        }
        DataPacket packet = UShopProvider.getFullDataPacket(player,
                item("stone", Map.of("sell-prices", Map.of(1, Map.of("amount", 12)), "buy-prices", Map.of())), 1);
        // Only the newest two, newest first.
        assertEquals(List.of(new SaleRecord(3, 3), new SaleRecord(2, 2)), packet.history());
        // 12 comes from the first sell-prices entry; buy-prices is not used.
        assertEquals(12, packet.basePrice());
        assertEquals(0.005, packet.lambda());
        // dirt has neither an item setting nor sell-prices, so it gets the default lambda 0.002
        // and base price 0.
        DataPacket other = UShopProvider.getFullDataPacket(player, item("dirt", Map.of()), 1);
        assertEquals(0.002, other.lambda());
        assertEquals(0, other.basePrice());
    }

    @Test
    void nativeCoreHalvesVolumeOnHolidaysAgreesInParallelAndRejectsBadInput() throws Exception {
        long now = System.currentTimeMillis();
        // A holiday sale of 100 prices the same as a normal sale of 50, because holiday volume
        // counts half.
        assertEquals(price(now, false, List.of(new SaleRecord(50, now)), 750),
                price(now, true, List.of(new SaleRecord(100, now)), 750), 1e-12);

        List<SaleRecord> history = new ArrayList<>();
        for (int i = 0; i < 2000; i++) {
            history.add(new SaleRecord(i % 17, now - i * 3_600_000L));
        }
        // With 2000 records, a threshold of 5000 and one of 0 take different paths through the
        // core. Summation order may differ, so a tolerance of 1e-9 is allowed instead of exact
        // equality.
        assertEquals(price(now, false, history, 5000), price(now, false, history, 0), 1e-9);

        assertTrue(RustCore.calculatePrice("{not json") < 0);
        // tau 0 makes the result NaN: the core answers -1 and no event is called
        List<PriceCalculatedEvent> events = new CopyOnWriteArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onPrice(PriceCalculatedEvent event) {
                events.add(event);
            }
        }, EcoBridge.getInstance());
        RustCore.processTrade(new DataPacket(UUID.randomUUID(), "blocks", "stone", 1, 0, 10, now, false,
                List.of(new SaleRecord(1, now)), 0.002, 0.4, 0, 750));
        // The main thread runs tasks in order, so once this task has run, any event that
        // processTrade scheduled would already have been called.
        CompletableFuture<Void> mainThreadPassed = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(EcoBridge.getInstance(), () -> mainThreadPassed.complete(null));
        mainThreadPassed.get();
        assertTrue(events.isEmpty());
    }

    /**
     * Base price 10, tau 7; returns the raw native result for the given time, holiday flag,
     * history and parallel threshold.
     */
    private static double price(long now, boolean holiday, List<SaleRecord> history, int parallelThreshold) {
        return RustCore.calculatePrice(new DataPacket(UUID.randomUUID(), "blocks", "stone", 1, 0, 10, now, holiday,
                history, 0.002, 0.4, 7, parallelThreshold).toJson());
    }

    private static ObjectItem item(String product, Map<?, ?> config) {
        // An empty map gives a section with no sell-prices.
        return new ObjectItem("blocks", product, new ConfigurationSection(product, config));
    }

    /**
     * Opens a new connection on each call. Returns the update count for statements without a
     * result set (INSERT, TRUNCATE) and otherwise the first column of the first row.
     */
    private static long sql(String sql, Object... args) {
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://localhost:3306/ecobridge", "root", "");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            if (!statement.execute()) {
                return statement.getUpdateCount();
            }
            var result = statement.getResultSet();
            result.next();
            return result.getLong(1);
        } catch (java.sql.SQLException e) {
            // Wrapped unchecked so that sql can be called inside an await lambda, since
            // BooleanSupplier cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Polls every 20 ms and fails with "timed out" once 10 s have passed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(20);
        }
    }
}
