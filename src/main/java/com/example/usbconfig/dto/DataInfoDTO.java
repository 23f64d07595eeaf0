package com.example.usbconfig.dto;

import java.util.List;

import lombok.Data;

/**
 * 数据信息DTO
 */
@Data
public class DataInfoDTO {
    /**
     * 数据包编号
     */
    private Integer packetNo;
    
    /**
     * 数据点列表
     */
    private List<DataPointDTO> dataPointList;
}
