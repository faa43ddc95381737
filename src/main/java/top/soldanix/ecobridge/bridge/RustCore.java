/*
 * Loads the native pricing library once, in the static initializer, and exposes processTrade for
 * pricing trades. processTrade serializes a DataPacket, calls native calculatePrice, and on a
 * non-negative result fires PriceCalculatedEvent on the main thread. The library file is taken
 * from the plugin data folder and extracted from the JAR if it is missing there. It is then copied
 * to a temp file, which is what System.load loads. When loading fails, loaded stays false and
 * processTrade returns without pricing. The static block calls EcoBridge.getInstance, so this
 * class must first be touched after onEnable has set the instance.
 */
package top.soldanix.ecobridge.bridge;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.Bukkit;

import top.soldanix.ecobridge.EcoBridge;
import top.soldanix.ecobridge.api.event.PriceCalculatedEvent;
import top.soldanix.ecobridge.util.LogUtil;

/**
 * Rust 核心桥接类。
 * <p>负责 JNI 本地库的加载以及 Native 方法的声明。</p>
 *
 */
public class RustCore {

    /**
     * Becomes true only after System.load returns without error; processTrade checks it on every
     * call.
     */
    private static boolean loaded = false;

    static {
        // Runs once, on the first use of this class, in whatever thread touches it first.
        loadNativeLibrary();
    }

    private static void loadNativeLibrary() {
        try {
            String libName = EcoBridge.getInstance().getConfig().getString("system.lib-name", "ecobridge_rust");
            String os = System.getProperty("os.name").toLowerCase();
            String extension = os.contains("win") ? ".dll" : ".so";
            // Example: libName "ecobridge_rust" gives ecobridge_rust.dll on Windows and
            // libecobridge_rust.so elsewhere. Any OS name without "win" gets the .so name.
            String fileName = (os.contains("win") ? "" : "lib") + libName + extension;

            // 核心策略：从插件目录加载
            // 1. 确保插件数据文件夹存在
            File dataFolder = EcoBridge.getInstance().getDataFolder();
            if (!dataFolder.exists()) dataFolder.mkdirs();

            File pluginLibFile = new File(dataFolder, fileName);

            // 2. 如果插件目录没有，尝试从 JAR 释放（首次安装时）
            if (!pluginLibFile.exists()) {
                // Extraction happens only when the data folder lacks the file. An existing copy
                // there is never overwritten, so it keeps being loaded until it is deleted.
                saveResourceFromJar(fileName, pluginLibFile);
            }

            // 3. 再次检查：如果释放失败，说明包里面压根没这个文件
            if (!pluginLibFile.exists()) {
                // Returns with loaded still false, which switches processTrade to its skip path.
                LogUtil.error("找不到核心库文件: " + pluginLibFile.getAbsolutePath(), null);
                return;
            }

            // 4. 从插件目录复制到临时目录并加载
            File tempFile = File.createTempFile(libName + "_", extension);
            // Each startup copies to a new uniquely named temp file from createTempFile and loads
            // that copy rather than the data-folder file.
            Files.copy(pluginLibFile.toPath(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(tempFile.getAbsolutePath());
            loaded = true;
            // Deletion is registered only after a successful load; if System.load throws, the temp
            // copy is left behind.
            tempFile.deleteOnExit(); // 关闭 JVM 后自动清理临时副本
            LogUtil.debug("已加载高性能计算核心 (路径: " + tempFile.getName() + ")");

        } catch (UnsatisfiedLinkError | IOException e) {
            // Only link and IO errors are caught here; anything else thrown in this method escapes
            // the static initializer.
            LogUtil.error("Rust 核心库加载失败！演算系统将降级。错误: " + e.getMessage(), e);
            loaded = false;
        }
    }

    /**
     * 辅助方法：从 JAR 释放库文件到指定路径
     */
    private static void saveResourceFromJar(String resourceName, File outputFile) {
        // The library is looked up at the JAR root, as "/" plus the platform file name.
        try (InputStream in = RustCore.class.getResourceAsStream("/" + resourceName)) {
            // A missing resource leaves the output file absent, so the caller's second exists
            // check reports it.
            if (in == null) {
                // 如果 JAR 里也没有（比如开发环境），这里会返回 null
                return;
            }
            Files.copy(in, outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LogUtil.debug("已从 JAR 释放核心库: " + outputFile.getName());
        } catch (IOException e) {
            LogUtil.error("无法释放核心库文件", e);
        }
    }

    /**
     * Native 方法声明。
     * <p>对应 Rust 侧: Java_top_soldanix_ecobridge_bridge_RustCore_calculatePrice</p>
     * <p>输入为完整的 JSON 字符串，返回计算后的最终价格。</p>
     *
     * @param jsonInput 包含上下文、配置和数据的 JSON 字符串
     * @return 计算后的最终价格。注意：负值代表内部错误。
     */
    public static native double calculatePrice(String jsonInput);

    /**
     * 安全调用的公共接口。
     * <p>执行流程：序列化 -> 发送 -> 等待 -> 回调。</p>
     *
     * @param packet 数据包
     */
    public static void processTrade(DataPacket packet) {
        // Without the native library, no price is calculated and no event is fired.
        if (!loaded) {
            LogUtil.debug("Rust 核心不可用，本次交易跳过演算。");
            return;
        }

        try {
            // 1. 序列化
            String json = packet.toJson();

            // 2. 调用 Native 方法
            LogUtil.logTransactionSampled("[JNI Out] 请求 Rust 演算: " + packet.productId());
            // The native call blocks the calling thread until Rust returns.
            double finalPrice = calculatePrice(json);

            // 3. 检查错误代码
            if (finalPrice < 0) {
                // Only negative values are treated as errors; a result of exactly 0 is accepted
                // and fired as a price.
                LogUtil.logTransactionSampled("Rust 返回异常状态 (code: " + finalPrice + ")");
                return;
            }

            // 4. 切回主线程触发事件
            Bukkit.getScheduler().runTask(EcoBridge.getInstance(), () -> {
                // Runs on the main thread on a later tick, so listeners see the event after
                // processTrade has already returned.
                PriceCalculatedEvent event = new PriceCalculatedEvent(
                        packet.shopId(),
                        packet.productId(),
                        finalPrice
                );
                Bukkit.getPluginManager().callEvent(event);
                LogUtil.logTransactionSampled("§b价格演算完成: §e" + String.format("%.2f", finalPrice));
            });

        } catch (Exception e) {
            // Only Exception is caught, so an Error raised by the native call propagates to the
            // caller.
            LogUtil.error("Java 层分发演算结果时发生异常", e);
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }
}
