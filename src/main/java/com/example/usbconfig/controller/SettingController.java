/*
 * Drives the settings page: it fills the language, date-format, timezone, temperature-unit and
 * pressure-unit boxes, selects the values now in force, and keeps each later choice in a pending
 * field without applying it. Confirming writes the pending values that differ from the current
 * ones to LanguageUtils, DateFormatManager and SettingsManager, inside one SettingsManager batch.
 * It then redraws the live device view for the connected protocol, then the open history record's
 * view on a background thread, and only after both hides the loading overlay and runs the close
 * callback. Two side boxes switch the content pane between the saved basic-settings nodes and a
 * generated about panel, and a language listener relabels the page.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.controller.Pressure.PressureConfigController;
import com.example.usbconfig.controller.Pressure.PressureGraphController;
import com.example.usbconfig.controller.Pressure.PressureHistoryGraphController;
import com.example.usbconfig.controller.Pressure.PressureHistoryMainContentController;
import com.example.usbconfig.controller.Pressure.PressureHistorySideContentController;
import com.example.usbconfig.controller.Pressure.PressureMainContentController;
import com.example.usbconfig.controller.Pressure.PressureSideContentController;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataInfoDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.HistoryInfoDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.PressureUnit;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.transfer.PageLoad;
import com.example.usbconfig.util.AlarmTriggerUtils;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.HistoryUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.jfree.chart.JFreeChart;

/**
 * Registered as a LanguageUtils listener in initialize, so any language switch, including one made
 * by applySettings, relabels this page through onLanguageChange.
 */
public class SettingController implements Initializable, LanguageUtils.LanguageListener {
    @FXML
    private HBox aboutUsButton;
    @FXML
    private HBox basicSetButton;

    @FXML
    private VBox basicSetView;

    @FXML
    private Label basicSetTitle;

    @FXML
    private Label aboutUsTitle;

    @FXML
    private Label settingTitle;

    @FXML
    private Label dateFormatTitle;

    @FXML
    private Label languageTitle;

    @FXML
    private Label utcTitle;

    @FXML
    private Label temUnitTitle;

    @FXML
    private Label preUnitTitle;

    @FXML
    private ComboBox<String> languageComboBox;

    @FXML
    private ComboBox<String> dateFormatComboBox;

    @FXML
    private ComboBox<String> utcComboBox;

    @FXML
    private ComboBox<String> temUnitComboBox;

    @FXML
    private ComboBox<String> preUnitComboBox;

    @FXML
    public Button closeButton;
    @FXML
    public Button confirmButton;
    
    /**
     * Covers the page while applySettings runs; showLoading checks it for null, so a layout
     * without it still works.
     */
    @FXML
    private StackPane loadingOverlay;
    
    @FXML
    private Label loadingLabel;

    /**
     * Set by the page's owner through setOnClose and run by handleClose once applying has
     * finished; while it is null, closing does nothing.
     */
    private Runnable onClose;

    /**
     * The side HBox that currently has the "hBox-side" style class and the highlighted label
     * colour; it is null until the first selectButton call in initialize.
     */
    private HBox currentSelectedBox = null;

    /**
     * Snapshot of basicSetView's children taken in initialize, so the basic tab can put the same
     * node instances back after the about panel has replaced them, keeping their combo-box
     * selections.
     */
    private List<Node> originalContent;
    
    // 缓存待应用的设置值
    private String pendingLanguage;
    /**
     * Position in dateFormatComboBox's list, passed unchanged to DateFormatManager.setFormat;
     * getSelectedIndex gives -1 when nothing is selected.
     */
    private int pendingDateFormatIndex;
    /**
     * Holds a label such as "UTC+08:00", the same text shown in utcComboBox and compared with
     * DateFormatManager's effective timezone.
     */
    private String pendingTimezone;
    private String pendingTempUnit;
    private String pendingPressureUnit;

    /**
     * The order matters: each box gets its items before anything is selected, because
     * select(String) and select(int) only match entries already present. Pending values are read
     * after the selections, and the unit boxes are selected last in initUnitComboBoxes.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 初始化语言选项
        languageComboBox.getItems().addAll("English", "中文", "Русский");
        // 动态生成UTC时区列表
        List<String> utcItems = generateUtcItems();
        // setAll replaces any items the FXML supplied with the 49 generated labels, ordered from
        // UTC+12:00 down to UTC-12:00.
        utcComboBox.getItems().setAll(utcItems);
        
        // 初始化温度单位选项
        temUnitComboBox.getItems().addAll("°C", "°F");
        
        // 初始化压力单位选项
        preUnitComboBox.getItems().addAll("bar", "psi", "kPa");

        // 初始化日期格式选项
        dateFormatComboBox.getItems().addAll(
                "MM/dd/yy HH:mm:ss",
                "dd/MM/yy HH:mm:ss",
                "yy/MM/dd HH:mm:ss"
        );

        // 获取当前语言设置
        String currentLang = LanguageUtils.getCurrentLocale().getLanguage();

        // 设置默认选择的语言
        switch (currentLang) {
            // Maps the current locale's language code to a display name, which must equal an item
            // text exactly to be selected; any other code, such as "de", falls to English.
            case "zh":
                languageComboBox.getSelectionModel().select("中文");
                break;
            case "ru":
                languageComboBox.getSelectionModel().select("Русский");
                break;
            default:
                languageComboBox.getSelectionModel().select("English");
        }

        // 初始化待应用的语言设置
        pendingLanguage = languageComboBox.getValue();

        // 准备一个ListCell工厂，用于日期格式
        dateFormatComboBox.setCellFactory(listView -> new ListCell<String>() {
            // Only the shown text is upper-cased; the item value stays the original pattern, so
            // "dd/MM/yy HH:mm:ss" is displayed as "DD/MM/YY HH:MM:SS" while the selected index is
            // unchanged.
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                } else {
                    // Non-empty cells always carry one of the three pattern strings here, so item
                    // is not null in this branch.
                    setText(item.toUpperCase());
                }
            }
        });

        // 设置当前选中项的显示样式，这里同样使用大写
        dateFormatComboBox.setButtonCell(new ListCell<String>() {
            // The button cell shows the closed box's current value, so it gets the same
            // upper-casing as the list cells and the two look alike.
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item.toUpperCase());
            }
        });

        // 设置当前选中的日期格式
        DateFormatManager manager = DateFormatManager.getInstance();
        int currentFormatIndex = manager.getFormatIndex();
        // Selection is by position, so the list order defines which index is later stored through
        // setFormat.
        dateFormatComboBox.getSelectionModel().select(currentFormatIndex);

        // handle the system's time zone and UTC offset
        String currentTimezone;
        // Reads the "isTimezoneManual" flag from the user preferences node for DateFormatManager's
        // package; it is false when it was never stored.
        boolean isManual = Preferences.userNodeForPackage(DateFormatManager.class)
                .getBoolean("isTimezoneManual", false);

        // A manually chosen timezone is taken from DateFormatManager as a stored label; otherwise
        // a label is built from the system zone.
        if (isManual) {
            // 用户手动设置的时区
            currentTimezone = DateFormatManager.getInstance().getEffectiveTimezone();
        } else {
            // 系统默认时区
            ZoneId systemZone = ZoneId.systemDefault();
            // The offset is taken at the current instant, so a zone with daylight saving gives its
            // summer or winter offset depending on when the page opens.
            Instant now = Instant.now();
            ZoneOffset offset = systemZone.getRules().getOffset(now);
            String offsetId = offset.getId();
            // ZoneOffset uses the ID "Z" for a zero offset, which would not match any list label,
            // so it becomes "UTC+00:00"; any other ID, such as "+05:30", is prefixed to give
            // "UTC+05:30".
            if ("Z".equals(offsetId)) {
                currentTimezone = "UTC+00:00";
            } else {
                currentTimezone = "UTC" + offsetId;
            }
        }

        // Selects the matching label; the string is also stored as the pending timezone so
        // confirming without a change compares equal.
        utcComboBox.getSelectionModel().select(currentTimezone);
        pendingTimezone = currentTimezone;

        // 初始化待应用的日期格式设置（在选择完成后）
        pendingDateFormatIndex = dateFormatComboBox.getSelectionModel().getSelectedIndex();
        
        // The returned instance is not kept here; the unit values are read from it later in
        // initUnitComboBoxes.
        SettingsManager.getInstance();
        
        // 初始化待应用的单位设置
        pendingTimezone = utcComboBox.getValue(); // 在选择完成后记录待应用的时区设置
        // The unit boxes have no selection yet at this point, so these two values are null until
        // initUnitComboBoxes selects the units and reads them again.
        pendingTempUnit = temUnitComboBox.getValue();
        pendingPressureUnit = preUnitComboBox.getValue();
        
        // 添加选择事件监听器
        utcComboBox.setOnAction(event -> {
            // Each box's action handler only records its value in a pending field; nothing takes
            // effect until confirm, so closing the page some other way leaves every setting as it
            // was.
            pendingTimezone = utcComboBox.getValue();
        });
        
        temUnitComboBox.setOnAction(event -> {
            pendingTempUnit = temUnitComboBox.getValue();
        });
        
        preUnitComboBox.setOnAction(event -> {
            pendingPressureUnit = preUnitComboBox.getValue();
        });
        
        languageComboBox.setOnAction(event -> {
            pendingLanguage = languageComboBox.getValue();
        });
        
        dateFormatComboBox.setOnAction(event -> {
            // Tracks the index rather than the text, because the text shown is upper-cased and the
            // index is what setFormat expects.
            pendingDateFormatIndex = dateFormatComboBox.getSelectionModel().getSelectedIndex();
        });

        // 保存原始内容
        originalContent = new ArrayList<>(basicSetView.getChildren());

        // 确保初始内容加载
        basicSetView.getChildren().setAll(originalContent);
        // 初始化按钮状态
        aboutUsButton.setOnMouseClicked(event -> aboutUsButtonClick(event));
        // The side entries are HBoxes rather than buttons, so they take mouse-click handlers
        // instead of action handlers.
        basicSetButton.setOnMouseClicked(event -> basicSetButtonClick(event));
        // 默认选中 basicSetButton
        selectButton(basicSetButton);
        // 事件处理
        confirmButton.setOnAction(event -> {
            // 立即禁用按钮，防止重复点击
            confirmButton.setDisable(true);
            // The button is disabled before applySettings so a second click cannot start another
            // apply run while the first is refreshing views; the page closes at the end of that
            // run.
            applySettings();
        });

        // After registering, later language switches call onLanguageChange; the next two lines
        // label the page once for the language in force now.
        LanguageUtils.addLanguageListener(this);
        ResourceBundle bundles = LanguageUtils.getResourceBundle();
        updateLabels(bundles);
        
        // 初始化单位下拉框
        initUnitComboBoxes();
    }

    /**
     * Selects the effective units by value, so the strings SettingsManager returns must equal the
     * item texts ("°C", "°F", "bar", "psi", "kPa") to be matched. The pending unit fields are then
     * taken from the resulting selections.
     */
    private void initUnitComboBoxes() {
        // 获取当前设置并设置下拉框
        SettingsManager settingsManager = SettingsManager.getInstance();
        String tempUnit = settingsManager.getEffectiveTempUnit();
        String pressureUnit = settingsManager.getEffectivePressureUnit();
        
        // 设置温度单位下拉框
        temUnitComboBox.getSelectionModel().select(tempUnit);
        
        // 设置压力单位下拉框
        preUnitComboBox.getSelectionModel().select(pressureUnit);
        
        // 初始化待应用的设置
        pendingTempUnit = temUnitComboBox.getValue();
        // This is where the pending units first get values, since earlier in initialize the boxes
        // had no selection.
        pendingPressureUnit = preUnitComboBox.getValue();
    }

    /**
     * 显示/隐藏加载遮罩
     */
    private void showLoading(boolean show, String message) {
        // Visibility and managed are set together, so a hidden overlay also takes no layout space.
        if (loadingOverlay != null) {
            loadingOverlay.setVisible(show);
            loadingOverlay.setManaged(show);
        }
        // A null message leaves the label's text as it is, as in the showLoading(false, null) call
        // made when applying finishes.
        if (loadingLabel != null && message != null) {
            loadingLabel.setText(message);
        }
    }
    
    /**
     * 检查语言是否有变化
     */
    private boolean isLanguageChanged() {
        // With no pending choice there is nothing to switch, so it reports no change.
        if (pendingLanguage == null) {
            return false;
        }
        String currentLang = LanguageUtils.getCurrentLocale().getLanguage();
        String pendingLangCode;
        // Uses the same display-name-to-code mapping as initialize; for example, current "ru" with
        // pending "中文" gives "zh" != "ru", so it returns true. Only language codes are compared.
        switch (pendingLanguage) {
            case "中文":
                pendingLangCode = "zh";
                break;
            case "Русский":
                pendingLangCode = "ru";
                break;
            default:
                pendingLangCode = "en";
                break;
        }
        return !currentLang.equals(pendingLangCode);
    }
    
    /**
     * 应用设置（语言、日期格式、时区、温度单位、压力单位）
     * 使用批量更新优化，避免多次刷新
     */
    private void applySettings() {
        // 立即禁用确定按钮，防止重复点击
        confirmButton.setDisable(true);
        
        // 显示加载遮罩
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // The bundle is read before any language switch, so the "applying" message is shown in the
        // language in force when confirm was pressed.
        showLoading(true, bundle.getString("setting.applying"));
        
        // 检查语言是否有变化
        boolean languageChanged = isLanguageChanged();
        
        // 使用批量更新模式，避免多次刷新
        SettingsManager settingsManager = SettingsManager.getInstance();
        // Setters called between beginBatch and endBatch are grouped into one update; endBatch is
        // in the finally block so batch mode ends even if one of the steps throws.
        settingsManager.beginBatch();
        
        try {
            // 1. 应用语言设置（如果有变化）
            if (languageChanged) {
                // The English fallback only matters when pendingLanguage is null, and
                // isLanguageChanged already returns false in that case.
                String language = pendingLanguage != null ? pendingLanguage : "English";
                switch (language) {
                    case "中文":
                        LanguageUtils.switchLanguage("zh");
                        break;
                    case "Русский":
                        LanguageUtils.switchLanguage("ru");
                        break;
                    default:
                        LanguageUtils.switchLanguage("en");
                }
            }
            
            // 2. 应用日期格式
            DateFormatManager dateFormatManager = DateFormatManager.getInstance();
            // The format is written only when the index differs from the stored one, so an
            // unchanged choice causes no update.
            int currentFormatIndex = dateFormatManager.getFormatIndex();
            if (pendingDateFormatIndex != currentFormatIndex) {
                dateFormatManager.setFormat(pendingDateFormatIndex);
            }
            
            // 3. 应用时区设置
            if (pendingTimezone != null) {
                // Compares against the effective timezone, which covers both a manual value and
                // one derived from the system, so re-confirming the shown label does not store it
                // again.
                String currentEffectiveTimezone = dateFormatManager.getEffectiveTimezone();
                if (!pendingTimezone.equals(currentEffectiveTimezone)) {
                    dateFormatManager.setTimezone(pendingTimezone);
                }
            }
            
            // 4. 应用温度单位设置
            if (pendingTempUnit != null) {
                // The unit setters are called whenever a value is present, even if it is
                // unchanged; grouping them in the batch is what keeps the refresh down to one.
                settingsManager.setTempUnit(pendingTempUnit);
            }
            
            // 5. 应用压力单位设置
            if (pendingPressureUnit != null) {
                settingsManager.setPressureUnit(pendingPressureUnit);
            }
            
        } finally {
            // 结束批量更新模式
            settingsManager.endBatch();
        }
        
        // 刷新当前连接设备对应协议已记载的趋势图里的温度单位
        Platform.runLater(() -> refreshAllViewsForAllProtocolsWithCallback(() -> {
            // 刷新历史记录页对应协议的趋势图里的温度单位
            new Thread(() -> {
                // This runs on a new thread so the history lookup does not block the JavaFX
                // thread. refreshHistoryView posts its UI work with Platform.runLater before the
                // close task below is posted, and JavaFX runs posted tasks in order, so the
                // history view is redrawn before the overlay is hidden.
                refreshHistoryView();
                // 移除加载遮罩并关闭设置页面
                Platform.runLater(() -> {
                    // Hides the overlay without changing its text, then closes the page through
                    // the owner's callback.
                    showLoading(false, null);
                    handleClose();
                });
            }).start();
        }));
    }

    /**
     * 为所有协议刷新视图（带回调版本）
     * @param callback 图表更新完成后的回调（在JavaFX线程中执行）
     */
    private void refreshAllViewsForAllProtocolsWithCallback(Runnable callback) {
        // Each path runs callback once: after the chart steps for a known protocol whose data is
        // loaded, at once for an unknown protocol or missing data, and at once when no device is
        // connected. This is what lets applySettings hide the overlay and close the page.
        if (ConfigContext.isDeviceStillConnected()) {
            ProtocolType protocol = ConfigContext.getProtocolType();
            switch (protocol) {
                case USB_V1:
                    updateUsbV1WithCallback(callback);
                    break;
                case USB_V2:
                    updateUsbV2WithCallback(callback);
                    break;
                case PRE_V1:
                    updatePre1WithCallback(callback);
                    break;
                default:
                    LoggingUtils.info("首页未知协议：" + protocol);
                    // 即使协议未知，也要执行回调
                    callback.run();
            }
        } else {
            // With no device connected, the shown device information is cleared before going on to
            // the history refresh.
            PageLoad.clearDeviceInfo();
            LoggingUtils.info("设备未连接，仅刷新历史页");
            // 设备未连接时直接执行回调
            callback.run();
        }
    }

    /**
     * Called by LanguageUtils after a switch; it reads the bundle for the new language rather than
     * keeping one.
     */
    @Override
    public void onLanguageChange() {
        updateLabels(LanguageUtils.getResourceBundle());
    }

    /**
     * Each title label gets its text from a fixed bundle key; ResourceBundle.getString throws
     * MissingResourceException for a key the bundle lacks. The confirm button reuses the
     * "report.popup.button.yes" key.
     */
    public void updateLabels(ResourceBundle resources) {
        settingTitle.setText(resources.getString("setting.title"));
        basicSetTitle.setText(resources.getString("setting.basicSet"));
        aboutUsTitle.setText(resources.getString("setting.aboutUs"));
        dateFormatTitle.setText(resources.getString("setting.dateFormat"));
        languageTitle.setText(resources.getString("setting.language"));
        utcTitle.setText(resources.getString("setting.timezone"));
        temUnitTitle.setText(resources.getString("setting.tempUnit"));
        preUnitTitle.setText(resources.getString("setting.pressureUnit"));
        confirmButton.setText(resources.getString("report.popup.button.yes"));
    }

    // 语言切换方法 用于刷新界面更新
    public void switchLanguage(ActionEvent event) {
        String selectedLanguage = languageComboBox.getValue();
        switch (selectedLanguage) {
            case "中文":
                LanguageUtils.switchLanguage("zh");
                break;
            case "Русский":
                LanguageUtils.switchLanguage("ru");
                break;
            default:
                LanguageUtils.switchLanguage("en");
                break;
        }
        // 切换语言后刷新界面
        Platform.runLater(this::refreshAllViewsForAllProtocols);
        Platform.runLater(this::refreshHistoryView);
    }

    /**
     * 为所有协议刷新视图（不带回调版本）
     */
    void refreshAllViewsForAllProtocols() {
        if (ConfigContext.isDeviceStillConnected()) {
            ProtocolType protocol = ConfigContext.getProtocolType();
            switch (protocol) {
                case USB_V1:
                    updateUsbV1();
                    break;
                case USB_V2:
                    updateUsbV2();
                    break;
                case PRE_V1:
                    updatePre1();
                    break;
                default:
                    LoggingUtils.info("首页未知协议：" + protocol);
            }
        } else {
            PageLoad.clearDeviceInfo();
            LoggingUtils.info("设备未连接，仅刷新历史页");
        }
    }

    /**
     * HistoryUtils.thirdHistoryId is read from a static field; a null value or an unknown record
     * ends the method with nothing redrawn.
     */
    private void refreshHistoryView() {
        Integer thirdHistoryId = HistoryUtils.thirdHistoryId;

        if (thirdHistoryId != null) {
            // 根据 historyId 获取协议加载数据
            HistoryInfoDTO historyInfo = DeviceDataRepository.getHistoryInfo(thirdHistoryId);
            if (historyInfo != null) {
                ProtocolType protocol = historyInfo.getProtocolType();
                Platform.runLater(() -> {
                    switch (protocol) {
                        case USB_V1:
                            updateHistoryUsbV1();
                            break;
                        case USB_V2:
                            updateHistoryUsbV2();
                            break;
                        case PRE_V1:
                            updateHistoryPre1();
                            break;
                        default:
                            LoggingUtils.info("历史页未知协议：" + protocol);
                    }
                });
            }
        }
    }

    /**
     * 更新USB_V1协议的UI（带回调，确保图表更新完成后再执行回调）
     * @param callback 图表更新完成后执行的回调
     */
    private void updateUsbV1WithCallback(Runnable callback) {
        // Works from the DTOs cached in ConfigContext for the connected device, not from a new
        // read.
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        TripInfoDTO tripInfoDTO = ConfigContext.getTripInfoDTO();
        AlarmInfoDTO alarmInfoDTO = ConfigContext.getAlarmInfoDTO();
        DataInfoDTO dataInfoDTO = ConfigContext.getDataInfoDTO();

        // A missing alarm or data object becomes an empty list, so the calls below always receive
        // a list.
        List<AlarmPointDTO> alarmPoints = alarmInfoDTO != null ? alarmInfoDTO.getAlarmPointList() : Collections.emptyList();
        // The converted copies are used only to compute limit data; the display calls below get
        // the unconverted alarmPoints.
        List<AlarmPointDTO> normalizedAlarms = normalizeAlarmThresholds(alarmPoints, deviceInfoDTO);
        List dataPoints = dataInfoDTO != null ? dataInfoDTO.getDataPointList() : Collections.emptyList();
        // Limit data is derived from the data points checked against the normalized thresholds and
        // is passed to updateFirstAlarmTime.
        List limitData = AlarmTriggerUtils.listLimitData(dataPoints, normalizedAlarms, ProtocolType.USB_V1);

        OldMainContentController oldMainContentController = FxmlContext.getOldMainContentController();
        OldSideContentController oldSideContentController = FxmlContext.getOldSideContentController();
        OldConfigController oldConfigController = FxmlContext.getOldConfigController();
        OldGraphController oldGraphController = FxmlContext.getOldGraphController();

        // The data and alarm objects may be null past this check. Only device, set and trip
        // information are required.
        if (deviceSetDTO != null && deviceInfoDTO != null && tripInfoDTO != null) {
            int deviceProperty = deviceInfoDTO.getDeviceProperty();
            oldMainContentController.updateDeviceInfo(deviceInfoDTO, tripInfoDTO, deviceSetDTO);
            oldMainContentController.updateDeviceStatusImageOld(true, deviceInfoDTO, deviceSetDTO);
            oldSideContentController.updateSideContent(deviceSetDTO, deviceInfoDTO);
            oldSideContentController.updateAlarmInfo(alarmPoints, deviceInfoDTO);
            oldSideContentController.updateLimitInfo(dataInfoDTO, alarmInfoDTO, deviceInfoDTO, dataPoints);
            oldSideContentController.updateFirstAlarmTime(limitData);
            oldSideContentController.calculateAndUpdateTimes(dataPoints, deviceInfoDTO);
            oldConfigController.updateAlarmTypes(deviceInfoDTO);
            // The combo boxes need alarm data, so this step is skipped when ConfigContext has
            // none.
            if (alarmInfoDTO != null) oldConfigController.updateComboBoxes(deviceInfoDTO, alarmInfoDTO, alarmPoints, tripInfoDTO);

            // The chart is fetched now, on this thread, and the same reference is used for the
            // legend inside the queued task.
            JFreeChart chart = oldGraphController.getChart();
            // The chart steps run later on the JavaFX thread in this order: series, date picker,
            // column visibility, Y axis, X axis, legend. The callback runs last, so the caller's
            // next step starts only after the chart is rebuilt.
            Platform.runLater(() -> {
                oldGraphController.updateChartSeries(alarmPoints, deviceInfoDTO);
                oldGraphController.updateDatePicker(dataInfoDTO, deviceInfoDTO);
                oldGraphController.setupColumnsVisibility(deviceProperty);
                oldGraphController.setupYAxis(alarmPoints, deviceProperty);
                oldGraphController.setupXAxis(deviceInfoDTO);
                oldGraphController.updateLegend(chart);
                // 在UI更新完成后执行回调
                callback.run();
            });
        } else {
            LoggingUtils.info("设备信息或行程信息未初始化，无法更新。");
            // 即使失败也要执行回调
            callback.run();
        }
    }

    /**
     * Returns the input list itself unless deviceInfoDTO is present and its getTemperatureUnit()
     * is 1. In that case it builds new AlarmPointDTO copies, leaving the objects held in
     * ConfigContext unchanged. Only alarms whose property is 0 have a non-null threshold passed
     * through DataInfoUtils.fahrenheitToCelsius; all other fields and null thresholds are copied
     * as they are.
     */
    private List<AlarmPointDTO> normalizeAlarmThresholds(List<AlarmPointDTO> alarmPoints, DeviceInfoDTO deviceInfoDTO) {
        if (deviceInfoDTO == null || deviceInfoDTO.getTemperatureUnit().intValue() != 1) {
            return alarmPoints;
        }

        // Sized to the input so the copy holds one entry per alarm without growing.
        List<AlarmPointDTO> normalized = new ArrayList<>(alarmPoints.size());
        for (AlarmPointDTO alarm : alarmPoints) {
            AlarmPointDTO clone = new AlarmPointDTO();
            clone.setAlarmStatus(alarm.getAlarmStatus());
            clone.setAlarmProperty(alarm.getAlarmProperty());
            clone.setAlarmType(alarm.getAlarmType());
            clone.setAlarmWay(alarm.getAlarmWay());
            clone.setAlarmDelay(alarm.getAlarmDelay());
            clone.setAlarmLabel(alarm.getAlarmLabel());
            clone.setAlarmFlag(alarm.getAlarmFlag());
            // Only a property-0 alarm with a threshold is converted; any other threshold, null
            // included, is copied unchanged.
            if (alarm.getAlarmProperty() == 0 && alarm.getAlarmThreshold() != null) {
                clone.setAlarmThreshold(DataInfoUtils.fahrenheitToCelsius(alarm.getAlarmThreshold()));
            } else {
                clone.setAlarmThreshold(alarm.getAlarmThreshold());
            }
            normalized.add(clone);
        }
        return normalized;
    }

    /**
     * Same sequence as updateUsbV1WithCallback, except that the date picker is not refreshed, the
     * combo-box update is not skipped when alarm data is absent, and nothing runs after the queued
     * chart steps.
     */
    private void updateUsbV1() {
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        TripInfoDTO tripInfoDTO = ConfigContext.getTripInfoDTO();
        AlarmInfoDTO alarmInfoDTO = ConfigContext.getAlarmInfoDTO();
        DataInfoDTO dataInfoDTO = ConfigContext.getDataInfoDTO();

        List<AlarmPointDTO> alarmPoints = alarmInfoDTO != null ? alarmInfoDTO.getAlarmPointList() : Collections.emptyList();
        List<AlarmPointDTO> normalizedAlarms = normalizeAlarmThresholds(alarmPoints, deviceInfoDTO);
        List dataPoints = dataInfoDTO != null ? dataInfoDTO.getDataPointList() : Collections.emptyList();
        List limitData = AlarmTriggerUtils.listLimitData(dataPoints, normalizedAlarms, ProtocolType.USB_V1);

        OldMainContentController oldMainContentController = FxmlContext.getOldMainContentController();
        OldSideContentController oldSideContentController = FxmlContext.getOldSideContentController();
        OldConfigController oldConfigController = FxmlContext.getOldConfigController();
        OldGraphController oldGraphController = FxmlContext.getOldGraphController();

        if (deviceSetDTO != null && deviceInfoDTO != null && tripInfoDTO != null) {
            int deviceProperty = deviceInfoDTO.getDeviceProperty();
            oldMainContentController.updateDeviceInfo(deviceInfoDTO, tripInfoDTO, deviceSetDTO);
            oldMainContentController.updateDeviceStatusImageOld(true, deviceInfoDTO, deviceSetDTO);
            oldSideContentController.updateSideContent(deviceSetDTO, deviceInfoDTO);
            oldSideContentController.updateAlarmInfo(alarmPoints, deviceInfoDTO);
            oldSideContentController.updateLimitInfo(dataInfoDTO, alarmInfoDTO, deviceInfoDTO, dataPoints);
            oldSideContentController.updateFirstAlarmTime(limitData);
            oldSideContentController.calculateAndUpdateTimes(dataPoints, deviceInfoDTO);
            oldConfigController.updateAlarmTypes(deviceInfoDTO);
            oldConfigController.updateComboBoxes(deviceInfoDTO, alarmInfoDTO, alarmInfoDTO.getAlarmPointList(), tripInfoDTO);

            JFreeChart chart = oldGraphController.getChart();
            Platform.runLater(() -> {
                oldGraphController.updateChartSeries(alarmPoints, deviceInfoDTO);
                oldGraphController.setupColumnsVisibility(deviceProperty);
                oldGraphController.setupYAxis(alarmPoints, deviceProperty);
                oldGraphController.setupXAxis(deviceInfoDTO);
                oldGraphController.updateLegend(chart);
            });
        } else {
            LoggingUtils.info("设备信息或行程信息未初始化，无法更新。");
        }
    }

    /**
     * Redraws the USB_V1 history page for the record in HistoryUtils.thirdHistoryId. It queries
     * the repository again, on the JavaFX thread since refreshHistoryView calls it inside
     * Platform.runLater. The history side and main controllers take no arguments, so they redraw
     * from their own data; only updateAlarmTypes and setupYAxis receive what is loaded here.
     */
    private void updateHistoryUsbV1() {
        Integer thirdHistoryId = HistoryUtils.thirdHistoryId;

        // 从数据库加载设备信息
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(thirdHistoryId);

        // The set information is only used in the null check below; all three of device, set and
        // trip must load for the page to be redrawn.
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfo(thirdHistoryId);

        // 从数据库加载行程信息
        TripInfoDTO tripInfo = DeviceDataRepository.queryTripInfo(thirdHistoryId);

        // 从数据库加载报警点信息(阈值, 状态, 时长等)
        List<AlarmPointDTO> alarmPointList = DeviceDataRepository.getAlarmPoints(thirdHistoryId);

        OldHistoryMainContentController oldHistoryMainContentController = FxmlContext.getOldHistoryMainContentController();
        HistorySideContentController historySideContentController = FxmlContext.getHistorySideContentController();
        OldConfigController oldConfigController = FxmlContext.getOldConfigController();
        OldHistoryGraphController oldHistoryGraphController = FxmlContext.getOldHistoryGraphController();

        if (deviceSetDTO != null && deviceInfoDTO != null && tripInfo != null) {
            int deviceProperty = deviceInfoDTO.getDeviceProperty();
            oldHistoryMainContentController.updateDeviceInfo();
            historySideContentController.updateSideContentHistory();
            historySideContentController.updateAlarmInfo();
            historySideContentController.updateFirstAlarmTime();
            oldConfigController.updateAlarmTypes(deviceInfoDTO);

            JFreeChart chart = oldHistoryGraphController.getChart();
            // The Y axis is built from the stored alarm points and the device property before the
            // X axis and refreshUI, so the redraw uses the new axis ranges.
            oldHistoryGraphController.setupYAxis(alarmPointList, deviceProperty, deviceInfoDTO);
            // x 轴刻度
            oldHistoryGraphController.setupXAxis();
            oldHistoryGraphController.refreshUI();
            // The legend update is posted to run after the work already queued on the JavaFX
            // thread, and reads the chart fetched above.
            Platform.runLater(() -> oldHistoryGraphController.updateLegendHistory(chart));
        } else {
            LoggingUtils.info("设备信息或行程信息未初始化，无法更新。");
        }
    }

    /**
     * 更新USB_V2协议的UI（带回调，确保图表更新完成后再执行回调）
     * @param callback 图表更新完成后执行的回调
     */
    private void updateUsbV2WithCallback(Runnable callback) {
        // USB_V2 computes no normalized thresholds or limit data; the alarm points go straight to
        // the side panel and chart.
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        TripInfoDTO tripInfoDTO = ConfigContext.getTripInfoDTO();
        // The trip-code result is not used in this method.
        ConfigContext.getTripCodeInfoDTO();
        AlarmInfoDTO alarmInfoDTO = ConfigContext.getAlarmInfoDTO();
        DataInfoDTO dataInfoDTO = ConfigContext.getDataInfoDTO();

        List<AlarmPointDTO> alarmPoints = alarmInfoDTO != null ? alarmInfoDTO.getAlarmPointList() : Collections.emptyList();
        List dataPoints = dataInfoDTO != null ? dataInfoDTO.getDataPointList() : Collections.emptyList();

        MainContentController mainContentController = FxmlContext.getMainContentController();
        SideContentController sideContentController = FxmlContext.getSideContentController();
        ConfigController configController = FxmlContext.getConfigController();
        GraphController graphController = FxmlContext.getGraphController();

        if (deviceSetDTO != null && deviceInfoDTO != null && tripInfoDTO != null) {
            mainContentController.updateDeviceInfo(deviceInfoDTO, tripInfoDTO, deviceSetDTO);
            sideContentController.updateSideContent(deviceSetDTO, deviceInfoDTO);
            sideContentController.updateAlarmInfo(alarmPoints, deviceInfoDTO);
            sideContentController.calculateAndUpdateTimes(dataPoints, deviceInfoDTO);
            configController.updateAlarmTypes(deviceInfoDTO);
            if (alarmInfoDTO != null) configController.updateComboBoxes(deviceInfoDTO, alarmInfoDTO, alarmPoints, tripInfoDTO);

            JFreeChart chart = graphController.getChart();
            Platform.runLater(() -> {
                graphController.updateChartSeries(alarmPoints, deviceInfoDTO);
                graphController.updateDatePicker(dataInfoDTO, deviceInfoDTO);
                // For this protocol the column visibility comes from deviceInfoDTO's property,
                // whereas the pressure paths take it from deviceSetDTO.
                graphController.setupColumnsVisibility(deviceInfoDTO.getDeviceProperty());
                graphController.updateLegend(chart);
                // 在UI更新完成后执行回调
                callback.run();
            });
        } else {
            LoggingUtils.info("设备信息或行程信息未初始化，无法更新。");
            // 即使失败也要执行回调
            callback.run();
        }
    }

    /**
     * Same as updateUsbV2WithCallback without the date-picker refresh and the trailing callback;
     * the combo-box update here is not guarded by an alarm-data check.
     */
    private void updateUsbV2() {
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        TripInfoDTO tripInfoDTO = ConfigContext.getTripInfoDTO();
        ConfigContext.getTripCodeInfoDTO();
        AlarmInfoDTO alarmInfoDTO = ConfigContext.getAlarmInfoDTO();
        DataInfoDTO dataInfoDTO = ConfigContext.getDataInfoDTO();

        List<AlarmPointDTO> alarmPoints = alarmInfoDTO != null ? alarmInfoDTO.getAlarmPointList() : Collections.emptyList();
        List dataPoints = dataInfoDTO != null ? dataInfoDTO.getDataPointList() : Collections.emptyList();

        MainContentController mainContentController = FxmlContext.getMainContentController();
        SideContentController sideContentController = FxmlContext.getSideContentController();
        ConfigController configController = FxmlContext.getConfigController();
        GraphController graphController = FxmlContext.getGraphController();

        if (deviceSetDTO != null && deviceInfoDTO != null && tripInfoDTO != null) {
            mainContentController.updateDeviceInfo(deviceInfoDTO, tripInfoDTO, deviceSetDTO);
            sideContentController.updateSideContent(deviceSetDTO, deviceInfoDTO);
            sideContentController.updateAlarmInfo(alarmPoints, deviceInfoDTO);
            sideContentController.calculateAndUpdateTimes(dataPoints, deviceInfoDTO);
            configController.updateAlarmTypes(deviceInfoDTO);
            configController.updateComboBoxes(deviceInfoDTO, alarmInfoDTO, alarmInfoDTO.getAlarmPointList(), tripInfoDTO);

            JFreeChart chart = graphController.getChart();
            Platform.runLater(() -> {
                graphController.updateChartSeries(alarmPoints, deviceInfoDTO);
                graphController.setupColumnsVisibility(deviceInfoDTO.getDeviceProperty());
                graphController.updateLegend(chart);
            });
        } else {
            LoggingUtils.info("设备信息或行程信息未初始化，无法更新。");
        }
    }

    /**
     * Like updateHistoryUsbV1, it reloads the record's device, set, trip and alarm data from the
     * repository. It uses its own history main and graph controllers and does not update alarm
     * types.
     */
    private void updateHistoryUsbV2() {
        Integer thirdHistoryId = HistoryUtils.thirdHistoryId;

        //从数据库加载设备信息
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(thirdHistoryId);

        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfo(thirdHistoryId);

        // 从数据库中加载行程信息
        TripInfoDTO tripInfo = DeviceDataRepository.queryTripInfo(thirdHistoryId);

        //从数据库加载报警点信息(阈值, 状态, 时长等)
        List<AlarmPointDTO> alarmPointList = DeviceDataRepository.getAlarmPoints(thirdHistoryId);

        HistoryMainContentController historyMainContentController = FxmlContext.getHistoryMainContentController();
        HistorySideContentController historySideContentController = FxmlContext.getHistorySideContentController();
        HistoryGraphController historyGraphController = FxmlContext.getHistoryGraphController();

        if (deviceSetDTO != null && deviceInfoDTO != null && tripInfo != null) {
            // Queried by the device serial number; the returned value is not used here.
            DeviceDataRepository.queryTripCodeInfo(deviceInfoDTO.getDeviceSn());
            int deviceProperty = deviceInfoDTO.getDeviceProperty();
            historyMainContentController.updateDeviceInfo();
            historySideContentController.updateSideContentHistory();
            historySideContentController.updateAlarmInfo();
            historySideContentController.updateFirstAlarmTime();

            JFreeChart chart = historyGraphController.getChart();
            // The Y axis receives a flag that is true only when the effective temperature unit is
            // exactly "°F", so a newly applied unit is shown on the history chart.
            historyGraphController.setupYAxis(alarmPointList, deviceProperty, "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit()));
            // x 轴刻度
            historyGraphController.setupXAxis();
            historyGraphController.refreshUI();
            Platform.runLater(() -> historyGraphController.updateLegendHistory(chart));
        } else {
            LoggingUtils.info("设备信息或行程信息未初始化，无法更新。");
        }
    }

    /**
     * 更新PRE_V1协议的UI（带回调，确保图表更新完成后再执行回调）
     * @param callback 图表更新完成后执行的回调
     */
    private void updatePre1WithCallback(Runnable callback) {
        // The pressure protocol updates the calculated values and the record interval in addition
        // to the steps shared with the USB paths.
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        TripInfoDTO tripInfoDTO = ConfigContext.getTripInfoDTO();
        AlarmInfoDTO alarmInfoDTO = ConfigContext.getAlarmInfoDTO();
        DataInfoDTO dataInfoDTO = ConfigContext.getDataInfoDTO();

        List<AlarmPointDTO> alarmPoints = alarmInfoDTO != null ? alarmInfoDTO.getAlarmPointList() : Collections.emptyList();
        List dataPoints = dataInfoDTO != null ? dataInfoDTO.getDataPointList() : Collections.emptyList();

        PressureMainContentController pressureMainContentController = FxmlContext.getPressureMainContentController();
        PressureSideContentController pressureSideContentController = FxmlContext.getPressureSideContentController();
        PressureGraphController pressureGraphController = FxmlContext.getPressureGraphController();
        PressureConfigController pressureConfigController = FxmlContext.getPressureConfigController();

        if (deviceSetDTO != null && deviceInfoDTO != null && tripInfoDTO != null) {
            // For the pressure protocol the column-visibility value is read from
            // deviceSetDTO.getPlaceholder(), not from deviceInfoDTO.
            int deviceProperty = deviceSetDTO.getPlaceholder();
            pressureMainContentController.updateDeviceInfo(deviceInfoDTO, tripInfoDTO, deviceSetDTO);
            pressureMainContentController.updateDeviceStatusImagePressure(true, deviceInfoDTO, deviceSetDTO);
            pressureSideContentController.updateSideContent(deviceSetDTO, deviceInfoDTO);
            // Calculated values are refreshed from the data points before the alarm and limit
            // panels are updated.
            pressureSideContentController.updateCalculate(deviceInfoDTO, dataPoints, deviceSetDTO);
            pressureSideContentController.updateAlarmInfo(alarmPoints, deviceInfoDTO);
            pressureSideContentController.updateLimitInfo(dataInfoDTO, alarmInfoDTO, deviceInfoDTO, dataPoints);
            // Pressure alarm types are derived from the set information rather than the device
            // information.
            pressureConfigController.updateAlarmTypes(deviceSetDTO);
            pressureConfigController.updateRecordInterval(deviceInfoDTO);
            if (alarmInfoDTO != null) pressureConfigController.updateComboBoxes(deviceInfoDTO, alarmInfoDTO, alarmPoints, tripInfoDTO);

            JFreeChart chart = pressureGraphController.getChart();
            Platform.runLater(() -> {
                pressureGraphController.updateChartSeries(alarmPoints, deviceInfoDTO, deviceSetDTO);
                pressureGraphController.updateDatePicker(dataInfoDTO, deviceInfoDTO);
                // The crosshair is set up after the series and date picker and before column
                // visibility and the legend.
                pressureGraphController.setupCrosshair(deviceInfoDTO, deviceSetDTO);
                pressureGraphController.setupColumnsVisibility(deviceProperty);
                pressureGraphController.updateLegend(chart);
                // 在UI更新完成后执行回调
                callback.run();
            });
        } else {
            LoggingUtils.info("设备信息或行程信息未初始化，无法更新。");
            // 即使失败也要执行回调
            callback.run();
        }
    }

    /**
     * Same as updatePre1WithCallback without the date-picker refresh and the trailing callback,
     * and with the combo-box update not skipped when alarm data is absent.
     */
    private void updatePre1() {
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        TripInfoDTO tripInfoDTO = ConfigContext.getTripInfoDTO();
        AlarmInfoDTO alarmInfoDTO = ConfigContext.getAlarmInfoDTO();
        DataInfoDTO dataInfoDTO = ConfigContext.getDataInfoDTO();

        List<AlarmPointDTO> alarmPoints = alarmInfoDTO != null ? alarmInfoDTO.getAlarmPointList() : Collections.emptyList();
        List dataPoints = dataInfoDTO != null ? dataInfoDTO.getDataPointList() : Collections.emptyList();

        PressureMainContentController pressureMainContentController = FxmlContext.getPressureMainContentController();
        PressureSideContentController pressureSideContentController = FxmlContext.getPressureSideContentController();
        PressureGraphController pressureGraphController = FxmlContext.getPressureGraphController();
        PressureConfigController pressureConfigController = FxmlContext.getPressureConfigController();

        if (deviceSetDTO != null && deviceInfoDTO != null && tripInfoDTO != null) {
            int deviceProperty = deviceSetDTO.getPlaceholder();
            pressureMainContentController.updateDeviceInfo(deviceInfoDTO, tripInfoDTO, deviceSetDTO);
            pressureMainContentController.updateDeviceStatusImagePressure(true, deviceInfoDTO, deviceSetDTO);
            pressureSideContentController.updateSideContent(deviceSetDTO, deviceInfoDTO);
            pressureSideContentController.updateCalculate(deviceInfoDTO, dataPoints, deviceSetDTO);
            pressureSideContentController.updateAlarmInfo(alarmPoints, deviceInfoDTO);
            pressureSideContentController.updateLimitInfo(dataInfoDTO, alarmInfoDTO, deviceInfoDTO, dataPoints);
            pressureConfigController.updateAlarmTypes(deviceSetDTO);
            pressureConfigController.updateRecordInterval(deviceInfoDTO);
            pressureConfigController.updateComboBoxes(deviceInfoDTO, alarmInfoDTO, alarmPoints, tripInfoDTO);

            JFreeChart chart = pressureGraphController.getChart();
            Platform.runLater(() -> {
                pressureGraphController.updateChartSeries(alarmPoints, deviceInfoDTO, deviceSetDTO);
                pressureGraphController.setupCrosshair(deviceInfoDTO, deviceSetDTO);
                pressureGraphController.setupColumnsVisibility(deviceProperty);
                pressureGraphController.updateLegend(chart);
            });
        } else {
            LoggingUtils.info("设备信息或行程信息未初始化，无法更新。");
        }
    }

    /**
     * Redraws the pressure history page for the record in HistoryUtils.thirdHistoryId. The full
     * data point list is loaded here because the crosshair setup takes it directly.
     */
    private void updateHistoryPre1() {
        Integer thirdHistoryId = HistoryUtils.thirdHistoryId;

        // 从数据库加载设备信息
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(thirdHistoryId);

        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfo(thirdHistoryId);

        // 从数据库加载行程信息
        TripInfoDTO tripInfo = DeviceDataRepository.queryTripInfo(thirdHistoryId);

        // 从数据库加载报警点信息(阈值, 状态, 时长等)
        List<AlarmPointDTO> alarmPointList = DeviceDataRepository.getAlarmPoints(thirdHistoryId);

        // 从数据库加载详细记载点
        List detailsDataPointList = DeviceDataRepository.getFullDataPointInfo(thirdHistoryId);

        PressureHistoryMainContentController pressureHistoryMainContentController = FxmlContext.getPressureHistoryMainContentController();
        PressureHistorySideContentController pressureHistorySideContentController = FxmlContext.getPressureHistorySideContentController();
        PressureHistoryGraphController pressureHistoryGraphController = FxmlContext.getPressureHistoryGraphController();

        if (deviceSetDTO != null && deviceInfoDTO != null && tripInfo != null) {
            // As on the live pressure path, the column property comes from the set information's
            // placeholder value.
            int deviceProperty = deviceSetDTO.getPlaceholder();
            pressureHistoryMainContentController.updateDeviceInfo();
            pressureHistorySideContentController.updateSideContentHistory();
            pressureHistorySideContentController.updateAlarmInfo();
            pressureHistorySideContentController.updateLimitInfo();

            JFreeChart chart = pressureHistoryGraphController.getChart();
            // The crosshair is given the detailed data points loaded above and is set up before
            // the axes.
            pressureHistoryGraphController.setupCrosshair(deviceInfoDTO, deviceSetDTO, detailsDataPointList);
            // 从设置中获取温度和压力单位
            String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
            String pressureUnitStr = SettingsManager.getInstance().getEffectivePressureUnit();
            // The stored symbol, such as "kPa", is converted to a PressureUnit; the Y axis gets
            // that enum and a flag that is true only for "°F".
            PressureUnit pressureUnit = PressureUnit.fromSymbol(pressureUnitStr);
            pressureHistoryGraphController.setupYAxis(alarmPointList, deviceInfoDTO, deviceProperty, "°F".equals(tempUnit), pressureUnit);
            // x 轴刻度
            pressureHistoryGraphController.setupXAxis();
            // refreshUI follows both axis setups so the redraw uses the new ranges; the legend is
            // posted to run afterward.
            pressureHistoryGraphController.refreshUI();
            Platform.runLater(() -> pressureHistoryGraphController.updateLegendHistory(chart));
        } else {
            LoggingUtils.info("设备信息或行程信息未初始化，无法更新。");
        }
    }

    /**
     * The owner supplies the close action; it is run by handleClose at the end of applySettings.
     */
    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    @FXML
    private void handleClose() {
        if (onClose != null) {
            onClose.run();
        }
    }

    /**
     * Restores the snapshot nodes, the same instances as before, so choices made before switching
     * tabs are still shown.
     */
    public void basicSetButtonClick(MouseEvent mouseEvent) {
        selectButton(basicSetButton);
        basicSetView.getChildren().setAll(originalContent);
    }

    /**
     * Builds a new about panel on every click. If the image resource is missing, the panel is not
     * built and an error is printed, though the side highlight has already moved to this entry.
     */
    public void aboutUsButtonClick(MouseEvent mouseEvent) {
        selectButton(aboutUsButton);

        URL imageUrl = getClass().getResource("/assets/image/icon/about_us.png");
        if (imageUrl != null) {
            // 创建 ImageView 并加载图片
            ImageView imageView = new ImageView(
                    new Image(imageUrl.toExternalForm())
            );
            // With preserveRatio, the image is scaled to fit inside 105 by 75; for example, a 210
            // by 100 image uses the smaller factor, min(0.5, 0.75) = 0.5, and becomes 105 by 50.
            imageView.setPreserveRatio(true); // 保持图片比例
            imageView.setFitWidth(105);       // 设置宽度
            imageView.setFitHeight(75);      // 设置高度

            // 版本号
            String version = "Version: 2.0.41";
            Label versionLabel = new Label(version);

            // 显示对应语言的网站
            String language = LanguageUtils.getCurrentLocale().getLanguage();
            // Chooses the site by the current language code: "zh" gets one address, every other
            // code the other.
            String website = language.equals("zh") ? "https://www.vendor-cn.example/" : "https://www.vendor.example/";
            Hyperlink websiteLink = new Hyperlink(website);
            websiteLink.setStyle("-fx-text-fill: #0066cc; -fx-underline: true;");
            websiteLink.setOnAction(evt -> {
                try {
                    // Uses the desktop browser when the platform supports BROWSE; otherwise it
                    // runs the xdg-open command. Any failure in either path is printed and
                    // otherwise ignored.
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        Desktop.getDesktop().browse(new URI(website));
                    } else {
                        Runtime.getRuntime().exec("xdg-open " + website);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // 布局
            VBox aboutBox = new VBox(10, imageView, versionLabel, websiteLink);
            aboutBox.setAlignment(Pos.CENTER);
            // This spacing of 16 replaces the 10 passed to the VBox constructor above.
            aboutBox.setSpacing(16);
            // 整体下移
            StackPane.setMargin(aboutBox, new Insets(0, 0, 81, 0));
            // The 81-pixel bottom margin set above is applied inside this StackPane, which moves
            // the centered box up within the 400 by 244 area.
            StackPane container = new StackPane(aboutBox);
            container.setPrefSize(400, 244);

            // Replaces the content pane's children; originalContent still holds the basic-settings
            // nodes for basicSetButtonClick.
            basicSetView.getChildren().setAll(container);
        } else {
            // Nothing on the page changes in this case except the side-entry highlight.
            System.err.println("图片未找到！");
        }
    }

    /**
     * Only Labels that are direct children of the box are restyled; nested labels are not.
     * setStyle replaces each label's whole inline style with the selected or the black text
     * colour.
     */
    private void updateLabelColor(HBox box, boolean isSelected) {
        for (Node child : box.getChildren()) {
            if (child instanceof Label) {
                ((Label) child).setStyle(
                        isSelected ? "-fx-text-fill: #13A33B;" : "-fx-text-fill: black;"
                );
            }
        }
    }

    /**
     * Re-selecting the current box removes "hBox-side" and then adds it back, so the class appears
     * once and the highlight stays.
     */
    private void selectButton(HBox selectedBox) {
        if (currentSelectedBox != null) {
            currentSelectedBox.getStyleClass().remove("hBox-side");
            updateLabelColor(currentSelectedBox, false);
        }
        selectedBox.getStyleClass().add("hBox-side");
        updateLabelColor(selectedBox, true);
        // Stored so the next call knows which box to un-highlight.
        currentSelectedBox = selectedBox;
    }

    /**
     * 私有静态内部类 用于表示UTC时区偏移及其对应的显示标签
     */
    private static class TimeZoneItem {
        /**
         * Used only as the sort key, in hours; a negative half-hour entry such as UTC-03:30 is
         * stored as -3.5.
         */
        double offset;      // 偏移量（如 8.5 表示UTC+08:30）
        String label;       // 显示标签

        TimeZoneItem(double offset, String label) {
            this.offset = offset;
            this.label = label;
        }
    }

    /**
     * 生成从 UTC+12:00 到 UTC-12:00 的时区选项，包括各半小时偏移及 UTC-00:30，共49个选项。
     * <p>
     * 所有条目按偏移量从高（+12:00）到低（-12:00）排序。
     */
    private List<String> generateUtcItems() {
        // The labels use the same "UTC+hh:mm" form that initialize builds from the system offset,
        // so a whole- or half-hour system offset finds a list entry; an offset such as +05:45
        // gives "UTC+05:45", which is not among them.
        List<TimeZoneItem> items = new ArrayList<>();

        // UTC+00 至 UTC+12，步长 1.0
        for (int hour = 0; hour <= 12; hour++) {
            double offset = (double) hour;
            // %02d pads the hour to two digits; for example, 5 gives "UTC+05:00".
            String label = String.format("UTC+%02d:00", hour);
            items.add(new TimeZoneItem(offset, label));

            // 处理 +XX:30（除UTC+12）
            if (hour != 12) {
                // Half-hour entries are added for hours 0 to 11 only, so the positive side ends at
                // UTC+12:00 with no +12:30.
                offset = hour + 0.5;
                label = String.format("UTC+%02d:30", hour);
                items.add(new TimeZoneItem(offset, label));
            }
        }

        // UTC-00:30
        items.add(new TimeZoneItem(-0.5, "UTC-00:30"));
        // UTC-01 至 UTC-12，步长 1.0
        for (int hour = 1; hour <= 12; hour++) {
            // Entries are collected in two different orders, positive ascending and negative
            // descending, and the sort below puts them all in descending order. UTC-00:30 (-0.5)
            // ends up between UTC+00:00 and UTC-01:00.
            double offset = -hour;
            String label = String.format("UTC-%02d:00", hour);
            items.add(new TimeZoneItem(offset, label));

            // 处理 -XX:30（除UTC-12）
            if (hour != 12) {
                // For hour 3 this gives -3.5, labeled "UTC-03:30", which sorts after UTC-03:00
                // (-3.0).
                offset = -hour + (-0.5);
                label = String.format("UTC-%02d:30", hour);
                items.add(new TimeZoneItem(offset, label));
            }
        }

        // 按偏移量降序排序
        items.sort((a, b) -> Double.compare(b.offset, a.offset));

        // 提取标签并返回
        return items.stream()
                .map(item -> item.label)
                .collect(Collectors.toList());
    }
}
