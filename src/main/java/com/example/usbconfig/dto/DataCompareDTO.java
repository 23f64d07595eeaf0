package com.example.usbconfig.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 设备对比信息DTO
 */
@Data
public class DataCompareDTO {
    /**
     * 数据ID
     */
    private Long id;
    
    /**
     * 对比名称
     */
    private String dataCompareName;
    
    /**
     * 对比次数
     */
    private Integer dataCompareCount;
    
    /**
     * 设备序列号
     */
    private String deviceSn;
    
    /**
     * 开始时间
     */
    private LocalDateTime startTime;
    
    /**
     * 结束时间
     */
    private LocalDateTime endTime;
    
    /**
     * 创建时间
     */
    private LocalDateTime createTime;
}
