/*
 * Builds a modal, utility-style progress window: a progress bar with a percentage label centered
 * over it, and a message line below. Callers construct it, bind it to a progress value and a
 * message (a task's properties, for example), then call show and later close. The title is read
 * from the current LanguageUtils bundle at construction, so a later language switch does not
 * change an existing dialog's title.
 */
package com.example.usbconfig.util;

import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class LoadingDialog {
    private final Stage dialogStage;
    private final ProgressBar progressBar;
    private final Label messageLabel;
    private final Label percentLabel;

    public LoadingDialog(Stage owner, String initialMessage) {

        // getString throws MissingResourceException if the title key is absent from the bundle.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        // JavaFX requires a Stage to be created on the JavaFX Application Thread, so the dialog
        // must be constructed there too.
        dialogStage = new Stage();
        dialogStage.initOwner(owner);
        dialogStage.initStyle(StageStyle.UTILITY);
        // APPLICATION_MODAL blocks input to every other window of the application while this one
        // is showing.
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.setResizable(false);
        dialogStage.setTitle(bundle.getString("progressBar.showAlert.title"));

        progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(300);
        progressBar.setStyle("-fx-accent: #13A33B;");

        messageLabel = new Label(initialMessage);
        percentLabel = new Label("0%");

        // 居中显示百分比
        StackPane progressPane = new StackPane(progressBar, percentLabel);
        progressPane.setAlignment(Pos.CENTER);
        percentLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: #333;");
        messageLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666;");

        HBox labelBox = new HBox(messageLabel);
        labelBox.setAlignment(Pos.CENTER_LEFT);
        labelBox.setPrefWidth(300);

        VBox root = new VBox(10, progressPane, labelBox);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(20));
        root.setStyle("-fx-background-color: white;");

        Scene scene = new Scene(root);
        dialogStage.setScene(scene);
    }

    /**
     * 绑定进度和状态文本
     */
    public void bindProgress(ReadOnlyDoubleProperty progress, ReadOnlyStringProperty text) {
        // After binding, calling setProgress or setText on these properties directly throws;
        // calling bindProgress again replaces the old bindings.
        progressBar.progressProperty().bind(progress);
        messageLabel.textProperty().bind(text);
        percentLabel.textProperty().bind(
                Bindings.createStringBinding(
                        () -> String.format("%.0f%%", progress.get() * 100),
                        progress
                )
        );
    }

    public void show() {
        // show returns at once, unlike showAndWait, so the caller carries on while the dialog
        // stays open.
        dialogStage.show();
    }

    public void close() {
        dialogStage.close();
    }
}
