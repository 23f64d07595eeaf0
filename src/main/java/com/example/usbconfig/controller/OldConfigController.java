/*
 * Drives a two-tab JavaFX form that reads a device's settings and turns edits back into device
 * values: a basic-parameters tab and an alarm tab with six index-aligned alarm rows. initialize
 * sets defaults, builds the row lists, loads two password sub-views and attaches listeners.
 * updateComboBoxes later fills the form from the device DTOs and ConfigContext, with
 * isInitializing muting the mode-limit and duplicate checks meanwhile. Next checks the timed start
 * and Save checks thresholds before the confirmation popup. The build methods turn the form back
 * into device codes, and showDialog keeps at most one alert open.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.OldConfigDataDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.ProductModelEnum;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;

/**
 * USB_V1 配置页控制器（编码见 OldDeviceInfoCodec、OldAlarmInfoCodec、OldTripInfoCodec）
 */
public class OldConfigController implements Initializable, LanguageUtils.LanguageListener {

    // ------------------ 基础参数 ------------------
    @FXML
    private TabPane tabPane;
    /**
     * Tab titles are rewritten by updateLabels on every language change.
     */
    @FXML
    private Tab basicParametersOld, alarmParametersOld;
    /**
     * All texts are set from the bundle in updateLabels; workDays shows the device's day count,
     * and tripDescCharCountLabel shows "length/50" for the description.
     */
    @FXML
    private Label logIntervalTitleOld, recordDurationTitleOld, workdaysDaysTitle, zoneTitleOld, startModeTitleOld,
            startTimeTitleOld, startDelayTitleOld, tempUnitTimeOld, dateFormatTitleOld, reportFormatTitleOld,
            stopModeTitleOld, repeatStartTitleOld, interimReportTitleOld, pauseTitleOld, devicepasswordTitleOld,
            reportPasswordTitleOld, tripDescTitleOld, tripDescCharCountLabel, workDays;
    /**
     * hoursOld, minutesOld and seconds form the logging interval, startHoursOld and
     * startMinutesOld the start delay, and startModeHourOld and startModeMinutesOld the time of
     * day for a timed start.
     */
    @FXML
    private ComboBox<Integer> hoursOld, minutesOld, seconds, startHoursOld, startMinutesOld,
            startModeHourOld, startModeMinutesOld;
    /**
     * utcOld holds strings such as "UTC+05:30" that go straight to ZoneId.of; the yes/no combos
     * are read back by comparing with localized bundle strings.
     */
    @FXML
    private ComboBox<String> utcOld, startModeOld, temperatureUnitsOld, dateFormatOld, reportFormateOld,
            stopModeOld, repeatStartOld, interimReportOld, pauseOld;
    /**
     * secondHbox is visible and managed only in second-level interval mode; startHourHbox is
     * disabled in that mode.
     */
    @FXML
    private HBox secondHbox, startHourHbox;
    /**
     * These containers are enabled or disabled as whole blocks; dateTimePickerContainer only for
     * timed start, startDelayGroupOld only for other start modes.
     */
    @FXML
    private VBox dateTimePickerContainer, startDelayGroupOld, stopModeGroup, repeatStartGroup, reportGroup, pauseGroup;
    /**
     * Holds null whenever the start mode is not timed, since handleStartModeChange clears it.
     */
    @FXML
    private DatePicker startModeDateOld;
    /**
     * Placeholders whose children are replaced by a loaded PasswordToggleField.
     */
    @FXML
    private StackPane devicePasswordContainer, reportPasswordContainer;
    @FXML
    private TextArea tripDescriptionOld;
    /**
     * nextButtonOld is disabled while a timed start has no valid time.
     */
    @FXML
    private Button nextButtonOld, backButton, saveButtonOld;

    // ------------------ 报警参数（第 1~6 组） ------------------
    @FXML
    private Label alarmTypeTitleOld, alarmModeTitleOld, alarmThresholdTitleOld, alarmMethodTitleOld, alarmDelayTitleOld;
    /**
     * Rows 3 to 6 are disabled for product codes 80 and 81 in updateComboBoxes.
     */
    @FXML
    private HBox alarmGroup3, alarmGroup4, alarmGroup5, alarmGroup6;
    /**
     * Ticking a box enables its row and unlocks the next box; box i+1 stays disabled until box i
     * is ticked.
     */
    @FXML
    private CheckBox alarmEnabledOld1, alarmEnabledOld2, alarmEnabledOld3, alarmEnabledOld4, alarmEnabledOld5, alarmEnabledOld6;
    /**
     * Each button's toggle group is fetched with getToggleGroup and listened to, so every radio
     * button here must belong to a group shared with its pair.
     */
    @FXML
    private RadioButton alarmTypeTemp1, alarmTypeTemp2, alarmTypeTemp3, alarmTypeTemp4, alarmTypeTemp5, alarmTypeTemp6;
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
    @FXML
    private TextField alarmThresholdOld1, alarmThresholdOld2, alarmThresholdOld3, alarmThresholdOld4, alarmThresholdOld5, alarmThresholdOld6;
    /**
     * Shows the temperature unit for temperature rows, otherwise "%RH".
     */
    @FXML
    private Label unitOld1, unitOld2, unitOld3, unitOld4, unitOld5, unitOld6;
    /**
     * Alarm delay hours 0 to 24; combined with the minutes below as hours*60+minutes.
     */
    @FXML
    private ComboBox<Integer> alarmHoursOld1, alarmHoursOld2, alarmHoursOld3, alarmHoursOld4, alarmHoursOld5, alarmHoursOld6;
    @FXML
    private ComboBox<Integer> alarmMinutesOld1, alarmMinutesOld2, alarmMinutesOld3, alarmMinutesOld4, alarmMinutesOld5, alarmMinutesOld6;

    // 同一下标对应同一组报警
    private List<CheckBox> alarmEnabledCheckboxes;
    /**
     * Index 0 to 5 is alarm row 1 to 6 in every list; filled in initializeAlarmComponents, which
     * must run before updateLabels reads them.
     */
    private List<RadioButton> typeTempButtons, typeHumButtons, modeHighButtons, modeLowButtons,
            methodSingleButtons, methodCumuButtons;
    private List<TextField> alarmThresholds;
    private List<Label> unitLabels;
    private List<ComboBox<Integer>> alarmHoursList, alarmMinutesList;

    /**
     * The position in this list is the device code: buildDeviceInfoDTO writes indexOf and
     * updateComboBoxes reads through itemOf, so reordering changes the codes.
     */
    private static final List<String> DATE_FORMATS = List.of("MM/DD/YY HH:MM:SS", "DD/MM/YY HH:MM:SS", "YY/MM/DD HH:MM:SS");
    /**
     * Positions are device codes as for DATE_FORMATS; the literal "CSV" is also matched in the
     * report-format listener.
     */
    private static final List<String> REPORT_FORMATS = List.of("PDF", "CSV", "PDF&CSV");
    /**
     * Upper bound on enabled rows sharing the high mode, and separately the low mode.
     */
    private static final int MAX_ALARMS_PER_MODE = 3;

    /**
     * Assigned through the loadPasswordField callback, only once the view has loaded.
     */
    private PasswordController devicePasswordController;
    private PasswordController reportPasswordController;
    /**
     * Guards showDialog; reset when the open alert is hidden.
     */
    private boolean isAlertShowing = false;
    /**
     * Result of the last handleTimeChange; read by validateStartTime.
     */
    private boolean isTimeValid = true;
    /**
     * True for secondInterval 1 or 2; changes the hour range, the zero-interval fallback and the
     * 12-hour limit on timed starts.
     */
    private boolean isSecondIntervalEnabled = false;
    // 回显设备参数时暂停报警数量与重复校验
    private boolean isInitializing = false;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Combo boxes first, so updateUnitLabel in the row setup already finds "°C" in
        // temperatureUnitsOld.
        initializeComboBoxes();
        // Must precede updateLabels, which indexes the row lists built here.
        initializeAlarmComponents();
        restrictAsciiInput(tripDescriptionOld);
        // The report password controller must exist before setupListeners attaches the
        // report-format listener that uses it.
        loadPasswordField(devicePasswordContainer, controller -> devicePasswordController = controller);
        loadPasswordField(reportPasswordContainer, controller -> reportPasswordController = controller);
        LanguageUtils.addLanguageListener(this);
        updateLabels(LanguageUtils.getResourceBundle());
        // The default start mode is button start, so the date and time pickers start disabled.
        dateTimePickerContainer.setDisable(true);
        // Listeners come last, so the defaults above fire neither handleIntervalChange nor
        // handleStartModeChange.
        setupListeners();
    }

    @Override
    public void onLanguageChange() {
        // The bundle is read again, so the texts follow whatever language is current.
        updateLabels(LanguageUtils.getResourceBundle());
    }

    /**
     * 密码框为单独加载的 PasswordToggleField，限制为 6 位字母或数字
     */
    private void loadPasswordField(StackPane container, Consumer<PasswordController> controllerHandler) {
        try {
            // A fresh loader per call gives each container its own view and controller instance.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/usbconfig/PasswordToggleField.fxml"));
            StackPane passwordField = loader.load();
            PasswordController controller = loader.getController();
            // A TextFormatter can be attached to only one control, so the visible and hidden
            // fields each get their own.
            controller.getVisibleField().setTextFormatter(createPasswordFormatter());
            controller.getHiddenField().setTextFormatter(createPasswordFormatter());
            // The controller is handed out before the view is attached to the container.
            controllerHandler.accept(controller);
            container.getChildren().setAll(passwordField);
        } catch (IOException e) {
            // On failure only a log entry is written; the handler is not called and the container
            // keeps its children.
            LoggingUtils.error("Failed to load PasswordToggleField.fxml", e);
        }
    }

    private TextFormatter<String> createPasswordFormatter() {
        // A change is refused whole (null) when the resulting text is not 0 to 6 ASCII letters or
        // digits; a 7th character or pasting "abc!" is dropped.
        return new TextFormatter<>(change -> change.getControlNewText().matches("[a-zA-Z0-9]{0,6}") ? change : null);
    }

    /**
     * 行程描述最多 50 个 ASCII 字符
     */
    private void restrictAsciiInput(TextArea textArea) {
        final int maxLength = 50;
        textArea.setTextFormatter(new TextFormatter<String>(change -> {
            String newText = change.getControlNewText();
            // Both limits are checked on the whole resulting text, so a paste that would pass 50
            // characters or contains non-ASCII is refused, not cut short.
            return newText.length() <= maxLength && newText.matches("\\A\\p{ASCII}*\\z") ? change : null;
        }));
        // Runs on every text change, including setText from updateComboBoxes; "Trip 1" shows
        // "6/50".
        textArea.textProperty().addListener((obs, oldVal, newVal) ->
                tripDescCharCountLabel.setText((newVal != null ? newVal.length() : 0) + "/" + maxLength));
    }

    private void updateLabels(ResourceBundle bundle) {
        // ResourceBundle.getString throws MissingResourceException when a key is absent, so each
        // key used here must exist in every language bundle.
        basicParametersOld.setText(bundle.getString("config.basic.tab"));
        logIntervalTitleOld.setText(bundle.getString("config.basic.loggingInterval"));
        recordDurationTitleOld.setText(bundle.getString("config.basic.recordDuration"));
        workdaysDaysTitle.setText(bundle.getString("config.basic.recordDuration.days"));
        zoneTitleOld.setText(bundle.getString("config.basic.zoneSetting"));
        startModeTitleOld.setText(bundle.getString("config.basic.startMode"));
        startTimeTitleOld.setText(bundle.getString("config.basic.startTime"));
        startDelayTitleOld.setText(bundle.getString("config.basic.startDelay"));
        tempUnitTimeOld.setText(bundle.getString("config.basic.temperatureUnits"));
        dateFormatTitleOld.setText(bundle.getString("config.basic.dateFormat"));
        reportFormatTitleOld.setText(bundle.getString("config.basic.reportFormat"));
        stopModeTitleOld.setText(bundle.getString("config.basic.stopMode.content.button"));
        repeatStartTitleOld.setText(bundle.getString("config.basic.repeatStart"));
        interimReportTitleOld.setText(bundle.getString("config.basic.interimReport"));
        pauseTitleOld.setText(bundle.getString("config.basic.pause"));
        devicepasswordTitleOld.setText(bundle.getString("config.basic.devicePassword"));
        reportPasswordTitleOld.setText(bundle.getString("config.basic.reportPassword"));
        tripDescTitleOld.setText(bundle.getString("config.basic.tripDescription"));
        nextButtonOld.setText(bundle.getString("config.button.next"));

        alarmParametersOld.setText(bundle.getString("config.alarm.tab"));
        alarmTypeTitleOld.setText(bundle.getString("config.alarm.alarmType"));
        alarmModeTitleOld.setText(bundle.getString("config.alarm.alarmMode"));
        alarmThresholdTitleOld.setText(bundle.getString("config.alarm.alarmThreshold"));
        alarmMethodTitleOld.setText(bundle.getString("config.alarm.alarmMethod"));
        alarmDelayTitleOld.setText(bundle.getString("config.alarm.alarmDelay"));
        // Check boxes read "<alarm setting> 1" to "<alarm setting> 6".
        for (int i = 0; i < 6; i++) {
            alarmEnabledCheckboxes.get(i).setText(bundle.getString("config.alarm.alarmSetting") + " " + (i + 1));
            typeTempButtons.get(i).setText(bundle.getString("config.alarm.alarmType.content.temp"));
            typeHumButtons.get(i).setText(bundle.getString("config.alarm.alarmType.content.hum"));
            modeHighButtons.get(i).setText(bundle.getString("config.alarm.alarmMode.content.high"));
            modeLowButtons.get(i).setText(bundle.getString("config.alarm.alarmMode.content.low"));
            methodSingleButtons.get(i).setText(bundle.getString("config.alarm.alarmType.content.single"));
            methodCumuButtons.get(i).setText(bundle.getString("config.alarm.alarmType.content.cumulative"));
        }
        backButton.setText(bundle.getString("config.button.back"));
        saveButtonOld.setText(bundle.getString("config.button.save"));
    }

    /**
     * 报警行按下标组成列表；默认温度、高报、单次，只有第 1 组可启用，后一组在前一组启用后才可启用
     */
    private void initializeAlarmComponents() {
        // List.of rejects null elements, so a control missing from the FXML fails here with
        // NullPointerException.
        alarmEnabledCheckboxes = List.of(alarmEnabledOld1, alarmEnabledOld2, alarmEnabledOld3, alarmEnabledOld4, alarmEnabledOld5, alarmEnabledOld6);
        typeTempButtons = List.of(alarmTypeTemp1, alarmTypeTemp2, alarmTypeTemp3, alarmTypeTemp4, alarmTypeTemp5, alarmTypeTemp6);
        typeHumButtons = List.of(alarmTypeHum1, alarmTypeHum2, alarmTypeHum3, alarmTypeHum4, alarmTypeHum5, alarmTypeHum6);
        modeHighButtons = List.of(alarmHigh1, alarmHigh2, alarmHigh3, alarmHigh4, alarmHigh5, alarmHigh6);
        modeLowButtons = List.of(alarmLow1, alarmLow2, alarmLow3, alarmLow4, alarmLow5, alarmLow6);
        methodSingleButtons = List.of(single1, single2, single3, single4, single5, single6);
        methodCumuButtons = List.of(cumulative1, cumulative2, cumulative3, cumulative4, cumulative5, cumulative6);
        alarmThresholds = List.of(alarmThresholdOld1, alarmThresholdOld2, alarmThresholdOld3, alarmThresholdOld4, alarmThresholdOld5, alarmThresholdOld6);
        unitLabels = List.of(unitOld1, unitOld2, unitOld3, unitOld4, unitOld5, unitOld6);
        alarmHoursList = List.of(alarmHoursOld1, alarmHoursOld2, alarmHoursOld3, alarmHoursOld4, alarmHoursOld5, alarmHoursOld6);
        alarmMinutesList = List.of(alarmMinutesOld1, alarmMinutesOld2, alarmMinutesOld3, alarmMinutesOld4, alarmMinutesOld5, alarmMinutesOld6);

        for (int i = 0; i < 6; i++) {
            final int index = i;
            // Defaults are set before this row's listeners are attached below, so they trigger no
            // checks.
            typeTempButtons.get(i).setSelected(true);
            modeHighButtons.get(i).setSelected(true);
            methodSingleButtons.get(i).setSelected(true);
            // Delay hours 0 to 24, minutes 0 to 59, both starting at 0.
            initializeIntegerComboBox(alarmHoursList.get(i), 0, 24, 0);
            initializeIntegerComboBox(alarmMinutesList.get(i), 0, 59, 0);
            // Only row 1 can be ticked at first.
            alarmEnabledCheckboxes.get(i).setDisable(i > 0);

            alarmEnabledCheckboxes.get(i).selectedProperty().addListener((obs, oldVal, enabled) -> {
                if (enabled) {
                    // Unlocks the next row's box only; its fields stay disabled until that box is
                    // ticked.
                    if (index + 1 < 6) {
                        alarmEnabledCheckboxes.get(index + 1).setDisable(false);
                    }
                    // The newly enabled row is counted against MAX_ALARMS_PER_MODE.
                    checkAlarmModeLimit(index);
                } else {
                    // 停用一组时其后各组一并停用，启用的组总是从第 1 组起连续
                    for (int j = index + 1; j < 6; j++) {
                        // Unticking fires each later row's own listener, which clears its
                        // threshold and disables its fields; unticking row 2 with rows 3 and 4
                        // ticked clears rows 3 to 6.
                        alarmEnabledCheckboxes.get(j).setDisable(true);
                        alarmEnabledCheckboxes.get(j).setSelected(false);
                    }
                    // Stale text would otherwise still take part in duplicate and high/low
                    // comparisons.
                    alarmThresholds.get(index).clear();
                }
                // Runs on both branches, after any cascading changes to later rows.
                setAlarmFieldsEnabled(index, enabled);
            });
            // The type group covers the temperature and humidity buttons, so unit text and input
            // pattern follow the selected type.
            typeTempButtons.get(i).getToggleGroup().selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
                updateUnitLabel(index);
                updateInputFormat(index);
            });
            // A mode switch can break the three-per-mode limit or create a duplicate.
            modeHighButtons.get(i).getToggleGroup().selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
                checkAlarmModeLimit(index);
                checkForDuplicateAlarms(index);
            });
            methodSingleButtons.get(i).getToggleGroup().selectedToggleProperty().addListener((obs, oldVal, newVal) ->
                    checkForDuplicateAlarms(index));
            // Checks run on focus loss, not per keystroke; the duplicate clear is deferred with
            // runLater, so the range check runs before it.
            alarmThresholds.get(i).focusedProperty().addListener((obs, wasFocused, isFocused) -> {
                if (!isFocused) {
                    checkForDuplicateAlarms(index);
                    validateAlarmThreshold(index);
                }
            });
            // Rows start disabled until ticked.
            setAlarmFieldsEnabled(i, false);
            updateUnitLabel(i);
            updateInputFormat(i);
        }
    }

    /**
     * 读取设备前的默认值：分钟间隔 1 分钟、按键启动
     */
    private void initializeComboBoxes() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // Minute mode: hours 0 to 24, seconds hidden and listed 0,10,...,50.
        applySecondInterval(0);
        hoursOld.setValue(0);
        // Minutes default to 1, giving a 00:01 interval, since a zero interval is not allowed.
        initializeIntegerComboBox(minutesOld, 0, 59, 1);
        seconds.setValue(0);
        initializeIntegerComboBox(startHoursOld, 0, 24, 0);
        initializeIntegerComboBox(startMinutesOld, 0, 59, 0);
        // No initial value, so the fields are blank until chosen; the converter shows 7 as "07".
        initializeIntegerComboBox(startModeHourOld, 0, 23, null);
        initializeIntegerComboBox(startModeMinutesOld, 0, 59, null);
        startModeHourOld.setConverter(twoDigitConverter());
        startModeMinutesOld.setConverter(twoDigitConverter());
        // Defaults to UTC+00:00 from the generated list of 49 entries.
        initializeStringComboBox(utcOld, generateUtcItems(), "UTC+00:00");
        initializeStringComboBox(startModeOld, List.of(
                bundle.getString("config.basic.startMode.content.button"),
                bundle.getString("config.basic.startMode.content.software"),
                bundle.getString("config.basic.startMode.content.timeStart")),
                bundle.getString("config.basic.startMode.content.button"));
        initializeStringComboBox(temperatureUnitsOld, List.of("°C", "°F"), "°C");
        // DATE_FORMATS.get(2), "YY/MM/DD HH:MM:SS", is the default date format.
        initializeStringComboBox(dateFormatOld, DATE_FORMATS, DATE_FORMATS.get(2));
        initializeStringComboBox(reportFormateOld, REPORT_FORMATS, REPORT_FORMATS.get(0));
        initializeStringComboBox(stopModeOld, List.of(
                bundle.getString("config.basic.stopMode.content.yes"),
                bundle.getString("config.basic.stopMode.content.no")),
                bundle.getString("config.basic.stopMode.content.yes"));
        // Allowed with value 1, so each of the three combos offers yes and no and starts on yes.
        offerYesNo(repeatStartOld, repeatStartGroup, true, "config.basic.repeatStart.content.yes", "config.basic.repeatStart.content.no", 1);
        offerYesNo(interimReportOld, reportGroup, true, "config.basic.interimReport.content.yes", "config.basic.interimReport.content.no", 1);
        offerYesNo(pauseOld, pauseGroup, true, "config.basic.pause.content.yes", "config.basic.pause.content.no", 1);
    }

    private void setupListeners() {
        // One listener shared by the three interval combos.
        ChangeListener<Integer> intervalListener = (obs, oldVal, newVal) -> handleIntervalChange();
        hoursOld.valueProperty().addListener(intervalListener);
        minutesOld.valueProperty().addListener(intervalListener);
        seconds.valueProperty().addListener(intervalListener);
        startHoursOld.valueProperty().addListener((obs, oldVal, newVal) -> {
            // 启动延时 24 小时时分钟固定为 0
            if (newVal != null && newVal == 24) {
                startMinutesOld.setValue(0);
            }
            startMinutesOld.setDisable(newVal != null && newVal == 24);
        });
        startModeOld.valueProperty().addListener((obs, oldVal, newVal) -> handleStartModeChange());
        // Any change to the date, hour, minute or zone re-checks the timed start.
        startModeDateOld.valueProperty().addListener((obs, oldVal, newVal) -> handleTimeChange());
        startModeHourOld.valueProperty().addListener((obs, oldVal, newVal) -> handleTimeChange());
        startModeMinutesOld.valueProperty().addListener((obs, oldVal, newVal) -> handleTimeChange());
        utcOld.valueProperty().addListener((obs, oldVal, newVal) -> handleTimeChange());
        reportFormateOld.valueProperty().addListener((obs, oldVal, newVal) -> {
            // CSV 报告不带报告密码
            boolean isCsv = "CSV".equals(newVal);
            reportPasswordController.setDisable(isCsv);
            if (isCsv) {
                // Cleared as well as disabled, so a CSV-only report carries no report password.
                reportPasswordController.clear();
            }
        });
        temperatureUnitsOld.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Only the unit text changes; threshold values already typed are not converted.
            for (int i = 0; i < 6; i++) {
                updateUnitLabel(i);
            }
        });
    }

    /**
     * 秒级间隔（设备集 secondInterval 1 按 10 秒、2 按 5 秒）显示秒选项，最长 23:59:5x；分钟间隔最长 24 小时
     */
    private void applySecondInterval(int secondInterval) {
        isSecondIntervalEnabled = secondInterval == 1 || secondInterval == 2;
        secondHbox.setVisible(isSecondIntervalEnabled);
        secondHbox.setManaged(isSecondIntervalEnabled);
        // Second mode caps hours at 23, so the longest interval there is 23:59 plus the largest
        // seconds item.
        hoursOld.setItems(FXCollections.observableArrayList(IntStream.rangeClosed(0, isSecondIntervalEnabled ? 23 : 24).boxed().toList()));
        // secondInterval 2 gives 0,5,...,55 (12 items); any other value gives 0,10,...,50 (6
        // items).
        int step = secondInterval == 2 ? 5 : 10;
        seconds.setItems(FXCollections.observableArrayList(IntStream.iterate(0, s -> s < 60, s -> s + step).boxed().toList()));
        startHourHbox.setDisable(isSecondIntervalEnabled);
    }

    /**
     * 24 小时时分钟固定为 0；间隔不能为 0，秒级间隔补一个秒步长，分钟间隔补 1 分钟
     */
    private void handleIntervalChange() {
        Integer h = hoursOld.getValue();
        Integer m = minutesOld.getValue();
        Integer s = seconds.getValue();
        // Returns early while any part of the interval is unset.
        if (h == null || m == null || s == null) {
            return;
        }
        // Minutes are locked whenever hours is 24.
        minutesOld.setDisable(h == 24);
        // 24:15 becomes 24:00; setValue fires this listener again, and the second pass finds
        // nothing to change.
        if (h == 24 && m != 0) {
            minutesOld.setValue(0);
        } else if (h == 0 && m == 0 && (!isSecondIntervalEnabled || s == 0)) {
            if (isSecondIntervalEnabled) {
                seconds.setValue(seconds.getItems().get(1));
            } else {
                minutesOld.setValue(1);
            }
        }
    }

    private boolean isTimedStart() {
        // Compares the shown text with the current bundle's timed-start string.
        return LanguageUtils.getResourceBundle().getString("config.basic.startMode.content.timeStart").equals(startModeOld.getValue());
    }

    /**
     * 定时启动时启用日期时间、停用启动延时（延时归零）；其他模式清空日期时间
     */
    private void handleStartModeChange() {
        // Timed start enables the date and time, disables the delay and zeroes it.
        boolean timed = isTimedStart();
        dateTimePickerContainer.setDisable(!timed);
        startDelayGroupOld.setDisable(timed);
        if (timed) {
            startHoursOld.setValue(0);
            startMinutesOld.setValue(0);
            // Re-checks at once, so a timed start with no time chosen disables Next.
            handleTimeChange();
        } else {
            startModeDateOld.setValue(null);
            startModeHourOld.setValue(null);
            startModeMinutesOld.setValue(null);
            // Only a timed start can block Next, so any other mode re-enables it.
            nextButtonOld.setDisable(false);
        }
    }

    /**
     * 定时启动时间不能早于所选时区的当前时间；秒级间隔时最多提前 12 小时
     */
    private void handleTimeChange() {
        if (!isTimedStart()) {
            // isTimeValid is left as it was; validateStartTime ignores it outside timed start.
            return;
        }
        LocalDate date = startModeDateOld.getValue();
        Integer hour = startModeHourOld.getValue();
        Integer minute = startModeMinutesOld.getValue();
        // Any missing part counts as invalid and keeps Next disabled.
        if (date == null || hour == null || minute == null || utcOld.getValue() == null) {
            isTimeValid = false;
        } else {
            // Minute precision against a clock with seconds: at 10:15:20 a start of 10:15 is
            // before now and invalid, 10:16 is valid.
            LocalDateTime startTime = date.atTime(hour, minute);
            LocalDateTime now = LocalDateTime.now(ZoneId.of(utcOld.getValue()));
            isTimeValid = !startTime.isBefore(now);
            // toHours truncates, so 12 h 59 min ahead still passes and 13 h ahead fails with an
            // alert.
            if (isSecondIntervalEnabled && Duration.between(now, startTime).toHours() > 12) {
                isTimeValid = false;
                ResourceBundle bundle = LanguageUtils.getResourceBundle();
                // The alert shows again on each later change while the time stays more than 12
                // hours ahead, unless another alert is open.
                showAlert(bundle.getString("config.startMode.title.alert"), bundle.getString("config.startMode.content.seconds12h.alert"));
            }
        }
        nextButtonOld.setDisable(!isTimeValid);
    }

    public boolean validateStartTime() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // Blocks only a timed start whose last check failed.
        if (isTimedStart() && !isTimeValid) {
            showAlert(bundle.getString("config.startMode.title.alert"), bundle.getString("config.startMode.content.alert"));
            return false;
        }
        return true;
    }

    @FXML
    private void handleNextButton() {
        if (validateStartTime()) {
            // Index 1 selects the second tab.
            tabPane.getSelectionModel().select(1);
        }
    }

    @FXML
    private void handleBackButton() {
        tabPane.getSelectionModel().select(0);
    }

    /**
     * 报警设置齐全后弹出确认窗口
     */
    @FXML
    public void handleSaveParameters() throws IOException {
        // Only checks that enabled rows have a threshold; range and cross checks run when each
        // field loses focus.
        if (!validateAlarmSettings()) {
            return;
        }
        // The popup receives the displayed values gathered by collectUserInput.
        FxmlContext.showConfirmationPopup(collectUserInput());
    }

    // ------------------ 回显设备参数 ------------------

    /**
     * 设备属性 0 仅温度、1 仅湿度、2 温湿度
     */
    public void updateAlarmTypes(DeviceInfoDTO deviceInfoDTO) {
        int deviceProperty = deviceInfoDTO.getDeviceProperty();
        for (int i = 0; i < 6; i++) {
            // Property 1 hides the temperature buttons, property 0 hides humidity, and 2 shows
            // both.
            typeTempButtons.get(i).setVisible(deviceProperty != 1);
            typeHumButtons.get(i).setVisible(deviceProperty != 0);
            (deviceProperty == 1 ? typeHumButtons : typeTempButtons).get(i).setSelected(true);
        }
    }

    /**
     * 记录天数取自设备，原样写回
     */
    public void updateWorkDays() {
        // Reads from ConfigContext rather than from a parameter.
        workDays.setText(String.valueOf(ConfigContext.getDeviceInfoDTO().getWorkDays()));
    }

    /**
     * 设备读出的间隔在秒级间隔时为总秒数，否则为总分钟数（OldDeviceInfoCodec 已换算）
     */
    public void updateRecordInterval(DeviceInfoDTO deviceInfoDTO) {
        // Must run before the values are set, since it replaces the hour and seconds items.
        applySecondInterval(ConfigContext.getDeviceSetDTO().getSecondInterval());
        int interval = deviceInfoDTO.getCollectInterval();
        if (isSecondIntervalEnabled) {
            // 3725 seconds gives 1 h 2 min 5 s; setting the values fires handleIntervalChange,
            // which lifts an all-zero result to the smallest step.
            hoursOld.setValue(interval / 3600);
            minutesOld.setValue(interval % 3600 / 60);
            seconds.setValue(interval % 60);
        } else {
            // 90 minutes gives 1 h 30 min with seconds 0.
            hoursOld.setValue(interval / 60);
            minutesOld.setValue(interval % 60);
            seconds.setValue(0);
        }
    }

    public void updateComboBoxes(DeviceInfoDTO deviceInfoDTO, AlarmInfoDTO alarmInfoDTO,
                                 List<AlarmPointDTO> targetAlarmPointList, TripInfoDTO tripInfoDTO) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        int productCode = deviceInfoDTO.getProductCode();
        // Set before any value changes, so the row listeners fired below skip the mode-limit and
        // duplicate checks.
        isInitializing = true;

        updateRecordInterval(deviceInfoDTO);
        updateWorkDays();
        initializeStringComboBox(utcOld, generateUtcItems(), deviceInfoDTO.getTimeZone());

        // 产品 80 不提供按键启动；定时启动的时间无法从设备还原，需重新选择
        List<String> startModes = new ArrayList<>();
        if (productCode != 80) {
            startModes.add(bundle.getString("config.basic.startMode.content.button"));
        }
        startModes.add(bundle.getString("config.basic.startMode.content.software"));
        startModes.add(bundle.getString("config.basic.startMode.content.timeStart"));
        // Cleared before the mode is set, so a timed start forces the user to pick a new time and
        // keeps Next disabled until then.
        startModeDateOld.setValue(null);
        startModeHourOld.setValue(null);
        startModeMinutesOld.setValue(null);
        initializeStringComboBox(startModeOld, startModes, getStartModeString(deviceInfoDTO.getStartMode()));
        // Called directly because setValue fires no listener when the value is unchanged.
        handleStartModeChange();
        // 启动延时单位为分钟
        int startDelay = isTimedStart() ? 0 : deviceInfoDTO.getStartDelay();
        // A delay of 135 minutes shows 2 h 15 min.
        initializeIntegerComboBox(startHoursOld, 0, 24, startDelay / 60);
        // Delay minutes only go to 30 in second mode.
        initializeIntegerComboBox(startMinutesOld, 0, isSecondIntervalEnabled ? 30 : 59, startDelay % 60);

        // Code 1 is °F; any other code is °C.
        initializeStringComboBox(temperatureUnitsOld, List.of("°C", "°F"), deviceInfoDTO.getTemperatureUnit() == 1 ? "°F" : "°C");
        // itemOf falls back to the first item, so code 5 shows "MM/DD/YY HH:MM:SS".
        initializeStringComboBox(dateFormatOld, DATE_FORMATS, itemOf(DATE_FORMATS, deviceInfoDTO.getDataFormat()));
        initializeStringComboBox(reportFormateOld, REPORT_FORMATS, itemOf(REPORT_FORMATS, deviceInfoDTO.getReportFormat()));
        int stopMode = deviceInfoDTO.getStopMode();
        initializeStringComboBox(stopModeOld, List.of(
                bundle.getString("config.basic.stopMode.content.yes"),
                bundle.getString("config.basic.stopMode.content.no")),
                bundle.getString(stopMode == 0 || stopMode == 2 ? "config.basic.stopMode.content.no" : "config.basic.stopMode.content.yes"));
        // 产品 80 不提供按键停止
        stopModeGroup.setDisable(productCode == 80);

        // 重复启动、临时报告、暂停按设备集开关提供；特殊型号（ProductModelEnum.isSpecialModel）不提供重复启动和暂停
        boolean specialModel = ProductModelEnum.isSpecialModel(productCode);
        // The device value maps 0 to no and any other value to yes.
        offerYesNo(repeatStartOld, repeatStartGroup, deviceSetDTO.getSetRestart() != 0 && !specialModel,
                "config.basic.repeatStart.content.yes", "config.basic.repeatStart.content.no", deviceInfoDTO.getReuse());
        offerYesNo(interimReportOld, reportGroup, deviceSetDTO.getSetReport() != 0,
                "config.basic.interimReport.content.yes", "config.basic.interimReport.content.no", deviceInfoDTO.getTemporaryReport());
        offerYesNo(pauseOld, pauseGroup, deviceSetDTO.getSetPause() != 0 && !specialModel,
                "config.basic.pause.content.yes", "config.basic.pause.content.no", deviceInfoDTO.getPauseFunction());

        // 密码长度为 0xFF（状态 0）表示未设置密码
        devicePasswordController.setPassword(alarmInfoDTO.getSoftwarePasswordStatus() == 1 ? alarmInfoDTO.getSoftwarePassword().trim() : "");
        reportPasswordController.setPassword(alarmInfoDTO.getReportPasswordStatus() == 1 ? alarmInfoDTO.getReportPassword().trim() : "");
        tripDescriptionOld.setText(tripInfoDTO.getTripDesc());

        // 报警点：属性 0 温度 / 1 湿度，类型 1 高报 / 0 低报，方式 1 单次 / 2 累计，延时单位分钟
        for (int i = 0; i < targetAlarmPointList.size() && i < 6; i++) {
            AlarmPointDTO point = targetAlarmPointList.get(i);
            boolean enabled = point.getAlarmStatus() == 1;
            // setSelected fires the row listener, which unlocks or locks later rows.
            alarmEnabledCheckboxes.get(i).setSelected(enabled);
            // Called explicitly because the listener does not fire when the box is already in that
            // state.
            setAlarmFieldsEnabled(i, enabled);
            if (enabled) {
                (point.getAlarmProperty() == 1 ? typeHumButtons : typeTempButtons).get(i).setSelected(true);
                (point.getAlarmType() == 1 ? modeHighButtons : modeLowButtons).get(i).setSelected(true);
                (point.getAlarmWay() == 2 ? methodCumuButtons : methodSingleButtons).get(i).setSelected(true);
                // stripTrailingZeros alone would turn 100.0 into 1E+2, so toPlainString gives
                // "100"; 12.50 shows "12.5".
                alarmThresholds.get(i).setText(point.getAlarmThreshold().stripTrailingZeros().toPlainString());
                // A delay of 90 minutes shows 1 h 30 min.
                alarmHoursList.get(i).setValue(point.getAlarmDelay() / 60);
                alarmMinutesList.get(i).setValue(point.getAlarmDelay() % 60);
            } else {
                alarmThresholds.get(i).clear();
            }
        }
        // 产品 80、81 只提供第 1、2 组报警
        for (HBox alarmGroup : List.of(alarmGroup3, alarmGroup4, alarmGroup5, alarmGroup6)) {
            // Other product codes get rows 3 to 6 enabled again.
            alarmGroup.setDisable(productCode == 80 || productCode == 81);
        }
        // Checks resume for user edits from here on.
        isInitializing = false;
    }

    /**
     * 设备允许时提供“是/否”，否则只显示“否”并置灰
     */
    private void offerYesNo(ComboBox<String> comboBox, VBox group, boolean allowed, String yesKey, String noKey, int value) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        String yes = bundle.getString(yesKey);
        String no = bundle.getString(noKey);
        if (allowed) {
            // Value 0 picks no and any other picks yes.
            initializeStringComboBox(comboBox, List.of(yes, no), value == 0 ? no : yes);
        } else {
            // Only no is offered, so the build methods write 0 for this option.
            initializeStringComboBox(comboBox, List.of(no), no);
        }
        group.setDisable(!allowed);
    }

    // ------------------ 报警行 ------------------

    private void setAlarmFieldsEnabled(int index, boolean enabled) {
        // Every per-row control except the check box follows the box's state.
        for (List<? extends Node> nodes : List.of(typeTempButtons, typeHumButtons, modeHighButtons, modeLowButtons,
                methodSingleButtons, methodCumuButtons, alarmThresholds, alarmHoursList, alarmMinutesList)) {
            nodes.get(index).setDisable(!enabled);
        }
    }

    private void updateUnitLabel(int index) {
        // Temperature rows show the current unit text from temperatureUnitsOld.
        unitLabels.get(index).setText(typeTempButtons.get(index).isSelected() ? temperatureUnitsOld.getValue() : "%RH");
    }

    /**
     * 设备按 0.1 存储阈值，允许一位小数；温度可为负
     */
    private void updateInputFormat(int index) {
        // Temperature accepts "-12.5" and the partial "-" or "-."; humidity has no minus; "12.55"
        // is refused in both.
        String pattern = typeTempButtons.get(index).isSelected() ? "-?\\d*(\\.\\d?)?" : "\\d*(\\.\\d?)?";
        // A new formatter replaces the previous one each time the type changes.
        alarmThresholds.get(index).setTextFormatter(new TextFormatter<String>(change ->
                change.getControlNewText().matches(pattern) ? change : null));
    }

    /**
     * 已启用的组中高报、低报各最多 3 个，超出时本组改为另一种并提示
     */
    private void checkAlarmModeLimit(int index) {
        // Skipped while updateComboBoxes runs and for unticked rows.
        if (isInitializing || !alarmEnabledCheckboxes.get(index).isSelected()) {
            return;
        }
        boolean isHigh = modeHighButtons.get(index).isSelected();
        // Counts the other enabled rows with the same mode; rows 1 to 3 high plus row 4 turned on
        // as high gives 3.
        long sameMode = IntStream.range(0, 6).filter(j -> j != index && alarmEnabledCheckboxes.get(j).isSelected()
                && modeHighButtons.get(j).isSelected() == isHigh).count();
        if (sameMode >= MAX_ALARMS_PER_MODE) {
            ResourceBundle bundle = LanguageUtils.getResourceBundle();
            (isHigh ? modeLowButtons : modeHighButtons).get(index).setSelected(true);
            showAlert(bundle.getString("config.alert.title"), bundle.getString(isHigh ? "config.alert.contentHigh" : "config.alert.contentLow"));
        }
    }

    /**
     * 同类型、同阈值文本的报警不能重复
     */
    private void checkForDuplicateAlarms(int index) {
        TextField field = alarmThresholds.get(index);
        // Skipped during initialization and for empty fields.
        if (isInitializing || field.getText().isEmpty()) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            // Text is compared exactly, whatever the mode or enabled state: "25" and "25.0"
            // differ, while a high 25 and a low 25 of the same type count as duplicates.
            if (i != index && typeTempButtons.get(i).isSelected() == typeTempButtons.get(index).isSelected()
                    && field.getText().equals(alarmThresholds.get(i).getText())) {
                // 在焦点/选择事件之后再清空，避免在同一事件中再次触发监听
                Platform.runLater(() -> {
                    field.clear();
                    ResourceBundle bundle = LanguageUtils.getResourceBundle();
                    showAlert(bundle.getString("config.alert.title"), bundle.getString("config.alert.duplicate.content"));
                });
                // One match is enough to clear and alert.
                return;
            }
        }
    }

    /**
     * 低报须低于同类型的高报（温度不可相等），然后限制在范围内：°C -200~200，°F -328~392，湿度 0~100
     */
    private void validateAlarmThreshold(int index) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        TextField field = alarmThresholds.get(index);
        // Blank fields are left for validateAlarmSettings.
        if (StringUtils.isBlank(field.getText())) {
            return;
        }
        BigDecimal value;
        try {
            // The input pattern lets "-", "." and "-." through, and these fail here.
            value = new BigDecimal(field.getText());
        } catch (NumberFormatException e) {
            LoggingUtils.error("Invalid alarm threshold for Alarm Point {}", index + 1, e);
            field.clear();
            showAlert(bundle.getString("config.alarm.showAlert.title"), bundle.getString("config.alarm.showAlert3"));
            return;
        }
        boolean isTemp = typeTempButtons.get(index).isSelected();
        boolean isHigh = modeHighButtons.get(index).isSelected();
        // Only non-blank rows of the same type and the opposite mode are compared.
        for (int j = 0; j < 6; j++) {
            String other = alarmThresholds.get(j).getText();
            if (j == index || StringUtils.isBlank(other) || typeTempButtons.get(j).isSelected() != isTemp
                    || modeHighButtons.get(j).isSelected() == isHigh) {
                continue;
            }
            int cmp = value.compareTo(new BigDecimal(other));
            // Temperature high 10 against low 10 gives cmp 0 and is cleared; humidity high 40
            // against low 40 is allowed.
            boolean crossed = isHigh ? (isTemp ? cmp <= 0 : cmp < 0) : (isTemp ? cmp >= 0 : cmp > 0);
            if (crossed) {
                field.clear();
                showAlert(bundle.getString("config.alarm.showAlert.title"),
                        bundle.getString(isHigh ? "config.alarm.showAlert2" : "config.alarm.showAlert"));
                return;
            }
        }
        // Ranges: °C -200 to 200, °F -328 to 392, humidity 0 to 100.
        BigDecimal min = new BigDecimal(isTemp ? ("°F".equals(temperatureUnitsOld.getValue()) ? "-328" : "-200") : "0");
        BigDecimal max = new BigDecimal(isTemp ? ("°F".equals(temperatureUnitsOld.getValue()) ? "392" : "200") : "100");
        // Clamps and rewrites the text: 250 °C becomes "200", 100.5 %RH becomes "100", "012.5"
        // becomes "12.5".
        field.setText(value.max(min).min(max).toPlainString());
    }

    public void validateAllAlarmThresholds() {
        for (int i = 0; i < 6; i++) {
            // Blank rows return early, so only filled rows are checked.
            validateAlarmThreshold(i);
        }
    }

    /**
     * 已启用的组必须填写阈值
     */
    public boolean validateAlarmSettings() {
        for (int i = 0; i < 6; i++) {
            // Stops at the first enabled row with a blank threshold.
            if (alarmEnabledCheckboxes.get(i).isSelected() && StringUtils.isBlank(alarmThresholds.get(i).getText())) {
                ResourceBundle bundle = LanguageUtils.getResourceBundle();
                showAlert(bundle.getString("config.alert.title"), bundle.getString("config.alarm.settingsRequired"));
                return false;
            }
        }
        return true;
    }

    public boolean validateAlarmModeAndMethod() {
        for (int i = 0; i < 6; i++) {
            // An enabled row fails when its mode or method group has no selection.
            if (alarmEnabledCheckboxes.get(i).isSelected()
                    && (modeHighButtons.get(i).getToggleGroup().getSelectedToggle() == null
                    || methodSingleButtons.get(i).getToggleGroup().getSelectedToggle() == null)) {
                return false;
            }
        }
        return true;
    }

    // ------------------ 生成写入设备的参数 ------------------

    public DeviceInfoDTO buildDeviceInfoDTO() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        DeviceInfoDTO deviceInfoDTO = new DeviceInfoDTO();
        // 记录天数、传感器类型、设备属性、设备状态沿用设备的值
        deviceInfoDTO.setWorkDays(deviceInfo.getWorkDays());
        deviceInfoDTO.setSensorType(deviceInfo.getSensorType());
        deviceInfoDTO.setDeviceProperty(deviceInfo.getDeviceProperty());
        deviceInfoDTO.setDeviceStatus(deviceInfo.getDeviceStatus());

        // 采集间隔：secondInterval 1 按 10 秒、2 按 5 秒计数，否则按分钟
        int totalSeconds = hoursOld.getValue() * 3600 + minutesOld.getValue() * 60 + seconds.getValue();
        switch (ConfigContext.getDeviceSetDTO().getSecondInterval()) {
            case 1 -> deviceInfoDTO.setCollectInterval(totalSeconds / 10);
            case 2 -> deviceInfoDTO.setCollectInterval(totalSeconds / 5);
            default -> deviceInfoDTO.setCollectInterval(hoursOld.getValue() * 60 + minutesOld.getValue());
        }

        // 启动延时单位分钟；定时启动（4）为所选时区当前时间到启动时间的整分钟数
        int startMode = getStartModeValue(startModeOld.getValue());
        deviceInfoDTO.setStartMode(startMode);
        if (startMode == 4) {
            // Truncated minutes from now in the chosen zone; at 10:15:20 a start of 11:00 gives
            // 44, and a start already past gives 0.
            LocalDateTime startTime = startModeDateOld.getValue().atTime(startModeHourOld.getValue(), startModeMinutesOld.getValue());
            long delay = Duration.between(LocalDateTime.now(ZoneId.of(utcOld.getValue())), startTime).toMinutes();
            deviceInfoDTO.setStartDelay((int) Math.max(0, delay));
        } else {
            // 24:00 gives 1440 minutes.
            deviceInfoDTO.setStartDelay(startHoursOld.getValue() * 60 + startMinutesOld.getValue());
        }

        deviceInfoDTO.setTimeZone(utcOld.getValue());
        // Yes is written as 1 and no as 2, matching what updateComboBoxes reads.
        deviceInfoDTO.setStopMode(bundle.getString("config.basic.stopMode.content.yes").equals(stopModeOld.getValue()) ? 1 : 2);
        deviceInfoDTO.setTemperatureUnit("°F".equals(temperatureUnitsOld.getValue()) ? 1 : 0);
        deviceInfoDTO.setDataFormat(DATE_FORMATS.indexOf(dateFormatOld.getValue()));
        deviceInfoDTO.setReportFormat(REPORT_FORMATS.indexOf(reportFormateOld.getValue()));
        // Each yes/no option is 1 when the yes text is shown and 0 otherwise.
        deviceInfoDTO.setTemporaryReport(bundle.getString("config.basic.interimReport.content.yes").equals(interimReportOld.getValue()) ? 1 : 0);
        deviceInfoDTO.setPauseFunction(bundle.getString("config.basic.pause.content.yes").equals(pauseOld.getValue()) ? 1 : 0);
        deviceInfoDTO.setReuse(bundle.getString("config.basic.repeatStart.content.yes").equals(repeatStartOld.getValue()) ? 1 : 0);

        // 设备信息中的高/低报只取已启用的温度报警点：高报取最小值（不超过 127），低报取最大值（不低于 -128）
        boolean hasTemperatureAlarm = false;
        int alarmHigh = 127;
        int alarmLow = -128;
        // Uses buildAlarmInfoDTO so the same rule applies: only ticked rows with a threshold
        // count.
        for (AlarmPointDTO point : buildAlarmInfoDTO().getAlarmPointList()) {
            if (point.getAlarmStatus() == 1 && point.getAlarmProperty() == 0) {
                hasTemperatureAlarm = true;
                if (point.getAlarmType() == 1) {
                    // intValue truncates toward zero (25.7 gives 25, -5.5 gives -5); the lowest
                    // high and the highest low are kept, starting from 127 and -128.
                    alarmHigh = Math.min(alarmHigh, point.getAlarmThreshold().intValue());
                } else {
                    alarmLow = Math.max(alarmLow, point.getAlarmThreshold().intValue());
                }
            }
        }
        if (!hasTemperatureAlarm) {
            // 255 表示未设置
            deviceInfoDTO.setAlarmSign(1);
            deviceInfoDTO.setAlarmHigh(255);
            deviceInfoDTO.setAlarmLow(255);
        } else {
            // 高低报按绝对值写入，符号位：0 高低均为正，1 高正低负，2 高低均为负（见 DeviceInfoUtils.getAlarmHigh/getAlarmLow）
            deviceInfoDTO.setAlarmSign(alarmHigh < 0 ? 2 : (alarmLow < 0 ? 1 : 0));
            deviceInfoDTO.setAlarmHigh(Math.abs(alarmHigh));
            deviceInfoDTO.setAlarmLow(Math.abs(alarmLow));
        }
        return deviceInfoDTO;
    }

    /**
     * 六个报警点按高报（阈值升序）、低报（阈值降序）、未启用的顺序排列
     */
    public AlarmInfoDTO buildAlarmInfoDTO() {
        // The list always holds six points, one per row.
        List<AlarmPointDTO> pointsHigh = new ArrayList<>();
        List<AlarmPointDTO> pointsLow = new ArrayList<>();
        List<AlarmPointDTO> pointsUnset = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            AlarmPointDTO point = new AlarmPointDTO();
            String input = alarmThresholds.get(i).getText();
            // Unticked or blank rows become status-0 points with nothing else set.
            if (!alarmEnabledCheckboxes.get(i).isSelected() || StringUtils.isBlank(input)) {
                point.setAlarmStatus(0);
                pointsUnset.add(point);
                continue;
            }
            point.setAlarmStatus(1);
            point.setAlarmThreshold(new BigDecimal(input));
            point.setAlarmProperty(typeHumButtons.get(i).isSelected() ? 1 : 0);
            point.setAlarmType(modeHighButtons.get(i).isSelected() ? 1 : 0);
            // Method 2 is cumulative and 1 is single.
            point.setAlarmWay(methodCumuButtons.get(i).isSelected() ? 2 : 1);
            // Delay in minutes: 1 h 30 min gives 90.
            point.setAlarmDelay(alarmHoursList.get(i).getValue() * 60 + alarmMinutesList.get(i).getValue());
            (point.getAlarmType() == 1 ? pointsHigh : pointsLow).add(point);
        }
        // Highs 30 and 25 become 25, 30; lows 5 and -10 stay 5, -10 (descending); unset points
        // keep row order.
        pointsHigh.sort(Comparator.comparing(AlarmPointDTO::getAlarmThreshold));
        pointsLow.sort(Comparator.comparing(AlarmPointDTO::getAlarmThreshold).reversed());
        List<AlarmPointDTO> alarmPointList = new ArrayList<>(pointsHigh);
        alarmPointList.addAll(pointsLow);
        alarmPointList.addAll(pointsUnset);

        AlarmInfoDTO alarmInfoDTO = new AlarmInfoDTO();
        alarmInfoDTO.setAlarmPointList(alarmPointList);
        // Passwords are taken as the controllers return them.
        alarmInfoDTO.setSoftwarePassword(devicePasswordController.getPassword());
        alarmInfoDTO.setReportPassword(reportPasswordController.getPassword());
        return alarmInfoDTO;
    }

    public TripInfoDTO buildTripInfoDTO() {
        TripInfoDTO tripInfoDTO = new TripInfoDTO();
        // The description text is copied unchanged.
        tripInfoDTO.setTripDesc(tripDescriptionOld.getText());
        return tripInfoDTO;
    }

    /**
     * 确认窗口显示的内容
     */
    private OldConfigDataDTO collectUserInput() {
        // Mostly the displayed strings rather than device codes.
        OldConfigDataDTO inputData = new OldConfigDataDTO();
        inputData.hours = hoursOld.getValue();
        inputData.minutes = minutesOld.getValue();
        inputData.seconds = seconds.getValue();
        inputData.secondIntervalEnabled = isSecondIntervalEnabled ? 1 : 0;
        inputData.workDays = workDays.getText();
        inputData.startMode = startModeOld.getValue();
        inputData.startHour = startHoursOld.getValue();
        inputData.startMinute = startMinutesOld.getValue();
        inputData.utc = utcOld.getValue();
        inputData.temperatureUnit = temperatureUnitsOld.getValue();
        inputData.dateFormat = dateFormatOld.getValue();
        inputData.reportFormat = reportFormateOld.getValue();
        inputData.stopMode = stopModeOld.getValue();
        inputData.repeatStart = repeatStartOld.getValue();
        inputData.interimReport = interimReportOld.getValue();
        inputData.pause = pauseOld.getValue();
        inputData.devicePassword = devicePasswordController.getPassword();
        inputData.reportPassword = reportPasswordController.getPassword();
        inputData.tripDescription = tripDescriptionOld.getText();
        // Six entries per list, including disabled rows.
        for (int i = 0; i < 6; i++) {
            inputData.alarmThresholds.add(alarmThresholds.get(i).getText());
            inputData.alarmHours.add(alarmHoursList.get(i).getValue());
            inputData.alarmMinutes.add(alarmMinutesList.get(i).getValue());
            inputData.unitLabels.add(unitLabels.get(i).getText());
            // The shown text of the selected button in each group.
            inputData.alarmTypes.add(selectedText(typeTempButtons.get(i).getToggleGroup()));
            inputData.alarmModes.add(selectedText(modeHighButtons.get(i).getToggleGroup()));
            inputData.alarmMethods.add(selectedText(methodSingleButtons.get(i).getToggleGroup()));
        }
        return inputData;
    }

    private String selectedText(ToggleGroup group) {
        // Gives "" when the group has no selection.
        return group.getSelectedToggle() instanceof RadioButton radioButton ? radioButton.getText() : "";
    }

    // ------------------ 提示框（USB_V2 的确认窗口也使用） ------------------

    public void showAlert(String title, String message) {
        // Warning alert with a single localized confirm button.
        showDialog(Alert.AlertType.WARNING, title, message, "config.alert.button.confirm");
    }

    public void configSuccessAlert(String title, String message) {
        showDialog(Alert.AlertType.INFORMATION, title, message, "config.alarm.showAlert.button");
    }

    /**
     * 同一时间只显示一个提示框
     */
    private void showDialog(Alert.AlertType type, String title, String message, String buttonKey) {
        // While an alert is open, further calls are dropped silently, not queued.
        if (isAlertShowing) {
            return;
        }
        isAlertShowing = true;
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Replaces the default buttons with a single localized one.
        alert.getButtonTypes().setAll(new ButtonType(LanguageUtils.getResourceBundle().getString(buttonKey)));
        alert.setOnHidden(event -> isAlertShowing = false);
        // show() returns at once; callers do not wait for the user.
        alert.show();
    }

    // ------------------ 取值映射与下拉框 ------------------

    private int getStartModeValue(String startMode) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        if (bundle.getString("config.basic.startMode.content.software").equals(startMode)) {
            return 2;
        }
        if (bundle.getString("config.basic.startMode.content.timeStart").equals(startMode)) {
            return 4;
        }
        // Any other text, including null, gives 1 (button start).
        return 1;
    }

    private String getStartModeString(int startMode) {
        // Codes other than 2 and 4 show button start.
        return LanguageUtils.getResourceBundle().getString(switch (startMode) {
            case 2 -> "config.basic.startMode.content.software";
            case 4 -> "config.basic.startMode.content.timeStart";
            default -> "config.basic.startMode.content.button";
        });
    }

    private static String itemOf(List<String> items, int code) {
        // Negative or too-large codes give the first item.
        return code >= 0 && code < items.size() ? items.get(code) : items.get(0);
    }

    /**
     * UTC+12:00 到 UTC-12:00，每半小时一档
     */
    private List<String> generateUtcItems() {
        List<String> items = new ArrayList<>();
        // 49 entries from +12:00 to -12:00: 11 half hours gives "UTC+05:30", -3 gives "UTC-01:30",
        // 0 gives "UTC+00:00".
        for (int halfHours = 24; halfHours >= -24; halfHours--) {
            int abs = Math.abs(halfHours);
            items.add(String.format("UTC%s%02d:%02d", halfHours < 0 ? "-" : "+", abs / 2, abs % 2 * 30));
        }
        return items;
    }

    private void initializeIntegerComboBox(ComboBox<Integer> comboBox, int min, int max, Integer value) {
        // Both ends are included: 0 to 24 gives 25 items.
        comboBox.setItems(FXCollections.observableArrayList(IntStream.rangeClosed(min, max).boxed().toList()));
        // A null value leaves the box blank.
        comboBox.setValue(value);
        comboBox.setVisibleRowCount(10);
    }

    private void initializeStringComboBox(ComboBox<String> comboBox, List<String> items, String value) {
        comboBox.setItems(FXCollections.observableArrayList(items));
        comboBox.setValue(value);
    }

    private StringConverter<Integer> twoDigitConverter() {
        return new StringConverter<>() {
            @Override
            public String toString(Integer value) {
                // 7 shows as "07"; null shows as blank.
                return value == null ? "" : String.format("%02d", value);
            }

            @Override
            public Integer fromString(String text) {
                // Non-digit or empty text gives null.
                return StringUtils.isNumeric(text) ? Integer.valueOf(text) : null;
            }
        };
    }
}
