/*
 * Carries a device's alarm points together with two password settings, software and report, each
 * given as an object, a length, a status and the password text; Lombok's @Data supplies the
 * accessors.
 */
package com.example.usbconfig.dto;

import java.util.List;

import lombok.Data;

/**
 * 报警信息：报警点与软件/报告密码
 */
@Data
public class AlarmInfoDTO {
    private List<AlarmPointDTO> alarmPointList;

    private Integer softwarePasswordObject;

    private Integer softwarePasswordLength;

    private Integer softwarePasswordStatus;

    private String softwarePassword;

    private Integer reportPasswordObject;

    private Integer reportPasswordLength;

    private Integer reportPasswordStatus;

    private String reportPassword;
}
