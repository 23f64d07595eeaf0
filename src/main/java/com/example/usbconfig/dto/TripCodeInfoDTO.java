/*
 * Pairs a trip code with its description; Lombok generates the accessors.
 */
package com.example.usbconfig.dto;

import lombok.Data;

@Data
public class TripCodeInfoDTO {
    private String tripCode;
    private String tripDesc;
}
