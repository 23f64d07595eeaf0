/*
 * Describes one measured point of a history record, linked by historyId, with its time,
 * temperature, humidity, pressure and alarm type, property and label; @Data generates its
 * accessors, equals, hashCode and toString.
 */
package com.example.usbconfig.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class LimitPointDTO {
    /**
     * 数据编号
     */
    private Integer dataNum;

    /**
     * 历史记录ID
     */
    private Integer historyId;

    /**
     * 数据时间
     */
    private LocalDateTime dataTime;

    /**
     * 温度值
     */
    private BigDecimal temperature;

    /**
     * 湿度值
     */
    private BigDecimal humidity;

    /**
     * 压力值
     */
    private BigDecimal pressure;

    /**
     * 报警类型
     */
    private Integer alarmType;

    /**
     * 报警属性
     */
    private Integer alarmProperty;

    /**
     * 报警标签
     */
    private String alarmLabel;
}
