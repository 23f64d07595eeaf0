/*
 * Runs one lookup through DeviceDataRepository.queryOldDeviceInfo with the fixed argument 215 and
 * prints the returned object.
 */
package com.example.usbconfig.test;

import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.util.sql.DeviceDataRepository;

public class SQLiteExample {

    public static void main(String[] args) {
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(215);
        System.out.println(deviceInfoDTO);
    }
}
