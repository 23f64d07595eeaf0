/*
 * Shows device history records in a JavaFX table with a checkbox on each row, a header checkbox
 * that selects all rows, and view and delete buttons on each row. All rows live in one observable
 * list, data, which the table displays directly. Removing records from it updates the table and,
 * through a list listener, the header checkbox. Row checkboxes write each record's selected flag
 * and recompute the header state. The header checkbox writes the flag on every record and
 * refreshes the table so the cells read the flags again. start builds the columns before loading
 * the sample data, so the listener is already attached when the records arrive.
 */
package com.example.usbconfig.test;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class DeviceHistoryManager extends Application {
    /**
     * Built once at field initialisation; setupTableView adds its columns and points it at data.
     */
    private TableView<DeviceData> tableView = new TableView<>();
    /**
     * Single backing list shared by the table, the header checkbox logic and both delete paths.
     */
    private ObservableList<DeviceData> data = FXCollections.observableArrayList();

    /**
     * Used as the checkbox column's header graphic; its checked or indeterminate state is derived
     * from the records' selected flags.
     */
    private CheckBox headerCheckBox = new CheckBox();
    private Button deleteSelectedBtn = new Button("删除选中项");

    @Override
    public void start(Stage primaryStage) {
        VBox root = new VBox(10);
        root.setPadding(new Insets(15));

        HBox toolBar = createToolbar();
        setupTableView();
        // Runs after setupTableView, so each add fires the list listener and the header checkbox
        // state is computed from real rows.
        loadSampleData();

        root.getChildren().addAll(toolBar, tableView);

        Scene scene = new Scene(root, 800, 500);
        primaryStage.setTitle("设备历史记录管理");
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    //创建工具栏
    private HBox createToolbar() {
        HBox toolBar = new HBox(10);
        toolBar.setPadding(new Insets(10));

        deleteSelectedBtn.setStyle("-fx-background-color: #e74c3c; -fx-text-fill: white; -fx-font-weight: bold;");
        deleteSelectedBtn.setOnAction(e -> deleteSelectedRecords());

        toolBar.getChildren().addAll(deleteSelectedBtn);
        return toolBar;
    }

    //设置表格视图
    private void setupTableView() {
        // 第一列：复选框列
        TableColumn<DeviceData, Boolean> checkBoxColumn = new TableColumn<>();
        // The header has no text, only this checkbox, so clicking it acts on every row instead of
        // sorting.
        checkBoxColumn.setGraphic(headerCheckBox);
        checkBoxColumn.setMinWidth(40);
        checkBoxColumn.setMaxWidth(40);
        checkBoxColumn.setSortable(false);

        // 使用PropertyValueFactory来绑定到Boolean属性
        checkBoxColumn.setCellValueFactory(new PropertyValueFactory<>("selected"));

        // 创建可编辑的复选框单元格
        checkBoxColumn.setCellFactory(column -> new TableCell<DeviceData, Boolean>() {
            private final CheckBox checkBox = new CheckBox();

            {
                // 设置复选框点击事件
                checkBox.setOnAction(e -> {
                    // The record comes from the row rather than the cell value, because the cell
                    // only holds a Boolean and the flag has to be written on the record itself.
                    DeviceData device = getTableRow().getItem();
                    if (device != null) {
                        device.setSelected(checkBox.isSelected());
                        // A single row change can make the header all, none or partial, so it is
                        // recomputed after every click.
                        updateHeaderCheckBoxState();
                    }
                });
            }

            @Override
            protected void updateItem(Boolean selected, boolean empty) {
                super.updateItem(selected, empty);
                // Cells are reused, and empty rows beyond the data still get cells; clearing the
                // graphic keeps stale checkboxes off those rows.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    DeviceData device = getTableRow().getItem();
                    // Reads the flag from the record rather than from the selected argument, so a
                    // refresh after the header click shows the new flag on every visible row.
                    checkBox.setSelected(device.isSelected());
                    setGraphic(checkBox);
                }
            }
        });

        // 表头复选框点击事件
        headerCheckBox.setOnAction(e -> {
            boolean selected = headerCheckBox.isSelected();
            data.forEach(device -> device.setSelected(selected));
            // Changing the flags on the records does not redraw the cells on its own; refresh
            // makes every visible cell run updateItem again.
            tableView.refresh();
        });

        // 第二列：设备ID
        TableColumn<DeviceData, String> idColumn = new TableColumn<>("设备ID");
        idColumn.setCellValueFactory(new PropertyValueFactory<>("deviceId"));
        idColumn.setMinWidth(100);

        // 第三列：记录时间
        TableColumn<DeviceData, String> timeColumn = new TableColumn<>("记录时间");
        timeColumn.setCellValueFactory(new PropertyValueFactory<>("formattedTime"));
        timeColumn.setMinWidth(180);

        // 第四列：温度最大值
        TableColumn<DeviceData, Double> tempMaxColumn = new TableColumn<>("温度最大值");
        tempMaxColumn.setCellValueFactory(new PropertyValueFactory<>("tempMax"));

        // 第五列：温度最小值
        TableColumn<DeviceData, Double> tempMinColumn = new TableColumn<>("温度最小值");
        tempMinColumn.setCellValueFactory(new PropertyValueFactory<>("tempMin"));

        // 第六列：湿度最大值
        TableColumn<DeviceData, Double> humiMaxColumn = new TableColumn<>("湿度最大值");
        humiMaxColumn.setCellValueFactory(new PropertyValueFactory<>("humiMax"));

        // 第七列：湿度最小值
        TableColumn<DeviceData, Double> humiMinColumn = new TableColumn<>("湿度最小值");
        humiMinColumn.setCellValueFactory(new PropertyValueFactory<>("humiMin"));

        // 第八列：操作按钮列
        TableColumn<DeviceData, Void> actionColumn = new TableColumn<>("操作");
        actionColumn.setCellFactory(column -> new TableCell<DeviceData, Void>() {
            private final Button viewBtn = new Button("查看");
            private final Button deleteBtn = new Button("删除");
            private final HBox buttons = new HBox(5, viewBtn, deleteBtn);

            {
                viewBtn.setOnAction(e -> {
                    // The cell's index points into the table's items, which are the data list, so
                    // this gets the record on this button's row.
                    DeviceData device = getTableView().getItems().get(getIndex());
                    viewRecord(device);
                });

                deleteBtn.setOnAction(e -> {
                    DeviceData device = getTableView().getItems().get(getIndex());
                    deleteRecord(device);
                });

                viewBtn.setStyle("-fx-font-size: 12px; -fx-padding: 3 8;");
                deleteBtn.setStyle("-fx-font-size: 12px; -fx-padding: 3 8; -fx-background-color: #ffcccc;");
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows show no buttons, so clicks can only reach rows that hold a record.
                setGraphic(empty ? null : buttons);
            }
        });

        // 添加列到表格
        tableView.getColumns().addAll(
                checkBoxColumn, idColumn, timeColumn,
                tempMaxColumn, tempMinColumn, humiMaxColumn, humiMinColumn,
                actionColumn
        );

        // The table shows data itself, not a copy, so removals in the delete methods appear at
        // once.
        tableView.setItems(data);
        // Columns share the table width, so the fixed 40-pixel checkbox column stays narrow while
        // the others stretch.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("没有历史记录数据"));

        // 监听数据变化，更新表头复选框状态
        data.addListener((ListChangeListener<DeviceData>) change -> updateHeaderCheckBoxState());
    }

    //更新表头复选框状态
    private void updateHeaderCheckBoxState() {
        // With no rows, allMatch would be true on an empty stream, so this early return keeps the
        // header from showing checked on an empty table.
        if (data.isEmpty()) {
            headerCheckBox.setSelected(false);
            headerCheckBox.setIndeterminate(false);
            return;
        }

        // Example: with 6 records and 2 selected, both tests are false, so the else branch marks
        // the header indeterminate.
        boolean allSelected = data.stream().allMatch(DeviceData::isSelected);
        boolean noneSelected = data.stream().noneMatch(DeviceData::isSelected);

        if (allSelected) {
            headerCheckBox.setSelected(true);
            headerCheckBox.setIndeterminate(false);
        } else if (noneSelected) {
            headerCheckBox.setSelected(false);
            headerCheckBox.setIndeterminate(false);
        } else {
            headerCheckBox.setIndeterminate(true);
        }
    }

    //删除选中的记录
    private void deleteSelectedRecords() {
        // The matches are collected into a separate list first, so the count for the dialogs is
        // fixed and data is not changed while it is being streamed.
        List<DeviceData> selected = data.stream()
                .filter(DeviceData::isSelected)
                .collect(Collectors.toList());

        if (selected.isEmpty()) {
            showAlert("提示", "请先选择要删除的记录", Alert.AlertType.INFORMATION);
            return;
        }

        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("确认删除");
        confirmAlert.setHeaderText("确定要删除选中的 " + selected.size() + " 条记录吗？");
        confirmAlert.setContentText("此操作不可撤销！");

        Optional<ButtonType> result = confirmAlert.showAndWait();
        // Only OK deletes; Cancel or closing the dialog leaves the list untouched.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            data.removeAll(selected);
            showAlert("成功", "已删除 " + selected.size() + " 条记录", Alert.AlertType.INFORMATION);
        }
    }

    //查看记录详情
    private void viewRecord(DeviceData device) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("记录详情");
        alert.setHeaderText("设备记录详情");

        StringBuilder content = new StringBuilder();
        content.append("设备ID: ").append(device.getDeviceId()).append("\n");
        content.append("记录时间: ").append(device.getFormattedTime()).append("\n");

        // A zero maximum hides both temperature lines; the sample humidity-only devices pass
        // zeros, so HUMI-001 shows only humidity.
        if (device.getTempMax() != 0) {
            // One decimal place plus a unit, for example 28.5 becomes "28.5°C".
            content.append("温度最大值: ").append(String.format("%.1f°C", device.getTempMax())).append("\n");
            content.append("温度最小值: ").append(String.format("%.1f°C", device.getTempMin())).append("\n");
        }

        if (device.getHumiMax() != 0) {
            // %% prints a literal percent sign, so 65.2 becomes "65.2%".
            content.append("湿度最大值: ").append(String.format("%.1f%%", device.getHumiMax())).append("\n");
            content.append("湿度最小值: ").append(String.format("%.1f%%", device.getHumiMin())).append("\n");
        }

        alert.setContentText(content.toString());
        alert.showAndWait();
    }

    //删除单条记录
    private void deleteRecord(DeviceData device) {
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("确认删除");
        confirmAlert.setHeaderText("确定要删除此记录吗？");
        confirmAlert.setContentText("设备ID: " + device.getDeviceId() +
                "\n时间: " + device.getFormattedTime());

        Optional<ButtonType> result = confirmAlert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Removes the first element equal to device; the listener on data then updates the
            // header checkbox.
            data.remove(device);
            showAlert("成功", "记录已删除", Alert.AlertType.INFORMATION);
        }
    }

    /**
     * 显示提示对话框
     */
    private void showAlert(String title, String content, Alert.AlertType type) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        // A null header text leaves only the title and content in the alert.
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    //加载示例数据
    private void loadSampleData() {
        // Times are relative to now, so the records change with each launch; zero pairs mark
        // values a device does not record.
        data.add(new DeviceData("TEMP-001", LocalDateTime.now().minusHours(5),
                28.5, 25.3, 0, 0));

        data.add(new DeviceData("TEMP-002", LocalDateTime.now().minusHours(3),
                29.1, 26.0, 0, 0));

        data.add(new DeviceData("HUMI-001", LocalDateTime.now().minusDays(1),
                0, 0, 65.2, 58.3));

        data.add(new DeviceData("HUMI-002", LocalDateTime.now().minusHours(8),
                0, 0, 72.4, 63.1));

        data.add(new DeviceData("TH-001", LocalDateTime.now().minusHours(4),
                26.7, 23.5, 68.9, 61.2));

        data.add(new DeviceData("TH-002", LocalDateTime.now().minusHours(1),
                25.9, 22.8, 70.3, 64.7));
    }

    public static void main(String[] args) {
        launch(args);
    }
}
