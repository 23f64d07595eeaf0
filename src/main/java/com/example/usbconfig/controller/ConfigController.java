/*
 * Drives a two-tab form that configures a device: a basic-parameter tab and an alarm tab with six
 * alarm rows. initialize sets defaults, loads the password components and wires listeners.
 * updateComboBoxes then loads values read from the device, using the DeviceSetDTO capability flags
 * held in ConfigContext to grey out unsupported groups. The build methods turn the widgets back
 * into device, alarm, trip and completion DTOs through the paired value/string helpers at the end.
 * Most choices are kept as display text, so mappings compare against the current ResourceBundle,
 * and flags such as isInitializing, isAlertShowing and isTimeValid coordinate the many listeners.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.ConfigCompleteDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.OldConfigDataDTO;
import com.example.usbconfig.dto.ProbeInfoDTO;
import com.example.usbconfig.dto.TripCodeInfoDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.service.ConfigService;
import com.example.usbconfig.util.HexUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ConfigController implements Initializable, LanguageUtils.LanguageListener {

    // ------------------ Basic ------------------
    @FXML
    private Tab basicParametersOld;
    /**
     * Title labels of the basic tab; their text is never set in FXML code here but always from
     * bundle keys in updateLabels, so a key change must be made in both places.
     */
    @FXML
    private Label logIntervalTitleOld, recordDurationTitleOld, zoneTitleOld,
        startModeTitleOld, startDelayTitleOld, tempUnitTimeOld,
        dateFormatTitleOld, reportFormatTitleOld,
        stopModeTitleOld, repeatStartTitleOld, interimReportTitleOld, pauseTitleOld, reportLanguageTitleOld,
        devicepasswordTitleOld, reportPasswordTitleOld, tripDescTitleOld, startTimeTitleOld;

    /**
     * Titles for the precision, sensor, pressure, loop, vibration and light groups, also filled by
     * updateLabels.
     */
    @FXML
    private Label dataPrecisionTitle, highPrecisionTitle, sensorTypeTitle, pressureUnitsTitle, loopRecordTitle, vibrationTitle, lightTitle;

    @FXML
    private Label tripCodeTitle;

    // ------------------ Alarm ------------------
    @FXML
    private RadioButton alarmTypeTemp1, alarmTypeTemp2, alarmTypeTemp3, alarmTypeTemp4, alarmTypeTemp5, alarmTypeTemp6;
    /**
     * Each alarm row n (1 to 6) has its own pair of type, mode and method buttons;
     * initializeAlarmComponents copies them into index-ordered lists so that row n is index n-1
     * everywhere.
     */
    @FXML
    private RadioButton alarmTypeHum1, alarmTypeHum2, alarmTypeHum3, alarmTypeHum4, alarmTypeHum5, alarmTypeHum6;
    @FXML
    private RadioButton alarmHigh1, alarmHigh2, alarmHigh3, alarmHigh4, alarmHigh5, alarmHigh6;
    @FXML
    private RadioButton alarmLow1, alarmLow2, alarmLow3, alarmLow4, alarmLow5, alarmLow6;
    @FXML
    private RadioButton single1, single2, single3, single4, single5, single6;
    @FXML
    private RadioButton cumulative1, cumulative2, cumulative3, cumulative4, cumulative5, cumulative6;

    /**
     * Per-row toggle groups for type (temperature or humidity), mode (high or low) and method
     * (single or cumulative); their selected toggle is what every check and build method reads.
     */
    @FXML
    private ToggleGroup alarmTypeGroup1, alarmTypeGroup2, alarmTypeGroup3, alarmTypeGroup4, alarmTypeGroup5, alarmTypeGroup6;
    @FXML
    private ToggleGroup alarmModeGroup1, alarmModeGroup2, alarmModeGroup3, alarmModeGroup4, alarmModeGroup5, alarmModeGroup6;
    @FXML
    private ToggleGroup alarmMethodGroup1, alarmMethodGroup2, alarmMethodGroup3, alarmMethodGroup4, alarmMethodGroup5, alarmMethodGroup6;

    /**
     * Button lists filled in row order by initializeAlarmComponents; index i in every list refers
     * to the same row, which setAlarmFieldsEnabled and the limit checks rely on.
     */
    private final List<RadioButton> typeTempButtons = new ArrayList<>();
    private final List<RadioButton> typeHumButtons = new ArrayList<>();
    private final List<RadioButton> modeHighButtons = new ArrayList<>();
    private final List<RadioButton> modeLowButtons = new ArrayList<>();
    private final List<RadioButton> methodSingleButtons = new ArrayList<>();
    private final List<RadioButton> methodCumuButtons = new ArrayList<>();
    /**
     * Filled by addAll from the six individual groups, so the order of that addAll defines the row
     * index.
     */
    @FXML
    private List<ToggleGroup> alarmTypeGroups = new ArrayList<>();
    @FXML
    private List<ToggleGroup> alarmModeGroups = new ArrayList<>();
    @FXML
    private List<ToggleGroup> alarmMethodGroups = new ArrayList<>();
    /**
     * Next moves to the alarm tab after the start-time check; Back returns to the basic tab.
     */
    @FXML
    private Button nextButtonOld, backButton;
    @FXML
    private Tab alarmParametersOld;
    @FXML
    private Label alarmSetTitleOld1, alarmSetTitleOld2, alarmSetTitleOld3, alarmSetTitleOld4, alarmSetTitleOld5, alarmSetTitleOld6,
        alarmTypeTitleOld1, alarmTypeTitleOld2, alarmTypeTitleOld3, alarmTypeTitleOld4, alarmTypeTitleOld5, alarmTypeTitleOld6,
        alarmModeTitleOld1, alarmModeTitleOld2, alarmModeTitleOld3, alarmModeTitleOld4, alarmModeTitleOld5, alarmModeTitleOld6,
        alarmThresholdTitleOld1, alarmThresholdTitleOld2, alarmThresholdTitleOld3, alarmThresholdTitleOld4, alarmThresholdTitleOld5, alarmThresholdTitleOld6,
        alarmMethodTitleOld1, alarmMethodTitleOld2, alarmMethodTitleOld3, alarmMethodTitleOld4, alarmMethodTitleOld5, alarmMethodTitleOld6,
        alarmDelayTitleOld1, alarmDelayTitleOld2, alarmDelayTitleOld3, alarmDelayTitleOld4, alarmDelayTitleOld5, alarmDelayTitleOld6;
    @FXML
    private Button saveButtonOld;
    /**
     * Enable boxes form a chain: a row's box is only enabled while the row before it is checked,
     * and unchecking a row unchecks every later row.
     */
    @FXML
    private CheckBox alarmEnabledOld1, alarmEnabledOld2, alarmEnabledOld3, alarmEnabledOld4, alarmEnabledOld5, alarmEnabledOld6;
    /**
     * Unit labels show the temperature unit or "%RH" for each row and are copied into the
     * collected user input.
     */
    @FXML
    private Label unitOld1, unitOld2, unitOld3, unitOld4, unitOld5, unitOld6;
    /**
     * secondHbox visibility doubles as the seconds-enabled flag inside the interval listeners, so
     * it must be set before those listeners run.
     */
    @FXML
    private HBox secondHbox, startDayHbox, startHourHbox, startTimeSecGroup ;
    /**
     * Integer combos: hoursOld/minutesOld/seconds hold the logging interval,
     * startDay/Hours/Minutes the start delay, the alarm hour/minute pairs each row's delay,
     * startModeHour/Minutes/Second the timed-start clock, and recordDay/Hour/Minute the recording
     * duration.
     */
    @FXML
    private ComboBox<Integer> hoursOld, minutesOld, seconds, startDayOld, startHoursOld, startMinutesOld,
        alarmHoursOld1, alarmHoursOld2, alarmHoursOld3, alarmHoursOld4, alarmHoursOld5, alarmHoursOld6,
        alarmMinutesOld1, alarmMinutesOld2, alarmMinutesOld3, alarmMinutesOld4, alarmMinutesOld5, alarmMinutesOld6,
        startModeHourOld, startModeMinutesOld, startModeSecond,
        dataPrecision, recordDay, recordHour, recordMinute;
    /**
     * String combos store display text; the get...Value helpers convert it to device codes when
     * the DTOs are built.
     */
    @FXML
    private ComboBox<String> startModeOld, utcOld, temperatureUnitsOld, dateFormatOld, reportFormateOld, stopModeOld, repeatStartOld, highPrecision, devicePropertyComboBox,
        pressureUnits, loopRecord, vibration, light, interimReportOld, pauseOld,reportLanguageOld;
    @FXML
    private PasswordField devicePasswordOld, reportPasswordOld;
    /**
     * tripCode is copied into both trip DTOs; the six threshold fields are the alarm thresholds in
     * row order.
     */
    @FXML
    private TextField tripCode, alarmThresholdOld1, alarmThresholdOld2, alarmThresholdOld3, alarmThresholdOld4, alarmThresholdOld5, alarmThresholdOld6;
    /**
     * workdaysMax shows the device's maximum recording days read from DeviceSetDTO.
     */
    @FXML
    private Label workdaysMax, workdaysDaysTitle, workdaysMaxTitle;
    @FXML
    private TextArea tripDescriptionOld;
    /**
     * Updated by the text listener installed in restrictAsciiInput as "length/50".
     */
    @FXML
    private Label tripDescCharCountLabel;
    @FXML
    private TabPane tabPane;
    @FXML
    private DatePicker startModeDateOld;
    /**
     * Holds the date and time pickers; enabled only while the timed start mode is selected.
     */
    @FXML
    private VBox dateTimePickerContainer;
    /**
     * Groups greyed out per capability flag or device code in updateComboBoxes, or by start-mode
     * changes for the delay group.
     */
    @FXML
    private VBox startDelayGroupOld, stopModeGroup, pauseGroup, repeatStartGroup, reportGroup,
        recordingGroup, vibrationGroup, lightGroup, dataPrecisionGroup, highPrecisionGroup, tempUnitGroup, preUnitGroup;
    /**
     * Threshold fields in row order; indexOf on this list maps a field back to its row in
     * forceRangeCorrection.
     */
    @FXML
    private List<TextField> alarmThresholdsOld = new ArrayList<>();
    /**
     * Delay-hour combos; buildAlarmInfoDTO reads index i together with the threshold at index i to
     * form the delay in minutes.
     */
    @FXML
    private List<ComboBox<Integer>> alarmHoursListOld = new ArrayList<>();
    @FXML
    private List<ComboBox<Integer>> alarmMinutesListOld = new ArrayList<>();
    @FXML
    private List<ComboBox<Integer>> alarmSecondsListOld = new ArrayList<>();
    @FXML
    private List<CheckBox> alarmEnabledCheckboxesOld = new ArrayList<>();
    /**
     * Filled with the six unit labels; collectUserInput appends each label's text to the data it
     * returns.
     */
    private List<Label> unitLabels = new ArrayList<>();

    /**
     * Row panes; rows 3 to 6 are disabled as a whole for device codes 0x50 and 0x51.
     */
    @FXML
    private StackPane alarmGroup1, alarmGroup2,alarmGroup3,alarmGroup4,alarmGroup5,alarmGroup6;


    private final ConfigService configService = new ConfigService();

    /**
     * Shared guard for showAlert, showDuplicateAlert and configSuccessAlert: while one alert is
     * up, further alerts from these methods are dropped, and each alert's onHidden handler clears
     * the flag.
     */
    private boolean isAlertShowing = false;
    /**
     * Set by the date picker listener; together with isDateTimePickerVisible it decides whether a
     * tab-pane click re-runs the start-time check.
     */
    private boolean isDateSelected = false;
    /**
     * True only while the timed start mode is selected; handleTimeChange does nothing while it is
     * false.
     */
    private boolean isDateTimePickerVisible = false;
    /**
     * Limits counted over enabled rows by the two mode-limit checks, which switch a row to the
     * other mode when a fourth high or fourth low would be set.
     */
    private static final int MAX_HIGH_ALARM_SELECTION = 3;
    private static final int MAX_LOW_ALARM_SELECTION = 3;

    /**
     * Result of the last handleTimeChange; starts true so non-timed modes pass validateStartTime,
     * and buildDeviceInfoDTO only computes a timed delay while it is true.
     */
    private boolean isTimeValid = true;
    private static boolean isLanguageRefreshing = false;

    /**
     * Set by the loadPasswordField callbacks in initialize; they stay null if the password FXML
     * fails to load, which the password setters in updateComboBoxes check for.
     */
    private PasswordController devicePasswordController;
    private PasswordController reportPasswordController;

    /**
     * Decides whether the seconds combo counts toward the interval in calculateWorkSeconds and
     * collectUserInput; updateComboBoxes sets it when the device reports a seconds-capable
     * interval.
     */
    private boolean isSecondIntervalEnabled = false;
    /**
     * Raised around the alarm-point loop in updateComboBoxes so the mode-limit checks stay silent
     * while device values are applied.
     */
    private boolean isInitializing = false;
    /**
     * Re-entry guard: the corrections inside handleTimeChange set combo values whose listeners
     * call handleTimeChange again, and this flag stops those nested calls from correcting a second
     * time.
     */
    private boolean isAutoCorrectingTime = false;
    /**
     * Reference time for the 30-day window and for the timed start delay; when null, both use the
     * current time in the selected zone.
     */
    private LocalDateTime configStartTime;

    /**
     * Set by updateWorkDays whenever the recording duration is checked against its cap.
     */
    private boolean workDaysModified = false;

    /**
     * Row whose mode toggle changed most recently; checkAlarmModeLimit only corrects that row and
     * skips the check while it is still -1.
     */
    private int lastClickedAlarmIndex = -1;

    /**
     * 0xFFFFFF (16777215) is written as the threshold of every blank or unparsable row; the high
     * and low sort comparators in buildAlarmInfoDTO put such points last.
     */
    public static final BigDecimal UNSET_THRESHOLD = BigDecimal.valueOf(0xFFFFFF);

    /**
     * Containers whose children are replaced by the loaded password component.
     */
    @FXML
    private StackPane devicePasswordContainer, reportPasswordContainer;


    /**
     * 设置记录周期是否被修改
     * @param workDaysModified
     */
    public void setWorkDaysModified(boolean workDaysModified) {
        this.workDaysModified = workDaysModified;
    }

    /**
     * Stores the flag locally and in ConfigContext so code outside this controller sees the same
     * setting.
     */
    public void setSecondIntervalEnabled(boolean secondIntervalEnabled) {
        isSecondIntervalEnabled = secondIntervalEnabled;
        // 缓存逻辑
        ConfigContext.setSecondIntervalEnabled(secondIntervalEnabled);
    }

    /**
     * 获取配置开始的时间并赋值
     */
    public void setConfigStartTime(LocalDateTime configStartTime) {
        // Must be set before the start time is checked or built, otherwise the 30-day window and
        // the start delay are measured from now.
        this.configStartTime = configStartTime;
    }

    /**
     * Order matters: combos get items and defaults first, then the alarm lists are built, so
     * updateLabels can retext the radio buttons through those lists.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initializeComboBoxes();
        initializeAlarmComponents();
        restrictAsciiInput(tripDescriptionOld);
        // The callbacks run inside loadPasswordField, so the length formatter is attached as soon
        // as each controller exists and before its field is shown.
        loadPasswordField(devicePasswordContainer, controller -> {
            this.devicePasswordController = controller;
            restrictInputLength(this.devicePasswordController, 6);  // pws length limit 6
        });
        loadPasswordField(reportPasswordContainer, controller -> {
            this.reportPasswordController = controller;
            restrictInputLength(this.reportPasswordController, 6);
        });

        // Labels are applied once now with the active bundle; later changes come through
        // onLanguageChange.
        LanguageUtils.addLanguageListener(this);
        updateLabels(LanguageUtils.getResourceBundle());

        // 初始禁用整个VBox
        dateTimePickerContainer.setDisable(true);
        // Listeners are attached after initializeComboBoxes set startModeOld's default, so that
        // initial value does not run handleStartModeChange.
        setupStartModeListener();
        // 未来一个月限制日期设置
        setDatePickerDayCellFactory();

        // Fixes the width of the twelve delay combos so opening a popup does not resize the row.
        lockComboBoxWidth(alarmHoursOld1);
        lockComboBoxWidth(alarmHoursOld2);
        lockComboBoxWidth(alarmHoursOld3);
        lockComboBoxWidth(alarmHoursOld4);
        lockComboBoxWidth(alarmHoursOld5);
        lockComboBoxWidth(alarmHoursOld6);
        lockComboBoxWidth(alarmMinutesOld1);
        lockComboBoxWidth(alarmMinutesOld2);
        lockComboBoxWidth(alarmMinutesOld3);
        lockComboBoxWidth(alarmMinutesOld4);
        lockComboBoxWidth(alarmMinutesOld5);
        lockComboBoxWidth(alarmMinutesOld6);

    }

    // 锁定 ComboBox 宽度（下拉显示时固定）
    private void lockComboBoxWidth(ComboBox<?> comboBox) {
        // 1. HBox 自动分配空间
        HBox.setHgrow(comboBox, Priority.ALWAYS);
        // Unbounded max width lets Hgrow stretch the combo; the width listener below mirrors the
        // laid-out width into the preferred width.
        comboBox.setMaxWidth(Double.MAX_VALUE);

        // 2. 实时响应窗口宽度变化（仅在需要时更新）
        comboBox.widthProperty().addListener((obs, oldVal, newVal) -> {
            // Width is 0 before the first layout pass, so only positive widths are copied.
            if (newVal != null && newVal.doubleValue() > 0) {
                comboBox.setPrefWidth(newVal.doubleValue());
            }
        });

        // 3. 下拉显示时完全固定宽度，防止任何拉伸
        comboBox.showingProperty().addListener((obs, wasShowing, isShowing) -> {
            // While the popup is open, min and max are pinned to the current width and the parent
            // HBox's minimum to its width, so the popup content cannot widen the row.
            if (isShowing) {
                double width = comboBox.getWidth();
                comboBox.setMinWidth(width);
                comboBox.setMaxWidth(width);

                // 同时固定父容器
                if (comboBox.getParent() instanceof HBox) {
                    HBox parent = (HBox) comboBox.getParent();
                    parent.setMinWidth(parent.getWidth());
                }
            } else {
                // Restoring is deferred to the FX queue so it happens after the popup has closed;
                // the minimum falls back to 110 px and the parent to its computed size.
                Platform.runLater(() -> {
                    comboBox.setMinWidth(110);
                    comboBox.setMaxWidth(Double.MAX_VALUE);

                    if (comboBox.getParent() instanceof HBox) {
                        HBox parent = (HBox) comboBox.getParent();
                        parent.setMinWidth(HBox.USE_COMPUTED_SIZE);  // 恢复自动计算
                    }
                });
            }
        });
    }

    /**
     * 未来一个月限制日期设置
     */
    private void setDatePickerDayCellFactory() {
        // The factory runs for every visible day cell, so the allowed window is worked out each
        // time a cell is refreshed.
        startModeDateOld.setDayCellFactory(picker -> new DateCell() {
            @Override
            public void updateItem(LocalDate date, boolean empty) {
                super.updateItem(date,empty);
                // A null zone falls back to UTC+00:00 so ZoneId.of always gets a label.
                String utc=utcOld.getValue();
                if(utc==null){
                    utc="UTC+00:00";
                }
                // Today is taken in the selected zone, so near midnight it can differ from the
                // local date.
                LocalDate today = LocalDate.now(ZoneId.of(utc));
                LocalDate maxDate=today.plusDays(30);

                // Example: with today T, cells T to T+30 inclusive (31 days) stay enabled; earlier
                // or later days are disabled and shaded.
                if(date!=null && (date.isBefore(today)||date.isAfter(maxDate))){
                    setDisable(true);//禁用该日期
                    setStyle("-fx-background-color: #ffc0c0;"); // 不可选日期的背景色
                }else{
                    setDisable(false);
                    setStyle("");
                }
            }
        });
    }

    /**
     * Re-applies all label texts from the bundle LanguageUtils currently holds.
     */
    @Override
    public void onLanguageChange() {
        updateLabels(LanguageUtils.getResourceBundle());
    }

    /**
     * Loads and initializes a reusable password field component.
     *
     * @param container StackPane container to hold the password field
     * @param controllerSetter Lambda used to store the PasswordController instance
     */
    private void loadPasswordField(StackPane container, Consumer<PasswordController> controllerSetter) {
        // A new FXMLLoader per call gives each container its own component and controller; on
        // IOException the container is left as it was and the setter is never called.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/usbconfig/PasswordToggleField.fxml"));
            StackPane field = loader.load();
            PasswordController controller = loader.getController();

            // The controller is handed over before the field is attached, so callers can configure
            // it first.
            controllerSetter.accept(controller);

            // Clearing first keeps exactly one password component in the container.
            container.getChildren().clear();
            container.getChildren().add(field);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 替换为表中国际化的key
    public void updateLabels(ResourceBundle resources) {
        // 基础参数配置
        basicParametersOld.setText(resources.getString("config.basic.tab"));
        // Every text comes from a bundle key; ResourceBundle.getString throws
        // MissingResourceException for a missing key, which would stop the remaining labels from
        // updating.
        logIntervalTitleOld.setText(resources.getString("config.basic.loggingInterval"));
        recordDurationTitleOld.setText(resources.getString("config.basic.recordDurationUnits"));
        recordDurationTitleOld.setText(resources.getString("config.basic.recordDuration"));
        workdaysMaxTitle.setText(resources.getString("config.basic.recordDuration.max"));
        workdaysDaysTitle.setText(resources.getString("config.basic.recordDuration.days"));
        zoneTitleOld.setText(resources.getString("config.basic.zoneSetting"));
        startModeTitleOld.setText(resources.getString("config.basic.startMode"));
        startTimeTitleOld.setText(resources.getString("config.basic.startTime"));
        dataPrecisionTitle.setText(resources.getString("config.basic.dataPrecision"));
        highPrecisionTitle.setText(resources.getString("config.basic.highPrecision"));
        sensorTypeTitle.setText(resources.getString("config.basic.deviceProperty"));
        pressureUnitsTitle.setText(resources.getString("config.basic.pressureUnit"));
        loopRecordTitle.setText(resources.getString("config.basic.loopRecord"));
        vibrationTitle.setText(resources.getString("config.basic.vibration"));
        lightTitle.setText(resources.getString("config.basic.light"));
        tripCodeTitle.setText(resources.getString("config.basic.tripCode"));


        startDelayTitleOld.setText(resources.getString("config.basic.startDelay"));
        tempUnitTimeOld.setText(resources.getString("config.basic.temperatureUnits"));
        dateFormatTitleOld.setText(resources.getString("config.basic.dateFormat"));
        reportFormatTitleOld.setText(resources.getString("config.basic.reportFormat"));
        stopModeTitleOld.setText(resources.getString("config.basic.stopMode.content.button"));
        repeatStartTitleOld.setText(resources.getString("config.basic.repeatStart"));
        interimReportTitleOld.setText(resources.getString("config.basic.interimReport"));
        pauseTitleOld.setText(resources.getString("config.basic.pause"));
        reportLanguageTitleOld.setText(resources.getString("config.basic.reportLanguage"));
        devicepasswordTitleOld.setText(resources.getString("config.basic.devicePassword"));
        reportPasswordTitleOld.setText(resources.getString("config.basic.reportPassword"));
        tripDescTitleOld.setText(resources.getString("config.basic.tripDescription"));

        // 底部按钮
        nextButtonOld.setText(resources.getString("config.button.next"));
        backButton.setText(resources.getString("config.button.back"));

        // 报警参数
        alarmParametersOld.setText(resources.getString("config.alarm.tab"));

        // 各行标题 (1-6)
        alarmSetTitleOld1.setText(resources.getString("config.alarm.alarmSetting"));
        alarmSetTitleOld2.setText(resources.getString("config.alarm.alarmSetting"));
        alarmSetTitleOld3.setText(resources.getString("config.alarm.alarmSetting"));
        alarmSetTitleOld4.setText(resources.getString("config.alarm.alarmSetting"));
        alarmSetTitleOld5.setText(resources.getString("config.alarm.alarmSetting"));
        alarmSetTitleOld6.setText(resources.getString("config.alarm.alarmSetting"));

        alarmTypeTitleOld1.setText(resources.getString("config.alarm.alarmType"));
        alarmTypeTitleOld2.setText(resources.getString("config.alarm.alarmType"));
        alarmTypeTitleOld3.setText(resources.getString("config.alarm.alarmType"));
        alarmTypeTitleOld4.setText(resources.getString("config.alarm.alarmType"));
        alarmTypeTitleOld5.setText(resources.getString("config.alarm.alarmType"));
        alarmTypeTitleOld6.setText(resources.getString("config.alarm.alarmType"));

        alarmModeTitleOld1.setText(resources.getString("config.alarm.alarmMode"));
        alarmModeTitleOld2.setText(resources.getString("config.alarm.alarmMode"));
        alarmModeTitleOld3.setText(resources.getString("config.alarm.alarmMode"));
        alarmModeTitleOld4.setText(resources.getString("config.alarm.alarmMode"));
        alarmModeTitleOld5.setText(resources.getString("config.alarm.alarmMode"));
        alarmModeTitleOld6.setText(resources.getString("config.alarm.alarmMode"));

        alarmThresholdTitleOld1.setText(resources.getString("config.alarm.alarmThreshold"));
        alarmThresholdTitleOld2.setText(resources.getString("config.alarm.alarmThreshold"));
        alarmThresholdTitleOld3.setText(resources.getString("config.alarm.alarmThreshold"));
        alarmThresholdTitleOld4.setText(resources.getString("config.alarm.alarmThreshold"));
        alarmThresholdTitleOld5.setText(resources.getString("config.alarm.alarmThreshold"));
        alarmThresholdTitleOld6.setText(resources.getString("config.alarm.alarmThreshold"));

        alarmMethodTitleOld1.setText(resources.getString("config.alarm.alarmMethod"));
        alarmMethodTitleOld2.setText(resources.getString("config.alarm.alarmMethod"));
        alarmMethodTitleOld3.setText(resources.getString("config.alarm.alarmMethod"));
        alarmMethodTitleOld4.setText(resources.getString("config.alarm.alarmMethod"));
        alarmMethodTitleOld5.setText(resources.getString("config.alarm.alarmMethod"));
        alarmMethodTitleOld6.setText(resources.getString("config.alarm.alarmMethod"));

        alarmDelayTitleOld1.setText(resources.getString("config.alarm.alarmDelay"));
        alarmDelayTitleOld2.setText(resources.getString("config.alarm.alarmDelay"));
        alarmDelayTitleOld3.setText(resources.getString("config.alarm.alarmDelay"));
        alarmDelayTitleOld4.setText(resources.getString("config.alarm.alarmDelay"));
        alarmDelayTitleOld5.setText(resources.getString("config.alarm.alarmDelay"));
        alarmDelayTitleOld6.setText(resources.getString("config.alarm.alarmDelay"));

        // 遍历各报警设置的选项按钮
        String tempText = resources.getString("config.alarm.alarmType.content.temp");
        // Radio texts must match the bundle strings exactly, because getSelectedAlarmType,
        // isTemperatureAlarm and buildAlarmInfoDTO compare selected text with the same keys.
        for (RadioButton rb : typeTempButtons) {
            rb.setText(tempText);
        }

        String humText = resources.getString("config.alarm.alarmType.content.hum");
        for (RadioButton rb : typeHumButtons) {
            rb.setText(humText);
        }

        String highText = resources.getString("config.alarm.alarmMode.content.high");
        for (RadioButton rb : modeHighButtons) {
            rb.setText(highText);
        }

        String lowText = resources.getString("config.alarm.alarmMode.content.low");
        for (RadioButton rb : modeLowButtons) {
            rb.setText(lowText);
        }

        String singleText = resources.getString("config.alarm.alarmType.content.single");
        for (RadioButton rb : methodSingleButtons) {
            rb.setText(singleText);
        }

        String cumuText = resources.getString("config.alarm.alarmType.content.cumulative");
        for (RadioButton rb : methodCumuButtons) {
            rb.setText(cumuText);
        }

        // 保存按钮
        saveButtonOld.setText(resources.getString("config.button.save"));

    }

    private void setupStartModeListener() {
        // Mode changes enable or disable the timed-start pickers.
        startModeOld.valueProperty().addListener((observable, oldValue, newValue) ->
                handleStartModeChange(newValue)
        );
        // Only records whether a date is chosen; the date itself is checked when a time field, the
        // zone or the tab pane triggers handleTimeChange.
        startModeDateOld.valueProperty().addListener((observable, oldValue, newValue) -> {
            isDateSelected = (newValue != null);

        });
        // 监听时间选择
        startModeHourOld.valueProperty().addListener((obs,oldTime,newTime)->{
            // Each time field re-runs the start-time check so the Next button follows the current
            // input.
            handleTimeChange();
        });
        startModeMinutesOld.valueProperty().addListener((obs,oldTime,newTime)->{
            handleTimeChange();
        });
        startModeSecond.valueProperty().addListener((obs,oldTime,newTime)->{
            handleTimeChange();
        });
        //监听标签页切换事件
        tabPane.setOnMouseClicked(event -> {
            // 只有当日期选择器可见且已选择日期时才检查
            if (isDateSelected && isDateTimePickerVisible) {
                // Clicking the tab pane re-checks a chosen timed start, so a time that has drifted
                // into the past is caught before moving on.
                handleTimeChange();
            }
        });
         // 添加 Next 按钮的鼠标点击事件监听
        nextButtonOld.setOnMouseClicked(event-> handleNextButton(event));
        // A zone change both re-checks the time and rebuilds the day cells so the 30-day window
        // uses the new zone's today.
        utcOld.valueProperty().addListener((obs,oldVal,newVal)->{
            handleTimeChange();
            // 切换时区也只能选择近30天的时间
            setDatePickerDayCellFactory();
        });
    }

    /**
     * 处理开始时间的变化
     */
    private void handleTimeChange() {
        // The bundle is fetched first because the correction alert needs its texts.
        ResourceBundle resourceBundle= LanguageUtils.getResourceBundle();
        if (!isDateTimePickerVisible) {
            return; // 如果日期选择器未显示，直接返回
        }
        LocalDate selectedDate = startModeDateOld.getValue();
        if (selectedDate == null) {
            return; // 如果未选择日期，直接返回
        }
        // 获取开始时间
        Integer startHour = startModeHourOld.getValue();
        Integer startMinute = startModeMinutesOld.getValue();
        Integer startSecond = startModeSecond.getValue();
        DeviceSetDTO deviceSetDTO=ConfigContext.getDeviceSetDTO();
        // The seconds interval comes from the cached DeviceSetDTO; with no DTO it counts as 0 and
        // seconds are ignored.
        int collectInterval = deviceSetDTO!=null? deviceSetDTO.getSecondInterval() : 0;
        // Only intervals 1, 2 and 4 use the seconds field; every other value treats seconds as 0.
        boolean enableSeconds = collectInterval == 1 || collectInterval == 2 || collectInterval == 4;
        if(startHour == null || startMinute == null ) {
            return;
        }
        // When seconds are not used, a null seconds combo does not block the check.
        if(!enableSeconds){
            startSecond = 0;  // Default 0
        }else if(startSecond==null){
            return;
        }
        // 构建开始时间的完整日期时间
        LocalDateTime selectedDateTime = selectedDate.atStartOfDay()
                .plusHours(startHour)
                .plusMinutes(startMinute)
                .plusSeconds(startSecond);
        // 获取时区
        ZoneId zoneId = ZoneId.of(utcOld.getValue());
        // 根据配置开始的时间来赋值，否则取当前时间
        ZonedDateTime configTime = configStartTime != null
                ? configStartTime.atZone(zoneId)
                : ZonedDateTime.now(zoneId);
         // Both times are compared as local times in the chosen zone. Example: config time
         // 10:00:00 and selected 09:59:00 the same day make the time invalid, which disables Next
         // below.
         isTimeValid = !selectedDateTime.isBefore(configTime.toLocalDateTime());
        // 限制最多设置一个月的秒数
        Duration duration = Duration.between(configTime.toLocalDateTime(), selectedDateTime);
        // 计算30天的最大秒数
        Duration maxTime = Duration.ofDays(30);
        // Example: config time T and a selection of T plus 31 days give a duration above 30 days
        // (2,592,000 s), so the fields are reset to exactly T plus 30 days and an alert is shown.
        if (duration.compareTo(maxTime) > 0 && !isAutoCorrectingTime) {
            isTimeValid = false;
            isAutoCorrectingTime = true;
            try {
                // 自动矫正到配置时间1个月后
                LocalDateTime correctedDateTime = configTime.toLocalDateTime().plusSeconds(maxTime.getSeconds());
                // These setValue calls re-enter handleTimeChange through the time listeners; those
                // nested calls recompute isTimeValid from the fields but cannot correct again.
                startModeDateOld.setValue(correctedDateTime.toLocalDate());
                startModeHourOld.setValue(correctedDateTime.getHour());
                startModeMinutesOld.setValue(correctedDateTime.getMinute());
                if (enableSeconds) {
                    startModeSecond.setValue(correctedDateTime.getSecond());
                } else {
                    startModeSecond.setValue(0);  // default 0 seconds
                }
                // showAndWait blocks until the alert is confirmed; the finally block then lowers
                // the guard even if the alert throws.
                timeErrorAlert(resourceBundle.getString("config.startMode.title.alert"),resourceBundle.getString("config.startMode.content.days30.alert"));
            }finally {
                isAutoCorrectingTime = false;
            }
        }
        // 时间无效时禁用 Next 按钮
        nextButtonOld.setDisable(!isTimeValid);

    }

    /**
     * 验证开始时间
     */
    boolean validateStartTime() {
        // Only the timed start mode can fail here; any other mode passes whatever isTimeValid
        // holds.
        ResourceBundle resourceBundle= LanguageUtils.getResourceBundle();
        // 检查是否是 Time Start 模式且时间无效
        if (resourceBundle.getString("config.basic.startMode.content.timeStart").equals(startModeOld.getValue()) && !isTimeValid) {
            showAlert(resourceBundle.getString("config.startMode.title.alert"), resourceBundle.getString("config.startMode.content.alert"));
            return false;
        }
        return true;
    }

    /**
     * The mode is recognised by its display text, so the bundle must be the one used to fill
     * startModeOld.
     */
    private void handleStartModeChange(String newValue) {
        ResourceBundle resourceBundle= LanguageUtils.getResourceBundle();
        if (resourceBundle.getString("config.basic.startMode.content.timeStart").equals(newValue)) {
            dateTimePickerContainer.setDisable(false);  // 启用整个容器
            startDelayGroupOld.setDisable(true);
            // setting default time when change to time start
            startDayOld.getSelectionModel().select(Integer.valueOf(0));
            // Entering timed start zeroes the delay combos, because the delay is then derived from
            // the picked date and time.
            startHoursOld.getSelectionModel().select(Integer.valueOf(0));
            startMinutesOld.getSelectionModel().select(Integer.valueOf(0));
            isDateTimePickerVisible = true;
        } else {
            dateTimePickerContainer.setDisable(true);  // 禁用整个容器
            startDelayGroupOld.setDisable(false);
            // The flag is cleared before resetSelections, so the time listeners fired by the reset
            // return early in handleTimeChange.
            isDateTimePickerVisible = false;
            resetSelections();  // 清除选择
            // Re-enables Next because the start-time check no longer applies outside timed start.
            nextButtonOld.setDisable(false);
        }
    }

    private void resetSelections() {
        // Nulling the picker fires its listener, which clears isDateSelected; the flag is also set
        // false directly below.
        startModeDateOld.setValue(null);
        startModeHourOld.setValue(null);
        startModeMinutesOld.setValue(null);
        startModeSecond.setValue(null);
        // 强制刷新
        startModeHourOld.requestLayout();
        startModeMinutesOld.requestLayout();
        startModeSecond.requestLayout();
        isDateSelected = false;
    }

    /**
     * 展示配置开始时间错误
     */

    private void timeErrorAlert(String title, String message) {
        // Not gated by isAlertShowing and blocking, unlike showAlert, so the correction alert is
        // always seen.
        ResourceBundle resourceBundle= LanguageUtils.getResourceBundle();
        Alert alert = new Alert(Alert.AlertType.WARNING);
        // 自定义的按钮（"确认"）
        ButtonType okButton = new ButtonType(resourceBundle.getString("config.alert.button.confirm"), ButtonBar.ButtonData.OK_DONE);
        // 清空默认的按钮
        alert.getButtonTypes().setAll(okButton);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * 初始化报警组件（ComboBox, ToggleGroup 等）
     */
    private void initializeAlarmComponents() {
        // 初始化列表
        alarmTypeGroups.addAll(List.of(alarmTypeGroup1, alarmTypeGroup2, alarmTypeGroup3,
                alarmTypeGroup4, alarmTypeGroup5, alarmTypeGroup6));
        // Lists are built in row order 1 to 6; every loop below relies on index i naming the same
        // row in all of them.
        alarmModeGroups.addAll(List.of(alarmModeGroup1, alarmModeGroup2, alarmModeGroup3,
                alarmModeGroup4, alarmModeGroup5, alarmModeGroup6));
        alarmMethodGroups.addAll(List.of(alarmMethodGroup1, alarmMethodGroup2, alarmMethodGroup3,
                alarmMethodGroup4, alarmMethodGroup5, alarmMethodGroup6));
        // 初始化 RadioButton 列表
        typeTempButtons.addAll(List.of(alarmTypeTemp1, alarmTypeTemp2, alarmTypeTemp3,
                alarmTypeTemp4, alarmTypeTemp5, alarmTypeTemp6));
        typeHumButtons.addAll(List.of(alarmTypeHum1, alarmTypeHum2, alarmTypeHum3,
                alarmTypeHum4, alarmTypeHum5, alarmTypeHum6));
        modeHighButtons.addAll(List.of(alarmHigh1, alarmHigh2, alarmHigh3,
                alarmHigh4, alarmHigh5, alarmHigh6));
        modeLowButtons.addAll(List.of(alarmLow1, alarmLow2, alarmLow3,
                alarmLow4, alarmLow5, alarmLow6));
        methodSingleButtons.addAll(List.of(single1, single2, single3,
                single4, single5, single6));
        methodCumuButtons.addAll(List.of(cumulative1, cumulative2, cumulative3,
                cumulative4, cumulative5, cumulative6));
        //单位label
        unitLabels.addAll(List.of(unitOld1, unitOld2, unitOld3, unitOld4, unitOld5, unitOld6));
        alarmEnabledCheckboxesOld.addAll(List.of(alarmEnabledOld1, alarmEnabledOld2,
                alarmEnabledOld3, alarmEnabledOld4,
                alarmEnabledOld5, alarmEnabledOld6));
        alarmThresholdsOld.addAll(List.of(alarmThresholdOld1, alarmThresholdOld2, alarmThresholdOld3,
                alarmThresholdOld4, alarmThresholdOld5, alarmThresholdOld6));
        alarmHoursListOld.addAll(List.of(alarmHoursOld1, alarmHoursOld2, alarmHoursOld3,
                alarmHoursOld4, alarmHoursOld5, alarmHoursOld6));
        alarmMinutesListOld.addAll(List.of(alarmMinutesOld1, alarmMinutesOld2, alarmMinutesOld3,
                alarmMinutesOld4, alarmMinutesOld5, alarmMinutesOld6));

        // userData carries "high" or "low" regardless of language, which is what the two
        // mode-limit checks read.
        for (int i = 0; i < modeHighButtons.size(); i++) {
            modeHighButtons.get(i).setUserData("high");  // 绑定 userData
            modeLowButtons.get(i).setUserData("low");    // 绑定 userData
        }

        // 默认先禁用所有复选框（除了第一个）
        for (int i = 1; i < alarmEnabledCheckboxesOld.size(); i++) {
            // Only row 1 starts enabled; each row's listener unlocks the next one.
            alarmEnabledCheckboxesOld.get(i).setDisable(true);
        }

        // 初始化监听器
        for (int i = 0; i < alarmEnabledCheckboxesOld.size(); i++) {
            // Copied into a final local so the listeners below each capture their own row.
            final int index = i;
            CheckBox checkBox = alarmEnabledCheckboxesOld.get(i);
            TextField thresholdField = alarmThresholdsOld.get(i);
            // 报警启用状态监听器
            checkBox.selectedProperty().addListener((obs, oldVal, newVal) -> {
                // Checking a row first applies the mode limit without counting this row, then
                // unlocks the next row's box.
                if (newVal) {
                    // 启用当前行
                    checkAlarmModeLimitForEnable(index);

                    // 启用下一行的复选框
                    if (index + 1 < alarmEnabledCheckboxesOld.size()) {
                        // Only the next row is unlocked, so rows must be enabled in order.
                        alarmEnabledCheckboxesOld.get(index + 1).setDisable(false);
                    }
                } else {
                    // 禁用下一行及之后所有行的复选框
                    for (int j = index + 1; j < alarmEnabledCheckboxesOld.size(); j++) {
                        // Example: with rows 1 to 4 checked, unchecking row 2 disables and
                        // unchecks rows 3 to 6; each unchecked row's own listener then clears its
                        // threshold.
                        alarmEnabledCheckboxesOld.get(j).setDisable(true);
                        alarmEnabledCheckboxesOld.get(j).setSelected(false);
                    }
                }

                // Fields follow the box, and a disabled row's threshold is emptied so
                // buildAlarmInfoDTO treats it as unset.
                setAlarmFieldsEnabled(index, newVal);
                if (!newVal) {
                    thresholdField.setText("");
                }

                // This second check uses lastClickedAlarmIndex, so it corrects the row whose mode
                // changed last rather than this row.
                if (newVal) {
                    checkAlarmModeLimit();
                }
            });


            // 监听报警模式变化
            alarmModeGroups.get(index).selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
                // The toggle becomes null while a group is being switched, so only a real
                // selection records the row and runs the limit.
                if (newVal != null) {
                    lastClickedAlarmIndex = index; // 记录当前修改的 checkbox
                    checkAlarmModeLimit();
                }
            });

            // 监听报警类型变化
            alarmTypeGroups.get(index).selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
                // A type change refreshes the unit and reinstalls the input formatter, since the
                // allowed characters and range differ between temperature and humidity.
                String selectedType = getSelectedAlarmType(index);
                updateUnitLabel(selectedType, index);
                updateInputFormat(index, thresholdField);
            });

            // 监听报警模式变化（重复性检测）
            alarmModeGroups.get(index).selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
                // The duplicate check compares only type and threshold text, so re-running it on
                // mode or method changes catches a duplicate that already exists.
                checkForDuplicateAlarms(index, thresholdField);  // 重复性检测
            });

            // 监听报警方式变化（重复性检测）
            alarmMethodGroups.get(index).selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
                checkForDuplicateAlarms(index, thresholdField);  // 重复性检测
            });

            // 监听阈值输入（重复性检测）
            thresholdField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
                // On leaving the field the order is duplicate check, then range and conflict
                // validation (which may clear or rewrite the text), then range correction.
                if (!isFocused) {
                    checkForDuplicateAlarms(index, thresholdField); // 重复性检测
                    validateAlarmThreshold(index, thresholdField);

                    // 范围矫正
                    forceRangeCorrection(thresholdField);
                }
            });

            // 初始化状态
            setAlarmFieldsEnabled(index, checkBox.isSelected());
            // Brings each row's fields, unit and formatter in line with the defaults before any
            // user input.
            updateUnitLabel(getSelectedAlarmType(index), index);
            updateInputFormat(index, thresholdField);
        }
        // 温度单位变化时更新所有相关标签
        initializeStringComboBox(temperatureUnitsOld, List.of("°C", "°F"), "°C");
        // Only temperature rows change unit; humidity rows keep "%RH".
        temperatureUnitsOld.valueProperty().addListener((obs, oldVal, newVal) -> {
            for (int i = 0; i < alarmTypeGroups.size(); i++) {
                String alarmType = getSelectedAlarmType(i);
                if (isTemperatureAlarm(alarmType)) {
                    updateUnitLabel(alarmType, i);
                }
            }
        });
    }
    // 获取选中的报警类型
    private String getSelectedAlarmType(int index) {
        // Returns the selected button's display text, or null when the group has no selection.
        Toggle typeToggle = alarmTypeGroups.get(index).getSelectedToggle();
        return typeToggle != null ? ((RadioButton) typeToggle).getText() : null;
    }

    /**
     * 更新输入格式，限制用户输入
     */
    private void updateInputFormat(int index, TextField thresholdField) {
        // isTemperature is fixed when the formatter is built; a later type change installs a new
        // formatter through the type listener.
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();
        Toggle typeToggle = alarmTypeGroups.get(index).getSelectedToggle();
        String alarmType = typeToggle instanceof RadioButton ? ((RadioButton) typeToggle).getText() : "";
        boolean isTemperature = resourceBundle.getString("config.alarm.alarmType.content.temp").equals(alarmType);

        // The filter only shapes characters; the range limits are applied by the converter when
        // the text is committed.
        UnaryOperator<TextFormatter.Change> filter = change -> {
            // An empty text is always accepted so the field can be cleared. Temperature allows a
            // single leading minus and digits, while humidity allows digits only (USB_V2
            // thresholds are whole numbers). The filter also checks setText, so forceRangeCorrection's
            // two-decimal text is refused; the converter below clamps the committed value.
            String newText = change.getControlNewText();
            if (newText.isEmpty()) return change;
            if (isTemperature) {
                return newText.matches("-?\\d*") ? change : null;
            }
            return newText.matches("\\d*") ? change : null;
        };

        // 使用转换器进行实时范围矫正
        StringConverter<Integer> converter = new StringConverter<Integer>() {
            @Override
            public String toString(Integer object) {
                return object == null ? "" : String.valueOf(object);
            }

            @Override
            public Integer fromString(String string) {
                // Example: "250" committed in a °C temperature row converts to 200, in a °F row to
                // 250, and in a humidity row to 100.
                if (string == null || string.isEmpty()) return null;
                try {
                    int value = Integer.parseInt(string);
                    // 实时范围矫正
                    if (isTemperature) {
                        // The unit is read at commit time, so switching °C/°F changes the range
                        // without reinstalling the formatter.
                        if ("°F".equals(temperatureUnitsOld.getValue())) {
                            return Math.max(-328, Math.min(392, value));
                        }
                        return Math.max(-200, Math.min(200, value));
                    }
                    return Math.max(0, Math.min(100, value));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        };

        // Filter and converter share this row's isTemperature, so both always agree on the row
        // type.
        thresholdField.setTextFormatter(new TextFormatter<>(converter, null, filter));
    }

    // 唯一性验证
    private void checkForDuplicateAlarms(int index, TextField currentField) {
        // Only runs when both a type and some text exist; blank rows never count as duplicates.
        String currentType = getSelectedAlarmType(index);
        String currentValue = currentField.getText();

        // 仅在类型和值同时存在时检查
        if (currentType != null && !currentValue.isEmpty()) {
            // Fixed to six rows. Example: two temperature rows with text "25" match, but "25" and
            // "25.0" do not, since raw text is compared.
            for (int i = 0; i < 6; i++) {
                if (i == index) continue;

                String type = getSelectedAlarmType(i);
                String value = alarmThresholdsOld.get(i).getText();

                // 严格的重复检测
                if (currentType.equals(type) && currentValue.equals(value)) {
                    // Clearing and alerting are deferred to the FX queue because this runs inside
                    // a focus or toggle listener of the same field.
                    Platform.runLater(() -> {
                        currentField.clear();
                        showDuplicateAlert();
                    });
                    return;
                }
            }
        }
    }

    private void showDuplicateAlert() {
        // Uses show(), which returns at once; the guard stays raised until onHidden runs.
        if (isAlertShowing) return;
        isAlertShowing = true;
        ResourceBundle resourceBundle= LanguageUtils.getResourceBundle();

        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(resourceBundle.getString("config.alert.title"));
        alert.setHeaderText(null);
        alert.setContentText(resourceBundle.getString("config.alert.duplicate.content"));
        // 自定义的按钮（"确认"）
        ButtonType okButton = new ButtonType(resourceBundle.getString("config.alert.button.confirm"), ButtonBar.ButtonData.OK_DONE);
        // 清空默认的按钮
        alert.getButtonTypes().setAll(okButton);

        alert.setOnHidden(e -> isAlertShowing = false);
        alert.show();
    }

    /**
     * 检查报警模式限制，确保最多只能设置 3 个高报警和 3 个低报警。
     */
    private void checkAlarmModeLimit() {
        // 如果正在初始化，则跳过
        if (isInitializing) {
            return;
        }

        // Counts include the row being corrected, so a limit is exceeded only at four. Example:
        // rows 1 to 3 high and row 4 switched to high give 4 > 3, so row 4 is set back to low.
        ResourceBundle resourceBundle= LanguageUtils.getResourceBundle();
        int highAlarmCount = 0;
        int lowAlarmCount = 0;

        // 统计已选的高/低报警数量
        for (int i = 0; i < alarmEnabledCheckboxesOld.size(); i++) {
            if (alarmEnabledCheckboxesOld.get(i).isSelected()) {
                if (alarmModeGroups.get(i).getSelectedToggle() instanceof RadioButton selectedMode) {
                    Object modeValue = selectedMode.getUserData();
                    if ("high".equals(modeValue)) {
                        highAlarmCount++;
                    } else if ("low".equals(modeValue)) {
                        lowAlarmCount++;
                    }
                }
            }
        }

        // 只针对当前点击的 `checkbox` 进行限制
        if (lastClickedAlarmIndex != -1 && alarmEnabledCheckboxesOld.get(lastClickedAlarmIndex).isSelected()) {
            if (alarmModeGroups.get(lastClickedAlarmIndex).getSelectedToggle() instanceof RadioButton selectedMode) {
                Object modeValue = selectedMode.getUserData();
                // Setting the other mode fires this row's mode listener again, which re-runs this
                // check with the new mode.
                if ("high".equals(modeValue) && highAlarmCount > MAX_HIGH_ALARM_SELECTION) {
                    showAlert(resourceBundle.getString("config.alert.title"),
                    resourceBundle.getString("config.alert.contentHigh"));
                    modeLowButtons.get(lastClickedAlarmIndex).setSelected(true);
                } else if ("low".equals(modeValue) && lowAlarmCount > MAX_LOW_ALARM_SELECTION) {
                    showAlert(resourceBundle.getString("config.alert.title"),
                    resourceBundle.getString("config.alert.contentLow"));
                    modeHighButtons.get(lastClickedAlarmIndex).setSelected(true);
                }
            }
        }
    }

    private void checkAlarmModeLimitForEnable(int currentIndex) {
        // 如果正在初始化，则跳过
        if (isInitializing) {
            return;
        }

        // Counts exclude the row being enabled, so reaching three already blocks it; the
        // comparison below therefore uses >= where checkAlarmModeLimit uses >.
        ResourceBundle resourceBundle= LanguageUtils.getResourceBundle();
        int highAlarmCount = 0;
        int lowAlarmCount = 0;

        // 统计已选的高/低报警数量
        for (int i = 0; i < alarmEnabledCheckboxesOld.size(); i++) {
            if (i == currentIndex) continue; // 跳过当前选中的 checkbox

            if (alarmEnabledCheckboxesOld.get(i).isSelected()) {
                if (alarmModeGroups.get(i).getSelectedToggle() instanceof RadioButton selectedMode) {
                    Object modeValue = selectedMode.getUserData();
                    if ("high".equals(modeValue)) {
                        highAlarmCount++;
                    } else if ("low".equals(modeValue)) {
                        lowAlarmCount++;
                    }
                }
            }
        }

        // 检查当前 `checkbox` 的 `RadioButton` 是否可以选择
        if (alarmModeGroups.get(currentIndex).getSelectedToggle() instanceof RadioButton selectedMode) {
            Object modeValue = selectedMode.getUserData();
            // Example: three enabled high rows and row 4 enabled with its default high give 3 >=
            // 3, so row 4 is switched to low before the alert.
            if ("high".equals(modeValue) && highAlarmCount >= MAX_HIGH_ALARM_SELECTION) {
                modeLowButtons.get(currentIndex).setSelected(true);
                showAlert(resourceBundle.getString("config.alert.title"),
                        resourceBundle.getString("config.alert.contentHigh"));
            } else if ("low".equals(modeValue) && lowAlarmCount >= MAX_LOW_ALARM_SELECTION) {
                modeHighButtons.get(currentIndex).setSelected(true);
                showAlert(resourceBundle.getString("config.alert.title"),
                        resourceBundle.getString("config.alert.contentLow"));
            }
        }
    }
    // 为了前端弹窗提示报警模式和报警类型必须有选项
    boolean validateAlarmModeAndMethod() {
        // 检查每个报警组的触发模式和触发方式是否已选择，只有在报警复选框被启用时才进行校验
        for (int i = 0; i < alarmEnabledCheckboxesOld.size(); i++) {
            // 仅当当前报警复选框被激活时才进行校验
            if (alarmEnabledCheckboxesOld.get(i).isSelected()) {
                // 检查触发模式和触发方式是否已选择
                if (alarmModeGroups.get(i).getSelectedToggle() == null || alarmMethodGroups.get(i).getSelectedToggle() == null) {
                    // Only checked rows are inspected; an unchecked row with no selection still
                    // passes.
                    return false;  // 如果任何一个未选择，返回 false
                }
            }
        }
        return true;  // 所有启用的报警复选框的触发模式和触发方式都已选择
    }

    /**
     * 更新单位标签
     */
    private void updateUnitLabel(String alarmType, int index) {
        // Any type other than temperature or humidity, including null, leaves the unit blank.
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();
        Label unitLabel = getUnitLabelByIndex(index);

        if (unitLabel == null) return;

        // The temperature unit text is copied as is, so the label shows "°C" or "°F".
        String tempUnit = temperatureUnitsOld.getValue();
        if (resourceBundle.getString("config.alarm.alarmType.content.temp").equals(alarmType)) {
            unitLabel.setText(tempUnit);
        } else if (resourceBundle.getString("config.alarm.alarmType.content.hum").equals(alarmType)) {
            unitLabel.setText("%RH");
        } else {
            unitLabel.setText("");
        }
    }
    // 根据索引获取对应的unitLabel
    private Label getUnitLabelByIndex(int index) {
        // Indexes outside 0 to 5 return null, and updateUnitLabel then does nothing.
        switch(index) {
            case 0: return unitOld1;
            case 1: return unitOld2;
            case 2: return unitOld3;
            case 3: return unitOld4;
            case 4: return unitOld5;
            case 5: return unitOld6;
            default: return null;
        }
    }

    /**
     * The enable box itself is untouched; type buttons are reached through the row's toggle group
     * and the rest through the index lists.
     */
    private void setAlarmFieldsEnabled(int index, boolean enable) {
        for (Toggle toggle : alarmTypeGroups.get(index).getToggles()) {
            if (toggle instanceof RadioButton) {
                ((RadioButton) toggle).setDisable(!enable);
            }
        }
        // The disable values are !enable, so passing true unlocks every field of the row.
        modeHighButtons.get(index).setDisable(!enable);
        modeLowButtons.get(index).setDisable(!enable);
        methodSingleButtons.get(index).setDisable(!enable);
        methodCumuButtons.get(index).setDisable(!enable);
        alarmThresholdsOld.get(index).setDisable(!enable);
        alarmHoursListOld.get(index).setDisable(!enable);
        alarmMinutesListOld.get(index).setDisable(!enable);
    }

    public void initializeComboBoxes() {
        // Sets defaults before any device data is read; updateComboBoxes later replaces most of
        // these items and values.
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();
        // 通用时间组件初始化
        initializeIntegerComboBox(hoursOld, 0, 24, 0);
        // Ranges are inclusive, so minutes and seconds offer 0 to 59.
        initializeIntegerComboBox(minutesOld, 0, 59, 0);
        initializeIntegerComboBox(seconds, 0, 59, 0);
        // recordDay starts with 0 to 320 until updateRecordCycleLimit rebuilds it from the device
        // maximum.
        initializeIntegerComboBox(recordDay, 0, 320, 0);
        initializeIntegerComboBox(recordHour, 0, 24, 0);
        initializeIntegerComboBox(recordMinute, 0, 59, 0);

        initializeIntegerComboBox(startDayOld, 0, 180, 0);
        initializeIntegerComboBox(startHoursOld, 0, 24, 0);
        initializeIntegerComboBox(startMinutesOld, 0, 59, 0);
        // The start-day box stays greyed out, so the start delay is set by hours and minutes only.
        startDayHbox.setDisable(true);
        // 添加监听器，当小时为 24 时，禁用分钟的选择
        startHoursOld.valueProperty().addListener((observable, oldValue, newValue) -> {
            // 当小时为 24 时，重置分钟为 0 并禁用
            if (newValue != null) {
                // At 24 hours the minutes are pinned to 0 and locked, which caps the delay at
                // 24:00; any other hour unlocks them.
                if (newValue == 24) {
                    startMinutesOld.setValue(0);
                    startMinutesOld.setDisable(true);
                    // 使分钟选择器不可交互
                } else {
                    startMinutesOld.setDisable(false);
                }
            }
        });

        // 定时启动的时间选项
        initializeIntegerComboBox(startModeHourOld, 0, 23, null);
        initializeIntegerComboBox(startModeMinutesOld, 0, 59, null);
        initializeIntegerComboBox(startModeSecond, 0, 59, null);
        // The converter shows two digits (7 becomes "07"), shows null as empty, and turns
        // unparsable text into 0.
        startModeHourOld.setConverter(comboBoxConverter());
        startModeMinutesOld.setConverter(comboBoxConverter());
        startModeSecond.setConverter(comboBoxConverter());
        // 初始化带国际化的下拉框
        initializeStringComboBox(utcOld, generateUtcItems(), "UTC+00:00");
        // Item text comes from the bundle, and getStartModeValue maps the same text back to device
        // codes.
        initializeStringComboBox(startModeOld, List.of(
                resourceBundle.getString("config.basic.startMode.content.button"),
                resourceBundle.getString("config.basic.startMode.content.software"),
                resourceBundle.getString("config.basic.startMode.content.timeStart")
        ),resourceBundle.getString("config.basic.startMode.content.button"));

        initializeStringComboBox(temperatureUnitsOld, List.of("°C", "°F"), "°C");
        initializeStringComboBox(pressureUnits, List.of("bar", "kPa", "psi"), "bar");
        initializeStringComboBox(dateFormatOld, List.of("MM/DD/YY HH:MM:SS", "DD/MM/YY HH:MM:SS", "YY/MM/DD HH:MM:SS"), "YY/MM/DD HH:MM:SS");
        // reportFormat的选项和默认值
        initializeStringComboBox(reportFormateOld, List.of("PDF", "CSV", "PDF&CSV"), "PDF");

        // PDF和CSV切换
        reportFormateOld.valueProperty().addListener((observable, oldValue, newValue) -> {
            // CSV disables and clears the report password; this listener only fires on later
            // changes, by which time initialize has loaded the password component.
            if ("CSV".equals(newValue)) {
                reportPasswordController.setDisable(true);
                reportPasswordController.clear();
            } else {
                reportPasswordController.setDisable(false);
            }
        });


        initializeStringComboBox(stopModeOld, List.of(
                resourceBundle.getString("config.basic.stopMode.content.yes"),
                resourceBundle.getString("config.basic.stopMode.content.no")
        ),resourceBundle.getString("config.basic.stopMode.content.button"));
        initializeStringComboBox(repeatStartOld, List.of(
                resourceBundle.getString("config.basic.repeatStart.content.yes"),
                resourceBundle.getString("config.basic.repeatStart.content.no")
        ),resourceBundle.getString("config.basic.repeatStart.content.yes"));
        initializeStringComboBox(interimReportOld, List.of(
                resourceBundle.getString("config.basic.interimReport.content.yes"),
                resourceBundle.getString("config.basic.interimReport.content.no")
        ),resourceBundle.getString("config.basic.interimReport.content.yes"));
        initializeStringComboBox(pauseOld, List.of(
                resourceBundle.getString("config.basic.pause.content.yes"),
                resourceBundle.getString("config.basic.pause.content.no")
        ),resourceBundle.getString("config.basic.pause.content.yes"));
        initializeStringComboBox(reportLanguageOld, List.of(
                resourceBundle.getString("config.basic.reportLanguage.content.cn"),
                resourceBundle.getString("config.basic.reportLanguage.content.en"),
                resourceBundle.getString("config.basic.reportLanguage.content.ru"),
                resourceBundle.getString("config.basic.reportLanguage.content.de")
        ),resourceBundle.getString("config.basic.reportLanguage.content.en"));

        // 数据精度 默认值1 范围1~4
        initializeIntegerComboBox(dataPrecision, 1, 4, 1);

        initializeStringComboBox(highPrecision, List.of(
                resourceBundle.getString("config.basic.highPrecision.content.yes"),
                resourceBundle.getString("config.basic.highPrecision.content.no")
        ),resourceBundle.getString("config.basic.highPrecision.content.no"));

        // Item order here is display order only; getDevicePropertyValue maps temp 1, hum 2, pre 4,
        // tempHum 3 and tempPre 5.
        initializeStringComboBox(devicePropertyComboBox, List.of(
                resourceBundle.getString("config.basic.deviceProperty.content.temp"),
                resourceBundle.getString("config.basic.deviceProperty.content.hum"),
                resourceBundle.getString("config.basic.deviceProperty.content.pre"),
                resourceBundle.getString("config.basic.deviceProperty.content.tempHum"),
                resourceBundle.getString("config.basic.deviceProperty.content.tempPre")
        ),resourceBundle.getString("config.basic.deviceProperty.content.temp")); //设备属性

        initializeStringComboBox(loopRecord, List.of(
                resourceBundle.getString("config.basic.loopRecord.content.yes"),
                resourceBundle.getString("config.basic.loopRecord.content.no")
        ), resourceBundle.getString("config.basic.loopRecord.content.no")); //循环记录

        initializeStringComboBox(vibration, List.of(
                resourceBundle.getString("config.basic.vibration.content.yes"),
                resourceBundle.getString("config.basic.vibration.content.no")
        ), resourceBundle.getString("config.basic.vibration.content.no")); //振动功能

        initializeStringComboBox(light, List.of(
                resourceBundle.getString("config.basic.light.content.yes"),
                resourceBundle.getString("config.basic.light.content.no")
        ), resourceBundle.getString("config.basic.light.content.no")); //灯光功能

        // 初始化报警时间下拉框
        alarmHoursListOld.addAll(List.of(
                alarmHoursOld1, alarmHoursOld2, alarmHoursOld3,
                alarmHoursOld4, alarmHoursOld5, alarmHoursOld6
        ));
        alarmMinutesListOld.addAll(List.of(
                alarmMinutesOld1, alarmMinutesOld2, alarmMinutesOld3,
                alarmMinutesOld4, alarmMinutesOld5, alarmMinutesOld6
        ));
        // 初始化报警类型选项 - 使用国际化
        String tempAlarmType = resourceBundle.getString("config.alarm.alarmType.content.temp");
        String humAlarmType = resourceBundle.getString("config.alarm.alarmType.content.hum");

        // 初始化各行的选项按钮
        for (int i = 0; i < typeTempButtons.size(); i++) {
            typeTempButtons.get(i).setText(tempAlarmType);
            typeHumButtons.get(i).setText(humAlarmType);
            typeTempButtons.get(i).setSelected(true); // 默认选择温度
        }

        // 初始化报警模式选项 - 使用国际化
        for (int i = 0; i < modeHighButtons.size(); i++) {
            RadioButton highButton = modeHighButtons.get(i);
            RadioButton lowButton = modeLowButtons.get(i);

            highButton.setText(resourceBundle.getString("config.alarm.alarmMode.content.high"));
            highButton.setUserData("high");  // 设置 `userData`

            lowButton.setText(resourceBundle.getString("config.alarm.alarmMode.content.low"));
            lowButton.setUserData("low");  // 设置 `userData`

            modeHighButtons.get(i).setSelected(true); // 默认选择高报警
        }

        // 初始化报警方式选项 - 使用国际化
        String singleAlarmWay = resourceBundle.getString("config.alarm.alarmType.content.single");
        String cumuAlarmWay = resourceBundle.getString("config.alarm.alarmType.content.cumulative");

        for (int i = 0; i < methodSingleButtons.size(); i++) {
            methodSingleButtons.get(i).setText(singleAlarmWay);

            methodCumuButtons.get(i).setText(cumuAlarmWay);

            methodSingleButtons.get(i).setSelected(true);  // 默认选择单次报警
        }

        // 初始化报警小时和分钟下拉框
        for (ComboBox<Integer> alarmHours : alarmHoursListOld) {
            // Alarm delay hours run 0 to 24 and minutes 0 to 59; buildAlarmInfoDTO turns them into
            // minutes.
            initializeIntegerComboBox(alarmHours, 0, 24, 0);
        }
        for (ComboBox<Integer> alarmMinutes : alarmMinutesListOld) {
            initializeIntegerComboBox(alarmMinutes, 0, 59, 0);
        }

    }
    // 将各组件的值更新为设备读取的值
    public void updateComboBoxes(DeviceInfoDTO deviceInfo, AlarmInfoDTO alarmInfoDTO
            , List<AlarmPointDTO> alarmPoints, TripInfoDTO tripInfoDTO) {
        // Needs the DeviceSetDTO and ProbeInfoDTO already cached in ConfigContext, since both are
        // read without a null check.
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();
        DeviceSetDTO deviceSetDTO=ConfigContext.getDeviceSetDTO();
        ProbeInfoDTO probeInfoDTO=ConfigContext.getProbeInfoDTO();
        // secondInterval 为 1、2、4 时显示秒选项
                int collectInterval = deviceSetDTO.getSecondInterval();
                // Seconds are only shown for intervals 1, 2 and 4; hidden boxes are also unmanaged
                // so they leave no gap in the layout.
                boolean enableSeconds = collectInterval == 1 || collectInterval == 2 || collectInterval == 4;
                // 控制秒输入框可见性
                secondHbox.setVisible(enableSeconds);
                secondHbox.setManaged(enableSeconds);
                startTimeSecGroup.setVisible(enableSeconds);
                startTimeSecGroup.setManaged(enableSeconds);

        // 时间初始化
        int collectIntervalSeconds = deviceInfo.getCollectInterval();
        // Example: an interval of 5400 s splits into 1 hour and 30 minutes; with seconds enabled,
        // 5410 s also yields 10 seconds.
        int hours = collectIntervalSeconds / 3600;
        int minutes = (collectIntervalSeconds % 3600) / 60;
        // 分离秒初始化逻辑
        int seconds = 0;
        if (enableSeconds) {
            isSecondIntervalEnabled = true;
            seconds = collectIntervalSeconds % 60;
        }

        initializeIntegerComboBox(hoursOld, 0,24,hours);
                // An interval that splits into 0 h 0 m 0 s is shown as 1 minute, so the form never
                // starts with a zero interval.
                initializeIntegerComboBox(minutesOld,0,59,
                       (hours == 0 && minutes == 0 && seconds == 0) ? 1 : minutes);
        initializeIntegerComboBox(this.seconds, 0,59,seconds);

        // 记录周期限制
        int DDHHMM = deviceSetDTO.getWorkDaysMax();
        // Device limits are captured by the listener below and reused on every interval or format
        // change.
        int canRecordSeconds = deviceInfo.getCanRecordSeconds();
        int maxCsvSeconds = deviceSetDTO.getCsvCapacityMax();
        int maxPdfSeconds = deviceSetDTO.getPdfCapacityMax();
        // workDaysMax is shown as is and also used as the maximum day count in
        // updateRecordCycleLimit.
        workdaysMax.setText(String.valueOf(DDHHMM));

        // Ignores null values and otherwise recomputes the recording duration from the current
        // interval and report format.
        ChangeListener<Object> intervalListener = (obs, oldVal, newVal) -> {
            if (newVal != null) {
                // 间隔或报告格式变化时更新记录周期
                updateRecordCycleLimit(canRecordSeconds,DDHHMM,maxCsvSeconds, maxPdfSeconds);
            }
        };
        hoursOld.valueProperty().addListener(intervalListener);
        minutesOld.valueProperty().addListener(intervalListener);
        this.seconds.valueProperty().addListener(intervalListener);

        // 同时监听报告格式变化
        reportFormateOld.valueProperty().addListener(intervalListener);

        // addTimeListeners removes the three listeners before adding them, so repeated loads do
        // not stack them; the seconds listener is only attached when seconds are enabled.
        addTimeListeners(enableSeconds);

        // Time-Start逻辑
        String startModeString = getStartModeString(deviceInfo.getStartMode());
        // The start mode shown is worked out from the device code through getStartModeString.
        boolean isTimeStart = resourceBundle.getString("config.basic.startMode.content.timeStart").equals(startModeString);

        // 启动延迟时间初始化，根据开始模式是否为 Time-Start 设置启动延迟时间
        int startDelay = deviceInfo.getStartDelay();
        // Example: a 5400 s delay becomes 1 hour and 30 minutes; in timed start both are 0 because
        // the delay is shown by the date and time pickers.
        int startHours = startDelay / 3600;
        int startMinutes = (startDelay % 3600) / 60;
        initializeIntegerComboBox(startDayOld, 0, 180, isTimeStart ? 0 : 0);
        initializeIntegerComboBox(startHoursOld, 0, 24, isTimeStart ? 0 : startHours);
        // Seconds-capable devices lock the hour box and limit delay minutes to 0 to 30; others
        // allow 0 to 59.
        if (!enableSeconds){
            startHourHbox.setDisable(false);
            initializeIntegerComboBox(startMinutesOld, 0, 59, isTimeStart ? 0 : startMinutes);
        }else {
            startHourHbox.setDisable(true);
            initializeIntegerComboBox(startMinutesOld, 0, 30, isTimeStart ? 0 : startMinutes);
        }

        // 禁用 startDay 并保持默认值
        startDayHbox.setDisable(true);
        startDayHbox.setDisable(true);
        // 添加监听器，当小时为 24 时，禁用分钟的选择
        startHoursOld.valueProperty().addListener((observable, oldValue, newValue) -> {
            // 当小时为 24 时，重置分钟为 0 并禁用
            if (newValue != null) {
                if (newValue == 24) {
                    startMinutesOld.setValue(0);
                    startMinutesOld.setDisable(true);
                    // 使分钟选择器不可交互

                } else {
                    startMinutesOld.setDisable(false);
                }
            }
        });

        // 初始化
        initializeIntegerComboBox(startModeHourOld, 0, 23, null);
        initializeIntegerComboBox(startModeMinutesOld, 0, 59, null);
        initializeIntegerComboBox(startModeSecond, 0, 59, null);
        startModeHourOld.setConverter(comboBoxConverter());
        startModeMinutesOld.setConverter(comboBoxConverter());
        startModeSecond.setConverter(comboBoxConverter());
        // 初始化带国际化的下拉框
        String timeZone = deviceInfo.getTimeZone();//时区
        // UTC+XX:00和UTC+-XX:30处理
        initializeStringComboBox(utcOld, generateUtcItems(), timeZone);

        // 开始模式列表和 startModeOld 的选择动态填充
        Integer deviceCode = deviceSetDTO.getDeviceCode();
        String currentStartMode = getStartModeString(deviceInfo.getStartMode());
        List<String> startModeItems = new ArrayList<>();
        // Device code 0x50 omits the button start option, so only software and timed start are
        // offered.
        if (deviceCode != 0x50) {
            startModeItems.add(resourceBundle.getString("config.basic.startMode.content.button"));
        }
        startModeItems.add(resourceBundle.getString("config.basic.startMode.content.software"));
        startModeItems.add(resourceBundle.getString("config.basic.startMode.content.timeStart"));
        initializeStringComboBox(startModeOld, startModeItems, currentStartMode);

        // 如果是Time Start模式 初始化fromPC
        if (resourceBundle.getString("config.basic.startMode.content.timeStart").equals(currentStartMode)) {
            // Example: config time T and a device delay of 3600 s show T plus one hour in the
            // pickers; the seconds field keeps the computed second only when seconds are enabled.
            if(deviceInfo.getStartDelay()>0) {
                LocalDateTime fromPc = deviceSetDTO.getConfigTime() != null ? deviceSetDTO.getConfigTime() : LocalDateTime.now();
                fromPc = fromPc.plusSeconds(deviceInfo.getStartDelay());

                startModeDateOld.setValue(fromPc.toLocalDate());
                startModeHourOld.setValue(fromPc.getHour());
                startModeMinutesOld.setValue(fromPc.getMinute());
                if (enableSeconds) {
                    startModeSecond.setValue(fromPc.getSecond());
                } else {
                    startModeSecond.setValue(0);
                }
            }else {
                // With no stored delay the pickers show today's date at 00:00:00.
                startModeDateOld.setValue(LocalDate.now());
                startModeHourOld.setValue(0);
                startModeMinutesOld.setValue(0);
                if (enableSeconds){
                    startModeSecond.setValue(0);
                }else {
                    startModeSecond.setValue(0);
                }
            }
        } else {
            // 非Time-Start模式时清空时间选择
            startModeDateOld.setValue(null);
            startModeHourOld.setValue(null);
            startModeMinutesOld.setValue(null);
            if (enableSeconds){
                startModeSecond.setValue(null);
            }else {
                startModeSecond.setValue(null);
            }
        }

        // The property combo holds only the device's own property, so it cannot be changed to
        // another one.
        int deviceProperty = deviceInfo.getDeviceProperty();//设备属性
        String devicepropertyType = getDevicePropertyString(deviceProperty);
        List<String> devicepropertyTypeItems = List.of(devicepropertyType);
        initializeStringComboBox(devicePropertyComboBox, devicepropertyTypeItems, devicepropertyType);

        // Property 4 has no temperature unit group; for every other property the device's unit is
        // selected.
        if(deviceProperty==4){
            tempUnitGroup.setDisable(true);
        }else{
            String tempUnitTypeString = getTemperatureUnitString(deviceInfo.getTemperatureUnit());
            initializeStringComboBox(temperatureUnitsOld, List.of("°C", "°F"), tempUnitTypeString);
            tempUnitGroup.setDisable(false);
        }
        if(deviceProperty==4||deviceProperty==5){
            // The stored pressure unit (bits 2-3 of the unit word) picks psi, bar or kPa.
            String preUnitTypeString = getpressureUnitString(deviceInfo.getPressureUnit());
            // Pressure units exist only for properties 4 and 5; getPreUnitValue maps the selection
            // back to 0, 4 or 8.
            initializeStringComboBox(pressureUnits, List.of("psi", "bar", "kPa"), preUnitTypeString);
            preUnitGroup.setDisable(false);
        }else{
            preUnitGroup.setDisable(true);
        }

        String dateFormatString = getDateFormatString(deviceInfo.getDataFormat());
        initializeStringComboBox(dateFormatOld, List.of("MM/DD/YY HH:MM:SS", "DD/MM/YY HH:MM:SS", "YY/MM/DD HH:MM:SS"), dateFormatString);

        // 报告格式根据后端值动态初始化
        String reportFormatString = getReportFormatString(deviceInfo.getReportFormat());
        initializeStringComboBox(reportFormateOld, List.of("PDF", "CSV", "PDF&CSV"), reportFormatString);

        // PDF和CSV切换
        reportFormateOld.valueProperty().addListener((observable, oldValue, newValue) -> {
            if ("CSV".equals(newValue)) {
                reportPasswordController.setDisable(true);
                reportPasswordController.clear();
            } else {
                reportPasswordController.setDisable(false);
            }
        });

        // Device code 0x50 empties and greys the stop mode; getStopModeValue then sees null and
        // falls back to 1.
        if (deviceCode == 0x50) {
            stopModeOld.getItems().clear();
            stopModeOld.setValue(null);
            stopModeGroup.setDisable(true);
        } else {
            // 停止模式
            String stopModeString = getStopModeString(deviceInfo.getStopMode());
            initializeStringComboBox(stopModeOld, List.of(
                    resourceBundle.getString("config.basic.stopMode.content.yes"),
                    resourceBundle.getString("config.basic.stopMode.content.no")
            ), stopModeString);
            stopModeGroup.setDisable(false);
        }

        String highPrecisionString  = getHighPrecisionString(probeInfoDTO.getData1Precision());
        int highPrecisionFlag = deviceSetDTO.getSetHighPrecision();
        // A high-precision flag of 0 greys both the high-precision and the data-precision groups;
        // data precision is then held at 1.
        if(highPrecisionFlag==0){
            highPrecision.getItems().clear();
            //置灰
            highPrecision.setValue(null);
            highPrecisionGroup.setDisable(true);
        }else{
            initializeStringComboBox(highPrecision, List.of(
                    resourceBundle.getString("config.basic.highPrecision.content.yes"),
                    resourceBundle.getString("config.basic.highPrecision.content.no")
            ), highPrecisionString);
            highPrecisionGroup.setDisable(false);
        }

        //数据精度(1~4)
        int data1Precision = probeInfoDTO.getData1Precision();
        // Otherwise data precision offers 1 to 4 and selects the probe's value.
        if(highPrecisionFlag==0){
            dataPrecision.getItems().clear();
            dataPrecision.setValue(1);
            dataPrecisionGroup.setDisable(true);
        }else{
            initializeIntegerComboBox(dataPrecision, 1, 4, data1Precision);
            dataPrecisionGroup.setDisable(false);
        }
        // 重启功能
        String reuseString = getReuseString(deviceInfo.getReuse());
        // deviceSet 为0时重启功能置灰
        if (deviceSetDTO.getSetRestart()==0){
            // Each capability flag of 0 empties its combo, clears its value and greys its group;
            // otherwise the options return and the device value is selected.
            repeatStartOld.getItems().clear();
            repeatStartOld.setValue(null);
            repeatStartGroup.setDisable(true);
        }else {
            initializeStringComboBox(repeatStartOld, List.of(
                    resourceBundle.getString("config.basic.repeatStart.content.yes"),
                    resourceBundle.getString("config.basic.repeatStart.content.no")
            ), reuseString);
            repeatStartGroup.setDisable(false);
        }

        // 中间报告（临时报告）
        String temporaryReportString = getTemporaryReportString(deviceInfo.getTemporaryReport());
        if (deviceSetDTO.getSetReport()==0){
            interimReportOld.getItems().clear();
            interimReportOld.setValue(null);
            reportGroup.setDisable(true);
        }else {
            initializeStringComboBox(interimReportOld, List.of(
                    resourceBundle.getString("config.basic.interimReport.content.yes"),
                    resourceBundle.getString("config.basic.interimReport.content.no")
            ), temporaryReportString);
            reportGroup.setDisable(false);
        }

        // 暂停功能
        String pauseString = getPauseString(deviceInfo.getPauseFunction());
        if (deviceSetDTO.getSetPause()==0){
            pauseOld.getItems().clear();
            pauseOld.setValue(null);
            pauseGroup.setDisable(true);
        }else {
            initializeStringComboBox(pauseOld, List.of(
                    resourceBundle.getString("config.basic.pause.content.yes"),
                    resourceBundle.getString("config.basic.pause.content.no")
            ), pauseString);
            pauseGroup.setDisable(false);
        }
        // 报表语言动态选项
        String[] names = {
                resourceBundle.getString("config.basic.reportLanguage.content.en"),
                resourceBundle.getString("config.basic.reportLanguage.content.cn"),
                resourceBundle.getString("config.basic.reportLanguage.content.ru"),
                resourceBundle.getString("config.basic.reportLanguage.content.de")
        };
        // Each flag indexes names in the order en, cn, ru, de. Example: flags [1, 0] offer the cn
        // text then the en text, and the first entry is selected.
        List<Integer> listA = deviceSetDTO.getPdfLanguageFlags();
        List<String> listB = new ArrayList<>();
        for (int num : listA) {
            listB.add(names[num]);
        }
        // 动态更新选中项（默认显示B1的第一个元素，即A1[0]对应的名称）
        String defaultSelection = listB.isEmpty() ? names[0] : listB.get(0);
        // With no flags the list is empty while names[0] is still set as the value.
        initializeStringComboBox(reportLanguageOld, listB, defaultSelection);

        //Password
        // Safely set the initial passwords

        String devicePWD = alarmInfoDTO.getSoftwarePassword().trim();
        // Passwords are trimmed and applied later on the FX queue; a missing controller skips the
        // step.
        if (devicePasswordController != null) {
            Platform.runLater(() -> {
                devicePasswordController.setPassword(devicePWD);
            });
        }
        String reportPWD = alarmInfoDTO.getReportPassword().trim();
        if (reportPasswordController != null) {
            Platform.runLater(() -> {
                reportPasswordController.setPassword(reportPWD);
            });
        }
        // Trip code and description are shown exactly as read.
        String tripCodeInfoDTOTripCode = tripInfoDTO.getTripCode();
        tripCode.setText(tripCodeInfoDTOTripCode);
        String tripDescription = tripInfoDTO.getTripDesc();
        tripDescriptionOld.setText(tripDescription);

        // 更新报警参数
        // 通过循环遍历 alarmPoints 列表来更新报警参数，确保每个报警点的设置被正确地更新到界面上
        isInitializing = true; // 在更新之前设置标志位为 true
        // Runs for at most six points; isInitializing, raised just above, keeps the mode-limit
        // checks silent while rows are set.
        for (int i = 0; i < alarmPoints.size() && i < alarmTypeGroups.size(); i++) {
            AlarmPointDTO alarmPoint = alarmPoints.get(i);
            boolean isAlarmEnabled = alarmPoint.getAlarmStatus() == 1;

            // Rows are processed in order, so checking row i unlocks row i+1 before that row is
            // handled.
            alarmEnabledCheckboxesOld.get(i).setSelected(isAlarmEnabled);
            setAlarmFieldsEnabled(i, isAlarmEnabled);

            if (isAlarmEnabled) {
                // 设置报警类型
                if (alarmPoint.getAlarmProperty() == 1) {
                    typeTempButtons.get(i).setSelected(true);
                } else {
                    typeHumButtons.get(i).setSelected(true);
                }

                // 设置报警模式
                if (alarmPoint.getAlarmType() == 1) {
                    modeHighButtons.get(i).setSelected(true);
                } else {
                    modeLowButtons.get(i).setSelected(true);
                }

                // 设置报警方式
                if (alarmPoint.getAlarmWay() == 1) {
                    methodSingleButtons.get(i).setSelected(true);
                } else {
                    methodCumuButtons.get(i).setSelected(true);
                }
                // stripTrailingZeros then toPlainString gives "25.5" for 25.50 and "30" for 30.00.
                alarmThresholdsOld.get(i).setText(alarmPoint.getAlarmThreshold().stripTrailingZeros().toPlainString());

                // 设置延迟时间
                int delay = alarmPoint.getAlarmDelay();
                // Delay is stored in minutes. Example: 125 gives 2 hours and 5 minutes.
                alarmHoursListOld.get(i).setValue(delay / 60);
                alarmMinutesListOld.get(i).setValue(delay % 60);
            } else {
                // 如果报警未启用，清空阈值
                alarmThresholdsOld.get(i).clear();
            }
        }
        // Lowered after the loop so later user changes run the limit checks again.
        isInitializing = false; //重置标志位



        // 由0或1决定是否置灰
        //循环记录标志集
        String loopRecordString = getLoopRecordString(deviceInfo.getLoopRecording());
        // Same pattern as the groups above: a flag of 0 empties and greys the group, otherwise the
        // device value is selected.
        if (deviceSetDTO.getSetLoopRecord()==0){
            loopRecord.getItems().clear();
            loopRecord.setValue(null);
            recordingGroup.setDisable(true);
        } else {
            initializeStringComboBox(loopRecord, List.of(
                    resourceBundle.getString("config.basic.interimReport.content.yes"),
                    resourceBundle.getString("config.basic.interimReport.content.no")
            ),loopRecordString);
            recordingGroup.setDisable(false);
        }

        String vibrationString = getVibrationString(deviceInfo.getVibration());
        if(deviceSetDTO.getVibration()==0){
            vibration.getItems().clear();
            vibration.setValue(null);
            vibrationGroup.setDisable(true);
        } else {
            initializeStringComboBox(vibration, List.of(
                    resourceBundle.getString("config.basic.vibration.content.yes"),
                    resourceBundle.getString("config.basic.vibration.content.no")
            ),vibrationString);
        }

        String lightString = getLightString(deviceInfo.getLight());
        if(deviceSetDTO.getLight()==0){
            light.getItems().clear();
            light.setValue(null);
            lightGroup.setDisable(true);
        } else {
            initializeStringComboBox(light,List.of(
                    resourceBundle.getString("config.basic.light.content.yes"),
                    resourceBundle.getString("config.basic.light.content.no")
            ),lightString);
        }

        // 根据设备类型置灰部分报警

        if(deviceCode==0x50 || deviceCode==0x51){
            // 报警1,2可以配置，3，4，5，6不行
            alarmGroup3.setDisable(true);
            // For device codes 0x50 and 0x51 only rows 1 and 2 can be edited; the rows still exist
            // in every list and are read by the build methods.
            alarmGroup4.setDisable(true);
            alarmGroup5.setDisable(true);
            alarmGroup6.setDisable(true);
        }else {
            alarmGroup3.setDisable(false);
            alarmGroup4.setDisable(false);
            alarmGroup5.setDisable(false);
            alarmGroup6.setDisable(false);
        }

    }


    // 处理记录周期异常问题
    public void updateWorkDays() {
        // Both locals hold minutes. Example: 200 days gives 288000, above the cap of 259200, so
        // the combos are reset to 180 d 0 h 0 m.
        workDaysModified = true;
        int selectedTotalSeconds = getSelectedTotalMinutes();
        int maxWorkSeconds = calculateMaxWorkMinutes();

        if (selectedTotalSeconds > maxWorkSeconds) {
            setWorkDaysByTotalMinutes(maxWorkSeconds);
        }
    }

    /**
     * Null combos count as 0. Example: 1 d 2 h 3 m gives 1440 + 120 + 3 = 1563 minutes.
     */
    private int getSelectedTotalMinutes() {
        int days = recordDay.getValue() == null ? 0 : recordDay.getValue();
        int hours = recordHour.getValue() == null ? 0 : recordHour.getValue();
        int minutes = recordMinute.getValue() == null ? 0 : recordMinute.getValue();
        return days * 24 * 60 + hours * 60 + minutes;
    }

    private void setWorkDaysByTotalMinutes(int totalMinutes) {
        // Example: 1563 minutes splits into 1 day, 2 hours and 3 minutes; 259200 gives 180, 0 and
        // 0.
        int days = totalMinutes / (24 * 60);
        int hours = (totalMinutes % (24 * 60)) / 60;
        int minutes = (totalMinutes % 60);
        recordDay.setValue(days);
        recordHour.setValue(hours);
        recordMinute.setValue(minutes);
    }

    private int calculateMaxWorkMinutes() {
        // Returns the fixed cap of 180 × 1440 = 259200 minutes.
        int maxDays = 180;
        return 259200; // 180 天对应的分钟数
    }

    /**
     * 计算总共能记录的秒数。
     * <p>
     * 此方法通过获取当前输入框中的值（小时、分钟、秒）来计算记录间隔的秒数，并根据报表格式调整最终结果。
     * 如果任一时间值为空或间隔总和为零，则直接返回0。
     * PDF格式时乘以PDF容量，其他格式乘以CSV容量。
     *
     * @return 总共能记录的秒数，根据所选报表格式进行调整
     */
    private int calculateWorkSeconds(int maxCsvSeconds,int maxPdfSeconds) {
        // Any null part gives 0, which leaves the recording duration at 0 days.
        Integer hour = hoursOld.getValue();
        Integer minute = minutesOld.getValue();
        Integer second = seconds.getValue();
        // 时间为null时无需计算
        if(hour==null || minute==null || second==null) return 0;

        // Seconds count only when the seconds interval is enabled. Example: 0 h 5 m gives 300 s.
        int totalSecond = (isSecondIntervalEnabled ? second : 0) + minute*60+ hour*60*60;
        if (totalSecond == 0) return 0;
        // Format code 0 (PDF) uses the PDF capacity; CSV and PDF&CSV use the CSV capacity.
        // Example: 300 s × 1000 gives 300000.
        return totalSecond*(getReportFormatValue(reportFormateOld.getValue())==0?maxPdfSeconds:maxCsvSeconds);
    }


    /**
     * 更新记录周期限制：
     * 1. 根据实时间隔计算总记录秒数
     * 2. 应用最小限制
     * 3. 分解并填充到天、小时、分钟输入框
     */
    private void updateRecordCycleLimit(int canRecordSeconds,int maxDays, int maxCsvSeconds, int maxPdfSeconds) {
        // 避免重复初始化

        if (recordDay.getItems().size() != maxDays + 1) {
            // Items are rebuilt only when their count changes: 0 to maxDays has maxDays + 1
            // entries, hours 0 to 23 have 24 and minutes 60.
            initializeIntegerComboBox(recordDay, 0, maxDays, 0);
        }
        if (recordHour.getItems().size() != 24) {
            initializeIntegerComboBox(recordHour, 0, 23, 0);
        }
        if (recordMinute.getItems().size() != 60) {
            initializeIntegerComboBox(recordMinute, 0, 59, 0);
        }


        // 取计算结果与实际最大的记录秒数的更小有效值
        long totalSeconds = Math.min(calculateWorkSeconds(maxCsvSeconds,maxPdfSeconds),
                canRecordSeconds);

        // 分解时间
        int days = (int) (totalSeconds / (24 * 3600));
        // The smaller of the computed and the device-reported time is split. Example: 90061 s
        // gives 1 d 1 h 1 m; the leftover second is dropped.
        int hours = (int) ((totalSeconds % (24 * 3600)) / 3600);
        int minutes = (int) ((totalSeconds % 3600) / 60);


        // Beyond maxDays the duration is capped at exactly maxDays with 0 hours and 0 minutes.
        if (days > maxDays) {
            days = maxDays;
            hours = 0;
            minutes = 0;
        }


        recordDay.setValue(days);
        recordHour.setValue(hours);
        recordMinute.setValue(minutes);
    }

    private void addTimeListeners(boolean reportFormatStr) {
        // removeListener on a listener that is not attached does nothing, so this is safe on the
        // first call.
        hoursOld.valueProperty().removeListener(hoursListener);
        minutesOld.valueProperty().removeListener(minutesListener);
        seconds.valueProperty().removeListener(secondsListener);

        hoursOld.valueProperty().addListener(hoursListener);
        minutesOld.valueProperty().addListener(minutesListener);
        // The flag passed in is enableSeconds from updateComboBoxes; when false the seconds
        // listener stays detached.
        if (reportFormatStr) {
            seconds.valueProperty().addListener(secondsListener);
        }
    }

    // 统一处理时间逻辑的方法
    private void validateSecond() {
        // 获取当前值
        if (!secondHbox.isVisible()) {
            // secondHbox is only visible for seconds-capable devices, so other devices skip this
            // check.
            return; // 控件未显示，跳过验证
        }
        int hour = hoursOld.getValue() != null ? hoursOld.getValue() : 0;
        int minute = minutesOld.getValue() != null ? minutesOld.getValue() : 0;
        int second = seconds.getValue() != null ? seconds.getValue() : 0;
        // 将时间转换为总秒数
        int totalSeconds = hour * 3600 + minute * 60 + second;
        // 设置最大上限：23小时59分50秒
        int maxSeconds = 86390; // 23*3600 + 59*60 + 50

        // **仅当用户手动输入超过上限时才强制限制到 maxSeconds**
        if (totalSeconds > maxSeconds) {
            // Example: 24:00:00 is 86400 s, above 86390, so the interval becomes 23:59:50.
            hoursOld.setValue(23);
            minutesOld.setValue(59);
            seconds.setValue(50);
            return;
        }
        // A zero interval becomes 1 second.
        if(hour == 0 && minute== 0 && second==0){
            seconds.setValue(1);
        }

        if (hour == 24) {
            // 强制重置秒数为0并禁用
            seconds.setValue(0);
            seconds.setDisable(true);
        } else {
            seconds.setDisable(false);
        }
    }

    /**
     * 初始化秒数下拉框
     */
    private void initializeSecondsComboBox(int currentSeconds, int interval) {
        // 基础秒数：0, 10, 20, 30, 40, 50
        List<Integer> secondsList = new ArrayList<>();
        // Builds 0, 10, 20, 30, 40 and 50 as the base choices.
        for (int i = 0; i <= 50; i += 10) {
            secondsList.add(i);
        }


        // Interval 2 adds 5 and interval 4 adds 1. Example: interval 2 yields 0, 5, 10, 20, 30,
        // 40, 50 after sorting.
        if (interval == 2) {
            // 2Hz模式：添加5秒（保留10的整数倍）
            if (!secondsList.contains(5)) {
                secondsList.add(5);
            }
        } else if (interval == 4) {
            // 4Hz模式：添加1秒（保留10的整数倍）
            if (!secondsList.contains(1)) {
                secondsList.add(1);
            }
        }
        Collections.sort(secondsList); // 确保顺序
        // 更新下拉框
        seconds.getItems().setAll(secondsList);
        // 设置默认值
        if (secondsList.contains(currentSeconds)) {
            // The current second is kept only if it is one of the choices; otherwise the first
            // choice, 0, is selected.
            seconds.setValue(currentSeconds);
        } else {
            seconds.setValue(secondsList.get(0));
        }

    }

    private StringConverter<Integer> comboBoxConverter() {
        // A fresh converter per call; shared by the three timed-start combos.
        return new StringConverter<Integer>() {
            @Override
            public String toString(Integer value) {
                if (value == null) return "";
                return String.format("%02d", value);
            }
            @Override
            public Integer fromString(String str) {
                // Unparsable text becomes 0 instead of throwing.
                try {
                    return Integer.parseInt(str);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        };
    }

    public void updateRecordInterval(DeviceInfoDTO deviceInfo) {
        // Example: 3725 s gives 1 hour, 2 minutes and 5 seconds; the seconds are set whether or
        // not they are shown.
        int interval = deviceInfo.getCollectInterval();
        int hours = interval / 3600;
        int remainder = interval % 3600;
        int minutes = remainder / 60;
        int secs = remainder % 60;
        hoursOld.setValue(hours);
        minutesOld.setValue(minutes);
        seconds.setValue(secs);
    }

    // 根据设备属性显示可选的报警类型
    public void updateAlarmTypes(DeviceInfoDTO deviceInfo) {
        // Property 1 shows temperature only, 2 humidity only, and anything else, including a null
        // deviceInfo, shows both with temperature selected.
        for (int i = 0; i < typeTempButtons.size(); i++) {
            RadioButton tempButton = typeTempButtons.get(i);
            RadioButton humButton = typeHumButtons.get(i);
            switch (deviceInfo != null ? deviceInfo.getDeviceProperty() : -1) {
                case 1:
                    tempButton.setVisible(true);
                    humButton.setVisible(false);
                    tempButton.setSelected(true);
                    break;
                case 2:
                    tempButton.setVisible(false);
                    humButton.setVisible(true);
                    humButton.setSelected(true);
                    break;
                case 3:
                    tempButton.setVisible(true);
                    humButton.setVisible(true);
                    tempButton.setSelected(true);
                    break;
                default:
                    tempButton.setVisible(true);
                    humButton.setVisible(true);
                    tempButton.setSelected(true);
                    break;
            }
        }
    }

    public void handleSaveParameters() throws IOException {
        // validateAlarmSettings shows its own alert on failure and that alert is non-blocking, so
        // this second alert is dropped by the isAlertShowing guard.
        if (!validateAlarmSettings()) {
            showAlert(LanguageUtils.getResourceBundle().getString("config.alert.title"),
                    LanguageUtils.getResourceBundle().getString("config.alarm.settingsRequired"));
            return;
        }
        // The whole form is collected into an OldConfigDataDTO and passed to FxmlContext's
        // confirmation popup.
        FxmlContext.showConfirmationPopup(collectUserInput());
    }

    void showAlert(String title, String message) {
        ResourceBundle resourceBundle= LanguageUtils.getResourceBundle();
        // Returns without showing anything while another alert is up; show() does not block the
        // caller.
        if (isAlertShowing) return;

        isAlertShowing = true;
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // 自定义的按钮（"确认"）
        ButtonType okButton = new ButtonType(resourceBundle.getString("config.alert.button.confirm"));
        // 清空默认的按钮
        alert.getButtonTypes().setAll(okButton);

        // 设置关闭后标志位
        alert.setOnHidden(e -> isAlertShowing = false);
        // Non-blocking, so code after this call runs while the alert is still open.
        alert.show();
    }


    // 监听器
    private final ChangeListener<Integer> hoursListener = (obs, oldVal, newVal) -> {
        // Null values come from clearing the combo and are ignored.
        if (newVal == null) return;

        int hours = newVal;
        int minutes = minutesOld.getValue() != null ? minutesOld.getValue() : 0;
        int s = seconds.getValue() != null ? seconds.getValue() : 0;
        // Seconds are treated as enabled exactly when secondHbox is visible.
        boolean enableSeconds = secondHbox.isVisible(); // 使用UI可见性作为间隔功能启用标志

        // At 24 hours the minutes (and the seconds when shown) are pinned to 0 and locked.
        if (hours == 24) {
            // 禁用分钟和秒
            minutesOld.setValue(0);
            minutesOld.setDisable(true);
            if (enableSeconds) {
                seconds.setValue(0);
                seconds.setDisable(true);
            }
        } else {
            // 启用分钟
            minutesOld.setDisable(false);

            // 处理特殊时间
            if (hours == 0 && minutes == 0 && s == 0) {
                // Example: 0 h 0 m 0 s becomes 0 h 0 m 10 s with seconds, or 0 h 1 m without.
                if (enableSeconds) {
                    seconds.setValue(10);
                } else {
                    minutesOld.setValue(1); // 小时0分钟为0时自动设为1分钟
                }
            }
            // Between 1 and 23 hours the seconds box is unlocked when seconds are shown.
            if(hours>=1 && hours <=23) {
                if (minutes == 0 && !enableSeconds) {
                    minutesOld.setValue(0);
                }
                if(enableSeconds){
                    seconds.setDisable(false);
                }
            }
            if (enableSeconds && hours != 24) {
                seconds.setDisable(false);
            }
        }
        // validateSecond then applies the 23:59:50 cap and the minimum of 1 second.
        validateSecond(); // 每次小时变化后强制验证
    };

    private final ChangeListener<Integer> minutesListener = (obs, oldVal, newVal) -> {
        // Without seconds, 0 h 0 m is raised to 1 minute; with seconds the check is left to
        // validateSecond.
        if (newVal == null) return;
        int hours = hoursOld.getValue() != null ? hoursOld.getValue() : 0;
        int minutes = newVal;
        // Same visibility test as hoursListener, so both listeners agree on whether seconds are in
        // use.
        boolean enableSeconds = secondHbox.isVisible();

        // 特殊时间处理
        if (!enableSeconds && hours == 0 && minutes == 0) {
            minutesOld.setValue(1);
        }

        if (enableSeconds){
            validateSecond();
        }

    };

    private final ChangeListener<Integer> secondsListener = (obs, oldVal, newVal) -> {
        // Every seconds change goes through the cap and minimum in validateSecond.
        validateSecond();
    };

    private void initializeStringComboBox(ComboBox<String> comboBox, List<String> items, String defaultValue) {
        // Items are replaced as a whole; the value is set even when it is not one of the items,
        // and a null default clears the selection.
        comboBox.setItems(FXCollections.observableArrayList(items));
        if (defaultValue != null) {
            comboBox.setValue(defaultValue);
        } else {
            comboBox.getSelectionModel().clearSelection(); // 确保清除选择
        }
    }

    private List<String> generateUtcItems() {
        // 时区配置类 TimeZoneItem
        class TimeZoneItem {
            /**
             * Offset in hours is used only for sorting; the label is what the combo shows and what
             * ZoneId.of later parses.
             */
            double offset; // 实际时区偏移小时数（如-8.5）
            String label;   // 显示格式（如 "UTC-08:30"）

            TimeZoneItem(double offset, String label) {
                this.offset = offset;
                this.label = label;
            }
        }
        // Produces 49 labels: 25 from UTC+00:00 to UTC+12:00 in half-hour steps, UTC-00:30, and 23
        // from UTC-01:00 to UTC-12:00. Sorted by offset, descending, they run from UTC+12:00 down
        // to UTC-12:00.
        List<TimeZoneItem> timeZoneItems = new ArrayList<>();

        // 生成正向时区（UTC+00:00 到 UTC+12:00）
        for (int hour = 0; hour <= 12; hour++) {
            // UTC+HH:00（整时区）
            timeZoneItems.add(new TimeZoneItem(hour, String.format("UTC+%02d:00", hour)));
            // UTC+HH:30（半时区）
            if (hour != 12) { // UTC+12:30不存在
                timeZoneItems.add(new TimeZoneItem(hour + 0.5, String.format("UTC+%02d:30", hour)));
            }
        }

        // 特殊的 UTC-00:30 时区
        timeZoneItems.add(new TimeZoneItem(-0.5, "UTC-00:30"));

        // 生成负向时区（UTC-01:00 到 UTC-12:00）
        for (int hour = 1; hour <= 12; hour++) {
            // UTC-HH:00（整时区）
            timeZoneItems.add(new TimeZoneItem(-hour, String.format("UTC-%02d:00", hour)));
            // UTC-HH:30（半时区）
            if (hour != 12) { // UTC-12:30不存在
                timeZoneItems.add(new TimeZoneItem(-hour - 0.5, String.format("UTC-%02d:30", hour)));
            }
        }

        // 严格按实际时区偏移排序（降序）
        timeZoneItems.sort((a, b) -> Double.compare(b.offset, a.offset));

        // 转换为符号格式列表
        return timeZoneItems.stream()
                .map(item -> item.label)
                .collect(Collectors.toList());
    }

    private void initializeIntegerComboBox(ComboBox<Integer> comboBox, int min, int max, Integer defaultValue) {
        // rangeClosed includes both ends, so 0 to 24 gives 25 items; the list is copied into an
        // observable list.
        comboBox.setItems(FXCollections.observableArrayList(
                IntStream.rangeClosed(min, max).boxed().toList()
        ));
        // A null default leaves the combo empty, which the timed-start pickers use until a time is
        // chosen.
        comboBox.setValue(defaultValue);
        comboBox.setVisibleRowCount(10); // 下拉列表显示10行

    }

    private OldConfigDataDTO collectUserInput() {
        // Copies widget values as shown, without converting them to device codes.
        OldConfigDataDTO data = new OldConfigDataDTO();

        // 基础参数
        data.hours = hoursOld.getValue();
        data.minutes = minutesOld.getValue();
        // Without the seconds interval, seconds are reported as 1 and the enabled flag as 0.
        data.seconds = isSecondIntervalEnabled ? this.seconds.getValue() : 1;
        data.secondIntervalEnabled = isSecondIntervalEnabled ? 1 : 0;
        data.startDay = startDayOld.getValue();
        data.startHour = startHoursOld.getValue();
        data.startMinute = startMinutesOld.getValue();
        data.startMode = startModeOld.getValue();
        data.utc = utcOld.getValue();
        data.temperatureUnit = temperatureUnitsOld.getValue();
        data.dateFormat = dateFormatOld.getValue();
        data.reportFormat = reportFormateOld.getValue();
        data.stopMode = stopModeOld.getValue();
        data.repeatStart = repeatStartOld.getValue();
        data.interimReport = interimReportOld.getValue();
        data.pause = pauseOld.getValue();
        data.reportLanguage = reportLanguageOld.getValue();
        data.devicePassword = devicePasswordController.getPassword();
        data.reportPassword = reportPasswordController.getPassword();
        data.tripDescription = tripDescriptionOld.getText();
        data.startModeDate = startModeDateOld.getValue();

        // 报警参数
        for (TextField thresholdField : alarmThresholdsOld) {
            // Lists are appended in row order, so index i in each list is row i + 1.
            data.alarmThresholds.add(thresholdField.getText());
        }
        for (ComboBox<Integer> alarmHour : alarmHoursListOld) {
            data.alarmHours.add(alarmHour.getValue());
        }
        for (ComboBox<Integer> alarmMinute : alarmMinutesListOld) {
            data.alarmMinutes.add(alarmMinute.getValue());
        }
        for (Label unitLabel : unitLabels) {
            data.unitLabels.add(unitLabel.getText());
        }
        // 选择状态
        for (ToggleGroup group : alarmTypeGroups) {
            // A group with no selection contributes an empty string.
            RadioButton selected = (RadioButton) group.getSelectedToggle();
            data.alarmTypes.add(selected != null ? selected.getText() : "");
        }
        for (ToggleGroup group : alarmModeGroups) {
            RadioButton selected = (RadioButton) group.getSelectedToggle();
            data.alarmModes.add(selected != null ? selected.getText() : "");
        }
        for (ToggleGroup group : alarmMethodGroups) {
            RadioButton selected = (RadioButton) group.getSelectedToggle();
            data.alarmMethods.add(selected != null ? selected.getText() : "");
        }

        return data;
    }



    AlarmInfoDTO buildAlarmInfoDTO() {
        // Reads all six rows, including greyed or unchecked ones; a row counts as set only through
        // its threshold text.
        ResourceBundle resourceBundle= LanguageUtils.getResourceBundle();
        AlarmInfoDTO alarmInfoDTO = new AlarmInfoDTO();
        List<AlarmPointDTO> highAlarms = new ArrayList<>();
        List<AlarmPointDTO> lowAlarms = new ArrayList<>();
        List<AlarmPointDTO> unsetAlarms = new ArrayList<>();


        // Fixed to six rows to match the six threshold fields.
        for (int i = 0; i < 6; i++) {
            AlarmPointDTO alarmPoint = new AlarmPointDTO();
            String thresholdValue = alarmThresholdsOld.get(i).getText();

            // Blank text marks the point as unused with the 0xFFFFFF threshold and puts it in the
            // unset list.
            if (StringUtils.isBlank(thresholdValue)) {
                // 处理空阈值情况
                 // 使用0xFFFFFF代表"未设置"
                alarmPoint.setAlarmThreshold(UNSET_THRESHOLD);
                alarmPoint.setAlarmStatus(0);  // 强制置为未使用
                unsetAlarms.add(alarmPoint);
            } else{
                try {
                    // A parse failure also writes the unset threshold, but the point still goes on
                    // to the high or low list, where the comparators sort it last.
                    alarmPoint.setAlarmThreshold(new BigDecimal(thresholdValue));
                    alarmPoint.setAlarmStatus(1);} catch (NumberFormatException e) {
                    LoggingUtils.error("Invalid alarm threshold for Alarm Point {}", i+1, e);
                    // 设置为未使用状态
                    alarmPoint.setAlarmThreshold(UNSET_THRESHOLD);
                    alarmPoint.setAlarmStatus(0);
                }

                // Selected texts are compared with bundle strings below, so they must come from
                // the same language.
                String getAlarmTypeText = getSelectedText(alarmTypeGroups.get(i));
                String getAlarmModeText = getSelectedText(alarmModeGroups.get(i));
                String getAlarmMethodText = getSelectedText(alarmMethodGroups.get(i));

                // 给报警类型，报警模式，报警方式 赋值对应的读取值（单位、温度、湿度）
                String getAlarmHigh=resourceBundle.getString("config.alarm.alarmMode.content.high");
                String getAlarmLow=resourceBundle.getString("config.alarm.alarmMode.content.low");
                //初始化需要的原始数据
                String getAlarmSingle=resourceBundle.getString("config.alarm.alarmType.content.single");
                String getAlarmCumulative=resourceBundle.getString("config.alarm.alarmType.content.cumulative");
                String getAlarmTemp=resourceBundle.getString("config.alarm.alarmType.content.temp");
                String getAlarmHum=resourceBundle.getString("config.alarm.alarmType.content.hum");

                //将AlarmInfoDTO 解析出来的内容进行对比重新定义
                String getAlarmTypeTextResult = getAlarmModeText.equals(getAlarmHigh) ? "high" : "low";
                String getAlarmModeTextResult = getAlarmMethodText.equals(getAlarmSingle) ? "single" : "cumulative";
                    // Temperature is property 1 and humidity 2; neither match leaves the property
                    // unset.
                    if(getAlarmTemp.equals(getAlarmTypeText)){
                        alarmPoint.setAlarmProperty(1); //1 表示温度   2 表示湿度
                    }else if (getAlarmHum.equals(getAlarmTypeText)){
                        alarmPoint.setAlarmProperty(2);
                    }

                // Codes follow the chosen texts: high 1, low 2, single 1, cumulative 2.
                alarmPoint.setAlarmType(getAlarmTypeTextResult.equals("high") ? 1 : 2); // 1 表示高报警，2 表示低报警
                alarmPoint.setAlarmWay(getAlarmModeTextResult.equals("single") ? 1 : 2); // 1 表示单次报警，2 表示累计报警
                // 设置延迟时间（分钟）
                alarmPoint.setAlarmDelay(alarmHoursListOld.get(i).getValue() * 60 + alarmMinutesListOld.get(i).getValue());

                // Splits set points by mode so they can be sorted separately.
                if (alarmPoint.getAlarmType() == 1) {
                    highAlarms.add(alarmPoint);
                } else {
                    lowAlarms.add(alarmPoint);
                }

            }
        }
        // 高低报警排序
        highAlarms.sort((a, b) -> {
            // High thresholds sort ascending. Example: 30 and 25 become 25, 30.
            if (a.getAlarmThreshold().equals(UNSET_THRESHOLD)) {
                return 1;
            }
            if (b.getAlarmThreshold().equals(UNSET_THRESHOLD)) {
                return -1;
            }
            return a.getAlarmThreshold().compareTo(b.getAlarmThreshold());
        });

        lowAlarms.sort((a, b) -> {
            // Low thresholds sort descending. Example: -10 and 0 become 0, -10.
            if (a.getAlarmThreshold().equals(UNSET_THRESHOLD)) {
                return 1;
            }
            if (b.getAlarmThreshold().equals(UNSET_THRESHOLD)) {
                return -1;
            }
            return b.getAlarmThreshold().compareTo(a.getAlarmThreshold());
        });

        List<AlarmPointDTO> allAlarms = new ArrayList<>();
        // Final order is highs, then lows, then unset points.
        allAlarms.addAll(highAlarms);
        allAlarms.addAll(lowAlarms);
        allAlarms.addAll(unsetAlarms);
        alarmInfoDTO.setAlarmPointList(allAlarms);

        // Passwords come from the password components and are passed through unchanged.
        alarmInfoDTO.setSoftwarePassword(devicePasswordController.getPassword());
        alarmInfoDTO.setReportPassword(reportPasswordController.getPassword());

        return alarmInfoDTO;
    }

    private String getSelectedText(ToggleGroup group) {
        // Returns an empty string when nothing is selected, so callers can compare without a null
        // check.
        Toggle toggle = group.getSelectedToggle();
        return toggle != null ? ((RadioButton) toggle).getText() : "";
    }


    /**
     * 通用范围矫正方法（适用于所有输入）
     */
    private void forceRangeCorrection(TextField field) {
        // Parsed as a double; text that is not a number, including blank text, leads to "0.00".
        try {
            double value = Double.parseDouble(field.getText());
            // The row is found by the field's position in alarmThresholdsOld.
            int index = alarmThresholdsOld.indexOf(field);
            Toggle typeToggle = alarmTypeGroups.get(index).getSelectedToggle();
            String alarmType = typeToggle != null ? ((RadioButton) typeToggle).getText() : "";

            double correctedValue;
            // Ranges: °F -328 to 392, °C -200 to 200, humidity and anything else 0 to 100.
            // Example: 150 in a humidity row corrects to 100.
            if (LanguageUtils.getResourceBundle().getString("config.alarm.alarmType.content.temp").equals(alarmType)) {
                // 华氏度范围：-328 到 392
                // 摄氏度范围：-200 到 200
                if ("°F".equals(temperatureUnitsOld.getValue())) {
                    correctedValue = Math.max(-328, Math.min(392, value));
                } else {
                    correctedValue = Math.max(-200, Math.min(200, value));
                }
            } else {
                correctedValue = Math.max(0, Math.min(100, value));
            }
            field.setText(String.format("%.2f", correctedValue));
        } catch (NumberFormatException e) {
            field.setText("0.00");
        }
    }

    /**
     * 报警阈值验证（整合范围检查、最高报警、最低报警检查）
     */
    private void validateAlarmThreshold(int index, TextField thresholdField) {
        // Device property comes from the cached DeviceInfoDTO in ConfigContext.
        ResourceBundle resourceBundle= LanguageUtils.getResourceBundle();
        String inputText = thresholdField.getText();
        int productImp = ConfigContext.getDeviceInfoDTO().getDeviceProperty();
        if (StringUtils.isNotBlank(inputText)) {
            try {
                // 允许单独输入 '-'，暂不拦截
                if (inputText.equals("-")) {
                    // A lone minus returns before parsing, so the text is left as typed.
                    return;
                }

                // A lone "-" returns early and leaves the text as typed. Otherwise the range is
                // checked by device property: 1 checks temperature rows, 2 checks humidity rows,
                // and any other value checks both.
                BigDecimal value = new BigDecimal(inputText);
                String alarmType = getSelectedText(alarmTypeGroups.get(index));
                String alarmMode = getSelectedText(alarmModeGroups.get(index));
                String alarmWay = getSelectedText(alarmMethodGroups.get(index));
                if (productImp == 1) {
                    if (isTemperatureAlarm(alarmType)) {
                        validateTemperatureThreshold(index, value, alarmMode, thresholdField,resourceBundle);
                    }
                } else if (productImp == 2) {
                    if (isHumidityAlarm(alarmType)) {
                        validateHumidityThreshold(index, value, alarmMode, thresholdField,resourceBundle);
                    }
                } else {
                    if (isTemperatureAlarm(alarmType)) {
                        validateTemperatureThreshold(index, value, alarmMode, thresholdField,resourceBundle);
                    }
                    if (isHumidityAlarm(alarmType)) {
                        validateHumidityThreshold(index, value, alarmMode, thresholdField,resourceBundle);
                    }
                }
            } catch (NumberFormatException e) {
                // Text that BigDecimal cannot parse is cleared and reported with the blocking
                // alert.
                LoggingUtils.error("Invalid alarm threshold for Alarm Point {}", index + 1, e);
                thresholdField.clear();
                showAlert(resourceBundle.getString("config.alarm.showAlert3"));
            }
        }
    }

    /**
     * 温度阈值验证
     */
    private void validateTemperatureThreshold(int index, BigDecimal value, String alarmMode,
                                              TextField thresholdField,ResourceBundle resourceBundle) {
        // 检查低温报警与高温报警的冲突

        if (resourceBundle.getString("config.alarm.alarmMode.content.low").equals(alarmMode)) {
            // A low temperature must sit strictly below every set high temperature. Example: low
            // 30 against high 30 is rejected, so the field is cleared.
            for (int i = 0; i < alarmThresholdsOld.size(); i++) {
                if (index == i) continue;
                String t = getSelectedText(alarmTypeGroups.get(i));
                String m = getSelectedText(alarmModeGroups.get(i));
                if (resourceBundle.getString("config.alarm.alarmType.content.temp").equals(t) && resourceBundle.getString("config.alarm.alarmMode.content.high").equals(m)) {
                    String tStr = alarmThresholdsOld.get(i).getText();
                    // Blank high rows are skipped, so a low threshold is only compared with rows
                    // that hold a value.
                    if (StringUtils.isNotBlank(tStr) && value.compareTo(new BigDecimal(tStr)) >= 0) {
                        thresholdField.clear();
                        showAlert(resourceBundle.getString("config.alarm.showAlert"));
                        return;
                    }
                }
            }
        }

        // 检查高温报警与低温报警的冲突
        if (resourceBundle.getString("config.alarm.alarmMode.content.high").equals(alarmMode)) {
            // A high temperature must sit strictly above every set low temperature; equal values
            // are also rejected.
            for (int i = 0; i < alarmThresholdsOld.size(); i++) {
                if (index == i) continue;
                String t = getSelectedText(alarmTypeGroups.get(i));
                String m = getSelectedText(alarmModeGroups.get(i));
                if (resourceBundle.getString("config.alarm.alarmType.content.temp").equals(t) && resourceBundle.getString("config.alarm.alarmMode.content.low").equals(m)) {
                    String tStr = alarmThresholdsOld.get(i).getText();
                    if (StringUtils.isNotBlank(tStr) && value.compareTo(new BigDecimal(tStr)) <= 0) {
                        thresholdField.clear();
                        showAlert(resourceBundle.getString("config.alarm.showAlert2"));
                        return;
                    }
                }
            }
        }

        // 范围校验与自动修正
        BigDecimal bigDecimal;
        // The value is clamped to the unit's range and written back in BigDecimal form. Example:
        // 400 °F becomes 392.
        if ("°F".equals(temperatureUnitsOld.getValue())) {
            bigDecimal = value.max(new BigDecimal("-328")).min(new BigDecimal("392"));
        } else {
            bigDecimal = value.max(new BigDecimal("-200")).min(new BigDecimal("200"));
        }
        // Writing back also normalises the text, so "025" becomes "25".
        thresholdField.setText(bigDecimal.toString());
    }

    /**
     * 湿度阈值验证 (0%RH - 100%RH)
     */
    private void validateHumidityThreshold(int index, BigDecimal value, String alarmMode, TextField thresholdField,ResourceBundle resourceBundle) {
        // 检查低湿报警与高湿报警的冲突
        if (resourceBundle.getString("config.alarm.alarmMode.content.low").equals(alarmMode)) {
            // Humidity conflicts are strict in the other sense: a low 50 against a high 50 is
            // allowed, and only a low above a high is rejected.
            for (int i = 0; i < alarmThresholdsOld.size(); i++) {
                if (index == i) continue;
                alarmTypeGroups.get(i).getSelectedToggle();
                String t = getSelectedText(alarmTypeGroups.get(i));
                String m = getSelectedText(alarmModeGroups.get(i));
                if (resourceBundle.getString("config.alarm.alarmType.content.hum").equals(t) && resourceBundle.getString("config.alarm.alarmMode.content.high").equals(m)) {
                    String tStr = alarmThresholdsOld.get(i).getText();
                    if (StringUtils.isNotBlank(tStr) && value.compareTo(new BigDecimal(tStr)) > 0) {
                        thresholdField.clear();
                        showAlert(resourceBundle.getString("config.alarm.showAlert"));
                        return;
                    }
                }
            }
        }
        // 检查高湿报警与低湿报警的冲突
        if (resourceBundle.getString("config.alarm.alarmMode.content.high").equals(alarmMode)) {
            for (int i = 0; i < alarmThresholdsOld.size(); i++) {
                if (index == i) continue;
                alarmTypeGroups.get(i).getSelectedToggle();
                String t = getSelectedText(alarmTypeGroups.get(i));
                String m = getSelectedText(alarmModeGroups.get(i));
                if (resourceBundle.getString("config.alarm.alarmType.content.hum").equals(t) && resourceBundle.getString("config.alarm.alarmMode.content.low").equals(m)) {
                    String tStr = alarmThresholdsOld.get(i).getText();
                    // A high humidity is rejected only when below some low; equal values pass.
                    if (StringUtils.isNotBlank(tStr) && value.compareTo(new BigDecimal(tStr)) < 0) {
                        thresholdField.clear();
                        showAlert(resourceBundle.getString("config.alarm.showAlert2"));
                        return;
                    }
                }
            }
        }
        // 范围校验与自动修正
        BigDecimal bigDecimal = value.max(BigDecimal.ZERO).min(new BigDecimal("100"));
        // Clamped to 0 to 100. Example: 120 becomes 100.
        thresholdField.setText(bigDecimal.toString());

    }

    /**
     * Compares with the bundle's temperature text, so a null type is simply false.
     */
    private boolean isTemperatureAlarm(String alarmType) {
        ResourceBundle resourceBundle= LanguageUtils.getResourceBundle();
        return resourceBundle.getString("config.alarm.alarmType.content.temp").equals(alarmType);
    }

    private boolean isHumidityAlarm(String alarmType) {
        ResourceBundle resourceBundle= LanguageUtils.getResourceBundle();
        return resourceBundle.getString("config.alarm.alarmType.content.hum").equals(alarmType);
    }

    /**
     * Unlike the two-argument version this one blocks with showAndWait and uses the alarm alert
     * title and button.
     */
    private void showAlert(String message) {
        ResourceBundle resourceBundle= LanguageUtils.getResourceBundle();
        if (isAlertShowing) return;

        isAlertShowing = true;
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(resourceBundle.getString("config.alarm.showAlert.title"));
        alert.setHeaderText(null);
        alert.setContentText(message);
        // 自定义的按钮（"确认"）
        ButtonType okButton = new ButtonType(resourceBundle.getString("config.alarm.showAlert.button"));
        // 清空默认的按钮
        alert.getButtonTypes().setAll(okButton);

        // 设置关闭后标志位
        alert.setOnHidden(e -> isAlertShowing = false);
        alert.showAndWait();
    }


    /**
     * Information alert under the same guard; non-blocking.
     */
    void configSuccessAlert(String title, String message) {
        ResourceBundle resourceBundle= LanguageUtils.getResourceBundle();
        if (isAlertShowing) return;

        isAlertShowing = true;
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // 自定义的按钮（"确认"）
        ButtonType okButton = new ButtonType(resourceBundle.getString("config.alarm.showAlert.button"));
        // 清空默认的按钮
        alert.getButtonTypes().setAll(okButton);

        // 设置关闭后标志位
        alert.setOnHidden(e -> isAlertShowing = false);
        alert.show();
    }


    void validateAllAlarmThresholds() {
        // Validates every row; blank rows do nothing inside validateAlarmThreshold.
        for (int i = 0; i < alarmThresholdsOld.size(); i++) {
            validateAlarmThreshold(i, alarmThresholdsOld.get(i));
        }
    }

    /**
     * @FXML说明：这个注解用于将JavaFX控制器类中的字段或方法与FXML文件中的元素关联起来。
     * 当FXMLLoader加载FXML文件时，它会查找带有@FXML注解的成员变量或方法，并将它们绑定到FXML文件中具有相同ID的组件。
     */

    @FXML
    private void handleNextButton(MouseEvent event) {
        // 检查开始时间是否有效
        if (!validateStartTime()) {
            // The invalid case has already shown its alert in validateStartTime.
            return; // 如果时间无效，停止后续操作
        }
        // Index 1 is the alarm tab and index 0 the basic tab.
        tabPane.getSelectionModel().select(1);  // 切换到报警参数页面
        LoggingUtils.info("Switched to Alarm Parameters page.");
    }

    @FXML
    public void handleBackButton(MouseEvent mouseEvent) {
        // Goes back without any check.
        tabPane.getSelectionModel().select(0);  // 返回到基础参数页面
        // @handleBackButton用于响应“返回”按钮的点击事件，其功能是返回到基础参数页面。

    }

    DeviceInfoDTO buildDeviceInfoDTO() {
        // Starts from an empty DTO; only the device status is copied from the cached info.
        DeviceInfoDTO deviceInfoDTO = new DeviceInfoDTO();

        ResourceBundle resourceBundle= LanguageUtils.getResourceBundle();
        DeviceInfoDTO existingDeviceInfo = ConfigContext.getDeviceInfoDTO();
        DeviceSetDTO deviceSetDTO=ConfigContext.getDeviceSetDTO();
        if (existingDeviceInfo != null) {
            deviceInfoDTO.setDeviceStatus(existingDeviceInfo.getDeviceStatus());
        } else {
            // 处理缓存为空的情况
            LoggingUtils.warn("No cached device info found. SensorType and DeviceProperty will not be set.");
        }

        // The seconds interval from DeviceSetDTO, not the form, decides whether seconds count.
        int collectInterval = deviceSetDTO.getSecondInterval();
        if (collectInterval == 0){
            // Example: 1 h 30 m gives 90 minutes, sent as 5400 s; the seconds combo is ignored.
            int totalMinutes = hoursOld.getValue() * 60 + minutesOld.getValue();
            deviceInfoDTO.setCollectInterval(totalMinutes * 60);
        }else {
            // Example: 0 h 0 m 10 s gives 10 s.
            int totalSeconds = hoursOld.getValue() * 3600 + minutesOld.getValue() * 60 + seconds.getValue();
            deviceInfoDTO.setCollectInterval(totalSeconds);
        }

        // 获取StartMode
        int startMode = getStartModeValue(startModeOld.getValue());
        //TimeStart
        if(startMode == 8 && isTimeValid){
            // Timed start with a valid time needs the date, hour, minute and zone, plus seconds
            // when the interval uses them; a missing field posts an alert to the FX queue and
            // returns null, so callers must handle null.
            if (collectInterval == 0) {
                if (startModeDateOld.getValue() == null || startModeHourOld.getValue() == null
                        || startModeMinutesOld.getValue() == null || utcOld.getValue() == null) {
                    // 如果有字段为空，则显示提示
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.setTitle(resourceBundle.getString("config.alarm.startMode.timed.showAlert.title"));
                        alert.setHeaderText(null);
                        alert.setContentText(resourceBundle.getString("config.alarm.startMode.timed.showAlert.message"));
                        alert.showAndWait();
                    });
                    return null;
                }
            }else {
                if (startModeDateOld.getValue() == null || startModeHourOld.getValue() == null
                        || startModeMinutesOld.getValue() == null || startModeSecond.getValue() == null
                        || utcOld.getValue() == null) {
                    // 如果有字段为空，则显示提示
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.setTitle(resourceBundle.getString("config.alarm.startMode.timed.showAlert.title"));
                        alert.setHeaderText(null);
                        alert.setContentText(resourceBundle.getString("config.alarm.startMode.timed.showAlert.message"));
                        alert.showAndWait();
                    });
                    return null;
                }
            }
            // The target is built from the picker in local time; seconds are used only for a
            // nonzero seconds interval.
            int getYear = startModeDateOld.getValue().getYear();
            int getMonth = startModeDateOld.getValue().getMonthValue();
            int getDay = startModeDateOld.getValue().getDayOfMonth();
            int getHour = startModeHourOld.getValue();
            int getMinute =startModeMinutesOld.getValue();
            int getSecond = 0;
            if(collectInterval != 0) {
               getSecond = startModeSecond.getValue();
            }

            // 获取时区值
            ZoneId zoneId = ZoneId.of(utcOld.getValue());
            // 获取当前配置的时间
            ZonedDateTime configTime = configStartTime != null
                    ? configStartTime.atZone(zoneId)
                    : ZonedDateTime.now(zoneId);

            // 获取当前时间的年月日时分秒
            int getNowYear = configTime.getYear();
            int getNowMonth = configTime.getMonthValue();
            int getNowDay = configTime.getDayOfMonth();
            int getNowHour = configTime.getHour();
            int getNowMinute = configTime.getMinute();
            int getNowSecond = configTime.getSecond();

            // 构建目标时间和当前时间
            LocalDateTime targetTime = LocalDateTime.of(getYear, getMonth, getDay, getHour, getMinute, getSecond);
            // Both times are local times in the chosen zone. Example: config time 10:00:00 and
            // target 11:30:00 the same day give 5400 s.
            LocalDateTime currentTime = LocalDateTime.of(getNowYear, getNowMonth, getNowDay, getNowHour, getNowMinute, getNowSecond);
            //Duration 将整个时间差的跨度（年月日时分秒）扁平化地表示为总的秒数。
            //确认时差
            Duration duration = Duration.between(currentTime, targetTime);
            LoggingUtils.info("定时时间: {}", targetTime);
            LoggingUtils.info("配置时间: {}", configTime);




            // 获取总秒数
            long totalSeconds = duration.getSeconds();
            // 负值归零
            if(totalSeconds<0) totalSeconds = 0;
            // A target before the config time is sent as 0, meaning no delay.
            deviceInfoDTO.setStartDelay((int) totalSeconds);

        }else {
            // Otherwise the delay comes from the delay combos, also when timed start is selected
            // but the time is invalid. Example: 1 h 30 m gives 5400 s.
            deviceInfoDTO.setStartDelay((startHoursOld.getValue() * 60 + startMinutesOld.getValue()) * 60);
        }
        //Time Zone
        deviceInfoDTO.setTimeZone(utcOld.getValue());
        //高低报警阈值和报警符号
        List<AlarmPointDTO> alarmPointDTOList = buildAlarmInfoDTO().getAlarmPointList();
        // Uses the sorted points from buildAlarmInfoDTO; sign becomes 1 once any enabled
        // temperature point is found.
        int sign = 0;
        //初始化相反值
        int Hmax = 127;
        // Hmax starts at 127 and keeps the smallest high threshold, Lmax starts at -128 and keeps
        // the largest low one; intValue truncates toward zero. Example: highs 30.7 and 25 give 25;
        // lows -5 and 2.9 give 2.
        int Lmax = -128;
        for (AlarmPointDTO alarmPoint : alarmPointDTOList) {
            // Only enabled temperature points take part: buildAlarmInfoDTO assigns property 1 to
            // temperature and 2 to humidity.
            if (alarmPoint.getAlarmStatus() == 1 && alarmPoint.getAlarmProperty() == 1) {
                sign = 1;
                if (alarmPoint.getAlarmType() == 1) {
                    // 高报警阈值
                    Hmax = Math.min(Hmax, alarmPoint.getAlarmThreshold().intValue());
                } else if (alarmPoint.getAlarmType() == 2) {
                    // 低报警阈值
                    Lmax = Math.max(Lmax, alarmPoint.getAlarmThreshold().intValue());
                }
            }
        }

        // With no enabled temperature alarm, fixed sentinel values are sent for high, low and sign
        // in place of thresholds.
        if (sign == 0){
            // 数据无效时
            deviceInfoDTO.setAlarmHigh(0x7FFFFF);
            // Sentinels sent when no temperature alarm is set, with sign 1.
            deviceInfoDTO.setAlarmLow(0xFFFFFF);
            deviceInfoDTO.setAlarmSign(1);
        } else {
            deviceInfoDTO.setAlarmHigh(Hmax);
            deviceInfoDTO.setAlarmLow(Lmax);
            //赋值报警符号
            int alarmSign;
            // Example: Hmax 25 and Lmax 5 give 0; both negative give 3; Hmax 25 and Lmax -10 give
            // 1; Hmax -5 and Lmax 3, or any zero, fall to 2. With only high alarms Lmax stays
            // -128, giving 1.
            if (Hmax > 0 && Lmax > 0) {
                alarmSign = 0;//正温度
            } else if (Hmax < 0 && Lmax < 0) {
                alarmSign = 3;//负温度
            } else if (Lmax < 0) {
                alarmSign = 1;//正->负
            } else {
                alarmSign = 2;
            }//负->正
            deviceInfoDTO.setAlarmSign(alarmSign);
        }
        // Stop mode text maps to 1 for yes, 2 for no, and 1 for anything else, including null.
        deviceInfoDTO.setStopMode(getStopModeValue(stopModeOld.getValue()));
        int tempUnit = getTempUnitValue(temperatureUnitsOld.getValue());
        int rhUnit = 0;
        int illuminationUnit = 0;
        int angleradUnit = 0;
        // preUnit is already in bit positions 2 and 3 (psi 0, bar 4, kPa 8).
        int preUnit = getPreUnitValue(pressureUnits.getValue());
        // Packs units into one int: bit 0 temperature, bits 2 to 3 pressure, the byte at 8
        // humidity, 16 illumination, 24 angle. Example: kPa with °F gives 8 | 1 = 0x09.
        int unit = angleradUnit << 24
                | illuminationUnit << 16
                | rhUnit << 8
                | (preUnit & 0xC | tempUnit & 1);
        // 将单位设置到deviceInfoDTO中
        deviceInfoDTO.setUnit(unit);
        // 其他属性赋值
        deviceInfoDTO.setDataFormat(getDateFormatValue(dateFormatOld.getValue()));
        deviceInfoDTO.setReportFormat(getReportFormatValue(reportFormateOld.getValue()));

        deviceInfoDTO.setReportLanguage(getReportLanguageValue(reportLanguageOld.getValue()));

        deviceInfoDTO.setDeviceProperty(getDevicePropertyValue(devicePropertyComboBox.getValue()));
        // 记录周期

        int seconds = (recordDay.getValue()*24*60 + recordHour.getValue()*60 + recordMinute.getValue())*60 ;
        // Duration in seconds. Example: 1 d 2 h 3 m gives 1563 minutes, or 93780 s.
        deviceInfoDTO.setCanRecordSeconds(seconds);
        // Data precision is sent as shown; a greyed group holds 1.
        deviceInfoDTO.setDataPrecision(dataPrecision.getValue());
        deviceInfoDTO.setStartMode(getStartModeValue(startModeOld.getValue()));

        // 功能开关位编码
        deviceInfoDTO.setUserEnabledFeatures(
                (int) HexUtils.encodeFunctionSwitch(
                        resourceBundle.getString("config.basic.interimReport.content.yes").equals(interimReportOld.getValue())?1:0,
                        resourceBundle.getString("config.basic.pause.content.yes").equals(pauseOld.getValue())?1:0,
                        resourceBundle.getString("config.basic.repeatStart.content.yes").equals(repeatStartOld.getValue())?1:0,
                        resourceBundle.getString("config.basic.loopRecord.content.yes").equals(loopRecord.getValue())?1:0,
                        resourceBundle.getString("config.basic.highPrecision.content.yes").equals(highPrecision.getValue())?1:0
                )
        );

        // 传感器开关位编码
        deviceInfoDTO.setSensorSwitch(
                (int) HexUtils.encodeSensorSwitch(
                        resourceBundle.getString("config.basic.vibration.content.yes").equals(vibration.getValue())?1:0,
                        resourceBundle.getString("config.basic.light.content.yes").equals(light.getValue())?1:0
                )
        );

        return deviceInfoDTO;
    }

    private void restrictAsciiInput(TextArea textArea) {
        // Rejects Chinese characters, any non-ASCII text and more than 50 characters, so the
        // counter never passes 50.
        final int maxLength = 50;
        textArea.setTextFormatter(new TextFormatter<>(change -> {
            // 检查是否包含中文字符
            if (containsChinese(change.getControlNewText())) {
                // Every Chinese character here is also non-ASCII, so the ASCII test alone would
                // reject the same changes.
                return null;
            }
            // 检查是否仅包含 ASCII 字符
            if (!isAscii(change.getControlNewText())) {
                return null;
            }
            // 限制输入长度
            if (change.getControlNewText().length() > maxLength) {
                return null;
            }
            return change;
        }));

        // 添加监听器实时更新字数统计
        textArea.textProperty().addListener((obs, oldText, newText) -> {
            // Shows the current length against 50 after every change.
            int textLength = (newText != null) ? newText.length() : 0;
            if(tripDescCharCountLabel != null) {
                tripDescCharCountLabel.setText(textLength + "/50");
            }
        });
    }

    // 限制长度且只允许字母和数字
    private TextFormatter<String> createLengthAndDigitFormatter(int maxLength) {
        // Example with max 6: "abc123" is accepted, "abc-12" and "abc1234" are refused.
        return new TextFormatter<>(change -> {
            String newText = change.getControlNewText();
            if (newText.length() > maxLength) return null;
            if (!newText.matches("[a-zA-Z0-9]*")) return null;
            return change;
        });
    }

    private void restrictInputLength(PasswordController controller, int maxLength) {
        // Both the visible and the masked field get their own formatter, so either view applies
        // the same rule.
        controller.getVisibleField().setTextFormatter(createLengthAndDigitFormatter(maxLength));
        controller.getHiddenField().setTextFormatter(createLengthAndDigitFormatter(maxLength));
    }

    /**
     * 验证报警设置
     */
    boolean validateAlarmSettings() {
        // Stops at the first checked row with no mode or a blank threshold and shows one alert.
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();
        boolean isValid = true;
        for (int i = 0; i < alarmEnabledCheckboxesOld.size(); i++) {
            if (alarmEnabledCheckboxesOld.get(i).isSelected()) {
                Toggle alarmModeToggle = alarmModeGroups.get(i).getSelectedToggle();
                String alarmMode = "";
                if (alarmModeToggle instanceof RadioButton) {
                    alarmMode = ((RadioButton) alarmModeToggle).getText();
                }
                String threshold = alarmThresholdsOld.get(i).getText();
                // Mode text is empty only when no mode button is selected.
                if (alarmMode.isEmpty() || StringUtils.isBlank(threshold)) {
                    isValid = false;
                    break;
                }
            }
        }
        if (!isValid) {
            showAlert(resourceBundle.getString("config.alert.title"), resourceBundle.getString("config.alarm.settingsRequired"));
        }
        return isValid;
    }

    // Helper methods for character validation
    private boolean containsChinese(String text) {
        // Matches any character between U+4E00 and U+9FA5 anywhere in the text.
        return text.matches(".*[\\u4e00-\\u9fa5].*");
    }

    private boolean isAscii(String text) {
        // Anchored to the whole input, so an empty string passes.
        return text.matches("\\A\\p{ASCII}*\\z");
    }

    TripCodeInfoDTO buildTripCodeInfoDTO() {
        // Only the trip code is carried; buildTripInfoDTO also adds the description.
        TripCodeInfoDTO tripCodeInfoDTO = new TripCodeInfoDTO();
        String tripCodeInfoDTOTripCode = tripCode.getText();
        tripCodeInfoDTO.setTripCode(tripCodeInfoDTOTripCode);
        return tripCodeInfoDTO;
    }

    TripInfoDTO buildTripInfoDTO() {
        TripInfoDTO tripInfoDTO = new TripInfoDTO();
        //Trip Code
        String tripCodeInfoDTOTripCode = tripCode.getText();
        // Trip Description
        tripInfoDTO.setTripDesc(tripDescriptionOld.getText());
        //Trip Code
        tripInfoDTO.setTripCode(tripCodeInfoDTOTripCode);

        return tripInfoDTO;
    }

    ConfigCompleteDTO buildConfigTimeDTO() {
        ConfigCompleteDTO configCompleteDTO = new ConfigCompleteDTO();
        // Uses configStartTime, or now in the system zone, together with the selected zone label.
        configCompleteDTO.setConfigCompleteTime(configStartTime!=null? configStartTime: LocalDateTime.now());
        // 直接获取当前时区id
        configCompleteDTO.setTimeZone(utcOld.getValue());
        return configCompleteDTO;
    }

    /**
     * @documentation：获取对应的开始模式的值
     */
    private int getStartModeValue(String getStartMode) {
        // Button maps to 1, software to 2, timed start to 8, and unknown text to 1 with a warning.
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();
        String button = resourceBundle.getString("config.basic.startMode.content.button");
        String software = resourceBundle.getString("config.basic.startMode.content.software");
        String timeStart = resourceBundle.getString("config.basic.startMode.content.timeStart");

        if (getStartMode.equals(button)) {
            return 0x01;
        } else if (getStartMode.equals(software)) {
            return 0x02;
        } else if (getStartMode.equals(timeStart)) {
            return 8;
        } else {
            LoggingUtils.warn("Unknown start mode: {}", getStartMode);
            return 0x01; // 默认值
        }
    }

    /**
     * 获取报表语言的值
     */
    private int getReportLanguageValue(String reportLanguageOld) {
        // cn 0, en 1, ru 2, de 4; unknown text logs a warning and maps to 1.
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();
        String cn=resourceBundle.getString("config.basic.reportLanguage.content.cn");
        String en=resourceBundle.getString("config.basic.reportLanguage.content.en");
        String ru=resourceBundle.getString("config.basic.reportLanguage.content.ru");
        String de=resourceBundle.getString("config.basic.reportLanguage.content.de");

        if (reportLanguageOld.equals(cn)) {
            return 0;
        } else if (reportLanguageOld.equals(en)) {
            return 1;
        } else if (reportLanguageOld.equals(ru)) {
            return 2;
        } else if(reportLanguageOld.equals(de)){
            return 4;
        }else {
            LoggingUtils.warn("Unknown Report Language: {}", reportLanguageOld);
            return 0x01; // 默认值 (en)
        }
    }

    /**
     * @documentation：获取对应的设备属性的值
     */
    private int getDevicePropertyValue(String deviceProperty) {
        // Reverse of getDevicePropertyString; unknown text maps to 1 with a warning.
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();
        String temp = resourceBundle.getString("config.basic.deviceProperty.content.temp");
        String hum = resourceBundle.getString("config.basic.deviceProperty.content.hum");
        String pre = resourceBundle.getString("config.basic.deviceProperty.content.pre");
        String tempHum = resourceBundle.getString("config.basic.deviceProperty.content.tempHum");
        String tempPre = resourceBundle.getString("config.basic.deviceProperty.content.tempPre");

        if (deviceProperty.equals(temp)) {
            return 0x01;
        } else if (deviceProperty.equals(hum)) {
            return 0x02;
        } else if (deviceProperty.equals(pre)) {
            return 0x04;
        } else if (deviceProperty.equals(tempHum)) {
            return 0x03;
        } else if (deviceProperty.equals(tempPre)) {
            return 0x05;
        } else {
            LoggingUtils.warn("Unknown device property: {}", deviceProperty);
            return 0x01; // 默认值
        }
    }

    /**
     * @documentation：获取tempUnit的值
     */
    private int getTempUnitValue(String tempUnit) {
        // °C 0, °F 1, unknown 0 with a warning.
        String c = "°C";
        String f = "°F";
        if (tempUnit.equals(c)) {
            return 0x00;
        } else if (tempUnit.equals(f)) {
            return 0x01;
        } else {
            LoggingUtils.warn("Unknown tempUnit: {}", tempUnit);
            return 0x00; // 默认值
        }
    }

    /**
     * @documentation：获取preUnit的值
     */
    private int getPreUnitValue(String preUnit) {
        // Returns the pressure code already shifted into bits 2 and 3.
        String bar = "bar";
        String kPa = "kPa";
        String psi = "psi";
        if (preUnit.equals(psi)) {
            return 0x00;
        } else if (preUnit.equals(bar)) {
            return 0x04;
        } else if (preUnit.equals(kPa)) {
            return 0x08;
        } else {
            LoggingUtils.warn("Unknown preUnit: {}", preUnit);
            return 0x00; // 默认值
        }
    }

    /**
     * Inverse of getStartModeValue; an unknown code is shown as button start.
     */
    private String getStartModeString(int startModeValue) {
        String startModeString;
        switch (startModeValue) {
            case 0x01:
                startModeString = LanguageUtils.getResourceBundle().getString("config.basic.startMode.content.button");
                break;
            case 0x02:
                startModeString = LanguageUtils.getResourceBundle().getString("config.basic.startMode.content.software");
                break;

            case 8:
                startModeString = LanguageUtils.getResourceBundle().getString("config.basic.startMode.content.timeStart");
                break;
            default:
                startModeString = LanguageUtils.getResourceBundle().getString("config.basic.startMode.content.button"); // 默认值
                break;
        }
        return startModeString;
    }


    private int getStopModeValue(String stopMode) {
        // Calls equals on the bundle strings, so a null stop mode reaches the warning branch
        // instead of throwing.
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();
        String yes = resourceBundle.getString("config.basic.stopMode.content.yes");
        String no = resourceBundle.getString("config.basic.stopMode.content.no");
        resourceBundle.getString("config.basic.stopMode.content.usb");

        if (yes.equals(stopMode)) {
            return 0x01;
        } else if (no.equals(stopMode)) {
            return 0x02;
        } else {
            LoggingUtils.warn("Unknown stop mode: {}", stopMode);
            return 0x01; // 默认值
        }
    }

    /**
     * Codes 0 and 2 both show "no"; 1 and unknown codes show "yes".
     */
    private String getStopModeString(int stopModeValue) {
        String stopModeString;
        switch (stopModeValue) {
            case 0x01:
                stopModeString = LanguageUtils.getResourceBundle().getString("config.basic.stopMode.content.yes");
                break;
            case 0x00:
            case 0x02:
                stopModeString = LanguageUtils.getResourceBundle().getString("config.basic.stopMode.content.no");
                break;
            default:
                stopModeString = LanguageUtils.getResourceBundle().getString("config.basic.stopMode.content.yes"); // 默认值
                break;
        }
        return stopModeString;
    }
    /**
     * Loop record shows "yes" only for 1; 0 and unknown codes show "no".
     */
    private String getLoopRecordString(int loopRecordValue) {
        String loopRecordString;
        switch (loopRecordValue) {
            case 0x01:
                loopRecordString = LanguageUtils.getResourceBundle().getString("config.basic.loopRecord.content.yes");
                break;
            case 0x00:
                loopRecordString = LanguageUtils.getResourceBundle().getString("config.basic.loopRecord.content.no");
                break;
            default:
                loopRecordString = LanguageUtils.getResourceBundle().getString("config.basic.loopRecord.content.no"); // 默认值
                break;
        }
        return loopRecordString;
    }

    // 震动功能状态
    private String getVibrationString(int vibrationValue) {
        // Vibration shows "yes" only for 1; any other code shows "no".
        String vibrationString;
        switch (vibrationValue) {
            case 0x00:
                vibrationString = LanguageUtils.getResourceBundle().getString("config.basic.vibration.content.no");
                break;
            case 0x01:
                vibrationString = LanguageUtils.getResourceBundle().getString("config.basic.vibration.content.yes");
                break;
            default:
                vibrationString = LanguageUtils.getResourceBundle().getString("config.basic.vibration.content.no"); // 默认值
                break;
        }
        return vibrationString;
    }

    // 灯光功能状态
    private String getLightString(int lightValue) {
        // Light shows "yes" only for 1; any other code shows "no".
        String lightString;
        switch (lightValue) {
            case 0x00:
                lightString = LanguageUtils.getResourceBundle().getString("config.basic.light.content.no");
                break;
            case 0x01:
                lightString = LanguageUtils.getResourceBundle().getString("config.basic.light.content.yes");
                break;
            default:
                lightString = LanguageUtils.getResourceBundle().getString("config.basic.light.content.no"); // 默认值
                break;
        }
        return lightString;
    }
    /**
     * Unknown text maps to 2, while getDateFormatString shows an unknown code as the first format.
     */
    private int getDateFormatValue(String dateFormatValue) {
        int dateFormatInt;
        switch (dateFormatValue) {
            case "MM/DD/YY HH:MM:SS":
                dateFormatInt = 0x00;
                break;
            case "DD/MM/YY HH:MM:SS":
                dateFormatInt = 0x01;
                break;
            case "YY/MM/DD HH:MM:SS":
                dateFormatInt = 0x02;
                break;
            default:
                LoggingUtils.warn("Unknown DateFormat: {}", dateFormatValue);
                dateFormatInt = 0x02; // 默认值
                break;
        }
        return dateFormatInt;
    }
    /**
     * Inverse of getDateFormatValue; codes 0 to 2 match the three listed formats.
     */
    private String getDateFormatString(int dateFormatValue) {
        String dateFormatString;
        switch (dateFormatValue) {
            case 0x00:
                dateFormatString = "MM/DD/YY HH:MM:SS";
                break;
            case 0x01:
                dateFormatString = "DD/MM/YY HH:MM:SS";
                break;
            case 0x02:
                dateFormatString = "YY/MM/DD HH:MM:SS";
                break;
            default:
                dateFormatString = "MM/DD/YY HH:MM:SS"; // 默认值
                break;
        }
        return dateFormatString;
    }

    /**
     * PDF 0, CSV 1, PDF&CSV 2, unknown 0 with a warning; calculateWorkSeconds uses 0 to pick the
     * PDF capacity.
     */
    private int getReportFormatValue(String reportFormatValue) {
        int reportFormatInt;
        switch (reportFormatValue) {
            case "PDF":
                reportFormatInt = 0x00;
                break;
            case "CSV":
                reportFormatInt = 0x01;
                break;
            case "PDF&CSV":
                reportFormatInt = 0x02;
                break;
            default:
                LoggingUtils.warn("Unknown ReportFormat: {}", reportFormatValue);
                reportFormatInt = 0x00; // 默认值
                break;
        }
        return reportFormatInt;
    }
    /**
     * Inverse of getReportFormatValue; unknown codes show PDF.
     */
    private String getReportFormatString(int reportFormatValue) {
        String reportFormatString;
        switch (reportFormatValue) {
            case 0x00:
                reportFormatString = "PDF";
                break;
            case 0x01:
                reportFormatString = "CSV";
                break;
            case 0x02:
                reportFormatString = "PDF&CSV";
                break;
            default:
                reportFormatString = "PDF"; // 默认值
                break;
        }
        return reportFormatString;
    }

    /**
     * Repeat start shows "no" only for 0; 1 and unknown codes show "yes".
     */
    private String getReuseString(int reuseValue) {
        String reuseString;
        switch (reuseValue) {
            case 0x00:
                reuseString = LanguageUtils.getResourceBundle().getString("config.basic.repeatStart.content.no");
                break;
            case 0x01:
                reuseString = LanguageUtils.getResourceBundle().getString("config.basic.repeatStart.content.yes");
                break;
            default:
                reuseString = LanguageUtils.getResourceBundle().getString("config.basic.repeatStart.content.yes"); // 默认值
                break;
        }
        return reuseString;
    }
    /**
     * Codes 1 to 5 map to temp, hum, tempHum, pre and tempPre; unknown codes show temp.
     */
    private String getDevicePropertyString(int getDeviceProperty) {
        String devicePropertyString;
        switch (getDeviceProperty) {
            case 0x01:
                devicePropertyString = LanguageUtils.getResourceBundle().getString("config.basic.deviceProperty.content.temp");
                break;
            case 0x02:
                devicePropertyString = LanguageUtils.getResourceBundle().getString("config.basic.deviceProperty.content.hum");
                break;
            case 0x03:
                devicePropertyString = LanguageUtils.getResourceBundle().getString("config.basic.deviceProperty.content.tempHum");
                break;
            case 0x04:
                devicePropertyString = LanguageUtils.getResourceBundle().getString("config.basic.deviceProperty.content.pre");
                break;
            case 0x05:
                devicePropertyString = LanguageUtils.getResourceBundle().getString("config.basic.deviceProperty.content.tempPre");
                break;
            default:
                devicePropertyString = LanguageUtils.getResourceBundle().getString("config.basic.deviceProperty.content.temp"); // 默认值
                break;
        }
        return devicePropertyString;
    }

    // 获取高精度显示值
    private String getHighPrecisionString(int highPrecisionValue) {
        // Fed the probe's precision value: 0 shows "no", any other value "yes".
        String highPrecisionString;
        switch (highPrecisionValue) {
            case 0x00:
                highPrecisionString = LanguageUtils.getResourceBundle().getString("config.basic.highPrecision.content.no");
                break;
            case 0x01:
                highPrecisionString = LanguageUtils.getResourceBundle().getString("config.basic.highPrecision.content.yes");
                break;
            default:
                highPrecisionString = LanguageUtils.getResourceBundle().getString("config.basic.highPrecision.content.yes"); // 默认值
                break;
        }
        return highPrecisionString;
    }

    /**
     * Pause shows "no" only for 0; other codes show "yes".
     */
    private String getPauseString(int pauseValue) {
        String pauseString;
        switch (pauseValue) {
            case 0x00:
                pauseString = LanguageUtils.getResourceBundle().getString("config.basic.pause.content.no");
                break;
            case 0x01:
                pauseString = LanguageUtils.getResourceBundle().getString("config.basic.pause.content.yes");
                break;
            default:
                pauseString = LanguageUtils.getResourceBundle().getString("config.basic.pause.content.yes"); // 默认值
                break;
        }
        return pauseString;
    }

    /**
     * Interim report shows "no" only for 0; other codes show "yes".
     */
    private String getTemporaryReportString(int temporaryReportValue) {
        String temporaryReportString;
        switch (temporaryReportValue) {
            case 0x00:
                temporaryReportString = LanguageUtils.getResourceBundle().getString("config.basic.interimReport.content.no");
                break;
            case 0x01:
                temporaryReportString = LanguageUtils.getResourceBundle().getString("config.basic.interimReport.content.yes");
                break;
            default:
                temporaryReportString = LanguageUtils.getResourceBundle().getString("config.basic.interimReport.content.yes"); // 默认值
                break;
        }
        return temporaryReportString;
    }


    /**
     * Unit code 1 shows °F; 0 and unknown codes show °C.
     */
    private String getTemperatureUnitString(int temperatureUnitValue) {
        String temperatureUnitString;
        switch (temperatureUnitValue) {
            case 0x00:
                temperatureUnitString = "°C";
                break;
            case 0x01:
                temperatureUnitString = "°F";
                break;
            default:
                temperatureUnitString = "°C"; // 默认值
                break;
        }
        return temperatureUnitString;
    }
    /**
     * Matches the shifted codes 0, 4 and 8; unknown codes show psi.
     */
    private String getpressureUnitString(int pressureUnitValue) {
        String pressureUnitString;
        switch (pressureUnitValue) {
            case 0x00:
                pressureUnitString = "psi";
                break;
            case 0x01<<2:
                pressureUnitString = "bar";
                break;
            case 0x02<<2:
                pressureUnitString = "kPa";
                break;
            default:
                pressureUnitString = "psi"; // 默认值
                break;
        }
        return pressureUnitString;
    }

    // 根据文本选择ToggleButton (辅助方法，用于重置界面)
    private void selectToggleByText(ToggleGroup group, String text) {
        // 遍历 ToggleGroup 中的所有 RadioButton
        for (Toggle toggle : group.getToggles()) {
            // Selects the first button whose text equals the given text; with no match the group
            // is left unchanged.
            if (toggle instanceof RadioButton radioButton) {
                // 检查按钮的文本是否匹配
                if (text.equals(radioButton.getText())) {
                    // 如果匹配，则选中该按钮
                    group.selectToggle(radioButton);
                    return;
                }
            }
        }
    }

}
