/*
 * Same two String fields as TripCodeInfoDTO; Lombok generates the accessors.
 */
package com.example.usbconfig.dto;

import lombok.Data;

@Data
public class TripInfoDTO {
    private String tripCode;

    private String tripDesc;
}
