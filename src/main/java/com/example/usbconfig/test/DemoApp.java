/*
 * Demo window that shows a DateTimePicker set to the current time, with a status label below it. A
 * listener on the picker's valueProperty rewrites the label with getDateTimeValue() whenever the
 * value becomes non-null. The title, picker and label are stacked and centred in a white VBox
 * inside a 500×400 scene.
 */
package com.example.usbconfig.test;

import com.example.usbconfig.util.DateTimePicker;

import java.time.LocalDateTime;

import javafx.application.Application;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * 完整的DateTimePicker演示程序
 */
public class DemoApp extends Application {

    @Override
    public void start(Stage stage) {
        // 创建日期时间选择器
        DateTimePicker dateTimePicker = new DateTimePicker();

        // 设置初始值
        dateTimePicker.setDateTimeValue(LocalDateTime.now());

        // 状态显示
        Label statusLabel = new Label("请选择日期和时间");
        statusLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #13A33B;");

        // 监听值变化
        dateTimePicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            // A change to null leaves the previous status text in place.
            if (newVal != null) {
                statusLabel.setText("当前选中: " + dateTimePicker.getDateTimeValue());
            }
        });

        VBox root = new VBox(20);
        root.setAlignment(Pos.CENTER);
        root.setStyle("-fx-padding: 50; -fx-background-color: white;");

        Label title = new Label("JavaFX 完整日期时间选择器");

        root.getChildren().addAll(title, dateTimePicker, statusLabel);

        Scene scene = new Scene(root, 500, 400);
        stage.setScene(scene);
        stage.setTitle("DateTimePicker 改进版演示");
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
