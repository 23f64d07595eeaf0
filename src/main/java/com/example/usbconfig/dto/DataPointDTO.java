package com.example.usbconfig.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 数据点信息DTO
 */
@Data
public class DataPointDTO {
    /**
     * 数据序号
     */
    private Integer dataNum;
    
    /**
     * 历史ID
     */
    private Integer historyId;
    
    /**
     * 数据时间
     */
    private LocalDateTime dataTime;
    
    /**
     * 温度
     */
    private BigDecimal temperature;
    
    /**
     * 湿度
     */
    private BigDecimal humidity;
    
    /**
     * 气压
     */
    private BigDecimal pressure;
    
    /**
     * 是否标记
     */
    private boolean isMark = false;
}
