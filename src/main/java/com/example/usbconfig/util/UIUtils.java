/*
 * Builds a dimming layer that tracks the size of a given content pane. It holds a black rectangle
 * at 55% opacity, and both the rectangle and the layer bind their size to the pane's width and
 * height properties.
 */
package com.example.usbconfig.util;

import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * UI 工具类，用于 JavaFX UI 相关的操作
 */
public class UIUtils {

    /**
     * 创建模糊遮罩层
     * 
     * @param mainContentPane 主内容区域面板，用于绑定遮罩层的尺寸
     * @return 创建的遮罩层 StackPane
     */
    public static StackPane createBlurOverlay(StackPane mainContentPane) {
        StackPane blurOverlay = new StackPane();
        blurOverlay.getStyleClass().add("blur-overlay");
        
        // 创建一个带透明度的矩形作为遮罩层
        Rectangle overlayRect = new Rectangle();
        // Alpha 0.55 lets the content behind the layer show through, darkened.
        overlayRect.setFill(Color.rgb(0, 0, 0, 0.55));
        overlayRect.widthProperty().bind(mainContentPane.widthProperty());
        overlayRect.heightProperty().bind(mainContentPane.heightProperty());
        
        // Mouse events pass through the layer to the nodes beneath it.
        blurOverlay.setMouseTransparent(true);
        blurOverlay.getChildren().add(overlayRect);
        
        // 设置遮罩层的大小以匹配内容区域
        blurOverlay.prefWidthProperty().bind(mainContentPane.widthProperty());
        blurOverlay.prefHeightProperty().bind(mainContentPane.heightProperty());
        
        return blurOverlay;
    }
}
