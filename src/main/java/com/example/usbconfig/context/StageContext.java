/*
 * Holds the single primary JavaFX Stage in a public static field that code reads directly or
 * through the accessors.
 */
package com.example.usbconfig.context;

import javafx.stage.Stage;

public class StageContext {
    /** 主舞台对象（整个应用唯一） */
    public static Stage primaryStage;

    public static  Stage getPrimaryStage() {
        return primaryStage;
    }
    public static void setPrimaryStage(Stage primaryStage) {
        StageContext.primaryStage = primaryStage;
    }

}
