/*
 * Drives the right-hand panel of the pressure board: capacity, record count and stop mode,
 * temperature and pressure statistics, first and last point times, first alarm time, and up to six
 * alarm-point rows with thresholds, states and over-limit totals. Callers push data through the
 * public update methods. These write labels directly or through view models bound in initialize,
 * and cache their inputs in the current* fields. The language, date-format and settings listeners
 * redraw from those caches, so they show nothing until an update method has stored data;
 * clearSideContentData empties the caches again. Alarm checks run on thresholds normalized to °C
 * and kPa, after special reading values are filtered out.
 */
package com.example.usbconfig.controller.Pressure;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataInfoDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.LimitPointDTO;
import com.example.usbconfig.enums.PressureUnit;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.AlarmTriggerUtils;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DeviceInfoUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import com.example.usbconfig.viewModel.AlarmPointViewModel;
import com.example.usbconfig.viewModel.DeviceInfoViewModel;
import com.example.usbconfig.viewModel.DeviceSetViewModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import java.util.Optional;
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

import lombok.extern.slf4j.Slf4j;

/**
 * 压力版右侧内容控制器
 * <p>
 * 
 * 职责：
 * - 报警点配置信息展示（6个报警点）
 * - 统计信息展示和计算（温度/压力的最大值、最小值、平均值，温度MKT）
 * - 报警信息展示（超限时间、超限次数、首次报警时间）
 * - 基于 ViewModel 的数据展示（使用 ViewModel 绑定机制展示）
 * - 通过 LanguageListener 实现多语言支持
 * - 支持温度/压力单位切换（实时更新统计信息和报警阈值的显示）
 * </p>
 */
@Slf4j
public class PressureSideContentController implements Initializable, LanguageUtils.LanguageListener {

    // -----------------------------------------
    // FXML UI 组件引用
    // -----------------------------------------

    /** 统计信息标题 */
    @FXML private Label statisticalInfoTitle;

    /** 容量标题 */
    @FXML private Label capacityMaxTitle;

    /** 数据数量标题 */
    @FXML private Label dataCountTitle;

    /** 记录时间标题 */
    @FXML private Label recordTimeTitle;

    /** 停止方式标题 */
    @FXML private Label stopModeTitle;

    /** 温度最大值标题 */
    @FXML private Label tempMaxTitle;

    /** 温度最小值标题 */
    @FXML private Label tempMinTitle;

    /** MKT标题 */
    @FXML private Label mktTitle;

    /** 温度平均值标题 */
    @FXML private Label tempAvgTitle;

    /** 压力最大值标题 */
    @FXML private Label humMaxTitle;

    /** 压力最小值标题 */
    @FXML private Label humMinTitle;

    /** 压力平均值标题 */
    @FXML private Label humAvgTitle;

    /** 第一个点数据时间标题 */
    @FXML private Label fristPointTitle;

    /** 最后一点数据时间标题 */
    @FXML private Label lastPointTitle;

    /** 首次报警标题 */
    @FXML private Label firstAlarmTimeTitle;

    /** 容量最大值 */
    @FXML private Label capacityMax;

    /** 数据数量 */
    @FXML private Label dataCount;

    /** 记录时间 */
    @FXML private Label recordTime;

    /** 停止方式 */
    @FXML private Label stopMode;

    /** 温度最大值 */
    @FXML private Label maxT;

    /** 压力最大值 */
    @FXML private Label maxH;

    /** 温度最小值 */
    @FXML private Label minT;

    /** 压力最小值 */
    @FXML private Label minH;

    /** MKT值 */
    @FXML private Label mkt;

    /** 温度平均值 */
    @FXML private Label avgT;

    /** 压力平均值 */
    @FXML private Label avgH;

    /** 温度最大值时间 */
    @FXML private Label tempMaxTime;

    /** 温度最小值时间 */
    @FXML private Label tempMinTime;

    /** 压力最大值时间 */
    @FXML private Label humMaxTime;

    /** 压力最小值时间 */
    @FXML private Label humMinTime;

    /** 第一个点数据时间 */
    @FXML private Label fristPoint;

    /** 最后一点数据时间 */
    @FXML private Label lastPoint;

    /** 首次报警时间 */
    @FXML private Label firstAlarmTime;

    /** 报警信息标题 */
    @FXML private Label alarmTitle;

    /** 报警类型标题 */
    @FXML private Label alarmTypeTitle;

    /** 报警模式标题 */
    @FXML private Label alarmModeTitle;

    /** 报警方式标题 */
    @FXML private Label alarmMethodTitle;

    /** 报警阈值标题 */
    @FXML private Label alarmThresholdTitle;

    /** 延迟时间标题 */
    @FXML private Label delayTitle;

    /** 超限次数标题 */
    @FXML private Label limitCountTitle;

    /** 超限时间标题 */
    @FXML private Label limitTimeTitle;

    /** 报警状态标题 */
    @FXML private Label alarmStatusTitle;

    /** 报警类型（点1） */
    @FXML private Label alarmType1;

    /** 报警类型（点2） */
    @FXML private Label alarmType2;

    /** 报警类型（点3） */
    @FXML private Label alarmType3;

    /** 报警类型（点4） */
    @FXML private Label alarmType4;

    /** 报警类型（点5） */
    @FXML private Label alarmType5;

    /** 报警类型（点6） */
    @FXML private Label alarmType6;

    /** 报警模式（点1） */
    @FXML private Label alarmMode1;

    /** 报警模式（点2） */
    @FXML private Label alarmMode2;

    /** 报警模式（点3） */
    @FXML private Label alarmMode3;

    /** 报警模式（点4） */
    @FXML private Label alarmMode4;

    /** 报警模式（点5） */
    @FXML private Label alarmMode5;

    /** 报警模式（点6） */
    @FXML private Label alarmMode6;

    /** 报警标签（点1） */
    @FXML private Label alarmLabel1;

    /** 报警标签（点2） */
    @FXML private Label alarmLabel2;

    /** 报警标签（点3） */
    @FXML private Label alarmLabel3;

    /** 报警标签（点4） */
    @FXML private Label alarmLabel4;

    /** 报警标签（点5） */
    @FXML private Label alarmLabel5;

    /** 报警标签（点6） */
    @FXML private Label alarmLabel6;

    /** 报警方式（点1） */
    @FXML private Label alarmMethod1;

    /** 报警方式（点2） */
    @FXML private Label alarmMethod2;

    /** 报警方式（点3） */
    @FXML private Label alarmMethod3;

    /** 报警方式（点4） */
    @FXML private Label alarmMethod4;

    /** 报警方式（点5） */
    @FXML private Label alarmMethod5;

    /** 报警方式（点6） */
    @FXML private Label alarmMethod6;

    /** 延迟时间（点1） */
    @FXML private Label delay1;

    /** 延迟时间（点2） */
    @FXML private Label delay2;

    /** 延迟时间（点3） */
    @FXML private Label delay3;

    /** 延迟时间（点4） */
    @FXML private Label delay4;

    /** 延迟时间（点5） */
    @FXML private Label delay5;

    /** 延迟时间（点6） */
    @FXML private Label delay6;

    /** 报警阈值（点1） */
    @FXML private Label data1;

    /** 报警阈值（点2） */
    @FXML private Label data2;

    /** 报警阈值（点3） */
    @FXML private Label data3;

    /** 报警阈值（点4） */
    @FXML private Label data4;

    /** 报警阈值（点5） */
    @FXML private Label data5;

    /** 报警阈值（点6） */
    @FXML private Label data6;

    /** 超限时间（点1） */
    @FXML private Label limitTime1;

    /** 超限时间（点2） */
    @FXML private Label limitTime2;

    /** 超限时间（点3） */
    @FXML private Label limitTime3;

    /** 超限时间（点4） */
    @FXML private Label limitTime4;

    /** 超限时间（点5） */
    @FXML private Label limitTime5;

    /** 超限时间（点6） */
    @FXML private Label limitTime6;

    /** 超限次数（点1） */
    @FXML private Label limitCount1;

    /** 超限次数（点2） */
    @FXML private Label limitCount2;

    /** 超限次数（点3） */
    @FXML private Label limitCount3;

    /** 超限次数（点4） */
    @FXML private Label limitCount4;

    /** 超限次数（点5） */
    @FXML private Label limitCount5;

    /** 超限次数（点6） */
    @FXML private Label limitCount6;

    /** 报警状态（点1） */
    @FXML private Label alarmStatus1;

    /** 报警状态（点2） */
    @FXML private Label alarmStatus2;

    /** 报警状态（点3） */
    @FXML private Label alarmStatus3;

    /** 报警状态（点4） */
    @FXML private Label alarmStatus4;

    /** 报警状态（点5） */
    @FXML private Label alarmStatus5;

    /** 报警状态（点6） */
    @FXML private Label alarmStatus6;

    // -----------------------------------------
    // 报警点行容器（用于控制显示/隐藏）
    // -----------------------------------------

    /** 报警点1行容器 */
    @FXML private HBox alarmGroup1;

    /** 报警点2行容器 */
    @FXML private HBox alarmGroup2;

    /** 报警点3行容器 */
    @FXML private HBox alarmGroup3;

    /** 报警点4行容器 */
    @FXML private HBox alarmGroup4;

    /** 报警点5行容器 */
    @FXML private HBox alarmGroup5;

    /** 报警点6行容器 */
    @FXML private HBox alarmGroup6;

    /** 报警点行容器列表（用于循环操作） */
    private List<HBox> alarmGroups;

    // -----------------------------------------
    // ViewModel 引用
    // -----------------------------------------

    /** 报警点 ViewModel 列表（6个报警点） */
    private List<AlarmPointViewModel> alarmPointViewModels = new ArrayList<>();

    /** 设备系列 ViewModel（管理容量相关） */
    private DeviceSetViewModel deviceSetViewModel = new DeviceSetViewModel();

    /** 设备信息 ViewModel（管理数量相关） */
    private DeviceInfoViewModel deviceInfoViewModel = new DeviceInfoViewModel();

    /** 当前报警点列表（用于语言切换时更新显示） */
    private List<AlarmPointDTO> currentAlarmPointList = new ArrayList<>();

    /** 当前超限点列表（用于首次报警时间显示） */
    private List<LimitPointDTO> currentLimitPointList = new ArrayList<>();

    /** 当前统计数据（用于单位和日期格式切换时更新统计值和时间显示） */
    private DeviceInfoUtils.Stats currentStats;

    /** 当前设备信息（用于获取时区信息） */
    private DeviceInfoDTO currentDeviceInfo;

    /** 当前数据点列表（用于统计信息计算） */
    private List<DataPointDTO> currentDataPoints;

    /** 当前时间格式化器（用于日期格式切换时实时生效） */
    private DateTimeFormatter currentFormatter;

    /** 设备信息DTO（从ConfigContext获取） */
    DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();

    // ==================== 初始化方法 ====================

    /**
     * 初始化控制器
     * <p>
     * 初始化流程：
     * <ol>
     * <li>初始化数据绑定（ViewModel 绑定机制）</li>
     * <li>初始化报警点绑定</li>
     * <li>加载国际化标签</li>
     * </ol>
     * </p>
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {


        // 初始化数据绑定（使用 ViewModel 绑定机制）
        initBind(deviceSetViewModel, deviceInfoViewModel);

        // 初始化报警点绑定
        initBindAlarmInfo();

        // 初始化报警组列表（用于控制显示/隐藏）
        alarmGroups = Arrays.asList(alarmGroup1, alarmGroup2, alarmGroup3, alarmGroup4, alarmGroup5, alarmGroup6);

        // 注册为语言变更监听器（支持多语言实时切换）
        LanguageUtils.addLanguageListener(this);

        // 注册日期格式变更监听器（支持日期格式实时切换）
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);

        // 注册设置变更监听器（支持温度单位和压力单位切换时实时更新）
        SettingsManager.getInstance().addListener(() -> {
            // 检查是否是压力版
            if (ConfigContext.getProtocolType() != ProtocolType.PRE_V1) {
                // Settings changes are ignored unless the active protocol is PRE_V1, so while
                // another board is in use this listener leaves the panel untouched.
                return;
            }
            
            // 重新计算并更新统计信息（会自动处理多单位显示和转换）
            DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
            // Stats are only redrawn after calculateAndUpdateStats has cached a result and a
            // device, so a unit change before the first data load does nothing. The stats are
            // recomputed from the cached data points rather than merely reformatted, which picks
            // up the new effective temperature and pressure units.
            if (currentStats != null && currentDeviceInfo != null && deviceSetDTO != null) {
                calculateAndUpdateStats(currentDataPoints, currentDeviceInfo, deviceSetDTO);
            }
            
            // 更新报警阈值显示
            if (currentAlarmPointList != null && currentDeviceInfo != null) {
                // updateAlarmInfo reads the effective units again, so each threshold is converted
                // and formatted anew. After clearSideContentData the cached list is null and this
                // step is skipped.
                updateAlarmInfo(currentAlarmPointList, currentDeviceInfo);
            }
        });

        // 初始加载国际化标签
        updateLabels(LanguageUtils.getResourceBundle());
        
        // 设置动态tooltip更新
        Platform.runLater(() -> setupTooltipAutoUpdate());
    }

    // ==================== Tooltip 自动更新设置 ====================

    /**
     * 设置 Label 的动态 Tooltip 更新
     * <p>
     * 功能：
     * - 自动添加省略号支持
     * - 监听文本和宽度变化
     * - 控制tooltip显示时机
     * </p>
     */
    private void setupTooltipAutoUpdate() {
        // 收集所有Label（统计信息和报警信息）
        Label[] allLabels = {
            // 统计信息标题
            statisticalInfoTitle, capacityMaxTitle, dataCountTitle, recordTimeTitle,
            stopModeTitle, tempMaxTitle, tempMinTitle, mktTitle, tempAvgTitle,
            humMaxTitle, humMinTitle, humAvgTitle, fristPointTitle, lastPointTitle,
            firstAlarmTimeTitle,
            // 报警信息标题
            alarmTitle, alarmTypeTitle, alarmModeTitle, alarmMethodTitle,
            alarmThresholdTitle, delayTitle, limitCountTitle, limitTimeTitle, alarmStatusTitle,
            // 报警详情数据
            alarmType1, alarmType2, alarmType3, alarmType4, alarmType5, alarmType6,
            alarmMode1, alarmMode2, alarmMode3, alarmMode4, alarmMode5, alarmMode6,
            alarmMethod1, alarmMethod2, alarmMethod3, alarmMethod4, alarmMethod5, alarmMethod6,
            delay1, delay2, delay3, delay4, delay5, delay6,
            data1, data2, data3, data4, data5, data6,
            limitTime1, limitTime2, limitTime3, limitTime4, limitTime5, limitTime6,
            limitCount1, limitCount2, limitCount3, limitCount4, limitCount5, limitCount6,
            alarmStatus1, alarmStatus2, alarmStatus3, alarmStatus4, alarmStatus5, alarmStatus6,
            // 统计信息值
            capacityMax, dataCount, recordTime, stopMode,
            maxT, maxH, minT, minH, mkt,
            avgT, avgH,
            tempMaxTime, tempMinTime, humMaxTime, humMinTime,
            fristPoint, lastPoint, firstAlarmTime
        };
        
        // Runs through Platform.runLater, after initialize has returned, on the FX thread. Every
        // label in the array must have been injected from FXML, because a null entry fails on its
        // first property access in setupLabelTooltip.
        for (Label label : allLabels) {
            setupLabelTooltip(label);
        }
    }
    
    /**
     * 为单个 Label 设置 Tooltip
     */
    private void setupLabelTooltip(Label label) {
        // 设置省略号样式
        label.setTextOverrun(OverrunStyle.ELLIPSIS);
        // With wrapping off, text that is too long is cut with an ellipsis instead of flowing onto
        // more lines. That single-line overflow is exactly what updateLabelTooltip measures.
        label.setWrapText(false);
        
        // 监听文本变化
        label.textProperty().addListener((obs, oldVal, newVal) -> {
            // The text property also changes when a bound view model pushes a new value, so bound
            // alarm labels get their tooltip refreshed too.
            updateLabelTooltip(label);
        });
        
        // 监听宽度变化
        label.widthProperty().addListener((obs, oldVal, newVal) -> {
            // Resizing the panel can make a label's text fit or overflow without the text
            // changing, so width changes trigger the same check.
            updateLabelTooltip(label);
        });
        
        // 初始检查
        updateLabelTooltip(label);
    }
    
    /**
     * 更新 Label 的 Tooltip
     * 只有当文本被省略时才显示tooltip
     */
    private void updateLabelTooltip(Label label) {
        // 临时测量文本宽度（不改变textOverrun设置，保持省略号功能）
        Text tempText = new Text(label.getText());
        // A detached Text node with the label's font gives the full, unclipped width of the
        // string, independent of how the label currently draws it.
        tempText.setFont(label.getFont());
        double textWidth = tempText.getLayoutBounds().getWidth();
        
        // For example, a string measuring 120 px in a label 100 px wide gets a tooltip, while an
        // 80 px string in the same label has its tooltip removed. Label padding is not subtracted
        // from the width.
        if (textWidth > label.getWidth()) {
            // 文本过长，设置tooltip
            Tooltip currentTip = label.getTooltip();
            // The existing tooltip is kept when it already carries the same text, so repeated
            // width events do not create a new Tooltip each time.
            if (currentTip == null || !currentTip.getText().equals(label.getText())) {
                Tooltip newTip = new Tooltip(label.getText());
                // The tooltip appears after 200 ms of hovering.
                newTip.setShowDelay(Duration.millis(200));
                label.setTooltip(newTip);
            }
        } else {
            // 文本未被省略，不需要tooltip
            label.setTooltip(null);
        }
    }

    // ==================== DateFormatListener 实现 ====================

    /**
     * 更新日期格式显示
     * <p>
     * 功能：
     * <ul>
     * <li>日期格式切换时更新首次报警时间</li>
     * <li>日期格式切换时更新首个点/最后点</li>
     * <li>日期格式切换时更新最大/最小时间</li>
     * </ul>
     * </p>
     */
    private void updateDateFormatDisplay() {
        ConfigContext.getDeviceSetDTO();

        // 更新格式化器
        currentFormatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());

        // 更新首次报警时间
        updateFirstAlarmTime(currentLimitPointList);

        // 获取时区用于时间转换
        String timeZone = currentDeviceInfo != null ? currentDeviceInfo.getTimeZone() : null;

        // The first and last point labels come from list positions 0 and size-1, so the cached
        // list is expected to be in time order. A null or empty cache leaves both labels as they
        // were.
        if (currentDataPoints != null && !currentDataPoints.isEmpty()) {

            // 更新首个点和最后点
            LocalDateTime firstPoint = currentDataPoints.get(0).getDataTime();
            LocalDateTime lastPoint = currentDataPoints.get(currentDataPoints.size() - 1).getDataTime();

            // The raw device times are converted using the cached device's time zone. A null
            // result is shown as "--".
            LocalDateTime displayFirst = DataInfoUtils.convertToDisplayTime(firstPoint, timeZone);
            LocalDateTime displayLast = DataInfoUtils.convertToDisplayTime(lastPoint, timeZone);
            
            this.fristPoint.setText(displayFirst != null ? displayFirst.format(currentFormatter) : "--");
            this.lastPoint.setText(displayLast != null ? displayLast.format(currentFormatter) : "--");
        }

        // 更新最大/最小时间（根据时区设置转换并应用格式化）
        if (currentStats != null) {
            // The four times come from the cached stats. The Humidity getters supply the times
            // shown in the pressure max and min labels.
            LocalDateTime maxTempTime = currentStats.getMaxTempTime();
            LocalDateTime minTempTime = currentStats.getMinTempTime();
            LocalDateTime maxHumidityTime = currentStats.getMaxHumidityTime();
            LocalDateTime minHumidityTime = currentStats.getMinHumidityTime();

            // 应用时区转换
            LocalDateTime displayMaxTemp = DataInfoUtils.convertToDisplayTime(maxTempTime, timeZone);
            LocalDateTime displayMinTemp = DataInfoUtils.convertToDisplayTime(minTempTime, timeZone);
            LocalDateTime displayMaxHumidity = DataInfoUtils.convertToDisplayTime(maxHumidityTime, timeZone);
            LocalDateTime displayMinHumidity = DataInfoUtils.convertToDisplayTime(minHumidityTime, timeZone);

            // 格式化并显示
            this.tempMaxTime.setText(displayMaxTemp != null ? displayMaxTemp.format(currentFormatter) : "--");
            this.tempMinTime.setText(displayMinTemp != null ? displayMinTemp.format(currentFormatter) : "--");
            this.humMaxTime.setText(displayMaxHumidity != null ? displayMaxHumidity.format(currentFormatter) : "--");
            this.humMinTime.setText(displayMinHumidity != null ? displayMinHumidity.format(currentFormatter) : "--");
        }
    }

    // ============================================================
    // LanguageListener 实现
    // ============================================================

    /**
     * 语言变更回调
     * 当用户切换语言时，更新所有 UI 标签
     * <p>
     * 功能：
     * <ul>
     * <li>更新统计信息标签</li>
     * <li>更新报警点信息</li>
     * <li>更新停止方式显示</li>
     * <li>更新首次报警时间</li>
     * </ul>
     * </p>
     */
    @Override
    public void onLanguageChange() {
        // The new bundle is read from LanguageUtils, so it reflects the language that has just
        // been selected.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        updateLabels(bundle);

        // 更新停止方式显示（使用ConfigContext中的数据）
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        // Only the titles are retranslated when the context has no device info. In that case the
        // alarm rows, stop mode and first alarm time keep their old text. The device used here
        // comes from ConfigContext, not from currentDeviceInfo.
        if (deviceInfoDTO != null) {
            // 更新报警点信息
            updateAlarmInfo(currentAlarmPointList, deviceInfoDTO);
            // 更新停止方式显示
            deviceInfoViewModel.setStopMode(getStopModeMessage(deviceInfoDTO.getStopMode()));
            // 更新首次报警时间
            updateFirstAlarmTime(currentLimitPointList);
        }
    }

    /**
     * 更新所有 UI 标签的文本（用于多语言切换）
     * 
     * 注意：压力版右侧栏包含统计信息和报警信息
     */
    public void updateLabels(ResourceBundle bundle) {
        // Every key must exist in the active bundle, because ResourceBundle.getString throws
        // MissingResourceException for a missing key. This method is also called from initialize
        // with the start-up bundle.
        statisticalInfoTitle.setText(bundle.getString("statisticalInfo"));
        capacityMaxTitle.setText(bundle.getString("statisticalInfo.totalData"));
        dataCountTitle.setText(bundle.getString("statisticalInfo.currentQuantity"));
        recordTimeTitle.setText(bundle.getString("statisticalInfo.recordTime"));
        stopModeTitle.setText(bundle.getString("statisticalInfo.stopMode"));
        tempMaxTitle.setText(bundle.getString("statisticalInfo.temp.max"));
        tempMinTitle.setText(bundle.getString("statisticalInfo.temp.min"));
        mktTitle.setText(bundle.getString("statisticalInfo.temp.mkt"));
        tempAvgTitle.setText(bundle.getString("statisticalInfo.temp.avg"));
        // The statisticalInfo.pre.* keys supply the titles of the hum* labels, which show the
        // pressure statistics.
        humMaxTitle.setText(bundle.getString("statisticalInfo.pre.max"));
        humMinTitle.setText(bundle.getString("statisticalInfo.pre.min"));
        humAvgTitle.setText(bundle.getString("statisticalInfo.pre.avg"));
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

    // ============================================================
    // ViewModel 绑定初始化方法
    // ============================================================

    /**
     * 初始化数据绑定（ViewModel 绑定机制）
     * 
     * 注意：压力版只绑定容量、数量和停止方式
     *
     * @param model     设备系列 ViewModel（用于绑定容量数据）
     * @param viewModel 设备信息 ViewModel（用于绑定数量和停止方式数据）
     */
    private void initBind(DeviceSetViewModel model, DeviceInfoViewModel viewModel) {
        // Once bound, these three labels can only change through the view models. Calling setText
        // on a bound text property throws, so updates must go through deviceSetViewModel and
        // deviceInfoViewModel.
        capacityMax.textProperty().bind(model.capacityMaxProperty());
        dataCount.textProperty().bind(viewModel.dataCountProperty());
        stopMode.textProperty().bind(viewModel.stopModeProperty());
        // 注意：recordTime、时间等标签仍然使用手动更新
    }

    /**
     * 初始化报警点信息绑定
     * 绑定6个报警点的数据到 UI 标签
     */
    private void initBindAlarmInfo() {
        // 确保有足够的 ViewModel 实例
        while (alarmPointViewModels.size() < 6) {
            // Six view models are created before binding because the statements below index 0 to 5
            // directly. Row n of the panel is tied to view model n-1.
            alarmPointViewModels.add(new AlarmPointViewModel());
        }

        // 绑定报警类型
        alarmType1.textProperty().bind(alarmPointViewModels.get(0).alarmTypeProperty());
        alarmType2.textProperty().bind(alarmPointViewModels.get(1).alarmTypeProperty());
        alarmType3.textProperty().bind(alarmPointViewModels.get(2).alarmTypeProperty());
        alarmType4.textProperty().bind(alarmPointViewModels.get(3).alarmTypeProperty());
        alarmType5.textProperty().bind(alarmPointViewModels.get(4).alarmTypeProperty());
        alarmType6.textProperty().bind(alarmPointViewModels.get(5).alarmTypeProperty());

        // 绑定报警模式
        alarmMode1.textProperty().bind(alarmPointViewModels.get(0).alarmModeProperty());
        alarmMode2.textProperty().bind(alarmPointViewModels.get(1).alarmModeProperty());
        alarmMode3.textProperty().bind(alarmPointViewModels.get(2).alarmModeProperty());
        alarmMode4.textProperty().bind(alarmPointViewModels.get(3).alarmModeProperty());
        alarmMode5.textProperty().bind(alarmPointViewModels.get(4).alarmModeProperty());
        alarmMode6.textProperty().bind(alarmPointViewModels.get(5).alarmModeProperty());

        // 绑定报警方式
        alarmMethod1.textProperty().bind(alarmPointViewModels.get(0).alarmWayProperty());
        alarmMethod2.textProperty().bind(alarmPointViewModels.get(1).alarmWayProperty());
        alarmMethod3.textProperty().bind(alarmPointViewModels.get(2).alarmWayProperty());
        alarmMethod4.textProperty().bind(alarmPointViewModels.get(3).alarmWayProperty());
        alarmMethod5.textProperty().bind(alarmPointViewModels.get(4).alarmWayProperty());
        alarmMethod6.textProperty().bind(alarmPointViewModels.get(5).alarmWayProperty());

        // 绑定延迟时间
        delay1.textProperty().bind(alarmPointViewModels.get(0).alarmDelayProperty());
        delay2.textProperty().bind(alarmPointViewModels.get(1).alarmDelayProperty());
        delay3.textProperty().bind(alarmPointViewModels.get(2).alarmDelayProperty());
        delay4.textProperty().bind(alarmPointViewModels.get(3).alarmDelayProperty());
        delay5.textProperty().bind(alarmPointViewModels.get(4).alarmDelayProperty());
        delay6.textProperty().bind(alarmPointViewModels.get(5).alarmDelayProperty());

        // 绑定报警阈值
        data1.textProperty().bind(alarmPointViewModels.get(0).alarmThresholdProperty());
        data2.textProperty().bind(alarmPointViewModels.get(1).alarmThresholdProperty());
        data3.textProperty().bind(alarmPointViewModels.get(2).alarmThresholdProperty());
        data4.textProperty().bind(alarmPointViewModels.get(3).alarmThresholdProperty());
        data5.textProperty().bind(alarmPointViewModels.get(4).alarmThresholdProperty());
        data6.textProperty().bind(alarmPointViewModels.get(5).alarmThresholdProperty());

        // 绑定超限时间
        limitTime1.textProperty().bind(alarmPointViewModels.get(0).limitTimeProperty());
        limitTime2.textProperty().bind(alarmPointViewModels.get(1).limitTimeProperty());
        limitTime3.textProperty().bind(alarmPointViewModels.get(2).limitTimeProperty());
        limitTime4.textProperty().bind(alarmPointViewModels.get(3).limitTimeProperty());
        limitTime5.textProperty().bind(alarmPointViewModels.get(4).limitTimeProperty());
        limitTime6.textProperty().bind(alarmPointViewModels.get(5).limitTimeProperty());

        // 绑定超限次数
        limitCount1.textProperty().bind(alarmPointViewModels.get(0).limitCountProperty());
        limitCount2.textProperty().bind(alarmPointViewModels.get(1).limitCountProperty());
        limitCount3.textProperty().bind(alarmPointViewModels.get(2).limitCountProperty());
        limitCount4.textProperty().bind(alarmPointViewModels.get(3).limitCountProperty());
        limitCount5.textProperty().bind(alarmPointViewModels.get(4).limitCountProperty());
        limitCount6.textProperty().bind(alarmPointViewModels.get(5).limitCountProperty());

        // 绑定告警状态
        alarmStatus1.textProperty().bind(alarmPointViewModels.get(0).alarmStatusProperty());
        alarmStatus2.textProperty().bind(alarmPointViewModels.get(1).alarmStatusProperty());
        alarmStatus3.textProperty().bind(alarmPointViewModels.get(2).alarmStatusProperty());
        alarmStatus4.textProperty().bind(alarmPointViewModels.get(3).alarmStatusProperty());
        alarmStatus5.textProperty().bind(alarmPointViewModels.get(4).alarmStatusProperty());
        alarmStatus6.textProperty().bind(alarmPointViewModels.get(5).alarmStatusProperty());

        // 绑定报警标签（H1、L1等）
        alarmLabel1.textProperty().bind(alarmPointViewModels.get(0).alarmLabelProperty());
        alarmLabel2.textProperty().bind(alarmPointViewModels.get(1).alarmLabelProperty());
        alarmLabel3.textProperty().bind(alarmPointViewModels.get(2).alarmLabelProperty());
        alarmLabel4.textProperty().bind(alarmPointViewModels.get(3).alarmLabelProperty());
        alarmLabel5.textProperty().bind(alarmPointViewModels.get(4).alarmLabelProperty());
        alarmLabel6.textProperty().bind(alarmPointViewModels.get(5).alarmLabelProperty());

        // 绑定报警数据字体颜色（监听 alarmStatus 和 alarmType 变化）
        // 告警时：报警类型为"温度"显示红色，为"压力"显示蓝色
        bindDataLabelColor(data1, alarmPointViewModels.get(0));
        bindDataLabelColor(data2, alarmPointViewModels.get(1));
        bindDataLabelColor(data3, alarmPointViewModels.get(2));
        bindDataLabelColor(data4, alarmPointViewModels.get(3));
        bindDataLabelColor(data5, alarmPointViewModels.get(4));
        bindDataLabelColor(data6, alarmPointViewModels.get(5));
    }

    /**
     * 绑定报警数据标签的颜色
     * 告警时：报警类型为"温度"显示红色，为"压力"显示蓝色
     * 正常时：黑色
     * 
     * @param label     数据标签
     * @param viewModel 报警点 ViewModel
     */
    private void bindDataLabelColor(Label label, AlarmPointViewModel viewModel) {
        // 使用 ChangeListener 监听 alarmStatus 和 alarmType 属性变化
        ChangeListener<String> colorListener = (obs, oldVal, newVal) -> {
            // The listener is shared by two properties, so it reads both current values from the
            // view model instead of relying on newVal.
            String status = viewModel.getAlarmStatus();
            String type = viewModel.getAlarmType();

            // 判断 alarmStatus 是否为"告警"
            if (isAlarm(status)) {
                // 根据报警类型设置颜色
                if (isTemperature(type)) {
                    // 类型为"温度" -> 红色
                    label.setStyle("-fx-text-fill: #FF0000; -fx-font-weight: bold;");
                } else if (isPressure(type)) {
                    // 类型为"压力" -> 蓝色
                    label.setStyle("-fx-text-fill: #0000FF; -fx-font-weight: bold;");
                } else {
                    // 未知类型 -> 使用黑色
                    label.setStyle("-fx-text-fill: black;");
                }
            } else {
                // 正常状态 - 恢复初始样式（黑色）
                label.setStyle("-fx-text-fill: black;");
            }
        };

        // 监听两个属性（修改任意一个属性都会触发颜色更新）
        viewModel.alarmStatusProperty().addListener(colorListener);
        viewModel.alarmTypeProperty().addListener(colorListener);
    }

    /**
     * 判断报警状态是否为"告警"
     * <p>
     * 功能：判断报警状态是否为"告警"，支持多语言
     * 流程：获取资源包 → 比较状态字符串 → 返回是否告警
     * </p>
     * 
     * @param status 报警状态字符串（已国际化，可能是中文/英文/俄文）
     * @return true表示告警状态，false表示正常状态或未知状态
     */
    private boolean isAlarm(String status) {
        // A null status counts as not alarmed.
        if (status == null) {
            return false;
        }
        // 检查是否是"告警"状态
        return status.equalsIgnoreCase(LanguageUtils.getResourceBundle().getString("alarmInfo.alarmStatus.alarm")) ||
                status.equalsIgnoreCase("报警") ||
                status.equalsIgnoreCase("Alarm") ||
                status.equalsIgnoreCase("Тревога");
    }

    /**
     * 判断报警类型是否为"温度"
     * 
     * @param type 报警类型字符串
     * @return true表示温度类型，false表示压力或未知类型
     */
    private boolean isTemperature(String type) {
        if (type == null) {
            return false;
        }
        // The same matching scheme applies to the temperature type: the current bundle text plus
        // three fixed translations, ignoring case.
        return type.equalsIgnoreCase(LanguageUtils.getResourceBundle().getString("alarmInfo.temperature")) ||
                type.equalsIgnoreCase("温度") ||
                type.equalsIgnoreCase("Temperature") ||
                type.equalsIgnoreCase("Температура");
    }

    /**
     * 判断报警类型是否为"压力"
     * 
     * @param type 报警类型字符串
     * @return true表示压力类型，false表示温度或未知类型
     */
    private boolean isPressure(String type) {
        if (type == null) {
            return false;
        }
        // Pressure matches the bundle text or one of three fixed translations. A type that matches
        // neither this nor isTemperature gives black even while alarmed.
        return type.equalsIgnoreCase(LanguageUtils.getResourceBundle().getString("alarmInfo.pressure")) ||
                type.equalsIgnoreCase("压力") ||
                type.equalsIgnoreCase("Pressure") ||
                type.equalsIgnoreCase("Давление");
    }

    /**
     * 判断报警类型是否为"压力"
     * 
     * @param type 报警类型字符串
     * @return true表示压力类型，false表示湿度或未知类型
     */
    private boolean isHumidity(String type) {
        // Unlike isPressure, this checks only two fixed literals and never consults the bundle.
        if (type == null) {
            return false;
        }
        return type.equalsIgnoreCase("压力") ||
                type.equalsIgnoreCase("Pressure");
    }

    // ============================================================
    // 业务数据更新方法
    // ================

    /**
     * 更新报警信息（报警点配置展示）
     * <p>
     * 功能：根据报警点配置更新报警信息面板的显示
     * 流程：遍历报警点列表 → 显示有效的报警点 → 更新报警方式、类型、阈值等信息
     * 关键点：
     * - 仅显示已启用的报警点（alarmStatus=1）
     * - 温度和压力阈值按当前设置的单位转换显示
     * - 根据属性和类型设置不同的标签文本
     * - 使用AlarmPointViewModel绑定到UI标签
     * </p>
     * 
     * @param alarmPointList 报警点列表
     * @param deviceInfo     设备信息（为空时不更新）
     */
    public void updateAlarmInfo(List<AlarmPointDTO> alarmPointList, DeviceInfoDTO deviceInfo) {
        // 1. 前置校验
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // With a null list or a null device, nothing changes and the list is not cached.
        if (alarmPointList == null || deviceInfo == null) {
            return;
        }

        // 2. 确保有足够的 ViewModel 实例
        while (alarmPointViewModels.size() < alarmPointList.size()) {
            // View models grow to match the list, but alarmGroups holds exactly six rows. A list
            // with more than six points fails on alarmGroups.get when it reaches index 6.
            alarmPointViewModels.add(new AlarmPointViewModel());
        }

        // 3. 保存当前报警点列表（用于语言切换时重新显示）
        currentAlarmPointList = alarmPointList;

        // This local variable shadows the field. The unit conversions below use the context's
        // device info; the deviceInfo argument only serves as the null check above.
        DeviceInfoDTO currentDeviceInfo = ConfigContext.getDeviceInfoDTO();
        ProtocolType protocolType = ConfigContext.getProtocolType();

        // 4. 更新每个报警点的 UI
        for (int i = 0; i < alarmPointList.size(); i++) {
            AlarmPointDTO alarmPoint = alarmPointList.get(i);
            HBox alarmGroup = alarmGroups.get(i);

            // 判断报警点是否启用
            if (alarmPoint.getAlarmStatus() == 1) {
                AlarmPointViewModel viewModel = alarmPointViewModels.get(i);
                alarmGroup.setVisible(true);

                // 设置报警方式
                if (alarmPoint.getAlarmWay() == 1) {
                    viewModel.setAlarmWay(bundle.getString("alarmInfo.singleAlarm"));
                } else {
                    viewModel.setAlarmWay(bundle.getString("alarmInfo.cumulativeAlarm"));
                }

                // 设置报警类型（温度或压力）
                if (AlarmTriggerUtils.isTemperatureProperty(alarmPoint.getAlarmProperty(), protocolType)) {
                    viewModel.setAlarmType(bundle.getString("alarmInfo.temperature"));
                } else {
                    viewModel.setAlarmType(bundle.getString("alarmInfo.pressure"));
                }

                // 设置延迟时间和标签
                viewModel.setAlarmDelay(formatInterval(alarmPoint.getAlarmDelay())); // 延迟时间（分钟）
                viewModel.setAlarmLabel(alarmPoint.getAlarmLabel()); // H1、L1等标签
                
                // 设置报警模式（根据alarmLabel前缀判断：H=高于，L=低于）
                String alarmLabel = alarmPoint.getAlarmLabel();
                // The label prefix wins: "H2" gives the high mode and "L1" gives the low mode.
                // Otherwise alarmType 1 means high and any other value low. If the label has
                // neither prefix and the type is null, the mode keeps its previous text.
                if (alarmLabel != null && alarmLabel.startsWith("H")) {
                    viewModel.setAlarmMode(bundle.getString("alarmInfo.alarmMode.high"));
                } else if (alarmLabel != null && alarmLabel.startsWith("L")) {
                    viewModel.setAlarmMode(bundle.getString("alarmInfo.alarmMode.low"));
                } else if (alarmPoint.getAlarmType() != null) {
                    // 兜底：使用alarmType判断（1=上限=高于，其他=低于）
                    boolean isUpperLimit = (alarmPoint.getAlarmType() == 1);
                    viewModel.setAlarmMode(isUpperLimit
                        ? bundle.getString("alarmInfo.alarmMode.high")
                        : bundle.getString("alarmInfo.alarmMode.low"));
                }

                // 设置报警阈值（需要根据单位转换并格式化）
                // ✅ 根据报警阈值属性选择对应的单位
                if (AlarmTriggerUtils.isTemperatureProperty(alarmPoint.getAlarmProperty(), protocolType)) {
                    // ========== 温度报警阈值 ==========
                    String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();

                    // 获取设备原始温度单位
                    int deviceTempUnit = currentDeviceInfo != null ? currentDeviceInfo.getTemperatureUnit() : 0;

                    // 转换报警阈值到目标温度单位
                    double threshold = DataInfoUtils.convertAlarmThreshold(
                            alarmPoint.getAlarmThreshold(),
                            deviceTempUnit,
                            tempUnit);

                    // 格式化阈值，使用英文格式（小数点）
                    String formattedThreshold = String.format(Locale.US, "%.1f", threshold);

                    // 格式化并显示（保留1位小数）
                    viewModel.setAlarmThreshold(formattedThreshold + tempUnit);
                } else {
                    // ========== 压力报警阈值 ==========
                    String pressureUnitSymbol = SettingsManager.getInstance().getEffectivePressureUnit();
                    // The target pressure unit comes from the effective symbol in the settings.
                    // The threshold is converted from the device's own unit to this one.
                    PressureUnit targetPressureUnit = PressureUnit.fromSymbol(pressureUnitSymbol);

                    // 获取设备原始压力单位
                    PressureUnit devicePressureUnit = currentDeviceInfo != null
                            && currentDeviceInfo.getPressureUnit() != null
                            ? PressureUnit.fromCode(currentDeviceInfo.getPressureUnit())
                            : PressureUnit.KPA;

                    // 转换报警阈值到目标压力单位
                    double threshold = DataInfoUtils.convertPressureThreshold(
                            alarmPoint.getAlarmThreshold(),
                            devicePressureUnit,
                            targetPressureUnit);

                    // 格式化阈值，使用英文格式（小数点）
                    String formattedThreshold = String.format(Locale.US, "%.1f", threshold);

                    // 格式化并显示（保留1位小数）
                    viewModel.setAlarmThreshold(formattedThreshold + pressureUnitSymbol);
                }
            } else {
                // 报警点未启用，隐藏该组
                alarmGroup.setVisible(false);
            }
        }

    }

    /**
     * 将总分钟数格式化为 "HHHMMM" 形式的字符串。
     *
     * @param totalMinutes 总延迟分钟数
     * @return 格式化后的延迟字符串（例如，75分钟返回"01H15M"）
     */
    public static String formatInterval(int totalMinutes) {
        // Integer division gives whole hours and the remainder gives minutes. For example 75 gives
        // "01H15M". Hours are not capped at 24, so 1500 gives "25H00M".
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        return String.format("%02dH%02dM", hours, minutes);
    }

    /**
     * 处理超限点和报警状态数据更新
     * <p>
     * 功能：分析报警/超限数据，更新报警状态、超限时间和超限次数
     * 流程：验证数据 → 过滤特殊值 → 检查报警状态 → 计算超限信息 → 更新UI
     * </p>
     *
     * @param dataInfo   数据信息
     * @param alarmInfo  报警信息
     * @param info       设备信息
     * @param dataPoints 数据点列表（用于判定首个点是否超限）
     */
    public void updateLimitInfo(DataInfoDTO dataInfo, AlarmInfoDTO alarmInfo, DeviceInfoDTO info,
            List<DataPointDTO> dataPoints) {
        // 1. 获取资源包
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // 2. 前置校验：空值检查
        if (dataInfo == null || alarmInfo == null || info == null) {
            // Null input blanks status, way, delay, threshold and limit time on every view model.
            // Limit count, type, mode and label keep their values.
            resetAlarmPointViewModels(bundle);
            return;
        }

        // 3. 确保有足够的 ViewModel
        while (alarmPointViewModels.size() <= 6) {
            // The list is grown until it holds more than six view models, so every index 0 to 5
            // used in the loop below exists.
            alarmPointViewModels.add(new AlarmPointViewModel());
        }

        // 4. 过滤特殊值数据（跳过错误/故障数据）
        List<DataPointDTO> validDataPoints = dataInfo.getDataPointList().stream()
                .filter(point -> !isSpecialValue(point.getTemperature()) && !isSpecialValue(point.getHumidity()))
                .collect(Collectors.toList());

        // 5. 归一化报警阈值（华氏度→摄氏度、设备压力单位→kPa）
        List<AlarmPointDTO> alarmPointList = normalizeAlarmThresholds(alarmInfo.getAlarmPointList(), info);
        // Interval and accuracy come from the context rather than from info. Accuracy 1 or 2
        // selects seconds mode in the helpers, and in that mode the interval is counted in
        // seconds.
        int recordInterval = ConfigContext.getDeviceInfoDTO().getCollectInterval();
        int accuracy = ConfigContext.getDeviceSetDTO().getSecondInterval();
        // 分析全部的数据，获取所有被报警的数据点
        List<LimitPointDTO> limitData = AlarmTriggerUtils.listLimitData(validDataPoints, alarmPointList, 
                                                                        ProtocolType.PRE_V1);

        // 6. 遍历报警点，计算超限状态
        for (int i = 0; i < alarmPointList.size(); i++) {
            // Index i lines up three lists: the normalized points, the view models and alarmInfo's
            // original point list.
            AlarmPointDTO alarmPoint = alarmPointList.get(i);
            AlarmPointViewModel vm = alarmPointViewModels.get(i);

            // 6.1 判断报警点是否启用
            if (alarmPoint.getAlarmStatus() == 0) {
                // 报警点未启用
                vm.setAlarmStatus("--");
                continue;
            }

            // 6.2  获取每个已经启动的报警点对应的超限数据
            LimitPointDTO limitPoint = null;
            // Way 1 is single and way 2 is cumulative. For any other way the status text is left
            // unchanged, but the limit totals below are still written.
            if (alarmPoint.getAlarmWay() == ALARM_SINGLE) {
                // 单次报警模式：分析是否存在单次超限，有的话返回超限数据
                limitPoint = AlarmTriggerUtils.getSingleOverLimitRecord(recordInterval, accuracy, alarmPoint,
                        limitData, ProtocolType.PRE_V1);
                // A non-null result marks the point as alarmed and fills its totals. A null result
                // shows the no-alarm text with zero totals.
                updateViewModelStatus(vm, limitPoint, bundle, recordInterval, alarmPoint, limitData, dataPoints);
            } else if (alarmPoint.getAlarmWay() == ALARM_CUMULATIVE) {
                // 累计报警模式：使用AlarmTriggerUtils判断
                limitPoint = AlarmTriggerUtils.getCumulativeAlarmData(recordInterval, accuracy, alarmPoint,
                        limitData, ProtocolType.PRE_V1);
                updateViewModelStatus(vm, limitPoint, bundle, recordInterval, alarmPoint, limitData, dataPoints);
            }
            // 单位换算时 alarmPoint 是副本：报警标记写回原报警点（alarm_flag 随记录保存）
            alarmInfo.getAlarmPointList().get(i).setAlarmFlag(alarmPoint.getAlarmFlag());
            // 获取该报警点的超限次数/超限时间
            List<LimitPointDTO> overLimitData = AlarmTriggerUtils.listLimitData(validDataPoints,
                    Collections.singletonList(alarmPoint), ProtocolType.PRE_V1);
            // When this point alone has over-limit data, its own time and count replace whatever
            // updateViewModelStatus wrote. An empty result leaves those values in place.
            if (!overLimitData.isEmpty()){
                String overLimitTime = calculateLimit(recordInterval, alarmPoint, overLimitData, dataPoints);
                int continuousCount = calculateLimitCountContinuous(overLimitData, alarmPoint, recordInterval);
                vm.setLimitTime(overLimitTime);
                vm.setLimitCount(String.valueOf(continuousCount));
            }
        }
    }

    /**
     * 将温度阈值从华氏度转换为摄氏度，并将压力阈值从设备压力单位转换为kPa（用于报警判断）。
     * 仅在必要时才复制DTO。
     */
    private List<AlarmPointDTO> normalizeAlarmThresholds(List<AlarmPointDTO> original, DeviceInfoDTO info) {
        // Without device info, thresholds are used as stored.
        if (info == null) {
            return original;
        }
        // Temperature unit code 1 is treated as Fahrenheit. Any pressure unit other than KPA needs
        // conversion.
        boolean isFahrenheit = info.getTemperatureUnit() == 1;
        PressureUnit devicePressureUnit = PressureUnit.fromCode(info.getPressureUnit());
        boolean needsPressureConversion = devicePressureUnit != PressureUnit.KPA;
        
        // If no conversion is needed, the caller gets the very same list and DTO objects back, so
        // the flag write-back targets the same instances.
        if (!isFahrenheit && !needsPressureConversion) {
            return original;
        }
        List<AlarmPointDTO> copy = new ArrayList<>(original.size());
        for (AlarmPointDTO point : original) {
            // Fields are copied one by one. A field added to AlarmPointDTO must also be copied
            // here, or it is missing from every normalized point.
            AlarmPointDTO converted = new AlarmPointDTO();
            converted.setAlarmStatus(point.getAlarmStatus());
            converted.setAlarmProperty(point.getAlarmProperty());
            converted.setAlarmType(point.getAlarmType());
            converted.setAlarmWay(point.getAlarmWay());
            converted.setAlarmDelay(point.getAlarmDelay());
            converted.setAlarmLabel(point.getAlarmLabel());
            converted.setAlarmFlag(point.getAlarmFlag());
            
            // 处理阈值转换
            if (point.getAlarmProperty() == 0 && point.getAlarmThreshold() != null && isFahrenheit) {
                // 温度属性：华氏度 → 摄氏度
                converted.setAlarmThreshold(
                        DataInfoUtils.fahrenheitToCelsius(point.getAlarmThreshold()));
            } else if (point.getAlarmProperty() == 1 && point.getAlarmThreshold() != null && needsPressureConversion) {
                // 压力属性：设备压力单位 → kPa（内部计算单位）
                converted.setAlarmThreshold(
                        devicePressureUnit.convertTo(point.getAlarmThreshold(), PressureUnit.KPA));
            } else {
                // 其他情况直接复制
                converted.setAlarmThreshold(point.getAlarmThreshold());
            }
            copy.add(converted);
        }
        return copy;
    }

    /**
     * 检查值是否为特殊错误值（2222.2, 4031.96, 4031.9, 1111.1, 2031.9, 2031.96）
     */
    private boolean isSpecialValue(BigDecimal value) {
        // A null reading is not special, so it survives the filter.
        if (value == null)
            return false;

        // BigDecimal.valueOf(double) goes through the double's shortest decimal string, so each
        // constant holds exactly the digits written.
        BigDecimal pauseValue = BigDecimal.valueOf(2222.2);
        BigDecimal pauseValueF = BigDecimal.valueOf(4031.96);
        BigDecimal pauseValueF1 = BigDecimal.valueOf(4031.9);
        BigDecimal errorValue = BigDecimal.valueOf(1111.1);
        BigDecimal errorValueF1 = BigDecimal.valueOf(2031.9);
        BigDecimal errorValueF = BigDecimal.valueOf(2031.96);

        // compareTo ignores scale, so a reading of 2222.20 still matches 2222.2, which
        // BigDecimal.equals would reject.
        return value.compareTo(pauseValue) == 0 ||
                value.compareTo(pauseValueF) == 0 ||
                value.compareTo(pauseValueF1) == 0 ||
                value.compareTo(errorValue) == 0 ||
                value.compareTo(errorValueF1) == 0 ||
                value.compareTo(errorValueF) == 0;
    }

    /**
     * 辅助方法：根据limitRecord是否为null更新ViewModel中的状态字符串和时间/次数计算
     */
    private void updateViewModelStatus(AlarmPointViewModel vm, LimitPointDTO limitRecord, ResourceBundle bundle,
            int recordInterval, AlarmPointDTO alarmPoint, List<LimitPointDTO> limitData, List<DataPointDTO> dataInfo) {
        // The time and count are computed from the combined limit data of all points.
        // calculateLimit narrows it by label and the count rechecks each entry against this point.
        if (limitRecord != null) {
            // 有超限数据，表示报警
            vm.setAlarmStatus(bundle.getString("alarmInfo.alarmStatus.alarm"));

            // 计算报警的超限时间
            String limitTime = calculateLimit(recordInterval, alarmPoint, limitData, dataInfo);
            // 计算超限次数
            int limitCount = calculateLimitCountContinuous(limitData, alarmPoint, recordInterval);

            vm.setLimitTime(limitTime);
            vm.setLimitCount(String.valueOf(limitCount));
        } else {
            // 没有超限数据，表示正常
            vm.setAlarmStatus(bundle.getString("statisticalInfo.alarmStatus.noAlarm"));
            vm.setLimitTime("00D00H00M");
            vm.setLimitCount("0");
        }
    }

    /**
     * 辅助方法：重置所有报警点ViewModel为默认状态（无数据时）
     */
    private void resetAlarmPointViewModels(ResourceBundle bundle) {
        // Only status, way, delay, threshold and limit time are blanked. Count, type, mode and
        // label keep their text.
        for (AlarmPointViewModel vm : alarmPointViewModels) {
            vm.setAlarmStatus(""); // 空白表示无数据
            vm.setAlarmWay("");
            vm.setAlarmDelay("");
            vm.setAlarmThreshold("");
            vm.setLimitTime("");
        }
    }

    // 单次报警标志
    private static final int ALARM_SINGLE = 1;

    // 累计报警标志
    private static final int ALARM_CUMULATIVE = 2;

    /**
     * 计算超限时间
     * <p>
     * 功能：根据超限记录数量和采样间隔计算总超限时间
     * 时间计算：采样间隔 × 超限次数 = 总超限时间
     * 例如：5分钟间隔，超限3次 = 15分钟。如果开始时已超限，则是 (3-1) x 5 = 10分钟。
     * </p>
     *
     * @param recordInterval 记录采样间隔（分钟，秒级精度时为秒）
     * @param alarmPoint     报警点配置
     * @param limitData      超限数据列表
     * @param dataInfo       数据点列表（用于判定首个点是否超限）
     * @return 格式化的时间字符串（DD天HH小时MM分钟，秒级精度时附加SS秒）
     */
    private String calculateLimit(int recordInterval, AlarmPointDTO alarmPoint, List<LimitPointDTO> limitData,
            List<DataPointDTO> dataInfo) {
        // 1. 前置过滤：只保留与当前报警点标签一致的超限点
        List<LimitPointDTO> limitPoint = limitData.stream()
                .filter(it -> {
                    // Only points whose label equals this alarm point's label are counted. Points
                    // with a null label are dropped.
                    String alarmLabel = it.getAlarmLabel();
                    return alarmLabel != null && alarmLabel.equals(alarmPoint.getAlarmLabel());
                })
                .toList();

        // 2. 检查是否有有效超限记录
        if (limitPoint.isEmpty()) {
            // The empty-case format depends on ConfigContext.isSecondIntervalEnabled. The
            // non-empty case below picks its format from getSecondInterval instead.
            if (ConfigContext.isSecondIntervalEnabled()) {
                return "00D00H00M00S";
            }
            return "00D00H00M";
        }

        // 3. 获取精度设置
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        // Accuracy 1 or 2 selects seconds mode; in that mode recordInterval is read as seconds.
        int accuracy = deviceSetDTO.getSecondInterval();

        int continuousCount = 0;

        // 4. 获取第一条数据并检查是否已超限
        DataPointDTO firstPoint = dataInfo.get(0);
        boolean isFirstPointOverLimit = false;
        // Property 0 compares the temperature and any other value compares the humidity reading.
        // alarmType 0 is a lower limit and 1 an upper limit. A null reading becomes NaN, which
        // fails both comparisons, and the threshold must be non-null.
        if (alarmPoint.getAlarmProperty() == 0) {
            // 温度
            double temperature = (firstPoint.getTemperature() != null) ? firstPoint.getTemperature().doubleValue()
                    : Double.NaN;
            double threshold = alarmPoint.getAlarmThreshold().doubleValue();
            if (alarmPoint.getAlarmType() == 0 && temperature < threshold) {
                // 下限：值小于阈值
                isFirstPointOverLimit = true;
            } else if (alarmPoint.getAlarmType() == 1 && temperature > threshold) {
                // 上限：值大于阈值
                isFirstPointOverLimit = true;
            }
        } else {
            // 压力
            double humidity = (firstPoint.getHumidity() != null) ? firstPoint.getHumidity().doubleValue() : Double.NaN;
            double threshold = alarmPoint.getAlarmThreshold().doubleValue();
            if (alarmPoint.getAlarmType() == 0 && humidity < threshold) {
                // 下限：值小于阈值
                isFirstPointOverLimit = true;
            } else if (alarmPoint.getAlarmType() == 1 && humidity > threshold) {
                // 上限：值大于阈值
                isFirstPointOverLimit = true;
            }
        }

        // 5. 计算总超限时间
        if (accuracy == 1 || accuracy == 2) {
            // 高精度模式：秒级精确计算时间
            int totalLimitSeconds;
            // Example: a 30 s interval with 5 matching points and the first point already over the
            // limit gives (5-1)×30 = 120 s, shown as "00D00H02M00S".
            if (isFirstPointOverLimit) {
                // 第一个点超限了，所以时间是 (次数 - 1) * 间隔
                totalLimitSeconds = (limitPoint.size() - 1) * recordInterval;
            } else {
                // 第一个点没超限，所以时间是 次数 * 间隔
                totalLimitSeconds = limitPoint.size() * recordInterval;
            }
            // The seconds are split into days, hours, minutes and seconds, for example 90061 s
            // becomes "01D01H01M01S".
            int days = totalLimitSeconds / (24 * 60 * 60);
            int hours = (totalLimitSeconds % (24 * 60 * 60)) / (60 * 60);
            int minutes = (totalLimitSeconds % (60 * 60)) / 60;
            int seconds = totalLimitSeconds % 60;

            return String.format("%02dD%02dH%02dM%02dS", days, hours, minutes, seconds);
        } else {
            // 标准精度模式：分钟级时间计算
            int totalLimitTime;
            // Example: a 5-minute interval with 3 matching points gives 15 minutes, or 10 minutes
            // if the first point was already over the limit.
            if (isFirstPointOverLimit) {
                totalLimitTime = (limitPoint.size() - 1) * recordInterval;
            } else {
                totalLimitTime = limitPoint.size() * recordInterval;
            }
            // Example: 1505 minutes is 1 day (1440), 1 hour and 5 minutes, shown as "01D01H05M".
            int days = totalLimitTime / (24 * 60);
            int hours = (totalLimitTime % (24 * 60)) / 60;
            int minutes = totalLimitTime % 60;
            return String.format("%02dD%02dH%02dM", days, hours, minutes);
        }
    }

    /**
     * 计算超限次数（连续超限）
     * 使用连续计数逻辑：每一段连续的超限点计为一次超限
     * <p>
     * 功能：根据超限记录计算超限次数
     * 流程：时间排序 → 判定状态 → 验证连续性 → 累加超限段数
     * 例如：5分钟间隔，数据超限情况为 [超限, 超限, 未超限, 超限]，结果为2次。
     * </p>
     *
     * @param limitPoint     超限点列表
     * @param alarmPoint     报警点配置
     * @param recordInterval 记录采样间隔（分钟，秒级精度时为秒）
     * @return 超限次数
     */
    private int calculateLimitCountContinuous(List<LimitPointDTO> limitPoint, AlarmPointDTO alarmPoint,
            int recordInterval) {
        // 1. 输入校验
        if (limitPoint == null || limitPoint.isEmpty() || alarmPoint == null) {
            // Null or empty input gives 0 segments.
            return 0;
        }
        int continuousLimitCount = 0;

        // 获取精度设置
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        // Accuracy 1 or 2 adds the interval as seconds when checking continuity; any other value
        // adds it as minutes.
        int accuracy = deviceSetDTO.getSecondInterval();

        // 2. 按数据时间排序（确保时间顺序）
        limitPoint.sort(Comparator.comparing(LimitPointDTO::getDataTime));

        for (int i = 0; i < limitPoint.size(); i++) {
            LimitPointDTO currentPoint = limitPoint.get(i);
            // Each entry is rechecked against this one alarm point, so entries from the combined
            // list that belong to other points do not add segments. They still serve as the
            // previous point for the continuity test.
            boolean isCurrentOverLimit = isDataAlarm(currentPoint, alarmPoint);

            // Example with a 5-minute interval and over-limit times t0, t5 and t15: t0 starts
            // segment 1, t5 equals t0+5 and continues it, t15 differs from t10 and starts segment
            // 2, giving 2.
            if (i == 0) {
                // 第一条数据：如果超限则计数
                if (isCurrentOverLimit) {
                    continuousLimitCount++;
                }
            } else {
                // 后续数据：如果超限，检查是否连续
                if (isCurrentOverLimit) {
                    LimitPointDTO previousPoint = limitPoint.get(i - 1);
                    LocalDateTime expectedTime;

                    // Continuity needs an exact timestamp match with previous plus interval, so a
                    // sample only a few seconds late starts a new segment.
                    if (accuracy == 1 || accuracy == 2) {
                        // 高精度模式：使用秒数判断连续性
                        expectedTime = previousPoint.getDataTime().plusSeconds(recordInterval);
                    } else {
                        // 标准精度模式：使用分钟判断连续性
                        expectedTime = previousPoint.getDataTime().plusMinutes(recordInterval);
                    }

                    // 如果当前时间不是期望的下一个时间点，说明开始了新的一段超限，计数加一
                    if (!expectedTime.equals(currentPoint.getDataTime())) {
                        continuousLimitCount++;
                    }
                }
            }
        }

        // 3. 返回超限次数
        return continuousLimitCount;
    }

    /**
     * 更新设备系列和设备信息UI
     * <p>
     * 功能：更新总容量、总数据条数和停止方式显示
     * 流程：更新容量 → 更新数量 → 更新停止方式
     * </p>
     *
     * @param deviceSetDTO 设备系列信息DTO（用于更新容量）
     * @param deviceInfo   设备信息对象（用于更新数量和停止方式）
     */
    public void updateSideContent(DeviceSetDTO deviceSetDTO, DeviceInfoDTO deviceInfo) {
        // 获取国际化Bundle
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // 1. 更新设备系列相关UI（容量）
        if (deviceSetDTO == null) {
            // Without a device set nothing is updated, including the device-info part.
            return;
        }
        deviceSetViewModel.setCapacityMax(String.valueOf(deviceSetDTO.getCapacityMax()));

        // 检查deviceInfo是否存在
        if (deviceInfo == null) {
            return;
        }
        // The status is read before the stop mode is set, so the override below can win.
        int deviceStatus = deviceInfo.getDeviceStatus();


        // 更新设备信息相关UI（数量）
        deviceInfoViewModel.setDataCount(String.valueOf(deviceInfo.getDataCount()));

        // 更新停止方式显示，使用与语言切换相同的方法
        deviceInfoViewModel.setStopMode(getStopModeMessage(deviceInfo.getStopMode()));
        
        // 设备状态为4时显示软件停止
        if (deviceStatus == 4) {
            deviceInfoViewModel.setStopMode(bundle.getString("config.basic.stopMode.content.software"));
        }
    }

    /**
     * 更新统计信息和时间UI
     * <p>
     * 功能：一次性完成统计信息和时间字段的计算与更新
     * </p>
     *
     * @param deviceInfo 设备信息DTO
     * @param dataPoints 数据点列表
     * @param deviceSet  设备系列信息DTO
     */
    public void updateCalculate(DeviceInfoDTO deviceInfo, List<DataPointDTO> dataPoints, DeviceSetDTO deviceSet) {
        // 计算统计信息（最高/最低/平均/MKT温度、最高/最低/平均压力以及对应时间）
        calculateAndUpdateStats(dataPoints, deviceInfo, deviceSet);

        // 计算时间信息（第一个点时间、最后一个点时间和记录时长）
        calculateAndUpdateTimes(dataPoints, deviceInfo);
    }

    /**
     * 更新首次报警时间
     * <p>
     * 功能：获取对应记录的设备信息，并显示首次报警时间
     * 流程：获取首次超限时间 → 查询时区 → 转换时间显示 → 更新UI
     * 数据来源：
     * <ul>
     * <li>实时数据：使用 ConfigContext 中的当前设备信息</li>
     * <li>历史数据：从数据库查询对应历史记录的设备信息</li>
     * </ul>
     * </p>
     *
     * @param overLimitPoints 超限点列表（首个元素为首次超限点）
     */
    public void updateFirstAlarmTime(List<LimitPointDTO> overLimitPoints) {
        // The list is cached before any early return, so the language and date-format listeners
        // can redraw it later.
        this.currentLimitPointList = overLimitPoints;

        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // 1. 判断是否在历史数据模式
        int currentHistoryId = DeviceDataRepository.getCurrentHistoryId();
        DeviceInfoDTO deviceInfo = null;

        if (currentHistoryId > 0) {
            // ========== 历史数据模式 ==========
            // 从数据库查询对应历史记录的设备信息
            deviceInfo = DeviceDataRepository.queryOldDeviceInfo(currentHistoryId);
        }

        // 2. 没有历史记录时使用当前设备信息
        if (deviceInfo == null) {
            deviceInfo = ConfigContext.getDeviceInfoDTO();
        }

        // With no device info from either source, the label is left unchanged.
        if (deviceInfo == null) {
            return;
        }

        // 3. 检查超限点列表是否为空
        if (overLimitPoints == null || overLimitPoints.isEmpty()) {
            // A null or empty list shows the bundle's trigger-info text instead of a time.
            firstAlarmTime.setText(bundle.getString("alarmInfo.triggerInfo"));
            return;
        }

        // 4. 提取首次报警时间（原始数据时间，未转换时区）
        LimitPointDTO firstLimitPoint = overLimitPoints.get(0);
        String displayTime;

        if (firstLimitPoint == null) {
            // 首次超限点为空，不显示时间
            firstAlarmTime.setText(bundle.getString("alarmInfo.triggerInfo"));
            return;
        }

        if (firstLimitPoint != null) {
            LocalDateTime firstAlarmTimeValue = firstLimitPoint.getDataTime();

            // 5. 使用 DateFormatManager 获取格式化器
            DateTimeFormatter formatter = DateTimeFormatter
                    .ofPattern(DateFormatManager.getInstance().getFormatString());

            // 6. 转换时区并格式化
            String timeZone = deviceInfo.getTimeZone();
            // 使用 DataInfoUtils 进行时区转换
            LocalDateTime displayFirstAlarmTime = DataInfoUtils.convertToDisplayTime(firstAlarmTimeValue, timeZone);

            // The list's first element is shown as the first alarm, so the caller decides the
            // order. It is converted to the device time zone and formatted with the current date
            // pattern, or shown as "--" if the conversion gives null.
            displayTime = displayFirstAlarmTime != null ? displayFirstAlarmTime.format(formatter) : "--";

            firstAlarmTime.setText(displayTime);
        } else {
            // 首次超限点不存在，显示触发提示
            firstAlarmTime.setText(bundle.getString("alarmInfo.triggerInfo"));
        }
    }

    /**
     * 获取停止方式消息
     *
     * @param stopMode 停止方式代码
     * @return 停止方式消息
     */
    private String getStopModeMessage(Integer stopMode) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // Null gives an empty string, which clearSideContentData uses to blank the field.
        if (stopMode == null) {
            return "";
        }
        
        // 根据停止方式代码选择文本
        return switch (stopMode) {
            // Codes 1, 2 and 4 map to button, software and USB texts; any other code shows "--".
            case 1 -> bundle.getString("config.basic.stopMode.content.button");
            case 2 -> bundle.getString("config.basic.stopMode.content.software");
            case 4 -> bundle.getString("config.basic.stopMode.content.usb");
            default -> "--";
        };
    }

    // ================================================
    // 数据计算更新模块
    // ================================================

    /**
     * 计算和更新统计信息
     */
    private void calculateAndUpdateStats(List<DataPointDTO> dataPoints,
            DeviceInfoDTO deviceInfo,
            DeviceSetDTO deviceSetDTO) {
        // Without a placeholder the method returns before caching anything, so the settings
        // listener still has no stats to redraw.
        if (deviceSetDTO == null || deviceSetDTO.getPlaceholder() == null) {
            return;
        }
        // ✅ 保存当前数据用于单位或日期格式切换时重新计算
        this.currentDataPoints = dataPoints;
        this.currentDeviceInfo = deviceInfo;

        // 计算统计信息（过滤特殊值+故障数据）
        List<DataPointDTO> cleanData = dataPoints.stream()
                .filter(it -> !containsSpecialValue(it))
                .collect(Collectors.toList());
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculatePressureStats(cleanData,
                deviceSetDTO.getPlaceholder());
        // A null result leaves the labels and the previous currentStats untouched.
        if (stats == null) {
            return;
        }
        
        // ✅ 保存统计数据（供单位切换时使用）
        this.currentStats = stats;

        // ✅ 确保 formatter 已初始化
        if (currentFormatter == null) {
            currentFormatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
        }

        // 特殊处理：设备状态为254
        if (deviceInfo.getDeviceStatus() == 254) {
            // 清空所有统计显示
            maxT.setText("--");
            minT.setText("--");
            avgT.setText("--");
            mkt.setText("--");
            maxH.setText("--");
            minH.setText("--");
            avgH.setText("--");
            tempMaxTime.setText("--");
            tempMinTime.setText("--");
            humMaxTime.setText("--");
            humMinTime.setText("--");
            return; // 不执行后续计算
        }

        // 获取统计值 - 根据placeholder选择显示的数据类型
        int placeholder = Optional.ofNullable(deviceSetDTO.getPlaceholder()).orElse(5);

        String timeZone = deviceInfo.getTimeZone();
        
        // Times are converted to the device time zone and formatted only when present; a missing
        // time shows "--".
        String tempMaxTimeStr = stats.getMaxTempTime() != null
                ? DataInfoUtils.convertToDisplayTime(stats.getMaxTempTime(), timeZone).format(currentFormatter)
                : "--";
        String tempMinTimeStr = stats.getMinTempTime() != null
                ? DataInfoUtils.convertToDisplayTime(stats.getMinTempTime(), timeZone).format(currentFormatter)
                : "--";

        String humMaxTimeStr = stats.getMaxHumidityTime() != null
                ? DataInfoUtils.convertToDisplayTime(stats.getMaxHumidityTime(), timeZone).format(currentFormatter)
                : "--";
        String humMinTimeStr = stats.getMinHumidityTime() != null
                ? DataInfoUtils.convertToDisplayTime(stats.getMinHumidityTime(), timeZone).format(currentFormatter)
                : "--";

        // Rounding DOWN truncates toward zero, so 25.39 shows as "25.3" and -3.27 as "-3.2".
        // DecimalFormat built this way uses the default locale's separator, unlike the Locale.US
        // thresholds.
        DecimalFormat tmpDecimalFormat = new DecimalFormat("0.0");
        tmpDecimalFormat.setRoundingMode(RoundingMode.DOWN); // 设置为截断，而非四舍五入

        // ✅ 统一实现多单位显示和转换：根据单位设置实时转换显示
        
        // 获取用户选择的温度单位
        String tempUnitSymbol = SettingsManager.getInstance().getEffectiveTempUnit();
        // Only the exact symbol "°F" selects Fahrenheit; any other symbol is shown as Celsius.
        boolean targetIsFahrenheit = "°F".equals(tempUnitSymbol);
        
        // 获取用户选择的压力单位
        String pressureUnitSymbol = SettingsManager.getInstance().getEffectivePressureUnit();
        PressureUnit targetPressureUnit = PressureUnit.fromSymbol(pressureUnitSymbol);
        
        // 统计值单位：温度为摄氏度，压力为kPa，按用户选择的单位转换后显示
                    if (stats != null) {
            if (placeholder == 1) { // 仅温度
                maxT.setText(formatTempValue(stats.getMaxTemperature(), tempUnitSymbol, targetIsFahrenheit, tmpDecimalFormat));
                minT.setText(formatTempValue(stats.getMinTemperature(), tempUnitSymbol, targetIsFahrenheit, tmpDecimalFormat));
                avgT.setText(formatTempValue(stats.getAvgTemperature(), tempUnitSymbol, targetIsFahrenheit, tmpDecimalFormat));
                mkt.setText(formatTempValue(stats.getMkt(), tempUnitSymbol, targetIsFahrenheit, tmpDecimalFormat));
                tempMaxTime.setText(tempMaxTimeStr);
                tempMinTime.setText(tempMinTimeStr);
                // 压力不显示
                maxH.setText("--");
                minH.setText("--");
                avgH.setText("--");
                
            } else if (placeholder == 4) { // 仅压力
                // 只显示压力，温度不显示
                maxH.setText(formatPressureValue(stats.getMaxHumidity(), pressureUnitSymbol, targetPressureUnit, tmpDecimalFormat));
                minH.setText(formatPressureValue(stats.getMinHumidity(), pressureUnitSymbol, targetPressureUnit, tmpDecimalFormat));
                avgH.setText(formatPressureValue(stats.getAvgHumidity(), pressureUnitSymbol, targetPressureUnit, tmpDecimalFormat));
                humMaxTime.setText(humMaxTimeStr);
                humMinTime.setText(humMinTimeStr);
                
                // 温度不显示
                maxT.setText("");
                minT.setText("");
                avgT.setText("");
                mkt.setText("");
                
            } else if (placeholder == 5) { // 温度+压力
                // 显示温度和压力
                // 温度
                maxT.setText(formatTempValue(stats.getMaxTemperature(), tempUnitSymbol, targetIsFahrenheit, tmpDecimalFormat));
                minT.setText(formatTempValue(stats.getMinTemperature(), tempUnitSymbol, targetIsFahrenheit, tmpDecimalFormat));
                avgT.setText(formatTempValue(stats.getAvgTemperature(), tempUnitSymbol, targetIsFahrenheit, tmpDecimalFormat));
                mkt.setText(formatTempValue(stats.getMkt(), tempUnitSymbol, targetIsFahrenheit, tmpDecimalFormat));
                tempMaxTime.setText(tempMaxTimeStr);
                tempMinTime.setText(tempMinTimeStr);
                
                // 压力
                maxH.setText(formatPressureValue(stats.getMaxHumidity(), pressureUnitSymbol, targetPressureUnit, tmpDecimalFormat));
                minH.setText(formatPressureValue(stats.getMinHumidity(), pressureUnitSymbol, targetPressureUnit, tmpDecimalFormat));
                avgH.setText(formatPressureValue(stats.getAvgHumidity(), pressureUnitSymbol, targetPressureUnit, tmpDecimalFormat));
                humMaxTime.setText(humMaxTimeStr);
                humMinTime.setText(humMinTimeStr);
            }
        } else {
            // stats 为 null，显示空值（所有字段）
            maxT.setText("--");
            minT.setText("--");
            avgT.setText("--");
            mkt.setText("--");
            maxH.setText("--");
            minH.setText("--");
            avgH.setText("--");
            tempMaxTime.setText("--");
            tempMinTime.setText("--");
            humMaxTime.setText("--");
            humMinTime.setText("--");
        }
    }

    /**
     * 格式化温度值（用于右侧统计面板）
     * 
     * 功能：格式化温度值，如果用户选择华氏度则自动转换，否则直接使用摄氏度
     * 
     * @param value 摄氏度数值
     * @param unitSymbol 用户选择的温度单位符号（°C或°F）
     * @param targetIsFahrenheit 用户选择的是否是华氏度
     * @param formatter 数字格式化器
     * @return 格式化后的温度字符串（例如："25.3 °C" 或 "77.5 °F"）
     */
    private String formatTempValue(Number value, String unitSymbol, boolean targetIsFahrenheit, DecimalFormat formatter) {
        // Null, NaN and infinite values show "--". Example: 25.0 °C with °F selected is converted
        // to 77.0 and shown as "77.0 °F".
        if (value == null) {
            return "--";
        }
        double celsius = value.doubleValue();
        // NaN and infinite values are shown as "--", and so is a Double 0.0 (the MKT, which is 0.0
        // when no temperature was counted). A BigDecimal 0.0 is a real reading and is displayed.
        if (Double.isNaN(celsius) || Double.isInfinite(celsius) || (value instanceof Double && celsius == 0.0)) {
            return "--";
        }
        
        // 根据用户选择的单位转换温度值
        double displayValue = celsius;
        // The conversion goes through BigDecimal via DataInfoUtils, and the result is turned back
        // into a double for formatting.
        if (targetIsFahrenheit) {
            // 用户选择的是华氏度，需要将摄氏度转换为华氏度
            BigDecimal fahrenheitBD = DataInfoUtils.celsiusToFahrenheit(BigDecimal.valueOf(celsius));
            displayValue = fahrenheitBD.doubleValue();
        }
        // 否则用户选择的是摄氏度，直接使用
        
        // 格式化输出：数字 + 空格 + 单位
        return formatter.format(displayValue) + " " + unitSymbol;
    }

    /**
     * 格式化压力值（用于右侧统计面板）
     * 
     * 功能：格式化压力值，根据用户选择的单位进行转换
     * 
     * @param value kPa数值（内部计算单位）
     * @param unitSymbol 用户选择的压力单位符号
     * @param targetPressureUnit 用户选择的压力单位
     * @param formatter 数字格式化器
     * @return 格式化后的压力字符串（例如："76.0 cmHg"）
     */
    private String formatPressureValue(Number value, String unitSymbol, PressureUnit targetPressureUnit, DecimalFormat formatter) {
        // Null, NaN, infinite and exact zero values all show "--", so a true 0 kPa reading is not
        // displayed.
        if (value == null) {
            return "--";
        }
        double kPa = value.doubleValue();
        // An exact 0 kPa is treated as having no value and shown as "--".
        if (Double.isNaN(kPa) || Double.isInfinite(kPa) || kPa == 0.0) {
            return "--";
        }
        
        // 将内部计算用的kPa转换为用户选择的压力单位
        BigDecimal displayBD = targetPressureUnit.convertFromKpa(BigDecimal.valueOf(kPa));
        double displayValue = displayBD.doubleValue();
        
        // 格式化输出：数字 + 空格 + 单位
        return formatter.format(displayValue) + " " + unitSymbol;
    }

    /**
     * 检测数据点的温度或压力是否为特殊错误码
     * 
     * 特殊错误码：2222.2, 4031.96, 4031.9, 1111.1, 2031.9, 2031.96
     */
    private boolean containsSpecialValue(DataPointDTO data) {
        // This applies the same six values as isSpecialValue, built from strings; because
        // compareTo ignores scale, both methods accept the same readings.
        BigDecimal temperature = data.getTemperature();
        BigDecimal humidity = data.getHumidity();

        // 特殊错误码
        BigDecimal pauseValue = new BigDecimal("2222.2");
        BigDecimal pauseValueF = new BigDecimal("4031.96");
        BigDecimal pauseValueF1 = new BigDecimal("4031.9");
        BigDecimal errorValue = new BigDecimal("1111.1");
        BigDecimal errorValueF1 = new BigDecimal("2031.9");
        BigDecimal errorValueF = new BigDecimal("2031.96");

        boolean containsTemp = temperature != null
                && (temperature.compareTo(pauseValue) == 0 ||
                        temperature.compareTo(pauseValueF) == 0 ||
                        temperature.compareTo(pauseValueF1) == 0 ||
                        temperature.compareTo(errorValue) == 0 ||
                        temperature.compareTo(errorValueF1) == 0 ||
                        temperature.compareTo(errorValueF) == 0);

        boolean containsHumidity = humidity != null
                && (humidity.compareTo(pauseValue) == 0 ||
                        humidity.compareTo(pauseValueF) == 0 ||
                        humidity.compareTo(pauseValueF1) == 0 ||
                        humidity.compareTo(errorValue) == 0 ||
                        humidity.compareTo(errorValueF1) == 0 ||
                        humidity.compareTo(errorValueF) == 0);

        // A point is excluded when either reading matches; null readings never match.
        return containsTemp || containsHumidity;
    }

    /**
     * 计算和更新时间信息
     * <p>
     * 功能：计算记录时间、首次数据点和最后一个数据点时间
     * </p>
     */
    private void calculateAndUpdateTimes(List<DataPointDTO> dataPoints,
            DeviceInfoDTO deviceInfo) {
        // 保存当前数据用于日期格式切换时重新计算
        this.currentDataPoints = dataPoints;
        // The inputs are cached even when the list is null or empty, which replaces the earlier
        // data for the date-format listener.
        this.currentDeviceInfo = deviceInfo;

        // A null or empty list leaves the record time and the first and last point labels
        // unchanged.
        if (dataPoints == null || dataPoints.isEmpty()) {
            return;
        }

        // 计算记录时间
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        // Accuracy 1 or 2 asks DeviceInfoUtils for a duration with seconds resolution.
        int accuracy = deviceSetDTO.getSecondInterval();
        String formattedDuration = DeviceInfoUtils.calculateFormattedDuration(dataPoints, accuracy == 1 || accuracy == 2);
        recordTime.setText(formattedDuration);

        // 获取原始时间
        LocalDateTime firstPointTime = dataPoints.get(0).getDataTime();
        // ✅ 每次直接从 DateFormatManager 获取最新格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
        // The pattern is read from DateFormatManager on every call, not from currentFormatter. The
        // time zone comes from the device passed in.
        LocalDateTime displayFirstPointTime = DataInfoUtils.convertToDisplayTime(firstPointTime, deviceInfo.getTimeZone());
        String firstPointText = displayFirstPointTime != null ? displayFirstPointTime.format(formatter) : "--";
        fristPoint.setText(firstPointText);

        // 最后一点时间
        LocalDateTime lastPointTime = dataPoints.get(dataPoints.size() - 1).getDataTime();
        LocalDateTime displayLastPointTime = DataInfoUtils.convertToDisplayTime(lastPointTime, deviceInfo.getTimeZone());
        String lastPointText = displayLastPointTime != null ? displayLastPointTime.format(formatter) : "--";
        lastPoint.setText(lastPointText);
    }

    // ==================== 清理方法 ====================

    /**
     * 清空侧边栏所有数据
     * <p>
     * 功能：清空所有统计信息、报警点信息和内部状态数据
     * </p>
     */
    public void clearSideContentData() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // 清空设备系列和设备信息ViewModel
        deviceSetViewModel.setCapacityMax("");
        deviceInfoViewModel.setDataCount("");
        // 使用统一的方法重置停止方式显示，传入null时显示为空
        deviceInfoViewModel.setStopMode(getStopModeMessage(null));

        // 清空统计信息UI（由于统计信息使用手动更新标签，需要逐个清空）
        recordTime.setText("");
        maxT.setText("");
        minT.setText("");
        avgT.setText("");
        mkt.setText("");
        maxH.setText("");
        minH.setText("");
        avgH.setText("");

        fristPoint.setText("");
        lastPoint.setText("");
        firstAlarmTime.setText("");

        // 清空报警点UI
        for (AlarmPointViewModel vm : alarmPointViewModels) {
            vm.setAlarmWay("");
            vm.setAlarmDelay("");
            vm.setAlarmThreshold("");
            vm.setAlarmStatus("");
            vm.setLimitTime("");
            vm.setLimitCount("");
            vm.setAlarmLabel("");
        }

        // 清空内部状态数据（确保下次使用时重新初始化）
        currentDeviceInfo = null;
        currentAlarmPointList = null;
        currentDataPoints = null;
        currentStats = null;
    }

    /**
     * 判断当前数据点是否触发了报警
     * 
     * @param it 当前数据点
     * @param alarmPoint 报警点配置
     * @return true=当前数据触发了报警，false=未触发
     */
    private boolean isDataAlarm(LimitPointDTO it, AlarmPointDTO alarmPoint) {
        // The property is classified with AlarmTriggerUtils and the context protocol. alarmType
        // and the threshold must be non-null, because both are unboxed for the comparisons.
        boolean isOverLimit = false;
        
        Integer alarmType = alarmPoint.getAlarmType();
        Integer alarmProperty = alarmPoint.getAlarmProperty();
        ProtocolType protocolType = ConfigContext.getProtocolType();
        double alarmThreshold = alarmPoint.getAlarmThreshold().doubleValue();
        BigDecimal temperature = it.getTemperature();
        BigDecimal humidity = it.getHumidity();
        
        // A temperature point with no temperature reading falls through both branches and is
        // reported as not over the limit.
        if (AlarmTriggerUtils.isTemperatureProperty(alarmProperty, protocolType) && temperature != null) {
            // 温度超限判断
            double tempValue = temperature.doubleValue();
            if (alarmType == 0 && tempValue < alarmThreshold) {
                // 下限：温度小于阈值
                isOverLimit = true;
            } else if (alarmType == 1 && tempValue > alarmThreshold) {
                // 上限：温度大于阈值
                isOverLimit = true;
            }
        } else if (!AlarmTriggerUtils.isTemperatureProperty(alarmProperty, protocolType) && humidity != null) {
            // 压力超限判断
            double humidityValue = humidity.doubleValue();
            // Pressure points compare the humidity reading against the threshold. Type 0 needs a
            // value below it and type 1 a value above it.
            if (alarmType == 0 && humidityValue < alarmThreshold) {
                // 下限：压力小于阈值
                isOverLimit = true;
            } else if (alarmType == 1 && humidityValue > alarmThreshold) {
                // 上限：压力大于阈值
                isOverLimit = true;
            }
        }
        
        // The comparisons are strict, so a reading equal to the threshold is never over the limit;
        // an upper limit of 30.0 with a reading of 30.0 gives false.
        return isOverLimit;
    }

}
