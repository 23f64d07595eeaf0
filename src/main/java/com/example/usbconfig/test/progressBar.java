/*
 * Opens a modal dialog with a progress bar when a button is clicked, and runs a simulated job on a
 * background thread. The task sleeps in 100 steps and reports progress after each one; the bar is
 * bound to that progress, and a listener turns it into a percentage label. The dialog closes when
 * the task either succeeds or fails. The dialog is shown before the thread starts, so the dialog
 * is already open when progress updates begin.
 */
package com.example.usbconfig.test;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class progressBar extends Application {
    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        primaryStage.setTitle("ProgressBar in Custom Dialog");

        // 创建一个按钮，点击后显示加载对话框
        Button loadButton = new Button("Load Data");
        loadButton.setOnAction(e -> showLoadingDialog(primaryStage));

        // 创建主界面布局
        VBox root = new VBox(10, loadButton);
        Scene scene = new Scene(root, 300, 200);
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    // 显示加载对话框
    private void showLoadingDialog(Stage ownerStage) {
        // 创建一个新的 Stage 作为对话框
        Stage dialogStage = new Stage();
        dialogStage.setTitle("Loading Data");
        // Application-modal with an owner, so the main window takes no input until the dialog
        // closes.
        dialogStage.initModality(Modality.APPLICATION_MODAL); // 设置为模态
        dialogStage.initOwner(ownerStage);

        // 创建 ProgressBar
        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(300);
        progressBar.setStyle("-fx-accent: #4caf50;"); // 设置进度条颜色

        // 创建标签显示进度
        Label progressLabel = new Label("0%");

        // 布局进度条和标签
        VBox dialogRoot = new VBox(10, progressBar, progressLabel);
        Scene dialogScene = new Scene(dialogRoot, 320, 100);
        dialogStage.setScene(dialogScene);
        dialogStage.setResizable(false);

        // 创建后台任务
        Task<List<String>> task = new Task<List<String>>() {
            @Override
            protected List<String> call() throws Exception {
                // 100 steps of 50 ms each, so the simulated job takes about 5 seconds.
                int totalWork = 100; // 模拟总工作量

                for (int i = 0; i < totalWork; i++) {
                    TimeUnit.MILLISECONDS.sleep(50); // 模拟耗时操作
                    // Passing i + 1 makes the final call report 100 of 100, so the bar reaches 1.0
                    // before the task returns.
                    updateProgress(i + 1, totalWork); // 更新进度
                }
                return List.of("Data 1", "Data 2", "Data 3"); // 模拟结果
            }
        };

        // 绑定进度
        progressBar.progressProperty().bind(task.progressProperty());

        // 监听进度变化，更新标签
        task.progressProperty().addListener((obs, oldVal, newVal) -> {
            // The cast truncates, so a progress of 0.999 shows as 99%; the value starts at the
            // task's initial progress, which is -1 before the first update.
            int percent = (int) (newVal.doubleValue() * 100);
            Platform.runLater(() -> progressLabel.setText(percent + "%"));
        });

        // 处理任务完成
        task.setOnSucceeded(e -> {
            // Closes the dialog on success; the returned list is not read anywhere.
            Platform.runLater(() -> dialogStage.close()); // 关闭对话框
        });
        // Failure closes the dialog too, so an exception thrown in call never leaves the dialog
        // stuck open.
        task.setOnFailed(e -> {
            Platform.runLater(() -> dialogStage.close()); // 关闭对话框
        });

        // 显示对话框
        dialogStage.show();

        // 启动后台任务
        Thread thread = new Thread(task);
        // A daemon thread does not keep the JVM alive if the windows close while the task is still
        // sleeping.
        thread.setDaemon(true); // 设置为守护线程，不阻止程序退出
        thread.start();
    }
}
