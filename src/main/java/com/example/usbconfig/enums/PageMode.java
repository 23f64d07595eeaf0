package com.example.usbconfig.enums;

/**
 * 页面模式
 */
public enum PageMode {
    /**
     * Constants carry no explicit codes, so reordering them changes ordinal() and any value
     * persisted by ordinal.
     */
    OLD_GRAPH,                  // 旧设备实时温度曲线
    OLD_HISTORY_GRAPH,          // 旧设备历史温度曲线
    GRAPH,                      // 实时温度曲线
    HISTORY_GRAPH,              // 历史温度曲线
    PRESSURE_GRAPH,             // 实时压力曲线
    PRESSURE_HISTORY_GRAPH,     // 历史压力曲线
    DATA_COMPARE_GRAPH,         // 数据比对图
    OVERVIEW,                   // 设备概览页面
    CONFIG,                     // 配置页面
    HISTORY,                    // 历史数据页面
    DATA_COMPARE                // 数据比对页面
}
