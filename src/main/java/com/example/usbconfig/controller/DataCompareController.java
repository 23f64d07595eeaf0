/*
 * Backs the compare-record list page: it loads every compare record from DeviceDataRepository into
 * allData and hands it to a TablePaginationHelper, whose callback puts one page into the table.
 * Searching filters allData in memory and gives only the result to the helper, so allData stays
 * the full set. The view link loads each linked history and its data points on a worker thread,
 * then swaps the main layout's center to the batch history view. Deleting asks for confirmation,
 * deletes on a worker thread and reloads. Language and date-format listeners re-render texts, the
 * date pickers and the time columns.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.DataCompareDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.HistoryInfoDTO;
import com.example.usbconfig.enums.PageMode;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.TablePaginationHelper;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * 数据对比历史记录页面控制器，
 * 支持分页表格展示、根据条件筛选数据、以及跳转到数据对比页面。
 */
public class DataCompareController implements Initializable, LanguageUtils.LanguageListener {

    // ================= FXML 组件注入 =================
    @FXML private VBox tableContainer;           // 表格容器
    @FXML private TableView<DataCompareDTO> tableView;  // 表格视图
    @FXML private Label placeholderLabelHistoryRecord;  // 占位提示信息
    @FXML private TableColumn<DataCompareDTO, String> dataCompareColumn;    // 对比名称列
    @FXML private TableColumn<DataCompareDTO, String> deviceCountColumn;    // 设备数量列
    @FXML private TableColumn<DataCompareDTO, String> startDateColumn;      // 开始时间列
    @FXML private TableColumn<DataCompareDTO, String> endDateColumn;        // 结束时间列
    @FXML private TableColumn<DataCompareDTO, String> creatDateColumn;      // 创建时间列
    /**
     * The column's item type is Void, so its cells hold no value and read their record from the
     * table row instead.
     */
    @FXML private TableColumn<DataCompareDTO, Void> operateColumn;          // 操作列（查看、删除）
    /**
     * Shown while handleView gathers data on its worker thread, and hidden on every exit path of
     * that work.
     */
    @FXML private VBox loadingOverlay;                     //加载遮罩层

    @FXML private Label dataCompareTitle;             // “对比管理”标题
    @FXML private TextField nameField;                // 对比名称输入框
    @FXML private DateTimePicker startDatePicker; // 开始时间选择器
    @FXML private DateTimePicker endDatePicker;   // 结束时间选择器
    @FXML private Button searchBtn;                   // 查询按钮
    @FXML private Button resetBtn;                    // 重置按钮
    @FXML private Button addBtn;                      // 新建对比按钮

    /**
     * Replaced, not mutated, by loadData, and holds the unfiltered set that each search starts
     * from.
     */
    private List<DataCompareDTO> allData = new ArrayList<>();   // 全量原始数据（搜索筛选基准）

    /**
     * Created in initPagination, so it is null until initialize has run that step; loadData and
     * onSearchAction check for that.
     */
    private TablePaginationHelper<DataCompareDTO> paginationHelper; // 分页功能辅助类

    /**
     * JavaFX 初始化入口，在 FXML 加载后自动调用
     * 负责设置表格列、分页器、注册事件监听等
     *
     * @param url 资源位置，可为null
     * @param resourceBundle 国际化资源包
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // 1. 初始化表格列
        setupTableColumns();

        // 2. 初始化分页辅助类
        initPagination();

        // 3. 按钮事件绑定
        searchBtn.setOnAction(this::onSearchAction);
        resetBtn.setOnAction(this::onResetAction);

        // 4. 语言切换监听，以便动态更新界面文本
        LanguageUtils.addLanguageListener(this);
        // Sets all texts once for the language active at load time, since the listener registered
        // above only fires on later changes.
        updateLabels();
        // Also rebuilds the picker skins so the calendar popups start in the current locale.
        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());

        // 5. 时间格式监听，日期格式变更时刷新表格时间列显示
        DateFormatManager.getInstance().addListener(() -> {
            // Column factories and the table are changed only on the JavaFX thread, so the
            // format-change callback is deferred with runLater.
            Platform.runLater(() -> refreshTimeColumns());
        });
    }

    /**
     * 设置表格列的显示内容，将数据模型中的属性绑定到对应列上
     * 包括日期格式化和操作按钮的自定义渲染。
     */
    private void setupTableColumns() {
        // 简单绑定属性名称到列
        dataCompareColumn.setCellValueFactory(new PropertyValueFactory<>("dataCompareName"));
        deviceCountColumn.setCellValueFactory(new PropertyValueFactory<>("dataCompareCount"));

        // 日期列自定义格式化
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
                DateFormatManager.getInstance().getFormatString());
        // 开始时间列：从 DTO 中取出并转换为显示时区，再格式化
        startDateColumn.setCellValueFactory(cellData -> {
            // The formatter is captured once, when the columns are set up. A later format change
            // needs refreshTimeColumns to install factories with a new formatter.
            LocalDateTime time = DateFormatManager.getInstance().
                    convertToDisplayTime(
                            cellData.getValue().getStartTime()
                    );
            // A missing time, or one the converter returns as null, shows as an empty cell instead
            // of failing.
            return new SimpleStringProperty(time != null ? time.format(formatter) : "");
        });
        // 结束时间列格式化
        endDateColumn.setCellValueFactory(cellData -> {
            LocalDateTime time = DateFormatManager.getInstance().
                    convertToDisplayTime(
                            cellData.getValue().getEndTime()
                    );
            return new SimpleStringProperty(time != null ? time.format(formatter) : "");
        });
        // 创建时间列格式化
        creatDateColumn.setCellValueFactory(cellData -> {
            LocalDateTime time = DateFormatManager.getInstance().
                    convertToDisplayTime(
                            cellData.getValue().getCreateTime()
                    );
            return new SimpleStringProperty(time != null ? time.format(formatter) : "");
        });

        // 操作列：放置“查看”和“删除”两个文本式按钮，使用 Label 模拟链接效果
        operateColumn.setCellFactory(column -> new TableCell<>() {
            private final HBox hBox = new HBox(15);         // 操作按钮间距15px
            private final Label viewLabel = new Label();     // “查看”标签
            private final Label deleteLabel = new Label();   // “删除”标签

            {
                // 设置 CSS 类和点击事件
                viewLabel.getStyleClass().add("view-label");
                deleteLabel.getStyleClass().add("delete-label");
                viewLabel.setOnMouseClicked(e -> {
                    // Cells are reused across rows, so the record is read from the row at click
                    // time rather than stored in the cell.
                    DataCompareDTO item = getTableRow().getItem();
                    if (item != null) handleView(item);
                });
                deleteLabel.setOnMouseClicked(e -> {
                    DataCompareDTO item = getTableRow().getItem();
                    if (item != null) handleDelete(item);
                });
                hBox.getChildren().addAll(viewLabel, deleteLabel);
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Because the cell item is always null for a Void column, emptiness is judged by
                // the row and its record. This leaves padding rows without links.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    // The link texts are reread on every update, so a language change takes effect
                    // once updateLabels refreshes the table.
                    ResourceBundle bundle = LanguageUtils.getResourceBundle();
                    // 根据当前语言刷新按钮文字
                    viewLabel.setText(bundle.getString("history.button.view"));
                    deleteLabel.setText(bundle.getString("history.button.delete"));
                    setGraphic(hBox);
                }
            }
        });
    }

    /**
     * 初始化分页辅助类，设置数据回调函数以更新表格显示的数据，
     * 并在容器中添加分页控件
     */
    private void initPagination() {
        // 创建分页器，传入回调：将当前页数据填充到表格
        paginationHelper = new TablePaginationHelper<>(subList -> {
            // Each page slice is copied into a new observable list, so the table never holds the
            // helper's list itself.
            tableView.setItems(FXCollections.observableArrayList(subList));
            tableView.refresh(); // 刷新表格以确保数据正确显示
        });
        paginationHelper.setData(allData); // 初始化全量数据到分页器
        // The pagination controls are appended after the table's existing children in the
        // container.
        tableContainer.getChildren().add(paginationHelper.getContainer()); // 将分页控件添加到UI中
        // The helper first received the empty initial list; this call replaces it with the
        // repository data.
        loadData(); // 加载数据并更新表格显示
    }

    /**
     * 从数据库加载所有数据对象，并更新表格显示
     * 同时根据数据中的创建时间范围，自动设置起始和结束的日期选择器默认值
     */
    public void loadData() {
        // 从仓库获取全量数据对象
        allData = DeviceDataRepository.getAllDataCompares();
        // Guards against a call made before initPagination has created the helper.
        if (paginationHelper != null) {
            paginationHelper.setData(allData); // 分页器重新设置数据
        }
        // 根据数据自动设定日期选择器的日期范围
        updateDateRangeFromData();
    }

    /**
     * 根据当前数据集设置日期picker的默认范围
     * 起始日期为所有数据中最早的创建时间，
     * 结束日期为最晚的创建时间
     */
    private void updateDateRangeFromData(){
        // With no records, both pickers are cleared instead of keeping a range from earlier data.
        if(allData == null || allData.isEmpty()) {
            Platform.runLater(() -> {
                if(startDatePicker != null) startDatePicker.setDateTimeValue(null);
                if(endDatePicker != null) endDatePicker.setDateTimeValue(null);
            });
            return;
        }

        // 计算数据中最早的创建时间
        LocalDateTime earliestTime = allData.stream()
                .map(DataCompareDTO::getCreateTime)
                .filter(Objects::nonNull)
                .min(LocalDateTime::compareTo)
                .orElse(null);

        // 计算数据中最晚的创建时间
        LocalDateTime latestTime = allData.stream()
                .map(DataCompareDTO::getCreateTime)
                .filter(Objects::nonNull)
                .max(LocalDateTime::compareTo)
                .orElse(null);

        // Only creation times are used, and nulls are skipped. Example: creation times of Jan 3,
        // Jan 1 and Jan 5 set the start to Jan 1 and the end to Jan 5. If every creation time is
        // null, both pickers keep their current values.
        Platform.runLater(() -> {
            // 设置开始日期选择器的默认值为最早时间
            if(startDatePicker != null && earliestTime != null){
                startDatePicker.setRawDateTimeValue(earliestTime);
            }
            // 设置结束日期选择器为最晚时间
            if(endDatePicker != null && latestTime != null){
                endDatePicker.setRawDateTimeValue(latestTime);
            }
        });
    }

    /**
     * 语言切换回调
     * 更新所有按钮文字和日期选择器的本地化
     */
    @Override
    public void onLanguageChange() {
        updateLabels();
        // 重新应用日期选择器的语言设置
        applyDatePickerLocaleOnly(LanguageUtils.getCurrentLocale());
    }

    private void applyDatePickerLocaleOnly(Locale locale){
        // This changes the JVM-wide default locale, so every DatePicker skin built afterwards,
        // here or elsewhere, uses it.
        Locale.setDefault(locale);
        refreshDatePickerSkin(startDatePicker);
        refreshDatePickerSkin(endDatePicker);
    }

    private void refreshDatePickerSkin(DatePicker datePicker) {
        // Dropping the old skin first and then building a new one makes the calendar popup content
        // be created again under the new default locale.
        datePicker.setSkin(null);
        datePicker.setSkin(new javafx.scene.control.skin.DatePickerSkin(datePicker));
    }

    /**
     * 更新当前视图所有可见文本为当前语言
     */
    private void updateLabels() {
        // Each key must exist in the bundle, or getString throws and the labels after the failing
        // one are not updated.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        dataCompareTitle.setText(bundle.getString("compare.title"));
        nameField.setPromptText(bundle.getString("compare.placeholder.name"));
        searchBtn.setText(bundle.getString("compare.query"));
        resetBtn.setText(bundle.getString("compare.reset"));
        addBtn.setText(bundle.getString("compare.new"));
        dataCompareColumn.setText(bundle.getString("compare.name"));
        deviceCountColumn.setText(bundle.getString("compare.count"));
        startDateColumn.setText(bundle.getString("compare.startTime"));
        endDateColumn.setText(bundle.getString("compare.endTime"));
        creatDateColumn.setText(bundle.getString("compare.createTime"));
        operateColumn.setText(bundle.getString("compare.action"));
        updatePlaceholderHistoryRecord(); // 更新占位提示
        // Refreshing makes the action cells run updateItem again, which rereads the view and
        // delete texts.
        tableView.refresh();
    }

    /**
     * 更新表格占位符为本地化提示
     */
    private void updatePlaceholderHistoryRecord(){
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // The table shows this label whenever its current page has no items, such as when a search
        // matches nothing.
        placeholderLabelHistoryRecord.setText(bundle.getString("chart.label.notData"));
        tableView.setPlaceholder(placeholderLabelHistoryRecord);
    }

    /**
     * 新建按钮事件处理，打开新增对比窗口
     * 创建完成后回调刷新数据
     *
     * @param event 按钮事件
     * @throws IOException 当创建窗口失败时抛出
     */
    public void onAddAction(ActionEvent event) throws IOException {
        // 调用 FxmlContext 工具类显示“添加对比”窗口，并传入数据刷新回调
        FxmlContext.showAddComparePopup(this::loadData);
    }

    /**
     * 查询按钮事件，根据界面上的筛选条件过滤数据并刷新表格
     *
     * @param event 按钮事件
     */
    private void onSearchAction(ActionEvent event) {
        // The name filter is trimmed, so a filter of only spaces counts as empty and matches every
        // record.
        String name = (nameField.getText() != null) ? nameField.getText().trim() : "";
        // Picker values are turned back from display time with the inverse of the conversion used
        // for the columns. This compares the bounds on the same basis as the stored creation
        // times.
        LocalDateTime start = (startDatePicker.getValue() != null) ? DateFormatManager.getInstance().convertFromDisplayTime(startDatePicker.getDateTimeValue()) : null;
        LocalDateTime end = (endDatePicker.getValue() != null) ? DateFormatManager.getInstance().convertFromDisplayTime(endDatePicker.getDateTimeValue()) : null;

        List<DataCompareDTO> filteredList = allData.stream()
                .filter(record -> {
                    if (!name.isEmpty()) {
                        String recordName = record.getDataCompareName();
                        // Matching is a case-insensitive substring test on the trimmed record
                        // name. Example: "Test" matches "  my test 1", while a record with a null
                        // name is dropped once a name is entered.
                        if (recordName == null || !recordName.trim().toLowerCase().contains(name.toLowerCase())) {
                            return false;
                        }
                    }
                    return true;
                })
                .filter(record -> {
                    // Both bounds are inclusive. With a start of 10:00, a record created at 10:00
                    // is kept and one at 09:59 is dropped. Once any bound is set, a record with no
                    // creation time is dropped.
                    if (start != null && (record.getCreateTime() == null || record.getCreateTime().isBefore(start))) return false;
                    if (end != null && (record.getCreateTime() == null || record.getCreateTime().isAfter(end))) return false;
                    return true;
                })
                .collect(java.util.stream.Collectors.toList());

        if (paginationHelper != null) {
            // Only the helper receives the filtered list, and it goes back to page one so results
            // never open on a page past their end.
            paginationHelper.setData(filteredList);
            paginationHelper.resetToFirstPage();
        }
    }

    /**
     * 重置按钮事件，清空所有过滤输入并重新加载全部数据
     *
     * @param event 按钮事件
     */
    private void onResetAction(ActionEvent event) {
        // The pickers are cleared here, but loadData later fills them again with the creation-time
        // range of the reloaded data.
        nameField.clear();                    // 清空名称输入框
        startDatePicker.setDateTimeValue(null);     // 清空开始日期
        endDatePicker.setDateTimeValue(null);       // 清空结束日期
        loadData();                                   // 重新加载全部数据
    }

    /**
     * 处理查看按钮点击事件
     * 获取该对比下所有历史记录及其数据点，供图表页面使用
     *
     * @param dto 当前行的数据模型对象
     */
    private void handleView(DataCompareDTO dto) {
        // The repository reads below run off the JavaFX thread, and only the final view swap goes
        // back to it through runLater.
        if (dto == null) return;

        loadingOverlay.setVisible(true);

        // ⬇️ 启动独立线程执行耗时IO操作
        new Thread(() -> {
            try {
                // 1. 获取ID列表
                List<Integer> historyIds = com.example.usbconfig.util.sql.DeviceDataRepository.getHistoryIdsByCompareId(dto.getId());
                // With no linked histories, the overlay is hidden and the page is left as it is,
                // with no navigation.
                if (historyIds == null || historyIds.isEmpty()) {
                    javafx.application.Platform.runLater(() -> loadingOverlay.setVisible(false));
                    return; // 如果没有数据，结束线程
                }

                // 2. 获取时间范围
                java.time.LocalDateTime start = dto.getStartTime();
                java.time.LocalDateTime end = dto.getEndTime();

                // 3. 准备 Map
                java.util.Map<HistoryInfoDTO, java.util.List<DataPointDTO>> batchDataResult = new java.util.LinkedHashMap<>();

                // Each history costs two sequential repository calls, one for its info and one for
                // all of its points, before any filtering.
                for (Integer hisId : historyIds) {
                    HistoryInfoDTO info = com.example.usbconfig.util.sql.DeviceDataRepository.getHistoryInfo(hisId);
                    java.util.List<DataPointDTO> points = com.example.usbconfig.util.sql.DeviceDataRepository.getFullDataPointInfo(hisId);

                    // 过滤逻辑
                    if (info != null) {
                        // Points are trimmed to the compare's own time window, with both ends
                        // inclusive, and points without a time are dropped. Example: with a window
                        // of 08:00 to 09:00, points at 08:00 and 09:00 stay and one at 09:01 goes.
                        // When neither bound is set, the list is passed on unfiltered.
                        if (points != null && (start != null || end != null)) {
                            points = points.stream()
                                    .filter(p -> {
                                        java.time.LocalDateTime t = p.getDataTime();
                                        if (t == null) return false;
                                        if (start != null && t.isBefore(start)) return false;
                                        if (end != null && t.isAfter(end)) return false;
                                        return true;
                                    })
                                    .collect(java.util.stream.Collectors.toList());
                        }
                        // The LinkedHashMap keeps the order of historyIds. A history whose info is
                        // null is left out, and points may still be null here.
                        batchDataResult.put(info, points);
                    }
                }

                // 4. 切回 JavaFX UI 线程更新界面
                javafx.application.Platform.runLater(() -> {
                    try {
                        // The page mode is switched before the view is swapped. The controller
                        // receives the compare DTO and then the batch data, in that order.
                        ConfigContext.setCurrentPageMode(PageMode.DATA_COMPARE_GRAPH);

                        javafx.scene.layout.BorderPane mainLayout = FxmlContext.getWindowsView();
                        javafx.scene.layout.StackPane batchHistoryLayout = FxmlContext.getBatchHistoryView();

                        // If either layout is unavailable, nothing changes on screen, but the
                        // finally block still hides the overlay.
                        if (mainLayout != null && batchHistoryLayout != null) {
                            mainLayout.setCenter(batchHistoryLayout);

                            BatchHistoryController controller = FxmlContext.getBatchHistoryController();
                            if (controller != null) {
                                controller.setCompareDTO(dto);
                                controller.setBatchData(batchDataResult);
                            }
                        }
                    } finally {
                        // ⬇️ 无论成功失败，隐藏加载动画
                        loadingOverlay.setVisible(false);
                    }
                });

            } catch (Exception e) {
                // Any failure while gathering data is logged and the overlay is hidden, with no
                // navigation.
                LoggingUtils.error("对比数据跳转失败", e);
                e.printStackTrace();
                javafx.application.Platform.runLater(() -> loadingOverlay.setVisible(false));
            }
        }).start();
    }

    /**
     * 处理删除按钮点击事件，弹窗确认并后台线程删除数据库中的对比记录
     *
     * @param dto 当前行的数据模型对象
     */
    private void handleDelete(DataCompareDTO dto) {
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(bundle.getString("dialog.title.confirm"));
        alert.setHeaderText(null);
        alert.setContentText(bundle.getString("dataCompare.confirmDelete"));

        // 自定义按钮文本
        ButtonType btnYes = new ButtonType(bundle.getString("common.yes"), ButtonBar.ButtonData.YES);
        ButtonType btnNo = new ButtonType(bundle.getString("common.no"), ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(btnYes, btnNo);

        // showAndWait().ifPresent(...) 在用户选择后继续执行删除任务
        alert.showAndWait().ifPresent(buttonType -> {
            // The choice is compared by identity with btnYes. Choosing no, or closing the dialog
            // with no result, deletes nothing.
            if (buttonType == btnYes) {
                executeDeleteTask(dto);
            }
        });
    }

    /**
     * 后台线程删除数据库中的对比记录，删除完成后回到UI线程刷新表格
     *
     * @param dto 需要删除的数据对象
     */
    private void executeDeleteTask(DataCompareDTO dto) {
        // The delete runs off the JavaFX thread so the dialog's return does not block on the
        // database.
        new Thread(() -> {
            // 1. 仅后台执行数据库删除
            boolean success = DeviceDataRepository.deleteDataCompare(dto.getId());

            // 2. 回到 UI 线程更新界面
            Platform.runLater(() -> {
                if (success) {
                    // On success everything is refetched, so any active search filter is dropped
                    // and the table shows all remaining records.
                    loadData(); // 刷新当前页面
                } else {
                    // 删除失败时记录错误日志
                    LoggingUtils.error(LanguageUtils.getResourceBundle().getString("message.deleteFailed"));
                }
            });
        }).start();
    }

    /**
     * 在日期格式改变时刷新时间列的显示内容，
     * 无需重新加载数据，只改变格式化器即可
     */
    private void refreshTimeColumns() {
        // 重新根据新的格式字符串创建格式化器
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());

        // 重新设置开始时间列的格式化回调
        startDateColumn.setCellValueFactory(cellData -> {
            // These factories capture the formatter just built from the current format string,
            // replacing the ones from setupTableColumns, and the refresh below makes the visible
            // cells use them.
            LocalDateTime startTime = cellData.getValue().getStartTime();
            LocalDateTime displayTime = DateFormatManager.getInstance().convertToDisplayTime(startTime);
            return new SimpleStringProperty(
                    displayTime != null ? displayTime.format(formatter) : "");
        });

        // 结束时间列
        endDateColumn.setCellValueFactory(cellData -> {
            LocalDateTime endTime = cellData.getValue().getEndTime();
            LocalDateTime displayTime = DateFormatManager.getInstance().convertToDisplayTime(endTime);
            return new SimpleStringProperty(
                    displayTime != null ? displayTime.format(formatter) : "");
        });

        // 创建时间列
        creatDateColumn.setCellValueFactory(cellData -> {
            LocalDateTime createTime = cellData.getValue().getCreateTime();
            LocalDateTime displayTime = DateFormatManager.getInstance().convertToDisplayTime(createTime);
            return new SimpleStringProperty(
                    displayTime != null ? displayTime.format(formatter) : "");
        });

        // 强制表格刷新以显示更新后的值
        tableView.refresh();
    }
}
