/*
 * Fills the history page's side panel with statistics and alarm details for one stored record,
 * chosen by the static historyId. setHistoryId or a language change calls updateSideContent. That
 * first runs updateSideContentHistory (stats, record times, first alarm time, per-alarm status,
 * limit time and count), then updateAlarmInfo (which rows show, plus their type, mode, way, delay
 * and threshold). Each pass reads the record's protocol, device info, settings, data points and
 * alarm points from DeviceDataRepository and reads device properties and intervals according to
 * the protocol. initialize must run first, because it creates the six alarm view models and the
 * row list that both passes index by position.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.LimitPointDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.AlarmTriggerUtils;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DeviceInfoUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import com.example.usbconfig.viewModel.AlarmPointViewModel;
import com.example.usbconfig.viewModel.DeviceInfoViewModel;
import com.example.usbconfig.viewModel.DeviceSetViewModel;

import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * 历史页侧栏（USB_V1 与 USB_V2 记录）：统计信息与报警信息。
 * 所有数据按 historyId 从 DeviceDataRepository 读取，按记录自身的协议解释：
 * <ul>
 *     <li>USB_V1：queryOldDeviceInfo，calculateStats，设备属性 0 温度、1 湿度、2 温湿度</li>
 *     <li>USB_V2：queryDeviceInfo，UsbV2calculateStats，设备属性 1 温度、2 湿度、3 温湿度</li>
 * </ul>
 */
public class HistorySideContentController implements Initializable, LanguageUtils.LanguageListener {
    // 统计信息
    @FXML
    private Label statisticalInfoTitle;
    @FXML
    private Label capacityMaxTitle;
    @FXML
    private Label dataCountTitle;
    @FXML
    private Label recordTimeTitle;
    @FXML
    private Label stopModeTitle;
    @FXML
    private Label tempMaxTitle;
    @FXML
    private Label tempMinTitle;
    @FXML
    private Label mktTitle;
    @FXML
    private Label tempAvgTitle;
    @FXML
    private Label humMaxTitle;
    @FXML
    private Label humMinTitle;
    @FXML
    private Label humAvgTitle;
    @FXML
    private Label fristPointTitle;
    @FXML
    private Label lastPointTitle;
    @FXML
    private Label firstAlarmTimeTitle;
    /**
     * Value labels for the statistics section; capacityMax, dataCount and stopMode are bound to
     * view models in initialize, the rest are written directly with setText.
     */
    @FXML
    private Label capacityMax;
    @FXML
    private Label dataCount;
    @FXML
    private Label recordTime;
    @FXML
    private Label stopMode;
    @FXML
    private Label maxT;
    @FXML
    private Label maxH;
    @FXML
    private Label minT;
    @FXML
    private Label minH;
    @FXML
    private Label mkt;
    @FXML
    private Label avgT;
    @FXML
    private Label avgH;
    @FXML
    private Label tempMaxTime;
    @FXML
    private Label tempMinTime;
    @FXML
    private Label humMaxTime;
    @FXML
    private Label humMinTime;
    @FXML
    private Label fristPoint;
    @FXML
    private Label lastPoint;
    @FXML
    private Label firstAlarmTime;

    // 报警信息
    @FXML
    private Label alarmTitle;
    @FXML
    private Label alarmTypeTitle;
    @FXML
    private Label alarmModeTitle;
    @FXML
    private Label alarmMethodTitle;
    @FXML
    private Label alarmThresholdTitle;
    @FXML
    private Label delayTitle;
    @FXML
    private Label limitCountTitle;
    @FXML
    private Label limitTimeTitle;
    @FXML
    private Label alarmStatusTitle;

    /**
     * Six alarm rows, one label per column and row; the digit suffix is the row index plus one,
     * matching the position of the alarm point in the repository's list.
     */
    @FXML
    private Label alarmType1;
    @FXML
    private Label alarmType2;
    @FXML
    private Label alarmType3;
    @FXML
    private Label alarmType4;
    @FXML
    private Label alarmType5;
    @FXML
    private Label alarmType6;
    @FXML
    private Label alarmMode1;
    @FXML
    private Label alarmMode2;
    @FXML
    private Label alarmMode3;
    @FXML
    private Label alarmMode4;
    @FXML
    private Label alarmMode5;
    @FXML
    private Label alarmMode6;
    @FXML
    private Label alarmLabel1;
    @FXML
    private Label alarmLabel2;
    @FXML
    private Label alarmLabel3;
    @FXML
    private Label alarmLabel4;
    @FXML
    private Label alarmLabel5;
    @FXML
    private Label alarmLabel6;
    @FXML
    private Label alarmMethod1;
    @FXML
    private Label alarmMethod2;
    @FXML
    private Label alarmMethod3;
    @FXML
    private Label alarmMethod4;
    @FXML
    private Label alarmMethod5;
    @FXML
    private Label alarmMethod6;
    @FXML
    private Label delay1;
    @FXML
    private Label delay2;
    @FXML
    private Label delay3;
    @FXML
    private Label delay4;
    @FXML
    private Label delay5;
    @FXML
    private Label delay6;
    @FXML
    private Label data1;
    @FXML
    private Label data2;
    @FXML
    private Label data3;
    @FXML
    private Label data4;
    @FXML
    private Label data5;
    @FXML
    private Label data6;
    @FXML
    private Label limitTime1;
    @FXML
    private Label limitTime2;
    @FXML
    private Label limitTime3;
    @FXML
    private Label limitTime4;
    @FXML
    private Label limitTime5;
    @FXML
    private Label limitTime6;
    @FXML
    private Label limitCount1;
    @FXML
    private Label limitCount2;
    @FXML
    private Label limitCount3;
    @FXML
    private Label limitCount4;
    @FXML
    private Label limitCount5;
    @FXML
    private Label limitCount6;
    @FXML
    private Label alarmStatus1;
    @FXML
    private Label alarmStatus2;
    @FXML
    private Label alarmStatus3;
    @FXML
    private Label alarmStatus4;
    @FXML
    private Label alarmStatus5;
    @FXML
    private Label alarmStatus6;
    /**
     * Row containers whose visibility updateAlarmInfo toggles; collected into alarmGroups in the
     * same 1..6 order as the label rows.
     */
    @FXML
    private HBox alarmGroup1;
    @FXML
    private HBox alarmGroup2;
    @FXML
    private HBox alarmGroup3;
    @FXML
    private HBox alarmGroup4;
    @FXML
    private HBox alarmGroup5;
    @FXML
    private HBox alarmGroup6;

    // 当前显示的历史记录 ID
    private static int historyId;

    // 六个报警行及其视图模型，下标与报警点列表一致
    private List<HBox> alarmGroups;
    /**
     * Filled by initBindAlarmInfo in row order, so index i drives the labels of row i + 1; it
     * stays empty until initialize has run.
     */
    private final List<AlarmPointViewModel> alarmPointViewModels = new ArrayList<>();

    /**
     * Backs the capacityMax label; updateSideContentHistory writes it and the binding updates the
     * text.
     */
    private final DeviceSetViewModel deviceSetViewModel = new DeviceSetViewModel();
    /**
     * Backs dataCount and stopMode; stopMode may be written twice per refresh, and the last write
     * is what shows.
     */
    private final DeviceInfoViewModel deviceInfoViewModel = new DeviceInfoViewModel();

    /**
     * Binds before anything is refreshed, so later setter calls on the view models reach the
     * labels; alarmGroups must exist before any updateAlarmInfo call.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        capacityMax.textProperty().bind(deviceSetViewModel.capacityMaxProperty());
        dataCount.textProperty().bind(deviceInfoViewModel.dataCountProperty());
        stopMode.textProperty().bind(deviceInfoViewModel.stopModeProperty());
        initBindAlarmInfo();
        alarmGroups = Arrays.asList(alarmGroup1, alarmGroup2, alarmGroup3, alarmGroup4, alarmGroup5, alarmGroup6);

        // Registers this controller so onLanguageChange runs whenever the language switches.
        LanguageUtils.addLanguageListener(this);

        // Sets the localized title texts once at start-up; values stay empty until a history id is
        // set.
        updateLabels(LanguageUtils.getResourceBundle());

        // UI 创建后再判断文本是否被截断
        Platform.runLater(this::setupTooltipAutoUpdate);
    }

    /**
     * Titles are relabeled every time, but values that embed localized words (stop mode, alarm
     * status and type, trigger info) need a full reload from the repository.
     */
    @Override
    public void onLanguageChange() {
        updateLabels(LanguageUtils.getResourceBundle());
        // 未连接设备时切换语言不会刷新历史页，这里重新生成带文字的内容
        if (historyId > 0) {
            updateSideContent();
        }
    }

    /**
     * Only title labels are set here; each key must exist in the bundle, as
     * ResourceBundle.getString throws MissingResourceException for an absent key.
     */
    private void updateLabels(ResourceBundle bundle) {
        statisticalInfoTitle.setText(bundle.getString("statisticalInfo"));
        capacityMaxTitle.setText(bundle.getString("statisticalInfo.totalData"));
        dataCountTitle.setText(bundle.getString("statisticalInfo.currentQuantity"));
        recordTimeTitle.setText(bundle.getString("statisticalInfo.recordTime"));
        stopModeTitle.setText(bundle.getString("statisticalInfo.stopMode"));
        tempMaxTitle.setText(bundle.getString("statisticalInfo.temp.max"));
        tempMinTitle.setText(bundle.getString("statisticalInfo.temp.min"));
        mktTitle.setText(bundle.getString("statisticalInfo.temp.mkt"));
        tempAvgTitle.setText(bundle.getString("statisticalInfo.temp.avg"));
        humMaxTitle.setText(bundle.getString("statisticalInfo.hum.max"));
        humMinTitle.setText(bundle.getString("statisticalInfo.hum.min"));
        humAvgTitle.setText(bundle.getString("statisticalInfo.hum.avg"));
        fristPointTitle.setText(bundle.getString("statisticalInfo.firstPoint"));
        lastPointTitle.setText(bundle.getString("statisticalInfo.lastPoint"));
        firstAlarmTimeTitle.setText(bundle.getString("statisticalInfo.firstAlarmTime"));

        alarmTitle.setText(bundle.getString("alarmInfo"));
        delayTitle.setText(bundle.getString("alarmInfo.delay"));
        limitCountTitle.setText(bundle.getString("alarmInfo.overLimit"));
        limitTimeTitle.setText(bundle.getString("alarmInfo.overLimitDuration"));
        alarmStatusTitle.setText(bundle.getString("alarmInfo.alarmStatus"));
        alarmTypeTitle.setText(bundle.getString("alarmInfo.alarmType"));
        alarmModeTitle.setText(bundle.getString("alarmInfo.alarmMode"));
        alarmMethodTitle.setText(bundle.getString("alarmInfo.alarmMethod"));
        alarmThresholdTitle.setText(bundle.getString("alarmInfo.alarmThreshold"));
    }

    /**
     * 报警行标签绑定到各自的 AlarmPointViewModel
     */
    private void initBindAlarmInfo() {
        // Column order in each row is fixed: index 0 type, 1 mode, 2 label, 3 way, 4 delay, 5
        // threshold, 6 limit time, 7 limit count, 8 status; the bind calls below rely on it.
        Label[][] rows = {
                {alarmType1, alarmMode1, alarmLabel1, alarmMethod1, delay1, data1, limitTime1, limitCount1, alarmStatus1},
                {alarmType2, alarmMode2, alarmLabel2, alarmMethod2, delay2, data2, limitTime2, limitCount2, alarmStatus2},
                {alarmType3, alarmMode3, alarmLabel3, alarmMethod3, delay3, data3, limitTime3, limitCount3, alarmStatus3},
                {alarmType4, alarmMode4, alarmLabel4, alarmMethod4, delay4, data4, limitTime4, limitCount4, alarmStatus4},
                {alarmType5, alarmMode5, alarmLabel5, alarmMethod5, delay5, data5, limitTime5, limitCount5, alarmStatus5},
                {alarmType6, alarmMode6, alarmLabel6, alarmMethod6, delay6, data6, limitTime6, limitCount6, alarmStatus6}
        };
        for (Label[] row : rows) {
            AlarmPointViewModel viewModel = new AlarmPointViewModel();
            alarmPointViewModels.add(viewModel);
            row[0].textProperty().bind(viewModel.alarmTypeProperty());
            row[1].textProperty().bind(viewModel.alarmModeProperty());
            row[2].textProperty().bind(viewModel.alarmLabelProperty());
            row[3].textProperty().bind(viewModel.alarmWayProperty());
            row[4].textProperty().bind(viewModel.alarmDelayProperty());
            row[5].textProperty().bind(viewModel.alarmThresholdProperty());
            row[6].textProperty().bind(viewModel.limitTimeProperty());
            row[7].textProperty().bind(viewModel.limitCountProperty());
            row[8].textProperty().bind(viewModel.alarmStatusProperty());
            // Only the threshold label (index 5) is colored by alarm state.
            bindDataLabelColor(row[5], viewModel);
        }
    }

    /**
     * 报警时阈值文字按报警类型着色：温度红色，湿度蓝色
     */
    private void bindDataLabelColor(Label dataLabel, AlarmPointViewModel viewModel) {
        // Compares against localized strings, so status and type must have been set from the same
        // current bundle; text from another language falls to the black branch.
        ChangeListener<String> colorListener = (obs, oldValue, newValue) -> {
            ResourceBundle bundle = LanguageUtils.getResourceBundle();
            // Any status other than the localized alarm text, including "--" and no-alarm, shows
            // black.
            if (!bundle.getString("alarmInfo.alarmStatus.alarm").equals(viewModel.getAlarmStatus())) {
                dataLabel.setStyle("-fx-text-fill: black;");
            } else if (bundle.getString("alarmInfo.temperature").equals(viewModel.getAlarmType())) {
                dataLabel.setStyle("-fx-text-fill: #FF0000; -fx-font-weight: bold;");
            } else if (bundle.getString("alarmInfo.humidity").equals(viewModel.getAlarmType())) {
                dataLabel.setStyle("-fx-text-fill: #0000FF; -fx-font-weight: bold;");
            } else {
                dataLabel.setStyle("-fx-text-fill: black;");
            }
        };
        // Listens to both properties because status is set in updateLimitInfo and type in
        // updateAlarmInfo, which run in that order; the color is settled after whichever change
        // comes last.
        viewModel.alarmStatusProperty().addListener(colorListener);
        viewModel.alarmTypeProperty().addListener(colorListener);
    }

    /**
     * 文本超出 Label 宽度时以省略号截断，并显示完整文本的 tooltip
     */
    private void setupTooltipAutoUpdate() {
        // Every label here gets ellipsis truncation and tooltip tracking; the alarmLabel1..6
        // column is not in this array, so those labels are left as they are.
        Label[] allLabels = {
                statisticalInfoTitle, capacityMaxTitle, dataCountTitle, recordTimeTitle, stopModeTitle,
                tempMaxTitle, tempMinTitle, mktTitle, tempAvgTitle, humMaxTitle, humMinTitle, humAvgTitle,
                fristPointTitle, lastPointTitle, firstAlarmTimeTitle,
                alarmTitle, alarmTypeTitle, alarmModeTitle, alarmMethodTitle,
                alarmThresholdTitle, delayTitle, limitCountTitle, limitTimeTitle, alarmStatusTitle,
                alarmType1, alarmType2, alarmType3, alarmType4, alarmType5, alarmType6,
                alarmMode1, alarmMode2, alarmMode3, alarmMode4, alarmMode5, alarmMode6,
                alarmMethod1, alarmMethod2, alarmMethod3, alarmMethod4, alarmMethod5, alarmMethod6,
                delay1, delay2, delay3, delay4, delay5, delay6,
                data1, data2, data3, data4, data5, data6,
                limitTime1, limitTime2, limitTime3, limitTime4, limitTime5, limitTime6,
                limitCount1, limitCount2, limitCount3, limitCount4, limitCount5, limitCount6,
                alarmStatus1, alarmStatus2, alarmStatus3, alarmStatus4, alarmStatus5, alarmStatus6,
                capacityMax, dataCount, recordTime, stopMode, maxT, maxH, minT, minH, mkt, avgT, avgH,
                tempMaxTime, tempMinTime, humMaxTime, humMinTime, fristPoint, lastPoint, firstAlarmTime
        };
        for (Label label : allLabels) {
            label.setTextOverrun(OverrunStyle.ELLIPSIS);
            label.setWrapText(false);
            // Text changes can make a label overflow or fit again, so the tooltip is rechecked on
            // each change.
            label.textProperty().addListener((obs, oldText, newText) -> updateLabelTooltip(label));
            // Widths are only known after layout and change on resize, so width changes also
            // trigger a recheck.
            label.widthProperty().addListener((obs, oldWidth, newWidth) -> updateLabelTooltip(label));
            // Initial check for text already present when this runs after the first layout pass.
            updateLabelTooltip(label);
        }
    }

    /**
     * Builds a detached Text node with the label's font and compares its layout width with the
     * label's current width; wider means truncated and a tooltip with the full text is attached.
     */
    private void updateLabelTooltip(Label label) {
        String text = label.getText();
        // 用 Text 节点测量完整文本的宽度
        Text textNode = new Text(text);
        textNode.setFont(label.getFont());
        if (textNode.getLayoutBounds().getWidth() > label.getWidth()) {
            Tooltip currentTooltip = label.getTooltip();
            // Reuses the existing tooltip when it already holds this text, so repeated width
            // events don't replace it.
            if (currentTooltip == null || !currentTooltip.getText().equals(text)) {
                Tooltip tooltip = new Tooltip(text);
                tooltip.setShowDelay(Duration.millis(200));
                label.setTooltip(tooltip);
            }
        } else {
            // Text fits, so any earlier tooltip is removed.
            label.setTooltip(null);
        }
    }

    /**
     * 设置当前历史记录 ID，并刷新侧栏
     */
    public void setHistoryId(int id) {
        // The id is static, so every instance of this controller shares and overwrites the same
        // record id.
        historyId = id;
        updateSideContent();
    }

    /**
     * 刷新侧栏（统计信息与报警信息）
     */
    public void updateSideContent() {
        // History pass runs first and sets alarm statuses; the alarm pass then sets types and row
        // visibility.
        updateSideContentHistory();
        updateAlarmInfo();
    }

    /**
     * 从数据库加载当前记录，更新统计信息、记录时间、首次报警时间和超限信息
     */
    public void updateSideContentHistory() {
        // historyId 未设置时不查询
        if (historyId <= 0) {
            // Ids of zero or below mean no record is selected; nothing in the panel is changed.
            LoggingUtils.warn("Invalid historyId, cannot load data.");
            return;
        }
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // The protocol decides which device-info query is used and how device properties, alarm
        // properties and intervals are read below.
        ProtocolType protocolType = getProtocolType();
        DeviceInfoDTO deviceInfoDTO = queryDeviceInfo(protocolType);
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfo(historyId);
        List<DataPointDTO> dataPoints = DeviceDataRepository.getFullDataPointInfo(historyId);
        List<AlarmPointDTO> alarmPoints = DeviceDataRepository.getAlarmPoints(historyId);

        // USB_V1 记录保存了 capacityMax；USB_V2 实时页显示的 pdfCapacityMax 未保存到记录中
        deviceSetViewModel.setCapacityMax(protocolType == ProtocolType.USB_V2
                ? "--" : String.valueOf(deviceSetDTO.getCapacityMax()));
        // dataCount is the count stored with the device info, not the size of the loaded point
        // list.
        deviceInfoViewModel.setDataCount(String.valueOf(deviceInfoDTO.getDataCount()));
        deviceInfoViewModel.setStopMode(getStopModeMessage(deviceInfoDTO.getStopMode()));
        // 设备状态 4 时显示软件停止
        if (deviceInfoDTO.getDeviceStatus() == 4) {
            // Device status 4 overrides whatever stop mode code the record stored.
            deviceInfoViewModel.setStopMode(bundle.getString("config.basic.stopMode.content.software"));
        }

        // Paused and error markers are removed before stats and limit checks so they don't count
        // as extremes or exceedances; the unfiltered list is still used for record times and
        // first/last point.
        List<DataPointDTO> validDataPoints = filterSpecialValues(dataPoints);
        calculateAndUpdateStats(validDataPoints, deviceInfoDTO, protocolType);
        // Uses the unfiltered list so first and last point and duration cover marker points too.
        calculateAndUpdateTimes(dataPoints, deviceInfoDTO, deviceSetDTO);

        // Thresholds are converted to Celsius when the record used Fahrenheit, so they are
        // compared in the same unit as the stored data.
        List<LimitPointDTO> limitDataList = AlarmTriggerUtils.listLimitData(validDataPoints,
                normalizeAlarmThresholds(alarmPoints, deviceInfoDTO, protocolType), protocolType);
        // Uses the first entry of the list returned by listLimitData as the first alarm time.
        showFirstAlarmTime(limitDataList, deviceInfoDTO);
        // Gets both lists: the filtered one to find exceedances, the full one to test whether the
        // very first recorded point already exceeded.
        updateLimitInfo(validDataPoints, dataPoints, alarmPoints, deviceInfoDTO, deviceSetDTO, protocolType);
    }

    // 记录自身的协议
    private ProtocolType getProtocolType() {
        // Read fresh on every call; each public refresh method reads it again instead of caching
        // it.
        return DeviceDataRepository.getHistoryInfo(historyId).getProtocolType();
    }

    private DeviceInfoDTO queryDeviceInfo(ProtocolType protocolType) {
        // USB_V2 records use queryDeviceInfo; every other protocol falls back to
        // queryOldDeviceInfo.
        return protocolType == ProtocolType.USB_V2
                ? DeviceDataRepository.queryDeviceInfo(historyId)
                : DeviceDataRepository.queryOldDeviceInfo(historyId);
    }

    /**
     * 更新报警信息：只显示启用（状态 1）的报警点
     */
    public void updateAlarmInfo() {
        // Sets the descriptive columns and visibility of each row; status, limit time and limit
        // count are set in updateLimitInfo.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        ProtocolType protocolType = getProtocolType();
        List<AlarmPointDTO> alarmPointList = DeviceDataRepository.getAlarmPoints(historyId);
        DeviceInfoDTO deviceInfoDTO = queryDeviceInfo(protocolType);
        // With no alarm list or device info, rows keep their previous visibility and text.
        if (alarmPointList == null || deviceInfoDTO == null) {
            return;
        }

        // 先隐藏所有报警行，避免保留上一条记录的行
        for (HBox alarmGroup : alarmGroups) {
            // Rows for disabled or absent alarm points stay hidden after this reset.
            alarmGroup.setVisible(false);
        }
        // Point i drives row i, so the list may hold at most six points; a seventh would make
        // get(i) throw IndexOutOfBoundsException on the six-entry lists.
        for (int i = 0; i < alarmPointList.size(); i++) {
            AlarmPointDTO alarmPoint = alarmPointList.get(i);
            // Only status 1 shows; hidden rows keep whatever their view model held before.
            if (alarmPoint.getAlarmStatus() != 1) {
                continue;
            }
            alarmGroups.get(i).setVisible(true);
            AlarmPointViewModel viewModel = alarmPointViewModels.get(i);

            // Way 1 is single alarm; any other value, including null-free zero or 2, is shown as
            // cumulative.
            viewModel.setAlarmWay(bundle.getString(alarmPoint.getAlarmWay() == 1
                    ? "alarmInfo.singleAlarm" : "alarmInfo.cumulativeAlarm"));
            // Property codes are protocol-specific, so the protocol decides whether this is a
            // temperature point; anything else is treated as humidity.
            boolean isTemperature = AlarmTriggerUtils.isTemperatureProperty(alarmPoint.getAlarmProperty(), protocolType);
            viewModel.setAlarmType(bundle.getString(isTemperature ? "alarmInfo.temperature" : "alarmInfo.humidity"));
            // Delay formatting is shared with the live side panel through its static formatter.
            viewModel.setAlarmDelay(SideContentController.formatInterval(alarmPoint.getAlarmDelay()));
            viewModel.setAlarmLabel(alarmPoint.getAlarmLabel());
            viewModel.setAlarmMode(bundle.getString(isHighAlarm(alarmPoint)
                    ? "alarmInfo.alarmMode.high" : "alarmInfo.alarmMode.low"));

            if (isTemperature) {
                // 阈值从记录的温度单位转换为用户选择的温度单位
                String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
                // Converts from the record's stored unit code to the user's display unit string,
                // so the threshold matches the unit used in the statistics.
                double threshold = DataInfoUtils.convertAlarmThreshold(
                        alarmPoint.getAlarmThreshold(), deviceInfoDTO.getTemperatureUnit(), tempUnit);
                // Locale.US keeps a dot decimal separator; e.g. a converted 77.04 with unit °F
                // shows as 77.0°F.
                viewModel.setAlarmThreshold(String.format(Locale.US, "%.1f", threshold) + tempUnit);
            } else {
                // Humidity thresholds are shown as stored, with no rounding or conversion.
                viewModel.setAlarmThreshold(alarmPoint.getAlarmThreshold() + "%RH");
            }
        }
    }

    /**
     * 高/低报：报警标签以 H 或 L 开头时按标签判断，否则报警类型 1 为高报
     */
    private boolean isHighAlarm(AlarmPointDTO alarmPoint) {
        // Label prefix wins: "H2" is high and "L1" is low; a null label or one starting with
        // another letter falls back to alarm type, where only type 1 is high and a null type
        // counts as low.
        String alarmLabel = alarmPoint.getAlarmLabel();
        if (alarmLabel != null && alarmLabel.startsWith("H")) {
            return true;
        }
        if (alarmLabel != null && alarmLabel.startsWith("L")) {
            return false;
        }
        return Integer.valueOf(1).equals(alarmPoint.getAlarmType());
    }

    /**
     * 更新首次报警时间
     */
    public void updateFirstAlarmTime() {
        // Same first-alarm path as in updateSideContentHistory, but without the historyId check,
        // so the caller must make sure a record is selected.
        ProtocolType protocolType = getProtocolType();
        DeviceInfoDTO deviceInfoDTO = queryDeviceInfo(protocolType);
        List<AlarmPointDTO> alarmPoints = DeviceDataRepository.getAlarmPoints(historyId);
        if (deviceInfoDTO == null || alarmPoints == null) {
            return;
        }
        List<DataPointDTO> validDataPoints = filterSpecialValues(DeviceDataRepository.getFullDataPointInfo(historyId));
        List<LimitPointDTO> limitDataList = AlarmTriggerUtils.listLimitData(validDataPoints,
                normalizeAlarmThresholds(alarmPoints, deviceInfoDTO, protocolType), protocolType);
        showFirstAlarmTime(limitDataList, deviceInfoDTO);
    }

    // 超限列表按时间排序，取第一条
    private void showFirstAlarmTime(List<LimitPointDTO> limitDataList, DeviceInfoDTO deviceInfoDTO) {
        // No exceedance at all shows the localized trigger info text instead of a time.
        if (limitDataList.isEmpty()) {
            firstAlarmTime.setText(LanguageUtils.getResourceBundle().getString("alarmInfo.triggerInfo"));
            return;
        }
        // Pattern comes from the user's date format setting, read on each call.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
        firstAlarmTime.setText(formatTime(limitDataList.get(0).getDataTime(), deviceInfoDTO.getTimeZone(), formatter));
    }

    /**
     * 计算并更新统计信息
     */
    private void calculateAndUpdateStats(List<DataPointDTO> validDataPoints, DeviceInfoDTO deviceInfoDTO, ProtocolType protocolType) {
        // USB_V2 and USB_V1 use different stats routines and different property codes.
        int deviceProperty = deviceInfoDTO.getDeviceProperty();
        boolean isUsbV2 = protocolType == ProtocolType.USB_V2;
        DeviceInfoUtils.Stats stats = isUsbV2
                ? DeviceInfoUtils.UsbV2calculateStats(validDataPoints, deviceProperty)
                : DeviceInfoUtils.calculateStats(validDataPoints, deviceProperty);

        // USB_V1：0 温度、1 湿度、2 温湿度；USB_V2：1 温度、2 湿度、3 温湿度
        boolean hasTemp = stats != null && (isUsbV2 ? deviceProperty == 1 || deviceProperty == 3
                : deviceProperty == 0 || deviceProperty == 2);
        // Example: USB_V2 property 3 gives both flags true; USB_V1 property 1 gives humidity only;
        // a null stats result clears both, so nothing below dereferences it.
        boolean hasHum = stats != null && (isUsbV2 ? deviceProperty == 2 || deviceProperty == 3
                : deviceProperty == 1 || deviceProperty == 2);

        String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        String timeZone = deviceInfoDTO.getTimeZone();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());

        // Every field falls back to "--" when the record has no temperature channel.
        maxT.setText(hasTemp ? formatTempValue(stats.getMaxTemperature(), tempUnit) : "--");
        minT.setText(hasTemp ? formatTempValue(stats.getMinTemperature(), tempUnit) : "--");
        avgT.setText(hasTemp ? formatTempValue(stats.getAvgTemperature(), tempUnit) : "--");
        mkt.setText(hasTemp ? formatTempValue(stats.getMkt(), tempUnit) : "--");
        tempMaxTime.setText(hasTemp ? formatTime(stats.getMaxTempTime(), timeZone, formatter) : "--");
        tempMinTime.setText(hasTemp ? formatTime(stats.getMinTempTime(), timeZone, formatter) : "--");

        // Humidity values are shown in %RH without unit conversion.
        maxH.setText(hasHum ? formatHumValue(stats.getMaxHumidity()) : "--");
        minH.setText(hasHum ? formatHumValue(stats.getMinHumidity()) : "--");
        avgH.setText(hasHum ? formatHumValue(stats.getAvgHumidity()) : "--");
        humMaxTime.setText(hasHum ? formatTime(stats.getMaxHumidityTime(), timeZone, formatter) : "--");
        humMinTime.setText(hasHum ? formatTime(stats.getMinHumidityTime(), timeZone, formatter) : "--");
    }

    /**
     * 格式化温度值：数据以摄氏度保存，用户选择华氏度时转换（0、NaN 视为无效）
     */
    private String formatTempValue(Number value, String unit) {
        // The NaN, infinity and zero checks apply only when the Number is a Double; other Number
        // types go straight to formatting.
        if (value == null || (value instanceof Double && (Double.isNaN((Double) value)
                || Double.isInfinite((Double) value) || (Double) value == 0.0))) {
            return "--";
        }
        double tempValue = value.doubleValue();
        // Conversion runs only for the exact string °F; any other unit string leaves the Celsius
        // value and just appends the unit.
        if ("°F".equals(unit)) {
            tempValue = DataInfoUtils.celsiusToFahrenheit(BigDecimal.valueOf(tempValue)).doubleValue();
        }
        // DecimalFormat rounds half-even and uses the default locale's separator; e.g. 25.25
        // becomes 25.2 followed by the unit.
        return new DecimalFormat("0.0").format(tempValue) + unit;
    }

    /**
     * One decimal, e.g. 45.67 becomes 45.7%RH; null shows "--".
     */
    private String formatHumValue(BigDecimal value) {
        return value != null ? new DecimalFormat("0.0").format(value) + "%RH" : "--";
    }

    // 转换到显示时区后格式化
    private String formatTime(LocalDateTime time, String timeZone, DateTimeFormatter formatter) {
        // Stored times are shifted using the record's time zone; a null result from the conversion
        // shows "--".
        LocalDateTime displayTime = DataInfoUtils.convertToDisplayTime(time, timeZone);
        return displayTime != null ? displayTime.format(formatter) : "--";
    }

    /**
     * 计算并更新记录时长、首数据点、末数据点
     */
    private void calculateAndUpdateTimes(List<DataPointDTO> dataPoints, DeviceInfoDTO deviceInfoDTO, DeviceSetDTO deviceSetDTO) {
        // An empty or null list clears all three fields and skips the interval lookup.
        if (dataPoints == null || dataPoints.isEmpty()) {
            recordTime.setText("--");
            fristPoint.setText("--");
            lastPoint.setText("--");
            return;
        }
        // 秒间隔（1、2）时记录时长带秒
        int secondInterval = deviceSetDTO.getSecondInterval();
        // Second interval codes 1 and 2 switch the duration to include seconds; every other code
        // formats without them.
        boolean isSecondMode = secondInterval == 1 || secondInterval == 2;
        recordTime.setText(DeviceInfoUtils.calculateFormattedDuration(dataPoints, isSecondMode));

        String timeZone = deviceInfoDTO.getTimeZone();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
        // First and last are taken by list position, so the repository order decides which times
        // appear.
        fristPoint.setText(formatTime(dataPoints.get(0).getDataTime(), timeZone, formatter));
        lastPoint.setText(formatTime(dataPoints.get(dataPoints.size() - 1).getDataTime(), timeZone, formatter));
    }

    /**
     * 更新报警状态、超限时间和超限次数
     */
    private void updateLimitInfo(List<DataPointDTO> validDataPoints, List<DataPointDTO> dataPoints, List<AlarmPointDTO> alarmPoints,
                                 DeviceInfoDTO deviceInfoDTO, DeviceSetDTO deviceSetDTO, ProtocolType protocolType) {
        // Thresholds are normalized again here so each single-point check compares in Celsius.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        List<AlarmPointDTO> alarmPointList = normalizeAlarmThresholds(alarmPoints, deviceInfoDTO, protocolType);
        int collectInterval = deviceInfoDTO.getCollectInterval();
        int secondInterval = deviceSetDTO.getSecondInterval();

        // Index i of the normalized list matches row i, because normalization keeps order and
        // size.
        for (int i = 0; i < alarmPointList.size(); i++) {
            AlarmPointDTO alarmPoint = alarmPointList.get(i);
            AlarmPointViewModel viewModel = alarmPointViewModels.get(i);
            // Only the status is reset for disabled points; limit time and count keep their
            // previous values.
            if (alarmPoint.getAlarmStatus() == 0) {
                viewModel.setAlarmStatus("--");
                continue;
            }

            // 有超限数据即为报警（与实时页侧栏一致）
            List<LimitPointDTO> alarmLimitDataList = AlarmTriggerUtils.listLimitData(
                    validDataPoints, Collections.singletonList(alarmPoint), protocolType);
            if (!alarmLimitDataList.isEmpty()) {
                viewModel.setAlarmStatus(bundle.getString("alarmInfo.alarmStatus.alarm"));
                viewModel.setLimitTime(calculateLimit(collectInterval, secondInterval, alarmPoint,
                        alarmLimitDataList, dataPoints, protocolType));
                // The list from listLimitData is passed on and sorted in place by
                // calculateLimitCountContinuous.
                viewModel.setLimitCount(String.valueOf(calculateLimitCountContinuous(alarmLimitDataList, collectInterval, secondInterval, protocolType)));
            } else {
                viewModel.setAlarmStatus(bundle.getString("statisticalInfo.alarmStatus.noAlarm"));
                // The zero text always uses the minute format, even when the interval is in
                // seconds.
                viewModel.setLimitTime("00D00H00M");
                viewModel.setLimitCount("0");
            }
        }
    }

    /**
     * 记录温度单位为华氏度时，复制报警点并把温度阈值换算为摄氏度
     */
    private List<AlarmPointDTO> normalizeAlarmThresholds(List<AlarmPointDTO> originalList, DeviceInfoDTO deviceInfo,
                                                         ProtocolType protocolType) {
        // Unit code 1 means Fahrenheit; any other code returns the same list instance unchanged.
        if (deviceInfo.getTemperatureUnit() != 1) {
            return originalList;
        }
        List<AlarmPointDTO> converted = new ArrayList<>(originalList.size());
        for (AlarmPointDTO src : originalList) {
            // Copies are made so converting the threshold doesn't touch the DTOs from the
            // repository; a field added to AlarmPointDTO must be copied here too.
            AlarmPointDTO copy = new AlarmPointDTO();
            copy.setAlarmStatus(src.getAlarmStatus());
            copy.setAlarmProperty(src.getAlarmProperty());
            copy.setAlarmType(src.getAlarmType());
            copy.setAlarmWay(src.getAlarmWay());
            copy.setAlarmDelay(src.getAlarmDelay());
            copy.setAlarmLabel(src.getAlarmLabel());
            copy.setAlarmFlag(src.getAlarmFlag());
            // Only temperature points with a threshold are converted, e.g. 77°F becomes 25°C;
            // humidity and null thresholds are copied as they are.
            if (AlarmTriggerUtils.isTemperatureProperty(src.getAlarmProperty(), protocolType) && src.getAlarmThreshold() != null) {
                copy.setAlarmThreshold(DataInfoUtils.fahrenheitToCelsius(src.getAlarmThreshold()));
            } else {
                copy.setAlarmThreshold(src.getAlarmThreshold());
            }
            converted.add(copy);
        }
        return converted;
    }

    /**
     * A point is dropped if either its temperature or humidity is a marker value; a null list
     * would throw here.
     */
    private List<DataPointDTO> filterSpecialValues(List<DataPointDTO> dataPoints) {
        return dataPoints.stream()
                .filter(point -> !isSpecialValue(point.getTemperature()) && !isSpecialValue(point.getHumidity()))
                .collect(Collectors.toList());
    }

    /**
     * 暂停值（2222.2、4031.96、4031.9）和错误值（1111.1、2031.9、2031.96）
     */
    private boolean isSpecialValue(BigDecimal value) {
        // Null readings are not markers, so points missing one channel survive the filter.
        if (value == null) return false;
        // compareTo ignores scale, so 2222.20 matches 2222.2 just as 2222.2 does.
        return value.compareTo(BigDecimal.valueOf(2222.2)) == 0 ||
                value.compareTo(BigDecimal.valueOf(4031.96)) == 0 ||
                value.compareTo(BigDecimal.valueOf(4031.9)) == 0 ||
                value.compareTo(BigDecimal.valueOf(1111.1)) == 0 ||
                value.compareTo(BigDecimal.valueOf(2031.9)) == 0 ||
                value.compareTo(BigDecimal.valueOf(2031.96)) == 0;
    }

    /**
     * 超限时间 = 超限点数 × 采集间隔；首个数据点已超限时少计一个间隔。
     * 秒间隔（1、2）时格式为 00D00H00M00S，否则为 00D00H00M；USB_V2 的间隔总以秒计。
     */
    private String calculateLimit(int collectInterval, int secondInterval, AlarmPointDTO alarmPoint,
                                  List<LimitPointDTO> limitData, List<DataPointDTO> dataPoints, ProtocolType protocolType) {
        // limitData is non-empty when this is called, so dataPoints is too and subList(0, 1) is
        // valid; if the first raw point already exceeded, one interval is removed, e.g. 6 points
        // become 5.
        int size = limitData.size();
        if (!AlarmTriggerUtils.listLimitData(dataPoints.subList(0, 1), Collections.singletonList(alarmPoint), protocolType).isEmpty()) {
            size -= 1;
        }
        if (secondInterval == 1 || secondInterval == 2) {
            // Example: 5 points at 30 s give 150 s, shown as 00D00H02M30S.
            int totalSeconds = size * collectInterval;
            return String.format("%02dD%02dH%02dM%02dS", totalSeconds / (24 * 3600),
                    (totalSeconds % (24 * 3600)) / 3600, (totalSeconds % 3600) / 60, totalSeconds % 60);
        }
        // USB_V2 intervals are seconds and are turned into whole minutes by integer division, e.g.
        // 7 points at 300 s give 35 minutes; USB_V1 intervals are already minutes.
        int totalMinutes = protocolType == ProtocolType.USB_V2 ? size * collectInterval / 60 : size * collectInterval;
        return String.format("%02dD%02dH%02dM", totalMinutes / (24 * 60),
                (totalMinutes % (24 * 60)) / 60, totalMinutes % 60);
    }

    /**
     * 超限次数：时间上连续（相隔正好一个采集间隔）的超限点算一次；USB_V2 的间隔总以秒计
     */
    private int calculateLimitCountContinuous(List<LimitPointDTO> limitData, int collectInterval, int secondInterval,
                                              ProtocolType protocolType) {
        // Sorting by time is needed because continuity is judged against the previous point.
        limitData.sort(Comparator.comparing(LimitPointDTO::getDataTime));
        // USB_V2 always steps in seconds; USB_V1 does only for second interval codes 1 and 2.
        boolean isSecondMode = secondInterval == 1 || secondInterval == 2 || protocolType == ProtocolType.USB_V2;
        int count = 0;
        LocalDateTime previous = null;
        for (LimitPointDTO point : limitData) {
            // Expected is null for the first point, and equals(null) is false, so the first point
            // always starts a run; e.g. 10:00, 10:05, 10:10, 10:30 at 5 minutes counts 2.
            LocalDateTime expected = previous == null ? null
                    : isSecondMode ? previous.plusSeconds(collectInterval) : previous.plusMinutes(collectInterval);
            // Any gap other than exactly one interval, longer or shorter, starts a new run.
            if (!point.getDataTime().equals(expected)) {
                count++;
            }
            previous = point.getDataTime();
        }
        return count;
    }

    /**
     * Maps stored stop mode codes to text: null gives an empty string, 1 button, 2 software, 4
     * USB, and any other code, including 3, shows "--".
     */
    private String getStopModeMessage(Integer stopMode) {
        if (stopMode == null) {
            return "";
        }
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        switch (stopMode) {
            case 1:
                return bundle.getString("config.basic.stopMode.content.button");
            case 2:
                return bundle.getString("config.basic.stopMode.content.software");
            case 4:
                return bundle.getString("config.basic.stopMode.content.usb");
            default:
                return "--";
        }
    }
}
