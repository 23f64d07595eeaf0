/*
 * Builds the main window Scene around the windows root node and keeps it in a static field for
 * shared use.
 */
package com.example.usbconfig.context;

import javafx.scene.Scene;
import javafx.scene.layout.StackPane;

/**
 * 特殊区域，通常主界面
 */
public class SceneContext {

    /** 主窗口场景 */
    private static  Scene windowsScene;
    /**
     * 在类加载时初始化（确保最早可用）
     */
    static {
        // Runs once, when the class loads, so the scene already exists on the first access.
        initWindowsScene();
    }

    /**
     * 以主窗口根节点初始化主窗口场景
     */
    public static void initWindowsScene() {
        StackPane windowsRoot = FxmlContext.getWindowsRoot();
        windowsScene = new Scene(windowsRoot);
    }

    // ================= Getter =================

    public static Scene getWindowsScene() {
        return windowsScene;
    }


}
