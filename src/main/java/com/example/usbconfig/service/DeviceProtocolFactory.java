/*
 * Picks the codec for the device set, device info, alarm and trip units from the protocol type
 * held in ConfigContext at call time. USB_V1 maps to the Old codecs, USB_V2 to the unprefixed
 * codecs and PRE_V1 to the Pressure codecs. Each call returns a new codec, so a protocol change in
 * the context takes effect on the next lookup. The protocol type must be set before any lookup. A
 * null value makes the enum switch throw NullPointerException, and any other constant throws
 * IllegalArgumentException.
 */
package com.example.usbconfig.service;

import com.example.usbconfig.codec.AlarmInfoCodec;
import com.example.usbconfig.codec.DeviceInfoCodec;
import com.example.usbconfig.codec.DeviceSetCodec;
import com.example.usbconfig.codec.OldAlarmInfoCodec;
import com.example.usbconfig.codec.OldDeviceInfoCodec;
import com.example.usbconfig.codec.OldDeviceSetCodec;
import com.example.usbconfig.codec.OldTripInfoCodec;
import com.example.usbconfig.codec.Pressure.PressureAlarmInfoCodec;
import com.example.usbconfig.codec.Pressure.PressureDeviceInfoCodec;
import com.example.usbconfig.codec.Pressure.PressureDeviceSetCodec;
import com.example.usbconfig.codec.Pressure.PressureTripInfoCodec;
import com.example.usbconfig.codec.TripInfoCodec;
import com.example.usbconfig.codec.UnitInfoCodec;
import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.TripInfoDTO;

/**
 * 根据当前协议类型选择对应编解码实现。
 */
public class DeviceProtocolFactory {
    public UnitInfoCodec<DeviceSetDTO> getDeviceSetCodec() {
        return switch (ConfigContext.getProtocolType()) {
            case USB_V1 -> new OldDeviceSetCodec();
            case USB_V2 -> new DeviceSetCodec();
            case PRE_V1 -> new PressureDeviceSetCodec();
            // This branch is reached by any protocol constant without a case here. The message
            // reads the context value a second time.
            default -> throw new IllegalArgumentException("未知协议类型: " + ConfigContext.getProtocolType());
        };
    }

    public UnitInfoCodec<DeviceInfoDTO> getDeviceInfoCodec() {
        return switch (ConfigContext.getProtocolType()) {
            case USB_V1 -> new OldDeviceInfoCodec();
            case USB_V2 -> new DeviceInfoCodec();
            case PRE_V1 -> new PressureDeviceInfoCodec();
            default -> throw new IllegalArgumentException("未知协议类型: " + ConfigContext.getProtocolType());
        };
    }

    public UnitInfoCodec<AlarmInfoDTO> getAlarmInfoCodec() {
        return switch (ConfigContext.getProtocolType()) {
            case USB_V1 -> new OldAlarmInfoCodec();
            case USB_V2 -> new AlarmInfoCodec();
            case PRE_V1 -> new PressureAlarmInfoCodec();
            default -> throw new IllegalArgumentException("未知协议类型: " + ConfigContext.getProtocolType());
        };
    }

    public UnitInfoCodec<TripInfoDTO> getTripInfoCodec() {
        return switch (ConfigContext.getProtocolType()) {
            case USB_V1 -> new OldTripInfoCodec();
            case USB_V2 -> new TripInfoCodec();
            case PRE_V1 -> new PressureTripInfoCodec();
            default -> throw new IllegalArgumentException("未知协议类型: " + ConfigContext.getProtocolType());
        };
    }
}
