package com.example.usbconfig.parser;

/**
 * 进度回调：
 * 由外部（Manager）实现，Parser 在内部解析数据时回调更新进度。
 */
@FunctionalInterface
public interface ProgressCallback {
    /**
     * @param percent 0.0~1.0 的进度比例
     * @param text    显示文本（例如 "已读数据 12/100"）
     */
    void update(double percent, String text);
}
