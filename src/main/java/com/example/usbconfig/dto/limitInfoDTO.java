/*
 * Wraps one list of LimitPointDTO, which stays null until set.
 */
package com.example.usbconfig.dto;

import java.util.List;

import lombok.Data;

@Data
public class limitInfoDTO {
    private List<LimitPointDTO> limitPointList;
}
