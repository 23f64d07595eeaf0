/*
 * Fills the side panel of the pressure history view for one stored recording: a statistics block
 * (data count, capacity, recording span, first and last sample, max, min and average temperature
 * and pressure with their times, MKT, first alarm time) and up to six alarm rows. A static
 * historyId selects the record. setHistoryId stores it and runs updateSideContentHistory, which
 * loads rows from DeviceDataRepository, resets the shared alarm view models, then runs the stats,
 * times, first-alarm and limit steps in that order. Labels are bound to static view models in
 * initialize, so writing a model property updates the screen. Language and settings listeners
 * rerun the calculations so texts and units follow the current choice.
 */
package com.example.usbconfig.controller.Pressure;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.AlarmPointDTO;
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
import com.example.usbconfig.util.LoggingUtils;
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
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * HistorySideContentController
 * <p>
 * 此控制器管理历史模式下的侧边栏，负责显示统计信息和警报信息。
 * </p>
 * <p>
 * 主要功能：
 * <ul>
 *     <li>加载和显示设备统计信息</li>
 *     <li>计算和更新温度和压力的最大值、最小值及平均值</li>
 *     <li>设备时区的时间转换</li>
 *     <li>记录数据的加载和分析</li>
 *     <li>超限时间和超限次数计算</li>
 * </ul>
 * </p>
 */
public class PressureHistorySideContentController implements Initializable,
        LanguageUtils.LanguageListener {

    /**
     * Title labels for the statistics block. Their texts come from the resource bundle in
     * updateLabels, and the hum* titles carry the pressure captions from the statisticalInfo.pre.*
     * keys.
     */
    @FXML private Label statisticalInfoTitle;
    @FXML private Label capacityMaxTitle;
    @FXML private Label dataCountTitle;
    @FXML private Label recordTimeTitle;
    @FXML private Label stopModeTitle;
    @FXML private Label tempMaxTitle;
    @FXML private Label tempMinTitle;
    @FXML private Label mktTitle;
    @FXML private Label tempAvgTitle;
    @FXML private Label humMaxTitle;
    @FXML private Label humMinTitle;
    @FXML private Label humAvgTitle;
    @FXML private Label fristPointTitle;
    @FXML private Label lastPointTitle;
    @FXML private Label firstAlarmTimeTitle;

    /**
     * Value labels for the statistics block. capacityMax, dataCount and stopMode are bound to the
     * static view models in initBind and can only change through them. The others are written
     * directly with setText by calculateAndUpdateStats, calculateAndUpdateTimes and
     * updateFirstAlarmTime.
     */
    @FXML private Label capacityMax;
    @FXML private Label dataCount;
    @FXML private Label recordTime;
    @FXML private Label stopMode;
    @FXML private Label maxT;
    @FXML private Label maxH;
    @FXML private Label minT;
    @FXML private Label minH;
    @FXML private Label mkt;
    @FXML private Label avgT;
    @FXML private Label avgH;
    @FXML private Label tempMaxTime;
    @FXML private Label tempMinTime;
    @FXML private Label humMaxTime;
    @FXML private Label humMinTime;
    @FXML private Label fristPoint;
    @FXML private Label lastPoint;
    @FXML private Label firstAlarmTime;

    /**
     * Column headers of the alarm table, filled from the alarmInfo.* keys in updateLabels on start
     * and on every language change.
     */
    @FXML private Label alarmTitle;
    @FXML private Label alarmTypeTitle;
    @FXML private Label alarmModeTitle;
    @FXML private Label alarmMethodTitle;
    @FXML private Label alarmThresholdTitle;
    @FXML private Label delayTitle;
    @FXML private Label limitCountTitle;
    @FXML private Label limitTimeTitle;
    @FXML private Label alarmStatusTitle;

    // 警报显示标签
    @FXML private Label alarmType1;
    @FXML private Label alarmType2;
    @FXML private Label alarmType3;
    @FXML private Label alarmType4;
    @FXML private Label alarmType5;
    @FXML private Label alarmType6;
    @FXML private Label alarmMode1;
    @FXML private Label alarmMode2;
    @FXML private Label alarmMode3;
    @FXML private Label alarmMode4;
    @FXML private Label alarmMode5;
    @FXML private Label alarmMode6;
    @FXML private Label alarmLabel1;
    @FXML private Label alarmLabel2;
    @FXML private Label alarmLabel3;
    @FXML private Label alarmLabel4;
    @FXML private Label alarmLabel5;
    @FXML private Label alarmLabel6;
    @FXML private Label alarmMethod1;
    @FXML private Label alarmMethod2;
    @FXML private Label alarmMethod3;
    @FXML private Label alarmMethod4;
    @FXML private Label alarmMethod5;
    @FXML private Label alarmMethod6;
    @FXML private Label delay1;
    @FXML private Label delay2;
    @FXML private Label delay3;
    @FXML private Label delay4;
    @FXML private Label delay5;
    @FXML private Label delay6;
    @FXML private Label data1;
    @FXML private Label data2;
    @FXML private Label data3;
    @FXML private Label data4;
    @FXML private Label data5;
    @FXML private Label data6;

    /**
     * Per-row cells for over-limit duration, over-limit count and alarm status. Row n is bound to
     * alarmPointViewModels element n-1 in initBindAlarmInfo, and updateLimitInfo writes them
     * through those models.
     */
    @FXML private Label limitTime1;
    @FXML private Label limitTime2;
    @FXML private Label limitTime3;
    @FXML private Label limitTime4;
    @FXML private Label limitTime5;
    @FXML private Label limitTime6;
    @FXML private Label limitCount1;
    @FXML private Label limitCount2;
    @FXML private Label limitCount3;
    @FXML private Label limitCount4;
    @FXML private Label limitCount5;
    @FXML private Label limitCount6;
    @FXML private Label alarmStatus1;
    @FXML private Label alarmStatus2;
    @FXML private Label alarmStatus3;
    @FXML private Label alarmStatus4;
    @FXML private Label alarmStatus5;
    @FXML private Label alarmStatus6;

    // 报警行容器（用于控制可见性）
    @FXML private HBox alarmGroup1;
    @FXML private HBox alarmGroup2;
    @FXML private HBox alarmGroup3;
    @FXML private HBox alarmGroup4;
    @FXML private HBox alarmGroup5;
    @FXML private HBox alarmGroup6;

    // 警报行容器
    private List<HBox> alarmGroups;

    // 警报信息展示区的数据
    private static int historyId;
    /**
     * Shared by all instances of this controller. initBindAlarmInfo grows the list to at least six
     * and binds row n to element n-1, and the update methods write into elements by alarm index.
     * The list is only ever appended to, never replaced or reordered, so the label bindings keep
     * pointing at the right models.
     */
    private static List<AlarmPointViewModel> alarmPointViewModels = new ArrayList<>();
    /**
     * Static like the alarm models. initBind ties capacityMax, dataCount and stopMode to these
     * two, and updateSideContentHistory writes their values for the current record.
     */
    private static DeviceSetViewModel deviceSetViewModel = new DeviceSetViewModel();
    private static DeviceInfoViewModel deviceInfoViewModel = new DeviceInfoViewModel();
    /**
     * Evaluated once, when the class is initialised. updateAlarmInfo, updateLimitInfo and
     * isDataAlarm pass it to AlarmTriggerUtils to decide which alarm property counts as
     * temperature.
     */
    static ProtocolType protocolType = ConfigContext.getProtocolType();

    // 标志位，表示历史数据是否准备就绪
    private static boolean isHistoryDataReady = false;
    // 标志位，表示是否需要更新历史页面语言
    private static boolean shouldUpdateHistoryLanguage = false;

    /**
     * These two flags are only stored and returned here. Nothing else in this class reads or sets
     * them, so their meaning is kept by the callers.
     */
    public static boolean isHistoryDataReady() {
        return isHistoryDataReady;
    }

    public static void setHistoryDataReady(boolean ready) {
        PressureHistorySideContentController.isHistoryDataReady
                = ready;
    }

    public static boolean shouldUpdateHistoryLanguage() {
        return shouldUpdateHistoryLanguage;
    }

    public static void setShouldUpdateHistoryLanguage(
            boolean shouldUpdate) {
        PressureHistorySideContentController.shouldUpdateHistoryLanguage
                = shouldUpdate;
    }

    /**
     * 初始化方法，由JavaFX自动调用。
     *
     * <p>该方法在控制器初始化时执行，主要负责将UI元素与数据模型绑定，
     * 添加监听器，并注册语言变化事件。</p>
     *
     * @param url URL
     * @param resourceBundle ResourceBundle
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Bindings are made first, so the view models are attached before any update or listener
        // can write to them. Labels bound here can only be changed through their view models
        // afterwards.
        initBind(deviceSetViewModel, deviceInfoViewModel);
        initBindAlarmInfo();

        // 初始化警报组容器列表
        alarmGroups = Arrays.asList(alarmGroup1, alarmGroup2, alarmGroup3,
                alarmGroup4, alarmGroup5, alarmGroup6);

        // Registration makes onLanguageChange run for this instance on every language switch.
        LanguageUtils.addLanguageListener(this);

        // 监听设置变化
        SettingsManager.getInstance().addListener(() -> {
            // historyId stays 0 until setHistoryId is called, so a settings change before any
            // record is opened does nothing. After that, a unit change re-renders the statistics
            // and the alarm thresholds in the new unit.
            if (historyId > 0) {
                calculateAndUpdateStats();
                updateAlarmInfo();
            }
        });

        // 初始化标签文本
        updateLabels(LanguageUtils.getResourceBundle());

        // 添加文本截断时的悬停提示
        Platform.runLater(
                this::setupTooltipAutoUpdate);
    }

    /**
     * 为所有标签动态设置 Tooltip。
     *
     * <p>该方法为每个标签添加文本变化和宽度变化的监听，
     * 当标签文本超出显示宽度时，为标签设置提示信息。</p>
     */
    private void setupTooltipAutoUpdate() {
        // 批量处理标题标签
        Label[] statisticTitleLabels = {
                statisticalInfoTitle, capacityMaxTitle, dataCountTitle,
                recordTimeTitle, stopModeTitle, tempMaxTitle,
                tempMinTitle, mktTitle, tempAvgTitle,
                humMaxTitle, humMinTitle, humAvgTitle,
                fristPointTitle, lastPointTitle, firstAlarmTimeTitle
        };

        // Each label in these arrays and in valueLabels below gets the same ellipsis and tooltip
        // handling. The runLater call in initialize defers this until after initialize returns.
        Label[] alarmTitleLabels = {
                alarmTitle, alarmTypeTitle, alarmModeTitle,
                alarmMethodTitle, alarmThresholdTitle,
                delayTitle, limitCountTitle, limitTimeTitle,
                alarmStatusTitle
        };

        Label[] alarmValueLabels = {
                alarmType1, alarmType2, alarmType3, alarmType4,
                alarmType5, alarmType6, alarmMode1, alarmMode2,
                alarmMode3, alarmMode4, alarmMode5, alarmMode6,
                alarmMethod1, alarmMethod2, alarmMethod3,
                alarmMethod4, alarmMethod5, alarmMethod6,
                delay1, delay2, delay3, delay4, delay5, delay6,
                data1, data2, data3, data4, data5, data6,
                limitTime1, limitTime2, limitTime3, limitTime4,
                limitTime5, limitTime6, limitCount1, limitCount2,
                limitCount3, limitCount4, limitCount5, limitCount6,
                alarmStatus1, alarmStatus2, alarmStatus3,
                alarmStatus4, alarmStatus5, alarmStatus6
        };

        // 遍历所有标签设置Tooltip
        for (Label label : statisticTitleLabels) {
            setupLabelTooltip(label);
        }

        for (Label label : alarmTitleLabels) {
            setupLabelTooltip(label);
        }

        for (Label label : alarmValueLabels) {
            setupLabelTooltip(label);
        }

        // 统计信息数据值标签
        Label[] valueLabels = {
                capacityMax, dataCount, recordTime, stopMode,
                maxT, maxH, minT, minH, mkt, avgT, avgH,
                tempMaxTime, tempMinTime, humMaxTime, humMinTime,
                fristPoint, lastPoint, firstAlarmTime
        };

        for (Label label : valueLabels) {
            setupLabelTooltip(label);
        }
    }

    /**
     * 为指定的标签设置 Tooltip。
     *
     * <p>如果标签文本超出显示宽度，则显示提示信息。</p>
     *
     * @param label 目标标签
     */
    private void setupLabelTooltip(Label label) {
        // 设置标签样式以支持省略号
        label.setTextOverrun(OverrunStyle.ELLIPSIS);
        // Ellipsis without wrapping is what makes over-long text visibly cut off, and that is the
        // case updateLabelTooltip detects.
        label.setWrapText(false);

        // 文本变化监听器
        label.textProperty().addListener((obs, oldVal, newVal) -> {
            // Both listeners are needed. A bound value can change without any resize, and a resize
            // can cut off text that used to fit.
            updateLabelTooltip(label);
        });

        // 尺寸变化监听器
        label.widthProperty().addListener((obs, oldVal, newVal) -> {
            updateLabelTooltip(label);
        });

        // 初始检查
        updateLabelTooltip(label);
    }

    /**
     * 更新指定标签的 Tooltip。
     *
     * <p>根据标签的文本和宽度设置 Tooltip，
     * 以便在文本被截断时提供完整内容的提示。</p>
     *
     * @param label 目标标签
     */
    private void updateLabelTooltip(Label label) {
        // 计算实际文本宽度
        Text text = new Text(label.getText());
        // A detached Text node in the label's font gives the natural width of the whole string;
        // padding and graphics are not counted. While the label width is still 0, any non-empty
        // text counts as cut off and gets a tooltip until the width listener checks again.
        text.setFont(label.getFont());
        double textWidth = text.getLayoutBounds().getWidth();

        if (textWidth > label.getWidth()) {
            // 文本被截断，设置Tooltip
            Tooltip tooltip = label.getTooltip();
            // An existing tooltip whose text already matches is kept, so repeated width changes
            // don't rebuild it. Otherwise a new one is created with a 200 ms show delay.
            if (tooltip == null || !tooltip.getText().equals(
                    label.getText())) {
                Tooltip newTooltip = new Tooltip(label.getText());
                newTooltip.setShowDelay(Duration.millis(200));
                label.setTooltip(newTooltip);
            }
        } else {
            // 文本未被截断，移除Tooltip
            label.setTooltip(null);
        }
    }

    /**
     * 当语言发生变化时调用。
     *
     * <p>该方法用于更新标签文本，以反映当前选择的语言。</p>
     */
    @Override
    public void onLanguageChange() {
        // Titles first, then the alarm rows are rebuilt so their localized method, type, mode and
        // threshold strings change. updateAlarmInfo runs even with no record selected and returns
        // early if the repository yields no alarms or device info for that id. Statistics are
        // recomputed only once a record is loaded.
        updateLabels(LanguageUtils.getResourceBundle());
        updateAlarmInfo();
        if (historyId > 0) {
            calculateAndUpdateStats();
        }
    }

    /**
     * 更新标签文本。
     *
     * <p>根据传入的资源包更新所有标签的文本内容。</p>
     *
     * @param resourceBundle ResourceBundle
     */
    public void updateLabels(ResourceBundle resourceBundle) {
        // Every key must exist in the bundle. ResourceBundle.getString throws
        // MissingResourceException for a missing key, which would stop the remaining title
        // updates.
        statisticalInfoTitle.setText(resourceBundle.getString("statisticalInfo"));
        capacityMaxTitle.setText(resourceBundle.getString("statisticalInfo.totalData"));
        dataCountTitle.setText(resourceBundle.getString("statisticalInfo.currentQuantity"));
        recordTimeTitle.setText(resourceBundle.getString("statisticalInfo.recordTime"));
        stopModeTitle.setText(resourceBundle.getString("statisticalInfo.stopMode"));
        tempMaxTitle.setText(resourceBundle.getString("statisticalInfo.temp.max"));
        tempMinTitle.setText(resourceBundle.getString("statisticalInfo.temp.min"));
        mktTitle.setText(resourceBundle.getString("statisticalInfo.temp.mkt"));
        tempAvgTitle.setText(resourceBundle.getString("statisticalInfo.temp.avg"));
        humMaxTitle.setText(resourceBundle.getString("statisticalInfo.pre.max"));
        humMinTitle.setText(resourceBundle.getString("statisticalInfo.pre.min"));
        humAvgTitle.setText(resourceBundle.getString("statisticalInfo.pre.avg"));
        fristPointTitle.setText(resourceBundle.getString("statisticalInfo.firstPoint"));
        lastPointTitle.setText(resourceBundle.getString("statisticalInfo.lastPoint"));
        firstAlarmTimeTitle.setText(resourceBundle.getString("statisticalInfo.firstAlarmTime"));

        alarmTitle.setText(resourceBundle.getString("alarmInfo"));
        delayTitle.setText(resourceBundle.getString("alarmInfo.delay"));
        limitCountTitle.setText(resourceBundle.getString("alarmInfo.overLimit"));
        limitTimeTitle.setText(resourceBundle.getString("alarmInfo.overLimitDuration"));
        alarmStatusTitle.setText(resourceBundle.getString("alarmInfo.alarmStatus"));
        alarmTypeTitle.setText(resourceBundle.getString("alarmInfo.alarmType"));
        alarmModeTitle.setText(resourceBundle.getString("alarmInfo.alarmMode"));
        alarmMethodTitle.setText(resourceBundle.getString("alarmInfo.alarmMethod"));
        alarmThresholdTitle.setText(resourceBundle.getString("alarmInfo.alarmThreshold"));
    }

    /**
     * 绑定数据模型到UI组件。
     *
     * <p>该方法将设备信息和设备设置的属性绑定到相应的UI标签，
     * 确保当数据发生变化时，UI会自动更新。</p>
     *
     * @param deviceSetViewModel DeviceSetViewModel
     * @param deviceInfoViewModel DeviceInfoViewModel
     */
    private void initBind(DeviceSetViewModel deviceSetViewModel,
                          DeviceInfoViewModel deviceInfoViewModel) {
        // One-way bindings: these three labels mirror the view model properties. A direct setText
        // on them is not allowed while they are bound.
        capacityMax.textProperty().bind(deviceSetViewModel.capacityMaxProperty());
        dataCount.textProperty().bind(deviceInfoViewModel.dataCountProperty());
        stopMode.textProperty().bind(deviceInfoViewModel.stopModeProperty());
    }

    /**
     * 绑定警报信息到UI组件。
     *
     * <p>该方法将警报信息的属性绑定到相应的UI标签，
     * 确保当警报信息发生变化时，UI会自动更新。</p>
     */
    private void initBindAlarmInfo() {
        // 确保有6个视图模型用于绑定
        while (alarmPointViewModels.size() < 6) {
            // Guarantees indexes 0 to 5 exist before the get(0) to get(5) calls below. If another
            // instance already filled the static list, nothing is added and the existing models
            // are bound again.
            alarmPointViewModels.add(new AlarmPointViewModel());
        }
        // 绑定到多个警报信息区域
        alarmType1.textProperty().bind(alarmPointViewModels.get(0).alarmTypeProperty());
        alarmType2.textProperty().bind(alarmPointViewModels.get(1).alarmTypeProperty());
        alarmType3.textProperty().bind(alarmPointViewModels.get(2).alarmTypeProperty());
        alarmType4.textProperty().bind(alarmPointViewModels.get(3).alarmTypeProperty());
        alarmType5.textProperty().bind(alarmPointViewModels.get(4).alarmTypeProperty());
        alarmType6.textProperty().bind(alarmPointViewModels.get(5).alarmTypeProperty());

        alarmMode1.textProperty().bind(alarmPointViewModels.get(0).alarmModeProperty());
        alarmMode2.textProperty().bind(alarmPointViewModels.get(1).alarmModeProperty());
        alarmMode3.textProperty().bind(alarmPointViewModels.get(2).alarmModeProperty());
        alarmMode4.textProperty().bind(alarmPointViewModels.get(3).alarmModeProperty());
        alarmMode5.textProperty().bind(alarmPointViewModels.get(4).alarmModeProperty());
        alarmMode6.textProperty().bind(alarmPointViewModels.get(5).alarmModeProperty());

        alarmMethod1.textProperty().bind(alarmPointViewModels.get(0).alarmWayProperty());
        alarmMethod2.textProperty().bind(alarmPointViewModels.get(1).alarmWayProperty());
        alarmMethod3.textProperty().bind(alarmPointViewModels.get(2).alarmWayProperty());
        alarmMethod4.textProperty().bind(alarmPointViewModels.get(3).alarmWayProperty());
        alarmMethod5.textProperty().bind(alarmPointViewModels.get(4).alarmWayProperty());
        alarmMethod6.textProperty().bind(alarmPointViewModels.get(5).alarmWayProperty());

        delay1.textProperty().bind(alarmPointViewModels.get(0).alarmDelayProperty());
        delay2.textProperty().bind(alarmPointViewModels.get(1).alarmDelayProperty());
        delay3.textProperty().bind(alarmPointViewModels.get(2).alarmDelayProperty());
        delay4.textProperty().bind(alarmPointViewModels.get(3).alarmDelayProperty());
        delay5.textProperty().bind(alarmPointViewModels.get(4).alarmDelayProperty());
        delay6.textProperty().bind(alarmPointViewModels.get(5).alarmDelayProperty());

        data1.textProperty().bind(alarmPointViewModels.get(0).alarmThresholdProperty());
        data2.textProperty().bind(alarmPointViewModels.get(1).alarmThresholdProperty());
        data3.textProperty().bind(alarmPointViewModels.get(2).alarmThresholdProperty());
        data4.textProperty().bind(alarmPointViewModels.get(3).alarmThresholdProperty());
        data5.textProperty().bind(alarmPointViewModels.get(4).alarmThresholdProperty());
        data6.textProperty().bind(alarmPointViewModels.get(5).alarmThresholdProperty());

        limitTime1.textProperty().bind(alarmPointViewModels.get(0).limitTimeProperty());
        limitTime2.textProperty().bind(alarmPointViewModels.get(1).limitTimeProperty());
        limitTime3.textProperty().bind(alarmPointViewModels.get(2).limitTimeProperty());
        limitTime4.textProperty().bind(alarmPointViewModels.get(3).limitTimeProperty());
        limitTime5.textProperty().bind(alarmPointViewModels.get(4).limitTimeProperty());
        limitTime6.textProperty().bind(alarmPointViewModels.get(5).limitTimeProperty());

        limitCount1.textProperty().bind(alarmPointViewModels.get(0).limitCountProperty());
        limitCount2.textProperty().bind(alarmPointViewModels.get(1).limitCountProperty());
        limitCount3.textProperty().bind(alarmPointViewModels.get(2).limitCountProperty());
        limitCount4.textProperty().bind(alarmPointViewModels.get(3).limitCountProperty());
        limitCount5.textProperty().bind(alarmPointViewModels.get(4).limitCountProperty());
        limitCount6.textProperty().bind(alarmPointViewModels.get(5).limitCountProperty());

        alarmStatus1.textProperty().bind(alarmPointViewModels.get(0).alarmStatusProperty());
        alarmStatus2.textProperty().bind(alarmPointViewModels.get(1).alarmStatusProperty());
        alarmStatus3.textProperty().bind(alarmPointViewModels.get(2).alarmStatusProperty());
        alarmStatus4.textProperty().bind(alarmPointViewModels.get(3).alarmStatusProperty());
        alarmStatus5.textProperty().bind(alarmPointViewModels.get(4).alarmStatusProperty());
        alarmStatus6.textProperty().bind(alarmPointViewModels.get(5).alarmStatusProperty());

        // 为 Label 编号绑定数据
        alarmLabel1.textProperty().bind(alarmPointViewModels.get(0).alarmLabelProperty());
        alarmLabel2.textProperty().bind(alarmPointViewModels.get(1).alarmLabelProperty());
        alarmLabel3.textProperty().bind(alarmPointViewModels.get(2).alarmLabelProperty());
        alarmLabel4.textProperty().bind(alarmPointViewModels.get(3).alarmLabelProperty());
        alarmLabel5.textProperty().bind(alarmPointViewModels.get(4).alarmLabelProperty());
        alarmLabel6.textProperty().bind(alarmPointViewModels.get(5).alarmLabelProperty());

        // 绑定数据标签的颜色
        bindDataLabelColor(data1, alarmPointViewModels.get(0));
        bindDataLabelColor(data2, alarmPointViewModels.get(1));
        bindDataLabelColor(data3, alarmPointViewModels.get(2));
        bindDataLabelColor(data4, alarmPointViewModels.get(3));
        bindDataLabelColor(data5, alarmPointViewModels.get(4));
        bindDataLabelColor(data6, alarmPointViewModels.get(5));
    }

    /**
     * 绑定阈值标签颜色。
     *
     * <p>该方法监听警报信息的变化，并根据警报状态和类型
     * 动态更新阈值标签的样式，如字体颜色和加粗效果。</p>
     *
     * @param label 需要绑定颜色的标签
     * @param viewModel 警报信息的视图模型
     */
    private void bindDataLabelColor(Label label,
                                    AlarmPointViewModel viewModel) {
        // 监听alarmStatus和alarmType的变化
        ChangeListener<String> updater = (obs, oldVal, newVal) -> {
            // The listener ignores its arguments and reads both properties, so a change to either
            // one re-evaluates the pair. It fires only on changes, so the label keeps its FXML
            // style until status or type first changes.
            String status = viewModel.getAlarmStatus();
            String type = viewModel.getAlarmType();

            // The match is against the displayed, localized words. The colour therefore depends on
            // the bundle texts for alarm status and type equalling one of the literals below; any
            // other text falls to plain black.
            if (isAlarm(status)) {
                if (isTemperature(type)) {
                    // 温度报警：红色和加粗
                    label.setStyle(
                            "-fx-text-fill: #FF0000; "
                                    + "-fx-font-weight: bold;"
                    );
                } else if (isHumidity(type)) {
                    // 湿度/压力报警：蓝色和加粗
                    label.setStyle(
                            "-fx-text-fill: #0000FF; "
                                    + "-fx-font-weight: bold;"
                    );
                } else {
                    // 未知类型：默认样式
                    label.setStyle("-fx-text-fill: black;");
                }
            } else {
                // 没有报警：默认样式
                label.setStyle("-fx-text-fill: black;");
            }
        };

        // 绑定监听器到alarmStatus和alarmType的属性
        viewModel.alarmStatusProperty().addListener(updater);
        // Both properties are watched because updateLimitInfo sets the status and updateAlarmInfo
        // sets the type in separate calls, in either order.
        viewModel.alarmTypeProperty().addListener(updater);
    }

    /**
     * 检查警报状态是否表示报警。
     *
     * @param status 警报状态
     * @return 如果是报警状态，则返回true；否则返回false
     */
    private boolean isAlarm(String status) {
        // Null means no status has been set yet. Otherwise the text is compared case-insensitively
        // with the alarm word in each of three languages.
        if (status == null) return false;
        return status.equalsIgnoreCase("报警") ||
                status.equalsIgnoreCase("Alarm") ||
                "сигнала тревоги".equalsIgnoreCase(status);
    }

    /**
     * 检查警报类型是否为温度。
     *
     * @param type 警报类型
     * @return 如果是温度类型，则返回true；否则返回false
     */
    private boolean isTemperature(String type) {
        if (type == null) return false;
        return type.equalsIgnoreCase("温度") ||
                type.equalsIgnoreCase("Temperature") ||
                "Температура".equalsIgnoreCase(type);
    }

    /**
     * 检查警报类型是否为湿度或压力。
     *
     * @param type 警报类型
     * @return 如果是湿度或压力类型，则返回true；否则返回false
     */
    private boolean isHumidity(String type) {
        // Humidity and pressure words both count here, so pressure alarms get the same blue style
        // as humidity alarms.
        if (type == null) return false;
        return type.equalsIgnoreCase("湿度") ||
                type.equalsIgnoreCase("Humidity") ||
                "Влажность".equalsIgnoreCase(type) ||
                type.equalsIgnoreCase("压力") ||
                type.equalsIgnoreCase("Pressure");
    }

    /**
     * 填充 alarmPointViewModels 并更新 UI 绑定。
     *
     * <p>该方法加载警报点信息，并更新相应的视图模型，
     * 以反映当前的警报配置。</p>
     */
    public void updateAlarmInfo() {
        // The alarm list and device info are read fresh on each call. If either is null, the
        // method returns before hiding any row, so the rows stay as they were.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        int id = historyId;
        List<AlarmPointDTO> alarmPointDTOS =
                DeviceDataRepository.getAlarmPoints(id);
        DeviceInfoDTO deviceInfoDTO =
                DeviceDataRepository.queryOldDeviceInfo(id);
        if (alarmPointDTOS == null || deviceInfoDTO == null) return;

        // Keeps one view model per alarm point, even beyond six. Models past index 5 exist but
        // have no bound labels.
        while (alarmPointViewModels.size() < alarmPointDTOS.size()) {
            alarmPointViewModels.add(new AlarmPointViewModel());
        }

        // 第一步：隐藏所有报警行
        for (HBox alarmGroup : alarmGroups) {
            // All six rows are hidden first, so rows from a previously shown record with more
            // enabled alarms do not stay visible.
            alarmGroup.setVisible(false);
        }

        // 第二步：显示有数据的报警行并填充数据
        for (int i = 0; i < alarmPointDTOS.size(); i++) {
            AlarmPointDTO alarmPointDTO = alarmPointDTOS.get(i);

            // 边界检查：确保不超出实际UI支持的数量
            if (i >= alarmGroups.size()) {
                // Alarm points past the sixth have no row. The loop logs the count and stops
                // instead of indexing past alarmGroups.
                LoggingUtils.error("报警点数量超过UI支持数量: i=" + i +
                        ", alarmGroups.size()=" + alarmGroups.size());
                break;
            }

            HBox alarmGroup = alarmGroups.get(i);

            // 只有报警状态为开启(1)时才显示
            if (alarmPointDTO.getAlarmStatus() == 1) {
                // Only enabled points (status 1) get their model filled. Row i always shows point
                // i, so a disabled point leaves a hidden gap instead of moving later points up.
                AlarmPointViewModel viewModel = alarmPointViewModels.get(i);
                alarmGroup.setVisible(true);

                // 填充数据
                if (alarmPointDTO.getAlarmWay() == 1) {
                    // Way 1 is shown as single alarm. Any other value, including 2, is shown as
                    // cumulative.
                    viewModel.setAlarmWay(bundle.getString(
                            "alarmInfo.singleAlarm"));
                } else {
                    viewModel.setAlarmWay(bundle.getString(
                            "alarmInfo.cumulativeAlarm"));
                }

                // Anything AlarmTriggerUtils does not classify as temperature for the current
                // protocol is labelled as pressure.
                if (AlarmTriggerUtils.isTemperatureProperty(
                        alarmPointDTO.getAlarmProperty(), protocolType))
                    viewModel.setAlarmType(bundle.getString(
                            "alarmInfo.temperature"));
                else
                    viewModel.setAlarmType(bundle.getString(
                            "alarmInfo.pressure"));

                viewModel.setAlarmDelay(formatInterval(
                        alarmPointDTO.getAlarmDelay()));

                viewModel.setAlarmLabel(alarmPointDTO.getAlarmLabel());
                // 根据 alarmlabel 判断是上限报警还是下限报警
                // alarmlabel 以 "H" 开头表示上限，"L" 表示下限
                if (alarmPointDTO.getAlarmLabel() != null && alarmPointDTO.getAlarmLabel().startsWith("H")) {
                    // The mode prefers the label prefix: a label starting with H shows the high
                    // text, and one starting with L shows the low text. Only when the label is
                    // null or has another prefix does alarmType decide, with 1 meaning high and
                    // any other non-null value low. A null type leaves the previous mode text in
                    // place.
                    viewModel.setAlarmMode(bundle.getString(
                            "alarmInfo.alarmMode.high"));
                } else if (alarmPointDTO.getAlarmLabel() != null && alarmPointDTO.getAlarmLabel().startsWith("L")) {
                    viewModel.setAlarmMode(bundle.getString(
                            "alarmInfo.alarmMode.low"));
                } else {
                    // 如果无法从 Label 判断，则根据 alarmType 判断
                    if (alarmPointDTO.getAlarmType() != null) {
                        boolean isHighAlarm = (alarmPointDTO.getAlarmType() == 1);
                        if (isHighAlarm) {
                            viewModel.setAlarmMode(bundle.getString("alarmInfo.alarmMode.high"));
                        } else {
                            viewModel.setAlarmMode(bundle.getString("alarmInfo.alarmMode.low"));
                        }
                    }
                }

                if (AlarmTriggerUtils.isTemperatureProperty(
                        alarmPointDTO.getAlarmProperty(), protocolType)) {
                    // 动态获取当前温度单位
                    String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
                    // The stored threshold is in the device's temperature unit code, or code 0
                    // when there is no device info. It is converted to the unit currently chosen
                    // in settings before display.
                    int deviceTempUnit = deviceInfoDTO != null ? deviceInfoDTO.getTemperatureUnit() : 0;
                    double threshold = DataInfoUtils.convertAlarmThreshold(
                            alarmPointDTO.getAlarmThreshold(), deviceTempUnit, tempUnit);

                    // 使用 Locale.US 格式化
                    String formattedThreshold = String.format(
                            Locale.US, "%.1f", threshold);

                    // Locale.US forces a dot as the decimal separator. %.1f rounds half-up, so a
                    // converted 25.25 shows as 25.3, followed by the settings unit symbol.
                    viewModel.setAlarmThreshold(formattedThreshold + tempUnit);
                } else {
                    // 动态获取当前压力单位
                    String pressureUnitSymbol = SettingsManager.getInstance().getEffectivePressureUnit();
                    // The target unit comes from the symbol chosen in settings and the source unit
                    // from the device's pressure unit code, defaulting to kPa without device info.
                    // The suffix shown is the settings symbol string itself.
                    PressureUnit targetUnit = PressureUnit.fromSymbol(pressureUnitSymbol);
                    PressureUnit sourceUnit = deviceInfoDTO != null ?
                            PressureUnit.fromCode(deviceInfoDTO.getPressureUnit()) : PressureUnit.KPA;
                    double threshold = DataInfoUtils.convertPressureThreshold(
                            alarmPointDTO.getAlarmThreshold(), sourceUnit, targetUnit);

                    // 使用 Locale.US 格式化
                    String formattedThreshold = String.format(
                            Locale.US, "%.1f", threshold);

                    viewModel.setAlarmThreshold(formattedThreshold + pressureUnitSymbol);
                }
            } else {
                // 报警状态为关闭(0)时，确保对应的报警行是隐藏的
                alarmGroup.setVisible(false);
            }
        }
    }

    /**
     * 更新侧边栏的历史数据信息。
     *
     * <p>该方法从数据库加载设备的历史信息，并填充 ViewModel。
     * 它包括统计信息、温度和压力的最大值、最小值和平均值等。</p>
     *
     */
    public void updateSideContentHistory() {
        // Non-positive ids are rejected before any repository access, so nothing in the panel
        // changes for them.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        int id = historyId;
        if (id <= 0) {
            LoggingUtils.warn("Invalid historyId, cannot load data.");
            return;
        }

        // 加载设备设置信息
        DeviceSetDTO old = DeviceDataRepository.queryDeviceSetInfoOld(id);
        // The stored settings record for this id supplies the capacity, shown as a plain integer
        // string.
        deviceSetViewModel.setCapacityMax(String.valueOf(old.getCapacityMax()));

        // 加载设备信息
        List<DataPointDTO> fullDataPointInfoOld = DeviceDataRepository.getFullDataPointInfo(id);
        // Each pass overwrites the count, so the label ends up with the dataNum of the last point
        // in the returned list. With an empty list, the previous count stays.
        for (DataPointDTO dataPointDTO : fullDataPointInfoOld){
            deviceInfoViewModel.setDataCount(String.valueOf(
                    dataPointDTO.getDataNum())
            );
        }

        DeviceInfoDTO deviceInfoDto =
                DeviceDataRepository.queryOldDeviceInfo(id);

        // The stop-mode text from the device's stop code is replaced by the software-stop text
        // whenever the device status is 4.
        deviceInfoViewModel.setStopMode(
                getStopModeMessage(deviceInfoDto.getStopMode()));
        if (deviceInfoDto.getDeviceStatus() == 4) {
            deviceInfoViewModel.setStopMode(bundle.getString(
                    "config.basic.stopMode.content.software"));
        }

        // Every shared alarm model is reset to placeholders before updateLimitInfo fills them, so
        // values from a previously opened record don't linger for points this record lacks. The
        // method cell shows the column title text until updateAlarmInfo rewrites it.
        for (AlarmPointViewModel viewModel : alarmPointViewModels) {
            viewModel.setAlarmWay(bundle.getString(
                    "alarmInfo.alarmMethod"));
            viewModel.setAlarmDelay("--");
            viewModel.setAlarmThreshold("--");
            viewModel.setAlarmStatus("--");
            viewModel.setLimitTime("--");
            viewModel.setLimitCount("--");
            viewModel.setAlarmLabel("");
        }

        // 计算并更新最大值、最小值、平均值
        calculateAndUpdateStats();

        // 计算记录时间和首条/末条记录时间
        calculateAndUpdateTimes();

        // 计算第一次触发警报时间
        updateFirstAlarmTime();
        // Runs after the reset loop because it overwrites the status, limit time and count
        // placeholders set there. The stats, times and first-alarm steps read the repository on
        // their own and write only their own labels.
        updateLimitInfo();
    }

    /**
     * 格式化时间间隔。
     *
     * @param totalMinutes 总分钟数
     * @return 格式化后的时间字符串，格式为"xxHxxM"
     */
    public static String formatInterval(int totalMinutes) {
        // 计算小时数
        int hours = totalMinutes / 60;
        // 计算剩余的分钟数
        int minutes = totalMinutes % 60;
        // 使用 String.format 进行格式化，确保两位数格式
        return String.format("%02dH%02dM", hours, minutes);
    }

    /**
     * 更新限制信息。
     *
     * <p>该方法计算并更新每个警报点的限值时间和限值次数。</p>
     */
    public void updateLimitInfo() {
        // The bundle is read once and passed down, so all status texts written in one pass share
        // one language.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // 初始化 alarmPointViewModels
        while (alarmPointViewModels.size() <= 6) {
            alarmPointViewModels.add(new AlarmPointViewModel());
        }

        // All four reads use the same historyId. Only the data points, alarm points and device
        // info take part in the empty-data check below.
        List<AlarmPointDTO> alarmPointDTOS = DeviceDataRepository.getAlarmPoints(historyId);
        List<DataPointDTO> dataPointDTOS = DeviceDataRepository.getFullDataPointInfo(historyId);
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(historyId);
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfoOld(historyId);

        // 检查数据是否为空
        if (dataPointDTOS == null || alarmPointDTOS == null || deviceInfoDTO == null) {
            // On missing data the models are blanked, instead of keeping the placeholders from
            // updateSideContentHistory.
            resetAlarmPointViewModels(bundle);
            return;
        }

        // 根据需要重新计算摄氏度（如果需要）
        List<AlarmPointDTO> adjustedAlarms = normalizeAlarmThresholds(alarmPointDTOS, deviceInfoDTO);

        // 过滤出有效的 DataPointDTO
        List<DataPointDTO> validDataPoints = dataPointDTOS.stream()
                .filter(dp -> !isSpecialValue(dp.getTemperature()) && !isSpecialValue(dp.getHumidity()))
                .collect(Collectors.toList());

        // The filter above drops any point whose temperature or humidity equals a marker value
        // from isSpecialValue; null readings are kept. intervalMinute is the collect interval, and
        // secondInterval picks its unit: in modes 1 and 2 the time arithmetic downstream treats it
        // as seconds, otherwise as minutes.
        int intervalMinute = deviceInfoDTO.getCollectInterval(); // 以分钟为单位
        int secondInterval = deviceSetDTO.getSecondInterval();

        // 预先计算所有的 LimitPointDTO
        List<LimitPointDTO> allLimitPoints =
                AlarmTriggerUtils.listLimitData(validDataPoints, adjustedAlarms, protocolType);

        // 遍历每个 AlarmPointDTO
        for (int i = 0; i < adjustedAlarms.size(); i++) {
            // Alarm i writes into view model i, which matches row i in updateAlarmInfo.
            AlarmPointDTO alarm = adjustedAlarms.get(i);
            AlarmPointViewModel viewModel = alarmPointViewModels.get(i);

            // Disabled points only get the status placeholder; their limit time and count keep
            // whatever was set before.
            if (alarm.getAlarmStatus() == 0) {
                // 报警关闭
                viewModel.setAlarmStatus("--");
                continue;
            }

            // 单次报警
            if (alarm.getAlarmWay() == 1) {
                // Way 1 asks AlarmTriggerUtils for a qualifying single over-limit record and way 2
                // for cumulative data. A null result means the alarm never fired, and
                // updateViewModelStatus then shows no-alarm with zero time and count. Other way
                // values skip the status update entirely.
                LimitPointDTO limitPointDTO =
                        AlarmTriggerUtils.getSingleOverLimitRecord(
                                intervalMinute,
                                secondInterval,
                                alarm,
                                allLimitPoints,
                                protocolType);
                updateViewModelStatus(viewModel, limitPointDTO, bundle, intervalMinute, secondInterval, alarm, allLimitPoints);
            }
            // 累计报警
            else if (alarm.getAlarmWay() == 2) {
                LimitPointDTO limitPointDTO =
                        AlarmTriggerUtils.getCumulativeAlarmData(
                                intervalMinute,
                                secondInterval,
                                alarm, allLimitPoints,
                                protocolType);
                updateViewModelStatus(viewModel, limitPointDTO, bundle, intervalMinute, secondInterval, alarm, allLimitPoints);
            }

            // 计算超限时间和超限次数
            // 为了计算当前报警点的超限记录，我们需要过滤出属于当前 alarm 的记录
            List<LimitPointDTO> alarmSpecificLimitPoints =
                    AlarmTriggerUtils.listLimitData(validDataPoints,
                            Collections.singletonList(alarm), protocolType);

            // When this alarm has over-limit points of its own, time and count are recomputed from
            // just those and overwrite what updateViewModelStatus wrote. With no such points, the
            // values from that call stay.
            if (!alarmSpecificLimitPoints.isEmpty()) {
                // 计算超限时间
                String limitTime = calculateLimit(intervalMinute,
                        alarm, alarmSpecificLimitPoints, secondInterval);
                // 计算超限次数
                int limitCount = calculateLimitCountContinuous(
                        alarmSpecificLimitPoints, alarm, intervalMinute);

                // 设置 ViewModel
                viewModel.setLimitTime(limitTime);
                viewModel.setLimitCount(String.valueOf(limitCount));
            }
        }
    }

    /**
     * 对报警阈值进行标准化处理
     * 将不同单位的阈值统一转换为系统内部使用的单位
     *
     * @param alarmPointDTOS 原始报警点列表
     * @param deviceInfoDTO 设备信息，包含单位设置
     * @return 标准化后的报警点列表
     */
    private List<AlarmPointDTO> normalizeAlarmThresholds(
            List<AlarmPointDTO> alarmPointDTOS,
            DeviceInfoDTO deviceInfoDTO) {

        // Without device info the thresholds are returned as stored.
        if (deviceInfoDTO == null) {
            return alarmPointDTOS;
        }

        // 判断是否需要温度转换 (华氏度转摄氏度)
        boolean needTempConvert = deviceInfoDTO.getTemperatureUnit() == 1; // 1表示华氏度

        // 获取设备压力单位
        PressureUnit deviceUnit = PressureUnit.fromCode(
                deviceInfoDTO.getPressureUnit());

        // 判断是否需要压力转换 (非kPa单位转kPa)
        boolean needPressureConvert = deviceUnit != PressureUnit.KPA;

        // 如果不需要转换，直接返回原始列表
        if (!needTempConvert && !needPressureConvert) {
            // When the device already uses Celsius and kPa, the original list itself is returned,
            // not a copy.
            return alarmPointDTOS;
        }

        // 深拷贝并进行单位转换
        List<AlarmPointDTO> adjustedAlarms = new ArrayList<>(alarmPointDTOS.size());
        // Property 0 is treated as temperature and 1 as pressure here. A null threshold or any
        // other property value is copied as is. For example, on a Fahrenheit device with kPa
        // pressure, temperature thresholds go through fahrenheitToCelsius and pressure thresholds
        // are copied unchanged.
        for (AlarmPointDTO original : alarmPointDTOS) {
            // New DTOs are built so the caller's alarm points keep their device-unit thresholds.
            // Each field listed below is copied; any field not listed keeps the DTO default.
            AlarmPointDTO alarm = new AlarmPointDTO();
            // 复制基本字段
            alarm.setAlarmStatus(original.getAlarmStatus());
            alarm.setAlarmProperty(original.getAlarmProperty());
            alarm.setAlarmType(original.getAlarmType());
            alarm.setAlarmWay(original.getAlarmWay());
            alarm.setAlarmDelay(original.getAlarmDelay());
            alarm.setAlarmLabel(original.getAlarmLabel());
            alarm.setAlarmFlag(original.getAlarmFlag());

            // 标准化阈值
            if (original.getAlarmProperty() == 0 &&
                    original.getAlarmThreshold() != null &&
                    needTempConvert) {
                // 温度警报点，且设备使用华氏度
                alarm.setAlarmThreshold(
                        DataInfoUtils.fahrenheitToCelsius(original.getAlarmThreshold()));
            } else if (original.getAlarmProperty() == 1 &&
                    original.getAlarmThreshold() != null &&
                    needPressureConvert) {
                // 压力警报点，且设备使用非kPa单位
                alarm.setAlarmThreshold(
                        deviceUnit.convertTo(original.getAlarmThreshold(),
                                PressureUnit.KPA));
            } else {
                // 无需转换，直接复制
                alarm.setAlarmThreshold(original.getAlarmThreshold());
            }

            adjustedAlarms.add(alarm);
        }

        return adjustedAlarms;
    }

    /**
     * 检查一个值是否为特殊值。
     *
     * <p>特殊值通常表示无效数据，且会被过滤掉。</p>
     *
     * @param value 需要检查的值
     * @return 如果是特殊值，则返回true；否则返回false
     */
    private boolean isSpecialValue(BigDecimal value) {
        // A null reading is never a marker. compareTo ignores scale, so 2222.20 matches 2222.2
        // where equals would not. containsSpecialValue checks the same six values on the
        // statistics path.
        if (value == null) return false;
        return value.compareTo(BigDecimal.valueOf(2222.2)) == 0 ||
                value.compareTo(BigDecimal.valueOf(4031.96)) == 0 ||
                value.compareTo(BigDecimal.valueOf(4031.9)) == 0 ||
                value.compareTo(BigDecimal.valueOf(1111.1)) == 0 ||
                value.compareTo(BigDecimal.valueOf(2031.9)) == 0 ||
                value.compareTo(BigDecimal.valueOf(2031.96)) == 0;
    }

    /**
     * 更新 alarmPointViewModel 状态。
     *
     * <p>根据限值记录的状态，更新警报状态和相关计算。</p>
     *
     * @param viewModel        警报信息的视图模型
     * @param limitPointDTO    限值记录信息
     * @param bundle           语言资源包，用于获取当前语言的文本
     * @param intervalSeconds  数据采集间隔时间
     * @param secondInterval   秒级采样间隔模式
     * @param alarm            当前 AlarmPointDTO
     * @param allLimitPoints   所有 LimitPointDTO 列表
     */
    private void updateViewModelStatus(
            AlarmPointViewModel viewModel,
            LimitPointDTO limitPointDTO,
            ResourceBundle bundle,
            int intervalSeconds,
            int secondInterval,
            AlarmPointDTO alarm,
            List<LimitPointDTO> allLimitPoints) {

        // A non-null record means the alarm fired, so the status shows the alarm text. Time comes
        // from the full limit list, which calculateLimit narrows by alarm label; count comes from
        // the same list, checked record by record with isDataAlarm. intervalSeconds receives the
        // collect interval from updateLimitInfo, in minutes or seconds depending on
        // secondInterval.
        if (limitPointDTO != null) {
            viewModel.setAlarmStatus(bundle.getString("alarmInfo.alarmStatus.alarm"));

            // 计算超限时间
            String limitTime = calculateLimit(intervalSeconds, alarm, allLimitPoints, secondInterval);
            // 计算超限次数
            int limitCount = calculateLimitCountContinuous(allLimitPoints, alarm, intervalSeconds);

            viewModel.setLimitTime(limitTime);
            viewModel.setLimitCount(String.valueOf(limitCount));
        } else {
            viewModel.setAlarmStatus(bundle.getString("statisticalInfo.alarmStatus.noAlarm"));
            // The zero duration uses the minute form here even in second-sampling modes, where
            // calculateLimit would add a seconds field.
            viewModel.setLimitTime("00D00H00M");
            viewModel.setLimitCount("0");
        }
    }

    /**
     * 重置所有 AlarmPointViewModel 的状态。
     *
     * <p>当警报信息为空时，调用此方法以清空显示内容。</p>
     *
     * @param bundle 语言资源包，用于获取当前语言的文本
     */
    private void resetAlarmPointViewModels(ResourceBundle bundle) {
        // Blanks status, method, delay, threshold and limit time with empty strings. Limit count,
        // label, type and mode keep their previous texts.
        for (AlarmPointViewModel viewModel : alarmPointViewModels) {
            viewModel.setAlarmStatus("");
            viewModel.setAlarmWay("");
            viewModel.setAlarmDelay("");
            viewModel.setAlarmThreshold("");
            viewModel.setLimitTime("");
        }
    }

    /**
     * 计算超限时间。
     *
     * @param intervalMinute 数据记录间隔时间（秒级采样模式下以秒为单位，否则以分钟为单位）
     * @return 格式化后的超限时间字符串
     */
    private String calculateLimit(int intervalMinute,
                                  AlarmPointDTO alarm,
                                  List<LimitPointDTO> workingData,
                                  int secondInterval) {
        // 过滤出属于当前 AlarmPointDTO 的记录
        List<LimitPointDTO> filteredData = workingData.stream()
                .filter(dp -> dp.getAlarmLabel().equals(alarm.getAlarmLabel()))
                .toList();

        // Records belong to this alarm when their alarm label equals the alarm's label. With no
        // matching records, the zero duration's form follows secondInterval: mode 0 gives
        // 00D00H00M, and any other mode adds a seconds field.
        if (filteredData.isEmpty()) {
            if (secondInterval == 0) {
                return "00D00H00M";
            }
            return "00D00H00M00S";
        }

        // 计算总限值记录数
        int totalPoints = filteredData.size();

        // 秒级采样模式
        if (secondInterval == 1 || secondInterval == 2) {
            // 计算总秒数
            int totalSeconds = (totalPoints - 1) * intervalMinute;

            // 计算天、小时、分和秒
            int totalDays = totalSeconds / (24 * 60 * 60);
            // The duration counts the gaps between records, not the records. For example, 5
            // records 30 s apart give (5-1)*30 = 120 s, which splits into 0 days, 0 hours, 2
            // minutes and 0 seconds, so 00D00H02M00S.
            int totalHours = (totalSeconds % (24 * 60 * 60)) / (60 * 60);
            int totalMinutes = (totalSeconds % (60 * 60)) / 60;
            int seconds = totalSeconds % 60;
            return String.format("%02dD%02dH%02dM%02dS", totalDays,
                    totalHours, totalMinutes, seconds);
        }

        // 计算总分
        int totalMinutes = (totalPoints - 1) * intervalMinute;

        // 计算天、小时和分
        int totalDays = totalMinutes / (24 * 60);
        // Same split in minutes. 4 records 10 minutes apart give 30 minutes, so 00D00H30M. 433
        // records 10 minutes apart give 4320 minutes, exactly 3 days, so 03D00H00M. A single
        // record yields zero.
        int totalHours = (totalMinutes % (24 * 60)) / 60;
        int minutes = totalMinutes % 60;

        // 格式化为 "xxDxxHxxM"
        return String.format("%02dD%02dH%02dM", totalDays, totalHours, minutes);
    }

    /**
     * 计算连续超限次数。
     *
     * @param workingData     工作数据，包括警报和限值信息
     * @param alarm           当前警报
     * @param intervalMinutes 记录时间间隔（秒级采样模式下以秒为单位，否则以分钟为单位）
     * @return 返回当前警报下的连续超限次数
     */
    private int calculateLimitCountContinuous(List<LimitPointDTO> workingData, AlarmPointDTO alarm, int intervalMinutes) {
        // Empty or null input yields 0 without touching the repository.
        if (workingData == null || workingData.isEmpty() || alarm == null) {
            return 0;
        }

        DeviceSetDTO deviceSetDTO =
                DeviceDataRepository.queryDeviceSetInfoOld(historyId);
        // The sampling mode is read again from the stored settings instead of being passed in.
        // Modes 1 and 2 step by seconds below; all others step by minutes.
        int secondInterval = deviceSetDTO.getSecondInterval();

        // 按照时间排序
        workingData.sort(Comparator.comparing(LimitPointDTO::getDataTime));

        // The sort above works in place on the list passed in, so the caller's list is left in
        // time order.
        int limitCount = 0;

        for (int i = 0; i < workingData.size(); i++) {
            LimitPointDTO currentRecord = workingData.get(i);
            boolean isCurrentAlarm = isDataAlarm(currentRecord, alarm);

            // Counts runs of alarming records. The first record starts a run if it alarms, and any
            // later alarming record not exactly one interval after the previous one starts
            // another. For example, with a 10-minute interval and alarming records at 10:00,
            // 10:10, 10:20, 11:00 and 11:10, only 10:00 and 11:00 open runs, so the count is 2.
            if (i == 0) {
                // 如果是第一条数据，并且处于警报状态，就从这里开始计算
                if (isCurrentAlarm) {
                    limitCount++;
                }
            } else {
                // 检查当前数据是否与前一条数据连续
                LimitPointDTO previousRecord = workingData.get(i - 1);
                LocalDateTime expectedNextTime;
                if (secondInterval == 1 || secondInterval == 2) {
                    expectedNextTime = previousRecord.getDataTime().plusSeconds(intervalMinutes); // 秒级采样时间隔以秒计
                } else {
                    expectedNextTime = previousRecord.getDataTime().plusMinutes(intervalMinutes);
                }

                // Continuity is judged against the previous record in the list, whether or not
                // that record alarmed. Only exact time equality counts as continuous, so a
                // one-second offset starts a new run.
                if (isCurrentAlarm && !expectedNextTime.equals(currentRecord.getDataTime())) {
                    // 如果当前数据处于警报状态且时间不连续，则增加计数
                    limitCount++;
                }
            }
        }
        return limitCount;
    }

    /**
     * 检查数据是否触发警报。
     *
     * <p>该方法根据警报类型和阈值判断给定数据是否触发警报。</p>
     *
     * @param record          限值记录信息
     * @param matchingAlarm   对应的警报信息
     * @return 如果触发警报，则返回true；否则返回false
     */
    private boolean isDataAlarm(LimitPointDTO record, AlarmPointDTO matchingAlarm) {
        // Type 0 is a low alarm that fires strictly below the threshold, and type 1 a high alarm
        // that fires strictly above it. A reading equal to the threshold never fires, and neither
        // does any other type value.
        boolean alarm = false;
        Integer alarmType = matchingAlarm.getAlarmType();
        Integer property = matchingAlarm.getAlarmProperty();
        double alarmThreshold = matchingAlarm.getAlarmThreshold().doubleValue();
        BigDecimal temperature = record.getTemperature();
        BigDecimal humidity = record.getHumidity();

        // Temperature alarms test the record's temperature field and all other properties test its
        // humidity field. A null reading in the tested field means no alarm.
        if (AlarmTriggerUtils.isTemperatureProperty(property, protocolType)) {
            if (temperature != null) {
                double temperatureValue = temperature.doubleValue();
                if (alarmType == 0 && temperatureValue < alarmThreshold) {
                    return true;
                } else if (alarmType == 1 && temperatureValue > alarmThreshold) {
                    return true;
                }
            }
        } else if (!AlarmTriggerUtils.isTemperatureProperty(property, protocolType)) {
            if (humidity != null) {
                double humidityValue = humidity.doubleValue();
                if (alarmType == 0 && humidityValue < alarmThreshold) {
                    return true;
                } else if (alarmType == 1 && humidityValue > alarmThreshold) {
                    return true;
                }
            }
        }
        return alarm;
    }

    /**
     * 计算超限次数。
     *
     * <p>该方法统计指定警报和限值记录列表中的超限次数。</p>
     *
     * @return 超限次数
     */
    private int calculateLimitCount() {
        List<LimitPointDTO> limitPointDTOS =
                DeviceDataRepository.getFullLimitPoint(historyId);
        List<AlarmPointDTO> alarmPointDTOS =
                DeviceDataRepository.getAlarmPoints(historyId);
        DeviceDataRepository.queryOldDeviceInfo(historyId);
        DeviceDataRepository.getFullDataPointInfo(historyId);

        if (limitPointDTOS == null || limitPointDTOS.isEmpty()
                || alarmPointDTOS == null || alarmPointDTOS.isEmpty()) {
            return 0;
        }
        int limitCount = 0;
        boolean inAlarm = false;
        // 遍历所有限值数据，查找是否超过限值(超限)
        for (AlarmPointDTO alarm : alarmPointDTOS) {
            Integer alarmType = alarm.getAlarmType();
            Integer property = alarm.getAlarmProperty();
            double alarmThreshold = alarm.getAlarmThreshold().doubleValue();

            for (LimitPointDTO record : limitPointDTOS) {
                BigDecimal temperature = record.getTemperature();
                BigDecimal humidity = record.getHumidity();

                double temperatureValue =
                        temperature != null ? temperature.doubleValue() : Double.NaN;
                double humidityValue =
                        humidity != null ? humidity.doubleValue() : Double.NaN;
                boolean dataAlarm = false;

                if (property == 0) {
                    // 温度类警报
                    if (temperature == null) continue;

                    if (alarmType == 0 && temperatureValue < alarmThreshold) {
                        // 温度类：低温报警
                        dataAlarm = true;
                    } else if (alarmType == 1 && temperatureValue > alarmThreshold) {
                        // 温度类：高温报警
                        dataAlarm = true;
                    }
                } else {
                    // 湿度类警报
                    if (humidity == null) continue;

                    if (alarmType == 0 && humidityValue < alarmThreshold) {
                        // 湿度类：低湿报警
                        dataAlarm = true;
                    } else if (alarmType == 1 && humidityValue > alarmThreshold) {
                        // 湿度类：高湿报警
                        dataAlarm = true;
                    }
                }
                if (dataAlarm) {
                    if (!inAlarm) {
                        limitCount++;
                        inAlarm = true;
                    }
                } else {
                    inAlarm = false;
                }
            }
        }
        return limitCount;
    }

    /**
     * 更新第一次触发警报的时间。
     *
     * <p>该方法查找并格式化第一次触发警报的时间，并更新显示。</p>
     */
    public void updateFirstAlarmTime() {
        // Without device info the label is left unchanged.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        List<LimitPointDTO> alarmPointDTOS = DeviceDataRepository.getFullLimitPoint(historyId);
        DeviceDataRepository.getAlarmPoints(historyId);
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(historyId);

        if (deviceInfoDTO == null) {
            return; // 如果没有设备信息，直接返回
        }

        if (alarmPointDTOS == null || alarmPointDTOS.isEmpty()) {
            // No limit points at all shows the trigger-info text instead of a time.
            firstAlarmTime.setText(bundle.getString("alarmInfo.triggerInfo"));
            return;
        }

        // 获取第一个 LimitPointDTO
        LimitPointDTO firstAlarm = alarmPointDTOS.get(0);

        // 如果没有触发过警报，则显示默认消息
        if (firstAlarm == null) {
            firstAlarmTime.setText(bundle.getString("alarmInfo.triggerInfo")); // 未触发警报的情况
            return;
        }

        // 格式化日期
        DateFormatManager dateFormatManager = DateFormatManager.getInstance();
        // The pattern comes from DateFormatManager here, while the statistics times use the
        // device's own data format code, so the two can show different date layouts.
        String pattern = dateFormatManager.getFormatString();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);

        // 获取第一个警报的时间戳并格式化
        if (firstAlarm != null) {
            // 获取时区信息
            String timeZone = deviceInfoDTO != null ?
                    deviceInfoDTO.getTimeZone() : null;
            // 转换时区
            LocalDateTime history = DataInfoUtils.convertToDisplayTime(firstAlarm.getDataTime(),
                    timeZone);
            // The first element of the repository list is taken as the first alarm, so this relies
            // on the list being in time order. Its time is passed with the device time zone
            // through convertToDisplayTime, and a null result falls back to the trigger-info text.
            firstAlarmTime.setText(
                    history != null ? history.format(formatter) : bundle.getString("alarmInfo.triggerInfo")
            );
        } else {
            firstAlarmTime.setText(bundle.getString("alarmInfo.triggerInfo")); // 如果记录时间为空
        }
    }

    /**
     * 根据停止模式获取消息。
     *
     * <p>根据传入的停止模式返回相应的描述信息。</p>
     *
     * @param stopMode 停止模式
     * @return 停止模式的描述信息
     */
    private static String getStopModeMessage(Integer stopMode) {
        // Codes 1, 2 and 4 map to the button, software and USB stop texts. Any other code shows
        // --; for example, 3 yields --.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        String STOP_MODE_MESSAGE;
        switch (stopMode) {
            case 1 -> STOP_MODE_MESSAGE = bundle.getString(
                    "config.basic.stopMode.content.button");
            case 2 -> STOP_MODE_MESSAGE = bundle.getString(
                    "config.basic.stopMode.content.software");
            case 4 -> STOP_MODE_MESSAGE = bundle.getString(
                    "config.basic.stopMode.content.usb");
            default -> {
                STOP_MODE_MESSAGE = "--";
            }
        }
        return STOP_MODE_MESSAGE;
    }

    /**
     * 计算并更新统计信息的最大值和最小值。
     */
    private void calculateAndUpdateStats() {
        // Marker-valued points are removed before the statistics are computed, so they cannot
        // become a maximum, a minimum or part of an average.
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(historyId);
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfo(historyId);
        List<DataPointDTO> dataPoints = DeviceDataRepository.getFullDataPointInfo(historyId)
                .stream()
                .filter(dp -> !containsSpecialValue(dp))
                .collect(Collectors.toList());

        // getPlaceholder supplies the display mode tested below: 1 is temperature only, 4 pressure
        // only and 5 both. Any other value leaves every statistic label as it was.
        int mode = deviceSetDTO.getPlaceholder();

        // 调用工具类计算统计信息（返回摄氏度值）
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculatePressureStats(dataPoints, mode);

        // 根据设备设置的日期格式确定 DateTimeFormatter
        int dateFormat = deviceInfoDTO.getDataFormat();
        // Data format 0 gives month/day/year, 1 gives day/month/year and anything else
        // year/month/day, each with 24-hour time to the second.
        DateTimeFormatter timeFormatter;
        if (dateFormat == 0) {
            timeFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");
        } else if (dateFormat == 1) {
            timeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
        } else {
            timeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        }

        // 获取时区信息
        String timeZone = deviceInfoDTO != null ?
                deviceInfoDTO.getTimeZone() : null;

        // 转换时区
        LocalDateTime tempMaxTimeLDT = stats.getMaxTempTime();
        LocalDateTime tempMinTimeLDT = stats.getMinTempTime();
        LocalDateTime humMaxTimeLDT = stats.getMaxHumidityTime();
        LocalDateTime humMinTimeLDT = stats.getMinHumidityTime();

        // Each extreme's timestamp goes through convertToDisplayTime with the device time zone
        // only when it exists; a missing time ends up shown as --.
        if (tempMaxTimeLDT != null)
            tempMaxTimeLDT = DataInfoUtils.convertToDisplayTime(
                    tempMaxTimeLDT, timeZone);

        if (tempMinTimeLDT != null)
            tempMinTimeLDT = DataInfoUtils.convertToDisplayTime(
                    tempMinTimeLDT, timeZone);

        if (humMaxTimeLDT != null)
            humMaxTimeLDT = DataInfoUtils.convertToDisplayTime(
                    humMaxTimeLDT, timeZone);

        if (humMinTimeLDT != null)
            humMinTimeLDT = DataInfoUtils.convertToDisplayTime(
                    humMinTimeLDT, timeZone);

        // 使用转换后的时间格式化为字符串
        String formattedTempMaxTime = tempMaxTimeLDT != null ?
                tempMaxTimeLDT.format(timeFormatter) : "--";

        String formattedTempMinTime = tempMinTimeLDT != null ?
                tempMinTimeLDT.format(timeFormatter) : "--";

        String formattedHumMaxTime = humMaxTimeLDT != null ?
                humMaxTimeLDT.format(timeFormatter) : "--";

        String formattedHumMinTime = humMinTimeLDT != null ?
                humMinTimeLDT.format(timeFormatter) : "--";

        // RoundingMode.DOWN truncates toward zero instead of rounding: 23.49 shows as 23.4 and
        // -3.27 as -3.2. The same format is used for temperature, MKT and pressure.
        DecimalFormat df = new DecimalFormat("0.0");
        df.setRoundingMode(RoundingMode.DOWN);

        if (stats != null) {
            // 获取当前有效的压力和温度单位
            PressureUnit currentUnit =
                    PressureUnit.fromSymbol(
                            SettingsManager
                                    .getInstance()
                                    .getEffectivePressureUnit()
                    );
            // If fromSymbol returns null for the settings symbol, kPa is used. The suffix shown is
            // the enum's own symbol, not the settings string.
            if (currentUnit == null) currentUnit = PressureUnit.KPA;
            String pressureUnit = currentUnit.getSymbol();

            String currentTempUnitStr =
                    SettingsManager
                            .getInstance()
                            .getEffectiveTempUnit();
            // Any temperature setting other than exactly °F is shown in Celsius, and the values
            // then stay as the Celsius stats.
            boolean isFahrenheit = "°F".equals(currentTempUnitStr);
            String tempUnit = isFahrenheit ? "°F" : "°C";

            // 获取统计数据
            BigDecimal maxTemp = stats.getMaxTemperature();
            BigDecimal minTemp = stats.getMinTemperature();
            BigDecimal avgTemp = stats.getAvgTemperature();

            // MKT 需要单独处理
            double mktCelsius = stats.getMkt();

            // 温度转换 (仅当 isFahrenheit 为 true)
            if (isFahrenheit) {
                if (maxTemp != null)
                    maxTemp = DataInfoUtils.celsiusToFahrenheit(maxTemp);
                if (minTemp != null)
                    minTemp = DataInfoUtils.celsiusToFahrenheit(minTemp);
                if (avgTemp != null)
                    avgTemp = DataInfoUtils.celsiusToFahrenheit(avgTemp);
                // MKT 转换 (确保 mktCelsius 不是 NaN 或 0)
                if (!Double.isNaN(mktCelsius) && mktCelsius != 0.0) {
                    // An MKT of NaN or exactly 0.0 is not converted and is shown as -- later, so a
                    // real MKT of 0 °C also appears as --.
                    mktCelsius = DataInfoUtils.celsiusToFahrenheit
                            (BigDecimal.valueOf(mktCelsius)).doubleValue();
                }
            }

            // 获取湿度/压力统计数据
            BigDecimal maxHum = stats.getMaxHumidity();
            // Each pressure statistic is converted from kPa by the display unit only when present;
            // a missing one is shown as --.
            BigDecimal minHum = stats.getMinHumidity();
            BigDecimal avgHum = stats.getAvgHumidity();

            // 将压力数据从 kPa 转换为目标单位
            if (maxHum != null)
                maxHum = currentUnit.convertFromKpa(maxHum);
            if (minHum != null)
                minHum = currentUnit.convertFromKpa(minHum);
            if (avgHum != null)
                avgHum = currentUnit.convertFromKpa(avgHum);

            // 根据显示模式判断更新内容 (1表示温度, 4表示压力, 5表示两者都显示)
            if (mode == 1) {
                // 仅显示温度
                maxT.setText(maxTemp != null ?
                        df.format(maxTemp) + tempUnit : "--");

                minT.setText(minTemp != null ?
                        df.format(minTemp) + tempUnit : "--");

                avgT.setText(avgTemp != null ?
                        df.format(avgTemp) + tempUnit : "--");

                mkt.setText(!Double.isNaN(mktCelsius) && mktCelsius != 0.0 ?
                        df.format(mktCelsius) + tempUnit : "--");

                // The time labels show the formatted text only when the stats carry a time. In
                // this temperature-only branch the pressure values are reset, but humMaxTime and
                // humMinTime keep their previous text.
                tempMaxTime.setText(
                        stats.getMaxTempTime() != null ?
                        formattedTempMaxTime : "--");

                tempMinTime.setText(
                        stats.getMinTempTime() != null ?
                        formattedTempMinTime : "--");

                // 重置湿度和压力相关内容
                maxH.setText("--");
                minH.setText("--");
                avgH.setText("--");
            } else if (mode == 4) {
                // 仅显示压力
                maxH.setText(maxHum != null ? df.format(maxHum) + pressureUnit : "--");
                minH.setText(minHum != null ? df.format(minHum) + pressureUnit : "--");
                avgH.setText(avgHum != null ? df.format(avgHum) + pressureUnit : "--");

                humMaxTime.setText(
                        stats.getMaxHumidityTime() != null ?
                        formattedHumMaxTime : "--"
                );

                humMinTime.setText(
                        stats.getMinHumidityTime() != null ?
                        formattedHumMinTime : "--"
                );

                // 重置温度相关内容
                maxT.setText("--");
                minT.setText("--");
                avgT.setText("--");
                mkt.setText("--");
            } else if (mode == 5) {
                // 同时显示温度和压力
                maxT.setText(maxTemp != null ? df.format(maxTemp) + tempUnit : "--");
                minT.setText(minTemp != null ? df.format(minTemp) + tempUnit : "--");
                avgT.setText(avgTemp != null ? df.format(avgTemp) + tempUnit : "--");
                mkt.setText(!Double.isNaN(mktCelsius) &&
                        mktCelsius != 0.0 ?
                        df.format(mktCelsius) + tempUnit : "--");

                // Mode 5 writes the formatted times directly; they are already -- when a time is
                // missing, so no extra null test is needed.
                tempMaxTime.setText(formattedTempMaxTime);
                tempMinTime.setText(formattedTempMinTime);

                maxH.setText(maxHum != null ? df.format(maxHum) + pressureUnit : "--");
                minH.setText(minHum != null ? df.format(minHum) + pressureUnit : "--");
                avgH.setText(avgHum != null ? df.format(avgHum) + pressureUnit : "--");

                humMaxTime.setText(formattedHumMaxTime);
                humMinTime.setText(formattedHumMinTime);
            }
        } else {
            // 没有统计数据，重置所有显示为 "--"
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
     * 检查给定的数据点是否包含特殊值。
     *
     * @param dp 需要检查的数据点
     * @return 如果包含特殊值，则返回true；否则返回false
     */
    private boolean containsSpecialValue(DataPointDTO dp) {
        BigDecimal temp = dp.getTemperature();
        BigDecimal hum = dp.getHumidity();
        // The same six markers as isSpecialValue, built from strings; compareTo makes 1111.10
        // match 1111.1. A point is excluded when either reading matches any of them.
        BigDecimal pauseValue = new BigDecimal("2222.2");
        BigDecimal pauseValueF = new BigDecimal("4031.96");
        BigDecimal pauseValueF1 = new BigDecimal("4031.9");

        BigDecimal errorValue = new BigDecimal("1111.1");
        BigDecimal errorValueF1 = new BigDecimal("2031.9");
        BigDecimal errorValueF = new BigDecimal("2031.96");

        boolean specialTemp =
                temp != null && (
                        temp.compareTo(pauseValue) == 0 ||
                                temp.compareTo(pauseValueF) == 0 ||
                                temp.compareTo(pauseValueF1) == 0 ||
                                temp.compareTo(errorValue) == 0 ||
                                temp.compareTo(errorValueF1) == 0 ||
                                temp.compareTo(errorValueF) == 0);
        boolean specialHum =
                hum != null && (
                        hum.compareTo(pauseValue) == 0 ||
                                hum.compareTo(pauseValueF) == 0 ||
                                hum.compareTo(pauseValueF1) == 0 ||
                                hum.compareTo(errorValue) == 0 ||
                                hum.compareTo(errorValueF1) == 0 ||
                                hum.compareTo(errorValueF) == 0);
        return specialTemp || specialHum;
    }

    /**
     * 计算并更新记录时间、首条记录时间和末条记录时间。
     */
    private void calculateAndUpdateTimes() {
        // Uses the unfiltered data points, so marker-valued samples still count for the recording
        // span and for the first and last times.
        List<DataPointDTO> dataPoints =
                DeviceDataRepository.getFullDataPointInfo(historyId);
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(historyId);
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfo(historyId);
        // An empty or missing list leaves recordTime, fristPoint and lastPoint showing their
        // previous text.
        if (dataPoints == null || dataPoints.isEmpty()) {
            return;
        }

        int sampleMode = deviceSetDTO.getSecondInterval();
        // Modes 1 and 2 mean second-based sampling, as in updateLimitInfo. The layout of the
        // duration text is left to DeviceInfoUtils.
        boolean isSecondMode = (sampleMode == 1 || sampleMode == 2);
        String formattedDuration =
                DeviceInfoUtils.calculateFormattedDuration(dataPoints, isSecondMode);
        recordTime.setText(formattedDuration);

        // 根据设备设置的日期格式确定 DateTimeFormatter
        int dateFormat = deviceInfoDTO.getDataFormat();
        DateTimeFormatter timeFormatter;
        if (dateFormat == 0) {
            timeFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");
        } else if (dateFormat == 1) {
            timeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
        } else {
            timeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        }

        // 获取时区信息
        String timeZone = deviceInfoDTO != null ?
                deviceInfoDTO.getTimeZone() : null;

        // The list's first and last entries are taken as the first and last samples, so this
        // depends on the repository returning points in time order. A null converted time leaves
        // the label empty.
        LocalDateTime firstCollect =
                DataInfoUtils.convertToDisplayTime(
                        dataPoints.get(0).getDataTime(),
                        timeZone);
        String firstCollectText = firstCollect != null ?
                firstCollect.format(timeFormatter) : "";
        fristPoint.setText(firstCollectText);

        LocalDateTime lastCollect =
                DataInfoUtils.convertToDisplayTime(
                        dataPoints.get(dataPoints.size() - 1).getDataTime(),
                        timeZone);
        String lastCollectText = lastCollect != null ? lastCollect.format(timeFormatter) : "";
        lastPoint.setText(lastCollectText);
    }

    /**
     * 设置当前的历史记录 ID，并更新侧边栏内容。
     *
     * @param id 要设置的历史记录 ID
     */
    public void setHistoryId(int id) {
        // historyId is static, so every instance and every later update (settings listener,
        // language change, updateAlarmInfo) works on this record from now on. Alarm rows are not
        // rebuilt here; that happens in updateSideContent and on language or settings changes.
        historyId = id;
        updateSideContentHistory();
    }

    /**
     * 更新侧边栏内容，并将历史图形视图显示到主窗口中心区域。
     */
    public void updateSideContent() {
        // The refresh runs on the controller registered in FxmlContext, which may be a different
        // instance from this one. The static view models are shared, but the labels set with
        // setText belong to that registered instance.
        BorderPane windowsView =
                FxmlContext.getWindowsView();
        BorderPane contentView =
                FxmlContext.getPressureHistoryMainContentView();
        StackPane graphView =
                FxmlContext.getPressureHistoryGraphView();
        FxmlContext.getPressureHistorySideContentView();
        PressureHistorySideContentController controller =
                FxmlContext.getPressureHistorySideContentController();

        // Statistics first, then the alarm rows, both for the same static historyId. The views are
        // placed only after both steps finish.
        controller.updateSideContentHistory();
        controller.updateAlarmInfo();

        // 将内容的图形界面加载到中心区域
        windowsView.setCenter(contentView);
        // The content view goes into the window's center before the graph goes into the content
        // view's center; all three views come from FxmlContext above.
        contentView.setCenter(graphView);
    }
}
