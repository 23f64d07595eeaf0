package com.example.usbconfig.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 完成配置信息DTO
 */
@Data
public class ConfigCompleteDTO {
    /**
     * 配置完成时间
     */
    private LocalDateTime configCompleteTime;
    
    /**
     * 时区
     */
    private String timeZone;
}
