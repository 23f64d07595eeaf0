/*
 * Standalone JavaFX test window that builds six alarm-point editor panels in a grid of two rows
 * and three columns. When Save is pressed, each enabled panel is converted to an AlarmPointDTO and
 * the results are printed to standard output. start() creates the panels in slot order and keeps
 * them in alarmPointUIs, and the save handler walks that list in the same order. Each panel takes
 * its grid cell, padding, margin and row spacing from its VBoxLayout entry.
 */
package com.example.usbconfig.test;

import com.example.usbconfig.dto.AlarmPointDTO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class AlarmPointTestController extends Application {

    /**
     * Must not exceed the length of the layouts array, which is six, or layouts[i] throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int MAX_ALARM_POINTS = 6; // 最多支持6个报警点
    private final List<AlarmPointUI> alarmPointUIs = new ArrayList<>();

    @Override
    public void start(Stage primaryStage) {
        GridPane gridPane = new GridPane();
        gridPane.setHgap(10);
        gridPane.setVgap(10);

        // 定义布局：两行，每行三列
        VBoxLayout[] layouts = new VBoxLayout[] {
                new VBoxLayout(0, 0, 1, 1,new Insets(0, 16, 0, 16),new Insets(0, 0, 0, 0), 20), // 第一行第一列
                new VBoxLayout(0, 1, 1, 1, new Insets(0, 16, 0, 16), new Insets(0, 0, 0, 72), 20),
                new VBoxLayout(0, 2, 1, 1, new Insets(0, 16, 0, 16), new Insets(0, 0, 0, 72), 20),
                new VBoxLayout(1, 0, 1, 1, new Insets(0, 16, 0, 16), new Insets(32, 0, 0, 0), 20), // 新行第一列
                new VBoxLayout(1, 1, 1, 1, new Insets(0, 16, 0, 16), new Insets(32, 0, 0, 72), 20), // 新行第二列
                new VBoxLayout(1, 2, 1, 1,new Insets(0, 16, 0, 16), new Insets(32, 0, 0, 72), 20)  // 新行第三列
        };

        // 创建并布局报警点
        for (int i = 0; i < MAX_ALARM_POINTS; i++) {
            // The index passed to the panel is 1-based and only appears in its labels. Across the
            // layouts, the second row has a top margin of 32, and the second and third columns
            // have a left margin of 72.
            AlarmPointUI alarmPointUI = new AlarmPointUI(i + 1, layouts[i]);
            alarmPointUIs.add(alarmPointUI);

            VBoxLayout layout = layouts[i];
            // GridPane.add takes the column before the row.
            gridPane.add(alarmPointUI.getRoot(), layout.columnIndex, layout.rowIndex);
            GridPane.setMargin(alarmPointUI.getRoot(), layout.margin);
        }

        // 保存按钮
        Button saveButton = new Button("Save Alarm Settings");
        saveButton.setOnAction(e -> handleSaveAlarmSettings());

        // 主容器布局
        VBox root = new VBox(20, gridPane, saveButton);
        root.setPadding(new Insets(20));

        Scene scene = new Scene(root, 1000, 600);
        primaryStage.setScene(scene);

        primaryStage.setTitle("Alarm Settings Test");
        primaryStage.show();
    }

    /**
     * Disabled panels return null and are skipped, so the list holds only enabled points in panel
     * order. If every panel is disabled, only the header line is printed.
     */
    private void handleSaveAlarmSettings() {
        List<AlarmPointDTO> alarmPoints = new ArrayList<>();
        for (AlarmPointUI alarmPointUI : alarmPointUIs) {
            // If the threshold text is not a valid number, the BigDecimal constructor throws
            // NumberFormatException, and the exception leaves this handler with nothing printed.
            AlarmPointDTO alarmPoint = alarmPointUI.toAlarmPointDTO();
            if (alarmPoint != null) {
                alarmPoints.add(alarmPoint);
            }
        }

        // 打印保存的报警设置
        System.out.println("Saved Alarm Points:");
        alarmPoints.forEach(System.out::println);
    }

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * One panel's controls under a single VBox root. Each combo box has a default value, so
     * getValue() is non-null until the user changes it.
     */
    private static class AlarmPointUI {
        private final VBox root;
        private final CheckBox enabledCheckBox;
        private final ComboBox<String> alarmType;
        private final ComboBox<String> alarmMode;
        private final ComboBox<String> alarmMethod;
        private final TextField alarmThreshold;
        private final ComboBox<Integer> alarmHours;
        private final ComboBox<Integer> alarmMinutes;
        private final ComboBox<Integer> alarmSeconds;

        public AlarmPointUI(int index, VBoxLayout layout) {
            root = new VBox(layout.spacing);
            root.setPadding(layout.padding);

            // 报警使能标签与勾选框
            enabledCheckBox = new CheckBox("Enable Alarm " + index);

            // 初始化其他控件
            alarmType = createComboBox(List.of("Temperature", "Humidity"), "Temperature");
            alarmMode = createComboBox(List.of("High Alarm", "Low Alarm"), "High Alarm");
            alarmMethod = createComboBox(List.of("Single", "Cumulative"), "Single");
            alarmThreshold = new TextField();
            alarmThreshold.setPromptText("Threshold");
            // rangeClosed includes the end value, so hours run from 0 to 24 (25 entries) and
            // minutes and seconds from 0 to 59.
            alarmHours = createIntegerComboBox(0, 24, 0);
            alarmMinutes = createIntegerComboBox(0, 59, 0);
            alarmSeconds = createIntegerComboBox(0, 59, 0);

            // 添加布局内容
            root.getChildren().addAll(
                    createHBox("Alarm Settings " + index,enabledCheckBox),
                    createLabeledRow("Alarm Type", alarmType),
                    createLabeledRow("Alarm Mode", alarmMode),
                    createLabeledRow("Alarm Threshold", alarmThreshold),
                    createLabeledRow("Alarm Method", alarmMethod),
                    createDelayRow("Alarm Delay", alarmHours, alarmMinutes, alarmSeconds)
            );
        }

        public VBox getRoot() {
            return root;
        }

        public boolean isEnabled() {
            return enabledCheckBox.isSelected();
        }

        public AlarmPointDTO toAlarmPointDTO() {
            if (!isEnabled()) return null;

            AlarmPointDTO alarmPoint = new AlarmPointDTO();
            // Encodes the choices as follows: Temperature is 0 and Humidity is 1; High Alarm is 1
            // and Low Alarm is 0; Single is 1 and Cumulative is 2.
            alarmPoint.setAlarmProperty("Temperature".equals(alarmType.getValue()) ? 0 : 1);
            alarmPoint.setAlarmType("High Alarm".equals(alarmMode.getValue()) ? 1 : 0);
            alarmPoint.setAlarmWay("Single".equals(alarmMethod.getValue()) ? 1 : 2);
            // Only an empty field becomes 0. The text is not trimmed, so a field holding spaces
            // reaches BigDecimal as is.
            alarmPoint.setAlarmThreshold(new BigDecimal(alarmThreshold.getText().isEmpty() ? "0" : alarmThreshold.getText()));
            // The delay is given in whole minutes, and seconds are rounded: 30 or more adds one
            // minute. For example, 1 h 5 min 45 s gives 60 + 5 + 1 = 66, and 0 h 0 min 29 s gives
            // 0.
            alarmPoint.setAlarmDelay(alarmHours.getValue() * 60 + alarmMinutes.getValue() + (alarmSeconds.getValue() >= 30 ? 1 : 0));

            return alarmPoint;
        }

        private ComboBox<String> createComboBox(List<String> options, String defaultValue) {
            ComboBox<String> comboBox = new ComboBox<>(FXCollections.observableArrayList(options));
            comboBox.setValue(defaultValue);
            return comboBox;
        }

        private ComboBox<Integer> createIntegerComboBox(int start, int end, int defaultValue) {
            ComboBox<Integer> comboBox = new ComboBox<>(FXCollections.observableArrayList(
                    IntStream.rangeClosed(start, end).boxed().toList()));
            comboBox.setValue(defaultValue);
            return comboBox;
        }

        /**
         * The constructor's gap of 10 is replaced by setSpacing(134), so the checkbox sits 134 px
         * after the 150 px label.
         */
        private HBox createHBox(String labelText, Control control) {
            Label label = new Label(labelText);
            label.setPrefWidth(150);
            HBox hBox = new HBox(10, label, control);
            hBox.setSpacing(134);
            return hBox;
        }

        private HBox createLabeledRow(String labelText, Control control) {
            Label label = new Label(labelText);
            label.setPrefWidth(150);
            return new HBox(10, label, control);
        }

        /**
         * The spacing of 17 replaces the constructor's 10 for all four children.
         */
        private HBox createDelayRow(String labelText, Control hours, Control minutes, Control seconds) {
            Label label = new Label(labelText);
            label.setPrefWidth(150);
            HBox hBox =new HBox(10, label, hours, minutes, seconds);
            hBox.setSpacing(17);
            return hBox;
        }
    }

    /**
     * Placement for one panel. Padding applies inside the panel's VBox, margin applies around it
     * in its grid cell, and spacing is the gap between its rows.
     */
    private static class VBoxLayout {
        int rowIndex;
        int columnIndex;
        int rowSpan;
        int columnSpan;
        Insets padding;
        Insets margin;
        double spacing;

        public VBoxLayout(int rowIndex, int columnIndex, int rowSpan, int columnSpan, Insets padding, Insets margin, double spacing) {
            this.rowIndex = rowIndex;
            this.columnIndex = columnIndex;
            this.rowSpan = rowSpan;
            this.columnSpan = columnSpan;
            this.padding = padding;
            this.margin = margin;
            this.spacing = spacing;
        }
    }
}
