/*
 * Stores and reads sale records in a MariaDB/MySQL table through a Hikari connection pool, with
 * writes and cleanup running on a small worker pool. init must run first: it builds the executor
 * and the data source, then creates the table. Inserts can run on the caller's thread or be queued
 * on the workers. History reads return rows grouped by product, newest first. close stops the
 * workers before closing the pool.
 */
package top.soldanix.ecobridge.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;

import top.soldanix.ecobridge.EcoBridge;
import top.soldanix.ecobridge.libs.hikari.HikariConfig;
import top.soldanix.ecobridge.libs.hikari.HikariDataSource;
import top.soldanix.ecobridge.model.SaleRecord;

/**
 * 交易记录数据访问对象。
 */
public class TransactionDao {
    private static HikariDataSource dataSource;
    /**
     * Fixed pool of daemon worker threads used by saveSaleAsync and cleanup; it stays null if init
     * rejects the database type.
     */
    private static ExecutorService dbExecutor;

    public static void init() {
        FileConfiguration config = EcoBridge.getInstance().getConfig();
        String type = config.getString("database.type", "mariadb").toLowerCase();

        // Returning here leaves both static fields null, so saveSaleAsync and cleanup return
        // without doing anything.
        if (!type.equals("mariadb")) {
            EcoBridge.getInstance().getLogger().severe("当前配置仅支持 MariaDB/MySQL。");
            return;
        }

        // At least two threads, so a single-core host still gets 2 workers. Daemon threads do not
        // keep the JVM alive on shutdown.
        dbExecutor = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()), r -> {
            Thread t = new Thread(r, "EcoBridge-DB-Worker");
            t.setDaemon(true);
            return t;
        });

        setupMariaDB();
        createTable();
    }

    private static void setupMariaDB() {
        FileConfiguration config = EcoBridge.getInstance().getConfig();
        HikariConfig hikariConfig = new HikariConfig();

        String host = config.getString("database.mariadb.host", "localhost");
        int port = config.getInt("database.mariadb.port", 3306);
        String dbName = config.getString("database.mariadb.database", "ecobridge");

        hikariConfig.setJdbcUrl("jdbc:mariadb://" + host + ":" + port + "/" + dbName);
        hikariConfig.setUsername(config.getString("database.mariadb.username", "root"));
        hikariConfig.setPassword(config.getString("database.mariadb.password", ""));
        // The driver class sits under the plugin's own libs package, so Hikari loads that copy by
        // name.
        hikariConfig.setDriverClassName("top.soldanix.ecobridge.libs.mariadb.Driver");

        hikariConfig.setMaximumPoolSize(config.getInt("database.mariadb.pool.maximum-pool-size", 10));
        hikariConfig.setMinimumIdle(2);
        // 1800000 ms is a 30-minute maximum connection lifetime, and the connection timeout is 10
        // seconds.
        hikariConfig.setMaxLifetime(1800000);
        hikariConfig.setConnectionTimeout(10000);

        // These data-source properties are handed to the JDBC driver and turn on
        // prepared-statement caching and related connection options.
        hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
        hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
        hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        hikariConfig.addDataSourceProperty("useServerPrepStmts", "true");
        hikariConfig.addDataSourceProperty("useLocalSessionState", "true");
        hikariConfig.addDataSourceProperty("rewriteBatchedStatements", "true");
        hikariConfig.addDataSourceProperty("tcpKeepAlive", "true");

        dataSource = new HikariDataSource(hikariConfig);
    }

    private static void createTable() {
        // The index on (player_uuid, timestamp) serves the per-player history query, and the
        // timestamp index serves the bulk cleanup delete.
        String sql = "CREATE TABLE IF NOT EXISTS ecobridge_sales (" +
                "id INT AUTO_INCREMENT PRIMARY KEY," +
                "player_uuid VARCHAR(36) NOT NULL," +
                "product_id VARCHAR(64) NOT NULL," +
                "amount INT NOT NULL," +
                "timestamp BIGINT NOT NULL," +
                "INDEX idx_player_time (player_uuid, timestamp)," +
                "INDEX idx_timestamp (timestamp)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;";
        // A failure is only logged, so init still completes and later statements fail on their
        // own.
        try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            EcoBridge.getInstance().getLogger().log(Level.SEVERE, "无法创建数据库表", e);
        }
    }

    public static void saveSaleSync(UUID uuid, String productId, int amount) {
        // When called from saveSaleAsync, the timestamp is taken when the worker runs the task,
        // not when the sale was queued.
        long now = System.currentTimeMillis();
        String sql = "INSERT INTO ecobridge_sales(player_uuid, product_id, amount, timestamp) VALUES(?,?,?,?)";

        try (Connection conn = dataSource.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, uuid.toString());
            pstmt.setString(2, productId);
            pstmt.setInt(3, amount);
            pstmt.setLong(4, now);

            pstmt.executeUpdate();
        } catch (SQLException e) {
            // Failures are logged and swallowed; the caller gets no signal that the row was lost.
            EcoBridge.getInstance().getLogger().log(Level.WARNING, "保存交易记录失败", e);
        }
    }

    public static void saveSaleAsync(UUID uuid, String productId, int amount) {
        // Skips silently before init or after close.
        if (dbExecutor == null || dbExecutor.isShutdown()) {
            return;
        }

        CompletableFuture.runAsync(() -> saveSaleSync(uuid, productId, amount), dbExecutor);
    }

    public static Map<String, List<SaleRecord>> getAllRecentHistory(UUID uuid, int daysLimit) {
        Map<String, List<SaleRecord>> result = new HashMap<>();
        // The long cast comes before the multiply: 30 days is 2,592,000,000 ms, which would
        // overflow an int.
        long cutoff = System.currentTimeMillis() - ((long) daysLimit * 24 * 60 * 60 * 1000);

        // DESC ordering makes each per-product list newest first, the same order HistoryCache
        // keeps. The strict > excludes rows exactly at the cutoff.
        String sql = "SELECT product_id, amount, timestamp FROM ecobridge_sales WHERE player_uuid = ? AND timestamp > ? ORDER BY timestamp DESC";

        try (Connection conn = dataSource.getConnection();
                PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, uuid.toString());
            pstmt.setLong(2, cutoff);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    String pid = rs.getString("product_id");
                    int amount = rs.getInt("amount");
                    long timestamp = rs.getLong("timestamp");

                    result.computeIfAbsent(pid, k -> new ArrayList<>())
                            .add(new SaleRecord(amount, timestamp));
                }
            }
        } catch (SQLException e) {
            // On an error the map holds whatever rows were read before it, possibly none.
            EcoBridge.getInstance().getLogger().log(Level.WARNING, "批量加载历史记录失败", e);
        }

        return result;
    }

    public static void cleanup(int daysToKeep) {
        long cutoff = System.currentTimeMillis() - ((long) daysToKeep * 24 * 60 * 60 * 1000);
        // DELETE with ORDER BY and LIMIT removes the oldest expired rows in batches of at most
        // 1000.
        String sql = "DELETE FROM ecobridge_sales WHERE timestamp < ? ORDER BY timestamp ASC LIMIT 1000";

        if (dbExecutor == null || dbExecutor.isShutdown()) {
            return;
        }

        dbExecutor.execute(() -> {
            try (Connection conn = dataSource.getConnection();
                    PreparedStatement pstmt = conn.prepareStatement(sql)) {

                pstmt.setLong(1, cutoff);
                int totalDeleted = 0;
                int affected;

                // The loop repeats while a batch was full. For example, 2500 expired rows delete
                // as 1000, 1000 and 500, then the loop stops with a total of 2500.
                do {
                    affected = pstmt.executeUpdate();
                    totalDeleted += affected;

                    if (affected > 0) {
                        try {
                            // A 50 ms pause between batches spaces out the deletes.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            // The interrupt flag is restored and the loop stops early; rows
                            // deleted so far still count in the log.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                } while (affected >= 1000);

                if (totalDeleted > 0) {
                    EcoBridge.getInstance().getLogger()
                            .info("数据库维护完成：已清理 " + totalDeleted + " 条过期交易记录。");
                }
            } catch (SQLException e) {
                EcoBridge.getInstance().getLogger().log(Level.WARNING, "数据库清理失败", e);
            }
        });
    }

    public static void close() {
        if (dbExecutor != null) {
            dbExecutor.shutdown();
            try {
                // Queued saves and cleanup get up to 5 seconds to finish before the remaining
                // tasks are cancelled.
                if (!dbExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    dbExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                dbExecutor.shutdownNow();
            }
        }
        // The pool closes only after the workers stop, so tasks that were still draining could get
        // connections.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }
}
