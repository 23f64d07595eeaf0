/*
 * Carries probe data in boxed fields that may be null: packet number, position, external and
 * internal probe counts, type, and each of two readings' type, unit, precision and range.
 */
package com.example.usbconfig.dto;

import lombok.Data;

@Data
public class ProbeInfoDTO {
    private Integer packetNo;

    private Integer probePosition;       //探头位置

    private Integer externalProbe;        // 外部探头的数量

    private Integer internalProbe;       //内部探头数量

    private Integer probeType ;

    // 数据1字段
    private Integer data1Type;
    private Integer data1Unit;
    private Integer data1Precision;
    /**
     * The bounds are Long, wider than the Integer fields.
     */
    private Long data1MaxValue;
    private Long data1MinValue;

    // 数据2字段
    private Integer data2Type;
    private Integer data2Unit;
    private Integer data2Precision;
    private Long data2MaxValue;
    private Long data2MinValue;
}
