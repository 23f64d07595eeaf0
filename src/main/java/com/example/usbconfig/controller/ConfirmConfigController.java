/*
 * Shows a read-only summary of a device configuration and, once confirmed, writes that
 * configuration to the device. After FXML loading, initialize collects the six alarm slots' labels
 * into parallel lists, sets localized text and enables window dragging. setConfigData then copies
 * an OldConfigDataDTO into the labels. handleSaveParameters reads the active protocol from
 * ConfigContext and validates through the matching protocol controller. It then builds the DTOs on
 * the JavaFX thread behind a modal progress window and hands the writes to ConfigService on a
 * daemon thread. Results come back to the JavaFX thread through Platform.runLater. The controller
 * references and onClose must be set through their setters before a save, and setConfigData only
 * makes sense after initialize has run.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.controller.Pressure.PressureConfigController;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.ConfigCompleteDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.OldConfigDataDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.service.ConfigService;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * 配置确认界面控制器
 * 负责在保存配置前显示配置摘要供用户确认
 * 支持PRE_V1、USB_V1、USB_V2三个协议版本的配置确认
 */
public class ConfirmConfigController implements Initializable, LanguageUtils.LanguageListener {

    // 顶部面板和关闭按钮
    @FXML private StackPane confirmPaneTop;
    /**
     * Used in handleClose to find the window to close when no onClose callback is set.
     */
    @FXML private Button confirmClose;
    @FXML private Button confirm;
    @FXML private Button cancel;

    // 配置数据传递接口
    private OldConfigDataDTO configData;
    /**
     * Run by handleClose in place of closing the window, and again after a successful save; when
     * null, handleClose closes the stage itself and a successful save closes nothing.
     */
    private Runnable onClose;
    
    // 标题标签
    @FXML private Label confirmSaveTitle;
    @FXML private Label confirmBiscTitle;
    @FXML private Label confirmAlarmTitle;
    @FXML private Label confirmLogIntervalTitle;
    @FXML private Label confirmRecordDuraTitle;
    @FXML private Label confirmStopModeTitle;
    @FXML private Label confirmStartModeTitle;
    @FXML private Label confirmStartDelayTitle;
    @FXML private Label confirmInterimReportTitle;
    @FXML private Label confirmDateFormatTitle;
    @FXML private Label confirmReportFormatTitle;
    @FXML private Label confirmDevicePasswordTitle;
    @FXML private Label confirmRepeatStartTitle;
    @FXML private Label confirmReportLanguageTitle;
    @FXML private Label confirmTripCodeTitle;
    @FXML private Label confirmPauseTitle;
    @FXML private Label confirmZoneTitle;
    @FXML private Label confirmTripDescTitle;
    @FXML private Label confirmReportPasswordTitle;
    @FXML private Label confirmTempUnitsTitle;
    /**
     * These six titles still get localized text in updateLabels, but initialize hides them and
     * removes them from layout, so the text never shows.
     */
    @FXML private Label methodeTitle1;
    @FXML private Label methodeTitle2;
    @FXML private Label methodeTitle3;
    @FXML private Label methodeTitle4;
    @FXML private Label methodeTitle5;
    @FXML private Label methodeTitle6;
    @FXML private Label delayTitle1;
    @FXML private Label delayTitle2;
    @FXML private Label delayTitle3;
    @FXML private Label delayTitle4;
    @FXML private Label delayTitle5;
    @FXML private Label delayTitle6;
    
    // 配置值标签
    @FXML private Label confirmLogInterval; // 记录间隔
    @FXML private Label confirmRecordDuration; // 记录时长
    @FXML private Label confirmStopMode; // 停止模式
    @FXML private Label confirmStartMode; // 开始模式
    @FXML private Label confirmStartDelay; // 开始延期
    @FXML private Label confirmInterimReport; // 临时报告
    @FXML private Label confirmDateFormat; // 日期格式
    @FXML private Label confirmReportFormat; // 报告格式
    @FXML private Label confirmDevicePassword; // 设备密码
    @FXML private Label confirmRepeatStart; // 重复开始
    @FXML private Label confirmReportLanguage; // 报告语言
    @FXML private Label confirmTripCode; // 行程代码
    @FXML private Label confirmPause; // 暂停模式
    @FXML private Label confirmZone; // 时区
    @FXML private Label confirmTripDesc; // 行程描述
    @FXML private Label confirmReportPassword; // 报告密码
    @FXML private Label confirmTempUnits; // 温度单位
    
    // 告警信息标签
    @FXML private Label confirmAlarmType1;
    @FXML private Label confirmAlarmType2;
    @FXML private Label confirmAlarmType3;
    @FXML private Label confirmAlarmType4;
    @FXML private Label confirmAlarmType5;
    @FXML private Label confirmAlarmType6;
    
    @FXML private Label confirmAlarmMode1;
    @FXML private Label confirmAlarmMode2;
    @FXML private Label confirmAlarmMode3;
    @FXML private Label confirmAlarmMode4;
    @FXML private Label confirmAlarmMode5;
    @FXML private Label confirmAlarmMode6;

    @FXML private Label threshold1;
    @FXML private Label threshold2;
    @FXML private Label threshold3;
    @FXML private Label threshold4;
    @FXML private Label threshold5;
    @FXML private Label threshold6;

    @FXML private Label confirmAlarmUnit1;
    @FXML private Label confirmAlarmUnit2;
    @FXML private Label confirmAlarmUnit3;
    @FXML private Label confirmAlarmUnit4;
    @FXML private Label confirmAlarmUnit5;
    @FXML private Label confirmAlarmUnit6;

    @FXML private Label confirmAlarmMethod1;
    @FXML private Label confirmAlarmMethod2;
    @FXML private Label confirmAlarmMethod3;
    @FXML private Label confirmAlarmMethod4;
    @FXML private Label confirmAlarmMethod5;
    @FXML private Label confirmAlarmMethod6;

    @FXML private Label delayHour1;
    @FXML private Label delayHour2;
    @FXML private Label delayHour3;
    @FXML private Label delayHour4;
    @FXML private Label delayHour5;
    @FXML private Label delayHour6;

    @FXML private Label delayMinute1;
    @FXML private Label delayMinute2;
    @FXML private Label delayMinute3;
    @FXML private Label delayMinute4;
    @FXML private Label delayMinute5;
    @FXML private Label delayMinute6;
    
    // 告警分组容器
    @FXML private VBox alarmGroup1;
    @FXML private VBox alarmGroup2;
    @FXML private VBox alarmGroup3;
    @FXML private VBox alarmGroup4;
    @FXML private VBox alarmGroup5;
    @FXML private VBox alarmGroup6;
    
    // 告警标签集合
    private List<Label> alarmThresholds = new ArrayList<>();
    private List<Label> alarmUnits = new ArrayList<>();
    private List<Label> alarmModes = new ArrayList<>();
    private List<Label> alarmMethods = new ArrayList<>();
    private List<Label> alarmTypes = new ArrayList<>();
    private List<VBox> alarmGroups = new ArrayList<>();
    private List<Label> delayHours = new ArrayList<>();
    private List<Label> delayMinutes = new ArrayList<>();

    // 引用各个配置控制器以获取配置数据
    private ConfigController configController;
    private OldConfigController oldConfigController;
    private PressureConfigController pressureConfigController;

    // 拖动相关
    private double xOffset = 0;
    private double yOffset = 0;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // initAlarmInfo must run before setConfigData, because populateFields loops over the lists
        // it fills; with empty lists no alarm label would be set.
        initDrag();
        initAlarmInfo();
        // Registering here means onLanguageChange refreshes every title and button whenever the
        // language switches.
        LanguageUtils.addLanguageListener(this);
        updateLabels(LanguageUtils.getResourceBundle());
        // 隐藏告警方式标题并禁用管理
        Label[] methodeTitles = {methodeTitle1, methodeTitle2, methodeTitle3, methodeTitle4, methodeTitle5, methodeTitle6};
        for (Label methodeTitle : methodeTitles) {
            methodeTitle.setManaged(false);
            methodeTitle.setVisible(false);
        }
    }

    @Override
    public void onLanguageChange() {
        updateLabels(LanguageUtils.getResourceBundle());
    }

    /** 更新特定字段 */
    public void updateLabels(ResourceBundle bundle) {
        // 标题
        confirmSaveTitle.setText(bundle.getString("confirm.title.save"));
        confirmBiscTitle.setText(bundle.getString("confirm.title.basic"));
        confirmAlarmTitle.setText(bundle.getString("confirm.title.alarm"));
        confirmLogIntervalTitle.setText(bundle.getString("confirm.title.logInterval"));
        confirmRecordDuraTitle.setText(bundle.getString("confirm.title.logDuration"));
        // This title takes its text from a config-screen key, not from the confirm.title keys used
        // for the other titles.
        confirmStopModeTitle.setText(bundle.getString("config.basic.stopMode.content.button"));
        confirmStartModeTitle.setText(bundle.getString("confirm.title.startMode"));
        confirmStartDelayTitle.setText(bundle.getString("confirm.title.startDelay"));
        confirmInterimReportTitle.setText(bundle.getString("confirm.title.temppraryReport"));
        confirmDateFormatTitle.setText(bundle.getString("confirm.title.dateFormat"));
        confirmReportFormatTitle.setText(bundle.getString("confirm.title.reportFormat"));
        confirmDevicePasswordTitle.setText(bundle.getString("confirm.title.devicePassword"));
        confirmRepeatStartTitle.setText(bundle.getString("confirm.title.repeartStart"));
        confirmReportLanguageTitle.setText(bundle.getString("confirm.title.reportLanguage"));
        confirmPauseTitle.setText(bundle.getString("confirm.title.pause"));
        confirmZoneTitle.setText(bundle.getString("confirm.title.zone"));
        confirmTripDescTitle.setText(bundle.getString("confirm.title.tripDesc"));
        confirmReportPasswordTitle.setText(bundle.getString("confirm.title.reportPassword"));
        confirmTempUnitsTitle.setText(bundle.getString("confirm.title.tempUnit"));
        // alarm
        methodeTitle1.setText(bundle.getString("confirm.title.alarmMethode"));
        methodeTitle2.setText(bundle.getString("confirm.title.alarmMethode"));
        methodeTitle3.setText(bundle.getString("confirm.title.alarmMethode"));
        methodeTitle4.setText(bundle.getString("confirm.title.alarmMethode"));
        methodeTitle5.setText(bundle.getString("confirm.title.alarmMethode"));
        methodeTitle6.setText(bundle.getString("confirm.title.alarmMethode"));
        delayTitle1.setText(bundle.getString("confirm.title.alarmDelay"));
        delayTitle2.setText(bundle.getString("confirm.title.alarmDelay"));
        delayTitle3.setText(bundle.getString("confirm.title.alarmDelay"));
        delayTitle4.setText(bundle.getString("confirm.title.alarmDelay"));
        delayTitle5.setText(bundle.getString("confirm.title.alarmDelay"));
        delayTitle6.setText(bundle.getString("confirm.title.alarmDelay"));
        // button
        confirm.setText(bundle.getString("confirm.button.confirm"));
        cancel.setText(bundle.getString("confirm.button.cancel"));
    }

    /**
     * The callback lets the owner decide how the confirm window goes away, both from the close
     * button and after a save.
     */
    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }

    /**
     * 设置USB_V2配置控制器
     */
    public void setConfigController(ConfigController configController){
        this.configController = configController;
    }

    /**
     * 设置USB_V1配置控制器
     */
    public void setOldConfigController(OldConfigController oldConfigController){
        this.oldConfigController = oldConfigController;
    }

    /**
     * 设置PRE_V1配置控制器
     */
    public void setPressureConfigController(PressureConfigController pressureConfigController){
        this.pressureConfigController = pressureConfigController;
    }

    /**
     * 初始化告警信息和标签组
     */
    private void initAlarmInfo() {
        alarmGroups.addAll(List.of(alarmGroup1, alarmGroup2, alarmGroup3, alarmGroup4, alarmGroup5, alarmGroup6));
        alarmThresholds.addAll(List.of(threshold1, threshold2, threshold3, threshold4, threshold5, threshold6));
        alarmUnits.addAll(List.of(confirmAlarmUnit1, confirmAlarmUnit2, confirmAlarmUnit3, confirmAlarmUnit4, confirmAlarmUnit5, confirmAlarmUnit6));
        alarmModes.addAll(List.of(confirmAlarmMode1, confirmAlarmMode2, confirmAlarmMode3, confirmAlarmMode4, confirmAlarmMode5, confirmAlarmMode6));
        alarmTypes.addAll(List.of(confirmAlarmType1, confirmAlarmType2, confirmAlarmType3, confirmAlarmType4, confirmAlarmType5, confirmAlarmType6));
        alarmMethods.addAll(List.of(confirmAlarmMethod1, confirmAlarmMethod2, confirmAlarmMethod3, confirmAlarmMethod4, confirmAlarmMethod5, confirmAlarmMethod6));
        delayHours.addAll(List.of(delayHour1, delayHour2, delayHour3, delayHour4, delayHour5, delayHour6));
        delayMinutes.addAll(List.of(delayMinute1, delayMinute2, delayMinute3, delayMinute4, delayMinute5, delayMinute6));
    }

    /**
     * 初始化拖动功能
     */
    private void initDrag() {
        // Press and drag work together: the press stores where inside the scene the user grabbed
        // the pane.
        confirmPaneTop.setOnMousePressed(event -> {
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });
        confirmPaneTop.setOnMouseDragged(event -> {
            // Window position is screen point minus grab offset; a press at scene (30,10) dragged
            // to screen (500,300) puts the window at (470,290).
            Stage stage = (Stage) confirmPaneTop.getScene().getWindow();
            stage.setX(event.getScreenX() - xOffset);
            stage.setY(event.getScreenY() - yOffset);
        });
    }

    /** 关闭按钮行为 */
    @FXML
    private void handleClose(){
        // A set callback takes over closing entirely, so the owner must close or hide this window
        // itself inside it.
        if (onClose != null) {
            onClose.run();
        } else {
            Stage stage = (Stage) confirmClose.getScene().getWindow();
            stage.close();
        }
    }

    /**
     * 保存参数到USB设备
     */
    public void handleSaveParameters(){
        // The bundle and protocol are read once and captured by the lambdas below, so a language
        // or protocol change during the save does not affect the messages or the write path.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        ProtocolType activeProtocol = ConfigContext.getProtocolType();
        // The USB_V2 start time is stamped before the validation and DTO building below, which use
        // the same controller.
        if (activeProtocol == ProtocolType.USB_V2){
            configController.setConfigStartTime(LocalDateTime.now());
        }

        // The && chain short-circuits, so the first failing check stops the later ones. Protocols
        // not listed fall to the default branch and are validated through oldConfigController.
        boolean validateSuccess = switch(activeProtocol){
            case PRE_V1 -> pressureConfigController.validateStartTime()
                    && pressureConfigController.validateAlarmSettings()
                    && pressureConfigController.validateAlarmModeAndMethod();
            case USB_V1 -> oldConfigController.validateStartTime()
                    && oldConfigController.validateAlarmSettings()
                    && oldConfigController.validateAlarmModeAndMethod();
            case USB_V2 -> configController.validateStartTime()
                    && configController.validateAlarmSettings()
                    && configController.validateAlarmModeAndMethod();
            default -> oldConfigController.validateStartTime()
                    && oldConfigController.validateAlarmSettings()
                    && oldConfigController.validateAlarmModeAndMethod();
        };

        // Failed validation alerts and returns before the progress window exists, so nothing is
        // built or written.
        if (!validateSuccess){
            String errorTitle = bundle.getString("config.error.title");
            String errorContent = bundle.getString("config.error.content");

            if (activeProtocol == ProtocolType.PRE_V1){
                pressureConfigController.showAlert(errorTitle, errorContent);
            }
            else {
                oldConfigController.showAlert(errorTitle, errorContent);
            }
            return;
        }

        // A transparent, undecorated, APPLICATION_MODAL window blocks input to the app's other
        // windows during the save; each exit path below (build failure, write success, write
        // failure) closes it.
        Stage progressStage = new Stage(StageStyle.TRANSPARENT);
        ProgressIndicator indicator = new ProgressIndicator();
        VBox root = new VBox(indicator);
        root.setAlignment(Pos.CENTER);
        root.setStyle("-fx-background-color: rgba(0,0,0,0.4); -fx-padding: 20; -fx-background-radius: 10;");

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        progressStage.setScene(scene);
        progressStage.initModality(Modality.APPLICATION_MODAL);
        progressStage.show();

        // Declared without values; each switch branch assigns all four, so they are definitely
        // assigned and effectively final, which the anonymous Task needs in order to capture them.
        DeviceInfoDTO deviceInfoDTO;
        AlarmInfoDTO alarmInfoDTO;
        TripInfoDTO tripInfoDTO;
        ConfigCompleteDTO configCompleteDTO;
        // DTO building runs on the JavaFX thread before any background work. An exception from
        // validateAllAlarmThresholds or any build call closes the progress window and shows the
        // exception's own message.
        try {
            switch (activeProtocol){
                case PRE_V1 -> {
                    pressureConfigController.validateAllAlarmThresholds();
                    deviceInfoDTO = pressureConfigController.buildDeviceInfoDTO();
                    alarmInfoDTO = pressureConfigController.buildAlarmInfoDTO();
                    tripInfoDTO = pressureConfigController.buildTripInfoDTO();
                    // Only the USB_V2 write path reads configCompleteDTO, so the other protocols
                    // leave it null.
                    configCompleteDTO = null;
                }
                case USB_V1 -> {
                    oldConfigController.validateAllAlarmThresholds();
                    deviceInfoDTO = oldConfigController.buildDeviceInfoDTO();
                    alarmInfoDTO = oldConfigController.buildAlarmInfoDTO();
                    tripInfoDTO = oldConfigController.buildTripInfoDTO();
                    configCompleteDTO = null;
                }
                case USB_V2 -> {
                    configController.validateAllAlarmThresholds();
                    deviceInfoDTO = configController.buildDeviceInfoDTO();
                    alarmInfoDTO = configController.buildAlarmInfoDTO();
                    tripInfoDTO = configController.buildTripInfoDTO();
                    configCompleteDTO = configController.buildConfigTimeDTO();
                }
                default -> {
                    oldConfigController.validateAllAlarmThresholds();
                    deviceInfoDTO = oldConfigController.buildDeviceInfoDTO();
                    alarmInfoDTO = oldConfigController.buildAlarmInfoDTO();
                    tripInfoDTO = oldConfigController.buildTripInfoDTO();
                    configCompleteDTO = null;
                }
            }
        } catch (Exception e) {
            LoggingUtils.error("Failed to build parameters", e);
            progressStage.close();
            String errorTitle = bundle.getString("config.error.title");
            if (activeProtocol == ProtocolType.PRE_V1) {
                pressureConfigController.showAlert(errorTitle, e.getMessage());
            } else {
                oldConfigController.showAlert(errorTitle, e.getMessage());
            }
            return;
        }

        // call() runs on the background thread created below, so all window and alert work inside
        // it is posted back with Platform.runLater.
        Task<Void> saveTask = new Task<>() {
            @Override
            protected Void call() {
                try {
                    LoggingUtils.info("Saving parameters...");
                    // A fresh ConfigService is created for each save and is not kept.
                    ConfigService configService = new ConfigService();
                    // Writes run in order device, alarm, trip, then config time for USB_V2. An
                    // exception in one skips the rest, and the writes already done are not
                    // reversed here.
                    switch (activeProtocol) {
                        case PRE_V1 -> {
                            configService.writeDeviceInfo(deviceInfoDTO);
                            configService.writeAlarmInfo(alarmInfoDTO);
                            configService.writeTripInfo(tripInfoDTO);
                        }
                        case USB_V1 -> {
                            configService.writeDeviceInfo(deviceInfoDTO);
                            configService.writeAlarmInfo(alarmInfoDTO);
                            configService.writeTripInfo(tripInfoDTO);
                        }
                        case USB_V2 -> {
                            configService.writeDeviceInfo(deviceInfoDTO);
                            configService.writeAlarmInfo(alarmInfoDTO);
                            configService.writeTripInfo(tripInfoDTO);
                            configService.writeConfigTime(configCompleteDTO);
                        }
                    }
                    // On success the progress window closes first, then the success alert shows,
                    // then onClose runs.
                    Platform.runLater(() -> {
                        progressStage.close();
                        String successTitle = bundle.getString("config.success.title");
                        String successContent = bundle.getString("config.success.content");

                        if (activeProtocol == ProtocolType.PRE_V1) {
                            pressureConfigController.configSuccessAlert(successTitle, successContent);
                        } else {
                            oldConfigController.configSuccessAlert(successTitle, successContent);
                        }
                        if (onClose != null) {
                            onClose.run();
                        }
                    });

                } catch (Exception e) {
                    // Unlike a build failure, a write failure shows the generic error content, not
                    // the exception message; the details go only to the log.
                    LoggingUtils.error("Failed to save parameters", e);
                    Platform.runLater(() -> {
                        progressStage.close();
                        String errorTitle = bundle.getString("config.error.title");
                        String errorContent = bundle.getString("config.error.content");

                        if (activeProtocol == ProtocolType.PRE_V1) {
                            pressureConfigController.showAlert(errorTitle, errorContent);
                        } else {
                            oldConfigController.showAlert(errorTitle, errorContent);
                        }
                    });
                }
                return null;
            }
        };

        // A daemon thread does not keep the JVM alive if the app exits during a save. call()
        // catches its own exceptions, so failures surface only through the alert and the log.
        Thread saveThread = new Thread(saveTask);
        saveThread.setDaemon(true);
        saveThread.start();
    }

    /**
     * 保存USB V1协议配置
     */
    private void saveUSBV1() throws Exception {
        oldConfigController.validateAllAlarmThresholds();
        DeviceInfoDTO deviceInfoDTO = oldConfigController.buildDeviceInfoDTO();
        AlarmInfoDTO alarmInfoDTO = oldConfigController.buildAlarmInfoDTO();
        TripInfoDTO tripInfoDTO = oldConfigController.buildTripInfoDTO();

        ConfigService configService = new ConfigService();
        configService.writeDeviceInfo(deviceInfoDTO);
        configService.writeAlarmInfo(alarmInfoDTO);
        configService.writeTripInfo(tripInfoDTO);
    }

    /**
     * 保存USB V2协议配置
     */
    private void saveUSBV2() throws Exception {
        configController.validateAllAlarmThresholds();
        DeviceInfoDTO deviceInfoDTO = configController.buildDeviceInfoDTO();
        AlarmInfoDTO alarmInfoDTO = configController.buildAlarmInfoDTO();
        TripInfoDTO tripInfoDTO = configController.buildTripInfoDTO();
        ConfigCompleteDTO configTimeDTO = configController.buildConfigTimeDTO();

        ConfigService configService = new ConfigService();
        configService.writeDeviceInfo(deviceInfoDTO);
        configService.writeAlarmInfo(alarmInfoDTO);
        configService.writeTripInfo(tripInfoDTO);
        configService.writeConfigTime(configTimeDTO);
    }

    /**
     * 保存PRE V1协议配置
     */
    private void savePREV1() throws Exception {
        pressureConfigController.validateAllAlarmThresholds();
        DeviceInfoDTO deviceInfoDTO = pressureConfigController.buildDeviceInfoDTO();
        AlarmInfoDTO alarmInfoDTO = pressureConfigController.buildAlarmInfoDTO();
        TripInfoDTO tripInfoDTO = pressureConfigController.buildTripInfoDTO();

        ConfigService configService = new ConfigService();
        configService.writeDeviceInfo(deviceInfoDTO);
        configService.writeAlarmInfo(alarmInfoDTO);
        configService.writeTripInfo(tripInfoDTO);
    }

    /**
     * 填充字段显示配置数据
     */
    private void populateFields(){
        if (configData == null){
            return;
        }

        // 基本配置
        String interval = configData.getHours() + " H " + configData.getMinutes() + " M ";
        if (configData.getSecondIntervalEnabled() == 1 && configData.getSeconds() > 0) {
            interval += configData.getSeconds() + " S";
        }
        confirmLogInterval.setText(interval);
        // Values are passed straight to Label.setText, so they are shown exactly as the DTO holds
        // them, with no formatting or localization.
        confirmRecordDuration.setText(configData.getWorkDays());
        confirmStopMode.setText(configData.getStopMode());
        confirmStartMode.setText(configData.getStartMode());
        confirmStartDelay.setText(configData.getStartHour() +
                               " H " + configData.getStartMinute() + " M ");
        confirmInterimReport.setText(configData.getInterimReport());
        confirmDateFormat.setText(configData.getDateFormat());
        confirmReportFormat.setText(configData.getReportFormat());
        confirmDevicePassword.setText(configData.getDevicePassword());
        confirmRepeatStart.setText(configData.getRepeatStart());
        confirmReportLanguage.setText(configData.getReportLanguage());
        confirmPause.setText(configData.getPause());
        confirmZone.setText(configData.getUtc());
        confirmTripDesc.setText(configData.getTripDescription());
        confirmReportPassword.setText(configData.getReportPassword());
        confirmTempUnits.setText(configData.getTemperatureUnit());

        // 告警组可见性设置
        alarmGroupVisible(configData.getAlarmThresholds());

        // Unit labels are read by index without a size check, so getUnitLabels must hold at least
        // six entries or this throws IndexOutOfBoundsException.
        for (int i = 0; i < alarmUnits.size(); i++) {
            alarmUnits.get(i).setText(configData.getUnitLabels().get(i));
        }

        fillLabelList(alarmModes, configData.getAlarmModes());
        fillLabelList(alarmTypes, configData.getAlarmTypes());
        fillLabelList(alarmMethods, configData.getAlarmMethods());

        // Delay lists shorter than six are padded with "0", so an unused slot shows a zero delay
        // rather than blank text.
        for (int i = 0; i < delayHours.size(); i++) {
            if (i < configData.getAlarmHours().size()) {
                delayHours.get(i).setText(String.valueOf(configData.getAlarmHours().get(i)));
            } else {
                delayHours.get(i).setText("0");
            }
        }

        for (int i = 0; i < delayMinutes.size(); i++) {
            if (i < configData.getAlarmMinutes().size()) {
                delayMinutes.get(i).setText(String.valueOf(configData.getAlarmMinutes().get(i)));
            } else {
                delayMinutes.get(i).setText("0");
            }
        }
    }

    /**
     * A slot is shown only when its threshold is non-blank: ["5.0", "", null] shows slot 1 and
     * hides slots 2 and 3, and slots 4 to 6 are hidden because the list is too short. A null
     * threshold sets the label text to null.
     */
    private void alarmGroupVisible(List<String> alarmThresholdString) {
        for (int i = 0; i < alarmThresholds.size(); i++) {
            if (i < alarmThresholdString.size()) {
                String values = alarmThresholdString.get(i);
                alarmThresholds.get(i).setText(values);

                // 判断是否为空
                boolean visible = values != null && !values.trim().isEmpty();

                alarmGroups.get(i).setVisible(visible);
                alarmGroups.get(i).setManaged(visible);
            }else {
                alarmThresholds.get(i).setText("");
                alarmGroups.get(i).setVisible(false);
                alarmGroups.get(i).setManaged(false);
            }
        }
    }

    /**
     * Missing entries become empty text, and values beyond the number of labels are ignored. For
     * example, three values over six labels fill labels 1 to 3 and blank 4 to 6.
     */
    private void fillLabelList(List<Label> labels, List<String> values) {
        for (int i = 0; i < labels.size(); i++) {
            labels.get(i).setText(i < values.size() ? values.get(i) : "");
        }
    }

    /**
     * Fills the labels at once, so it must be called after FXML loading has run initialize;
     * calling it again with new data refreshes every label.
     */
    public void setConfigData(OldConfigDataDTO configDataDTO) {
        this.configData = configDataDTO;
        populateFields();
    }

}
