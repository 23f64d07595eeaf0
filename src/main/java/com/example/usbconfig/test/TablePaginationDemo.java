/*
 * Fills a single table one page at a time from 500 generated strings, using a Pagination control
 * as the page selector. The page factory copies the slice for the chosen page into the table and
 * returns an empty node, so the table itself sits outside the Pagination. A text field and button
 * let the user jump to a page number typed as 1-based, after checking it against the page count.
 */
package com.example.usbconfig.test;

import javafx.application.Application;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class TablePaginationDemo extends Application {

    /**
     * Page size; with 500 rows the count computed below is ceil(500 / 30) = 17 pages.
     */
    private static final int ROWS_PER_PAGE = 30;

    /**
     * Full data set; pages are built as slices of this list.
     */
    private final ObservableList<String> allData = FXCollections.observableArrayList();
    private final TableView<String> tableView = new TableView<>();
    private Pagination pagination;
    private TextField pageInput;
    private Button jumpButton;

    @Override
    public void start(Stage primaryStage) {
        // 1. 初始化数据
        for (int i = 1; i <= 500; i++) {
            allData.add("第 " + i + " 条数据");
        }

        // 2. 配置表格列
        TableColumn<String, String> col = new TableColumn<>("数据内容");
        col.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue()));
        col.setPrefWidth(400);
        tableView.getColumns().add(col);

        // 3. 设置列宽策略
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // 4. 创建分页控件
        int pageCount = (int) Math.ceil(allData.size() / (double) ROWS_PER_PAGE);
        pagination = new Pagination(pageCount, 0);
        // The factory runs for the initial index 0 and again on every page change, including
        // changes made by handleJump.
        pagination.setPageFactory(this::createPage);

        // 5. 创建底部输入框和按钮的布局
        HBox bottomBox = new HBox(5);  // 设置间距
        bottomBox.setPadding(new Insets(10));  // 增加内边距
        Label pageLabel = new Label("跳转到第");
        pageInput = new TextField();
        pageInput.setPrefWidth(60);
        Label pageLabel2 = new Label("页");
        jumpButton = new Button("跳转");
        jumpButton.setOnAction(e -> handleJump());
        bottomBox.getChildren().addAll(pageLabel, pageInput, pageLabel2, jumpButton);

        // 6. 设置整体布局，使用 VBox 放置控件
        VBox root = new VBox(10, tableView, pagination, bottomBox);
        root.setPadding(new Insets(15));
        VBox.setVgrow(tableView, Priority.ALWAYS);  // 让表格填充空间

        Scene scene = new Scene(root, 500, 500);

        primaryStage.setTitle("分页 TableView 示例");
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    private VBox createPage(int pageIndex) {
        int fromIndex = pageIndex * ROWS_PER_PAGE;
        // Clamping handles the short last page: index 16 gives from 480 and to min(510, 500) =
        // 500, which is 20 rows.
        int toIndex = Math.min(fromIndex + ROWS_PER_PAGE, allData.size());

        // Copies the slice into a new list, so the table does not hold a view that depends on
        // allData.
        tableView.setItems(FXCollections.observableArrayList(
                allData.subList(fromIndex, toIndex)));

        // Pagination shows this empty node; the visible rows are already in the table placed above
        // it.
        return new VBox(); // 不返回内容，仅用于触发数据刷新
    }

    private void handleJump() {
        String text = pageInput.getText();
        try {
            int page = Integer.parseInt(text);
            // The user enters pages from 1, while the control counts from 0, hence the check
            // against 1..count and the minus one.
            if (page >= 1 && page <= pagination.getPageCount()) {
                pagination.setCurrentPageIndex(page - 1);
            } else {
                showAlert("请输入 1 到 " + pagination.getPageCount() + " 之间的页码。");
            }
        } catch (NumberFormatException e) {
            // Empty or non-numeric input ends up here, since parseInt throws on it.
            showAlert("请输入有效的数字！");
        }
    }

    private void showAlert(String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // show rather than showAndWait, so the handler returns without waiting for the alert to
        // close.
        alert.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
