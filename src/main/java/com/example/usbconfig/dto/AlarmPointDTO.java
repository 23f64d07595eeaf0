package com.example.usbconfig.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 报警点
 */
@Data
public class AlarmPointDTO {
    /**
     * 报警状态
     */
    private Integer alarmStatus;

    /**
     * 报警区间标签（L1…L6）
     */
    private String alarmLabel;

    /**
     * 报警方式
     */
    private Integer alarmWay;

    /**
     * 报警属性
     */
    private Integer alarmProperty;

    /**
     * 报警类型
     */
    private Integer alarmType;

    /**
     * 报警延时
     */
    private Integer alarmDelay;

    /**
     * 报警阈值
     */
    private BigDecimal alarmThreshold;

    /**
     * 是否已报警
     */
    private Integer alarmFlag;
}
