/*
 * Starts the desktop application and watches for the data logger. main first takes the
 * single-instance lock and launches JavaFX only if it succeeds. start initialises language, fonts
 * and the database before any FXML view is built, builds the undecorated main window from the
 * shared FxmlContext views, and then starts HID monitoring. The HID listener passes attach and
 * detach events to deviceAttached and deviceDetached, which publish the current device through
 * ConfigContext. stop shuts the HID services down when JavaFX exits.
 */
package com.example.usbconfig;

import com.example.usbconfig.context.CodecContext;
import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.context.SceneContext;
import com.example.usbconfig.context.StageContext;
import com.example.usbconfig.enums.PageMode;
import com.example.usbconfig.init.SQLiteInitializer;
import com.example.usbconfig.transfer.PageLoad;
import com.example.usbconfig.util.ConfigUtils;
import com.example.usbconfig.util.FontUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.SingleInstanceCheckerUtils;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.HidServicesSpecification;
import org.hid4java.event.HidServicesEvent;

/**
 * 程序入口：单实例检查、初始化语言/字体/数据库、显示主窗口，并监听记录仪的插入与拔出。
 */
public class Launcher extends Application {

    /**
     * 单实例检查占用的端口
     */
    public static final int INSTANCE_PORT = 49152;

    /**
     * Set only in startHidServices, so it stays null until start has run to its end; stop checks
     * for null before calling shutdown.
     */
    private static HidServices hidServices;

    public static void main(String[] args) {
        // lockInstance returns false when the instance port is already held, which means another
        // copy is running. This process then exits without opening a window.
        if (!SingleInstanceCheckerUtils.lockInstance(INSTANCE_PORT)) {
            LoggingUtils.warn("Another instance is already running, exiting.");
            // Launcher 继承 Application：Java 启动器已先启动了 JavaFX，须让它退出
            Platform.exit();
            return;
        }
        // launch starts the JavaFX runtime and calls start on a new Launcher instance on the FX
        // application thread.
        launch(Launcher.class, args);
    }

    /**
     * Runs on the FX thread. The order of steps matters: services first, then views, then the
     * window, then HID monitoring.
     */
    @Override
    public void start(Stage stage) {
        // HistoryController 与 DataCompareController 加载视图时即查询数据库，须先于 FxmlContext 初始化
        LanguageUtils.init();
        FontUtils.init();
        SQLiteInitializer.initializeDatabase();
        DeviceDataRepository.unifyData();

        // Both contexts receive the same primary stage, so the rest of the program can reach the
        // window through either one.
        StageContext.setPrimaryStage(stage);
        CodecContext.setPrimaryStage(stage);
        // The style must be set before show. The header view replaces the system title bar.
        stage.initStyle(StageStyle.UNDECORATED);

        BorderPane windowsView = FxmlContext.getWindowsView();
        AnchorPane headerView = FxmlContext.getHeaderView();
        // 语言与设置按钮放在标题栏的窗口按钮左侧
        ((HBox) headerView.lookup("#switchButtonBox")).getChildren().add(FxmlContext.getSwitchButtonView());
        windowsView.setTop(headerView);
        windowsView.setCenter(FxmlContext.getGuideView());
        stage.setScene(SceneContext.getWindowsScene());
        stage.show();

        // Monitoring starts only after show, so attach events for a device that is already plugged
        // in arrive once the window and the guide page exist.
        startHidServices();
    }

    /**
     * Called by JavaFX when the application exits.
     */
    @Override
    public void stop() {
        if (hidServices != null) {
            hidServices.shutdown();
        }
    }

    private static void startHidServices() {
        HidServicesSpecification spec = new HidServicesSpecification();
        // 先注册监听再启动：启动时的首次扫描会把已插入的设备当作新插入的设备上报
        spec.setAutoStart(false);
        hidServices = HidManager.getHidServices(spec);
        hidServices.addHidServicesListener(new HidServicesListener() {
            @Override
            public void hidDeviceAttached(HidServicesEvent event) {
                deviceAttached(event.getHidDevice());
            }

            @Override
            public void hidDeviceDetached(HidServicesEvent event) {
                deviceDetached(event.getHidDevice());
            }

            @Override
            public void hidFailure(HidServicesEvent event) {
                LoggingUtils.warn(true, "HID failure: {}", event);
            }

            @Override
            public void hidDataReceived(HidServicesEvent event) {
            }
        });
        hidServices.start();
    }

    /**
     * 记录仪插入：可在任意线程调用，设备读取期间阻塞，数据下载在程序自己的任务中进行
     */
    public static void deviceAttached(HidDevice device) {
        // Events for any other HID device are ignored, so they change neither the context nor the
        // page.
        if (!ConfigUtils.isTargetDevice(device)) {
            return;
        }
        LoggingUtils.info(true, "Device attached: {}", device.getProduct());
        // The device, the current device and the connected flag are all set before loadDeviceData
        // is called.
        ConfigContext.setDevice(device);
        ConfigContext.setCurrentDevice(device);
        ConfigContext.setDeviceStillConnected(true);
        FxmlContext.getMainContentController().loadDeviceData();
    }

    /**
     * 记录仪拔出：清空概览并显示引导页
     */
    public static void deviceDetached(HidDevice device) {
        if (!ConfigUtils.isTargetDevice(device)) {
            return;
        }
        LoggingUtils.info(true, "Device detached: {}", device.getProduct());
        // The flag and the device reference are cleared on the calling thread. The page reset goes
        // through runLater because HID callbacks may arrive off the FX thread.
        ConfigContext.setDeviceStillConnected(false);
        ConfigContext.setDevice(null);
        Platform.runLater(() -> {
            PageLoad.clearDeviceInfo();
            PageLoad.setPage(PageMode.OVERVIEW);
        });
    }
}
