/*
 * Shows stored measurement histories in a paged, filterable table and lets the user select,
 * delete, export or open them. Rows come from DeviceDataRepository into allData, and
 * TablePaginationHelper hands each page back through updateTableView, so the table only ever holds
 * the current page. Selection state lives on each HistoryInfoDTO. The header box mirrors it
 * through rowSelectionMap, and delete and export read that state. Opening a row queries its data
 * points on a worker thread, then configures the graph pages for the record's protocol on the FX
 * thread. Language, date-format and unit listeners registered in initialize relabel headers and
 * redraw cells when settings change.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.controller.Pressure.PressureHistoryGraphController;
import com.example.usbconfig.controller.Pressure.PressureHistoryMainContentController;
import com.example.usbconfig.controller.Pressure.PressureHistorySideContentController;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.HistoryInfoDTO;
import com.example.usbconfig.enums.PageMode;
import com.example.usbconfig.enums.PressureUnit;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.ExportHistoryDataUtils;
import com.example.usbconfig.util.HistoryUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.TablePaginationHelper;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.skin.DatePickerSkin;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Registered as a language listener in initialize, so onLanguageChange runs whenever LanguageUtils
 * announces a new language.
 */
public class HistoryController implements Initializable, LanguageUtils.LanguageListener {

    @FXML
    private Label placeholderLabelHistoryRecord;
    @FXML
    private VBox tableContainer;
    @FXML
    private TableView<HistoryInfoDTO> tableView;
    @FXML
    private TableColumn<HistoryInfoDTO, String> deviceSnColumn;
    @FXML
    private TableColumn<HistoryInfoDTO, String> deviceModelColumn;
    @FXML
    private TableColumn<HistoryInfoDTO, String> dataNameColumn;
    @FXML
    private TableColumn<HistoryInfoDTO, String> startTimeColumn;
    @FXML
    private TableColumn<HistoryInfoDTO, Number> num;

    @FXML
    private TableColumn<HistoryInfoDTO, Number> currentReadingsColumn;
    @FXML
    private TableColumn<HistoryInfoDTO, Number> maxTColumn;

    @FXML
    private TableColumn<HistoryInfoDTO, Number> minTColumn;
    @FXML
    private TableColumn<HistoryInfoDTO, Number> maxHColumn;

    @FXML
    private TableColumn<HistoryInfoDTO, Number> minHColumn;

    @FXML
    private TableColumn<HistoryInfoDTO, Number> maxPColumn;

    @FXML
    private TableColumn<HistoryInfoDTO, Number> minPColumn;
    /**
     * The cell value is never read; each cell draws its own CheckBox from the row item's selected
     * flag instead.
     */
    @FXML
    private TableColumn<HistoryInfoDTO, CheckBox> selectColumn;
    @FXML
    private TableColumn<HistoryInfoDTO, Void> operateColumn;

    // 按行 ID 存储每行的选中属性
    private final Map<Integer, BooleanProperty> rowSelectionMap = new HashMap<>();

    @FXML
    private DatePicker dateStartQuery;

    @FXML
    private DatePicker dateEndQuery;

    @FXML
    private TextField idQuery;

    @FXML
    private ChoiceBox<String> recentQuery;

    @FXML
    private ChoiceBox<String> alarmStatusQuery;

    @FXML
    private Button refreshDataButton;

    @FXML
    private Button deleteButton;

    @FXML
    private Button queryButton;

    @FXML
    private Button resetButton;
    @FXML
    private Button viewButton;

    @FXML
    private Button exportDataButton;

    @FXML
    CheckBox checkAll;

    // 保存初始日期
    private LocalDate initialStartDate;
    /**
     * Together with initialStartDate, holds the first and last reading dates found by
     * updateDatePicker, which resetButtonClick puts back into the pickers; both stay null until
     * updateDatePicker finds data.
     */
    private LocalDate initialEndDate;

    /**
     * Holds the whole result of the last load or query, not one page; the pagination helper slices
     * it into pages.
     */
    private java.util.List<HistoryInfoDTO> allData = new ArrayList<>();
    private TablePaginationHelper<HistoryInfoDTO> paginationHelper;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The helper must exist before setupTable, because setupTable ends with loadData, which
        // calls paginationHelper.setData.
        paginationHelper = new TablePaginationHelper<>(this::updateTableView);
        tableContainer.getChildren().add(paginationHelper.getContainer());

        setupTable();

        // A double-click on a filled row opens the same detail view as the row's view label, while
        // clicks on empty filler rows are ignored through row.isEmpty().
        tableView.setRowFactory(tv -> {
            TableRow<HistoryInfoDTO> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    HistoryInfoDTO rowData = row.getItem();
                    viewSelectedData(rowData);
                }
            });
            return row;
        });

        initializeChoiceBox();

        // Only the items of the current page are in tableView, so the header box toggles just that
        // page. Each item's selectedProperty is also stored in rowSelectionMap by id, which is
        // what updateCheckAllState counts. The refresh is needed because the checkbox cells read
        // isSelected only in updateItem.
        checkAll.selectedProperty().addListener((obs, oldVal, newVal) -> {
            tableView.getItems().forEach(item -> {
                item.setSelected(newVal);
                rowSelectionMap.put(item.getId(), item.selectedProperty());
            });
            tableView.refresh();
        });

        // setManaged(false) takes the refresh button out of the layout calculation, so it reserves
        // no space among the other buttons.
        this.refreshDataButton.setManaged(false);
        this.deleteButton.setOnAction(event -> deleteSelectedData());
        this.queryButton.setOnAction(event -> queryData());
        this.resetButton.setOnAction(event -> resetButtonClick());

        setupListeners();

        // Labels are filled once here with the current bundle. Later changes come through the
        // three listeners registered just below.
        updateLabels(LanguageUtils.getResourceBundle());
        refreshUnitDisplay();
        LanguageUtils.addLanguageListener(this);
        DateFormatManager.getInstance().addListener(this::updateDateFormatDisplay);
        SettingsManager.getInstance().addListener(this::refreshUnitDisplay);

        // This runs after setupTable set CONSTRAINED_RESIZE_POLICY, so the unconstrained policy is
        // the one that stays. Columns keep their own widths and may overflow the table's width.
        tableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
    }


    /**
     * The formatter is captured once when a cell factory is built, so a new format only takes
     * effect by installing fresh factories, as done here. The cell value is
     * LocalDateTime.toString, which is ISO-8601 text that LocalDateTime.parse reads back; text
     * that fails to parse is shown as it is.
     */
    private void updateDateFormatDisplay() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
        startTimeColumn.setCellValueFactory(cellData -> {
            LocalDateTime originalTime = cellData.getValue().getReadTime();
            LocalDateTime displayTime = DateFormatManager.getInstance().convertToDisplayTime(originalTime);
            return new SimpleStringProperty(displayTime != null ? displayTime.toString() : "");
        });
        startTimeColumn.setCellFactory(col -> new TableCell<HistoryInfoDTO, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null || item.isEmpty()) {
                    setText(null);
                } else {
                    try {
                        LocalDateTime dateTime = LocalDateTime.parse(item);
                        setText(dateTime.format(formatter));
                    } catch (Exception e) {
                        setText(item);
                    }
                }
            }
        });
        tableView.refresh();
        // The date pickers use the date-only pattern, and the pattern text itself becomes their
        // prompt.
        String dateOnlyFormat = DateFormatManager.getInstance().getDateOnlyFormat();
        DateTimeFormatter dateOnlyFormatter = DateTimeFormatter.ofPattern(dateOnlyFormat);
        setDatePickerFormat(dateStartQuery, dateOnlyFormatter, dateOnlyFormat);
        setDatePickerFormat(dateEndQuery, dateOnlyFormatter, dateOnlyFormat);
    }

    /**
     * Each header gets its unit in parentheses, for example the "history.temp.max" text followed
     * by " (°F)". Humidity is always shown as %RH. The refresh matters because the temperature and
     * pressure cells read the unit setting each time they are redrawn.
     */
    private void refreshUnitDisplay() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        String pressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();

        maxTColumn.setText(bundle.getString("history.temp.max") + " (" + tempUnit + ")");
        minTColumn.setText(bundle.getString("history.temp.min") + " (" + tempUnit + ")");
        maxHColumn.setText(bundle.getString("history.hum.max") + " (%RH)");
        minHColumn.setText(bundle.getString("history.hum.min") + " (%RH)");
        maxPColumn.setText(bundle.getString("history.pre.max") + " (" + pressureUnit + ")");
        minPColumn.setText(bundle.getString("history.pre.min") + " (" + pressureUnit + ")");

        tableView.refresh();
    }

    @Override
    public void onLanguageChange() {
        // initializeChoiceBox is rerun because its converters capture the bundle when they are
        // created. Rerunning it also sets both choice boxes back to "all", although the table is
        // not queried again.
        updateLabels(LanguageUtils.getResourceBundle());
        initializeChoiceBox();
        refreshUnitDisplay();
        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
    }

    private void applyDatePickerLocaleOnly(Locale locale) {
        // Locale.setDefault changes the default for the whole JVM, not just these pickers. A newly
        // built DatePickerSkin picks up the month and weekday names of the new default.
        Locale.setDefault(locale);
        refreshDatePickerSkin(dateStartQuery);
        refreshDatePickerSkin(dateEndQuery);
    }

    private void refreshDatePickerSkin(DatePicker datePicker) {
        // Clearing the skin first removes the old skin before the new one is attached.
        datePicker.setSkin(null);
        datePicker.setSkin(new DatePickerSkin(datePicker));
    }

    /**
     * Public so other code can relabel this view with a given bundle. Column headers, buttons, the
     * id prompt and the empty-table placeholder are all rewritten from that bundle.
     */
    public void updateLabels(ResourceBundle bundle) {
        ConfigContext.getProtocolType();
        idQuery.setPromptText(bundle.getString("history.content.deviceId"));

        deviceSnColumn.setText(bundle.getString("history.deviceId"));
        deviceModelColumn.setText(bundle.getString("history.model"));
        dataNameColumn.setText(bundle.getString("history.dataName"));
        startTimeColumn.setText(bundle.getString("history.startTime"));
        currentReadingsColumn.setText(bundle.getString("history.currentRead"));

        String tempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        String pressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();

        maxTColumn.setText(bundle.getString("history.temp.max") + " (" + tempUnit + ")");
        minTColumn.setText(bundle.getString("history.temp.min") + " (" + tempUnit + ")");
        maxHColumn.setText(bundle.getString("history.hum.max") + " (%RH)");
        minHColumn.setText(bundle.getString("history.hum.min") + " (%RH)");
        maxPColumn.setText(bundle.getString("history.pre.max") + " (" + pressureUnit + ")");
        minPColumn.setText(bundle.getString("history.pre.min") + " (" + pressureUnit + ")");

        refreshDataButton.setText(bundle.getString("history.button.refresh"));
        deleteButton.setText(bundle.getString("history.button.delete"));
        queryButton.setText(bundle.getString("history.button.inquire"));
        resetButton.setText(bundle.getString("history.button.reset"));
        viewButton.setText(bundle.getString("history.button.view"));
        exportDataButton.setText(bundle.getString("history.button.export"));
        operateColumn.setText(bundle.getString("history.operation"));

        updatePlaceholderHistoryRecord();
    }

    private void setupTable() {
        ConfigContext.getProtocolType();

        // 复选框列：每个单元格使用独立的 CheckBox
        selectColumn.setCellFactory(col -> new TableCell<>() {
            // One CheckBox belongs to each cell and is reused as the cell is recycled for other
            // rows, so its state must come from the row's item in updateItem and never be kept in
            // the control.
            private final CheckBox checkBox = new CheckBox();
            {
                // A click writes the new state into the row's DTO, which is where delete and
                // export look, and then recomputes the header box.
                checkBox.setOnAction(e -> {
                    HistoryInfoDTO item = getTableRow().getItem();
                    if (item != null) {
                        item.setSelected(checkBox.isSelected());
                        updateCheckAllState();
                    }
                });
            }
            @Override
            protected void updateItem(CheckBox item, boolean empty) {
                super.updateItem(item, empty);
                // Cells of empty rows, or rows not yet bound to an item, show no checkbox.
                if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
                    HistoryInfoDTO rowData = getTableRow().getItem();
                    // 根据数据对象的当前选中状态设置复选框
                    checkBox.setSelected(rowData.isSelected());
                    setGraphic(checkBox);
                } else {
                    setGraphic(null);
                }
            }
        });

        operateColumn.setCellFactory(col -> new TableCell<>() {
            // The link texts are read again from the current bundle in updateItem, so after a
            // language change a table refresh is enough to relabel them.
            ResourceBundle bundle = LanguageUtils.getResourceBundle();
            private final HBox hBox = new HBox(15);
            private final Label viewLabel = new Label();
            private final Label deleteLabel = new Label();
            {
                viewLabel.getStyleClass().add("view-label");
                deleteLabel.getStyleClass().add("delete-label");
                viewLabel.setOnMouseClicked(e -> {
                    HistoryInfoDTO rowData = getTableRow().getItem();
                    if (rowData != null) {
                        viewSelectedData(rowData);
                    }
                });
                deleteLabel.setOnMouseClicked(e -> {
                    HistoryInfoDTO rowData = getTableRow().getItem();
                    if (rowData != null) {
                        deleteSelectedData(rowData);
                    }
                });
                hBox.getChildren().addAll(viewLabel, deleteLabel);
            }
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    ResourceBundle b = LanguageUtils.getResourceBundle();
                    viewLabel.setText(b.getString("history.button.view"));
                    deleteLabel.setText(b.getString("history.button.delete"));
                    setGraphic(hBox);
                }
            }
        });

        // Each name must match a property or getter on HistoryInfoDTO. The model column, for
        // instance, reads "deviceType". A name with no match leaves the column's cells empty
        // rather than failing.
        deviceSnColumn.setCellValueFactory(new PropertyValueFactory<>("deviceSn"));
        deviceModelColumn.setCellValueFactory(new PropertyValueFactory<>("deviceType"));
        dataNameColumn.setCellValueFactory(new PropertyValueFactory<>("dataName"));
        currentReadingsColumn.setCellValueFactory(new PropertyValueFactory<>("dataNum"));
        maxTColumn.setCellValueFactory(new PropertyValueFactory<>("temMax"));
        minTColumn.setCellValueFactory(new PropertyValueFactory<>("temMin"));
        maxHColumn.setCellValueFactory(new PropertyValueFactory<>("humMax"));
        minHColumn.setCellValueFactory(new PropertyValueFactory<>("humMin"));
        maxPColumn.setCellValueFactory(new PropertyValueFactory<>("preMax"));
        minPColumn.setCellValueFactory(new PropertyValueFactory<>("preMin"));

        // Captured once here; updateDateFormatDisplay replaces these factories when the user
        // changes the date format.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
        startTimeColumn.setCellValueFactory(cellData -> {
            LocalDateTime originalTime = cellData.getValue().getReadTime();
            LocalDateTime displayTime = DateFormatManager.getInstance().convertToDisplayTime(originalTime);
            return new SimpleStringProperty(displayTime != null ? displayTime.toString() : "");
        });
        startTimeColumn.setCellFactory(col -> new TableCell<HistoryInfoDTO, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null || item.isEmpty()) {
                    setText(null);
                } else {
                    try {
                        LocalDateTime dateTime = LocalDateTime.parse(item);
                        setText(dateTime.format(formatter));
                    } catch (Exception e) {
                        setText(item);
                    }
                }
            }
        });

        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Values stay as stored and are converted only when drawn, from Celsius for temperature
        // and from kPa for pressure, so a unit change needs just a table refresh.
        setupTempColumnFactory(maxTColumn);
        setupTempColumnFactory(minTColumn);
        setupPressureColumnFactory(maxPColumn);
        setupPressureColumnFactory(minPColumn);
        // Loads the table only after every factory is installed, so the first rows already render
        // with conversions and checkboxes.
        loadData();
    }

    /**
     * Only the exact unit text "°F" triggers conversion; any other unit shows the stored Celsius
     * value. Both paths round to one decimal with HALF_UP, so a stored 23.45 is shown as 23.5.
     */
    private void setupTempColumnFactory(TableColumn<HistoryInfoDTO, Number> column) {
        column.setCellFactory(col -> new TableCell<HistoryInfoDTO, Number>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    String unit = SettingsManager.getInstance().getEffectiveTempUnit();
                    if ("°F".equals(unit)) {
                        BigDecimal value = DataInfoUtils.celsiusToFahrenheit(BigDecimal.valueOf(item.doubleValue()));
                        setText(value.setScale(1, RoundingMode.HALF_UP).toString());
                    } else {
                        setText(BigDecimal.valueOf(item.doubleValue()).setScale(1, RoundingMode.HALF_UP).toString());
                    }
                }
            }
        });
    }

    private void setupPressureColumnFactory(TableColumn<HistoryInfoDTO, Number> column) {
        column.setCellFactory(col -> new TableCell<HistoryInfoDTO, Number>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    // The unit symbol from settings is mapped to a PressureUnit, the kPa value is
                    // converted, and the result is rounded to one decimal with HALF_UP, so 101.35
                    // after conversion is shown as 101.4.
                    String unit = SettingsManager.getInstance().getEffectivePressureUnit();
                    PressureUnit pu = PressureUnit.fromSymbol(unit);
                    BigDecimal converted = pu.convertFromKpa(BigDecimal.valueOf(item.doubleValue()));
                    setText(converted.setScale(1, RoundingMode.HALF_UP).toString());
                }
            }
        });
    }

    /**
     * 根据当前表格中每行的选中状态，设置全选复选框状态
     */
    private void updateCheckAllState() {
        // With no rows on the page the header box is cleared both ways. Setting checkAll here
        // fires its listener in initialize, which writes the same value into every item on the
        // page.
        if (tableView.getItems().isEmpty()) {
            checkAll.setSelected(false);
            checkAll.setIndeterminate(false);
            return;
        }
        // Rows are counted through rowSelectionMap, so a row with no entry there counts as
        // unselected even if its DTO flag is set.
        long selectedCount = tableView.getItems().stream()
                .filter(item -> {
                    BooleanProperty prop = rowSelectionMap.get(item.getId());
                    return prop != null && prop.get();
                })
                .count();
        if (selectedCount == 0) {
            checkAll.setSelected(false);
            checkAll.setIndeterminate(false);
        } else if (selectedCount == tableView.getItems().size()) {
            checkAll.setSelected(true);
            checkAll.setIndeterminate(false);
        } else {
            // Only the indeterminate flag changes, so the selected value stays as it was and the
            // header listener is not triggered. With 3 of 10 rows selected, this is the branch
            // taken.
            checkAll.setIndeterminate(true);
        }
    }

    private void updatePlaceholderHistoryRecord() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // The placeholder label appears in the table whenever the current page has no rows.
        placeholderLabelHistoryRecord.setText(bundle.getString("chart.label.notData"));
        tableView.setPlaceholder(placeholderLabelHistoryRecord);
    }

    private void initializeChoiceBox() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // 最近查询
        recentQuery.setItems(FXCollections.observableArrayList("all", "threeDay", "sevenDay", "oneMonth"));
        // The items are fixed keys and the converter only turns them into display text, so
        // queryData can switch on the keys whatever the language is. A key missing from the bundle
        // is shown as the raw key.
        recentQuery.setConverter(new StringConverter<String>() {
            @Override
            public String toString(String key) {
                try {
                    // 根据选项值动态构建键，如 "history.content.time.all" 等
                    String fullKey = "history.content.time." + key;
                    // For the key "sevenDay" the lookup is "history.content.time.sevenDay".
                    return bundle.getString(fullKey);
                } catch (MissingResourceException e) {
                    return key;  // 未找到资源时，返回键值本身
                }
            }
            @Override
            public String fromString(String string) { return null; }
        });
        // When called again from onLanguageChange, this selection fires the period listener from
        // setupListeners. With "all" chosen it leaves the dates alone.
        recentQuery.getSelectionModel().select("all");
        // 报警状态
        alarmStatusQuery.setItems(FXCollections.observableArrayList("all", "noAlarm", "alarm"));
        // Same scheme as the period box, with keys looked up under "history.content.alarmStatus.".
        alarmStatusQuery.setConverter(new StringConverter<String>() {
            @Override
            public String toString(String key) {
                try {
                    String fullKey = "history.content.alarmStatus." + key;
                    return bundle.getString(fullKey);
                } catch (MissingResourceException e) {
                    return key;
                }
            }
            @Override
            public String fromString(String string) { return null; }
        });
        alarmStatusQuery.getSelectionModel().select("all");

        // 设置宽度
        recentQuery.setPrefWidth(150);
        // Fixed width so the boxes do not resize as the translated option texts change length.
        alarmStatusQuery.setPrefWidth(150);
    }

    /**
     * Replaces any filtered result with every stored history, then unchecks the header box. If
     * that box was checked, its listener clears the flag on the rows now shown.
     */
    void loadData() {
        allData = DeviceDataRepository.getAllHistoryInfo();
        paginationHelper.setData(allData);
        checkAll.setSelected(false);
    }

    /**
     * 检查一组 BigDecimal 对象是否包含特殊值（2222.2, 4031.96, 4031.9, 1111.1, 2031.9, 2031.96）。
     *
     * @param decimals 要检查的 BigDecimal 对象数组。
     * @return 如果任何一个 BigDecimal 是特殊值，则返回 true；否则返回 false。
     */
    private boolean containsSpecialValue(BigDecimal... decimals) {
        // compareTo ignores scale, so "2222.20" counts as equal to 2222.2, whereas equals would
        // not. Null arguments are skipped, and an empty argument list returns false.
        BigDecimal specialValue1 = new BigDecimal("2222.2");
        BigDecimal specialValue2 = new BigDecimal("4031.96");
        BigDecimal specialValue3 = new BigDecimal("4031.9");
        BigDecimal specialValue4 = new BigDecimal("1111.1");
        BigDecimal specialValue5 = new BigDecimal("2031.9");
        BigDecimal specialValue6 = new BigDecimal("2031.96");

        for (BigDecimal decimal : decimals) {
            if (decimal != null && (
                    decimal.compareTo(specialValue1) == 0 ||
                            decimal.compareTo(specialValue2) == 0 ||
                            decimal.compareTo(specialValue3) == 0 ||
                            decimal.compareTo(specialValue4) == 0 ||
                            decimal.compareTo(specialValue5) == 0 ||
                            decimal.compareTo(specialValue6) == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each query starts again from the full repository list rather than allData, so one query's
     * filters never pile onto the previous ones. An inverted date range stops the query with a
     * warning before any filtering.
     */
    private void queryData() {
        String deviceId = idQuery.getText();
        String period = recentQuery.getValue();
        String alarmStatus = alarmStatusQuery.getValue();
        LocalDate startDate = dateStartQuery.getValue();
        LocalDate endDate = dateEndQuery.getValue();

        java.util.List<HistoryInfoDTO> filteredData = DeviceDataRepository.getAllHistoryInfo();
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        if (startDate != null && endDate != null && startDate.isAfter(endDate)) {
            LoggingUtils.warn("开始时间不能晚于结束时间.");
            showAlert(bundle.getString("chart.alert.title.inquire"), bundle.getString("chart.alert.content.inquire"));
            return;
        }

        LoggingUtils.info("查询条件: 设备编号={}, 开始日期={}, 结束日期={}, 时间范围={}, 报警状态={}",
                deviceId, startDate, endDate, period, alarmStatus);

        // Case-insensitive substring match on the serial number, so the text "ab" matches a serial
        // "XAB12". Rows without a serial are dropped.
        if (deviceId != null && !deviceId.trim().isEmpty()) {
            String keyword = deviceId.trim().toLowerCase();
            filteredData = filteredData.stream()
                    .filter(item -> {
                        String deviceSn = item.getDeviceSn();
                        return deviceSn != null && deviceSn.toLowerCase().contains(keyword);
                    })
                    .collect(Collectors.toList());
        }

        if (alarmStatus != null) {
            switch (alarmStatus) {
                case "all" -> {
                }
                // The repository is queried once per remaining row to fetch its alarm points, so
                // this filter costs one lookup per row. A row counts as alarmed when it has at
                // least one alarm point.
                case "alarm" -> filteredData = filteredData.stream()
                        .filter(item -> {
                            java.util.List<AlarmPointDTO> alarmInfos = DeviceDataRepository.getAlarmForHistoryId(item.getId());
                            return alarmInfos != null && !alarmInfos.isEmpty();
                        })
                        .collect(Collectors.toList());
                case "noAlarm" -> filteredData = filteredData.stream()
                        .filter(item -> {
                            java.util.List<AlarmPointDTO> alarmInfos = DeviceDataRepository.getAlarmForHistoryId(item.getId());
                            return alarmInfos == null || alarmInfos.isEmpty();
                        })
                        .collect(Collectors.toList());
                default -> {
                }
            }
        }

        // Thresholds count back whole days from today, and "oneMonth" is a flat 30 days rather
        // than a calendar month.
        if (period != null) {
            LocalDate now = LocalDate.now();
            LocalDate threshold = switch (period) {
                case "all" -> null;
                case "threeDay" -> now.minusDays(3);
                case "sevenDay" -> now.minusDays(7);
                case "oneMonth" -> now.minusDays(30);
                default -> null;
            };
            if (threshold != null) {
                filteredData = filteredData.stream()
                        .filter(item -> {
                            // The bound is inclusive on the date alone. With "threeDay", rows
                            // dated today back to today minus 3 are kept, which is four calendar
                            // days. A row without a read time would throw here.
                            LocalDate readDate = item.getReadTime().toLocalDate();
                            return readDate.isAfter(threshold) || readDate.isEqual(threshold);
                        })
                        .collect(Collectors.toList());
            }
        }

        // The range applies only when both pickers hold a date; a single date is ignored. It can
        // combine with the period filter if both happen to be set.
        if (startDate != null && endDate != null) {
            if (startDate.isAfter(endDate)) {
                LoggingUtils.warn("开始日期不能晚于结束日期！");
                return;
            }
            // The range runs from midnight of the start date to 23:59:59 of the end date, both
            // ends inclusive.
            LocalDateTime startDateTime = startDate.atStartOfDay();
            LocalDateTime endDateTime = endDate.atTime(23, 59, 59);
            filteredData = filteredData.stream()
                    .filter(item -> {
                        LocalDateTime readTime = item.getReadTime();
                        return (readTime.isEqual(startDateTime) || readTime.isAfter(startDateTime)) &&
                                (readTime.isEqual(endDateTime) || readTime.isBefore(endDateTime));
                    })
                    .collect(Collectors.toList());
        }

        // The filtered list becomes the paging source, and the header box is unchecked for the new
        // first page.
        allData = filteredData;
        paginationHelper.setData(allData);
        checkAll.setSelected(false);
    }

    /**
     * Public; presets the date pickers to the span of all stored readings. The list is sorted by
     * read time, so its first and last entries give the earliest and latest dates. The pickers are
     * filled only if the repository also returns device info for the current history id; otherwise
     * both are cleared.
     */
    public void updateDatePicker() {
        int historyInfoId = DeviceDataRepository.getCurrentHistoryId();

        java.util.List<HistoryInfoDTO> allHistoryInfo = DeviceDataRepository.getAllHistoryInfo();
        allHistoryInfo.sort(Comparator.comparing(HistoryInfoDTO::getReadTime));

        DeviceInfoDTO oldDeviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyInfoId);

        if (allHistoryInfo != null && !allHistoryInfo.isEmpty() && oldDeviceInfo != null) {
            HistoryInfoDTO firstData = allHistoryInfo.get(0);
            HistoryInfoDTO lastData = allHistoryInfo.get(allHistoryInfo.size() - 1);

            LocalDateTime firstReadTime = firstData.getReadTime();
            LocalDateTime lastReadTime = lastData.getReadTime();

            String dateOnlyFormat = DateFormatManager.getInstance().getDateOnlyFormat();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateOnlyFormat);

            LocalDate startDate = firstReadTime.toLocalDate();
            LocalDate endDate = lastReadTime.toLocalDate();

            // 保存初始日期
            this.initialStartDate = startDate;
            this.initialEndDate = endDate;

            dateStartQuery.setValue(startDate);
            dateEndQuery.setValue(endDate);

            // The format is applied after the values are set, and the converter redraws the shown
            // text in the date-only pattern.
            setDatePickerFormat(dateStartQuery, formatter, dateOnlyFormat);
            setDatePickerFormat(dateEndQuery, formatter, dateOnlyFormat);
        } else {
            dateStartQuery.setValue(null);
            dateEndQuery.setValue(null);
        }
    }


    /**
     * The converter works in both directions with the same formatter. Typed text that does not
     * match the pattern makes LocalDate.parse throw a DateTimeParseException, and empty text gives
     * null.
     */
    private void setDatePickerFormat(DatePicker datePicker, DateTimeFormatter formatter, String prompt) {
        datePicker.setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate date) {
                return date != null ? date.format(formatter) : "";
            }

            @Override
            public LocalDate fromString(String string) {
                return string != null && !string.isEmpty()
                        ? LocalDate.parse(string, formatter)
                        : null;
            }
        });
        datePicker.setPromptText(prompt);
    }

    /**
     * Replaces the default buttons with one localized confirm button. showAndWait blocks the
     * caller until the dialog closes.
     */
    private void showAlert(String title, String content) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        Alert alert = new Alert(Alert.AlertType.WARNING);
        ButtonType buttonType = new ButtonType(bundle.getString("config.alert.button.confirm"), ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(buttonType);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    private void setupListeners() {
        // Picking a recent period clears both pickers, so that a period and an explicit range do
        // not both narrow the query.
        recentQuery.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue != null && newValue != "all") {
                dateStartQuery.setValue(null);
                dateEndQuery.setValue(null);
            }
        });
        // Fires only when both pickers hold a date, and it then resets the period to "all". The
        // nulls written by the period listener fail this check, which stops the two listeners from
        // triggering each other.
        ChangeListener<LocalDate> dateListener = (obs, oldValue, newValue) -> {
            if (dateStartQuery.getValue() != null && dateEndQuery.getValue() != null) {
                recentQuery.setValue("all");
            }
        };
        dateStartQuery.valueProperty().addListener(dateListener);
        dateEndQuery.valueProperty().addListener(dateListener);
    }

    /**
     * Callback from the pagination helper with one page's slice; replacing the items keeps the
     * table showing only that page.
     */
    private void updateTableView(java.util.List<HistoryInfoDTO> pageData) {
        tableView.getItems().clear();
        tableView.getItems().addAll(pageData);
    }

    // 删除选中的数据
    private void deleteSelectedData() {
        // Only rows on the current page are considered, since tableView holds just that page. With
        // nothing selected the dialog still opens and reports a count of 0.
        List<HistoryInfoDTO> selected = tableView.getItems().stream()
                .filter(HistoryInfoDTO::isSelected)
                .collect(Collectors.toList());
        confirmAndDelete(selected);
    }

    // 删除指定的 HistoryInfoDTO
    private void deleteSelectedData(HistoryInfoDTO data) {
        // Wraps the single row from the operation column so it goes through the same confirmation
        // as bulk deletion.
        List<HistoryInfoDTO> toDelete = new ArrayList<>();
        toDelete.add(data);
        confirmAndDelete(toDelete);
    }

    // 封装确认和删除逻辑
    private void confirmAndDelete(List<HistoryInfoDTO> toDelete) {
        // 获取语言资源包
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // The header is built as the "history.delete.content" text, a space, the count, then the
        // "history.delete.content2" text, for example "… 3…".
        String confirm = bundle.getString("history.delete.title");
        String comfirmButton = bundle.getString("history.delete.button.confirm");
        String cancelButton = bundle.getString("history.delete.button.cancel");
        String header = bundle.getString("history.delete.content") + " " + toDelete.size() + bundle.getString("history.delete.content2");

        ButtonType confirmButtonType = new ButtonType(comfirmButton, ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType(cancelButton, ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "", confirmButtonType, cancelButtonType);
        alert.setTitle(confirm);
        alert.setHeaderText(header);
        alert.setContentText(null);
        DialogPane dialogPane = alert.getDialogPane();
        dialogPane.setContent(null);
        // Separator nodes found in the dialog pane are hidden, leaving only the header text and
        // the buttons.
        dialogPane.lookupAll(".separator").forEach(sep -> sep.setVisible(false));

        Optional<ButtonType> result = alert.showAndWait();
        // Deletion needs the confirm button's OK_DONE data. Cancel, or an empty result, deletes
        // nothing.
        if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
            // Rows are deleted one repository call at a time. The following loadData reloads every
            // history, so any active query filter is dropped.
            toDelete.forEach(selectedItem -> {
                DeviceDataRepository.deleteHistoryInfo(selectedItem);
            });
            loadData();
            checkAll.setSelected(false);
        }
    }

    /**
     * Clears the id text, sets both choice boxes to "all" and puts back the dates saved by
     * updateDatePicker, which are null if none were saved. loadData then shows every row, so the
     * restored dates are not applied to the table until the next query.
     */
    @FXML
    private void resetButtonClick() {
        idQuery.clear();
        recentQuery.getSelectionModel().select("all");
        // 恢复初始日期
        dateStartQuery.setValue(initialStartDate);
        dateEndQuery.setValue(initialEndDate);
        alarmStatusQuery.getSelectionModel().select("all");
        loadData();
    }

    /**
     * Records the id in HistoryUtils.thirdHistoryId, which is shared static state, and shows the
     * loading overlay before starting the worker thread.
     */
    private void viewSelectedData(HistoryInfoDTO rowData) {
        if (rowData == null) {
            return;
        }

        // 显示加载动画
        loadingOverlay.setVisible(true);

        int Id = rowData.getId();
        HistoryUtils.thirdHistoryId = Id;

        // 将耗时的查询放到后台线程
        new Thread(() -> {
            // The repository calls run on a plain worker thread to keep the UI responsive, and
            // every change to nodes or controllers is passed to Platform.runLater, since JavaFX
            // nodes must only be touched on the FX thread.
            try {
                // 获取所有数据点信息（后台线程执行）
                List<DataPointDTO> dataPointInfos = DeviceDataRepository.getFullDataPointInfo(Id);
                // The record's protocol type chooses the branch below. A type matching none of the
                // three labels changes nothing except hiding the overlay.
                HistoryInfoDTO hisDTO = DeviceDataRepository.getHistoryInfo(Id);
                String PROTOCOL_TYPE = String.valueOf(hisDTO.getProtocolType());

                Platform.runLater(() -> {
                    try {
                        // Each branch sets the page mode, passes the id (and the data points, for
                        // the graph) to the three controllers, and then calls their update methods
                        // in that order. The USB_V1, USB_V2 and PRE_V1 branches differ only in
                        // which controller set they use.
                        switch (PROTOCOL_TYPE) {
                            case "USB_V1" -> {
                                ConfigContext.setCurrentPageMode(PageMode.OLD_HISTORY_GRAPH);
                                OldHistoryGraphController controller = FxmlContext.getOldHistoryGraphController();
                                HistorySideContentController sideContentController = FxmlContext.getHistorySideContentController();
                                OldHistoryMainContentController mainContentController = FxmlContext.getOldHistoryMainContentController();
                                controller.setHistoryId(Id, dataPointInfos);
                                sideContentController.setHistoryId(Id);
                                mainContentController.setHistoryId(Id);
                                OldHistoryMainContentController.updateDeviceInfo();
                                OldHistoryGraphController.updateHistoryData();
                                sideContentController.updateSideContent();
                            }
                            case "USB_V2" -> {
                                ConfigContext.setCurrentPageMode(PageMode.HISTORY_GRAPH);
                                HistoryGraphController controller = FxmlContext.getHistoryGraphController();
                                HistorySideContentController sideContentController = FxmlContext.getHistorySideContentController();
                                HistoryMainContentController mainContentController = FxmlContext.getHistoryMainContentController();
                                controller.setHistoryId(Id, dataPointInfos);
                                sideContentController.setHistoryId(Id);
                                mainContentController.setHistoryId(Id);
                                HistoryMainContentController.updateDeviceInfo();
                                HistoryGraphController.updateHistoryData();
                                sideContentController.updateSideContent();
                            }
                            case "PRE_V1" -> {
                                ConfigContext.setCurrentPageMode(PageMode.PRESSURE_HISTORY_GRAPH);
                                PressureHistoryGraphController controller = FxmlContext.getPressureHistoryGraphController();
                                PressureHistorySideContentController sideContentController = FxmlContext.getPressureHistorySideContentController();
                                PressureHistoryMainContentController mainContentController = FxmlContext.getPressureHistoryMainContentController();
                                controller.setHistoryId(Id, dataPointInfos);
                                sideContentController.setHistoryId(Id);
                                mainContentController.setHistoryId(Id);
                                PressureHistoryMainContentController.updateDeviceInfo();
                                PressureHistoryGraphController.updateHistoryData();
                                sideContentController.updateSideContent();
                            }
                        }
                    } catch (IOException e) {
                        // This exception is thrown on the FX thread after the worker's try block
                        // has ended, so the outer catch never sees it. The finally block still
                        // hides the overlay.
                        throw new RuntimeException(e);
                    } finally {
                        // 隐藏加载动画
                        loadingOverlay.setVisible(false);
                    }
                });
            } catch (Exception e) {
                // 发生异常时也隐藏动画并处理错误
                LoggingUtils.error("加载历史详情失败", e);
                // Repository failures, and a null history record reaching getProtocolType, end up
                // here. The overlay is hidden and a fixed, untranslated error alert is shown on
                // the FX thread.
                Platform.runLater(() -> {
                    loadingOverlay.setVisible(false);
                    showAlert("错误", "无法加载历史数据：" + e.getMessage());
                });
            }
        }).start();
    }

    /**
     * The overlay shown and hidden by viewSelectedData while a record loads.
     */
    @FXML
    private VBox loadingOverlay;

    /**
     * Exports only the checked rows of the current page, since tableView holds just that page. The
     * list passed on may be empty when nothing is checked.
     */
    public void onExportExcelClicked(MouseEvent mouseEvent) {
        // 1. 获取当前页中被勾选的条目
        List<HistoryInfoDTO> selectedItems = tableView.getItems().stream()
                .filter(HistoryInfoDTO::isSelected)
                .collect(Collectors.toList());

        // 2. 调用导出方法，将所有选中项传入
        ExportHistoryDataUtils.exportHistoryToExcel(selectedItems);
    }
}
