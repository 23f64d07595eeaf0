/*
 * Backs a dialog for creating a data comparison. History records from DeviceDataRepository are
 * held in allData and shown page by page through TablePaginationHelper. The user can tick up to 30
 * records, filter them by device SN, and enter a name and a time range. onConfirm checks the input
 * and then saves a comparison header plus detail rows. Selection lives as a flag on each DTO in
 * allData, so ticks survive paging and searching because pages and search results hold the same
 * objects. Language and date-format listeners relabel the dialog and rebuild the start-time
 * column.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.dto.DataCompareDTO;
import com.example.usbconfig.dto.HistoryInfoDTO;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.TablePaginationHelper;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.skin.DatePickerSkin;
import javafx.scene.layout.VBox;

/**
 * Registers itself with LanguageUtils during initialize, so onLanguageChange runs whenever the
 * application language changes.
 */
public class ComparisonSetupController implements Initializable, LanguageUtils.LanguageListener {

    // ========== FXML组件 ==========
    @FXML private VBox tableContainer;
    @FXML private TableView<HistoryInfoDTO> tableView;
    @FXML private Label placeholderLabelHistoryRecord;
    @FXML private TableColumn<HistoryInfoDTO, String> deviceSnColumn;
    @FXML private TableColumn<HistoryInfoDTO, String> deviceModelColumn;
    @FXML private TableColumn<HistoryInfoDTO, String> dataNameColumn;
    @FXML private TableColumn<HistoryInfoDTO, String> readCountColumn;
    @FXML private TableColumn<HistoryInfoDTO, String> recordCountColumn;
    @FXML private TableColumn<HistoryInfoDTO, String> startTimeColumn;
    @FXML private TableColumn<HistoryInfoDTO, CheckBox> selectColumn;
    /**
     * Header checkbox; its handler and updateCheckAllState act only on the rows of the page
     * currently in tableView.
     */
    @FXML CheckBox checkAll;
    
    // ========== 按钮 ==========
    @FXML private Button closeBtn;
    @FXML private Button yesBtn;
    @FXML private Button noBtn;
    @FXML private Button resetBtn;
    @FXML private Button searchBtn;
    
    // ========== 文本框 ==========
    @FXML private TextField compareNameField;
    @FXML private TextField deviceIdField;
    
    // ========== 标签 ==========
    @FXML private Label selectedCount;
    @FXML private Label selectedTitle;
    @FXML private Label addCompareTitle;
    @FXML private Label compareNameTitle;
    @FXML private Label timeRangeTitle;
    @FXML private Label devieListTtitle;
    
    // ========== 日期时间选择器 ==========
    @FXML private DateTimePicker startDate;
    @FXML private DateTimePicker endDate;

    // ========== 回调与数据 ==========
    private List<HistoryInfoDTO> allData = new ArrayList<>();
    /**
     * Built in initPagination. setPaginationHelper swaps in another helper and appends that
     * helper's container to tableContainer.
     */
    private TablePaginationHelper<HistoryInfoDTO> paginationHelper;
    /**
     * Queued with Platform.runLater after a comparison and its details have been saved.
     */
    private Runnable refreshCallback;
    /**
     * Run by handleClose, either after a successful confirm or when the dialog is closed.
     */
    private Runnable onClose;

    // ========== 初始化回调方法 ==========
    public void setRefreshCallback(Runnable refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    public void setPaginationHelper(TablePaginationHelper<HistoryInfoDTO> paginationHelper) {
        this.paginationHelper = paginationHelper;
        // 将分页控件添加到容器中
        tableContainer.getChildren().add(paginationHelper.getContainer());
    }

    public void setOnClose(Runnable onClose) {
        this.onClose = onClose;
    }


// ================= 语言监听 =================
    @Override
    public void onLanguageChange() {
        // Texts are refreshed first; the pickers are then rebuilt so their calendars pick up the
        // new locale.
        updateLabels();
        // 刷新 DatePicker 显示
        Locale locale = LanguageUtils.getCurrentLocale();
        applyDatePickerLocaleOnly(locale);
    }
    // ========== 日期格式刷新 ==========
    private void applyDatePickerLocaleOnly(Locale locale) {
        // 全局设置默认语言环境
        Locale.setDefault(locale);

        // 强制所有 DateTimePicker 重建 Skin
        refreshDatePickerSkin(startDate);
        refreshDatePickerSkin(endDate);
    }

    /**
     * A DateTimePicker is passed here, so it is a DatePicker; replacing the skin rebuilds the
     * popup calendar with the current default locale.
     */
    private void refreshDatePickerSkin(DatePicker picker) {
        picker.setSkin(null);                     // 触发重新渲染
        picker.setSkin(new DatePickerSkin(picker)); // 创建新皮肤，加载最新 Locale
    }

    private void updateLabels() {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // 更新所有标签文本
        if (addCompareTitle != null) addCompareTitle.setText(bundle.getString("compare.addTitle"));
        if (compareNameTitle != null) compareNameTitle.setText(bundle.getString("compare.nameTitle"));
        if (timeRangeTitle != null) timeRangeTitle.setText(bundle.getString("compare.timeRange"));
        if (devieListTtitle != null) devieListTtitle.setText(bundle.getString("compare.recordList"));
        // The fixed ": " suffix sits before the number shown in selectedCount.
        if (selectedTitle != null) selectedTitle.setText(bundle.getString("compare.column.selected")+": ");

        if (searchBtn != null) searchBtn.setText(bundle.getString("compare.query"));
        if (resetBtn != null) resetBtn.setText(bundle.getString("compare.reset"));
        if (yesBtn != null) yesBtn.setText(bundle.getString("compare.button.confirm"));
        if (noBtn != null) noBtn.setText(bundle.getString("compare.button.cancel"));

        deviceSnColumn.setText(bundle.getString("compare.column.sn"));
        deviceModelColumn.setText(bundle.getString("compare.column.model"));
        dataNameColumn.setText(bundle.getString("compare.column.name"));
        readCountColumn.setText(bundle.getString("compare.column.readCount"));
        recordCountColumn.setText(bundle.getString("compare.column.dataCount"));
        startTimeColumn.setText(bundle.getString("history.startTime"));
        deviceIdField.setPromptText(bundle.getString("compare.placeholder.deviceSn"));

        updatePlaceholderHistoryRecord();
    }
    /**
     * The placeholder is what the table shows when the current page or search has no rows.
     */
    private void updatePlaceholderHistoryRecord(){
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        placeholderLabelHistoryRecord.setText(bundle.getString("chart.label.notData"));
        tableView.setPlaceholder(placeholderLabelHistoryRecord);
    }

    /**
     * Columns are configured before initPagination renders the first page, so the first rows
     * already use the cell factories.
     */
    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        // 1. 设置表格列和分页数据
        setTableColumns();
        initPagination();
        initCheckAllEvent();
        initSearchEvent();
        updateSelectedCount();
        // 再注册监听
        LanguageUtils.addLanguageListener(this);
        // 通知立即更新 UI
        updateLabels();
        // The format listener only queues the column rebuild with Platform.runLater, so the
        // rebuild always runs on the JavaFX thread.
        DateFormatManager.getInstance().addListener(() ->
                Platform.runLater(this::refreshStartTimeColumn)
        );
    }
    // ================== 表格列设置 ==================
    private void setTableColumns() {
        // checkbox 列
        selectColumn.setCellFactory(col -> new TableCell<>() {
            private final CheckBox checkBox = new CheckBox();
            @Override
            protected void updateItem(CheckBox item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    HistoryInfoDTO data = getTableRow().getItem();
                    // The handler is replaced on every update so a reused checkbox always writes
                    // to the DTO of the row it now shows.
                    checkBox.setOnAction(null);
                    checkBox.setSelected(data.isSelected());
                    checkBox.setOnAction(e -> {
                        // The limit counts ticks in all of allData. For example, with 30 already
                        // ticked on other pages, ticking a 31st row clears it again and shows the
                        // warning.
                        if (checkBox.isSelected() && allData.stream().filter(HistoryInfoDTO::isSelected).count() >= 30) {
                            checkBox.setSelected(false);
                            data.setSelected(false);
                            Alert alert = new Alert(Alert.AlertType.WARNING);
                            alert.setTitle(LanguageUtils.getResourceBundle().getString("alert.title.tip"));
                            alert.setHeaderText(null);
                            alert.setContentText(LanguageUtils.getResourceBundle().getString("compare.alert.maxRecords"));
                            alert.showAndWait();
                            updateSelectedCount();
                            return;
                        }
                        data.setSelected(checkBox.isSelected());
                        // After a single tick the header box is recomputed against the current
                        // page.
                        updateCheckAllState();
                        updateSelectedCount();
                    });
                    setGraphic(checkBox);
                    setAlignment(Pos.CENTER);
                }
            }
        });
        // PropertyValueFactory reads values by getter name, so deviceSn maps to getDeviceSn. The
        // model column reads the deviceType property.
        deviceSnColumn.setCellValueFactory(new PropertyValueFactory<>("deviceSn"));
        deviceModelColumn.setCellValueFactory(new PropertyValueFactory<>("deviceType"));
        dataNameColumn.setCellValueFactory(new PropertyValueFactory<>("dataName"));
        readCountColumn.setCellValueFactory(new PropertyValueFactory<>("readNum"));
        recordCountColumn.setCellValueFactory(new PropertyValueFactory<>("dataNum"));
        // ✅ 开始时间列：使用全局时间格式化
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                DateFormatManager.getInstance().getFormatString()
        );
        startTimeColumn.setCellValueFactory(param -> {
            // The read time is converted by convertToDisplayTime before formatting; a null time,
            // or a null result from the conversion, shows as an empty cell.
            LocalDateTime utc = param.getValue().getReadTime();
            if (utc == null) {
                return new SimpleStringProperty("");
            }
            LocalDateTime local = DateFormatManager.getInstance().convertToDisplayTime(utc);
            return new SimpleStringProperty(
                    local == null ? "" : local.format(formatter)
            );
        });
        tableView.setEditable(true);
        // The constrained policy makes the columns share the table width instead of adding a
        // filler column.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }
    /** 更新全选复选框状态（根据当前页的所有复选框状态） */
    private void updateCheckAllState() {
        if (checkAll == null) return;
        List<HistoryInfoDTO> tableItems = tableView.getItems();
        // This guard is needed because allMatch on an empty list returns true, which would tick
        // the header box for an empty page.
        if (tableItems == null || tableItems.isEmpty()) {
            checkAll.setSelected(false);
            return;
        }
        boolean allSelected = tableItems.stream().allMatch(HistoryInfoDTO::isSelected);
        checkAll.setSelected(allSelected);
    }
    // ================== 全选事件 ==================
    private void initCheckAllEvent() {
        // Select-all and clear-all only touch the rows of the current page.
        checkAll.setOnAction(e -> {
            boolean selected = checkAll.isSelected();
            List<HistoryInfoDTO> tableItems = tableView.getItems();
            if (tableItems == null) return;

            if (selected) {
                long currentSelected = allData.stream().filter(HistoryInfoDTO::isSelected).count();
                // With 30 already ticked, nothing more is ticked and the existing selections stay.
                if (currentSelected >= 30) {
                    // With 30 already selected nothing more is ticked: the selections stay, the
                    // user is warned as for a single tick, and the header box is recomputed below.
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle(LanguageUtils.getResourceBundle().getString("alert.title.tip"));
                    alert.setHeaderText(null);
                    alert.setContentText(LanguageUtils.getResourceBundle().getString("compare.alert.maxRecords"));
                    alert.showAndWait();
                } else if (currentSelected + tableItems.stream()
                        .filter(d -> !d.isSelected()).count() > 30) {

                    // Partial fill: with 25 ticked and 10 unticked rows on the page, 25 + 10 = 35
                    // > 30, so only the first 5 unticked rows in page order are ticked. An info
                    // message then explains the cap.
                    for (HistoryInfoDTO data : tableItems) {
                        if (!data.isSelected() && currentSelected < 30) {
                            data.setSelected(true);
                            currentSelected++;
                        }
                    }
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle(LanguageUtils.getResourceBundle().getString("alert.title.tip"));
                    alert.setHeaderText(null);
                    alert.setContentText(LanguageUtils.getResourceBundle().getString("compare.tip.maxRecord"));
                    alert.showAndWait();
                } else {
                    // With 20 ticked and 10 unticked on the page, 20 + 10 = 30 is not over the
                    // limit, so the whole page is ticked.
                    tableItems.forEach(d -> d.setSelected(true));
                }
            } else {
                // Unticking clears only this page; ticks on other pages remain in allData.
                tableItems.forEach(d -> d.setSelected(false));
            }
            // After a partial fill, not every row is ticked, so this recomputation leaves the
            // header box unchecked.
            updateCheckAllState();
            // The refresh redraws the rows so each checkbox reads its DTO flag again after the
            // bulk change.
            tableView.refresh();
            updateSelectedCount();
        });
    }
    // ================== 分页初始化 ==================
    private void initPagination() {
        // 1️⃣ 加载数据
        allData = DeviceDataRepository.getAllHistoryInfo();
        // A null result from the repository is treated as an empty list, so later streams over
        // allData never meet null.
        if (allData == null) {
            allData = new ArrayList<>();
        }

        // 2️⃣ 创建分页控件
        paginationHelper = new TablePaginationHelper<>(pageData -> {
            // The helper hands over one page's list, which is copied into a new observable list
            // for the table.
            tableView.setItems(FXCollections.observableArrayList(pageData));
            tableView.refresh();
        });

        // 3️⃣ 设置数据
        paginationHelper.setData(allData);

        // 4️⃣ 分页控件加入布局（只加一次）
        if (!tableContainer.getChildren().contains(paginationHelper.getContainer())) {
            tableContainer.getChildren().add(paginationHelper.getContainer());
        }
    }

    // ================== 选中逻辑 ==================
    private long getSelectedCount() {
        return allData.stream().filter(HistoryInfoDTO::isSelected).count();
    }
    /**
     * Returns an unmodifiable list, because it uses Stream.toList, of the ticked DTOs in allData
     * order, whatever page or search filter is showing.
     */
    public List<HistoryInfoDTO> getSelectedItems() {
        return allData.stream().filter(HistoryInfoDTO::isSelected).toList();
    }

    /**
     * Reloads allData from the repository and shows it again; the else branch covers calls made
     * when no pagination helper exists.
     */
    public void loadData() {
        // 从数据库重新加载数据
        allData = DeviceDataRepository.getAllHistoryInfo();
        if (allData == null) allData = new ArrayList<>();

        // 更新分页或表格
        if (paginationHelper != null) {
            paginationHelper.setData(allData);
        } else {
            tableView.setItems(FXCollections.observableArrayList(allData));
        }
    }
    // ================== 对话框事件 ==================
    public void handleClose() {
        if (onClose != null) onClose.run();
    }
    // 重置按钮
    @FXML
    public void onReset(ActionEvent event) {
        // Reset clears the name, the SN filter, both pickers and every tick in allData, then shows
        // the unfiltered data again.
        compareNameField.clear();
        deviceIdField.clear();
        if (startDate != null) startDate.setDateTimeValue(null);
        if (endDate != null) endDate.setDateTimeValue(null);

        // 清空所有选择框
        if (allData != null) {
            allData.forEach(d -> d.setSelected(false));
        }
        if (checkAll != null) {
            checkAll.setSelected(false);
        }
        updateSelectedCount();

        // 刷新表格
        if (paginationHelper != null) {
            paginationHelper.setData(allData);
        } else {
            tableView.setItems(FXCollections.observableArrayList(allData));
        }

        tableView.refresh();
    }
    // 确定按钮
    public void onConfirm(ActionEvent event) {
        // 1. 校验对比名称
        String compareName = compareNameField.getText();
        if (compareName == null || compareName.trim().isEmpty()) {
            showAlert(LanguageUtils.getResourceBundle().getString("compare.placeholder.name"));
            return;
        }

        // 2. 校验时间
        if (startDate.getDateTimeValue() == null || endDate.getDateTimeValue() == null) {
            showAlert(LanguageUtils.getResourceBundle().getString("compare.tip.selectTime"));
            return;
        }

        LocalDateTime start = startDate.getDateTimeValue();
        LocalDateTime end = endDate.getDateTimeValue();

        // 3. 开始时间不能晚于结束时间
        if (start.isAfter(end)) {
            showAlert(LanguageUtils.getResourceBundle().getString("compare.alert.timeInvalid"));
            return;
        }

        // 4. 校验记录选择
        List<HistoryInfoDTO> list = getSelectedItems();
        if (list.isEmpty()) {
            showAlert(LanguageUtils.getResourceBundle().getString("compare.alert.noSelection"));
            return;
        }
        // The count is checked again here, on top of the limit enforced while ticking.
        if (list.size() > 30) {
            showAlert(LanguageUtils.getResourceBundle().getString("compare.alert.overLimit"));
            return;
        }

        // 5. 查询选中记录在数据库中的整体时间范围
        List<Integer> ids = list.stream().map(HistoryInfoDTO::getId).toList();
        // The repository is given the ids of the ticked records and returns one DTO carrying their
        // overall start and end times.
        DataCompareDTO timeRange = DeviceDataRepository.getGlobalTimeRange(ids);

        if (timeRange == null || timeRange.getStartTime() == null || timeRange.getEndTime() == null) {
            showAlert(LanguageUtils.getResourceBundle().getString("compare.alert.noValidData"));
            return;
        }

        // 6. 判断时间交集
        LocalDateTime dbStart = timeRange.getStartTime();
        LocalDateTime dbEnd = timeRange.getEndTime();
        // Both ranges are treated as closed intervals. For example, a chosen 10:00–12:00 against
        // data spanning 11:30–15:00 overlaps, because 10:00 is not after 15:00 and 12:00 is not
        // before 11:30. Ranges that only touch at an endpoint also count.
        boolean hasIntersection = !start.isAfter(dbEnd) && !end.isBefore(dbStart);

        if (!hasIntersection) {
            showAlert(LanguageUtils.getResourceBundle().getString("compare.alert.noDataInRange"));
            return;
        }

        // 7. 组装 DTO 并插入主表
        timeRange.setStartTime(start);
        timeRange.setEndTime(end);
        timeRange.setDataCompareName(compareName);
        timeRange.setDataCompareCount(list.size());
        // The nanoseconds are dropped so the creation time is stored to whole seconds.
        timeRange.setCreateTime(LocalDateTime.now().withNano(0));  // ✅ 插入数据时间

        int compareId = DeviceDataRepository.saveDataCompare(timeRange);
        // A non-positive id from saveDataCompare skips the detail save, the close and the refresh,
        // and no message is shown.
        if (compareId > 0) {
            DeviceDataRepository.saveDataCompareDetails(compareId, list);
            // The dialog closes first; the refresh callback is queued and runs later on the JavaFX
            // thread.
            handleClose();
            if (refreshCallback != null) {
                javafx.application.Platform.runLater(refreshCallback);
            }
        }
    }
    /**
     * Shows the number of ticked records in allData, not on the current page.
     */
    public void updateSelectedCount() {
        long count = getSelectedCount();
        if (selectedCount != null) {
            selectedCount.setText(String.valueOf(count));
        }
    }
    private void initSearchEvent() {
        if (searchBtn != null) {
            // The search button is wired in code rather than by an FXML handler attribute.
            searchBtn.setOnAction(e -> handleSearch());
        }
    }
    private void handleSearch() {
        String keyword = deviceIdField.getText();
        // A blank or whitespace-only keyword shows all records again.
        if (keyword == null || keyword.trim().isEmpty()) {
            if (paginationHelper != null) {
                paginationHelper.setData(allData);
            } else {
                tableView.setItems(FXCollections.observableArrayList(allData));
            }
            return;
        }
        // The match is a case-insensitive substring of the SN. For example, "ab" matches "XAB12",
        // and records with a null SN never match. The filtered list holds the same DTOs, so ticks
        // are kept.
        String normalizedKeyword = keyword.trim().toLowerCase();
        List<HistoryInfoDTO> filtered = allData.stream().filter(item -> {
            String sn = item.getDeviceSn();
            return sn != null && sn.toLowerCase().contains(normalizedKeyword);
        }).toList();

        if (paginationHelper != null) {
            paginationHelper.setData(filtered);
        } else {
            tableView.setItems(FXCollections.observableArrayList(filtered));
        }
    }
    private void showAlert(String message) {
        // showAndWait blocks until the user closes the warning.
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(LanguageUtils.getResourceBundle().getString("alert.title.tip"));
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    /**
     * Repeats the start-time cell factory from setTableColumns with a formatter built from the
     * current format string, so the two copies must be kept in step.
     */
    private void refreshStartTimeColumn() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                DateFormatManager.getInstance().getFormatString()
        );
        startTimeColumn.setCellValueFactory(param -> {
            LocalDateTime utc = param.getValue().getReadTime();
            if (utc == null) {
                return new SimpleStringProperty("");
            }
            LocalDateTime local =
                    DateFormatManager.getInstance().convertToDisplayTime(utc);
            return new SimpleStringProperty(
                    local == null ? "" : local.format(formatter)
            );
        });
        tableView.refresh();
    }

}
