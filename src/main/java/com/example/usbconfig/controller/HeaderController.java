/*
 * Runs the window's custom top bar. Nav clicks become page requests through PageLoad.setPage. The
 * icon and label that match the page mode held in ConfigContext are highlighted, and the primary
 * stage can be dragged, maximized, minimized and closed from the bar. setActivePage switches pages
 * on the FX thread by swapping the center of the shared BorderPane from FxmlContext for the view
 * that fits the connected device's protocol type. A listener on the current page mode keeps the
 * highlight in step, so any code that sets the mode also updates the bar.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.context.StageContext;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.enums.PageMode;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.transfer.PageLoad;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class HeaderController implements Initializable, LanguageUtils.LanguageListener {

    @FXML
    private AnchorPane anchorPane;
    @FXML
    private VBox topBar;

    @FXML
    private ImageView configIcon;

    @FXML
    private ImageView overview;

    @FXML
    private ImageView history;

    @FXML
    private ImageView dataCompare;

    @FXML
    private Label overviewTitle;

    @FXML
    private Label configTitle;

    @FXML
    private Label historyTitle;

    @FXML
    private Label dataTitle;

    /**
     * Scene coordinates of the mouse-press point inside the window. A drag subtracts them from the
     * screen position so that the same point stays under the cursor.
     */
    private double xOffset = 0;
    private double yOffset = 0;

    /**
     * Window bounds saved when maximizing and put back on the next toggle; they hold meaningful
     * values only while isMaximized is true.
     */
    private double originalWidth;
    private double originalHeight;
    private double originalX;
    private double originalY;
    /**
     * This controller's own maximize flag, separate from the Stage's maximized property, because
     * handleMaximize resizes the stage by hand to the screen's visual bounds.
     */
    private boolean isMaximized = false;

    /**
     * Each nav item has a selected and a default image. The URLs are resolved once at class load
     * from absolute classpath paths, through SidebarController's class.
     */
    public static final String CONFIG_SELECTED_ICON = SidebarController.class.getResource("/assets/image/icon/configIcon_select@2x.png").toExternalForm();
    public static final String CONFIG_ICON = SidebarController.class.getResource("/assets/image/icon/configuration@2x.png").toExternalForm();
    public static final String OVERVIEW_SELECTED_ICON = SidebarController.class.getResource("/assets/image/icon/overview_select@2x.png").toExternalForm();
    public static final String OVERVIEW_ICON = SidebarController.class.getResource("/assets/image/icon/overviewIcon.png").toExternalForm();
    public static final String HISTORY_SELECTED_ICON = SidebarController.class.getResource("/assets/image/icon/historyData_select@2x.png").toExternalForm();
    public static final String HISTORY_ICON = SidebarController.class.getResource("/assets/image/icon/historyData@2x.png").toExternalForm();
    public static final String DATA_SELECTED_ICON = SidebarController.class.getResource("/assets/image/icon/dataCompare_select@2x.png").toExternalForm();
    public static final String DATA_ICON = SidebarController.class.getResource("/assets/image/icon/dataCompare@2x.png").toExternalForm();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Both helpers install handlers on topBar. Each setOnMouse… call replaces any earlier
        // handler of the same event type.
        initDrag();
        initDoubleClickMaximize();

        // 注册语言监听器，语言变化时更新界面文本
        LanguageUtils.addLanguageListener(this);
        // The listener fires only on later language changes, so the labels are filled once here
        // for the starting language.
        updateLabels(LanguageUtils.getResourceBundle());

        // The update is posted with runLater so it runs on the FX thread whatever thread set the
        // mode. A null mode is skipped because switching on a null enum in syncUIState would throw
        // a NullPointerException.
        ConfigContext.currentPageModeProperty().addListener((observable, oldMode, newMode) -> {
            if (newMode != null) {
                Platform.runLater(() -> syncUIState(newMode));
            }
        });
        // 初始化：同步一次当前状态
        syncUIState(ConfigContext.getCurrentPageMode());
    }

    @Override
    public void onLanguageChange() {
        // 当语言变化时，重新加载当前语言的资源包并更新界面文本
        updateLabels(LanguageUtils.getResourceBundle());
    }

    /**
     * 更新界面上的文本标签
     */
    public void updateLabels(ResourceBundle bundle) {
        // Each key must exist in the bundle; getString throws MissingResourceException otherwise.
        overviewTitle.setText(bundle.getString("sidebar.overview"));
        configTitle.setText(bundle.getString("sidebar.configuration"));
        historyTitle.setText(bundle.getString("sidebar.historyData"));
        dataTitle.setText(bundle.getString("sidebar.dataCompare"));
    }

    /**
     * 根据 PageMode 同步图标和标题的样式状态
     */
    private void syncUIState(PageMode mode) {
        // 先重置所有为默认状态
        overview.setImage(new Image(OVERVIEW_ICON));
        // All four items are reset before one is highlighted, so at most one item ends up selected
        // whatever the previous mode was.
        configIcon.setImage(new Image(CONFIG_ICON));
        history.setImage(new Image(HISTORY_ICON));
        dataCompare.setImage(new Image(DATA_ICON));
        resetLabelStyles(overviewTitle, configTitle, historyTitle, dataTitle);

        // GRAPH, OLD_GRAPH and PRESSURE_GRAPH light up the overview item because showOverview
        // replaces OVERVIEW with one of these three, depending on the protocol type.
        switch (mode) {
            case OVERVIEW:
            case GRAPH:
            case OLD_GRAPH:
            case PRESSURE_GRAPH:
                overview.setImage(new Image(OVERVIEW_SELECTED_ICON));
                applySelectedStyle(overviewTitle);
                break;

            case CONFIG:
                configIcon.setImage(new Image(CONFIG_SELECTED_ICON));
                applySelectedStyle(configTitle);
                break;
            case HISTORY:
                history.setImage(new Image(HISTORY_SELECTED_ICON));
                applySelectedStyle(historyTitle);
                break;
            case DATA_COMPARE:
                dataCompare.setImage(new Image(DATA_SELECTED_ICON));
                applySelectedStyle(dataTitle);
                break;
            // Modes not listed above repeat the reset, so nothing is shown as selected.
            default:
                overview.setImage(new Image(OVERVIEW_ICON));
                configIcon.setImage(new Image(CONFIG_ICON));
                history.setImage(new Image(HISTORY_ICON));
                dataCompare.setImage(new Image(DATA_ICON));
                resetLabelStyles(overviewTitle, configTitle, historyTitle, dataTitle);
                break;
        }
    }

    /**
     * Swaps the "default" style class for "selected". The contains check keeps the class list free
     * of duplicates when the same mode is applied repeatedly.
     */
    private void applySelectedStyle(Label label) {
        label.getStyleClass().removeAll("default");
        if (!label.getStyleClass().contains("selected")) {
            label.getStyleClass().add("selected");
        }
    }

    /**
     * Inverse of applySelectedStyle for every label passed in: removes "selected" and adds
     * "default" at most once.
     */
    private void resetLabelStyles(Label... labels) {
        for (Label label : labels) {
            label.getStyleClass().removeAll("selected");
            if (!label.getStyleClass().contains("default")) {
                label.getStyleClass().add("default");
            }
        }
    }

// 概述
    @FXML
    public void handleOverviewClick() {
        PageLoad.setPage(PageMode.OVERVIEW);
    }
// 配置
    @FXML
    private void handleConfigIconClick() {
        // 检查设备连接状态
        if (!ConfigContext.isDeviceStillConnected()) {
            // Without a connected device the click does nothing.
            return;
        }
        // 检查报警信息是否存在
        AlarmInfoDTO alarmInfoDTO = ConfigContext.getAlarmInfoDTO();
        if (alarmInfoDTO == null) {
            // The password data comes from the alarm info, so no navigation happens until that
            // info has been read from the device.
            return;
        }
        // 设置了软件密码（长度不为 0xFF）时，与侧栏一样先输入密码
        if (alarmInfoDTO.getSoftwarePasswordLength() != 0xFF) {
            // The CONFIG page is requested only from the callback given to the sidebar's dialog.
            // The return keeps the flow from falling through to the unguarded setPage below.
            FxmlContext.getSidebarController().showPasswordInputDialog(alarmInfoDTO.getSoftwarePassword().trim(), () -> PageLoad.setPage(PageMode.CONFIG));
            return;
        }
        PageLoad.setPage(PageMode.CONFIG);
    }
//  历史数据
    @FXML
    private void handleHistoryClick() {
        PageLoad.setPage(PageMode.HISTORY);
    }
// 数据比对
    @FXML
    private void handleDataCompareClick() {
        PageLoad.setPage(PageMode.DATA_COMPARE);
    }

    // 更新标签样式
    private void updateLabelStyles(Label selected, Label... others) {
        // 设置选中标签样式
        for (Label label : new Label[]{selected}) {
            // The single selected label gets the same treatment as in applySelectedStyle.
            label.getStyleClass().removeAll("default");
            if (!label.getStyleClass().contains("selected")) {
                label.getStyleClass().add("selected");
            }
        }

        // 设置其他标签样式
        for (Label label : others) {
            // Every label in others gets the same treatment as in resetLabelStyles.
            label.getStyleClass().removeAll("selected");
            if (!label.getStyleClass().contains("default")) {
                label.getStyleClass().add("default");
            }
        }
    }

    /**
     * 更新图标并重置其他图标为默认状态
     */
    public void updateIcons(ImageView view, String icon, String path) {
        // Sets the chosen image on the given view, then gives the other three items their default
        // images.
        view.setImage(new Image(icon));
        // 重置其他图标为默认状态
        resetOtherIcons(view);
    }

    /**
     * 重置其他图标为默认状态
     */
    private void resetOtherIcons(ImageView current) {
        // Views are compared by reference, so only the exact field instance passed in keeps its
        // image.
        if (current != overview) overview.setImage(new Image(OVERVIEW_ICON));
        if (current != configIcon) configIcon.setImage(new Image(CONFIG_ICON));
        if (current != history) history.setImage(new Image(HISTORY_ICON));
        if (current != dataCompare) dataCompare.setImage(new Image(DATA_ICON));
    }

    // 将概述项设为选中状态
    public void selectOverview() {
        // 处理图标
        updateIcons(overview, OVERVIEW_SELECTED_ICON, OVERVIEW_ICON);

        // 处理标签样式
        updateLabelStyles(overviewTitle, configTitle, historyTitle);

        // 重置其他菜单项为默认图标
        resetOtherIcons(overview);
    }

    /**
     * Highlights the overview item, then chooses the center content. Without a device, the guide
     * view is shown and all highlights are cleared. Otherwise the page mode is set to the
     * protocol's graph variant, and the matching main content view goes into the window center
     * with its graph view inside it.
     */
    private void showOverview() {
        updateIcons(overview, OVERVIEW_SELECTED_ICON, OVERVIEW_ICON);
        updateLabelStyles(overviewTitle, configTitle, historyTitle);
        resetOtherIcons(overview);
        ProtocolType protocolType = ConfigContext.getProtocolType();
        // 从FxmlContext中获取所有实例
        BorderPane windowsView = FxmlContext.getWindowsView();
        StackPane oldGraphView = FxmlContext.getOldGraphView();
        StackPane graphView = FxmlContext.getGraphView();
        StackPane pressureGraphView = FxmlContext.getPressureGraphView();
        StackPane guideView = FxmlContext.getGuideView();
        // This branch undoes the highlight applied just above, so the bar shows nothing selected
        // while the guide is shown.
        if (!ConfigContext.isDeviceStillConnected()) {
            windowsView.setCenter(guideView);
            overview.setImage(new Image(HeaderController.OVERVIEW_ICON));
            configIcon.setImage(new Image(HeaderController.CONFIG_ICON));
            history.setImage(new Image(HeaderController.HISTORY_ICON));
            dataCompare.setImage(new Image(HeaderController.DATA_ICON));
            resetLabelStyles(
                    overviewTitle,
                    configTitle,
                    historyTitle,
                    dataTitle
            );
            return;
        }
        // Setting the mode fires the listener registered in initialize, which highlights overview
        // again for each of the three graph modes. A protocol type not listed here leaves the
        // window center as it was.
        switch (protocolType) {
            case USB_V2:
                ConfigContext.setCurrentPageMode(PageMode.GRAPH);
                windowsView.setCenter(FxmlContext.getMainContentView());
                FxmlContext.getMainContentView().setCenter(graphView);
                break;
            case USB_V1:
                ConfigContext.setCurrentPageMode(PageMode.OLD_GRAPH);
                windowsView.setCenter(FxmlContext.getOldMainContentView());
                FxmlContext.getOldMainContentView().setCenter(oldGraphView);
                break;
            case PRE_V1:
                ConfigContext.setCurrentPageMode(PageMode.PRESSURE_GRAPH);
                windowsView.setCenter(FxmlContext.getPressureMainContentView());
                FxmlContext.getPressureMainContentView().setCenter(pressureGraphView);
                break;
        }
    }

    /**
     * Uses the same protocol-to-layout mapping as showOverview, with the config view as the inner
     * center. The connection is not checked here.
     */
    private void showConfig() {
        updateIcons(configIcon, CONFIG_SELECTED_ICON, CONFIG_ICON);
        updateLabelStyles(configTitle, overviewTitle, historyTitle, dataTitle);
        resetOtherIcons(configIcon);
        // 动态获取所有实例
        BorderPane windowsView = FxmlContext.getWindowsView();
        StackPane configView = FxmlContext.getConfigView();
        StackPane pressureConfigView = FxmlContext.getPressureConfigView();
        ProtocolType protocolType = ConfigContext.getProtocolType();
        switch (protocolType) {
            case USB_V2:
                windowsView.setCenter(FxmlContext.getMainContentView());
                FxmlContext.getMainContentView().setCenter(configView);
                break;
            case USB_V1:
                windowsView.setCenter(FxmlContext.getOldMainContentView());
                FxmlContext.getOldMainContentView().setCenter(FxmlContext.getOldConfigView());
                break;
            case PRE_V1:
                windowsView.setCenter(FxmlContext.getPressureMainContentView());
                FxmlContext.getPressureMainContentView().setCenter(pressureConfigView);
                break;
        }
    }

    private void showHistory() {
        updateIcons(history, HISTORY_SELECTED_ICON, HISTORY_ICON);
        updateLabelStyles(historyTitle, overviewTitle, configTitle, dataTitle);

        // 获取控制器并加载数据
        HistoryController historyController = FxmlContext.getHistoryController();
        // The history data and the date picker are refreshed before the view is placed, so the
        // page is up to date when it appears.
        historyController.loadData();
        historyController.updateDatePicker();

        // 获取主容器并设置内容
        BorderPane windowsView = FxmlContext.getWindowsView();
        // History and data-compare views replace the whole window center rather than sitting
        // inside a main content view.
        windowsView.setCenter(FxmlContext.getHistoryView());
        windowsView.setRight(null); // 清除右侧面板
    }

    private void showDataCompare() {
        updateIcons(dataCompare, DATA_SELECTED_ICON, DATA_ICON);
        updateLabelStyles(dataTitle, overviewTitle, configTitle, historyTitle);

        // 获取控制器（触发初始化）
        FxmlContext.getDataCompareController();

        // 获取主容器并设置内容
        BorderPane windowsView = FxmlContext.getWindowsView();
        windowsView.setCenter(FxmlContext.getDataCompareView());
        windowsView.setRight(null); // 清除右侧面板
    }

    // 根据页面模式统一处理页面
    public void setActivePage(PageMode mode) {
        // Every page switch is deferred to the FX thread. Modes other than these four, such as the
        // graph modes, are ignored here.
        Platform.runLater(() -> {
            switch (mode) {
                case OVERVIEW:
                    showOverview();
                    break;
                case CONFIG:
                    showConfig();
                    break;
                case HISTORY:
                    showHistory();
                    break;
                case DATA_COMPARE:
                    showDataCompare();
                    break;
                default:
                    break;
            }
        });
    }

    // ===== 窗口控制区域 =====
    private void initDrag() {
        // Example: a press at scene (100, 10) followed by a drag to screen (600, 310) places the
        // stage at (500, 300).
        topBar.setOnMousePressed(e -> {
            xOffset = e.getSceneX();
            yOffset = e.getSceneY();
        });

        topBar.setOnMouseDragged(e -> {
            Stage stage = StageContext.getPrimaryStage();
            stage.setX(e.getScreenX() - xOffset);
            stage.setY(e.getScreenY() - yOffset);
        });
    }

    private void initDoubleClickMaximize() {
        topBar.setOnMouseClicked(event -> {
            // Only a count of exactly 2 toggles the window; a third rapid click reports 3 and is
            // ignored.
            if (event.getClickCount() == 2) {
                handleMaximize();
            }
        });
    }

    @FXML
    public void handleMinimize() {
        StageContext.getPrimaryStage().setIconified(true);
    }

    @FXML
    public void handleMaximize() {
        Stage stage = StageContext.getPrimaryStage();

        // Restores the bounds saved by the previous maximize.
        if (isMaximized) {
            // 从最大化恢复到原始大小和位置
            stage.setX(originalX);
            stage.setY(originalY);
            stage.setWidth(originalWidth);
            stage.setHeight(originalHeight);
            isMaximized = false;
        } else {
            // 保存当前窗口的大小和位置
            originalWidth = stage.getWidth();
            originalHeight = stage.getHeight();
            originalX = stage.getX();
            originalY = stage.getY();

            // 获取当前窗口所在的屏幕
            Screen currentScreen = getCurrentScreen(stage);
            Rectangle2D bounds = currentScreen.getVisualBounds();

            // 最大化到当前屏幕（填满整个屏幕，但不包括任务栏）
            stage.setX(bounds.getMinX());
            stage.setY(bounds.getMinY());
            stage.setWidth(bounds.getWidth());
            stage.setHeight(bounds.getHeight());

            isMaximized = true;
        }
    }

    // 获取窗口当前所在的屏幕
    private Screen getCurrentScreen(Stage stage) {
        // The screen is chosen by the stage's center point, checked as a 1×1 rectangle. Example: x
        // = 1800 and width = 400 give a center of 2000, which lies on a second monitor starting at
        // 1920.
        double stageCenterX = stage.getX() + stage.getWidth() / 2;
        double stageCenterY = stage.getY() + stage.getHeight() / 2;

        java.util.List<Screen> screens = Screen.getScreensForRectangle(stageCenterX, stageCenterY, 1, 1);
        return screens.get(0); // 通常返回第一个屏幕
    }

    @FXML
    public void handleClose() {
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(resourceBundle.getString("exit.alert.title"));
        alert.setHeaderText(null);
        alert.setContentText(resourceBundle.getString("exit.alert.content"));

        // 创建自定义按钮
        ButtonType confirmButton = new ButtonType(resourceBundle.getString("exit.alert.button.confirm"), ButtonType.OK.getButtonData());
        // Taking ButtonData from OK and CANCEL gives the custom buttons the usual dialog roles, so
        // closing the dialog counts as cancel.
        ButtonType cancelButton = new ButtonType(resourceBundle.getString("exit.alert.button.cancel"), ButtonType.CANCEL.getButtonData());

        // 设置按钮
        alert.getButtonTypes().setAll(confirmButton, cancelButton);

        // 显示对话框并处理结果
        Optional<ButtonType> result = alert.showAndWait();

        // ButtonType is compared by reference, so only the custom confirm instance exits; closing
        // or cancelling just logs.
        if (result.isPresent() && result.get() == confirmButton) {
            LoggingUtils.info("Exiting application...");
            // 关闭应用程序
            Platform.exit();
            // System.exit follows Platform.exit so the JVM ends even if other non-daemon threads
            // are still running.
            System.exit(0);
        } else {
            LoggingUtils.info("Exit cancelled.");
        }
    }
}
