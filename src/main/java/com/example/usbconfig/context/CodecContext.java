/*
 * Keeps the application's primary JavaFX Stage in one static field, which the setter fills and any
 * code reads.
 */
package com.example.usbconfig.context;

import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CodecContext {
    /**
     * 主舞台
     */
    private static Stage primaryStage;

    public static Stage getPrimaryStage() {
        return primaryStage;
    }

    public static void setPrimaryStage(Stage primaryStage) {
        CodecContext.primaryStage = primaryStage;
    }

}
