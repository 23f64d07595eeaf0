/*
 * Opens a main window with one button that shows a blocking dialog holding a text label and an OK
 * button.
 */
package com.example.usbconfig.test;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class ModalExample extends Application {
    @Override
    public void start(Stage primaryStage) {
        // 主窗口
        Button btn = new Button("显示自定义对话框");
        btn.setOnAction(e -> showCustomDialog());

        VBox root = new VBox(btn);
        primaryStage.setScene(new Scene(root, 300, 200));
        primaryStage.setTitle("主窗口");
        primaryStage.show();
    }

    private void showCustomDialog() {
        Dialog<Void> dialog = new Dialog<>();
        // An empty title and a null graphic leave the dialog without a header icon.
        dialog.setTitle("");
        dialog.setGraphic(null);
        dialog.getDialogPane().setContent(new Label("这是一个自定义对话框，没有图标。"));

        // A dialog with no buttons cannot be closed; OK as the only button also lets the window's
        // close control work.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);
        // Blocks until the dialog closes, which keeps the main window modal while it is open.
        dialog.showAndWait();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
