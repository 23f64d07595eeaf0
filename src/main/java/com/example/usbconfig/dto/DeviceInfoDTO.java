/*
 * Holds one USB device's configuration and status as a plain mutable bean. Lombok's @Data
 * generates the getters, setters, equals, hashCode and toString for these fields, with no
 * validation or cross-field checks. Every value is set and read through those accessors.
 */
package com.example.usbconfig.dto;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * 设备信息数据传输对象
 */
@Data
public class DeviceInfoDTO {
    // ==================== 设备基本信息 ====================
    private String deviceSn;                    // 设备SN号

    // ==================== 时间配置相关 ====================
    private Integer minutes;                    // 分钟数
    /**
     * Unlike the neighbouring Integer fields, this is a primitive int. It reads as 0 rather than
     * null when never set, so an unset value cannot be told apart from a real zero.
     */
    private int canRecordSeconds;               // 可记录时长(秒)
    private Integer workDays;                   // 工作天数
    private Integer dataPrecision;              // 数据精度
    private Integer dataCount;                  // 记录点数
    private Integer collectInterval;            // 采集间隔

    private Integer startDelay;                 // 启动延迟时间
    /**
     * Kept as a plain string beside the LocalDateTime fields, which carry no zone of their own.
     * Nothing in this class parses or checks it.
     */
    private String timeZone;                    // 时区

    // ==================== 报警配置相关 ====================
    private Integer alarmSign;                  // 报警标志位
    private Integer alarmHigh;                  // 高报警阈值
    private Integer alarmLow;                   // 低报警阈值
    private Integer stopMode;                   // 停止模式

    // ==================== 显示单位相关 ====================
    private Integer temperatureUnit;            // 温度单位
    private Integer pressureUnit;               // 压力单位
    private Integer unit;                       // 单位

    // ==================== 设备属性相关 ====================
    private Integer deviceProperty;             // 设备属性
    private Integer dataFormat;                 // 数据格式
    private Integer reportFormat;               // 报告格式
    private Integer reportLanguage;             // 报告语言
    private Integer customizeDay;               // 自定义天数
    private Integer productCode;                // 产品代码
    private String productModel;                // 产品型号
    private Integer startMode;                  // 启动模式
    private Integer userEnabledFeatures;        // 用户启用功能

    // ==================== 功能开关相关 ====================
    private Integer sensorSwitch;               // 传感器开关状态
    private Integer vibration;                  // 震动功能
    private Integer light;                      // 灯光功能
    private Integer startModeAppend;            // 启动模式补充
    private Integer temporaryReport;            // 临时报告功能
    private Integer pauseFunction;              // 暂停功能开关
    private Integer reuse;                      // 重用功能
    private Integer loopRecording;              // 循环记录
    private Integer highPrecision;              // 高精度模式
    private Integer sensorType;                 // 传感器类型

    // ==================== 设备状态相关 ====================
    private Integer batteryLevel;               // 电量
    /**
     * LocalDateTime holds no offset, so the instant it means depends on the zone the caller pairs
     * it with.
     */
    private LocalDateTime deviceTime;           // 设备当前时间
    /**
     * As a primitive boolean, this defaults to false, and Lombok names its getter isTimeBroken
     * rather than getTimeBroken.
     */
    private boolean timeBroken;                 // 时间是否异常
    private Integer deviceStatus;               // 设备状态
    private Integer useCount;                    // 使用次数
    private LocalDateTime startTime;            // 启动时间
    private Integer setMark;                    // 设置标记
    /**
     * Stays null until a list is assigned, so callers must check for null before iterating it.
     */
    private List<Integer> markList;             // 标记列表

}
