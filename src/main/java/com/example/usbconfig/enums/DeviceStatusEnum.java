/*
 * Maps integer device status codes to named states with Chinese display labels; lookup is a linear
 * scan over the constants.
 */
package com.example.usbconfig.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 设备状态
 *
 */
@Getter
@AllArgsConstructor
public enum DeviceStatusEnum {

    NOT_RUN(0xfe, "未开机"),
    LOGGING(0xfc, "工作中"),
    BUTTON_STOP(0x01, "按键关机"),
    USB_STOP(0x02, "插入USB关机"),
    AUTO_STOP(0x03, "自动关机"),

    SOFTWARE_STOP(0x04, "软件关机");

    private Integer code;

    private String name;

    // 通过code获取枚举
    public static DeviceStatusEnum getDeviceStatusByCode(Integer code) {
        for (DeviceStatusEnum deviceStatusEnum : DeviceStatusEnum.values()) {
            if(deviceStatusEnum.code.equals(code)) {
                return deviceStatusEnum;
            }
        }
        // A code matching no constant, or a null code, yields null, so callers must check the
        // result.
        return null;
    }
}
