package com.example.usbconfig.controller.Pressure;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.controller.PasswordController;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.OldConfigDataDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.ProductModelEnum;
import com.example.usbconfig.service.ConfigService;
import com.example.usbconfig.util.DeviceInfoUtils;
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

/**
 * Controller for the FXML view; as a LanguageListener it registers itself in initialize and
 * relabels in onLanguageChange. Alarm rows are numbered 1 to 6 in the injected field names and 0
 * to 5 in the per-row lists, so row N lives at list index N-1.
 */
@Slf4j
public class PressureConfigController implements Initializable, LanguageUtils.LanguageListener {

    @FXML
    private Tab basicParametersOld;

    //配置项标题
    @FXML
    private Label logIntervalTitleOld;
    @FXML
    private Label recordDurationTitleOld;
    @FXML
    private Label zoneTitleOld;
    @FXML
    private Label startModeTitleOld;
    @FXML
    private Label startDelayTitleOld;
    @FXML
    private Label tempUnitTimeOld;
    @FXML
    private Label pressureUnitTitle;
    @FXML
    private Label dateFormatTitleOld;
    @FXML
    private Label reportFormatTitleOld;
    @FXML
    private Label stopModeTitleOld;
    @FXML
    private Label repeatStartTitleOld;
    @FXML
    private Label interimReportTitleOld;
    @FXML
    private Label pauseTitleOld;
    @FXML
    private Label devicepasswordTitleOld;
    @FXML
    private Label reportPasswordTitleOld;
    @FXML
    private Label tripDescTitleOld;

    @FXML
    private Label recordDurationUnitsTitleOld;
    @FXML
    private Label startTimeTitleOld;

    /**
     * Two type choices per row, paired in alarmTypeGroupN. The type is read back from the selected
     * button's text and compared with the bundle strings for "content.temp" and "content.pre", so
     * the button text doubles as the stored value and must track the current language.
     */
    @FXML
    private RadioButton alarmTypeTemp1;
    @FXML
    private RadioButton alarmTypeTemp2;
    @FXML
    private RadioButton alarmTypeTemp3;
    @FXML
    private RadioButton alarmTypeTemp4;
    @FXML
    private RadioButton alarmTypeTemp5;
    @FXML
    private RadioButton alarmTypeTemp6;
    @FXML
    private RadioButton alarmTypeHum1;
    @FXML
    private RadioButton alarmTypeHum2;
    @FXML
    private RadioButton alarmTypeHum3;
    @FXML
    private RadioButton alarmTypeHum4;
    @FXML
    private RadioButton alarmTypeHum5;
    @FXML
    private RadioButton alarmTypeHum6;
    /**
     * High and low mode buttons per row. They also carry the user data "high" or "low", which the
     * mode-count checks read so that those checks do not depend on the label language.
     */
    @FXML
    private RadioButton alarmHigh1;
    @FXML
    private RadioButton alarmHigh2;
    @FXML
    private RadioButton alarmHigh3;
    @FXML
    private RadioButton alarmHigh4;
    @FXML
    private RadioButton alarmHigh5;
    @FXML
    private RadioButton alarmHigh6;
    @FXML
    private RadioButton alarmLow1;
    @FXML
    private RadioButton alarmLow2;
    @FXML
    private RadioButton alarmLow3;
    @FXML
    private RadioButton alarmLow4;
    @FXML
    private RadioButton alarmLow5;
    @FXML
    private RadioButton alarmLow6;
    /**
     * Single and cumulative method buttons per row; buildAlarmInfoDTO maps single to way 1 and
     * every other selection to way 2.
     */
    @FXML
    private RadioButton single1;
    @FXML
    private RadioButton single2;
    @FXML
    private RadioButton single3;
    @FXML
    private RadioButton single4;
    @FXML
    private RadioButton single5;
    @FXML
    private RadioButton single6;
    @FXML
    private RadioButton cumulative1;
    @FXML
    private RadioButton cumulative2;
    @FXML
    private RadioButton cumulative3;
    @FXML
    private RadioButton cumulative4;
    @FXML
    private RadioButton cumulative5;
    @FXML
    private RadioButton cumulative6;

    /**
     * Three toggle groups per row (type, mode, method), each holding one radio pair for that row.
     */
    @FXML
    private ToggleGroup alarmTypeGroup1;
    @FXML
    private ToggleGroup alarmTypeGroup2;
    @FXML
    private ToggleGroup alarmTypeGroup3;
    @FXML
    private ToggleGroup alarmTypeGroup4;
    @FXML
    private ToggleGroup alarmTypeGroup5;
    @FXML
    private ToggleGroup alarmTypeGroup6;
    @FXML
    private ToggleGroup alarmModeGroup1;
    @FXML
    private ToggleGroup alarmModeGroup2;
    @FXML
    private ToggleGroup alarmModeGroup3;
    @FXML
    private ToggleGroup alarmModeGroup4;
    @FXML
    private ToggleGroup alarmModeGroup5;
    @FXML
    private ToggleGroup alarmModeGroup6;
    @FXML
    private ToggleGroup alarmMethodGroup1;
    @FXML
    private ToggleGroup alarmMethodGroup2;
    @FXML
    private ToggleGroup alarmMethodGroup3;
    @FXML
    private ToggleGroup alarmMethodGroup4;
    @FXML
    private ToggleGroup alarmMethodGroup5;
    @FXML
    private ToggleGroup alarmMethodGroup6;

    /**
     * Per-row button lists filled in row order by initializeAlarmComponents; index i in every list
     * belongs to the same alarm row, so a single index addresses all controls of one row.
     */
    private final List<RadioButton> typeTempButtons = new ArrayList<>();
    private final List<RadioButton> typeHumButtons = new ArrayList<>();

    private final List<RadioButton> modeHighButtons = new ArrayList<>();
    private final List<RadioButton> modeLowButtons = new ArrayList<>();

    private final List<RadioButton> methodSingleButtons = new ArrayList<>();
    private final List<RadioButton> methodCumuButtons = new ArrayList<>();
    /**
     * Group lists in the same row order as the button lists; loops over them by index reach the
     * matching threshold, checkbox and delay controls.
     */
    @FXML
    private List<ToggleGroup> alarmTypeGroups = new ArrayList<>();
    @FXML
    private List<ToggleGroup> alarmModeGroups = new ArrayList<>();
    @FXML
    private List<ToggleGroup> alarmMethodGroups = new ArrayList<>();

    @FXML
    private Button nextButtonOld; // Next button in the basic parameters tab
    @FXML
    private Button backButton;//The Back button under the alarm parameters tab
    @FXML
    private Tab alarmParametersOld;
    @FXML
    private Label alarmSetTitleOld1;
    @FXML
    private Label alarmSetTitleOld2;
    @FXML
    private Label alarmSetTitleOld3;
    @FXML
    private Label alarmSetTitleOld4;
    @FXML
    private Label alarmSetTitleOld5;
    @FXML
    private Label alarmSetTitleOld6;
    @FXML
    private Label alarmTypeTitleOld1;
    @FXML
    private Label alarmTypeTitleOld2;
    @FXML
    private Label alarmTypeTitleOld3;
    @FXML
    private Label alarmTypeTitleOld4;
    @FXML
    private Label alarmTypeTitleOld5;
    @FXML
    private Label alarmTypeTitleOld6;
    @FXML
    private Label alarmModeTitleOld1;
    @FXML
    private Label alarmModeTitleOld2;
    @FXML
    private Label alarmModeTitleOld3;
    @FXML
    private Label alarmModeTitleOld4;
    @FXML
    private Label alarmModeTitleOld5;
    @FXML
    private Label alarmModeTitleOld6;
    @FXML
    private Label alarmThresholdTitleOld1;
    @FXML
    private Label alarmThresholdTitleOld2;
    @FXML
    private Label alarmThresholdTitleOld3;
    @FXML
    private Label alarmThresholdTitleOld4;
    @FXML
    private Label alarmThresholdTitleOld5;
    @FXML
    private Label alarmThresholdTitleOld6;
    @FXML
    private Label alarmMethodTitleOld1;
    @FXML
    private Label alarmMethodTitleOld2;
    @FXML
    private Label alarmMethodTitleOld3;
    @FXML
    private Label alarmMethodTitleOld4;
    @FXML
    private Label alarmMethodTitleOld5;
    @FXML
    private Label alarmMethodTitleOld6;
    @FXML
    private Label alarmDelayTitleOld1;
    @FXML
    private Label alarmDelayTitleOld2;
    @FXML
    private Label alarmDelayTitleOld3;
    @FXML
    private Label alarmDelayTitleOld4;
    @FXML
    private Label alarmDelayTitleOld5;
    @FXML
    private Label alarmDelayTitleOld6;
    @FXML
    private Button saveButtonOld;

    /**
     * Enable checkboxes form a chain: only row 1 starts usable, enabling a row unlocks the next
     * one, and clearing a row clears and locks every later row.
     */
    @FXML
    private CheckBox alarmEnabledOld1;
    @FXML
    private CheckBox alarmEnabledOld2;
    @FXML
    private CheckBox alarmEnabledOld3;
    @FXML
    private CheckBox alarmEnabledOld4;
    @FXML
    private CheckBox alarmEnabledOld5;
    @FXML
    private CheckBox alarmEnabledOld6;

    /**
     * Unit labels beside each threshold; updateUnitLabel fills them from the temperature or
     * pressure unit combo depending on the row's type.
     */
    @FXML private Label unitOld1;
    @FXML private Label unitOld2;
    @FXML private Label unitOld3;
    @FXML private Label unitOld4;
    @FXML private Label unitOld5;
    @FXML private Label unitOld6;

    /**
     * Shown only when the device reports a seconds interval; the listeners and validateSecond read
     * its visibility as the seconds-mode switch.
     */
    @FXML
    private HBox secondHbox;
    @FXML
    private HBox startDayHbox;
    @FXML
    private HBox startHourHbox;

    /**
     * Logging interval as hours, minutes and seconds; hours run 0 to 24 and 24 forces the smaller
     * parts to 0.
     */
    @FXML
    private ComboBox<Integer> hoursOld;
    @FXML
    private ComboBox<Integer> minutesOld;
    @FXML
    private ComboBox<Integer> seconds;


    /**
     * Start delay used for non-timed start modes; the day combo stays disabled and is always
     * loaded with 0.
     */
    @FXML
    private ComboBox<Integer> startDayOld;
    @FXML
    private ComboBox<Integer> startHoursOld;
    @FXML
    private ComboBox<Integer> startMinutesOld;
    /**
     * Alarm delay per row; buildAlarmInfoDTO stores hours times 60 plus minutes, so 2 h 15 min
     * becomes 135.
     */
    @FXML
    private ComboBox<Integer> alarmHoursOld1;
    @FXML
    private ComboBox<Integer> alarmHoursOld2;
    @FXML
    private ComboBox<Integer> alarmHoursOld3;
    @FXML
    private ComboBox<Integer> alarmHoursOld4;
    @FXML
    private ComboBox<Integer> alarmHoursOld5;
    @FXML
    private ComboBox<Integer> alarmHoursOld6;
    @FXML
    private ComboBox<Integer> alarmMinutesOld1;
    @FXML
    private ComboBox<Integer> alarmMinutesOld2;
    @FXML
    private ComboBox<Integer> alarmMinutesOld3;
    @FXML
    private ComboBox<Integer> alarmMinutesOld4;
    @FXML
    private ComboBox<Integer> alarmMinutesOld5;
    @FXML
    private ComboBox<Integer> alarmMinutesOld6;
    /**
     * Hour and minute of a timed start. They start empty and use comboBoxConverter, so an unset
     * value shows as blank and a set one as two digits.
     */
    @FXML
    private ComboBox<Integer> startModeHourOld;
    @FXML
    private ComboBox<Integer> startModeMinutesOld;
    @FXML
    private ComboBox<String> startModeOld;
    /**
     * Time-zone labels from generateUtcItems; the selected label is passed straight to ZoneId.of
     * when comparing against the current time.
     */
    @FXML
    private ComboBox<String> utcOld;
    @FXML
    private ComboBox<String> temperatureUnitsOld;
    @FXML
    private ComboBox<String> pressureUnits;
    @FXML
    private ComboBox<String> dateFormatOld;
    @FXML
    private ComboBox<String> reportFormateOld;
    @FXML
    private ComboBox<String> stopModeOld;
    @FXML
    private ComboBox<String> repeatStartOld;
    @FXML
    private ComboBox<String> interimReportOld;
    @FXML
    private ComboBox<String> pauseOld;


    @FXML
    private PasswordField devicePasswordOld;
    @FXML
    private PasswordField reportPasswordOld;
    /**
     * Recording length in days; its listener in initialize caps the text at calculateWorkDays and
     * reverts non-numeric text.
     */
    @FXML
    private TextField workDays;
    @FXML
    private TextField alarmThresholdOld1;
    @FXML
    private TextField alarmThresholdOld2;
    @FXML
    private TextField alarmThresholdOld3;
    @FXML
    private TextField alarmThresholdOld4;
    @FXML
    private TextField alarmThresholdOld5;
    @FXML
    private TextField alarmThresholdOld6;

    /**
     * Shows the largest day count calculateWorkDays allows for the current interval and report
     * format.
     */
    @FXML
    private Label workdaysMax;
    @FXML
    private Label workdaysDaysTitle;
    @FXML
    private Label workdaysMaxTitle;
    @FXML
    private TextArea tripDescriptionOld;
    /**
     * Shows "length/50" for the trip description, updated on each text change by
     * restrictAsciiInput.
     */
    @FXML
    private Label tripDescCharCountLabel;
    @FXML
    private TabPane tabPane;
    @FXML
    private DatePicker startModeDateOld;

    @FXML
    private VBox dateTimePickerContainer;

    /**
     * Containers disabled as a whole: the delay group while timed start is chosen, and the stop,
     * pause and repeat groups for product codes or pause settings that do not offer them.
     */
    @FXML
    private VBox startDelayGroupOld;
    @FXML
    private VBox stopModeGroup;
    @FXML
    private VBox pauseGroup;
    @FXML
    private VBox repeatStartGroup;
    /**
     * Threshold fields per row in row order; checkForDuplicateAlarms, the validators and
     * buildAlarmInfoDTO all address them by row index.
     */
    @FXML
    private List<TextField> alarmThresholdsOld = new ArrayList<>();
    @FXML
    private List<ComboBox<Integer>> alarmHoursListOld = new ArrayList<>();
    @FXML
    private List<ComboBox<Integer>> alarmMinutesListOld = new ArrayList<>();
    @FXML
    private List<ComboBox<Integer>> alarmSecondsListOld = new ArrayList<>();
    @FXML
    private List<CheckBox> alarmEnabledCheckboxesOld = new ArrayList<>();
    /**
     * Whole alarm rows 3 to 6, disabled in updateComboBoxes for product codes 80 and 81.
     */
    @FXML
    private StackPane alarmGroup1;
    @FXML
    private StackPane alarmGroup2;
    @FXML
    private StackPane alarmGroup3;
    @FXML
    private StackPane alarmGroup4;
    @FXML
    private StackPane alarmGroup5;
    @FXML
    private StackPane alarmGroup6;

    /**
     * Unit labels in row order; only collectUserInput reads this list, while updateUnitLabel finds
     * a label through getUnitLabelByIndex.
     */
    private List<Label> unitLabels = new ArrayList<>();
    private final ConfigService configService = new ConfigService();
    /**
     * Shared by showAlert (both overloads), showDuplicateAlert and configSuccessAlert: while one
     * of them is open, any further call returns without showing or queueing anything.
     */
    private boolean isAlertShowing = false;  // 标记弹窗是否显示
    /**
     * Set by the date picker listener and cleared by resetSelections; the tab-pane click handler
     * re-runs the time check only while it and isDateTimePickerVisible are both true.
     */
    private boolean isDateSelected = false; // 标记日期是否被选中
    private boolean isDateTimePickerVisible = false; // 标记日期时间选择器是否可见
    /**
     * At most three enabled rows may be high and three low; with six rows this lets all rows be
     * enabled at once.
     */
    private static final int MAX_HIGH_ALARM_SELECTION = 3;
    private static final int MAX_LOW_ALARM_SELECTION = 3;
    /**
     * Starts true so non-timed start modes pass validateStartTime; handleTimeChange recomputes it
     * whenever the timed-start inputs change.
     */
    private boolean isTimeValid = true; // 标记时间是否合法
    private static boolean isLanguageRefreshing = false;  // 静态变量，记录是否正在刷新
    /**
     * Controllers of the loaded password widgets. They stay null if loading
     * PasswordToggleField.fxml fails, which is why updateComboBoxes checks them before setting
     * passwords.
     */
    private PasswordController devicePasswordController;
    private PasswordController reportPasswordController;
    /**
     * Switches calculateWorkDays to seconds arithmetic and makes collectUserInput copy the seconds
     * combo. updateComboBoxes only ever sets it to true; only setSecondIntervalEnabled can clear
     * it.
     */
    private boolean isSecondIntervalEnabled = false;
    private boolean isInitializing = false; // 回显设备参数时暂停报警模式数量校验
    @FXML
    private StackPane devicePasswordContainer;//pw
    @FXML
    private StackPane reportPasswordContainer;//pw
    /**
     * Passing false lets updateWorkDays copy the device's stored day count into the field again;
     * any non-empty edit of the field sets it back to true.
     */
    public void setWorkDaysModified(boolean workDaysModified) {
        this.workDaysModified = workDaysModified;
    }
    /**
     * Keeps the local flag and the copy in ConfigContext in step, so other code reading
     * ConfigContext sees the same seconds mode.
     */
    public void setSecondIntervalEnabled(boolean enabled) {
        this.isSecondIntervalEnabled = enabled;
        ConfigContext.setSecondIntervalEnabled(enabled);
    }

    /**
     * The order is needed: updateLabels loops over the radio-button lists that
     * initializeAlarmComponents fills, and the password controllers must exist before the
     * report-format listener can run.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initializeComboBoxes();
        initializeAlarmComponents();
        // Trip description accepts ASCII text of at most 50 characters.
        restrictAsciiInput(tripDescriptionOld);
        // Both password widgets accept at most six ASCII letters or digits; each gets its own
        // formatter instance.
        loadPasswordField(devicePasswordContainer, controller -> {
            this.devicePasswordController = controller;
            restrictInputLength(devicePasswordController, 6);
        });
        loadPasswordField(reportPasswordContainer, controller -> {
            this.reportPasswordController = controller;
            restrictInputLength(reportPasswordController, 6);
        });
        // Empty text is ignored so the field can be cleared while typing; restoring oldValue or
        // the maximum re-enters this listener with text that then passes.
        workDays.textProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue == null || newValue.isEmpty()) {
                return;
            }
            // Any non-empty change sets the flag, including text written by code such as the
            // interval listeners, after which updateWorkDays stops overwriting the field.
            workDaysModified = true;
            try {
                int newDays = Integer.parseInt(newValue);
                int maxDays = calculateWorkDays();
                // Example: with a maximum of 180, typing 250 is replaced by 180. When
                // calculateWorkDays returns 0 because a combo is empty, any positive entry becomes
                // 0.
                if (newDays > maxDays) {
                    workDays.setText(String.valueOf(maxDays));
                }
            } catch (NumberFormatException e) {
                // Non-numeric text such as "12a" is rolled back to the previous text, for example
                // "12".
                workDays.setText(oldValue);
            }
        });
        // Registers for language changes before the first relabel, so later switches reach
        // onLanguageChange.
        LanguageUtils.addLanguageListener(this);
        // 初始化时根据当前语言更新UI
        updateLabels(LanguageUtils.getResourceBundle());
        // Timed start is not the default mode, so the date and time picker starts locked until
        // handleStartModeChange unlocks it.
        dateTimePickerContainer.setDisable(true);
        setupStartModeListener();
        // The alarm delay combos keep a steady width while their drop-down lists are open.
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
    /**
     * Lets the combo fill its HBox, then freezes its width while the popup shows and releases the
     * limits once it closes.
     */
    private void lockComboBoxWidth(ComboBox<?> combo) {
        HBox.setHgrow(combo, Priority.ALWAYS);
        combo.setMaxWidth(Double.MAX_VALUE);

        // 当可用宽度改变时，设置 combo 的首选宽度，使其充满容器
        combo.widthProperty().addListener((obs, oldWidth, newWidth) -> {
            // Each non-zero laid-out width becomes the preferred width, so the preferred size
            // follows whatever space the HBox last granted.
            if (newWidth != null && newWidth.doubleValue() > 0) {
                combo.setPrefWidth(newWidth.doubleValue());
            }
        });
        combo.showingProperty().addListener((obs, wasShowing, isShowing) -> {
            if (isShowing) {
                // --- 打开下拉时：锁定宽度 ---
                double currentWidth = combo.getWidth();
                // Pinning minimum and maximum to the current width stops the layout from resizing
                // the combo while its popup is open; the parent HBox is pinned likewise.
                combo.setMinWidth(currentWidth);
                combo.setMaxWidth(currentWidth);

                // 也可以锁定父级
                if (combo.getParent() instanceof HBox hBox) {
                    double containerWidth = hBox.getWidth();
                    hBox.setMinWidth(containerWidth);
                }
            } else {
                // The limits are restored on a later pass of the FX event queue, after the hide
                // handling, with 110 as the minimum width.
                Platform.runLater(() -> {
                    combo.setMinWidth(110); // 恢复最小宽度
                    combo.setMaxWidth(Double.MAX_VALUE); // 恢复最大宽度

                    // 记得恢复父级约束
                    if (combo.getParent() instanceof HBox hBox) {
                        hBox.setMinWidth(-1); // -1 表示恢复默认计算
                    }
                });
            }
        });
    }
    /**
     * Called by LanguageUtils on a language switch; relabels from the newly selected bundle.
     */
    @Override
    public void onLanguageChange() {
        // 语言改变时回调此方法
        updateLabels(LanguageUtils.getResourceBundle());
    }
    /**
     * Loads the password widget from FXML, passes its controller to the handler before inserting
     * the node, and replaces whatever the container held. On IOException the stack trace is
     * printed, the container is left unchanged and the handler is never called.
     */
    private void loadPasswordField(StackPane container, Consumer<PasswordController> controllerHandler) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/usbconfig/PasswordToggleField.fxml"));
            StackPane passwordField = loader.load();
            controllerHandler.accept(loader.getController());
            container.getChildren().clear();
            container.getChildren().add(passwordField);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Relabels tabs, titles, buttons and radio buttons from the bundle. Combo box items keep the
     * text they were filled with, so a start mode chosen before a switch can stay in the earlier
     * language.
     */
    public void updateLabels(ResourceBundle bundle) {

        // basicParameters tab
        basicParametersOld.setText(bundle.getString("config.basic.tab"));

        // basicParameters label
        logIntervalTitleOld.setText(bundle.getString("config.basic.loggingInterval"));
        recordDurationUnitsTitleOld.setText(bundle.getString("config.basic.recordDurationUnits"));
        recordDurationTitleOld.setText(bundle.getString("config.basic.recordDuration"));
        workdaysMaxTitle.setText(bundle.getString("config.basic.recordDuration.max"));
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

        pressureUnitTitle.setText(bundle.getString("config.basic.pressureUnit"));

        nextButtonOld.setText(bundle.getString("config.button.next"));

        backButton.setText(bundle.getString("config.button.back"));

        alarmParametersOld.setText(bundle.getString("config.alarm.tab"));
        // alarmParameters alarmTitle
        alarmSetTitleOld1.setText(bundle.getString("config.alarm.alarmSetting"));
        alarmSetTitleOld2.setText(bundle.getString("config.alarm.alarmSetting"));
        alarmSetTitleOld3.setText(bundle.getString("config.alarm.alarmSetting"));
        alarmSetTitleOld4.setText(bundle.getString("config.alarm.alarmSetting"));
        alarmSetTitleOld5.setText(bundle.getString("config.alarm.alarmSetting"));
        alarmSetTitleOld6.setText(bundle.getString("config.alarm.alarmSetting"));

        alarmTypeTitleOld1.setText(bundle.getString("config.alarm.alarmType"));
        alarmTypeTitleOld2.setText(bundle.getString("config.alarm.alarmType"));
        alarmTypeTitleOld3.setText(bundle.getString("config.alarm.alarmType"));
        alarmTypeTitleOld4.setText(bundle.getString("config.alarm.alarmType"));
        alarmTypeTitleOld5.setText(bundle.getString("config.alarm.alarmType"));
        alarmTypeTitleOld6.setText(bundle.getString("config.alarm.alarmType"));

        alarmModeTitleOld1.setText(bundle.getString("config.alarm.alarmMode"));
        alarmModeTitleOld2.setText(bundle.getString("config.alarm.alarmMode"));
        alarmModeTitleOld3.setText(bundle.getString("config.alarm.alarmMode"));
        alarmModeTitleOld4.setText(bundle.getString("config.alarm.alarmMode"));
        alarmModeTitleOld5.setText(bundle.getString("config.alarm.alarmMode"));
        alarmModeTitleOld6.setText(bundle.getString("config.alarm.alarmMode"));

        alarmThresholdTitleOld1.setText(bundle.getString("config.alarm.alarmThreshold"));
        alarmThresholdTitleOld2.setText(bundle.getString("config.alarm.alarmThreshold"));
        alarmThresholdTitleOld3.setText(bundle.getString("config.alarm.alarmThreshold"));
        alarmThresholdTitleOld4.setText(bundle.getString("config.alarm.alarmThreshold"));
        alarmThresholdTitleOld5.setText(bundle.getString("config.alarm.alarmThreshold"));
        alarmThresholdTitleOld6.setText(bundle.getString("config.alarm.alarmThreshold"));


        alarmMethodTitleOld1.setText(bundle.getString("config.alarm.alarmMethod"));
        alarmMethodTitleOld2.setText(bundle.getString("config.alarm.alarmMethod"));
        alarmMethodTitleOld3.setText(bundle.getString("config.alarm.alarmMethod"));
        alarmMethodTitleOld4.setText(bundle.getString("config.alarm.alarmMethod"));
        alarmMethodTitleOld5.setText(bundle.getString("config.alarm.alarmMethod"));
        alarmMethodTitleOld6.setText(bundle.getString("config.alarm.alarmMethod"));

        alarmDelayTitleOld1.setText(bundle.getString("config.alarm.alarmDelay"));
        alarmDelayTitleOld2.setText(bundle.getString("config.alarm.alarmDelay"));
        alarmDelayTitleOld3.setText(bundle.getString("config.alarm.alarmDelay"));
        alarmDelayTitleOld4.setText(bundle.getString("config.alarm.alarmDelay"));
        alarmDelayTitleOld5.setText(bundle.getString("config.alarm.alarmDelay"));
        alarmDelayTitleOld6.setText(bundle.getString("config.alarm.alarmDelay"));



        // Radio texts must be refreshed because getSelectedAlarmType, buildAlarmInfoDTO and the
        // validators compare them with the current bundle's strings.
        String tempText = bundle.getString("config.alarm.alarmType.content.temp");
        for (RadioButton btn : typeTempButtons) {
            btn.setText(tempText);
        }

        String humText = bundle.getString("config.alarm.alarmType.content.pre");
        for (RadioButton btn : typeHumButtons) {
            btn.setText(humText);
        }
        String highText = bundle.getString("config.alarm.alarmMode.content.high");
        for (RadioButton btn : modeHighButtons) {
            btn.setText(highText);
        }

        String lowText = bundle.getString("config.alarm.alarmMode.content.low");
        for (RadioButton btn : modeLowButtons) {
            btn.setText(lowText);
        }

        String singleText = bundle.getString("config.alarm.alarmType.content.single");
        for (RadioButton btn : methodSingleButtons) {
            btn.setText(singleText);
        }

        String cumulativeText = bundle.getString("config.alarm.alarmType.content.cumulative");
        for (RadioButton btn : methodCumuButtons) {
            btn.setText(cumulativeText);
        }

        saveButtonOld.setText(bundle.getString("config.button.save"));
    }

    /**
     * Wires the start-mode combo, the timed-start inputs, the tab-pane click re-check and the Next
     * button.
     */
    private void setupStartModeListener() {
        startModeOld.valueProperty().addListener((obs, oldVal, newVal) -> handleStartModeChange(newVal));



        // Picking a date only records the flag; validation runs when the hour or minute changes or
        // when the tab pane is clicked.
        startModeDateOld.valueProperty().addListener((obs, oldVal, newVal) -> {
            isDateSelected = newVal != null;
        });



        startModeHourOld.valueProperty().addListener((obs, oldVal, newVal) -> handleTimeChange());
        startModeMinutesOld.valueProperty().addListener((obs, oldVal, newVal) -> handleTimeChange());
        // A click anywhere in the tab pane re-validates the timed start once a date is set,
        // catching a chosen time that has since passed.
        tabPane.setOnMouseClicked(event -> {
            if (isDateSelected && isDateTimePickerVisible) {
                handleTimeChange();
            }
        });
        // Next runs through handleNextButton, which refuses to leave the tab while a timed start
        // is invalid.
        nextButtonOld.setOnMouseClicked(this::handleNextButton);
    }


    /**
     * Validates the timed start: it must not be earlier than now in the chosen zone and, in
     * seconds mode, must be at most 12 whole hours ahead. The result goes to isTimeValid and to
     * whether Next is enabled.
     */
    private void handleTimeChange() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // 仅在 DateTimePicker 可见时执行逻辑
        if (!isDateTimePickerVisible) {
            return;
        }
        LocalDate selectedDate = startModeDateOld.getValue();
        Integer hour = startModeHourOld.getValue();
        Integer minute = startModeMinutesOld.getValue();
        if (selectedDate != null && hour != null && minute != null) {
            // The chosen date and time are taken as wall-clock time in the zone from utcOld.
            // Example: in UTC+08:00 at exactly 10:00 there, 09:30 today is invalid and 10:00 is
            // valid, because equal times are not "before".
            LocalDateTime selectedTime = selectedDate.atStartOfDay().plusHours(hour).plusMinutes(minute);
            ZonedDateTime now = ZonedDateTime.now(ZoneId.of(utcOld.getValue()));
            LocalDateTime nowLocal = now.toLocalDateTime();
            isTimeValid = !selectedTime.isBefore(nowLocal);

            // Duration.toHours truncates, so from exactly 10:00 a start at 22:59 (12 h 59 min)
            // passes and 23:00 (13 h) fails with an alert.
            if (isSecondIntervalEnabled) {
                Duration duration = Duration.between(nowLocal, selectedTime);
                if (duration.toHours() > 12) {
                    isTimeValid = false;
                    timeErrorAlert(bundle.getString("config.startMode.title.alert"),bundle.getString("config.startMode.content.seconds12h.alert"));
                }
            }
            nextButtonOld.setDisable(!isTimeValid);
        } else {
            isTimeValid = false;
            nextButtonOld.setDisable(true);
        }
    }

    /**
     * Blocks only start mode 4 (timed start) while isTimeValid is false, showing an alert; every
     * other mode passes.
     */
    public boolean validateStartTime() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        if (startModeOld.getValue() != null && getStartModeValue(startModeOld.getValue()) == 4 && !isTimeValid) {
            showAlert(bundle.getString("config.startMode.title.alert"), bundle.getString("config.startMode.content.alert"));
            return false;
        }
        return true;
    }

    /**
     * Compares the selected text with the current bundle's timed-start string; any other text,
     * including an item left in an earlier language, takes the non-timed branch.
     */
    private void handleStartModeChange(String selectedMode) {
        if (LanguageUtils.getResourceBundle().getString("config.basic.startMode.content.timeStart").equals(selectedMode)) {
            dateTimePickerContainer.setDisable(false);
            startDelayGroupOld.setDisable(true);
            // Timed start resets the delay combos to their first item, 0, so a stale delay is not
            // kept alongside a start time.
            startDayOld.getSelectionModel().select(0);
            startHoursOld.getSelectionModel().select(0);
            startMinutesOld.getSelectionModel().select(0);
            isDateTimePickerVisible = true;
            // With nothing picked yet this disables Next until a date, hour and minute are all
            // chosen.
            handleTimeChange();  // 这里显式调用 handleTimeChange
        } else {
            dateTimePickerContainer.setDisable(true);
            startDelayGroupOld.setDisable(false);
            // The flag is cleared before resetSelections so the hour and minute listeners that
            // fire on the nulls return early instead of disabling Next again.
            isDateTimePickerVisible = false;
            resetSelections();
            nextButtonOld.setDisable(false);
        }
    }

    /**
     * Empties the timed-start inputs and the date flag so that a later switch back to timed start
     * begins blank.
     */
    private void resetSelections() {
        startModeDateOld.setValue(null);
        startModeHourOld.setValue(null);
        startModeMinutesOld.setValue(null);
        startModeHourOld.requestLayout();
        startModeMinutesOld.requestLayout();

        isDateSelected = false;  // 关键：重置日期选择标志
    }

    /**
     * Modal warning with a single confirm button. It does not check or set isAlertShowing, so it
     * shows even while another alert is open.
     */
    private void timeErrorAlert(String title, String message) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        Alert alert = new Alert(Alert.AlertType.WARNING);
        ButtonType alertConfirm = new ButtonType(bundle.getString("config.alert.button.confirm"), ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(alertConfirm);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Collects the injected per-row controls into the index-aligned lists, sets the enable chain
     * and installs the per-row listeners.
     */
    private void initializeAlarmComponents() {

        alarmTypeGroups.add(alarmTypeGroup1);
        alarmTypeGroups.add(alarmTypeGroup2);
        alarmTypeGroups.add(alarmTypeGroup3);
        alarmTypeGroups.add(alarmTypeGroup4);
        alarmTypeGroups.add(alarmTypeGroup5);
        alarmTypeGroups.add(alarmTypeGroup6);

        alarmModeGroups.add(alarmModeGroup1);
        alarmModeGroups.add(alarmModeGroup2);
        alarmModeGroups.add(alarmModeGroup3);
        alarmModeGroups.add(alarmModeGroup4);
        alarmModeGroups.add(alarmModeGroup5);
        alarmModeGroups.add(alarmModeGroup6);
        alarmMethodGroups.add(alarmMethodGroup1);
        alarmMethodGroups.add(alarmMethodGroup2);
        alarmMethodGroups.add(alarmMethodGroup3);
        alarmMethodGroups.add(alarmMethodGroup4);
        alarmMethodGroups.add(alarmMethodGroup5);
        alarmMethodGroups.add(alarmMethodGroup6);


        typeTempButtons.add(alarmTypeTemp1);
        typeTempButtons.add(alarmTypeTemp2);
        typeTempButtons.add(alarmTypeTemp3);
        typeTempButtons.add(alarmTypeTemp4);
        typeTempButtons.add(alarmTypeTemp5);
        typeTempButtons.add(alarmTypeTemp6);

        typeHumButtons.add(alarmTypeHum1);
        typeHumButtons.add(alarmTypeHum2);
        typeHumButtons.add(alarmTypeHum3);
        typeHumButtons.add(alarmTypeHum4);
        typeHumButtons.add(alarmTypeHum5);
        typeHumButtons.add(alarmTypeHum6);

        modeHighButtons.add(alarmHigh1);
        modeHighButtons.add(alarmHigh2);
        modeHighButtons.add(alarmHigh3);
        modeHighButtons.add(alarmHigh4);
        modeHighButtons.add(alarmHigh5);
        modeHighButtons.add(alarmHigh6);

        modeLowButtons.add(alarmLow1);
        modeLowButtons.add(alarmLow2);
        modeLowButtons.add(alarmLow3);
        modeLowButtons.add(alarmLow4);
        modeLowButtons.add(alarmLow5);
        modeLowButtons.add(alarmLow6);

        methodSingleButtons.add(single1);
        methodSingleButtons.add(single2);
        methodSingleButtons.add(single3);
        methodSingleButtons.add(single4);
        methodSingleButtons.add(single5);
        methodSingleButtons.add(single6);

        methodCumuButtons.add(cumulative1);
        methodCumuButtons.add(cumulative2);
        methodCumuButtons.add(cumulative3);
        methodCumuButtons.add(cumulative4);
        methodCumuButtons.add(cumulative5);
        methodCumuButtons.add(cumulative6);

        alarmEnabledCheckboxesOld.add(alarmEnabledOld1);
        alarmEnabledCheckboxesOld.add(alarmEnabledOld2);
        alarmEnabledCheckboxesOld.add(alarmEnabledOld3);
        alarmEnabledCheckboxesOld.add(alarmEnabledOld4);
        alarmEnabledCheckboxesOld.add(alarmEnabledOld5);
        alarmEnabledCheckboxesOld.add(alarmEnabledOld6);


        alarmThresholdsOld.add(alarmThresholdOld1);
        alarmThresholdsOld.add(alarmThresholdOld2);
        alarmThresholdsOld.add(alarmThresholdOld3);
        alarmThresholdsOld.add(alarmThresholdOld4);
        alarmThresholdsOld.add(alarmThresholdOld5);
        alarmThresholdsOld.add(alarmThresholdOld6);

        alarmHoursListOld.add(alarmHoursOld1);
        alarmHoursListOld.add(alarmHoursOld2);
        alarmHoursListOld.add(alarmHoursOld3);
        alarmHoursListOld.add(alarmHoursOld4);
        alarmHoursListOld.add(alarmHoursOld5);
        alarmHoursListOld.add(alarmHoursOld6);

        alarmMinutesListOld.add(alarmMinutesOld1);
        alarmMinutesListOld.add(alarmMinutesOld2);
        alarmMinutesListOld.add(alarmMinutesOld3);
        alarmMinutesListOld.add(alarmMinutesOld4);
        alarmMinutesListOld.add(alarmMinutesOld5);
        alarmMinutesListOld.add(alarmMinutesOld6);

        unitLabels.add(unitOld1);
        unitLabels.add(unitOld2);
        unitLabels.add(unitOld3);
        unitLabels.add(unitOld4);
        unitLabels.add(unitOld5);
        unitLabels.add(unitOld6);

        // User data lets the mode-count checks tell high from low regardless of the label
        // language.
        for (int i = 0; i < modeHighButtons.size(); i++) {
            modeHighButtons.get(i).setUserData("high");
            modeLowButtons.get(i).setUserData("low");
        }

        // Only row 1's checkbox starts usable; each later one is unlocked when the row before it
        // is enabled.
        for (int i = 1; i < alarmEnabledCheckboxesOld.size(); i++) {
            alarmEnabledCheckboxesOld.get(i).setDisable(true); // 从1开始处理；
        }

        for (int i = 0; i < alarmEnabledCheckboxesOld.size(); i++) {
            final int index = i;
            CheckBox enabledCheckbox = alarmEnabledCheckboxesOld.get(index);
            TextField thresholdField = alarmThresholdsOld.get(index);

            // Enabling checks the mode cap, unlocks the next row and enables this row's fields;
            // disabling locks and clears every later row, disables the fields and clears the
            // threshold.
            enabledCheckbox.selectedProperty().addListener((obs, oldVal, newVal) -> {

                if (newVal) {
                    // The cap check runs before the next row is unlocked, so a mode that would
                    // exceed three highs or lows is flipped first.
                    checkAlarmModeLimitForEnable(index);
                    if (index + 1 < alarmEnabledCheckboxesOld.size()) {
                        alarmEnabledCheckboxesOld.get(index + 1).setDisable(false);
                    }
                }

                else {
                    // Deselecting a later row fires that row's own listener, which disables its
                    // fields and clears its threshold in turn.
                    for (int j = index + 1; j < alarmEnabledCheckboxesOld.size(); j++) {
                        alarmEnabledCheckboxesOld.get(j).setDisable(true);
                        alarmEnabledCheckboxesOld.get(j).setSelected(false);
                    }
                }
                setAlarmFieldsEnabled(index, newVal);
                if (!newVal) {
                    thresholdField.setText("");
                }
                // A second count over all enabled rows, using the row whose mode was last changed
                // through its toggle group.
                if (newVal) {
                    checkAlarmModeLimit();
                }
            });

            // Remembers which row's mode the user changed, so checkAlarmModeLimit corrects that
            // row rather than another.
            alarmModeGroups.get(index).selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> {
                if (newToggle != null) {
                    lastClickedAlarmIndex = index;
                    checkAlarmModeLimit();
                }
            });

            // The threshold formatter captures the type when it is built, so it must be rebuilt
            // each time the type changes; the unit label follows the type too.
            alarmTypeGroups.get(index).selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> {
                String selectedText = getSelectedAlarmType(index);
                updateUnitLabel(selectedText, index);
                updateInputFormat(index, thresholdField);
            });

            // Duplicates are judged only on type and threshold text, but changing mode or method
            // re-runs the check.
            alarmModeGroups.get(index).selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> {
                checkForDuplicateAlarms(index,thresholdField);
            });

            alarmMethodGroups.get(index).selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> {
                checkForDuplicateAlarms(index,thresholdField);
            });

            // On leaving the field the duplicate check, then the range and ordering checks, then
            // the two-decimal rewrite run in that order; the clamped value from the validators is
            // written later on the FX queue.
            thresholdField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
                if (!isFocused) { // 失去焦点时触发
                    checkForDuplicateAlarms(index, thresholdField);
                    validateAlarmThreshold(index, thresholdField);
                    forceRangeCorrection(thresholdField);
                }
            });

            // Applies the starting enabled state, unit label and formatter for each row before any
            // device is loaded.
            setAlarmFieldsEnabled(index, enabledCheckbox.isSelected());
            updateUnitLabel(getSelectedAlarmType(index), index);
            updateInputFormat(index, thresholdField);
        }

        // These calls run after initializeComboBoxes, so their items and defaults are the ones in
        // place until updateComboBoxes loads a device.
        initializeStringComboBox(temperatureUnitsOld, List.of("°C", "°F"), "°C");
        initializeStringComboBox(pressureUnits, List.of("psi", "bar"), "kPa");
        // A change of temperature unit relabels only rows whose type is temperature; the pressure
        // listener below does the same for pressure rows.
        temperatureUnitsOld.valueProperty().addListener((obs, oldVal, newVal) -> {
            for (int i = 0; i < alarmTypeGroups.size(); i++) {
                String selectedType = getSelectedAlarmType(i);
                if (isTemperatureAlarm(selectedType)) {
                    updateUnitLabel(selectedType, i);
                }
            }
        });
        pressureUnits.valueProperty().addListener((obs, oldVal, newVal) -> {
            for (int i = 0; i < alarmTypeGroups.size(); i++) {
                String selectedType = getSelectedAlarmType(i);
                if (isPressureAlarm(selectedType)) {
                    updateUnitLabel(selectedType, i);
                }
            }
        });
    }
    /**
     * Returns false at the first enabled row with no mode or no method selected, without showing
     * an alert; disabled rows are skipped.
     */
    public boolean validateAlarmModeAndMethod() {
        for (int i = 0; i < alarmEnabledCheckboxesOld.size(); i++) {
            CheckBox enabledCheckbox = alarmEnabledCheckboxesOld.get(i);

            if (enabledCheckbox.isSelected()) {
                ToggleGroup modeGroup = alarmModeGroups.get(i);
                ToggleGroup methodGroup = alarmMethodGroups.get(i);

                if (modeGroup.getSelectedToggle() == null || methodGroup.getSelectedToggle() == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the selected type button's text, or null when none is selected, for comparison with
     * the bundle strings.
     */
    private String getSelectedAlarmType(int index) {
        Toggle selectedToggle = alarmTypeGroups.get(index).getSelectedToggle();
        return selectedToggle != null ? ((RadioButton) selectedToggle).getText() : null;
    }


    /**
     * Installs a formatter whose filter allows digits, plus a leading minus for temperature rows
     * only, and whose converter clamps the committed value to the range of the current unit.
     */
    private void updateInputFormat(int index, TextField input) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        String alarmType = alarmTypeGroups.get(index).getSelectedToggle() instanceof RadioButton ?
                ((RadioButton) alarmTypeGroups.get(index).getSelectedToggle()).getText() : "";
        boolean isTemp = bundle.getString("config.alarm.alarmType.content.temp").equals(alarmType);
        UnaryOperator<TextFormatter.Change> filter = change -> {
            String newText = change.getControlNewText();
            // Empty text is allowed so the field can be cleared; any other text must match fully,
            // so "-12" passes for temperature but is refused for pressure, and a decimal point is
            // refused for both.
            if (newText.isEmpty()) return change; // 允许空值
            if (isTemp) {
                return newText.matches("-?\\d*") ? change : null;
            } else {
                return newText.matches("\\d*") ? change : null;
            }
        };
        // The units are read when text is committed, not when the formatter is built, so a later
        // unit change takes effect at the next commit.
        StringConverter<Integer> converter = new StringConverter<>() {
            @Override
            public String toString(Integer value) {
                return value == null ? "" : String.valueOf(value);
            }

            @Override
            public Integer fromString(String text) {
                if (text == null || text.isEmpty()) {
                    return null;
                }
                try {
                    int intValue = Integer.parseInt(text);
                    if (isTemp) {
                        String unit = PressureConfigController.this.temperatureUnitsOld.getValue();
                        if ("°F".equals(unit)) {
                            // Example: 500 with °F commits as 392 and -250 with °C as -200.
                            return Math.max(-328, Math.min(392, intValue)); // °F范围
                        } else {
                            return Math.max(-200, Math.min(200, intValue)); // °C范围
                        }
                    } else {
                        // 压力范围
                        String pressureUnit = PressureConfigController.this.pressureUnits.getValue();
                        // Example: 6000 with psi commits as 5076 and 40 with bar as 35; any other
                        // unit, kPa included, uses 0 to 3500.
                        if ("psi".equals(pressureUnit)) {
                            return Math.max(0, Math.min(5076, intValue));
                        } else if ("bar".equals(pressureUnit)) {
                            return Math.max(0, Math.min(35, intValue));
                        } else {
                            // 默认当作kPa 0 - 3500
                            return Math.max(0, Math.min(3500, intValue));
                        }
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        };
        // No default value is given, so an empty field commits as null rather than as a number.
        input.setTextFormatter(new TextFormatter<>(converter, null, filter));
    }

    /**
     * Clears the current threshold and warns when another row has the same type text and exactly
     * the same threshold text; "25" and "25.00" count as different.
     */
    private void checkForDuplicateAlarms(int currentIndex, TextField currentThresholdField) {
        String currentType = getSelectedAlarmType(currentIndex);
        String currentThresholdText = currentThresholdField.getText();

        // Nothing to compare while the row has no type or no text; an empty other threshold can
        // never match here, since the current text is non-empty.
        if (currentType == null || currentThresholdText.isEmpty()) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            if (i != currentIndex) {
                String otherType = getSelectedAlarmType(i);
                String otherThresholdText = alarmThresholdsOld.get(i).getText();

                if (currentType.equals(otherType) && currentThresholdText.equals(otherThresholdText)) {
                    // Clearing and alerting are queued on the FX thread, so they run after the
                    // current event; only the first duplicate found is reported.
                    Platform.runLater(() -> {
                        currentThresholdField.clear();
                        showDuplicateAlert();
                    });
                    return;
                }
            }
        }
    }
    /**
     * Non-modal warning guarded by isAlertShowing; the flag is released when the dialog is hidden.
     */
    private void showDuplicateAlert() {

        if (isAlertShowing) {
            return;
        }
        isAlertShowing = true;
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(bundle.getString("config.alert.title"));
        alert.setHeaderText(null);
        alert.setContentText(bundle.getString("config.alert.duplicate.content"));
        ButtonType confirmation = new ButtonType(bundle.getString("config.alert.button.confirm"),
                ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(confirmation);
        alert.setOnHidden(event -> isAlertShowing = false);
        alert.show();
    }
    /**
     * Row whose mode was last set through its toggle group, or -1 until that happens;
     * checkAlarmModeLimit corrects only this row.
     */
    private int lastClickedAlarmIndex = -1;
    /**
     * Counts high and low modes over all enabled rows and, if the last changed row pushes its kind
     * above three, flips that row to the other kind. Example: rows 1 to 3 high, row 4 switched to
     * high gives a count of 4, so row 4 goes back to low.
     */
    private void checkAlarmModeLimit() {
        if (isInitializing) return;

        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        int highCount = 0;
        int lowCount = 0;

        for (int i = 0; i < alarmEnabledCheckboxesOld.size(); i++) {
            if (alarmEnabledCheckboxesOld.get(i).isSelected()) {
                Toggle selected = alarmModeGroups.get(i).getSelectedToggle();
                if (selected instanceof RadioButton) {
                    Object userData = ((RadioButton) selected).getUserData();
                    if ("high".equals(userData)) {
                        highCount++;
                    } else if ("low".equals(userData)) {
                        lowCount++;
                    }
                }
            }
        }

        // Only a row that is still enabled is corrected; other rows that exceed the cap are left
        // as they are.
        if (lastClickedAlarmIndex != -1 && alarmEnabledCheckboxesOld.get(lastClickedAlarmIndex).isSelected()) {
            Toggle selected = alarmModeGroups.get(lastClickedAlarmIndex).getSelectedToggle();
            if (selected instanceof RadioButton) {
                Object userData = ((RadioButton) selected).getUserData();

                if ("high".equals(userData) && highCount > MAX_HIGH_ALARM_SELECTION) {
                    showAlert(bundle.getString("config.alert.title"),
                            bundle.getString("config.alert.contentHigh"));

                    // Selecting the opposite button fires the mode group listener, which runs this
                    // check again with the new counts.
                    modeLowButtons.get(lastClickedAlarmIndex).setSelected(true);
                }
                else if ("low".equals(userData) && lowCount > MAX_LOW_ALARM_SELECTION) {
                    showAlert(bundle.getString("config.alert.title"),
                            bundle.getString("config.alert.contentLow"));

                    modeHighButtons.get(lastClickedAlarmIndex).setSelected(true);
                }
            }
        }
    }

    /**
     * Runs when row i is being enabled: counts the other enabled rows and flips row i to the other
     * mode if its current mode already has three rows. Example: rows 1 to 3 high and row 4 enabled
     * with high gives 3 ≥ 3, so row 4 becomes low.
     */
    private void checkAlarmModeLimitForEnable(int i) {
        if (isInitializing) return;
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        int highCount = 0;
        int lowCount = 0;
        for (int j = 0; j < alarmEnabledCheckboxesOld.size(); j++) {
            if (j != i && alarmEnabledCheckboxesOld.get(j).isSelected()) {
                Toggle selected = alarmModeGroups.get(j).getSelectedToggle();
                if (selected instanceof RadioButton) {
                    Object userData = ((RadioButton) selected).getUserData();
                    if ("high".equals(userData)) {
                        highCount++;
                    } else if ("low".equals(userData)) {
                        lowCount++;
                    }
                }
            }
        }
        Toggle selected = alarmModeGroups.get(i).getSelectedToggle();
        if (selected instanceof RadioButton) {
            Object userData = ((RadioButton) selected).getUserData();
            if ("high".equals(userData) && highCount >= MAX_HIGH_ALARM_SELECTION) {
                modeLowButtons.get(i).setSelected(true);
                showAlert(bundle.getString("config.alert.title"),
                        bundle.getString("config.alert.contentHigh"));
            }
            else if ("low".equals(userData) && lowCount >= MAX_LOW_ALARM_SELECTION) {
                modeHighButtons.get(i).setSelected(true);
                showAlert(bundle.getString("config.alert.title"),
                        bundle.getString("config.alert.contentLow"));
            }
        }
    }

    /**
     * Shows the temperature unit for temperature rows, the pressure unit for pressure rows and
     * nothing when no type matches.
     */
    private void updateUnitLabel(String selectedType, int index) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        Label unitLabel = getUnitLabelByIndex(index);
        if (unitLabel == null) {
            return;
        }
        String temperatureUnit = temperatureUnitsOld.getValue();
        String pressureUnit = pressureUnits.getValue();
        if (bundle.getString("config.alarm.alarmType.content.temp").equals(selectedType)) {
            unitLabel.setText(temperatureUnit);
        } else if (bundle.getString("config.alarm.alarmType.content.pre").equals(selectedType)) {
            unitLabel.setText(pressureUnit);
        } else {
            unitLabel.setText("");
        }
    }

    /**
     * Maps rows 0 to 5 to their unit labels; any other index gives null, which updateUnitLabel
     * treats as nothing to update.
     */
    private Label getUnitLabelByIndex(int index) {
        switch (index) {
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
     * Enables or disables all editable controls of one row except its checkbox, which the enable
     * chain manages.
     */
    private void setAlarmFieldsEnabled(int index, boolean enabled) {
        for (Toggle toggle : alarmTypeGroups.get(index).getToggles()) {
            if (toggle instanceof RadioButton) {
                ((RadioButton) toggle).setDisable(!enabled);
            }
        }
        modeHighButtons.get(index).setDisable(!enabled);
        modeLowButtons.get(index).setDisable(!enabled);
        methodSingleButtons.get(index).setDisable(!enabled);
        methodCumuButtons.get(index).setDisable(!enabled);
        alarmThresholdsOld.get(index).setDisable(!enabled);
        alarmHoursListOld.get(index).setDisable(!enabled);
        alarmMinutesListOld.get(index).setDisable(!enabled);
    }

    /**
     * Fills the basic-tab combos with their ranges and defaults before any device is loaded;
     * updateComboBoxes later refills most of them from device data.
     */
    public void initializeComboBoxes() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // Main parameters
        initializeIntegerComboBox(hoursOld, 0, 24, 0);
        initializeIntegerComboBox(minutesOld, 0, 59, 1);
        // Seconds list built as for status 1 (0 to 50 in steps of 10) with 10 selected.
        initializeSecondsComboBox(10, 1);
        // Each interval change recomputes the maximum and writes it into workDays; that write
        // fires the workDays listener, which sets workDaysModified.
        hoursOld.valueProperty().addListener((obs, oldVal, newVal) -> {
            int maxWorkDays = calculateWorkDays();
            workdaysMax.setText(String.valueOf(maxWorkDays));
            workDays.setText(String.valueOf(maxWorkDays));
        });
        minutesOld.valueProperty().addListener((obs, oldVal, newVal) -> {
            int maxWorkDays = calculateWorkDays();
            workdaysMax.setText(String.valueOf(maxWorkDays));
            workDays.setText(String.valueOf(maxWorkDays));
        });
        seconds.valueProperty().addListener((obs, oldVal, newVal) -> {
            int maxWorkDays = calculateWorkDays();
            workdaysMax.setText(String.valueOf(maxWorkDays));
            workDays.setText(String.valueOf(maxWorkDays));
        });

        // Start delay of up to 24 h; selecting 24 forces the minutes to 0, giving at most 1440
        // minutes.
        initializeIntegerComboBox(startDayOld, 0, 180, 0);
        initializeIntegerComboBox(startHoursOld, 0, 24, 0);
        initializeIntegerComboBox(startMinutesOld, 0, 59, 0);

        startDayHbox.setDisable(true);

        startHoursOld.valueProperty().addListener((obs, old, val) -> {
            if (val != null) {
                if (val == 24) {
                    startMinutesOld.setValue(0);
                    startMinutesOld.setDisable(true);
                } else {
                    startMinutesOld.setDisable(false);
                }
            }
        });

        // Timed-start hour and minute start unselected and show as blank through
        // comboBoxConverter.
        initializeIntegerComboBox(startModeHourOld, 0, 23, null);
        initializeIntegerComboBox(startModeMinutesOld, 0, 59, null);
        startModeHourOld.setConverter(comboBoxConverter());
        startModeMinutesOld.setConverter(comboBoxConverter());

        // UTC+00:00 is one of the labels generateUtcItems produces, so the default matches a list
        // item.
        initializeStringComboBox(utcOld, generateUtcItems(), "UTC+00:00");
        initializeStringComboBox(startModeOld, List.of(
                bundle.getString("config.basic.startMode.content.button"),
                bundle.getString("config.basic.startMode.content.software"),
                bundle.getString("config.basic.startMode.content.timeStart")), bundle.getString("config.basic.startMode.content.button"));
        initializeStringComboBox(temperatureUnitsOld, List.of("°C", "°F"), "°C");
        initializeStringComboBox(pressureUnits, List.of("psi", "bar", "kPa"), "bar");
        initializeStringComboBox(dateFormatOld, List.of("MM/DD/YY HH:MM:SS",
                "DD/MM/YY HH:MM:SS",
                "YY/MM/DD HH:MM:SS"), "YY/MM/DD HH:MM:SS");
        initializeStringComboBox(reportFormateOld, List.of("PDF", "CSV", "PDF&CSV"), "PDF");

        // CSV disables and clears the report password. The listener dereferences
        // reportPasswordController, which loadPasswordField sets later in initialize; it runs only
        // on a value change, after that.
        reportFormateOld.valueProperty().addListener((obs, oldVal, newVal) -> {
            boolean isCsv = "CSV".equals(newVal);

            reportPasswordController.setDisable(isCsv);
            if (isCsv) {
                reportPasswordController.clear();
            }
        });

        initializeStringComboBox(stopModeOld, List.of(
                        bundle.getString("config.basic.stopMode.content.yes"),
                        bundle.getString("config.basic.stopMode.content.no")),
                bundle.getString("config.basic.stopMode.content.button"));
        initializeStringComboBox(repeatStartOld, List.of(
                bundle.getString("config.basic.repeatStart.content.yes"),
                bundle.getString("config.basic.repeatStart.content.no")),
                bundle.getString("config.basic.repeatStart.content.yes"));
        initializeStringComboBox(interimReportOld, List.of(
                        bundle.getString("config.basic.interimReport.content.yes"),
                        bundle.getString("config.basic.interimReport.content.no")),
                bundle.getString("config.basic.interimReport.content.yes"));
        initializeStringComboBox(pauseOld, List.of(
                        bundle.getString("config.basic.pause.content.yes"),
                        bundle.getString("config.basic.pause.content.no")),
                bundle.getString("config.basic.pause.content.yes"));

        // Initialize alarm time components
        alarmHoursListOld.addAll(List.of(alarmHoursOld1, alarmHoursOld2, alarmHoursOld3,
                alarmHoursOld4, alarmHoursOld5, alarmHoursOld6));
        alarmMinutesListOld.addAll(List.of(alarmMinutesOld1, alarmMinutesOld2, alarmMinutesOld3,
                alarmMinutesOld4, alarmMinutesOld5, alarmMinutesOld6));

        List<String> typeList = List.of(bundle.getString("config.alarm.alarmType.content.temp"),bundle.getString("config.alarm.alarmType.content.pre"));
        for (int i = 0; i < typeTempButtons.size(); i++) {
            typeTempButtons.get(i).setText(bundle.getString("config.alarm.alarmType.content.temp"));
            typeHumButtons.get(i).setText(bundle.getString("config.alarm.alarmType.content.pre"));
            typeTempButtons.get(i).setSelected(true);
        }

        for (int i = 0; i < modeHighButtons.size(); i++) {
            RadioButton high = modeHighButtons.get(i);
            RadioButton low = modeLowButtons.get(i);

            high.setText(bundle.getString("config.alarm.alarmMode.content.high"));
            high.setUserData("high");

            low.setText(bundle.getString("config.alarm.alarmMode.content.low"));
            low.setUserData("low");
            high.setSelected(true);
        }

        for (int i = 0; i < methodSingleButtons.size(); i++) {
            methodSingleButtons.get(i).setText(bundle.getString("config.alarm.alarmType.content.single"));
            methodCumuButtons.get(i).setText(bundle.getString("config.alarm.alarmType.content.cumulative"));
            methodSingleButtons.get(i).setSelected(true);
        }

        // Alarm delays range from 0 to 24 hours and 0 to 59 minutes, starting at 0.
        for (ComboBox<Integer> hoursCombo : alarmHoursListOld) {
            initializeIntegerComboBox(hoursCombo, 0, 24, 0);
        }
        for (ComboBox<Integer> minutesCombo : alarmMinutesListOld) {
            initializeIntegerComboBox(minutesCombo, 0, 59, 0);
        }
    }
    /**
     * Loads one device's settings into the form: interval, start mode and delay, zone, units,
     * formats, stop, repeat, interim report, pause, passwords, trip text and the alarm rows, then
     * enables or disables controls by product code and feature flags.
     */
    public void updateComboBoxes(DeviceInfoDTO deviceInfoDTO, AlarmInfoDTO alarmInfoDTO,
                                 List<AlarmPointDTO> targetAlarmPointList, TripInfoDTO tripInfoDTO) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        int secondIntervalStatus = deviceSetDTO.getSecondInterval();
        // Second-interval status 1 or 2 selects seconds mode; status 2 also offers 5-second steps
        // in initializeSecondsComboBox.
        boolean showSeconds = (secondIntervalStatus == 1 || secondIntervalStatus == 2);
        secondHbox.setVisible(showSeconds);
        secondHbox.setManaged(showSeconds);

        int totalInterval = deviceInfoDTO.getCollectInterval();
        int hours;
        int minutes;
        int secs = 0;

        // In seconds mode the stored interval is split as seconds: 3725 gives 1 h 2 min 5 s.
        // Otherwise it is minutes: 125 gives 2 h 5 min.
        if (showSeconds) {
            isSecondIntervalEnabled = true;
            hours = totalInterval / 3600;
            minutes = (totalInterval % 3600) / 60;
            secs = totalInterval % 60;
        } else {
            hours = totalInterval / 60;
            minutes = totalInterval % 60;
        }

        // A stored interval of zero is shown as one minute, so the form never starts with a zero
        // interval.
        initializeIntegerComboBox(hoursOld, 0, 24, hours);
        initializeIntegerComboBox(minutesOld, 0, 59,
                (hours == 0 && minutes == 0 && secs == 0) ? 1 : minutes);
        if (showSeconds) {
            initializeSecondsComboBox(secs, secondIntervalStatus);
        } else {
            initializeIntegerComboBox(seconds, 0, 59, 0);
        }

        // Computed from the combos just set, so both the maximum and the field start at the
        // largest allowed day count.
        workdaysMax.setText(String.valueOf(calculateWorkDays()));
        workDays.setText(String.valueOf(calculateWorkDays()));

        // Registered after the values above are set, so on the first call those sets do not reach
        // the interval listeners.
        addTimeListeners(showSeconds);

        // The stored start delay is minutes: 135 gives 2 h 15 min. Timed start shows zeros in the
        // delay combos instead.
        String startModeStr = getStartModeString(deviceInfoDTO.getStartMode());
        boolean isTimeStart = bundle.getString("config.basic.startMode.content.timeStart").equals(startModeStr);
        int startDelay = deviceInfoDTO.getStartDelay();
        int startHour = startDelay / 60;
        int startMin = startDelay % 60;

        initializeIntegerComboBox(startDayOld, 0, 180, isTimeStart ? 0 : 0);
        initializeIntegerComboBox(startHoursOld, 0, 24, isTimeStart ? 0 : startHour);
        // In seconds mode the hour combo is locked and minutes run 0 to 30; buildDeviceInfoDTO
        // then sends the minutes alone as the delay.
        if(showSeconds == false) {
            startHourHbox.setDisable(false);
            initializeIntegerComboBox(startMinutesOld, 0, 59, isTimeStart ? 0 : startMin);
        } else {
            startHourHbox.setDisable(true);
            initializeIntegerComboBox(startMinutesOld, 0, 30, isTimeStart ? 0 : startMin);
        }
        startDayHbox.setDisable(true);
        startDayHbox.setDisable(true);
        // Besides capping the minutes at 24 h, this listener refreshes the work days on every
        // delay-hour change.
        startHoursOld.valueProperty().addListener((obs, old, val) -> {
            if (val != null) {
                if (val == 24) {
                    startMinutesOld.setValue(0);
                    startMinutesOld.setDisable(true);
                } else {
                    startMinutesOld.setDisable(false);
                }
                updateWorkDays();
            }
        });
        initializeIntegerComboBox(startModeHourOld, 0, 23, null);
        initializeIntegerComboBox(startModeMinutesOld, 0, 59, null);
        startModeHourOld.setConverter(comboBoxConverter());
        startModeMinutesOld.setConverter(comboBoxConverter());
        // The device's zone label is shown even if it is not among the generated labels, since a
        // ComboBox accepts any value.
        String UTCString = deviceInfoDTO.getTimeZone();
        initializeStringComboBox(utcOld, generateUtcItems(),UTCString);
        Integer productCode = deviceInfoDTO.getProductCode();
        String startModeString = getStartModeString(deviceInfoDTO.getStartMode());
        List<String> startModeList = new ArrayList<>();
        // Product code 80 does not offer button start, so its list has only software and timed
        // start.
        if (productCode != 80) {
            startModeList.add(bundle.getString("config.basic.startMode.content.button"));
        }
        startModeList.add(bundle.getString("config.basic.startMode.content.software"));
        startModeList.add(bundle.getString("config.basic.startMode.content.timeStart"));
        initializeStringComboBox(startModeOld, startModeList, startModeString);
        String temperatureUnitsString = getTemperatureUnitString(deviceInfoDTO.getTemperatureUnit());
        initializeStringComboBox(temperatureUnitsOld, List.of("°C", "°F"), temperatureUnitsString);
        String pressureUnits = getpressureUnitString(deviceInfoDTO.getPressureUnit());
        initializeStringComboBox(this.pressureUnits, List.of("psi", "bar", "kPa"), pressureUnits);
        String DateFormatString = getDateFormatString(deviceInfoDTO.getDataFormat());
        initializeStringComboBox(dateFormatOld, List.of("MM/DD/YY HH:MM:SS",
                "DD/MM/YY HH:MM:SS",
                "YY/MM/DD HH:MM:SS"), DateFormatString);
        String ReportFormatString = getReportFormatString(deviceInfoDTO.getReportFormat());
        initializeStringComboBox(reportFormateOld, List.of("PDF", "CSV", "PDF&CSV"), ReportFormatString);
        // Besides the CSV password rule, this listener refreshes the maximum, since
        // calculateWorkDays allows 35000 points for PDF and 20000 otherwise.
        reportFormateOld.valueProperty().addListener((obs, oldVal, newVal) -> {
            boolean isCsv = "CSV".equals(newVal);
            reportPasswordController.setDisable(isCsv);
            if (isCsv) {
                reportPasswordController.clear();
            }
            workdaysMax.setText(String.valueOf(calculateWorkDays()));
        });
        // For product code 80 the stop mode is emptied and locked; buildDeviceInfoDTO then maps
        // the null value through getStopModeValue to 1, with a warning.
        if (productCode == 80) {
            stopModeOld.getItems().clear();
            stopModeOld.setValue(null);
            stopModeGroup.setDisable(true);
        } else {
            String StopModeString = getStopModeString(deviceInfoDTO.getStopMode());
            initializeStringComboBox(stopModeOld,List.of(
                            bundle.getString("config.basic.stopMode.content.yes"),
                            bundle.getString("config.basic.stopMode.content.no"))
                    , StopModeString);
            stopModeGroup.setDisable(false);
        }
        String ReuseString = getReuseString(deviceInfoDTO.getReuse());
        // For product code 80 the repeat start is emptied and locked; a null value makes
        // buildDeviceInfoDTO send reuse 0.
        if (productCode == 80) {
            repeatStartOld.getItems().clear();
            repeatStartOld.setValue(null);
            repeatStartGroup.setDisable(true);
        }else {
            initializeStringComboBox(repeatStartOld,List.of(
                            bundle.getString("config.basic.repeatStart.content.yes"),
                            bundle.getString("config.basic.repeatStart.content.no"))
                    , ReuseString);
            repeatStartGroup.setDisable(false);
        }
        String TemporaryReportString = getTemporaryReportString(deviceInfoDTO.getTemporaryReport());
        initializeStringComboBox(interimReportOld,List.of(
                        bundle.getString("config.basic.interimReport.content.yes"),
                        bundle.getString("config.basic.interimReport.content.no"))
                ,TemporaryReportString);
        String PauseFunctionString = getPauseString(deviceInfoDTO.getPauseFunction());

        // A pause setting of 0 in DeviceSetDTO removes the pause options, and the null value is
        // later sent as 0.
        if (deviceSetDTO.getSetPause() == 0) {
            pauseOld.getItems().clear();
            pauseOld.setValue(null);
            pauseGroup.setDisable(true);
        } else {
            initializeStringComboBox(pauseOld,List.of(
                            bundle.getString("config.basic.pause.content.yes"),
                            bundle.getString("config.basic.pause.content.no"))
                    ,PauseFunctionString);
            pauseGroup.setDisable(false);
        }
        // Passwords are trimmed, then set on the widgets through the FX queue, so they appear
        // after this method returns.
        String SoftwarePwdString = alarmInfoDTO.getSoftwarePassword().trim();
        if (devicePasswordController != null) {
            Platform.runLater(() -> {
                devicePasswordController.setPassword(SoftwarePwdString);
            });
        }
        String ReportPwdString = alarmInfoDTO.getReportPassword().trim();
        if (reportPasswordController != null) {
            Platform.runLater(() -> {
                reportPasswordController.setPassword(ReportPwdString);
            });
        }
        String tripDesc = tripInfoDTO.getTripDesc();
        tripDescriptionOld.setText(tripDesc);

        // While loading stored rows the mode-cap checks are skipped, so selecting checkboxes and
        // modes one by one cannot flip a stored mode or raise an alert.
        isInitializing = true;
        for (int i = 0; i < targetAlarmPointList.size() && i < alarmTypeGroups.size(); i++) {
            AlarmPointDTO pointDTO = targetAlarmPointList.get(i);
            // Rows are selected in order, so enabling row i unlocks row i+1 through the checkbox
            // listener; rows beyond the stored list keep their current state.
            boolean enabled = pointDTO.getAlarmStatus() == 1;
            alarmEnabledCheckboxesOld.get(i).setSelected(enabled);
            setAlarmFieldsEnabled(i, enabled);
            if (enabled) {
                // Property 0 is temperature and any other pressure, type 1 is high and any other
                // low, and way 1 is single and any other cumulative, matching the codes
                // buildAlarmInfoDTO writes.
                if (pointDTO.getAlarmProperty() == 0) {
                    typeTempButtons.get(i).setSelected(true);
                } else {
                    typeHumButtons.get(i).setSelected(true);
                }

                if (pointDTO.getAlarmType() == 1) {
                    modeHighButtons.get(i).setSelected(true);
                } else {
                    modeLowButtons.get(i).setSelected(true);
                }

                if (pointDTO.getAlarmWay() == 1) {
                    methodSingleButtons.get(i).setSelected(true);
                } else {
                    methodCumuButtons.get(i).setSelected(true);
                }
                // 回显 alarmThreshold（保留小数）
                alarmThresholdsOld.get(i).setText(pointDTO.getAlarmThreshold().stripTrailingZeros().toPlainString());
                // The stored delay is minutes: 135 shows as 2 h 15 min.
                int delay = pointDTO.getAlarmDelay();
                alarmHoursListOld.get(i).setValue(delay / 60);
                alarmMinutesListOld.get(i).setValue(delay % 60);

            } else {
                alarmThresholdsOld.get(i).clear();
            }
        }
        isInitializing = false;
        // Models flagged by ProductModelEnum.isSpecialModel get "no" as the only repeat-start and
        // pause choice, with both combos locked.
        if (ProductModelEnum.isSpecialModel(deviceInfoDTO.getProductCode())) {
                    initializeStringComboBox(repeatStartOld,List.of(bundle.getString("config.basic.repeatStart.content.no")),bundle.getString("config.basic.repeatStart.content.no"));
                    repeatStartOld.setDisable(true);
                    initializeStringComboBox(pauseOld,List.of(bundle.getString("config.basic.pause.content.no")),bundle.getString("config.basic.pause.content.no"));
                    pauseOld.setDisable(true);
        }


        // Product codes 80 and 81 allow only rows 1 and 2; every other code unlocks rows 3 to 6
        // again.
        if (productCode == 80 || productCode == 81) {
            alarmGroup3.setDisable(true);
            alarmGroup4.setDisable(true);
            alarmGroup5.setDisable(true);
            alarmGroup6.setDisable(true);
        }else {alarmGroup3.setDisable(false);
            alarmGroup4.setDisable(false);
            alarmGroup5.setDisable(false);
            alarmGroup6.setDisable(false);}
    }
    /**
     * Keeps the interval legal after an hour change: 24 h locks minutes and seconds at 0, and an
     * all-zero interval is bumped to the smallest step (10 s in seconds mode, 1 min otherwise).
     */
    private final ChangeListener<Integer> hoursListener = (obs, oldValue, newValue) -> {
        if (newValue == null) return;
        int h = newValue;
        Integer mVal = minutesOld.getValue();
        Integer sVal = seconds.getValue();
        int m = mVal != null ? mVal : 0;
        int s = sVal != null ? sVal : 0;
        boolean showSeconds = secondHbox.isVisible();
        if (h == 24) {
            minutesOld.setValue(0);
            minutesOld.setDisable(true);
            if (showSeconds) {
                seconds.setValue(0);
                seconds.setDisable(true);
            }
        } else {
            minutesOld.setDisable(false);
            if (h == 0 && m == 0 && s == 0) {
                if (showSeconds) {
                    seconds.setValue(10);
                } else {
                    minutesOld.setValue(1);
                }
            }
            if (h >= 1 && h <= 23) {
                if (m == 0 && !showSeconds) minutesOld.setValue(0);
                if (showSeconds) seconds.setDisable(false);
            }
            if (showSeconds && h != 24) {
                seconds.setDisable(false);
            }
        }
        // Runs after the adjustments so the 23:59:50 cap and the zero check see the final values.
        validateSecond();
        updateWorkDays();
    };
    /**
     * Without seconds mode, 0 h 0 min is bumped to 1 min; in seconds mode validateSecond handles
     * the zero case.
     */
    private final ChangeListener<Integer> minutesListener = (obs, oldValue, newValue) -> {
        if (newValue == null) return;
        int h = hoursOld.getValue() != null ? hoursOld.getValue() : 0;
        int m = newValue;
        boolean showSeconds = secondHbox.isVisible();
        if (!showSeconds && h == 0 && m == 0) {
            minutesOld.setValue(1);
        }
        updateWorkDays();
        if (showSeconds) validateSecond();
    };

    /**
     * Registered only in seconds mode by addTimeListeners.
     */
    private final ChangeListener<Integer> secondsListener = (obs, oldValue, newValue) -> {
        validateSecond();
    };

    /**
     * The listeners are final fields, so removing them first stops repeated calls to
     * updateComboBoxes from stacking duplicate registrations; the seconds listener is attached
     * only in seconds mode.
     */
    private void addTimeListeners(boolean showSeconds) {
        hoursOld.valueProperty().removeListener(hoursListener);
        minutesOld.valueProperty().removeListener(minutesListener);
        seconds.valueProperty().removeListener(secondsListener);
        hoursOld.valueProperty().addListener(hoursListener);
        minutesOld.valueProperty().addListener(minutesListener);
        if (showSeconds) {
            seconds.valueProperty().addListener(secondsListener);
        }
    }

    /**
     * In seconds mode caps the interval at 86390 s, replaces zero with 10 s and locks the seconds
     * at 24 h; outside seconds mode it does nothing.
     */
    private void validateSecond() {
        if (!secondHbox.isVisible()) return;
        int h = hoursOld.getValue() != null ? hoursOld.getValue() : 0;
        int m = minutesOld.getValue() != null ? minutesOld.getValue() : 0;
        int s = seconds.getValue() != null ? seconds.getValue() : 0;
        int totalSeconds = h * 3600 + m * 60 + s;
        // 86390 s is 23:59:50, so for example 24 h 0 min 0 s (86400 s) is reset to 23 h 59 min 50
        // s.
        if (totalSeconds > 86390) {
            hoursOld.setValue(23);
            minutesOld.setValue(59);
            seconds.setValue(50);
            return;
        }
        if (h == 0 && m == 0 && s == 0) {
            seconds.setValue(10);
        }
        if (h == 24) {
            seconds.setValue(0);
            seconds.setDisable(true);
        } else {
            seconds.setDisable(false);
        }
        updateWorkDays();
    }
    /**
     * Status 2 offers 0, 5 and 10 to 50 in steps of 10 (seven items); any other status offers 0 to
     * 50 in steps of 10. A saved value not in the list, such as 25 under status 1, falls back to
     * 0.
     */
    private void initializeSecondsComboBox(int savedSeconds, int secondIntervalStatus) {
        List<Integer> valid = new ArrayList<>();
        if (secondIntervalStatus == 2) {
            valid.add(0);
            valid.add(5);
            for (int i = 10; i <= 50; i += 10) valid.add(i);
        } else {
            for (int i = 0; i <= 50; i += 10) valid.add(i);
        }
        seconds.getItems().setAll(valid);
        if (valid.contains(savedSeconds)) {
            seconds.setValue(savedSeconds);
        } else {
            seconds.setValue(valid.get(0));
        }
    }

    /**
     * Shows values as two digits, so 5 appears as "05"; unparsable text converts to 0.
     */
    private StringConverter<Integer> comboBoxConverter() {
        return new StringConverter<>() {
            @Override
            public String toString(Integer object) {
                if (object == null) return "";
                return String.format("%02d", object); // 两位显示
            }

            @Override
            public Integer fromString(String string) {
                try {
                    return Integer.parseInt(string);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        };
    }


    /**
     * Treats the stored interval as minutes: 90 sets 1 h 30 min. The seconds combo is left
     * unchanged.
     */
    public void updateRecordInterval(DeviceInfoDTO deviceInfoDTO) {
        int recordInterval = deviceInfoDTO.getCollectInterval(); // 总分钟数
        int hours = recordInterval / 60; // 计算小时
        int minutes = recordInterval % 60; // 计算剩余的分钟

        // 设置 ComboBox 的值
        hoursOld.setValue(hours);
        minutesOld.setValue(minutes);
    }

    /**
     * Placeholder 1 shows only the temperature choice, 4 only the pressure choice and any other
     * value both; each case also selects the visible or first choice in every row.
     */
    public void updateAlarmTypes(DeviceSetDTO deviceSetDTO) {
        int placeholder = deviceSetDTO.getPlaceholder();

        for (int i = 0; i < typeTempButtons.size(); i++) {
            RadioButton temp = typeTempButtons.get(i);
            RadioButton hum = typeHumButtons.get(i);

            switch (placeholder) {
                case 1:
                    temp.setVisible(true);
                    hum.setVisible(false);
                    temp.setSelected(true);
                    break;
                case 4:
                    temp.setVisible(false);
                    hum.setVisible(true);
                    hum.setSelected(true);
                    break;
                default:
                    temp.setVisible(true);
                    hum.setVisible(true);
                    temp.setSelected(true);
                    break;
            }
        }
    }




    /**
     * Stops with an alert when an enabled row lacks a mode or threshold; otherwise sends the
     * collected display values to the confirmation popup.
     */
    public void handleSaveParameters() throws IOException {
        // validateAlarmSettings already shows an alert on failure and that dialog is non-modal, so
        // isAlertShowing is still set and this second alert is not shown.
        if (!validateAlarmSettings()){
            showAlert(LanguageUtils.getResourceBundle().getString("config.alert.title"),
                    LanguageUtils.getResourceBundle().getString("config.alarm.settingsRequired"));
            return;
        }
        OldConfigDataDTO inputData = collectUserInput();
        FxmlContext.showConfirmationPopup(inputData);
    }

    /**
     * Non-modal warning with a caller-supplied title, guarded by isAlertShowing.
     */
    public void showAlert(String title, String message) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        if (isAlertShowing) {
            return;
        }
        isAlertShowing = true;
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        ButtonType confirmation = new ButtonType(bundle.getString("config.alert.button.confirm"));
        alert.getButtonTypes().setAll(confirmation);
        alert.setOnHidden(event -> isAlertShowing = false);
        alert.show();
    }

    /**
     * Like showAlert but an information dialog with the "showAlert.button" text on its button.
     */
    public void configSuccessAlert(String title, String message) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        if (isAlertShowing) {
            return;
        }
        isAlertShowing = true;
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        ButtonType confirmation = new ButtonType(bundle.getString("config.alarm.showAlert.button"));
        alert.getButtonTypes().setAll(confirmation);
        alert.setOnHidden(event -> isAlertShowing = false);
        alert.show();
    }
    /**
     * Runs the range and ordering checks for every row in order, without the duplicate check or
     * the two-decimal rewrite.
     */
    public void validateAllAlarmThresholds() {
        for (int i = 0; i < alarmThresholdsOld.size(); i++) {
            final int index = i;
            final TextField field = alarmThresholdsOld.get(i);
            validateAlarmThreshold(index, field);
        }
    }

    @FXML
    private void handleNextButton(MouseEvent event) {
        if (!validateStartTime()){
            return;
        }
        tabPane.getSelectionModel().select(1);
        updateWorkDays();
        LoggingUtils.info("Switched to Alarm Parameters page.");
    }

    @FXML
    public void handleBackButton(MouseEvent event){
        tabPane.getSelectionModel().select(0);
    }
    /**
     * Set by the workDays listener on any non-empty change; while true, updateWorkDays keeps the
     * user's value.
     */
    private boolean workDaysModified = false;
    /**
     * Copies the device's stored day count from ConfigContext into the field unless the field was
     * changed since.
     */
    public void updateWorkDays(){
        if (workDaysModified) {
            return;
        }
        int workdays = ConfigContext.getDeviceInfoDTO().getWorkDays();
        workDays.setText(String.valueOf(workdays));
    }

    /**
     * Builds the device settings from the basic tab plus a summary of the enabled temperature
     * alarms; sensor type, device property and status are copied from the cached device info when
     * present.
     */
    public DeviceInfoDTO buildDeviceInfoDTO() {
        DeviceInfoDTO deviceInfoDTO = new DeviceInfoDTO();
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        if (deviceInfo != null) {
            deviceInfoDTO.setSensorType(deviceInfo.getSensorType());
            deviceInfoDTO.setDeviceProperty(deviceInfo.getDeviceProperty());
            deviceInfoDTO.setDeviceStatus(deviceInfo.getDeviceStatus());
        } else {
            LoggingUtils.warn("No cached device info found. SensorType and DeviceProperty will not be set.");
        }
        // The interval is encoded by seconds mode: status 0 sends minutes (1 h 30 min gives 90),
        // status 1 sends tenths of seconds totals (1 min 30 s gives 9) and status 2 fifths (5 s
        // gives 1).
        int secondInterval = deviceSetDTO.getSecondInterval();
        if (secondInterval == 0){
            deviceInfoDTO.setCollectInterval(hoursOld.getValue() * 60 + minutesOld.getValue());
        }
        else if (secondInterval == 1){
            deviceInfoDTO.setCollectInterval((hoursOld.getValue() * 3600 + minutesOld.getValue() * 60 + seconds.getValue())/10);
        }
        else if (secondInterval == 2){
            deviceInfoDTO.setCollectInterval((hoursOld.getValue() * 3600 + minutesOld.getValue() * 60 + seconds.getValue())/5);
        }


        // Timed start with a valid time derives the delay from the chosen moment; timed start with
        // isTimeValid false falls into the else branch and uses the delay combos instead.
        if (getStartModeValue(startModeOld.getValue())==4 && isTimeValid) {
            if (startModeDateOld.getValue() == null || startModeHourOld.getValue() == null || startModeMinutesOld.getValue() == null || utcOld.getValue() == null) {
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle(bundle.getString("config.alarm.startMode.timed.showAlert.title"));
                    alert.setHeaderText(null);
                    alert.setContentText(bundle.getString("config.alarm.startMode.timed.showAlert.message"));
                    alert.showAndWait();
                });
                // Returns null after queueing the alert, so callers must handle a null result.
                return null;
            }

            int year = startModeDateOld.getValue().getYear();
            int month = startModeDateOld.getValue().getMonthValue();
            int day = startModeDateOld.getValue().getDayOfMonth();
            int hour = startModeHourOld.getValue();
            int minute = startModeMinutesOld.getValue();
            ZonedDateTime now = ZonedDateTime.now(ZoneId.of(utcOld.getValue()));
            // The whole minutes between the current time and the target, less one minute, become
            // the start delay. Example: a target one day and two hours ahead gives
            // 1440 + 120 − 1 = 1559.
            LocalDateTime target = LocalDateTime.of(year, month, day, hour, minute);
            LocalDateTime nowMinute = now.toLocalDateTime().withSecond(0).withNano(0);
            int startDelayMinutes = (int) Duration.between(nowMinute, target).toMinutes();
            // The single minute taken off here belongs to the delay formula. The current time is
            // taken in the zone picked in utcOld, so the delay follows that zone rather than the
            // host clock.
            deviceInfoDTO.setStartDelay(startDelayMinutes-1);
        }else {
            // Without seconds mode the delay is hours times 60 plus minutes (2 h 15 min gives
            // 135); in seconds mode only the minutes combo is sent.
            if (secondInterval == 0) {
                deviceInfoDTO.setStartDelay(startHoursOld.getValue() * 60 + startMinutesOld.getValue());
            }else {
                deviceInfoDTO.setStartDelay(startMinutesOld.getValue());
            }
        }


        // An empty work-days field falls back to the calculated maximum. Text that is not a number
        // throws NumberFormatException.
        deviceInfoDTO.setWorkDays(StringUtils.isBlank(workDays.getText()) ? calculateWorkDays() : Integer.valueOf(workDays.getText()));
        deviceInfoDTO.setTimeZone(utcOld.getValue());
        deviceInfoDTO.setStopMode(getStopModeValue(stopModeOld.getValue()));
        deviceInfoDTO.setStartMode(getStartModeValue(startModeOld.getValue()));
        // Temperature unit bit is 0 only for °C; any other value, null included, gives 1.
        String tempUnit = temperatureUnitsOld.getValue();
        int temp;
        if ("°C".equals(tempUnit)) {
            temp = 0;
        }else {
            temp = 1;
        }
        int pres = getPressureUnitValue(pressureUnits.getValue());
        deviceInfoDTO.setUnit(DeviceInfoUtils.combineUnitBits(temp,pres));
        deviceInfoDTO.setDataFormat(getDateFormatValue(dateFormatOld.getValue()));
        deviceInfoDTO.setReportFormat(getReportFormatValue(reportFormateOld.getValue()));
        // Each of these is 1 only when the combo shows the current bundle's "yes"; a cleared
        // combo, such as those for product code 80, gives 0.
        deviceInfoDTO.setTemporaryReport(
                bundle.getString("config.basic.interimReport.content.yes").equals(interimReportOld.getValue()) ? 1 : 0);
        deviceInfoDTO.setPauseFunction(
                bundle.getString("config.basic.pause.content.yes").equals(pauseOld.getValue()) ? 1 : 0);
        deviceInfoDTO.setReuse(
                bundle.getString("config.basic.repeatStart.content.yes").equals(repeatStartOld.getValue()) ? 1 : 0);

        // The alarm summary is taken from the same list buildAlarmInfoDTO sends, so both stay in
        // step.
        AlarmInfoDTO alarmInfoDTO = buildAlarmInfoDTO();
        List<AlarmPointDTO> alarmPointList = alarmInfoDTO.getAlarmPointList();
        boolean hasHighAlarm = false;
        // Seeds that the first matching high or low threshold replaces; a kind with no enabled
        // point keeps its seed.
        int minHighThreshold = 127;
        int maxLowThreshold = -128;
        for (AlarmPointDTO point : alarmPointList) {
            if (point.getAlarmStatus() == 1) {
                // Only enabled temperature points (property 0) feed the summary; pressure points
                // are ignored here.
                if (point.getAlarmProperty()==0) {
                    hasHighAlarm = true;
                    if (point.getAlarmType()==1) {
                        // intValue truncates toward zero: high 25.7 counts as 25 and low -5.5 as
                        // -5. Example: enabled temperature highs 30 and 25 with a low of -5 give
                        // alarmHigh 25 and alarmLow -5.
                        minHighThreshold = Math.min(minHighThreshold, point.getAlarmThreshold().intValue());
                    } else if (point.getAlarmType()==0) {
                        maxLowThreshold = Math.max(maxLowThreshold, point.getAlarmThreshold().intValue());
                    }
                }
            }
        }

        // With no enabled temperature point the summary fields get 255, 255 and sign 1.
        if (!hasHighAlarm) {
            deviceInfoDTO.setAlarmHigh(255);
            deviceInfoDTO.setAlarmLow(255);
            deviceInfoDTO.setAlarmSign(1);
            return deviceInfoDTO;
        }
        deviceInfoDTO.setAlarmHigh(minHighThreshold);
        deviceInfoDTO.setAlarmLow(maxLowThreshold);

        // The sign code comes from the signs of the two summary thresholds. Both above zero gives
        // 0 and both below zero gives 3. Otherwise a negative low gives 1, and a negative high
        // with a low of zero or more gives 2.
        int alarmSign = 1;
        if (minHighThreshold > 0 && maxLowThreshold > 0) {
            alarmSign = 0;
        } else if (minHighThreshold < 0 && maxLowThreshold < 0) {
            alarmSign = 3;
        } else if (maxLowThreshold < 0) {
            alarmSign = 1;
        } else if (minHighThreshold < 0) {
            alarmSign = 2;
        }
        deviceInfoDTO.setAlarmSign(alarmSign);
        return deviceInfoDTO;
    }


    /**
     * Rejects any edit that would leave characters in the range U+4E00 to U+9FA5, any non-ASCII
     * character or more than 50 characters; a rejected edit leaves the text unchanged.
     */
    private void restrictAsciiInput(TextArea textArea) {
        // 设置最大字符数限制为50个
        final int MAX_LENGTH = 50;

        // 使用 TextFormatter 来限制输入
        textArea.setTextFormatter(new TextFormatter<>(change -> {
            // 获取变化后的新文本
            String newText = change.getControlNewText();

            // 检查是否包含中文
            if (containsChinese(newText)) {
                return null; // 如果包含中文，则拒绝该变化
            }

            // 检查是否只包含 ASCII 字符
            if (!isAscii(newText)) {
                return null; // 如果包含非 ASCII 字符，则拒绝该变化
            }
            // 检查字符长度是否超过最大限制
            if (newText.length() > MAX_LENGTH) {
                // 如果超过最大长度，则拒绝该变化
                return null;
            }

            // 如果未超过最大长度且输入合法，则接受该变化
            return change;
        }));
        // Keeps the counter in step with the text; it is written on each text change.
        textArea.textProperty().addListener((obs, oldVal, newVal) -> {
            int length = newVal != null ? newVal.length() : 0;
            if (tripDescCharCountLabel != null) {
                tripDescCharCountLabel.setText(length + "/" + MAX_LENGTH);
            }
        });
    }

    /**
     * Allows only ASCII letters and digits, up to maxLength characters. A new formatter is built
     * per call because a JavaFX TextFormatter can be attached to only one control.
     */
    private TextFormatter<String> createLengthAndDigitFormatter(int maxLength) {
        UnaryOperator<TextFormatter.Change> filter = change -> {
            String newText = change.getControlNewText();
            if (newText.length() > maxLength) return null;
            if (!newText.matches("[a-zA-Z0-9]*")) return null;
            return change;
        };
        return new TextFormatter<>(filter);
    }
    /**
     * The visible and hidden password fields each get their own formatter so both enforce the same
     * limit.
     */
    private void restrictInputLength(PasswordController controller, int maxLength) {
        controller.getVisibleField().setTextFormatter(createLengthAndDigitFormatter(maxLength));
        controller.getHiddenField().setTextFormatter(createLengthAndDigitFormatter(maxLength));
    }
    // 在保存参数或相关操作前验证
    public boolean validateAlarmSettings() {
        // Returns false and shows an alert at the first enabled row with no mode selected or a
        // blank threshold; disabled rows are not checked.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        boolean valid = true;
        // 遍历所有警报报警模式
        for (int i = 0; i < alarmEnabledCheckboxesOld.size(); i++) {
            // 如果该警报已启用
            if (alarmEnabledCheckboxesOld.get(i).isSelected()) {
                // 检查警报模式是否已选择
                Toggle selectedMode = alarmModeGroups.get(i).getSelectedToggle();
                String mode = "";
                if (selectedMode instanceof RadioButton) {
                    mode = ((RadioButton) selectedMode).getText();
                }

                // 检查阈值是否已输入
                String threshold = alarmThresholdsOld.get(i).getText();

                // 如果任一项未选择，则提示并阻止保存
                if (mode.isEmpty() || StringUtils.isBlank(threshold)) {
                    valid = false;
                    break;
                }
            }
        }
        if (!valid) {
            showAlert(bundle.getString("config.alert.title"), bundle.getString("config.alarm.settingsRequired"));
        }
        return valid;
    }

    /**
     * True when any character lies between U+4E00 and U+9FA5.
     */
    private boolean containsChinese(String text) {
        // 使用正则表达式检查中文字符
        return text.matches(".*[\\u4e00-\\u9fa5].*");
    }
    /**
     * True only when every character is in the 7-bit ASCII range; the empty string passes.
     */
    private boolean isAscii(String text) {
        // 检查文本是否只包含 ASCII 字符
        return text.matches("\\A\\p{ASCII}*\\z");
    }

    /**
     * Wraps the trip description text as entered.
     */
    public TripInfoDTO buildTripInfoDTO() {
        TripInfoDTO tripInfoDTO = new TripInfoDTO();
        tripInfoDTO.setTripDesc(tripDescriptionOld.getText());
        return tripInfoDTO;
    }

    /**
     * Builds six alarm points with threshold, status, property, mode, method and delay, then
     * orders them as enabled highs, enabled lows and unset rows, and adds both passwords.
     */
    public AlarmInfoDTO buildAlarmInfoDTO() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        AlarmInfoDTO alarmInfoDTO = new AlarmInfoDTO();
        List<AlarmPointDTO> pointsHigh = new ArrayList<>();
        List<AlarmPointDTO> pointsLow = new ArrayList<>();
        List<AlarmPointDTO> pointsUnset = new ArrayList<>();

        for (int i = 0; i < 6; i++) {
            AlarmPointDTO point = new AlarmPointDTO();

            String input = alarmThresholdsOld.get(i).getText();
            // A blank threshold makes the row unset: threshold 255, status 0, placed at the end
            // and without property, mode, method or delay.
            if (StringUtils.isBlank(input)) {
                point.setAlarmThreshold(new BigDecimal("255"));
                point.setAlarmStatus(0);
                pointsUnset.add(point);
                continue;
            }

            try {
                point.setAlarmThreshold(new BigDecimal(input));
                point.setAlarmStatus(1);
            } catch (NumberFormatException e) {
                LoggingUtils.error("Invalid alarm threshold for Alarm Point {}", i + 1, e);
                point.setAlarmThreshold(new BigDecimal("255"));
                point.setAlarmStatus(0);
            }

            String type = getSelectedText(alarmTypeGroups.get(i));
            String mode = getSelectedText(alarmModeGroups.get(i));
            String method = getSelectedText(alarmMethodGroups.get(i));

            String alarmModeHigh = bundle.getString("config.alarm.alarmMode.content.high");
            String alarmModeLow = bundle.getString("config.alarm.alarmMode.content.low");
            String methodSingle = bundle.getString("config.alarm.alarmType.content.single");
            String methodCum = bundle.getString("config.alarm.alarmType.content.cumulative");

            // Any mode other than the current bundle's "high", including none, is stored as low;
            // any method other than "single" is stored as cumulative.
            String normalizedMode = mode.equals(alarmModeHigh) ? "high" : "low";
            String normalizedMethod = method.equals(methodSingle) ? "single" : "cumulative";

            String temp = bundle.getString("config.alarm.alarmType.content.temp");
            String pre = bundle.getString("config.alarm.alarmType.content.pre");

            // The property stays unset when the type text matches neither bundle string.
            if (temp.equals(type)) {
                point.setAlarmProperty(0);
            } else if (pre.equals(type)) {
                point.setAlarmProperty(1);
            }
            point.setAlarmType(normalizedMode.equals("high") ?1:0);
            point.setAlarmWay(normalizedMethod.equals("single") ? 1 : 2);


            // Delay in minutes: 2 h 15 min gives 135.
            point.setAlarmDelay(alarmHoursListOld.get(i).getValue() * 60 + alarmMinutesListOld.get(i).getValue());

            if (point.getAlarmType()==1) pointsHigh.add(point);
            else pointsLow.add(point);
        }
        // Highs ascend and lows descend by threshold, with 255 thresholds pushed to the end of
        // each list. Example: highs 30, 20 and a failed row give 20, 30, failed; lows 5 and -10
        // stay 5, -10.
        pointsHigh.sort((a, b) -> {
            if (a.getAlarmThreshold().equals(new BigDecimal("255"))) return 1;
            if (b.getAlarmThreshold().equals(new BigDecimal("255"))) return -1;
            return a.getAlarmThreshold().compareTo(b.getAlarmThreshold());
        });
        pointsLow.sort((a, b) -> {
            if (a.getAlarmThreshold().equals(new BigDecimal("255"))) return 1;
            if (b.getAlarmThreshold().equals(new BigDecimal("255"))) return -1;
            return b.getAlarmThreshold().compareTo(a.getAlarmThreshold());
        });

        // Final order is all highs, then all lows, then blank rows.
        List<AlarmPointDTO> combinedList = new ArrayList<>();
        combinedList.addAll(pointsHigh);
        combinedList.addAll(pointsLow);
        combinedList.addAll(pointsUnset);

        alarmInfoDTO.setAlarmPointList(combinedList);

        alarmInfoDTO.setSoftwarePassword(devicePasswordController.getPassword());
        alarmInfoDTO.setReportPassword(reportPasswordController.getPassword());

        return alarmInfoDTO;
    }

    /**
     * Selected button text, or the empty string when nothing is selected; the cast assumes every
     * toggle is a RadioButton.
     */
    private String getSelectedText(ToggleGroup group) {
        Toggle selected = group.getSelectedToggle();
        return selected != null ? ((RadioButton) selected).getText() : "";
    }

    /**
     * Rewrites the threshold with two decimals after clamping: temperature rows to the °F or °C
     * range, every other row to 0 to 100.
     */
    private void forceRangeCorrection(TextField field) {
        try {
            double value = Double.parseDouble(field.getText());

            // 获取当前警报的类型
            int index = alarmThresholdsOld.indexOf(field);
            Toggle selectedType = alarmTypeGroups.get(index).getSelectedToggle();
            String typeText = selectedType != null ? ((RadioButton) selectedType).getText() : "";

            // 根据警报类型和当前选择的单位来设置校正范围
            if (LanguageUtils.getResourceBundle().getString("config.alarm.alarmType.content.temp").equals(typeText)) {
                // 温度警报：根据选择的单位设置不同范围
                String selectedUnit = temperatureUnitsOld.getValue();
                if ("°F".equals(selectedUnit)) {
                    value = Math.max(-328, Math.min(392, value)); // °F范围
                } else {
                    value = Math.max(-200, Math.min(200, value)); // °C范围
                }
            } else {
                // 非温度警报：校正为 0-100
                value = Math.max(0, Math.min(100, value));  // 处理任何超出范围的输入
            }

            // 更新字段显示为校正后的值
            field.setText(String.format("%.2f", value));
        } catch (NumberFormatException e) {
            // Empty or unparsable text becomes "0.00", since Double.parseDouble throws
            // NumberFormatException for it.
            field.setText("0.00");  // 如果输入无效，重置为默认值
        }
    }
    /**
     * Checks that lows stay below highs of the same type and clamps the value to the unit's range.
     * Placeholder 1 checks only temperature rows, 4 only pressure rows and any other value both.
     */
    private void validateAlarmThreshold(int index, TextField field) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        String inputStr = field.getText();
        DeviceSetDTO deviceSetDto = ConfigContext.getDeviceSetDTO();
        int placeholder = deviceSetDto.getPlaceholder();
        if (StringUtils.isBlank(inputStr)) return;
        try {
            // A lone "-" is a partial entry the temperature filter allows, so it is skipped rather
            // than parsed.
            if (!inputStr.equals("-")) {
                BigDecimal input = new BigDecimal(inputStr);
                String curType = getSelectedText(alarmTypeGroups.get(index));
                String curCondition = getSelectedText(alarmModeGroups.get(index));
                String curMethod = getSelectedText(alarmMethodGroups.get(index));

                // 上下限校验
                if(placeholder == 1) {
                    if (isTemperatureAlarm(curType)){
                        validateTemperatureThreshold(index, input, curCondition, field, bundle);
                    }
                }
                else if (placeholder == 4){
                    if (isPressureAlarm(curType)){
                        validateHumidityThreshold(index, input, curCondition, field, bundle);
                    }
                }
                else {
                    if (isTemperatureAlarm(curType)){
                        validateTemperatureThreshold(index, input, curCondition, field, bundle);
                    }
                    if (isPressureAlarm(curType)){
                        validateHumidityThreshold(index, input, curCondition, field, bundle);
                    }
                }
            }
        } catch (NumberFormatException e) {
            LoggingUtils.error("Invalid alarm threshold for Alarm Point {}", index + 1, e);
            field.clear();
            showAlert(bundle.getString("config.alarm.showAlert3"));
        }
    }

    /**
     * A temperature low must lie strictly below every other temperature high, and a high strictly
     * above every other temperature low; a violation clears the field and alerts without clamping.
     */
    private void validateTemperatureThreshold(int index, BigDecimal input, String curCondition, TextField field, ResourceBundle bundle) {
        if (bundle.getString("config.alarm.alarmMode.content.low").equals(curCondition)) {
            for (int j = 0; j < alarmThresholdsOld.size(); j++) {
                if (index == j) continue;

                String compareType = getSelectedText(alarmTypeGroups.get(j));
                String compareCondition = getSelectedText(alarmModeGroups.get(j));

                if (bundle.getString("config.alarm.alarmType.content.temp").equals(compareType) &&
                        bundle.getString("config.alarm.alarmMode.content.high").equals(compareCondition)) {
                    String compareInput = alarmThresholdsOld.get(j).getText();
                    // Example: with another temperature high of 30, a low of 30 or more is
                    // cleared.
                    if (StringUtils.isNotBlank(compareInput) && input.compareTo(new BigDecimal(compareInput)) >= 0) {
                        field.clear();
                        showAlert(bundle.getString("config.alarm.showAlert"));
                        return;
                    }
                }
            }
        }

        if (bundle.getString("config.alarm.alarmMode.content.high").equals(curCondition)) {
            for (int j = 0; j < alarmThresholdsOld.size(); j++) {
                if (index == j) continue;

                String compareType = getSelectedText(alarmTypeGroups.get(j));
                String compareCondition = getSelectedText(alarmModeGroups.get(j));

                if (bundle.getString("config.alarm.alarmType.content.temp").equals(compareType) &&
                        bundle.getString("config.alarm.alarmMode.content.low").equals(compareCondition)) {
                    String compareInput = alarmThresholdsOld.get(j).getText();
                    // Example: with another temperature low of 5, a high of 5 or less is cleared.
                    if (StringUtils.isNotBlank(compareInput) && input.compareTo(new BigDecimal(compareInput)) <= 0) {
                        field.clear();
                        showAlert(bundle.getString("config.alarm.showAlert2"));
                        return;
                    }
                }
            }
        }

        // °F clamps to -328 to 392 and any other unit to -200 to 200, as in updateInputFormat.
        BigDecimal clamped;
        String unit = temperatureUnitsOld.getValue();
        if ("°F".equals(unit)) {
            clamped = input.max(new BigDecimal("-328")).min(new BigDecimal("392"));
        } else {
            clamped = input.max(new BigDecimal("-200")).min(new BigDecimal("200"));
        }
        BigDecimal finalClamped = clamped;
        // Written on the FX queue, so it lands after forceRangeCorrection's two-decimal rewrite;
        // "25" therefore ends up as "25" rather than "25.00".
        Platform.runLater(() -> {
            field.setText(finalClamped.toString());
        });
    }

    /**
     * Same ordering rule for pressure rows but with strict comparisons, so a low equal to a high
     * is allowed: high 10 with low 10 passes, low 11 is cleared.
     */
    private void validateHumidityThreshold(int index, BigDecimal input, String alarmType, TextField field, ResourceBundle bundle) {
        String unit = pressureUnits.getValue();

        if (bundle.getString("config.alarm.alarmMode.content.low").equals(alarmType)) {
            for (int j = 0; j < alarmThresholdsOld.size(); j++) {
                if (index == j) continue;
                Toggle otherToggle = alarmTypeGroups.get(j).getSelectedToggle();
                String otherType = getSelectedText(alarmTypeGroups.get(j));

                String otherMode = getSelectedText(alarmModeGroups.get(j));

                if (bundle.getString("config.alarm.alarmType.content.pre").equals(otherType) &&
                        bundle.getString("config.alarm.alarmMode.content.high").equals(otherMode)) {
                    String thresholdText = alarmThresholdsOld.get(j).getText();
                    if (StringUtils.isNotBlank(thresholdText)) {
                        BigDecimal threshold = new BigDecimal(thresholdText);
                        if (input.compareTo(threshold) > 0) {
                            field.clear();
                            showAlert(bundle.getString("config.alarm.showAlert"));
                            return;
                        }
                    }
                }
            }
        }

        if (bundle.getString("config.alarm.alarmMode.content.high").equals(alarmType)) {
            for (int j = 0; j < alarmThresholdsOld.size(); j++) {
                if (index == j) continue;
                Toggle otherToggle = alarmTypeGroups.get(j).getSelectedToggle();
                String otherType = getSelectedText(alarmTypeGroups.get(j));

                String otherMode = getSelectedText(alarmModeGroups.get(j));

                if (bundle.getString("config.alarm.alarmType.content.pre").equals(otherType) &&
                        bundle.getString("config.alarm.alarmMode.content.low").equals(otherMode)) {
                    String thresholdText = alarmThresholdsOld.get(j).getText();
                    if (StringUtils.isNotBlank(thresholdText)) {
                        BigDecimal threshold = new BigDecimal(thresholdText);
                        if (input.compareTo(threshold) < 0) {
                            field.clear();
                            showAlert(bundle.getString("config.alarm.showAlert2"));
                            return;
                        }
                    }
                }
            }
        }
        // psi clamps to 0 to 5076, bar to 0 to 35 and any other unit, kPa included, to 0 to 3500;
        // the result is written on the FX queue.
        BigDecimal clamped;
        if ("psi".equals(unit)) {
            clamped = input.max(new BigDecimal("0")).min(new BigDecimal("5076"));
        } else if ("bar".equals(unit)) {
            clamped = input.max(new BigDecimal("0")).min(new BigDecimal("35"));
        } else {
            clamped = input.max(new BigDecimal("0")).min(new BigDecimal("3500"));
        }
        BigDecimal finalClamped = clamped;
        Platform.runLater(() -> {
            field.setText(finalClamped.toString());
        });
    }

    /**
     * Both checks compare with the current bundle's text; null gives false.
     */
    private boolean isTemperatureAlarm(String selectedType) {
        return LanguageUtils.getResourceBundle().getString("config.alarm.alarmType.content.temp").equals(selectedType);
    }

    private boolean isPressureAlarm(String selectedType) {
        return LanguageUtils.getResourceBundle().getString("config.alarm.alarmType.content.pre").equals(selectedType);
    }

    /**
     * Modal warning with the alarm title, guarded by isAlertShowing; showAndWait blocks until the
     * user closes it.
     */
    private void showAlert(String message) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // 如果弹窗已显示，直接返回
        if (isAlertShowing) {
            return;
        }
        isAlertShowing = true; // 标记弹窗已显示
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(bundle.getString("config.alarm.showAlert.title"));
        alert.setHeaderText(null);
        alert.setContentText(message);
        ButtonType confirmation = new ButtonType(bundle.getString("config.alarm.showAlert.button"));
        alert.getButtonTypes().setAll(confirmation);
        alert.setOnHidden(event -> isAlertShowing = false);
        alert.showAndWait();
    }


    /**
     * Fills the combo with every integer from min to max inclusive (0 to 24 gives 25 items) and
     * selects defaultValue, which may be null to leave it empty.
     */
    private void initializeIntegerComboBox(ComboBox<Integer> comboBox, int min, int max, Integer defaultValue) {
        comboBox.setItems(FXCollections.observableArrayList(IntStream.rangeClosed(min, max).boxed().toList()));
        comboBox.setValue(defaultValue);
        comboBox.setVisibleRowCount(10); // 设置下拉框的高度
    }

    /**
     * A ComboBox accepts a value that is not among its items, so a default outside the list is
     * still shown; null clears the selection.
     */
    private void initializeStringComboBox(ComboBox<String> comboBox, List<String> items, String defaultValue) {
        comboBox.setItems(FXCollections.observableArrayList(items));
        if (defaultValue != null) {
            comboBox.setValue(defaultValue); // 显式设置默认值
        } else {
            comboBox.getSelectionModel().clearSelection(); // 明确清空选择
        }
    }

    /**
     * Pairs a label with its offset in hours, used only to sort the labels.
     */
    private static class TimeZoneItem {
        double offset;
        String label;
        TimeZoneItem(double offset, String label) {
            this.offset = offset;
            this.label = label;
        }
    }
    /**
     * Builds 49 labels from UTC+12:00 down to UTC-12:00 in half-hour steps, including UTC-00:30;
     * each is a form ZoneId.of accepts.
     */
    private List<String> generateUtcItems() {
        List<TimeZoneItem> items = new ArrayList<>();

        // UTC+00:00 到 UTC+12:00
        for (int i = 0; i <= 12; i++) {
            items.add(new TimeZoneItem(i, String.format("UTC+%02d:00", i)));
            if (i != 12) {
                items.add(new TimeZoneItem(i + 0.5, String.format("UTC+%02d:30", i)));
            }
        }

        // UTC-00:30
        items.add(new TimeZoneItem(-0.5, "UTC-00:30"));

        // UTC-01:00 到 UTC-12:00
        for (int i = 1; i <= 12; i++) {
            items.add(new TimeZoneItem(-i, String.format("UTC-%02d:00", i)));
            if (i != 12) {
                items.add(new TimeZoneItem(-i - 0.5, String.format("UTC-%02d:30", i)));
            }
        }

        // 按 offset 从大到小排序
        items.sort((a, b) -> Double.compare(b.offset, a.offset));

        // Sorted by offset from largest to smallest, so the list runs UTC+12:00, UTC+11:30, …
        // UTC+00:00, UTC-00:30, … UTC-12:00.
        return items.stream().map(item -> item.label).collect(Collectors.toList());
    }

    /**
     * Largest recording length in days: the point cap for the report format divided by points per
     * day, at most 180.
     */
    private int calculateWorkDays() {
        Integer hours = hoursOld.getValue();
        Integer minutes = minutesOld.getValue();
        Integer sec = seconds.getValue();
        String reportFormatStr = reportFormateOld.getValue();

        // Any empty combo makes the result 0, which the workDays listener then uses as the cap.
        if (hours == null || minutes == null || sec == null || reportFormatStr == null) {
            return 0;
        }

        int reportFormat = getReportFormatValue(reportFormatStr);

        int maxDays = 180;
        int totalSeconds = hours * 3600 + minutes * 60 + sec;
        if (totalSeconds == 0) return 0;

        int dataPointsPerDay;
        int maxDataPoints;
        // Seconds mode counts points per day from seconds, otherwise from minutes, ignoring the
        // seconds combo.
        if (isSecondIntervalEnabled) {
            dataPointsPerDay = 86400 / totalSeconds;
            maxDataPoints = (reportFormat == 0) ? 35000 : 20000;
        } else {
            int totalMinutes = hours * 60 + minutes;
            if (totalMinutes == 0) return 0;
            dataPointsPerDay = 1440 / totalMinutes;
            maxDataPoints = (reportFormat == 0) ? 35000 : 20000;
        }

       // Examples: PDF at 10 min gives 1440/10 = 144 per day and 35000/144 = 243, capped to 180;
       // CSV at 1 min gives 20000/1440 = 13; PDF at 30 s gives 35000/2880 = 12.
       return Math.min(maxDataPoints / dataPointsPerDay, maxDays);
    }

    /**
     * Copies the displayed values, in their displayed language, for the confirmation popup; alarm
     * lists are gathered in row order.
     */
    private OldConfigDataDTO collectUserInput() {
        OldConfigDataDTO inputData = new OldConfigDataDTO();
        inputData.hours = hoursOld.getValue();
        inputData.minutes = minutesOld.getValue();
        // Without seconds mode the seconds slot gets 1 and the mode flag 0.
        inputData.seconds = isSecondIntervalEnabled ? seconds.getValue() : 1;
        inputData.secondIntervalEnabled = isSecondIntervalEnabled?1:0;
        inputData.startDay = startDayOld.getValue();
        inputData.startHour = startHoursOld.getValue();
        inputData.startMinute = startMinutesOld.getValue();
        inputData.workDay = workDays.getText();
        inputData.startMode = startModeOld.getValue();
        inputData.utc = utcOld.getValue();
        inputData.temperatureUnit = temperatureUnitsOld.getValue();
        inputData.dateFormat = dateFormatOld.getValue();
        inputData.reportFormat = reportFormateOld.getValue();
        inputData.stopMode = stopModeOld.getValue();
        inputData.repeatStart = repeatStartOld.getValue();
        inputData.interimReport = interimReportOld.getValue();
        inputData.pause = pauseOld.getValue();
        inputData.devicePassword =  devicePasswordController.getPassword();
        inputData.reportPassword =  reportPasswordController.getPassword();
        inputData.tripDescription = tripDescriptionOld.getText();
        inputData.workDays = workDays.getText();

        // 采集启动时间
        inputData.startModeDate = startModeDateOld.getValue();

        // 收集动态项
        for (TextField field : alarmThresholdsOld) {
            inputData.alarmThresholds.add(field.getText());
        }
        for (ComboBox<Integer> hourCombo : alarmHoursListOld) {
            inputData.alarmHours.add(hourCombo.getValue());
        }
        for (ComboBox<Integer> minuteCombo : alarmMinutesListOld) {
            inputData.alarmMinutes.add(minuteCombo.getValue());
        }
        for (Label label : unitLabels) {
            inputData.unitLabels.add(label.getText());
        }

        for (ToggleGroup group : alarmTypeGroups) {
            Toggle selected = group.getSelectedToggle();
            inputData.alarmTypes.add(selected != null ? ((RadioButton) selected).getText() : "");
        }
        // 收集警报条件
        for (ToggleGroup group : alarmModeGroups) {
            Toggle selected = group.getSelectedToggle();
            inputData.alarmModes.add(selected != null ? ((RadioButton) selected).getText() : "");
        }
        // 收集警报方式
        for (ToggleGroup group : alarmMethodGroups) {
            Toggle selected = group.getSelectedToggle();
            inputData.alarmMethods.add(selected != null ? ((RadioButton) selected).getText() : "");
        }

        return inputData;
    }

    /**
     * Text from an earlier language is matched by its position in the start-mode combo, where
     * software and timed start are always the last two items. Other unknown text falls back to
     * button start (1). The codes 1, 2 and 4 must match getStartModeString.
     */
    private int getStartModeValue(String startModeStr) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        String buttonStr = bundle.getString("config.basic.startMode.content.button");
        String softwareStr = bundle.getString("config.basic.startMode.content.software");
        String timeStartStr = bundle.getString("config.basic.startMode.content.timeStart");

        if (startModeStr.equals(buttonStr)) {
            return 1;
        } else if (startModeStr.equals(softwareStr)) {
            return 2;
        } else if (startModeStr.equals(timeStartStr)) {
            return 4;
        } else {
            int idx = startModeOld.getItems().indexOf(startModeStr);
            int size = startModeOld.getItems().size();
            if (idx >= 0 && idx == size - 1) {
                return 4;
            } else if (idx >= 0 && idx == size - 2) {
                return 2;
            }
            LoggingUtils.warn("Unknown start mode: {}", startModeStr);
            return 1;  // 默认值
        }
    }

    /**
     * Codes 2 and 4 map to software and timed start; every other code shows as button start.
     */
    private String getStartModeString(int startMode) {
        String result;
        switch (startMode) {
            case 1 -> result = LanguageUtils.getResourceBundle().getString("config.basic.startMode.content.button");
            case 2 -> result = LanguageUtils.getResourceBundle().getString("config.basic.startMode.content.software");
            case 4 -> result = LanguageUtils.getResourceBundle().getString("config.basic.startMode.content.timeStart");
            default -> result = LanguageUtils.getResourceBundle().getString("config.basic.startMode.content.button");
        }
        return result;
    }

    /**
     * Maps the bundle's "yes" to 1 and "no" to 2; any other value, null included, logs a warning
     * and gives 1.
     */
    private int getStopModeValue(String StopModeStr) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        String yesStr = bundle.getString("config.basic.stopMode.content.yes");
        String noStr = bundle.getString("config.basic.stopMode.content.no");
        String usbStr = bundle.getString("config.basic.stopMode.content.usb");

        if (yesStr.equals(StopModeStr)) {
            return 1;
        } else if (noStr.equals(StopModeStr)) {
            return 2;
        } else {
            LoggingUtils.warn("Unknown stop mode: {}", StopModeStr);
            return 1;  // 默认值
        }
    }

    /**
     * Codes 0 and 2 show as "no"; 1 and every unknown code show as "yes".
     */
    private String getStopModeString(int stopMode) {
        String result;
        switch (stopMode) {
            case 1 -> result = LanguageUtils.getResourceBundle().getString("config.basic.stopMode.content.yes");
            case 2 -> result = LanguageUtils.getResourceBundle().getString("config.basic.stopMode.content.no");
            case 0 -> result = LanguageUtils.getResourceBundle().getString("config.basic.stopMode.content.no");
            default -> result = LanguageUtils.getResourceBundle().getString("config.basic.stopMode.content.yes");
        }
        return result;
    }

    /**
     * Maps the three date-format strings to 0, 1 and 2; unknown text logs a warning and gives 2.
     */
    private int getDateFormatValue(String dateFormatStr) {
        int dateFormatValue;
        switch (dateFormatStr) {
            case "MM/DD/YY HH:MM:SS" -> dateFormatValue = 0;
            case "DD/MM/YY HH:MM:SS" -> dateFormatValue = 1;
            case "YY/MM/DD HH:MM:SS" -> dateFormatValue = 2;
            default -> {
                dateFormatValue = 2;  // 默认值
                LoggingUtils.warn("Unknown DateFormat: {}", dateFormatStr);
            }
        }
        return dateFormatValue;
    }
    /**
     * Reverse of getDateFormatValue, except that an unknown code shows as MM/DD/YY rather than
     * YY/MM/DD.
     */
    private String getDateFormatString(int dateFormat) {
        switch (dateFormat) {
            case 0 -> {
                return "MM/DD/YY HH:MM:SS";
            }
            case 1 -> {
                return "DD/MM/YY HH:MM:SS";
            }
            case 2 -> {
                return "YY/MM/DD HH:MM:SS";
            }
            default -> {
                return "MM/DD/YY HH:MM:SS";
            }
        }
    }
    /**
     * PDF is 0, CSV 1 and PDF&CSV 2; unknown text logs a warning and gives 0, which
     * calculateWorkDays treats as the 35000-point cap.
     */
    private int getReportFormatValue(String reportFormatStr) {
        int reportFormatValue;
        switch (reportFormatStr) {
            case "PDF" -> reportFormatValue = 0;
            case "CSV" -> reportFormatValue = 1;
            case "PDF&CSV" -> reportFormatValue = 2;
            default -> {
                reportFormatValue = 0;  // 默认值
                LoggingUtils.warn("Unknown ReportFormat: {}", reportFormatStr);
            }
        }
        return reportFormatValue;
    }
    /**
     * Reverse mapping; unknown codes show as PDF.
     */
    private String getReportFormatString(int reportFormat) {
        switch (reportFormat) {
            case 0 -> {
                return "PDF";
            }
            case 1 -> {
                return "CSV";
            }
            case 2 -> {
                return "PDF&CSV";
            }
            default -> {
                return "PDF";
            }
        }
    }
    /**
     * 0 shows as "no"; 1 and any other code as "yes". The pause and interim-report mappings below
     * follow the same rule.
     */
    private String getReuseString(int reuse) {
        return switch (reuse) {
            case 0 -> LanguageUtils.getResourceBundle().getString("config.basic.repeatStart.content.no");
            case 1 -> LanguageUtils.getResourceBundle().getString("config.basic.repeatStart.content.yes");
            default -> LanguageUtils.getResourceBundle().getString("config.basic.repeatStart.content.yes");
        };
    }
    private String getPauseString(int pause) {
        return switch (pause) {
            case 0 -> LanguageUtils.getResourceBundle().getString("config.basic.pause.content.no");
            case 1 -> LanguageUtils.getResourceBundle().getString("config.basic.pause.content.yes");
            default -> LanguageUtils.getResourceBundle().getString("config.basic.pause.content.yes");
        };
    }

    private String getTemporaryReportString(int temporaryReport) {
        return switch (temporaryReport) {
            case 0 -> LanguageUtils.getResourceBundle().getString("config.basic.interimReport.content.no");
            case 1 -> LanguageUtils.getResourceBundle().getString("config.basic.interimReport.content.yes");
            default -> LanguageUtils.getResourceBundle().getString("config.basic.interimReport.content.yes");
        };
    }
    /**
     * 1 is °F; 0 and any other code are °C.
     */
    private String getTemperatureUnitString(int temperatureUnit) {
        return switch (temperatureUnit) {
            case 0 -> "°C";
            case 1 -> "°F";
            default -> "°C";
        };
    }

    /**
     * Selects the first radio button whose text equals the given text; without a match the
     * selection is unchanged.
     */
    private void selectToggleByText(ToggleGroup group, String text) {
        for (Toggle toggle : group.getToggles()) {
            if (toggle instanceof RadioButton rb && text.equals(rb.getText())) {
                group.selectToggle(rb);
                break;
            }
        }
    }

    /**
     * 0 is psi, 1 bar, 2 kPa; unknown codes show as psi.
     */
    private String getpressureUnitString(int temperatureUnit) {
        return switch (temperatureUnit) {
            case 0 -> "psi";
            case 1 -> "bar";
            case 2 -> "kPa";
            default -> "psi";
        };
    }
    /**
     * Reverse of getpressureUnitString; unknown text logs a warning and gives 0 (psi).
     */
    private int getPressureUnitValue(String pressureUnit) {
        int pressureUnitValue;
        switch (pressureUnit) {
            case "psi" -> pressureUnitValue = 0;
            case "bar" -> pressureUnitValue = 1;
            case "kPa" -> pressureUnitValue = 2;
            default -> {
                pressureUnitValue = 0;  // 默认值
                LoggingUtils.warn("Unknown pressureUnits: {}", pressureUnit);
            }
        }
        return pressureUnitValue;
    }


}
