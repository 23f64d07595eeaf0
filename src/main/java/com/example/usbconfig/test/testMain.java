/*
 * Starts a JavaFX window whose contents come from the classpath resource BatchHistoryView.fxml,
 * shown in a 1416 by 752 scene.
 */
package com.example.usbconfig.test;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class testMain extends Application {
    @Override
    public void start(Stage stage) throws Exception {
        // 加载 FXML 文件
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/usbconfig/BatchHistoryView.fxml"));
        // Any load failure propagates out of start, which declares throws Exception, so no window
        // is shown.
        Parent root = loader.load();

        // 创建主场景
        Scene scene = new Scene(root, 1416, 752);

        stage.setTitle("批量数据查看对比demo");
        stage.setScene(scene);

        // 显示主窗口
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
