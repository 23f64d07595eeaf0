/*
 * Re-renders the live device pages and the open history page in the newly chosen language, and
 * opens the settings popup. switchLanguage flips the language, relabels its own button, then
 * clears device info when no device is connected or calls refreshAllViewsForAllProtocols. That
 * method picks one live-page updater from ConfigContext's protocol. When
 * HistoryUtils.thirdHistoryId is set and a record exists for it, it also picks one history updater
 * from that record's protocol. Live updaters read shared state from ConfigContext, history
 * updaters query DeviceDataRepository by the history id, and every updater gets its page
 * controllers from FxmlContext.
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
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.HistoryInfoDTO;
import com.example.usbconfig.dto.LimitPointDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.PressureUnit;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.transfer.PageLoad;
import com.example.usbconfig.util.AlarmTriggerUtils;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.HistoryUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

import org.jfree.chart.JFreeChart;

/**
 * 切换语言按钮控制器
 */
public class SwitchButtonController implements Initializable, LanguageUtils.LanguageListener {
    /**
     * Injected from FXML; its text is set from the "header.button.language" key of the current
     * resource bundle at init, on each language-change event and after each click.
     */
    @FXML
    private Button switchLanguageButton;
    @FXML
    private ImageView settingButton;
    /**
     * Sets the label from the current bundle first, then registers this instance so later language
     * switches reach onLanguageChange.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        switchLanguageButton.setText(LanguageUtils.getResourceBundle().getString("header.button.language"));
        LanguageUtils.addLanguageListener(this);
    }
    /**
     * Reapplies the button label from whichever bundle LanguageUtils now returns.
     */
    @Override
    public void onLanguageChange() {
        switchLanguageButton.setText(LanguageUtils.getResourceBundle().getString("header.button.language"));
    }
    /**
     * Click handler. The language is switched before the label is read so getResourceBundle
     * returns the new language's text.
     */
    public void switchLanguage(ActionEvent actionEvent) {
        LanguageUtils.switchLanguage();
        switchLanguageButton.setText(LanguageUtils.getResourceBundle().getString("header.button.language"));
        System.out.println("Button clicked");
        // With no connected device the shared device info is cleared instead of redrawn, so no
        // page is rebuilt from stale data.
        if (!ConfigContext.isDeviceStillConnected()) {
            PageLoad.clearDeviceInfo();
        } else {
            refreshAllViewsForAllProtocols();
        }
    }

    /**
     * 切换语言按钮，默认协议下就去执行对应的刷新页面方法
     */
    void refreshAllViewsForAllProtocols() {
        // Repeats the connection check so any direct caller of this method also gets cleared info
        // rather than a refresh when the device is gone.
        if (!ConfigContext.isDeviceStillConnected()){
            PageLoad.clearDeviceInfo();
            return;
        }
        ProtocolType currentProtocol = ConfigContext.getProtocolType();
        // Exactly one live-page updater runs per protocol; an unlisted protocol is only logged and
        // leaves the live pages as they were.
        switch (currentProtocol) {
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
                LoggingUtils.info("首页未知协议：" + currentProtocol);
        }
        // The history refresh is independent of the live branch. It is skipped when the id is null
        // or the repository finds no record, and the record's own protocol picks the updater,
        // which may differ from the live one.
        Integer currentSecondHistoryId = HistoryUtils.thirdHistoryId;
        if(currentSecondHistoryId != null) {
            HistoryInfoDTO historyInfo = DeviceDataRepository.getHistoryInfo(currentSecondHistoryId);
            if (historyInfo != null){
                ProtocolType historyProtocolType =  historyInfo.getProtocolType();
                switch (historyProtocolType) {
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
                        LoggingUtils.info("历史页未知协议：" + historyProtocolType);
                }
            }
        }
    }

    /**
     * v1版本点击语言切换后的数据刷新
     */
    private void updateUsbV1() {
        // Takes the current snapshot held in ConfigContext; any of these may be null and is
        // checked below.
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        TripInfoDTO tripInfo = ConfigContext.getTripInfoDTO();
        // 获取报警点信息列表
        AlarmInfoDTO alarmInfo = ConfigContext.getAlarmInfoDTO();
        DataInfoDTO dataInfo = ConfigContext.getDataInfoDTO();
        // A null alarmInfo or dataInfo becomes an empty list, so the list-taking calls below never
        // receive null lists.
        List<AlarmPointDTO> alarmPointList = alarmInfo != null ? alarmInfo.getAlarmPointList() : Collections.emptyList();
        // Only the limit calculation uses the normalized copies. The side panel, config combo
        // boxes and Y axis still receive the raw alarmPointList.
        List<AlarmPointDTO> normalizedAlarmPoints = normalizeAlarmThresholds(alarmPointList, deviceInfo);
        List<DataPointDTO> dataPointList = dataInfo != null ? dataInfo.getDataPointList() : Collections.emptyList();
        // The limit points computed here feed only updateFirstAlarmTime.
        List<LimitPointDTO> limitDataPoints = AlarmTriggerUtils.listLimitData(dataPointList, normalizedAlarmPoints, ProtocolType.USB_V1);

        // 获取控制器实例
        OldMainContentController mainContentController = FxmlContext.getOldMainContentController();
        OldSideContentController sideContentController = FxmlContext.getOldSideContentController();
        OldConfigController configController = FxmlContext.getOldConfigController();
        OldGraphController graphController = FxmlContext.getOldGraphController();

        // 获取设备属性
        int deviceProperty = deviceInfo != null ? deviceInfo.getDeviceProperty() : 0;
        // 更新 UI
        if (deviceSetDTO != null && deviceInfo != null && tripInfo != null) {
            // Reached only when deviceSetDTO, deviceInfo and tripInfo are all non-null. alarmInfo
            // and dataInfo may still be null, so the lists above may be empty.
            mainContentController.updateDeviceInfo(deviceInfo,tripInfo,deviceSetDTO);
            mainContentController.updateDeviceStatusImageOld(true, deviceInfo, deviceSetDTO);
            sideContentController.updateSideContent(deviceSetDTO, deviceInfo);
            sideContentController.updateAlarmInfo(alarmPointList, deviceInfo);
            // updateLimitInfo receives dataInfo and alarmInfo as they are, including null.
            sideContentController.updateLimitInfo(dataInfo,alarmInfo, deviceInfo, dataPointList);
            sideContentController.updateFirstAlarmTime(limitDataPoints);
            sideContentController.calculateAndUpdateTimes(dataPointList, deviceInfo);
            configController.updateAlarmTypes(deviceInfo);
            // Combo boxes are refilled only when alarm info is loaded; the guard above only covers
            // deviceSetDTO, deviceInfo and tripInfo.
            if (alarmInfo != null) configController.updateComboBoxes(deviceInfo, alarmInfo,alarmPointList,tripInfo);
            // 确保 `chart` 在 `Platform.runLater` 前赋值，避免 Lambda 变量错误
            JFreeChart chart = graphController.getChart();
            // Inside the guard deviceInfo is non-null, so deviceProperty here is the device's real
            // value, not the 0 default.
            graphController.setupColumnsVisibility(deviceProperty);
            graphController.setupYAxis(alarmPointList, deviceProperty);
            graphController.setupXAxis(deviceInfo);
            // The legend redraw is queued on the JavaFX thread, so it runs after the axis setup
            // above, using the chart reference captured before the lambda.
            Platform.runLater(() -> graphController.updateLegend(chart));
        } else {
            // When the guard fails, only a log line is written and no page is touched.
            LoggingUtils.info("设备信息或行程信息未初始化，无法更新。");
        }
    }

    /**
     * v1版本历史页点击语言切换后的数据刷新
     */
    private void updateHistoryUsbV1() {
        // Each query uses the same history id. Device info comes from queryOldDeviceInfo, unlike
        // the V2 history path, which uses queryDeviceInfo.
        Integer currentThirdHistoryId = HistoryUtils.thirdHistoryId;
        DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(currentThirdHistoryId);
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfo(currentThirdHistoryId);
        TripInfoDTO tripInfo = DeviceDataRepository.queryTripInfo(currentThirdHistoryId);
        List<AlarmPointDTO> alarmPointList = DeviceDataRepository.getAlarmPoints(currentThirdHistoryId);

        // 获取控制器实例
        OldHistoryMainContentController mainContentController = FxmlContext.getOldHistoryMainContentController();
        HistorySideContentController sideContentController = FxmlContext.getHistorySideContentController();
        OldConfigController configController = FxmlContext.getOldConfigController();
        OldHistoryGraphController graphController = FxmlContext.getOldHistoryGraphController();

        // 获取设备属性
        int deviceProperty = deviceInfo != null ? deviceInfo.getDeviceProperty() : 0;
        // 更新 UI
        if (deviceSetDTO != null && deviceInfo != null && tripInfo != null) {
            // The history controllers' update methods take no arguments. The DTOs loaded above
            // serve the null guard, updateAlarmTypes and the Y axis.
            mainContentController.updateDeviceInfo();
            sideContentController.updateSideContentHistory();
            sideContentController.updateAlarmInfo();
            sideContentController.updateFirstAlarmTime();
            // This is the live-page OldConfigController, fed the history record's deviceInfo.
            configController.updateAlarmTypes(deviceInfo);
            // 确保 `chart` 在 `Platform.runLater` 前赋值，避免 Lambda 变量错误
            JFreeChart chart = graphController.getChart();
            graphController.setupYAxis(alarmPointList, deviceProperty,deviceInfo);
            graphController.setupXAxis();
            // 调用刷新 UI 的方法
            graphController.refreshUI();
            Platform.runLater(() -> graphController.updateLegendHistory(chart));
        } else {
            LoggingUtils.info("设备信息或行程信息未初始化，无法更新。");
        }
    }

    /**
     * v2版本刷新更新
     */
    private void updateUsbV2() {
        // Same snapshot reads as the V1 path, but the alarm thresholds are not normalized and no
        // limit points are computed.
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        TripInfoDTO tripInfo = ConfigContext.getTripInfoDTO();
        ConfigContext.getTripCodeInfoDTO();
        // 获取报警点信息列表
        AlarmInfoDTO alarmInfo = ConfigContext.getAlarmInfoDTO();
        DataInfoDTO dataInfo = ConfigContext.getDataInfoDTO();
        List<AlarmPointDTO> alarmPointList = alarmInfo != null ? alarmInfo.getAlarmPointList() : Collections.emptyList();
        List<DataPointDTO> dataPointList = dataInfo != null ? dataInfo.getDataPointList() : Collections.emptyList();

        // 获取控制器实例
        MainContentController mainContentController = FxmlContext.getMainContentController();
        SideContentController sideContentController = FxmlContext.getSideContentController();
        ConfigController configController = FxmlContext.getConfigController();
        GraphController graphController = FxmlContext.getGraphController();
        // 更新 UI
        if (deviceSetDTO != null && deviceInfo != null && tripInfo != null) {
            // Unlike V1, this path updates no status image, limit panel or first-alarm time.
            mainContentController.updateDeviceInfo(deviceInfo,tripInfo,deviceSetDTO);
            sideContentController.updateSideContent(deviceSetDTO, deviceInfo);
            sideContentController.updateAlarmInfo(alarmPointList, deviceInfo);
            sideContentController.calculateAndUpdateTimes(dataPointList, deviceInfo);
            configController.updateAlarmTypes(deviceInfo);
            // Same alarmInfo check as in the V1 path.
            if (alarmInfo != null) configController.updateComboBoxes(deviceInfo, alarmInfo,alarmPointList,tripInfo);
            // 确保 `chart` 在 `Platform.runLater` 前赋值，避免 Lambda 变量错误
            JFreeChart chart = graphController.getChart();
            // deviceInfo is non-null inside the guard, so getDeviceProperty is called on it
            // directly.
            graphController.setupColumnsVisibility(deviceInfo.getDeviceProperty());
            // The Fahrenheit flag is true only when the effective unit string equals "°F" exactly.
            // Any other value, including null, gives false.
            boolean isFahrenheit = "°F".equals( SettingsManager.getInstance().getEffectiveTempUnit());
            graphController.setupYAxis(alarmPointList, deviceInfo.getDeviceProperty(),isFahrenheit);
            graphController.setupXAxis(deviceInfo);
            Platform.runLater(() -> graphController.updateLegend(chart));

        } else {
            LoggingUtils.info("设备信息或行程信息未初始化，无法更新。");
        }
    }
    /**
     * v2版本历史页刷新更新
     */
    private void updateHistoryUsbV2() {
        // History V2 loads device info with queryDeviceInfo and refreshes no config controller.
        Integer currentThirdHistoryCode = HistoryUtils.thirdHistoryId;
        DeviceInfoDTO deviceInfo = DeviceDataRepository.queryDeviceInfo(currentThirdHistoryCode);
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfo(currentThirdHistoryCode);
        TripInfoDTO tripInfo = DeviceDataRepository.queryTripInfo(currentThirdHistoryCode);
        List<AlarmPointDTO> alarmPointList = DeviceDataRepository.getAlarmPoints(currentThirdHistoryCode);
        // 获取控制器实例
        HistoryMainContentController mainContentController = FxmlContext.getHistoryMainContentController();
        HistorySideContentController sideContentController = FxmlContext.getHistorySideContentController();
        HistoryGraphController graphController = FxmlContext.getHistoryGraphController();
        // 更新 UI
        if (deviceSetDTO != null && deviceInfo != null && tripInfo != null) {
            mainContentController.updateDeviceInfo();
            sideContentController.updateSideContentHistory();
            sideContentController.updateAlarmInfo();
            // 确保 `chart` 在 `Platform.runLater` 前赋值，避免 Lambda 变量错误
            JFreeChart chart = graphController.getChart();
            boolean isFahrenheit = "°F".equals( SettingsManager.getInstance().getEffectiveTempUnit());
            // The Y axis takes the same "°F" flag as the live V2 page, so both pages follow the
            // same app setting.
            graphController.setupYAxis(alarmPointList, deviceInfo.getDeviceProperty(),isFahrenheit);
            graphController.setupXAxis();
            // 调用刷新 UI 的方法
            graphController.refreshUI();
            // 刷新图例
            Platform.runLater(() -> graphController.updateLegendHistory(chart));
        } else {
            LoggingUtils.info("设备信息或行程信息未初始化，无法更新。");
        }
    }

    /**
     * 温压设备v1版本刷新更新
     */
    private void updatePre1() {
        // The temperature-pressure live page reads the same ConfigContext snapshot as the USB
        // paths.
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        TripInfoDTO tripInfo = ConfigContext.getTripInfoDTO();
        // 获取报警点信息列表
        AlarmInfoDTO alarmInfo = ConfigContext.getAlarmInfoDTO();
        DataInfoDTO dataInfo = ConfigContext.getDataInfoDTO();
        List<AlarmPointDTO> alarmPointList = alarmInfo != null ? alarmInfo.getAlarmPointList() : Collections.emptyList();
        List<DataPointDTO> dataPointList = dataInfo != null ? dataInfo.getDataPointList() : Collections.emptyList();

        // 获取控制器实例
        PressureMainContentController mainContentController = FxmlContext.getPressureMainContentController();
        PressureSideContentController sideContentController = FxmlContext.getPressureSideContentController();
        PressureGraphController graphController = FxmlContext.getPressureGraphController();
        PressureConfigController configController = FxmlContext.getPressureConfigController();
        // 获取气压单位
        int pressureUnit = deviceSetDTO != null ? deviceSetDTO.getPlaceholder() : 0;

        // 更新 UI
        if (deviceSetDTO != null && deviceInfo != null && tripInfo != null) {
            mainContentController.updateDeviceInfo(deviceInfo,tripInfo,deviceSetDTO);
            mainContentController.updateDeviceStatusImagePressure(true, deviceInfo, deviceSetDTO);
            sideContentController.updateSideContent(deviceSetDTO, deviceInfo);
            sideContentController.updateCalculate(deviceInfo, dataPointList, deviceSetDTO);
            sideContentController.updateAlarmInfo(alarmPointList, deviceInfo);
            sideContentController.updateLimitInfo(dataInfo,alarmInfo, deviceInfo, dataPointList);
            // The pressure config controller derives alarm types from deviceSetDTO rather than
            // deviceInfo, and also refreshes the record interval.
            configController.updateAlarmTypes(deviceSetDTO);
            configController.updateRecordInterval(deviceInfo);
            if (alarmInfo != null) configController.updateComboBoxes(deviceInfo, alarmInfo,alarmPointList,tripInfo);

            // The chart is captured before the crosshair and axes are reconfigured, for use in the
            // deferred legend call.
            JFreeChart chart = graphController.getChart();
            // 设置十字准线
            graphController.setupCrosshair(deviceInfo,deviceSetDTO);
            // 读取温度与压力单位设置
            String temperatureUnit =  SettingsManager.getInstance().getEffectiveTempUnit();
            String pressureUnitSymbol =  SettingsManager.getInstance().getEffectivePressureUnit();
            // The Y axis gets two unit inputs: the device's own code from above, and the app's
            // effective pressure symbol mapped through PressureUnit.fromSymbol.
            graphController.setupYAxis(alarmPointList, deviceInfo,pressureUnit,"°F".equals(temperatureUnit), PressureUnit.fromSymbol(pressureUnitSymbol));
            graphController.setupXAxis(deviceInfo);

            // Queued last so the legend reflects the new crosshair and axes.
            Platform.runLater(() -> graphController.updateLegend(chart));

        } else {
            LoggingUtils.info("设备信息或行程信息未初始化，无法更新。");
        }
    }

    /**
     * 温压设备v1版本历史页刷新更新
     */
    private void updateHistoryPre1() {
        // Loads this history record's data by id, including the full data point list, which only
        // the crosshair setup needs.
        Integer currentThirdHistoryId = HistoryUtils.thirdHistoryId;
        DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(currentThirdHistoryId);
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfo(currentThirdHistoryId);
        TripInfoDTO tripInfo = DeviceDataRepository.queryTripInfo(currentThirdHistoryId);
        // 获取报警点信息列表
        List<AlarmPointDTO> alarmPointList = DeviceDataRepository.getAlarmPoints(currentThirdHistoryId);
        List<DataPointDTO> dataPointList = DeviceDataRepository.getFullDataPointInfo(currentThirdHistoryId);

        // 获取控制器实例
        PressureHistoryMainContentController mainContentController = FxmlContext.getPressureHistoryMainContentController();
        PressureHistorySideContentController sideContentController = FxmlContext.getPressureHistorySideContentController();
        PressureHistoryGraphController graphController = FxmlContext.getPressureHistoryGraphController();
        // 获取气压单位
        int pressureUnit = deviceSetDTO != null ? deviceSetDTO.getPlaceholder() : 0;

        // 更新 UI
        if (deviceSetDTO != null && deviceInfo != null && tripInfo != null) {
            // The history controllers refresh from their own state; the loaded DTOs gate this
            // block and configure the crosshair and axes.
            mainContentController.updateDeviceInfo();
            sideContentController.updateSideContentHistory();
            sideContentController.updateAlarmInfo();
            sideContentController.updateLimitInfo();
            JFreeChart chart = graphController.getChart();
            // Unlike the live pressure page, the crosshair here is given the stored data points.
            graphController.setupCrosshair(deviceInfo,deviceSetDTO,dataPointList);
            // 读取温度与压力单位设置
            String temperatureUnit =  SettingsManager.getInstance().getEffectiveTempUnit();
            String pressureUnitSymbol =  SettingsManager.getInstance().getEffectivePressureUnit();
            // Units are resolved exactly as on the live pressure page, so switching the app's unit
            // settings affects both pages alike.
            graphController.setupYAxis(alarmPointList, deviceInfo,pressureUnit,"°F".equals(temperatureUnit), PressureUnit.fromSymbol(pressureUnitSymbol));
            graphController.setupXAxis();

            // 调用刷新 UI 的方法
            graphController.refreshUI();
            // 刷新图例
            Platform.runLater(() -> graphController.updateLegendHistory(chart));
        } else {
            LoggingUtils.info("设备信息或行程信息未初始化，无法更新。");
        }
    }



    /**
     * Opens the settings popup. An IOException is printed to stderr and not rethrown, so the click
     * then has no other effect.
     */
    public void settingViewClick(MouseEvent mouseEvent) {
        try {
            FxmlContext.settingPopup();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the input list itself when deviceInfo is null or its temperatureUnit is not 1.
     * Otherwise it returns new copies so the shared alarm points stay unchanged. For example, with
     * unit 1, a point with alarmProperty 0 gets its threshold passed through fahrenheitToCelsius,
     * while a point with alarmProperty 1 keeps its threshold as is.
     */
    private List<AlarmPointDTO> normalizeAlarmThresholds(List<AlarmPointDTO> alarmPointList, DeviceInfoDTO deviceInfo) {
        if (deviceInfo == null || deviceInfo.getTemperatureUnit() != 1) {
            return alarmPointList;
        }
        // An empty input yields an empty list. Order is kept, one copy per input point.
        List<AlarmPointDTO> converted = new ArrayList<>(alarmPointList.size());
        for (AlarmPointDTO point : alarmPointList) {
            // Only the fields set below are carried over. A field added to AlarmPointDTO but not
            // copied here would be missing from the limit calculation's input.
            AlarmPointDTO copy = new AlarmPointDTO();
            copy.setAlarmStatus(point.getAlarmStatus());
            copy.setAlarmProperty(point.getAlarmProperty());
            copy.setAlarmType(point.getAlarmType());
            copy.setAlarmWay(point.getAlarmWay());
            copy.setAlarmDelay(point.getAlarmDelay());
            copy.setAlarmLabel(point.getAlarmLabel());
            copy.setAlarmFlag(point.getAlarmFlag());
            // Only property 0 points with a non-null threshold are converted; a null threshold is
            // copied as null.
            if (point.getAlarmProperty() == 0 && point.getAlarmThreshold() != null) {
                copy.setAlarmThreshold(DataInfoUtils.fahrenheitToCelsius(point.getAlarmThreshold()));
            } else {
                copy.setAlarmThreshold(point.getAlarmThreshold());
            }
            converted.add(copy);
        }
        return converted;
    }
}
