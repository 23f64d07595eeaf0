/*
 * Builds a frozen first column from two TableViews that share one list of 100 people: the left
 * table shows names, the right shows ages and cities and can scroll sideways. After the stage is
 * shown, a deferred task finds both vertical scroll bars. It hides and disables the left bar,
 * blocks wheel scrolling on the left table, and copies the right bar's value onto the left bar so
 * the rows stay aligned. Selection is mirrored between the tables by row index, so clicking a row
 * in either table selects the same row in the other.
 */
package com.example.usbconfig.test;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class FrozenColumnDemo extends Application {

    /**
     * Scroll bars belong to the table's skin and are found by CSS class, so this only works once
     * the skin exists; it returns null if no vertical bar is found.
     */
    private ScrollBar findVerticalScrollbar(TableView<?> tableView) {
        // The instanceof pattern binding needs Java 16 or later.
        return tableView.lookupAll(".scroll-bar").stream()
                .filter(node -> node instanceof ScrollBar bar && bar.getOrientation() == Orientation.VERTICAL)
                .map(n -> (ScrollBar) n)
                .findFirst()
                .orElse(null);
    }

    @Override
    public void start(Stage primaryStage) {
        // ------------------ 准备数据 ------------------
        ObservableList<Person> dataList = FXCollections.observableArrayList();
        for (int i = 1; i <= 100; i++) {
            // Ages cycle through 20 to 49 as strings, for example i = 1 gives "21", i = 30 gives
            // "20" and i = 45 gives "35".
            dataList.add(new Person("Name " + i, String.valueOf(20 + (i % 30)), "City " + i));
        }

        // ------------------ 左边 TableView（隐藏纵向滚动条） ------------------
        TableView<Person> table1 = new TableView<>(dataList);
        table1.setPrefWidth(150);
        TableColumn<Person, String> nameCol = new TableColumn<>("Name");
        nameCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getName()));
        nameCol.setPrefWidth(150);
        table1.getColumns().add(nameCol);
        // Constrained resizing lets the single name column fill the left table with no horizontal
        // scroll.
        table1.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // ------------------ 右边 TableView（横向滚动支持，纵向滚动条显示在右侧） ------------------
        TableView<Person> table2 = new TableView<>(dataList);
        table2.setPrefWidth(300);
        TableColumn<Person, String> ageCol = new TableColumn<>("Age");
        ageCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getAge()));
        ageCol.setPrefWidth(100);

        TableColumn<Person, String> cityCol = new TableColumn<>("City");
        cityCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getCity()));
        cityCol.setPrefWidth(150);

        table2.getColumns().addAll(ageCol, cityCol);
        // Unconstrained resizing keeps the right columns at their preferred widths, so the right
        // table scrolls sideways when it is too narrow.
        table2.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        // ------------------ 主界面布局 ------------------
        HBox root = new HBox(table1, table2);
        primaryStage.setScene(new Scene(root, 460, 400));
        primaryStage.setTitle("双 TableView 冻结列 Demo - 右边纵向滚动条控制左边");
        primaryStage.show();

        // ------------------ 隐藏左边 TableView 的纵向滚动条 ------------------
        Platform.runLater(() -> {
            ScrollBar leftVBar = findVerticalScrollbar(table1);
            ScrollBar rightVBar = findVerticalScrollbar(table2);

            // If either bar is missing, nothing is linked and the left table scrolls on its own.
            if (leftVBar != null && rightVBar != null) {
                // 隐藏左边纵向滚动条
                leftVBar.setPrefWidth(0);
                leftVBar.setOpacity(0);
                leftVBar.setDisable(true);
                leftVBar.setManaged(false);

                // 禁止左边鼠标滚轮滚动
                table1.addEventFilter(ScrollEvent.SCROLL, event -> {
                    event.consume(); // 阻止左边鼠标滚轮滚动
                });

                // ------------------ 右边纵向滚动条控制左边 ------------------
                rightVBar.valueProperty().addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> obs, Number oldVal, Number newVal) {
                        // Both tables hold the same list, so the same bar value shows the same
                        // rows when the row heights match.
                        leftVBar.setValue(newVal.doubleValue());
                    }
                });
            }
        });

        // ------------------ 绑定选择事件（保持左右行选择同步） ------------------
        bindSelection(table1, table2);
    }

    private void bindSelection(TableView<Person> table1, TableView<Person> table2) {
        // The index check stops a loop: when table2 is set to match, its listener finds table1
        // already on that index and stops.
        table1.getSelectionModel().selectedIndexProperty().addListener((obs, oldIndex, newIndex) -> {
            int index = newIndex.intValue();
            // An index of -1, meaning the selection was cleared, is ignored, so clearing one table
            // does not clear the other.
            if (index >= 0 && index != table2.getSelectionModel().getSelectedIndex()) {
                table2.getSelectionModel().clearAndSelect(index);
            }
        });

        table2.getSelectionModel().selectedIndexProperty().addListener((obs, oldIndex, newIndex) -> {
            int index = newIndex.intValue();
            if (index >= 0 && index != table1.getSelectionModel().getSelectedIndex()) {
                table1.getSelectionModel().clearAndSelect(index);
            }
        });
    }

    public static void main(String[] args) {
        launch(args);
    }

    // ------------------ 数据模型 ------------------
    public static class Person {
        /**
         * Fields are final and set only in the constructor; age is kept as text to match the
         * string columns.
         */
        private final String name;
        private final String age;
        private final String city;

        public Person(String name, String age, String city) {
            this.name = name;
            this.age = age;
            this.city = city;
        }

        public String getName() { return name; }
        public String getAge() { return age; }
        public String getCity() { return city; }
    }
}
