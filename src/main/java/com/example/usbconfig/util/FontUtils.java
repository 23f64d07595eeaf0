/*
 * Loads the bundled font files from the classpath into JavaFX so they can be used by family name
 * afterwards. init registers three fixed paths in order, and register skips any path already
 * recorded as loaded. A path is recorded only when Font.loadFont returns a font, so a missing or
 * unparsable file is tried again on a later init call. Failures go to standard error and the log
 * and are never thrown to the caller.
 */
package com.example.usbconfig.util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.text.Font;

public class FontUtils {
    // 字体映射
    public static final String ALIBABA_SEMIBOLD = "Alibaba PuHuiTi 3.0 75 SemiBold";
    public static final String ALIBABA_MEDIUM = "Alibaba PuHuiTi 3.0 65 Medium";
    public static final String SOURCE_HAN_MEDIUM  = "Source Han Sans Old Style Medium";

    // 记录已注册的字体，防止重复加载
    private static final Map<String, Boolean> REGISTERED_FONTS = new HashMap<>();

    /**
     * 初始化所有自定义字体
     */
    public static void init() {
        LoggingUtils.info("Initializing custom fonts...");
        register("/assets/font/AlibabaPuHuiTi-3-75-SemiBold.ttf");
        register("/assets/font/AlibabaPuHuiTi-3-65-Medium.ttf");
        register("/assets/font/SourceHanSansOLD-Medium-2.ttf");
    }

    /**
     * 注册单个字体
     * @param path classpath 下字体文件路径
     */
    private static void register(String path) {
        // 1. 检查缓存，避免重复注册
        if (REGISTERED_FONTS.getOrDefault(path, false)) {
            return;
        }

        // 2. 尝试加载资源（确保关闭流）
        try (InputStream stream = FontUtils.class.getResourceAsStream(path)) {

            // A leading slash makes the lookup start at the classpath root, and the lookup returns
            // null rather than throwing when the file is absent.
            if (stream == null) {
                LoggingUtils.warn("Font file not found: " + path);
                // 打印出来确保你能看到
                System.err.println("【字体注册失败】未找到字体文件：" + path);
                return;
            }

            // 3. 直接使用 JavaFX 自带加载
            // 这里的 12 是默认字号，不影响字体注册
            Font loaded = Font.loadFont(stream, 12);

            // loadFont returns null when it cannot parse the stream, so the path stays unrecorded.
            if (loaded != null) {
                // 4. 标记为已注册
                REGISTERED_FONTS.put(path, true);

                // 5. 打印 JavaFX 识别出的字体名
                System.out.println("【字体注册成功】文件: " + path.substring(path.lastIndexOf("/") + 1) + " -> JavaFX真名: \"" + loaded.getName() + "\"");

                LoggingUtils.info("Font registered successfully: " + loaded.getName());
            } else {
                System.err.println("【字体损坏或不支持】无法解析文件：" + path);
            }
        } catch (Exception e) {
            // This also catches an IOException raised while try-with-resources closes the stream.
            System.err.println("注册字体发生异常 [" + path + "]: " + e.getMessage());
            LoggingUtils.error("Error registering font: " + path, e);
        }
    }
}
