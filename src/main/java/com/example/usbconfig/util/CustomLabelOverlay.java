/*
 * Draws a multi-line text label on a Swing ChartPanel at a stored point. setLabelText stores the
 * text and the position. The ChartPanel paintOverlay measures the lines, keeps the box inside the
 * panel, then draws a shadow, a translucent white rounded box, a black border and the text. The
 * ChartCanvas paint method, the listener methods and fireOverlayChanged have empty bodies, so
 * nothing is drawn on a canvas and no listener is told of changes.
 */
package com.example.usbconfig.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.event.OverlayChangeListener;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.overlay.OverlayFX;

/**
 * @description: 自定义标签覆盖层
 **/
public class CustomLabelOverlay implements OverlayFX {

    /**
     * Lines are split on newline characters and drawn one per row.
     */
    private String labelText;

    // 标签位置（面板坐标）
    private Point2D location;

    // 设置标签内容和位置
    public void setLabelText(String labelText, Point2D location) {
        // Setting either value to null hides the label at the next paint.
        this.labelText = labelText;
        this.location = location;
        fireOverlayChanged();
    }

    @Override
    public void paintOverlay(Graphics2D g2, ChartCanvas chartCanvas) {

    }

    @Override
    public void paintOverlay(Graphics2D g2, ChartPanel chartPanel) {
        if (labelText == null || location == null) {
            return;
        }
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // 计算标签大小并绘制
        int labelMargin = 10;
        int labelArc = 4;
        Font font = g2.getFont();
        // Two points larger than the current font; g2 keeps this font, so both the measuring and
        // the drawing below use it.
        font = font.deriveFont(font.getSize2D() + 2f);
        g2.setFont(font);
        FontMetrics fm = g2.getFontMetrics();
        String[] parts = labelText.split("\n");
        int labelMaxWidth = 0;
        for (String s : parts) {
            int width = fm.stringWidth(s);
            if (width > labelMaxWidth) {
                labelMaxWidth = width;
            }
        }
        // Example: a widest line of 100 px and 2 lines of 15 px height give a 120 by 50 box.
        int labelWidth = labelMaxWidth + labelMargin * 2;
        int labelHeight = fm.getHeight() * parts.length + labelMargin * 2;
        double labelX = location.getX();
        // The top edge sits 10 px above the anchor point.
        double labelY = location.getY() - labelMargin;
        // Left is clamped before right. If the box is wider than the panel, the right clamp wins
        // and the box starts left of 0.
        if (labelX < labelMargin) {
            labelX = labelMargin;
        }
        if (labelX + labelWidth > chartPanel.getWidth()) {
            labelX = chartPanel.getWidth() - labelWidth;
        }
        if (labelY < labelMargin) {
            labelY = labelMargin;
        }
        if (labelY + labelHeight > chartPanel.getHeight()) {
            labelY = chartPanel.getHeight() - labelHeight;
        }
        RoundRectangle2D labelBox = new RoundRectangle2D.Double(labelX, labelY, labelWidth, labelHeight, labelArc, labelArc);
        g2.setColor(new Color(0, 0, 50, 50));
        // The shadow is a plain rectangle offset 2 px right and down, filled first so the box
        // covers most of it.
        g2.fill(new Rectangle2D.Double(labelBox.getX() + 2, labelBox.getY() + 2, labelWidth, labelHeight));
        Color c = new Color(255, 255, 255, 200);
        g2.setColor(c);
        g2.fill(labelBox);
        g2.setColor(Color.BLACK);
        g2.draw(labelBox);
        g2.setColor(Color.BLACK);
        int textOffset = labelMargin + 0;
        int textX = (int) (labelX + labelMargin);
        for (String s : parts) {
            // The first baseline is labelY plus 20 px, and each later line is one font height
            // lower.
            g2.drawString(s, textX, (int) (labelY + textOffset + labelMargin));
            textOffset += fm.getHeight();
        }
    }

    @Override
    public void addChangeListener(OverlayChangeListener listener) {
    }

    @Override
    public void removeChangeListener(OverlayChangeListener listener) {
    }

    private void fireOverlayChanged() {

    }
}
