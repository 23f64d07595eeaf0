/*
 * Writes one device read-out to the database, in a fixed order keyed on a history record. The
 * history row is saved first, and its id is passed to every later save, so nothing is written
 * unless that id is positive. The protocol type from ConfigContext picks between the USB_V2
 * repository methods and the methods shared by PRE_V1 and USB_V1. Each save runs only when the
 * results it reads report isSuccess. Data points and the limit point go last because they need a
 * serial number derived from the earlier results.
 */
package com.example.usbconfig.util.sql;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.core.CommonResult;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.DataInfoDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.ProtocolType;

import java.util.Collections;
import java.util.List;

/**
 * Stateless; it has only the one static entry point, and all persistence goes through
 * DeviceDataRepository.
 */
public class DataSaver {

    /**
     * 保存或更新设备数据的主方法
     * 该方法会处理设备信息、数据点、告警点、配置设置等相关数据的保存
     *
     * @param deviceSetResult   设备设置信息
     * @param deviceInfoResult  设备基础信息
     * @param alarmInfoResult   告警配置信息
     * @param dataInfoResult    数据点信息
     * @param tripInfoResult  行程信息
     */
    public static void saveDeviceData(
            CommonResult<DeviceSetDTO> deviceSetResult,
            CommonResult<DeviceInfoDTO> deviceInfoResult,
            CommonResult<AlarmInfoDTO> alarmInfoResult,
            CommonResult<DataInfoDTO> dataInfoResult,
            CommonResult<TripInfoDTO> tripInfoResult) {
        // 初始化变量并从上下文中获取必要的数据
        ProtocolType protocolType = ConfigContext.getProtocolType();
        // Both lists fall back to empty when their result or its data is missing.
        List dataPointList = dataInfoResult != null && dataInfoResult.getData() != null
                ? dataInfoResult.getData().getDataPointList() : Collections.emptyList();
        // Raw List types are passed straight to the repository methods; when a result is missing,
        // the empty fallback lets later saves run with no points.
        List alarmPointList = alarmInfoResult != null && alarmInfoResult.getData() != null
                ? alarmInfoResult.getData().getAlarmPointList() : Collections.emptyList();
        
        // 保存或更新历史记录
        int historyId = DeviceDataRepository.saveHistoryInfo(
                deviceSetResult.getData(),
                deviceInfoResult.getData(),
                tripInfoResult.getData(),
                dataPointList);
        // 如果历史记录保存失败，提前返回
        if (historyId <= 0) {
            // Returns when the history id is zero or negative, so none of the following records is
            // written without a history row to link to.
            return;
        }
        // 设备配置信息和设备基础信息都成功时，保存设备配置信息
        if (deviceSetResult != null && deviceSetResult.isSuccess() &&
                deviceInfoResult != null && deviceInfoResult.isSuccess()) {

            // Needs both the set result and the info result to succeed, because it stores fields
            // from each.
            DeviceDataRepository.saveDeviceSetInfo(
                    deviceInfoResult.getData(), deviceSetResult.getData(), protocolType, historyId);
        }

        // 处理设备基础信息（仅在设备信息成功时）
        if (deviceInfoResult != null && deviceInfoResult.isSuccess()) {
            // USB_V2 device info also takes the set data, while PRE_V1 and USB_V1 use device info
            // alone; any other protocol type saves no device info.
            switch (protocolType) {
                case USB_V2:
                    DeviceDataRepository.saveDeviceInfo(
                            deviceInfoResult.getData(),
                            deviceSetResult.getData(),
                            historyId);
                    break;
                case PRE_V1:
                case USB_V1:
                    DeviceDataRepository.saveOldDeviceInfo(deviceInfoResult.getData(), historyId);
                    break;
                default:
                    break;
            }
        }
        // 处理告警信息（仅在设备信息和告警信息都成功时）
        if (deviceInfoResult != null && deviceInfoResult.isSuccess() &&
                alarmInfoResult != null && alarmInfoResult.isSuccess()) {
            // For each protocol, the alarm summary is saved first and then the individual alarm
            // points, both under the same history id.
            switch (protocolType) {
                case USB_V2:
                    DeviceDataRepository.saveUsbV2AlarmInfo(
                            deviceInfoResult.getData(),
                            alarmInfoResult.getData(),
                            alarmPointList,
                            historyId);
                    DeviceDataRepository.saveUsbV2AlarmPoints(
                            deviceInfoResult.getData(),
                            alarmPointList,
                            historyId);
                    break;
                case PRE_V1:
                case USB_V1:
                    DeviceDataRepository.saveAlarmInfo(
                            deviceInfoResult.getData(),
                            alarmInfoResult.getData(),
                            alarmPointList,
                            historyId);
                    DeviceDataRepository.saveAlarmPoints(
                            deviceInfoResult.getData(),
                            alarmPointList,
                            historyId);
                    break;
                default:
                    break;
            }

        }

        // 根据协议版本处理行程信息
        switch (protocolType) {
            // Trip saving is gated on the device info and alarm results succeeding; the trip
            // result's own success flag is not checked.
            case USB_V2:
                if (deviceInfoResult != null && deviceInfoResult.isSuccess() &&
                        alarmInfoResult != null && alarmInfoResult.isSuccess()) {
                    DeviceDataRepository.saveUsbV2TripInfo(
                            deviceSetResult.getData(),
                            tripInfoResult.getData(),
                            historyId);
                }
                break;
            case PRE_V1:
            case USB_V1:
                if (deviceInfoResult != null && deviceInfoResult.isSuccess() &&
                        alarmInfoResult != null && alarmInfoResult.isSuccess()) {
                    DeviceDataRepository.saveTripInfo(
                            deviceInfoResult.getData(),
                            tripInfoResult.getData(),
                            historyId);
                }
                break;
            default:
                break;
        }
        String sn;
        // For USB_V2, the device id from the set data is preferred as the serial number, and the
        // device info's SN is used when the set data is null; other protocols always take the SN
        // from device info.
        if (protocolType == ProtocolType.USB_V2) {
            if (deviceSetResult.getData() != null) {
                sn = deviceSetResult.getData().getDeviceId();
            } else {
                sn = deviceInfoResult.getData().getDeviceSn();
            }
        } else {
            sn = deviceInfoResult.getData().getDeviceSn();
        }
        // 保存数据点
        if(dataInfoResult != null && dataInfoResult.isSuccess()) {
            // Data points are saved only when their read succeeded; dataPointList is already empty
            // when the result or its data is missing.
            DeviceDataRepository.saveBatchDataPoints(sn, dataPointList,historyId);
        }
        // 最后保存极值数据点
        DeviceDataRepository.saveLimitDataPoint(deviceInfoResult.getData(),
                deviceSetResult.getData(),
                dataPointList,alarmPointList,historyId);
    }
}
