package com.example.usbconfig.standin;

import com.example.usbconfig.Launcher;
import com.example.usbconfig.context.StageContext;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.LoggingUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

import javafx.stage.Stage;

/**
 * 用记录仪替身启动程序（stand-in for the logger device）：启动真实程序（Launcher），窗口显示后把一台
 * 替身记录仪交给程序的插入入口；在控制台输入一行（Enter 或 unplug）即拔出。
 * <p>
 * 参数：usb-v1 | usb-v2 | pre-v1，以及读数 CSV 文件，例如 {@code usb-v2 stubs/usb-v2.csv}。
 */
public class StandInMain {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            throw new IllegalArgumentException("用法: StandInMain usb-v1|usb-v2|pre-v1 <csv>");
        }
        ProtocolType kind = ProtocolType.valueOf(args[0].toUpperCase().replace('-', '_'));
        StandInLogger logger = new StandInLogger(kind, Path.of(args[1]));

        Thread plug = new Thread(() -> {
            try {
                // 等主窗口显示后再插入
                Stage stage = StageContext.getPrimaryStage();
                while (stage == null || !stage.isShowing()) {
                    Thread.sleep(200);
                    stage = StageContext.getPrimaryStage();
                }
                Launcher.deviceAttached(logger);
                LoggingUtils.info("记录仪替身 {} 已插入；按 Enter（或输入 unplug）拔出", kind);
                if (new BufferedReader(new InputStreamReader(System.in)).readLine() != null) {
                    Launcher.deviceDetached(logger);
                    LoggingUtils.info("记录仪替身 {} 已拔出", kind);
                }
            } catch (Exception e) {
                LoggingUtils.error("记录仪替身插入失败", e);
            }
        }, "stand-in-logger");
        plug.setDaemon(true);
        plug.start();

        Launcher.main(new String[0]);
    }
}
