/*
 * Paints a single text label for a JFreeChart JavaFX canvas, inside a translucent white box up and
 * to the right of a stored mouse position. Callers store the text and position with setLabelText,
 * and drawing happens only when the canvas next paints its overlays. A null or empty text draws
 * nothing.
 */
package com.example.usbconfig.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.event.OverlayChangeListener;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.overlay.OverlayFX;

public class LabelOverlayFX implements OverlayFX {
    private String labelText = "";
    private double mouseX;
    private double mouseY;

    public void setLabelText(String text, double x, double y) {
        this.labelText = text;
        this.mouseX = x;
        this.mouseY = y;
    }

    @Override
    public void paintOverlay(Graphics2D g2, ChartCanvas canvas) {
        if (labelText == null || labelText.isEmpty()) return;

        // 设置字体
        Font font = new Font("Arial", Font.PLAIN, 12);
        g2.setFont(font);
        g2.setColor(Color.BLACK);

        // 计算文本的边界
        FontMetrics metrics = g2.getFontMetrics();
        Rectangle2D bounds = metrics.getStringBounds(labelText, g2);
        // 获取鼠标位置并添加小的偏移（例如，右下方的10像素）
        double offsetX = mouseX + 10;  // 在x轴上加10像素
        double offsetY = mouseY - 10;  // 在y轴上减10像素，以避免文本与鼠标重叠

        // 设置Padding，给文本框留出内边距
        int padding = 6;

        // 绘制文本框背景（淡色透明背景）
        g2.setColor(new Color(255, 255, 255, 150)); // 白色背景，带有透明度
        // drawString takes y as the text baseline, so the box starts one text height plus the
        // padding above it. For example, a mouse at (100, 50) with text 14 px tall gives a
        // baseline at (110, 40) and a box from y=20 to y=46.
        g2.fillRect((int)(offsetX - padding), (int)(offsetY - bounds.getHeight() - padding),
                (int)(bounds.getWidth() + 2*padding), (int)(bounds.getHeight() + 2*padding));

        // 绘制文本
        g2.setColor(Color.BLACK);  // 黑色文本
        g2.drawString(labelText, (float)offsetX, (float)offsetY);
    }

    @Override
    public void addChangeListener(OverlayChangeListener listener) {}

    @Override
    public void removeChangeListener(OverlayChangeListener listener) {}

    @Override
    public void paintOverlay(Graphics2D g2, ChartPanel chartPanel) {}
}
