/*
 * Drives a side panel that shows statistics for a logger's recorded data and a table of up to six
 * alarm points. Callers push device settings, device info, data points and alarm points in through
 * the public update methods. The controller drops readings equal to fixed listed values, computes
 * statistics and over-limit results, and writes text either directly to labels or into view models
 * bound to them. The last inputs are kept in fields, so the language, date-format and settings
 * listeners registered in initialize can redraw the panel without new data. Most labels also get
 * an ellipsis and a tooltip that depends on the label's width once layout has run.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataInfoDTO;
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
import java.util.function.BiFunction;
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
 * FXML controller for the side panel, also registered as a LanguageUtils listener. Its methods
 * change JavaFX nodes, so calls belong on the JavaFX application thread. Six alarm rows are fixed
 * in the layout: row n (alarmType n, data n, alarmGroup n and so on) shows the alarm point at list
 * index n-1.
 */
@Slf4j
public class SideContentController implements Initializable, LanguageUtils.LanguageListener {
    // 多语言标签字段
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
     * Value labels. capacityMax, dataCount and stopMode are bound in initBind and must be changed
     * through their view models; the others are set with setText.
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

    // 使用标签替代表格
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
     * Row fields come in sets numbered 1 to 6; the field numbered n is bound to the view model at
     * index n-1 in initBindAlarmInfo.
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
     * One container per alarm row; updateAlarmInfo shows or hides a whole row through these.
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

    // 添加成员变量用于存储alarmGroups
    private List<HBox> alarmGroups;

    // 添加成员变量存储AlarmPointViewModel
    private List<AlarmPointViewModel> alarmPointViewModels = new ArrayList<>();

    /**
     * Backs the capacity label through the binding made in initBind, so capacity text has to be
     * written here rather than on the label.
     */
    private DeviceSetViewModel deviceSetViewModel = new DeviceSetViewModel();
    /**
     * Backs the record-count and stop-mode labels. Those labels are bound, so calling setText on
     * them throws; updateSideContent, onLanguageChange and clearSideContentData write here
     * instead.
     */
    private DeviceInfoViewModel deviceInfoViewModel = new DeviceInfoViewModel();

    /**
     * Read from ConfigContext when the controller is constructed. The methods below reread
     * ConfigContext or use parameters and locals with the same name.
     */
    DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();

    /**
     * Called by the FXML loader after injection. Bindings are made first, so the view models drive
     * the labels from the start. alarmGroups is built afterwards from the injected boxes in row
     * order, so list index i shows or hides row i+1. Language, date-format and settings listeners
     * are then registered, and the titles are filled once from the current bundle.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 初始化绑定
        initBind(deviceSetViewModel, deviceInfoViewModel);
        initBindAlarmInfo();

        alarmGroups = Arrays.asList(alarmGroup1, alarmGroup2, alarmGroup3, alarmGroup4, alarmGroup5, alarmGroup6);

        LanguageUtils.addLanguageListener(this);

        // 添加日期格式变更监听器
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);

        // 添加监听器，当设置变化时重新计算统计信息
        SettingsManager.getInstance().addListener(() -> {
            // A recalculation needs saved inputs. currentStats is set only after a stats run
            // succeeds, so a settings change that comes before any data has arrived does nothing.
            if (currentStats != null && currentDeviceInfo != null) {
                // Reuses the saved points, so a change such as the effective temperature unit read
                // in calculateAndUpdateStats reformats the values without the caller sending the
                // data again.
                calculateAndUpdateStats(currentDataPoints, currentDeviceInfo);
            }
        });

        // Fills the titles once from the current bundle; later language changes come in through
        // onLanguageChange.
        updateLabels(LanguageUtils.getResourceBundle());

        // 在Platform.runLater中初始化tooltip，确保在UI创建后判断文本是否需要显示tooltip
        Platform.runLater(() -> {
            // Deferred until after layout, because getWidth returns 0 before then and any
            // non-empty text would count as truncated until the width listener ran.
            setupTooltipAutoUpdate();
        });
    }

    /**
     * 设置所有 Label 标签的自动更新 Tooltip
     * 根据文本实际宽度自动判断是否需要显示 tooltip
     */
    private void setupTooltipAutoUpdate() {
        // 收集所有需要设置 tooltip 的 Label
        Label[] allLabels = {
                // 统计信息标题
                statisticalInfoTitle, capacityMaxTitle, dataCountTitle, recordTimeTitle, stopModeTitle,
                tempMaxTitle, tempMinTitle, mktTitle, tempAvgTitle,
                humMaxTitle, humMinTitle, humAvgTitle,
                fristPointTitle, lastPointTitle, firstAlarmTimeTitle,
                // 报警信息标题
                alarmTitle, alarmTypeTitle, alarmModeTitle, alarmMethodTitle,
                alarmThresholdTitle, delayTitle, limitCountTitle, limitTimeTitle, alarmStatusTitle,
                // 报警信息值
                alarmType1, alarmType2, alarmType3, alarmType4, alarmType5, alarmType6,
                alarmMode1, alarmMode2, alarmMode3, alarmMode4, alarmMode5, alarmMode6,
                alarmMethod1, alarmMethod2, alarmMethod3, alarmMethod4, alarmMethod5, alarmMethod6,
                delay1, delay2, delay3, delay4, delay5, delay6,
                data1, data2, data3, data4, data5, data6,
                limitTime1, limitTime2, limitTime3, limitTime4, limitTime5, limitTime6,
                limitCount1, limitCount2, limitCount3, limitCount4, limitCount5, limitCount6,
                alarmStatus1, alarmStatus2, alarmStatus3, alarmStatus4, alarmStatus5, alarmStatus6,
                // 统计信息值
                capacityMax, dataCount, recordTime, stopMode, maxT, maxH, minT, minH, mkt, avgT, avgH,
                tempMaxTime, tempMinTime, humMaxTime, humMinTime, fristPoint, lastPoint, firstAlarmTime
        };

        // 为每个 Label 设置自动 tooltip 功能
        for (Label label : allLabels) {
            // Each listed label gets its own text and width listeners. These are never removed, so
            // this setup should run only once per controller.
            setupLabelTooltip(label);
        }
    }

    /**
     * 为单个 Label 设置自动 tooltip 功能
     * 通过监听文本属性的变化，仅在文本宽度大于 Label 宽度时显示完整文本的 tooltip
     * @param label 需要设置 tooltip 的 Label 组件
     */
    private void setupLabelTooltip(Label label) {
        // 文本过长时以省略号截断，且不换行
        label.setTextOverrun(OverrunStyle.ELLIPSIS);
        // Wrapping is turned off so that overflow shows as an ellipsis on one line, which is the
        // case updateLabelTooltip detects by width.
        label.setWrapText(false);

        // 监听文本属性变化，动态更新 tooltip
        label.textProperty().addListener((obs, oldText, newText) -> {
            // Bound labels fire this listener as well, so view-model updates refresh the tooltip
            // without extra calls.
            updateLabelTooltip(label);
        });

        // 监听宽度属性变化，当 Label 宽度变化时也需要重新判断（如布局调整）
        label.widthProperty().addListener((obs, oldWidth, newWidth) -> {
            // Layout or a window resize can switch truncation on or off while the text stays the
            // same.
            updateLabelTooltip(label);
        });

        // 初始设置
        updateLabelTooltip(label);
    }

    /**
     * 根据文本宽度动态判断并设置 Label 的 tooltip
     * @param label 需要更新 tooltip 的 Label 组件
     */
    private void updateLabelTooltip(Label label) {
        // Compares the unclipped width of the text, in the label's font, with the label's whole
        // current width, padding included. For example, text measuring 140 px in a 120 px label
        // gets a tooltip; when the label grows to 160 px, the width listener runs this again and
        // the tooltip is removed.
        String text = label.getText();

        // 使用 Text 节点来测量文本的实际渲染宽度
        // Text 节点会自动应用字体，并计算完整文本的宽度
        Text textNode = new Text(text);
        // The Text node is never added to the scene. It only measures the string in the same font
        // the label uses.
        textNode.setFont(label.getFont());

        // 获取文本在指定字体下的实际宽度（不受 Label 宽度限制）
        double textWidth = textNode.getLayoutBounds().getWidth();

        // 获取 Label 的可用宽度
        double labelWidth = label.getWidth();

        // 如果文本宽度超过 Label 宽度，则显示 tooltip
        if (textWidth > labelWidth) {
            // 检查是否已经有相同的 tooltip，避免重复创建
            Tooltip currentTooltip = label.getTooltip();
            // An existing tooltip with the same text is kept, so repeated width events do not
            // create a new Tooltip each time.
            if (currentTooltip == null || !currentTooltip.getText().equals(text)) {
                Tooltip tooltip = new Tooltip(text);
                // 设置 tooltip 的显示延迟
                tooltip.setShowDelay(Duration.millis(200));
                // The 200 ms show delay applies only to tooltips created here.
                label.setTooltip(tooltip);
            }
        } else {
            // 文本未被截断，移除 tooltip
            label.setTooltip(null);
        }
    }

    /**
     * Formatter built from the DateFormatManager pattern. It is null until the first date-format
     * change or the first stats run; calculateAndUpdateStats fills it lazily so that its time
     * lambda can use it.
     */
    private DateTimeFormatter currentFormatter;  // 添加这个成员变量

    // 更新日期格式显示
    private void updateDateFormatDisplay() {
        // 更新格式化器
        currentFormatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());

        // 重新格式化所有时间，传入时区参数
        updateFirstAlarmTime(currentLimitPointList);

        // 从 currentDeviceInfo 获取时区信息
        String timeZone = currentDeviceInfo != null ? currentDeviceInfo.getTimeZone() : null;

        // 更新第一个点和最后一个点时间
        if (currentDataPoints != null && !currentDataPoints.isEmpty()) {
            // This runs after the first-alarm label has been redrawn from the saved limit list.
            // Only the saved points are reformatted; index 0 and the last index are shown as the
            // first and last point, so the list must be in time order.
            LocalDateTime firstTime = currentDataPoints.get(0).getDataTime();
            LocalDateTime lastTime = currentDataPoints.get(currentDataPoints.size() - 1).getDataTime();
            // 转换时区后再格式化
            LocalDateTime firstDisplayTime = DataInfoUtils.convertToDisplayTime(firstTime, timeZone);
            LocalDateTime lastDisplayTime = DataInfoUtils.convertToDisplayTime(lastTime, timeZone);
            // A null result from the time-zone conversion shows '--' rather than being passed to
            // format.
            fristPoint.setText(firstDisplayTime != null ? firstDisplayTime.format(currentFormatter) : "--");
            lastPoint.setText(lastDisplayTime != null ? lastDisplayTime.format(currentFormatter) : "--");
        }

        // 更新最大最小值时间
        if (currentStats != null) {
            // 转换时区后再格式化
            LocalDateTime maxTempTime = DataInfoUtils.convertToDisplayTime(currentStats.getMaxTempTime(), timeZone);
            // The extreme times come from the last saved Stats, so their format changes here
            // without the statistics being recomputed. All four time labels are written whatever
            // the device type.
            LocalDateTime minTempTime = DataInfoUtils.convertToDisplayTime(currentStats.getMinTempTime(), timeZone);
            LocalDateTime maxHumTime = DataInfoUtils.convertToDisplayTime(currentStats.getMaxHumidityTime(), timeZone);
            LocalDateTime minHumTime = DataInfoUtils.convertToDisplayTime(currentStats.getMinHumidityTime(), timeZone);

            tempMaxTime.setText(maxTempTime != null ? maxTempTime.format(currentFormatter) : "--");
            tempMinTime.setText(minTempTime != null ? minTempTime.format(currentFormatter) : "--");
            humMaxTime.setText(maxHumTime != null ? maxHumTime.format(currentFormatter) : "--");
            humMinTime.setText(minHumTime != null ? minHumTime.format(currentFormatter) : "--");
        }
    }

    /**
     * Re-renders all text that comes from the bundle. Alarm rows and over-limit results are
     * rebuilt from the lists saved by updateAlarmInfo and updateLimitInfo, using the device info
     * currently in ConfigContext. With no device info there, only the titles change.
     */
    @Override
    public void onLanguageChange() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        updateLabels(bundle);

        DeviceInfoDTO deviceInfoDTO1 = ConfigContext.getDeviceInfoDTO();
        if (deviceInfoDTO1 != null) {
            // 使用保存的alarmPointList重新更新视图
            updateAlarmInfo(currentAlarmPointList, deviceInfoDTO1);
            // updateLimitInfo saves both of these before its null check, so this skips the replay
            // after a call that received null inputs.
            if (currentDataInfo != null && currentAlarmInfo != null) {
                // currentDataPoints is the list saved by the last stats or times call;
                // calculateLimit reads its first element when an alarm point has matching limit
                // data.
                updateLimitInfo(currentDataInfo, currentAlarmInfo, deviceInfoDTO1, currentDataPoints);
            }
            // 更新停止模式
            deviceInfoViewModel.setStopMode(getStopModeMessage(deviceInfoDTO1.getStopMode()));

            // Redraws the first-alarm text so that the no-trigger message switches language too.
            updateFirstAlarmTime(currentLimitPointList);
        }
    }

    /**
     * Fills every title label from the bundle. ResourceBundle.getString throws
     * MissingResourceException when a key is absent, so each key here must exist in every language
     * bundle.
     */
    public void updateLabels(ResourceBundle bundle) {
        // 更新统计信息标题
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

        // 更新报警信息标题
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
     * 初始化绑定
     */
    private void initBind(DeviceSetViewModel deviceSetViewModel, DeviceInfoViewModel deviceInfoViewModel) {
        // 绑定最大内存容量
        capacityMax.textProperty().bind(deviceSetViewModel.pdfCapacityMaxProperty());
        // 绑定当次记录数
        dataCount.textProperty().bind(deviceInfoViewModel.dataCountProperty());
        // 绑定停止模式
        stopMode.textProperty().bind(deviceInfoViewModel.stopModeProperty());

    }

    /**
     * 初始化报警相关绑定
     */
    private void initBindAlarmInfo() {
        // 确保alarmPointViewModels至少有6个元素
        while (alarmPointViewModels.size() < 6) {
            // Pads the list to six so that rows 1 to 6 have a view model to bind to before any
            // alarm data arrives. The instance at index i stays bound to row i+1 for the life of
            // the controller, so later code must update these instances rather than replace them
            // in the list.
            alarmPointViewModels.add(new AlarmPointViewModel());
        }

        // 绑定报警信息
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

        // 绑定alarmLabel
        alarmLabel1.textProperty().bind(alarmPointViewModels.get(0).alarmLabelProperty());
        alarmLabel2.textProperty().bind(alarmPointViewModels.get(1).alarmLabelProperty());
        alarmLabel3.textProperty().bind(alarmPointViewModels.get(2).alarmLabelProperty());
        alarmLabel4.textProperty().bind(alarmPointViewModels.get(3).alarmLabelProperty());
        alarmLabel5.textProperty().bind(alarmPointViewModels.get(4).alarmLabelProperty());
        alarmLabel6.textProperty().bind(alarmPointViewModels.get(5).alarmLabelProperty());

        // 为每个数值标签添加颜色绑定
        bindDataLabelColor(data1, alarmPointViewModels.get(0));
        // The colour listeners react only to later changes of status or type. A row keeps its FXML
        // style until one of those values first changes.
        bindDataLabelColor(data2, alarmPointViewModels.get(1));
        bindDataLabelColor(data3, alarmPointViewModels.get(2));
        bindDataLabelColor(data4, alarmPointViewModels.get(3));
        bindDataLabelColor(data5, alarmPointViewModels.get(4));
        bindDataLabelColor(data6, alarmPointViewModels.get(5));
    }

    /**
     * 绑定数值标签的颜色
     * 当报警触发时，文字显示为报警类型对应的颜色
     * 报警类型可能是中文、英文或俄文，需要同时支持
     */
    private void bindDataLabelColor(Label dataLabel, AlarmPointViewModel viewModel) {
        // 创建一个监听器，当报警状态变化时更新颜色
        ChangeListener<String> colorListener = (obs, oldValue, newValue) -> {
            // Reads both current values from the view model instead of using newValue, so one
            // listener can serve both properties and always sees the status and type together.
            String alarmStatus = viewModel.getAlarmStatus();
            String alarmType = viewModel.getAlarmType();

            // 检查是否触发报警
            boolean isAlarm = isAlarm(alarmStatus);

            // A temperature alarm turns the threshold text bold red and a humidity alarm bold
            // blue; every other case resets it to plain black. The tests compare displayed text,
            // so the alarm, temperature and humidity strings in the resource bundles must match
            // the words checked in isAlarm, isTemperature and isHumidity.
            if (isAlarm) {
                // 根据报警类型设置颜色
                if (isTemperature(alarmType)) {
                    // 温度报警：使用红色
                    dataLabel.setStyle("-fx-text-fill: #FF0000; -fx-font-weight: bold;");
                } else if (isHumidity(alarmType)) {
                    // 湿度报警：使用蓝色
                    dataLabel.setStyle("-fx-text-fill: #0000FF; -fx-font-weight: bold;");
                } else {
                    // 默认使用黑色
                    dataLabel.setStyle("-fx-text-fill: black;");
                }
            } else {
                dataLabel.setStyle("-fx-text-fill: black;");
            }
        };

        // 绑定到alarmStatusProperty和alarmTypeProperty
        viewModel.alarmStatusProperty().addListener(colorListener);
        // The listeners are never removed; the view models live as long as the controller does.
        viewModel.alarmTypeProperty().addListener(colorListener);
    }

    /**
     * 判断是否触发报警（支持中文、英文和俄文）
     */
    private boolean isAlarm(String alarmStatus) {
        // Matches the status text, ignoring case, against the alarm word in Chinese, English and
        // Russian. Null, the empty string, '--' and the no-alarm text all give false.
        if (alarmStatus == null) {
            return false;
        }

        return alarmStatus.equalsIgnoreCase("报警") ||
                alarmStatus.equalsIgnoreCase("Alarm") ||
                "сигнала тревоги".equalsIgnoreCase(alarmStatus);
    }

    /**
     * 判断是否是温度报警类型（支持中文、英文和俄文）
     */
    private boolean isTemperature(String alarmType) {
        if (alarmType == null) {
            return false;
        }

        // The same kind of case-insensitive match on the type text, for the three temperature
        // words; null gives false.
        return alarmType.equalsIgnoreCase("温度") ||
                alarmType.equalsIgnoreCase("Temperature") ||
                "Температура".equalsIgnoreCase(alarmType);
    }

    /**
     * 判断是否是湿度报警类型（支持中文、英文和俄文）
     */
    private boolean isHumidity(String alarmType) {
        if (alarmType == null) {
            return false;
        }

        // Humidity counterpart of isTemperature. A type that matches neither word set gets the
        // black style in bindDataLabelColor.
        return alarmType.equalsIgnoreCase("湿度") ||
                alarmType.equalsIgnoreCase("Humidity") ||
                "Влажность".equalsIgnoreCase(alarmType);
    }

    /**
     * 更新报警信息显示
     */
    public void updateAlarmInfo(List<AlarmPointDTO> alarmPointList, DeviceInfoDTO deviceInfoDTO2) {
        // Rebuilds the fixed columns of the alarm rows (way, type, delay, label, mode and
        // threshold) from the device's alarm points. Status, over-limit time and count are left to
        // updateLimitInfo. With a null list or null device info nothing changes, and the list
        // saved earlier stays in place.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        if (alarmPointList == null || deviceInfoDTO2 == null) {
            return;
        }

        // 确保有足够的ViewModel实例
        while (alarmPointViewModels.size() < alarmPointList.size()) {
            // Pads the view-model list to the alarm-point count. Only the first six instances are
            // bound, and alarmGroups holds six rows, so the alarm-point list can be at most six
            // long for this loop.
            alarmPointViewModels.add(new AlarmPointViewModel());
        }

        // 保存当前显示的alarmPointList，用于语言切换时重新更新
        this.currentAlarmPointList = alarmPointList;
        // 获取协议类型
        ProtocolType protocolType = ConfigContext.getProtocolType();
        // 遍历所有报警点进行设置
        for (int i = 0; i < alarmPointList.size(); i++) {
            // The point at index i drives row i+1. Rows past the end of the list keep whatever
            // visibility they had before.
            AlarmPointDTO alarmPoint = alarmPointList.get(i);
            HBox alarmGroup = alarmGroups.get(i);

            // Status 1 shows the row and fills it. Any other status hides the row and leaves its
            // view-model text as it was.
            if (alarmPoint.getAlarmStatus() == 1) {
                AlarmPointViewModel viewModel = alarmPointViewModels.get(i);
                alarmGroup.setVisible(true);


                // 设置报警方式（单次/累计）
                if (alarmPoint.getAlarmWay() == 1) {
                    // Way 1 is shown as a single alarm; any other value, including 2, is shown as
                    // cumulative.
                    viewModel.setAlarmWay(bundle.getString("alarmInfo.singleAlarm"));
                } else {
                    viewModel.setAlarmWay(bundle.getString("alarmInfo.cumulativeAlarm"));
                }

                // 使用 AlarmTriggerUtils.isTemperatureProperty 方法判断是否为温度报警
                if (AlarmTriggerUtils.isTemperatureProperty(alarmPoint.getAlarmProperty(), protocolType)) {
                    // Whether a property counts as temperature depends on the protocol type, so
                    // the same property number can be read differently under another protocol.
                    // Anything that is not temperature is shown as humidity.
                    viewModel.setAlarmType(bundle.getString("alarmInfo.temperature"));
                } else {
                    viewModel.setAlarmType(bundle.getString("alarmInfo.humidity"));
                }

                // 设置报警延时
                viewModel.setAlarmDelay(SideContentController.formatInterval(alarmPoint.getAlarmDelay()));

                // 设置报警标签
                viewModel.setAlarmLabel(alarmPoint.getAlarmLabel());

                // 设置报警模式（高/低）- 根据alarmLabel的首位字符判断
                String alarmLabel = alarmPoint.getAlarmLabel();
                // The label prefix takes priority over alarmType, and the match is case-sensitive,
                // so 'h1' falls through to the alarmType test. A null alarmType leaves the mode
                // text from the previous update.
                if (alarmLabel != null && alarmLabel.startsWith("H")) {
                    // HA、HB、H1等都以H开头，判断为高
                    viewModel.setAlarmMode(bundle.getString("alarmInfo.alarmMode.high"));
                } else if (alarmLabel != null && alarmLabel.startsWith("L")) {
                    // LA、LB、L1等都以L开头，判断为低
                    viewModel.setAlarmMode(bundle.getString("alarmInfo.alarmMode.low"));
                } else {
                    // 如果alarmLabel为空或不符合规则，根据alarmType判断
                    // alarmType为1时判断为高，其余为低
                    if (alarmPoint.getAlarmType() != null) {
                        boolean isHigh = (alarmPoint.getAlarmType() == 1);
                        viewModel.setAlarmMode(isHigh ?
                                bundle.getString("alarmInfo.alarmMode.high") :
                                bundle.getString("alarmInfo.alarmMode.low"));
                    }
                }

                // 设置报警限值
                // 检查当前报警属性是否为温度相关的（根据alarmProperty值判断）
                if (AlarmTriggerUtils.isTemperatureProperty(alarmPoint.getAlarmProperty(), protocolType)) {
                    // 使用用户当前选择的温度单位，而不是数据本身的单位
                    String currentUserTempUnit = SettingsManager.getInstance().getEffectiveTempUnit(); // 获取用户选择的温度单位 (°C 或 °F)
                    // Device info is reread from ConfigContext instead of taken from the
                    // deviceInfoDTO2 parameter. Without it, the device unit defaults to 0.
                    DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
                    int deviceTempUnit = deviceInfoDTO != null ? deviceInfoDTO.getTemperatureUnit() : 0; // 0:摄氏度 1:华氏度

                    // 将报警阈值从设备保存的单位转换为用户当前选择的单位
                    double convertedThreshold = DataInfoUtils.convertAlarmThreshold(
                            alarmPoint.getAlarmThreshold(), deviceTempUnit, currentUserTempUnit);

                    // 添加单位符号和格式化温度（使用当前单位，不是数据的单位）
                    String tempThreshold = String.format(Locale.US, "%.1f", convertedThreshold) + currentUserTempUnit;
                    // Locale.US keeps a dot as the decimal separator, so a converted 86.0 with the
                    // unit °F shows as '86.0°F'. Humidity thresholds below use
                    // BigDecimal.toString, which keeps the stored scale: 65.50 shows as
                    // '65.50%RH'. Both branches need a non-null threshold.
                    viewModel.setAlarmThreshold(tempThreshold);
                } else {
                    // 湿度使用百分比单位
                    viewModel.setAlarmThreshold(alarmPoint.getAlarmThreshold().toString() + "%RH");
                }
            } else {
                alarmGroup.setVisible(false);
            }
        }
    }

    /**
     * 格式化时间
     *
     * @param minutes 时间间隔
     * @return 格式化后的时间字符串
     */
    public static String formatInterval(int minutes) {
        // 提取小时和分钟
        int hours = minutes / 60;
        // Splits a minute count with integer division: 135 gives 2 hours and 15 minutes, shown as
        // '02H15M'. Hours are not folded into days, so 1500 gives '25H00M'.
        int min = minutes % 60;

        // 格式化为 "XXHXXM"
        return String.format("%02dH%02dM", hours, min);
    }

    // 保存用于语言切换时重新更新的数据
    private DataInfoDTO currentDataInfo;
    /**
     * Set together with currentDataInfo by updateLimitInfo before its null check. onLanguageChange
     * tests both before replaying the call.
     */
    private AlarmInfoDTO currentAlarmInfo;

    // 更新限制信息
    public void updateLimitInfo(DataInfoDTO dataInfo, AlarmInfoDTO alarmInfo, DeviceInfoDTO deviceInfo, List<DataPointDTO> dataPoints) {
        // 保存数据用于语言切换时重新更新
        this.currentDataInfo = dataInfo;
        // Fills the alarm status, over-limit time and count of each alarm row. The inputs are
        // saved first so that onLanguageChange can replay the call. dataPoints is the unfiltered
        // list, and only its first element is used, in calculateLimit.
        this.currentAlarmInfo = alarmInfo;

        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // If any input is missing, the rows are blanked instead of computed.
        if (dataInfo == null || alarmInfo == null || deviceInfo == null) {
            resetAlarmPointViewModels(bundle);
            return;
        }

        // 确保有足够的ViewModel实例
        while (alarmPointViewModels.size() <= 6) {
            // Pads the view-model list to at least seven entries. The loop below reads entry i for
            // each alarm point, and only the first six entries are bound to rows.
            alarmPointViewModels.add(new AlarmPointViewModel());
        }

        // 过滤非法数据点
        List<DataPointDTO> filteredDataPoints = dataInfo.getDataPointList().stream()
                .filter(dataPoint -> !isSpecialValue(dataPoint.getTemperature()) &&
                        !isSpecialValue(dataPoint.getHumidity()))
                .collect(Collectors.toList());

        // 获取alarmPointList并进行温度单位转换
        List<AlarmPointDTO> alarmPointList = alarmInfo.getAlarmPointList();

        // Readings whose temperature or humidity equals one of the values listed in isSpecialValue
        // were dropped above, before any limit test. For a device with temperature unit 1, the
        // alarm list is then replaced by copies whose temperature thresholds are converted.
        ProtocolType protocolType = ConfigContext.getProtocolType();

        // 如果设备保存的是华氏度，需要转换为摄氏度
        List<AlarmPointDTO> dataPointList = normalizeAlarmThresholds(alarmPointList, deviceInfo, protocolType);

        // The device info and device settings in ConfigContext must both be set, or these calls
        // throw. calculateLimit and calculateLimitCountContinuous treat the collect interval as
        // seconds.
        int deviceCollectInterval = ConfigContext.getDeviceInfoDTO().getCollectInterval();
        int secondInterval = ConfigContext.getDeviceSetDTO().getSecondInterval();

        // 获取超限数据
        List<LimitPointDTO> limitDataList = AlarmTriggerUtils.listLimitData(filteredDataPoints, dataPointList, protocolType);

        // Iterates over the list that may have been copied; index i matches both the original list
        // and row i+1.
        for (int i = 0; i < dataPointList.size(); i++) {
            AlarmPointDTO alarmPoint = dataPointList.get(i);
            AlarmPointViewModel viewModel = alarmPointViewModels.get(i);

            // Disabled points show '--' and keep their earlier limit time and count. The continue
            // also skips writing their alarm flag back.
            if (alarmPoint.getAlarmStatus() == 0) {
                viewModel.setAlarmStatus("--");
                continue;
            }

            // 单次报警
            if (alarmPoint.getAlarmWay() == 1) {
                // Single (way 1) and cumulative (way 2) alarms differ only in how
                // AlarmTriggerUtils picks the triggering record; a non-null record marks the row
                // as alarmed. Other way values skip this step and keep their old status, unless
                // the check for this point alone below finds limit data.
                LimitPointDTO overLimitRecord = AlarmTriggerUtils.getSingleOverLimitRecord(deviceCollectInterval, secondInterval, alarmPoint, limitDataList, protocolType);

                // 更新显示
                updateViewModelStatus(viewModel, overLimitRecord, bundle, deviceCollectInterval, alarmPoint, limitDataList, dataPoints);
            }
            // 累计报警
            else if (alarmPoint.getAlarmWay() == 2) {

                LimitPointDTO overLimitRecord =  AlarmTriggerUtils.getCumulativeAlarmData(deviceCollectInterval, secondInterval,alarmPoint, limitDataList, protocolType);

                // 更新显示
                updateViewModelStatus(viewModel, overLimitRecord, bundle, deviceCollectInterval, alarmPoint, limitDataList, dataPoints);
            }
            // 华氏度时 alarmPoint 是副本：报警标记写回原报警点（alarm_flag 随记录保存）
            alarmPointList.get(i).setAlarmFlag(alarmPoint.getAlarmFlag());

            // Limit data is recomputed for this point alone. If any reading crosses this point's
            // threshold, the status becomes alarmed and the time and count are recalculated from
            // this narrower list, replacing what updateViewModelStatus wrote from the shared list.
            // If the list is empty, the earlier result stands.
            List<LimitPointDTO> alarmLimitDataList = AlarmTriggerUtils.listLimitData(filteredDataPoints, Collections.singletonList(alarmPoint), protocolType);

            // 报警数据不为空表示触发报警
            if (!alarmLimitDataList.isEmpty()) {
                viewModel.setAlarmStatus(bundle.getString("alarmInfo.alarmStatus.alarm"));

                // 计算超限时间
                String limitTime = calculateLimit(deviceCollectInterval, alarmPoint, alarmLimitDataList, dataPoints);
                // 计算超限次数（连续数据为一次）
                int limitCount = calculateLimitCountContinuous(alarmLimitDataList, alarmPoint, deviceCollectInterval);

                viewModel.setLimitTime(limitTime);
                viewModel.setLimitCount(String.valueOf(limitCount));

            }

        }
    }

    /**
     * 设备温度单位为华氏度时，将 AlarmPointDTO 的温度阈值归一化为摄氏度。
     * 返回的列表中对象为新的 AlarmPointDTO 实例，但字段尽量与原始字段保持结构一致。
     */
    private List<AlarmPointDTO> normalizeAlarmThresholds(List<AlarmPointDTO> originalList,
                                                         DeviceInfoDTO deviceInfo,
                                                         ProtocolType protocolType) {
        // Copies are made only for temperature unit 1. Otherwise the same list instance is
        // returned, so writes through it in updateLimitInfo reach the original alarm points
        // directly.
        if (deviceInfo == null || deviceInfo.getTemperatureUnit() != 1) {
            return originalList; // 无需转换
        }
        // Copies are built field by field. A field added to AlarmPointDTO must also be copied
        // here, or it is lost for devices with temperature unit 1.
        List<AlarmPointDTO> converted = new ArrayList<>(originalList.size());
        for (AlarmPointDTO src : originalList) {
            AlarmPointDTO copy = new AlarmPointDTO();
            copy.setAlarmStatus(src.getAlarmStatus());
            copy.setAlarmProperty(src.getAlarmProperty());
            copy.setAlarmType(src.getAlarmType());
            copy.setAlarmWay(src.getAlarmWay());
            copy.setAlarmDelay(src.getAlarmDelay());
            copy.setAlarmLabel(src.getAlarmLabel());
            copy.setAlarmFlag(src.getAlarmFlag());

            // Only temperature thresholds are converted; humidity thresholds and null thresholds
            // are copied unchanged.
            if (AlarmTriggerUtils.isTemperatureProperty(src.getAlarmProperty(), protocolType) && src.getAlarmThreshold() != null) {
                // 设备保存的是华氏度，需要转换为摄氏度进行统一比较/显示
                copy.setAlarmThreshold(DataInfoUtils.fahrenheitToCelsius(src.getAlarmThreshold()));
            } else {
                copy.setAlarmThreshold(src.getAlarmThreshold());
            }
            converted.add(copy);
        }
        return converted;
    }

    /**
     * 检查是否为特殊值
     */
    private boolean isSpecialValue(BigDecimal value) {
        // A null value never matches. compareTo ignores scale, so 2222.20 matches 2222.2 here,
        // where equals would not. These six values are the same ones containsSpecialValue checks;
        // the two lists must stay in step so that statistics and alarm checks drop the same
        // readings.
        if (value == null) return false;

        return value.compareTo(BigDecimal.valueOf(2222.2)) == 0 ||
                value.compareTo(BigDecimal.valueOf(4031.96)) == 0 ||
                value.compareTo(BigDecimal.valueOf(4031.9)) == 0 ||
                value.compareTo(BigDecimal.valueOf(1111.1)) == 0 ||
                value.compareTo(BigDecimal.valueOf(2031.9)) == 0 ||
                value.compareTo(BigDecimal.valueOf(2031.96)) == 0;
    }

    // 辅助方法部分
    private void updateViewModelStatus(AlarmPointViewModel viewModel,
                                       LimitPointDTO record,
                                       ResourceBundle bundle,
                                       int deviceCollectInterval,
                                       AlarmPointDTO alarmPoint,
                                       List<LimitPointDTO> limitDataList,
                                       List<DataPointDTO> dataPoints) {
        // A record from AlarmTriggerUtils means the alarm fired. Time and count are then worked
        // out from the full shared limit list: calculateLimit narrows it by label, and
        // calculateLimitCountContinuous sorts it in place.
        if (record != null) {
            viewModel.setAlarmStatus(bundle.getString("alarmInfo.alarmStatus.alarm"));

            // 计算超限时间
            String limitTime = calculateLimit(deviceCollectInterval, alarmPoint, limitDataList, dataPoints);
            // 计算超限次数（连续数据为一次）
            int limitCount = calculateLimitCountContinuous(limitDataList, alarmPoint, deviceCollectInterval);

            viewModel.setLimitTime(limitTime);
            viewModel.setLimitCount(String.valueOf(limitCount));
        } else {
            // With no record, the row shows the no-alarm text with a zero time and a count of 0.
            // This zero time has no seconds field, whatever the interval setting.
            viewModel.setAlarmStatus(bundle.getString("statisticalInfo.alarmStatus.noAlarm"));
            viewModel.setLimitTime("00D00H00M");
            viewModel.setLimitCount("0");
        }
    }

    /**
     * Blanks the status, way, delay, threshold and limit time of every view model in the list,
     * padded ones included. Count, type, mode and label keep their text.
     */
    private void resetAlarmPointViewModels(ResourceBundle bundle) {
        for (AlarmPointViewModel viewModel : alarmPointViewModels) {
            viewModel.setAlarmStatus("");
            viewModel.setAlarmWay("");
            viewModel.setAlarmDelay("");
            viewModel.setAlarmThreshold("");
            viewModel.setLimitTime("");
        }
    }


    /**
     * Only limit points whose alarm label equals this alarm point's label are counted. dataPoints
     * must be non-empty, because its first element is read without a check. The interval is in
     * seconds; a secondInterval of 1 or 2 in the device settings adds the seconds field.
     */
    private String calculateLimit(int deviceCollectInterval, AlarmPointDTO alarmPoint, List<LimitPointDTO> limitDataList, List<DataPointDTO> dataPoints) {
        // List.toList returns an unmodifiable list; here it is only checked for emptiness and
        // counted.
        List<LimitPointDTO> limitData = limitDataList.stream()
                .filter(l -> l.getAlarmLabel() != null && l.getAlarmLabel().equals(alarmPoint.getAlarmLabel()))
                .toList();
        if (limitData.isEmpty()) {
            // With no matching data, the zero text follows the global second-interval flag in
            // ConfigContext. The non-empty path below follows secondInterval from the device
            // settings instead.
            return ConfigContext.isSecondIntervalEnabled() ? "00D00H00M00S" : "00D00H00M";
        }

        // 获取间隔类型
        int intervalType = ConfigContext.getDeviceSetDTO().getSecondInterval();

        // 判断首个数据点是否处于报警状态
        DataPointDTO firstDataPoint = dataPoints.get(0);
        // The first recorded point, unfiltered, is tested against this alarm's threshold. A null
        // reading becomes NaN, which fails both comparisons, so that point counts as not alarmed.
        ProtocolType protocolType = ConfigContext.getProtocolType();
        boolean isTemperature;

        if (AlarmTriggerUtils.isTemperatureProperty(alarmPoint.getAlarmProperty(), protocolType)) { // 温度
            double firstTemp = firstDataPoint.getTemperature() != null ?
                    firstDataPoint.getTemperature().doubleValue() : Double.NaN;
            // getAlarmThreshold and getAlarmType are unboxed here, so both must be non-null for
            // any alarm point that reaches this method.
            double threshold = alarmPoint.getAlarmThreshold().doubleValue();
            // Types 0 and 2 fire below the threshold and type 1 above it, the same rule
            // isDataAlarm applies. The temperature and humidity branches both store their result
            // in isTemperature.
            isTemperature = ((alarmPoint.getAlarmType() == 0 || alarmPoint.getAlarmType() == 2)
                    && firstTemp < threshold)
                    || (alarmPoint.getAlarmType() == 1 && firstTemp > threshold);
        } else { // 湿度
            double firstHumidity = firstDataPoint.getHumidity() != null ?
                    firstDataPoint.getHumidity().doubleValue() : Double.NaN;
            double threshold = alarmPoint.getAlarmThreshold().doubleValue();
            isTemperature = ((alarmPoint.getAlarmType() == 0 || alarmPoint.getAlarmType() == 2)
                    && firstHumidity < threshold)
                    || (alarmPoint.getAlarmType() == 1 && firstHumidity > threshold);
        }

        int totalMinutes;
        // "秒"模式
        if (intervalType == 1 || intervalType == 2) {
            // If the first point is already over the limit, one sample is taken off the count
            // before it is multiplied by the interval. Example: 5 matching points, first point
            // alarmed, interval 300 s gives 4 × 300 = 1200 s, shown as '00D00H20M00S'.
            int size = limitData.size();
            // 如果是第一个数据点是报警状态，则减1
            if (isTemperature) {
                size -= 1;
            }

            // 计算超限时间
            int totalSeconds = size * deviceCollectInterval;

            int days = totalSeconds / (24 * 3600);
            int hours = (totalSeconds % (24 * 3600)) / 3600;
            int minutes = (totalSeconds % 3600) / 60;
            int seconds = totalSeconds % 60;

            return String.format("%02dD%02dH%02dM%02dS", days, hours, minutes, seconds);
        } else {
            int size = limitData.size();
            // 如果是第一个数据点是报警状态，则减1
            if (isTemperature) {
                size -= 1;
            }

            // 计算超限时间（USB_V2 的间隔总以秒计）
            totalMinutes = size * deviceCollectInterval / 60;

            // Integer division drops leftover seconds. 4 points at 90 s give 360 s, which is 6
            // minutes ('00D00H06M'); 3 points at 90 s give 270 s, shown as 4 minutes, so 30 s are
            // lost.
            int days = totalMinutes / (24 * 60);
            int hours = (totalMinutes % (24 * 60)) / 60;
            int minutes = totalMinutes % 60;

            return String.format("%02dD%02dH%02dM", days, hours, minutes);
        }

    }



    // 连续数据判断时间间隔以及报警数据合并为一次
    private int calculateLimitCountContinuous(List<LimitPointDTO> limitPointDTOList, AlarmPointDTO alarmPointDTO, int collectInterval) {
        // Counts separate over-limit events: a run of readings exactly one interval apart counts
        // once. Example with a 300 s interval and alarmed readings at 10:00, 10:05, 10:10 and
        // 10:30: the first reading starts a run, the next two continue it, and 10:30 starts a new
        // one, giving 2.
        if (limitPointDTOList == null || limitPointDTOList.isEmpty() || alarmPointDTO == null) {
            return 0;
        }

        // 按时间升序排序
        limitPointDTOList.sort(Comparator.comparing(LimitPointDTO::getDataTime));

        // The sort above reorders the caller's list in place, so the list must be mutable and
        // every data time non-null.
        int abnormalEntryCount = 0;

        for (int i = 0; i < limitPointDTOList.size(); i++) {
            LimitPointDTO current = limitPointDTOList.get(i);
            // isDataAlarm applies this alarm point's own threshold, so readings in the shared list
            // that crossed only another point's threshold never start a run.
            boolean isAlarm = isDataAlarm(current, alarmPointDTO);

            // 第一个数据点，直接判断是否是报警数据
            if (i == 0) {
                if (isAlarm) {
                    abnormalEntryCount++;
                }
            }
            // 对于后续数据点，检查是否连续
            else if (i > 0) {
                // Continuity is checked against the preceding reading in sorted order, whether or
                // not that reading was itself alarmed. An alarmed reading exactly one interval
                // after a non-alarmed one is therefore not counted as a new event.
                LimitPointDTO previous = limitPointDTOList.get(i - 1);

                // 检查时间间隔是否等于采集间隔
                boolean isContinuous;
                // Continuity needs an exact timestamp match. A sample that arrives even one
                // second early or late breaks the run and starts a new event. USB_V2 intervals are
                // always in seconds.
                isContinuous = previous.getDataTime().plusSeconds(collectInterval).equals(current.getDataTime());

                // 如果当前数据触发报警且与前一条数据不连续（即出现断点），计数器加一
                if (isAlarm && !isContinuous) {
                    abnormalEntryCount++;
                }
            }
        }

        return abnormalEntryCount;
    }


    /**
     * 更新侧栏内容
     *
     * @param deviceSetDTO  Device设置DTO
     * @param deviceInfoDTO 设备信息DTO
     */
    public void updateSideContent(DeviceSetDTO deviceSetDTO, DeviceInfoDTO deviceInfoDTO) {
        // Both DTOs are needed; if either is null, nothing changes.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        if (deviceSetDTO == null) return;

        int stopMode;
        if (deviceInfoDTO != null) {
            stopMode = deviceInfoDTO.getDeviceStatus();
        } else {
            return;
        }
        // The values go into the view models and reach the labels through the bindings.
        deviceInfoViewModel.setDataCount(String.valueOf(deviceInfoDTO.getDataCount()));
        deviceSetViewModel.setPdfCapacityMax(String.valueOf(deviceSetDTO.getPdfCapacityMax()));
        // The stop-mode text comes from the stopMode field first. A device status of 4 then
        // replaces it with the software-stop text, so the status check must stay after this line.
        deviceInfoViewModel.setStopMode(getStopModeMessage(deviceInfoDTO.getStopMode()));
        if (stopMode == 4) {
            deviceInfoViewModel.setStopMode(bundle.getString("config.basic.stopMode.content.software"));
        }
    }

    // 添加成员变量用于保存当前的dataInfo
    private List<DataPointDTO> currentDataPoints;

    // 计算并更新统计信息和时间信息
    public void updateCalculate(DeviceInfoDTO deviceInfoDTO, List<DataPointDTO> dataPoints) {
        // 计算并更新统计信息
        calculateAndUpdateStats(dataPoints, deviceInfoDTO);

        // 调用updateTimes方法来处理时间相关的显示
        calculateAndUpdateTimes(dataPoints, deviceInfoDTO);
    }

    // 添加成员变量来保存当前的 Stats
    private DeviceInfoUtils.Stats currentStats;
    /**
     * Saved together with currentDataPoints by calculateAndUpdateStats and
     * calculateAndUpdateTimes. The date-format listener reads the time zone from it, and the
     * settings listener needs it to recalculate.
     */
    private DeviceInfoDTO currentDeviceInfo;

    // 添加成员变量保存当前的limitPointList用与后期重新更新时使用
    private List<LimitPointDTO> currentLimitPointList = new ArrayList<>();
    // 添加成员变量保存当前的alarmPointList用于语言切换时重新更新
    private List<AlarmPointDTO> currentAlarmPointList = new ArrayList<>();

    // 首次报警时间
    public void updateFirstAlarmTime(List<LimitPointDTO> limitPointList) {
        // The reference is saved before any check, so the date-format and language listeners can
        // replay it even when this call returns early.
        this.currentLimitPointList = limitPointList;  // 保存当前数据引用

        ResourceBundle bundle = LanguageUtils.getResourceBundle(); // 获取当前语言资源包
        // The time zone comes from the history record in the repository, or from the current
        // device while the first read is not saved yet. With neither, the label is left unchanged.
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(DeviceDataRepository.getCurrentHistoryId());
        // getCurrentHistoryId is read at call time, so the zone follows whichever history record
        // is current when the call is made.
        if (deviceInfoDTO == null) {
            deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        }
        if (deviceInfoDTO == null) {
            return ;
        }

        // Element 0 is shown as the first alarm, so the caller's list must already be in time
        // order; this method does not sort it.
        if (limitPointList != null && !limitPointList.isEmpty()) {

            LimitPointDTO firstPoint = limitPointList.get(0);

            if (firstPoint == null) {
                firstAlarmTime.setText(bundle.getString("alarmInfo.triggerInfo"));
                return;
            }
            LocalDateTime utcTime;

            if (firstPoint != null) {
                // 1. 获取存储的时间
                utcTime = firstPoint.getDataTime();

                // 2. 准备时间格式化器
                DateTimeFormatter formatter =
                        DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());

                // 3. 转换时区后再格式化
                LocalDateTime displayTime = DataInfoUtils.convertToDisplayTime(utcTime, deviceInfoDTO.getTimeZone());
                // Builds a new formatter instead of using currentFormatter, so it works before
                // that field is set.
                String timeStr = displayTime != null ? displayTime.format(formatter) : "--";
                firstAlarmTime.setText(timeStr);
            } else {
                firstAlarmTime.setText(bundle.getString("alarmInfo.triggerInfo"));
            }

        } else {
            // A null or empty list shows the bundle's trigger-info text, which is read again on
            // each language change.
            firstAlarmTime.setText(bundle.getString("alarmInfo.triggerInfo"));
        }
    }

    // 使用统一方法处理不同语言
    private String getStopModeMessage(Integer stopMode) {
        // Null gives an empty string, which clearSideContentData uses. Codes 1, 2 and 4 map to
        // bundle texts, and any other code shows '--'.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        String message = "";
        if (stopMode == null) {
            return message;
        }
        switch (stopMode) {
            case 1:
                message = bundle.getString("config.basic.stopMode.content.button");
                break;
            case 2:
                message = bundle.getString("config.basic.stopMode.content.software");
                break;
            case 4:
                message = bundle.getString("config.basic.stopMode.content.usb");
                break;
            default:
                message = "--";
                break;
        }
        return message;
    }


    /**
     * 计算并更新统计信息
     *
     * @param dataPoints    原始数据点列表
     * @param deviceInfoDTO 设备信息，包含设备类型等信息
     */
    private void calculateAndUpdateStats(List<DataPointDTO> dataPoints, DeviceInfoDTO deviceInfoDTO) {
        // 保存当前数据用于设置变化时重新计算
        this.currentDataPoints = dataPoints;
        // The references are saved before filtering and before any early return, so the settings
        // listener recalculates from the raw list. dataPoints and deviceInfoDTO must be non-null
        // here.
        this.currentDeviceInfo = deviceInfoDTO;

        // 过滤掉特殊值
        List<DataPointDTO> filteredDataPoints = dataPoints.stream()
                .filter(point -> !containsSpecialValue(point))
                .collect(Collectors.toList());

        // 从deviceInfoDTO获取设备类型
        int deviceType = deviceInfoDTO.getDeviceProperty();

        // 计算统计信息
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.UsbV2calculateStats(filteredDataPoints, deviceType);
        // A null Stats leaves every statistics label, and currentStats, as the previous run left
        // them.
        if (stats == null) return;

        // 保存当前的 stats
        this.currentStats = stats;

        // 确保 currentFormatter 不为 null
        if (currentFormatter == null) {
            // Created lazily so that the formatTime lambda below has a formatter even if the date
            // format has not changed since startup.
            currentFormatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
        }

        // 处理未启动状态
        if (deviceInfoDTO.getDeviceStatus() == 254) {
            // 未启动状态下的显示
            maxT.setText("--");
            // For device status 254, every value and extreme-time label is set to '--' and the
            // method stops. Capacity, count and record time are not touched.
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
            return;
        }

        // 格式化工具
        DecimalFormat df = new DecimalFormat("0.0");

        // 辅助函数：格式化数字，处理null值
        BiFunction<Number, String, String> formatValue =
                (value, unit) -> {
                    // Used by the humidity branches. Null, NaN and infinite Doubles show '--';
                    // other values get one decimal and the unit, so 55.26 with '%RH' gives
                    // '55.3%RH'. DecimalFormat uses the default locale's decimal separator.
                    if (value == null ||
                            (value instanceof Double && (Double.isNaN((Double) value) || Double.isInfinite((Double) value)))) {
                        return "--";
                    }
                    return df.format(value) + unit;
                };

        // 辅助函数：格式化时间，处理null值
        BiFunction<LocalDateTime, String, String> formatTime =
                (value, timeZone) -> {
                    // Converts the stored time to the device's zone before formatting. It reads
                    // currentFormatter each time it is applied, not when the lambda is created.
                    if (value == null) {
                        return "--";
                    }
                    // 转换时区后再格式化
                    LocalDateTime displayTime = DataInfoUtils.convertToDisplayTime(value, timeZone);
                    return displayTime != null ? displayTime.format(currentFormatter) : "--";
                };

        // 获取时区
        String timeZone = deviceInfoDTO.getTimeZone();

        // 根据设备类型更新显示
        switch (deviceType) {
            // deviceProperty decides which half of the panel is filled: 1 fills temperature only,
            // 2 humidity only, 3 both. The unused half shows '--'.
            case 1: // 仅温度设备
                // 获取当前应该使用的温度单位
                String effectiveTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();

                // 转换温度值并格式化
                maxT.setText(formatTempValue(stats.getMaxTemperature(), effectiveTempUnit, df));
                minT.setText(formatTempValue(stats.getMinTemperature(), effectiveTempUnit, df));
                avgT.setText(formatTempValue(stats.getAvgTemperature(), effectiveTempUnit, df));
                mkt.setText(formatTempValue(stats.getMkt(), effectiveTempUnit, df));

                // 更新温度极值时间（带时区转换）
                tempMaxTime.setText(formatTime.apply(stats.getMaxTempTime(), timeZone));
                tempMinTime.setText(formatTime.apply(stats.getMinTempTime(), timeZone));

                // 清空湿度相关显示
                maxH.setText("--");
                minH.setText("--");
                avgH.setText("--");
                humMaxTime.setText("--");
                humMinTime.setText("--");
                break;

            case 2: // 仅湿度设备
                // 更新湿度数据显示
                maxH.setText(formatValue.apply(stats.getMaxHumidity(), "%RH"));
                minH.setText(formatValue.apply(stats.getMinHumidity(), "%RH"));
                avgH.setText(formatValue.apply(stats.getAvgHumidity(), "%RH"));

                // 更新湿度极值时间（带时区转换）
                humMaxTime.setText(formatTime.apply(stats.getMaxHumidityTime(), timeZone));
                humMinTime.setText(formatTime.apply(stats.getMinHumidityTime(), timeZone));

                // 清空温度相关显示
                maxT.setText("--");
                minT.setText("--");
                avgT.setText("--");
                mkt.setText("--");
                tempMaxTime.setText("--");
                tempMinTime.setText("--");
                break;

            case 3: // 温湿度设备
                // 获取当前应该使用的温度单位
                String dualEffectiveTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();

                // 转换温度值并格式化
                maxT.setText(formatTempValue(stats.getMaxTemperature(), dualEffectiveTempUnit, df));
                minT.setText(formatTempValue(stats.getMinTemperature(), dualEffectiveTempUnit, df));
                avgT.setText(formatTempValue(stats.getAvgTemperature(), dualEffectiveTempUnit, df));
                mkt.setText(formatTempValue(stats.getMkt(), dualEffectiveTempUnit, df));

                // 更新温度极值时间（带时区转换）
                tempMaxTime.setText(formatTime.apply(stats.getMaxTempTime(), timeZone));
                tempMinTime.setText(formatTime.apply(stats.getMinTempTime(), timeZone));

                // 更新湿度数据显示
                maxH.setText(formatValue.apply(stats.getMaxHumidity(), "%RH"));
                minH.setText(formatValue.apply(stats.getMinHumidity(), "%RH"));
                avgH.setText(formatValue.apply(stats.getAvgHumidity(), "%RH"));

                // 更新湿度极值时间（带时区转换）
                humMaxTime.setText(formatTime.apply(stats.getMaxHumidityTime(), timeZone));
                humMinTime.setText(formatTime.apply(stats.getMinHumidityTime(), timeZone));
                break;

            // Any other device type blanks both halves.
            default:
                // 类型未知时全部显示为 "--"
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
                break;
        }
    }

    /**
     * 格式化温度值，根据用户设置的温度单位进行转换
     * 数据库原始存储单位是摄氏度（°C），但显示时可根据用户设置转换为华氏度（°F）
     *
     * @param value  原始温度值（摄氏度）
     * @param unit   用户选择的温度单位（"°C"或"°F"）
     * @param format 数字格式化器
     * @return 格式化后的温度字符串
     */
    private String formatTempValue(Number value, String unit, DecimalFormat format) {
        // 如果值为空或无效，返回"--"（Double 类型的 0 也视为无效）
        if (value == null ||
                (value instanceof Double && (Double.isNaN((Double) value) || Double.isInfinite((Double) value)
                        || (Double) value == 0.0))) {
            // The zero test applies only when the value is a Double; a zero held in another Number
            // type is formatted normally.
            return "--";
        }

        // Values arrive in °C, and only the exact string '°F' triggers conversion; any other unit
        // string is appended to the unconverted value. Example: 25.04 with '°C' gives '25.0°C'.
        double tempValue = value.doubleValue();

        // 用户选择华氏度时进行转换
        if ("°F".equals(unit)) {
            // 将摄氏度转换为华氏度
            tempValue = DataInfoUtils.celsiusToFahrenheit(BigDecimal.valueOf(tempValue)).doubleValue();
        }
        // 格式化并添加单位
        return format.format(tempValue) + unit;
    }

    /**
     * True if the temperature or the humidity equals any of six fixed values, each field being
     * tested against all six; null fields never match. compareTo ignores scale, so '2222.20'
     * matches as well.
     */
    private boolean containsSpecialValue(DataPointDTO point) {
        BigDecimal temp = point.getTemperature();
        BigDecimal humidity = point.getHumidity();

        BigDecimal specialTemp = new BigDecimal("2222.2");
        BigDecimal lowTemp1 = new BigDecimal("4031.96");
        BigDecimal lowTemp2 = new BigDecimal("4031.9");
        BigDecimal humiditySpecial = new BigDecimal("1111.1");
        BigDecimal lowHumidity1 = new BigDecimal("2031.9");
        BigDecimal lowHumidity2 = new BigDecimal("2031.96");

        boolean isTempSpecial = temp != null && (
                temp.compareTo(specialTemp) == 0 ||
                        temp.compareTo(lowTemp1) == 0 ||
                        temp.compareTo(lowTemp2) == 0 ||
                        temp.compareTo(humiditySpecial) == 0 ||
                        temp.compareTo(lowHumidity1) == 0 ||
                        temp.compareTo(lowHumidity2) == 0);

        boolean isHumiditySpecial = humidity != null && (
                humidity.compareTo(specialTemp) == 0 ||
                        humidity.compareTo(lowTemp1) == 0 ||
                        humidity.compareTo(lowTemp2) == 0 ||
                        humidity.compareTo(humiditySpecial) == 0 ||
                        humidity.compareTo(lowHumidity1) == 0 ||
                        humidity.compareTo(lowHumidity2) == 0);

        return isTempSpecial || isHumiditySpecial;
    }

    /**
     * 计算并更新记录时长、首数据点、末数据点
     *
     * @param dataPoints    数据点列表
     * @param deviceInfoDTO 设备信息，包含时区等信息
     */
    void calculateAndUpdateTimes(List<DataPointDTO> dataPoints, DeviceInfoDTO deviceInfoDTO) {
        // 保存当前数据引用

        this.currentDataPoints = dataPoints;
        // The references are saved before the empty check, so an empty list replaces the saved
        // points, and later date-format changes then skip the first and last labels.
        this.currentDeviceInfo = deviceInfoDTO;

        // Null or empty input leaves the record time and the first and last labels unchanged.
        if (dataPoints == null || dataPoints.isEmpty()) {
            return;
        }

        int setFrequencyUnit = ConfigContext.getDeviceSetDTO().getSecondInterval();
        // secondInterval 1 or 2 selects duration text with seconds, the same test calculateLimit
        // uses.
        boolean isSecondMode = setFrequencyUnit == 1 || setFrequencyUnit == 2;

        // 判断是否启用了秒间隔，决定使用的格式化方式
        String duration = DeviceInfoUtils.calculateFormattedDuration(dataPoints, isSecondMode);
        // 更新记录时长
        recordTime.setText(duration);

        // deviceInfoDTO must be non-null whenever the list has points.
        String timeZone = deviceInfoDTO.getTimeZone();

        // 获取第一个和最后一个数据点，并格式化时间（转换时区）
        LocalDateTime utcTime = dataPoints.get(0).getDataTime();
        // Index 0 and the last index are taken as start and end, so the list must be in time
        // order.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
        LocalDateTime displayTime = DataInfoUtils.convertToDisplayTime(utcTime, timeZone);
        String firstPointTime = displayTime != null ? displayTime.format(formatter) : "--";
        fristPoint.setText(firstPointTime);

        utcTime = dataPoints.get(dataPoints.size() - 1).getDataTime();
        displayTime = DataInfoUtils.convertToDisplayTime(utcTime, timeZone);
        String lastPointTime = displayTime != null ? displayTime.format(formatter) : "--";
        lastPoint.setText(lastPointTime);
    }

    /**
     * 清除侧栏内容中的所有数据
     */
    public void clearSideContentData() {
        LanguageUtils.getResourceBundle();

        // 清除设备设置信息
        deviceSetViewModel.setCapacityMax("");
        // Bound labels are cleared through their view models. The stop mode becomes the empty
        // string that getStopModeMessage returns for null.
        deviceInfoViewModel.setDataCount("");
        deviceInfoViewModel.setStopMode(getStopModeMessage(null));

        // 清除统计信息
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

        // 清除报警信息
        for (AlarmPointViewModel viewModel : alarmPointViewModels) {
            // Clears every view model in the list, including padded ones past row six. Type and
            // mode keep their text, and the row visibility set by updateAlarmInfo does not change.
            viewModel.setAlarmWay("");
            viewModel.setAlarmDelay("");
            viewModel.setAlarmThreshold("");
            viewModel.setAlarmStatus("");
            viewModel.setLimitTime("");
            viewModel.setLimitCount("");
            viewModel.setAlarmLabel("");
        }

    }

    /**
     * 判断当前数据是否触发报警
     */
    private boolean isDataAlarm(LimitPointDTO limitPoint, AlarmPointDTO alarmPointDTO) {
        // Uses the same threshold rule as calculateLimit's first-point test: types 0 and 2 fire
        // below the threshold, type 1 above, and a value equal to the threshold never fires.
        // alarmType and the threshold are unboxed, so both must be non-null.
        Integer alarmType = alarmPointDTO.getAlarmType();
        Integer alarmProperty = alarmPointDTO.getAlarmProperty();
        ProtocolType protocolType = ConfigContext.getProtocolType();

        double alarmThreshold = alarmPointDTO.getAlarmThreshold().doubleValue();

        BigDecimal temperature = limitPoint.getTemperature();
        BigDecimal humidity = limitPoint.getHumidity();

        boolean isAlarm = false;

        // 温度报警判断
        if (AlarmTriggerUtils.isTemperatureProperty(alarmProperty, protocolType) && temperature != null) {
            double tempValue = temperature.doubleValue();
            // Example: type 1 with a threshold of 30.0 fires for 30.1 but not for 30.0.
            if ((alarmType == 0 || alarmType == 2) && tempValue < alarmThreshold) {
                isAlarm = true;
            } else if (alarmType == 1 && tempValue > alarmThreshold) {
                isAlarm = true;
            }
        }
        // 湿度报警判断
        else if (!AlarmTriggerUtils.isTemperatureProperty(alarmProperty, protocolType) && humidity != null) {
            // A temperature alarm whose reading has no temperature does not fall through to the
            // humidity test, because this branch requires a property that is not temperature.
            double humidityValue = humidity.doubleValue();
            if ((alarmType == 0 || alarmType == 2) && humidityValue < alarmThreshold) {
                isAlarm = true;
            } else if (alarmType == 1 && humidityValue > alarmThreshold) {
                isAlarm = true;
            }
        }

        return isAlarm;
    }


}
