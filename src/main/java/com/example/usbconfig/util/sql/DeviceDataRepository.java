/*
 * Persists one device read into SQLite and reads it back. Each read is anchored by a history_info
 * row, and the id that saveHistoryInfo generates for it keys the device_set, device_info,
 * alarm_info, alarm_point, trip_info, data_point and data_limit_point rows written by the other
 * save methods, so saveHistoryInfo runs first to supply that id. Re-reads of the same recording
 * share a fingerprint built from serial, first and last data time and point count. The bulk point
 * savers skip storage when another history with that fingerprint already holds rows, and the point
 * readers redirect through getPhysicalHistoryId to the history that owns them. Protocol type,
 * taken from ConfigContext or passed in, decides whether the serial comes from
 * DeviceSetDTO.getDeviceId or DeviceInfoDTO.getDeviceSn; comparison sets, soft deletion and the
 * unifyData backfill also live here.
 */
package com.example.usbconfig.util.sql;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataCompareDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.HistoryInfoDTO;
import com.example.usbconfig.dto.LimitPointDTO;
import com.example.usbconfig.dto.TripCodeInfoDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.AlarmTriggerUtils;
import com.example.usbconfig.util.DeviceInfoUtils;
import com.example.usbconfig.util.LoggingUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 专门负责设备数据在 SQLite 中的持久化（CRUD）。
 * 包含设备配置、数据点、限值点、历史统计以及数据比较相关的逻辑。
 */
public class DeviceDataRepository {
    /**
     * Holds the id returned by the latest successful saveHistoryInfo insert in this process, and
     * getCurrentHistoryId hands it out. Being static, it is shared by every caller. A
     * saveHistoryInfo call that finds no data points returns 0 without touching it, so the
     * previous value survives.
     */
    private static int currentHistoryId = 0; // 初始值为 0，表示未使用过
    /**
     * 保存设备设置信息。
     */
    public static void saveDeviceSetInfo(DeviceInfoDTO deviceInfo, DeviceSetDTO deviceSetDTO, ProtocolType protocolType, int historyId) {
        // The INSERT below lists every one of these columns, so the checks run first on each call.
        // The same set is repeated in queryDeviceSetInfo, so either method can run first against a
        // table of the older layout.
        SQLiteUtils.ensureColumnExists("device_set", "placeholder", "INTEGER"); // 新增占位符列
        SQLiteUtils.ensureColumnExists("device_set", "device_code", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_set", "product_model", "TEXT");
        SQLiteUtils.ensureColumnExists("device_set", "set_loop_record", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_set", "set_shutdown", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_set", "set_high_precision", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_set", "set_mark_flag", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_set", "vibration", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_set", "light", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_set", "start_mode", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_set", "data_type_flags", "TEXT");
        SQLiteUtils.ensureColumnExists("device_set", "pdf_lang_flags", "TEXT");
        SQLiteUtils.ensureColumnExists("device_set", "config_time", "DATETIME");
        // The twenty-nine placeholders follow the column order exactly, while updated_at takes
        // CURRENT_TIMESTAMP from SQLite. The executeUpdate arguments keep the same order: for
        // example, getEnabledFeatures goes into set_new_features, getSetUseNumber into use_number
        // and getStartModeFlags into start_mode.
        String sql = "INSERT INTO device_set (device_sn, device_type, placeholder, capacity_max, ex_probe, set_pause, set_restart, set_report, alarm_point_num, second_interval, set_new_features, work_days_max, csv_capacity_max, firmware_version, mark, use_number, device_code, product_model, set_loop_record, set_shutdown, set_high_precision, set_mark_flag, vibration, light, start_mode, data_type_flags, pdf_lang_flags, config_time, updated_at, history_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, ?)";
        boolean isUsbV2 = protocolType == ProtocolType.USB_V2;
        // For USB_V2 the serial comes from DeviceSetDTO and the mark list from DeviceInfoDTO. For
        // every other protocol it is the reverse: serial from DeviceInfoDTO and marks from
        // DeviceSetDTO.
        String effectiveDeviceId = isUsbV2 ? deviceSetDTO.getDeviceId() : deviceInfo.getDeviceSn();
        String markStr = isUsbV2 ? formatIntListToString(deviceInfo.getMarkList()) : formatIntListToString(deviceSetDTO.getMarkList());

        // 将新增的设备配置字段以逗号分隔字符串形式持久化
        String dataTypeFlagsStr = formatIntListToString(deviceSetDTO.getDataTypeFlags());
        // Lists are flattened by formatIntListToString, so [1, 4, 7] is stored as "1,4,7" and a
        // null or empty list as an empty string. queryDeviceSetInfo turns them back with
        // parseStringToIntList.
        String pdfLangFlagsStr = formatIntListToString(deviceSetDTO.getPdfLanguageFlags());

        // historyId is the last argument and binds to history_id, the column that
        // queryDeviceSetInfo later filters on.
        SQLiteUtils.executeUpdate(sql, effectiveDeviceId, deviceSetDTO.getDeviceType(), deviceSetDTO.getPlaceholder(), deviceSetDTO.getCapacityMax(), deviceSetDTO.getExProbe(), deviceSetDTO.getSetPause(), deviceSetDTO.getSetRestart(), deviceSetDTO.getSetReport(), deviceSetDTO.getAlarmPointNum(), deviceSetDTO.getSecondInterval(), deviceSetDTO.getEnabledFeatures(), deviceSetDTO.getWorkDaysMax(), deviceSetDTO.getCsvCapacityMax(), deviceSetDTO.getFirmwareVersion(), markStr, deviceSetDTO.getSetUseNumber(), deviceSetDTO.getDeviceCode(), deviceSetDTO.getProductModel(), deviceSetDTO.getSetLoopRecord(), deviceSetDTO.getSetShutdown(), deviceSetDTO.getSetHighPrecision(), deviceSetDTO.getSetMarkFlag(), deviceSetDTO.getVibration(), deviceSetDTO.getLight(), deviceSetDTO.getStartModeFlags(), dataTypeFlagsStr, pdfLangFlagsStr, deviceSetDTO.getConfigTime(), historyId);
    }

    /**
     * 查询设备设置信息。
     */
    public static DeviceSetDTO queryDeviceSetInfo(int historyId) {
        // These are the same column checks as in saveDeviceSetInfo. They come before the SELECT
        // because the row mapper reads each of these columns by name.
        SQLiteUtils.ensureColumnExists("device_set", "placeholder", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_set", "device_code", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_set", "product_model", "TEXT");
        SQLiteUtils.ensureColumnExists("device_set", "set_loop_record", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_set", "set_shutdown", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_set", "set_high_precision", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_set", "set_mark_flag", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_set", "vibration", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_set", "light", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_set", "start_mode", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_set", "data_type_flags", "TEXT");
        SQLiteUtils.ensureColumnExists("device_set", "pdf_lang_flags", "TEXT");
        SQLiteUtils.ensureColumnExists("device_set", "config_time", "DATETIME");
        String sql = "SELECT * FROM device_set WHERE history_id = ?";
        // The mapper fills a new DTO per row. An SQLException in the outer try is printed and the
        // partly filled DTO is still returned, so callers can get an object with some fields left
        // at their defaults.
        List<DeviceSetDTO> deviceSetDTOList = SQLiteUtils.executeQuery(sql, rs -> {
            DeviceSetDTO deviceSetDTO = new DeviceSetDTO();
            try {
                deviceSetDTO.setDeviceId(rs.getString("device_sn"));
                deviceSetDTO.setDeviceType(rs.getString("device_type"));
                deviceSetDTO.setDeviceCode(rs.getInt("device_code"));
                deviceSetDTO.setProductModel(rs.getString("product_model"));
                deviceSetDTO.setFirmwareVersion(rs.getInt("firmware_version"));
                deviceSetDTO.setCapacityMax(rs.getInt("capacity_max"));
                deviceSetDTO.setCsvCapacityMax(rs.getInt("csv_capacity_max"));
                deviceSetDTO.setPlaceholder(rs.getInt("placeholder"));
                deviceSetDTO.setExProbe(rs.getInt("ex_probe"));
                deviceSetDTO.setAlarmPointNum(rs.getInt("alarm_point_num"));
                deviceSetDTO.setSecondInterval(rs.getInt("second_interval"));
                deviceSetDTO.setWorkDaysMax(rs.getInt("work_days_max"));
                deviceSetDTO.setSetUseNumber(rs.getInt("use_number"));
                deviceSetDTO.setEnabledFeatures(rs.getInt("set_new_features"));
                deviceSetDTO.setSetPause(rs.getInt("set_pause"));
                deviceSetDTO.setSetRestart(rs.getInt("set_restart"));
                deviceSetDTO.setSetReport(rs.getInt("set_report"));
                // 新增字段读取
                try {
                    deviceSetDTO.setSetLoopRecord(rs.getInt("set_loop_record"));
                } catch (SQLException e) {
                    deviceSetDTO.setSetLoopRecord(0);
                }
                deviceSetDTO.setSetShutdown(rs.getInt("set_shutdown"));
                deviceSetDTO.setSetHighPrecision(rs.getInt("set_high_precision"));
                deviceSetDTO.setSetMarkFlag(rs.getInt("set_mark_flag"));
                deviceSetDTO.setVibration(rs.getInt("vibration"));
                deviceSetDTO.setLight(rs.getInt("light"));
                deviceSetDTO.setStartModeFlags(rs.getInt("start_mode"));
                // This reuses parseStringToIntList, so a null or empty mark becomes an empty list
                // and blanks between commas are dropped.
                deviceSetDTO.setMarkList(parseStringToIntList(rs.getString("mark")));

                // 解析数据类型、语言、配置时间
                deviceSetDTO.setDataTypeFlags(parseStringToIntList(rs.getString("data_type_flags")));
                deviceSetDTO.setPdfLanguageFlags(parseStringToIntList(rs.getString("pdf_lang_flags")));
                // config_time may be stored with a space between date and time. Replacing the
                // space with 'T' gives the ISO form that LocalDateTime.parse expects. Any parse
                // failure is swallowed and configTime stays unset.
                String timeStr = rs.getString("config_time");
                if (timeStr != null && !timeStr.isEmpty()) {
                    try {
                        deviceSetDTO.setConfigTime(java.time.LocalDateTime.parse(timeStr.replace(" ", "T")));
                    } catch (Exception ignored) {}
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return deviceSetDTO;
        }, historyId);

        // With no row for the history id the list is empty and null is returned. With several
        // rows, only the first one the query yields is used.
        return deviceSetDTOList.stream().findFirst().orElse(null);
    }

    /**
     * 将逗号分隔的字符串转换为 List<Integer>。
     */
    private static List<Integer> parseStringToIntList(String str) {
        // Null, empty or whitespace-only input gives an immutable empty list.
        if (str == null || str.trim().isEmpty()) return Collections.emptyList();
        // Each piece is trimmed and blank pieces are skipped, so " 1, ,3" becomes [1, 3]. A
        // non-numeric piece makes Integer.valueOf throw NumberFormatException, which is not caught
        // here.
        return Arrays.stream(str.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(Integer::valueOf)
                .collect(Collectors.toList());
    }

    /**
     * 查询老版本设备设置信息。
     */
    public static DeviceSetDTO queryDeviceSetInfoOld(int historyId) {
        // Reads only the subset of device_set columns that the older layout has, and makes no
        // column checks first.
        String sql = "SELECT * FROM device_set WHERE history_id = " + historyId;
        List<DeviceSetDTO> deviceInfoList = SQLiteUtils.executeQuery(sql, rs -> {
            DeviceSetDTO deviceSetDTO = new DeviceSetDTO();
            deviceSetDTO.setDeviceType(rs.getString("device_type"));
            deviceSetDTO.setCapacityMax(rs.getInt("capacity_max"));
            deviceSetDTO.setExProbe(rs.getInt("ex_probe"));
            deviceSetDTO.setSetPause(rs.getInt("set_pause"));
            deviceSetDTO.setSetRestart(rs.getInt("set_restart"));
            deviceSetDTO.setSetReport(rs.getInt("set_report"));
            deviceSetDTO.setAlarmPointNum(rs.getInt("alarm_point_num"));
            deviceSetDTO.setSecondInterval(rs.getInt("second_interval"));
            // Unlike parseStringToIntList, pieces are not filtered for blanks, so a mark such as
            // "1,,2" hands Integer.valueOf an empty string and throws NumberFormatException.
            String markStr = rs.getString("mark");
            if (markStr == null || markStr.isEmpty()) {
                deviceSetDTO.setMarkList(Collections.emptyList());
            } else {
                List<Integer> markList = Arrays.stream(markStr.split(",")).map(String::trim).map(Integer::valueOf).collect(Collectors.toList());
                deviceSetDTO.setMarkList(markList);
            }
            deviceSetDTO.setSetUseNumber(rs.getInt("use_number"));
            return deviceSetDTO;
        });
        // Returns null when the history id has no device_set row.
        return deviceInfoList.stream().findFirst().orElse(null);
    }

    /**
     * 保存设备基础信息。
     */
    public static void saveDeviceInfo(DeviceInfoDTO deviceInfo, DeviceSetDTO deviceSet, int historyId) {
        // The columns from pressure_unit through use_count are named in the INSERT below, so they
        // are checked first. device_time is not part of this statement.
        SQLiteUtils.ensureColumnExists("device_info", "pressure_unit", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_info", "loop_record", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_info", "vibration", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_info", "light", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_info", "use_count", "INTEGER");
        // There are twenty-eight placeholders, plus CURRENT_TIMESTAMP for updated_at. The
        // executeUpdate arguments follow the column list one to one, with device_sn taken from
        // deviceSet.getDeviceId rather than from deviceInfo.
        String sql = "INSERT INTO device_info " +
                "(device_sn, work_day, data_count, collect_interval, start_delay, time_zone, stop_mode, temperature_unit, pressure_unit, loop_record," +
                "vibration,light,use_count, device_property, data_format, report_format, report_language, product_code, product_model, start_mode, temporary_report, pause_function, reuse, sensor_type, " +
                "battery_level, device_status, start_time, updated_at, history_id) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                "?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, ?)";
        // work_day is written from getCanRecordSeconds and is read back in queryDeviceInfo through
        // setMinutes, after conversion to minutes.
        SQLiteUtils.executeUpdate(sql,
                deviceSet.getDeviceId(),
                deviceInfo.getCanRecordSeconds(),
                deviceInfo.getDataCount(),
                deviceInfo.getCollectInterval(),
                deviceInfo.getStartDelay(),
                deviceInfo.getTimeZone(),
                deviceInfo.getStopMode(),
                deviceInfo.getTemperatureUnit(),
                deviceInfo.getPressureUnit(),
                deviceInfo.getLoopRecording(),
                deviceInfo.getVibration(),
                deviceInfo.getLight(),
                deviceInfo.getUseCount(),
                deviceInfo.getDeviceProperty(),
                deviceInfo.getDataFormat(),
                deviceInfo.getReportFormat(),
                deviceInfo.getReportLanguage(),
                deviceInfo.getProductCode(),
                deviceInfo.getProductModel(),
                deviceInfo.getStartMode(),
                deviceInfo.getTemporaryReport(),
                deviceInfo.getPauseFunction(),
                deviceInfo.getReuse(),
                deviceInfo.getSensorType(),
                deviceInfo.getBatteryLevel(),
                deviceInfo.getDeviceStatus(),
                deviceInfo.getStartTime(),
                historyId
        );
    }

    /**
     * 保存老版本设备基础信息。
     */
    public static void saveOldDeviceInfo(DeviceInfoDTO deviceInfo, int historyId) {
        // Only pressure_unit is checked. This layout also writes alarm_sign, alarm_high, alarm_low
        // and device_time, which saveDeviceInfo leaves out.
        SQLiteUtils.ensureColumnExists("device_info", "pressure_unit", "INTEGER");
        String sql = "INSERT INTO device_info " +
                "(device_sn, work_day, data_count, collect_interval," +
                "start_delay,time_zone,alarm_sign," +
                "alarm_high,alarm_low,stop_mode," +
                "temperature_unit,pressure_unit,device_property,data_format," +
                "report_format,report_language,product_code," +
                "product_model,start_mode,temporary_report," +
                "pause_function,reuse,sensor_type," +
                "battery_level,device_time,device_status,start_time,updated_at,history_id) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
                "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                "?, ?, ?, ?, ?, ?, ?,CURRENT_TIMESTAMP, ?) ";

        // work_day receives getWorkDays unchanged, and queryOldDeviceInfo reads it back with
        // setWorkDays. device_sn comes from deviceInfo itself.
        SQLiteUtils.executeUpdate(sql,
                deviceInfo.getDeviceSn(),
                deviceInfo.getWorkDays(),
                deviceInfo.getDataCount(),
                deviceInfo.getCollectInterval(),
                deviceInfo.getStartDelay(),
                deviceInfo.getTimeZone(),
                deviceInfo.getAlarmSign(),
                deviceInfo.getAlarmHigh(),
                deviceInfo.getAlarmLow(),
                deviceInfo.getStopMode(),
                deviceInfo.getTemperatureUnit(),
                deviceInfo.getPressureUnit(),
                deviceInfo.getDeviceProperty(),
                deviceInfo.getDataFormat(),
                deviceInfo.getReportFormat(),
                deviceInfo.getReportLanguage(),
                deviceInfo.getProductCode(),
                deviceInfo.getProductModel(),
                deviceInfo.getStartMode(),
                deviceInfo.getTemporaryReport(),
                deviceInfo.getPauseFunction(),
                deviceInfo.getReuse(),
                deviceInfo.getSensorType(),
                deviceInfo.getBatteryLevel(),
                deviceInfo.getDeviceTime(),
                deviceInfo.getDeviceStatus(),
                deviceInfo.getStartTime(),
                historyId
        );
    }

    /**
     * 查询设备基础信息。
     */
    public static DeviceInfoDTO queryDeviceInfo(int historyId) {
        // loop_record, vibration, light and use_count are read below by name, so they are checked
        // before the SELECT.
        SQLiteUtils.ensureColumnExists("device_info", "loop_record", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_info", "vibration", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_info", "light", "INTEGER");
        SQLiteUtils.ensureColumnExists("device_info", "use_count", "INTEGER");
        String sql = "SELECT * FROM device_info WHERE history_id = ?";
        List<DeviceInfoDTO> deviceInfoList = SQLiteUtils.executeQuery(sql, rs -> {
            DeviceInfoDTO deviceInfo = new DeviceInfoDTO();
            // Inside the try, work_day is divided by 60 with integer division, so 3599 stored
            // seconds become 59 minutes and 7200 become 120.
            try {
                deviceInfo.setDeviceSn(rs.getString("device_sn"));
                // The stored work_day value (seconds) goes into minutes here, while the old-format
                // readers put it into work days.
                deviceInfo.setMinutes(rs.getInt("work_day") / 60);
                deviceInfo.setDataCount(rs.getInt("data_count"));
                deviceInfo.setCollectInterval(rs.getInt("collect_interval"));
                deviceInfo.setStartDelay(rs.getInt("start_delay"));
                deviceInfo.setTimeZone(rs.getString("time_zone"));
                deviceInfo.setStopMode(rs.getInt("stop_mode"));
                deviceInfo.setTemperatureUnit(rs.getInt("temperature_unit"));
                deviceInfo.setDeviceProperty(rs.getInt("device_property"));
                deviceInfo.setDataFormat(rs.getInt("data_format"));
                deviceInfo.setReportFormat(rs.getInt("report_format"));
                deviceInfo.setReportLanguage(rs.getInt("report_language"));
                deviceInfo.setProductCode(rs.getInt("product_code"));
                deviceInfo.setProductModel(rs.getString("product_model"));
                deviceInfo.setStartMode(rs.getInt("start_mode"));
                deviceInfo.setTemporaryReport(rs.getInt("temporary_report"));
                deviceInfo.setPauseFunction(rs.getInt("pause_function"));
                deviceInfo.setReuse(rs.getInt("reuse"));
                deviceInfo.setPressureUnit(rs.getInt("pressure_unit"));
                deviceInfo.setLoopRecording(rs.getInt("loop_record")); // 映射新字段
                deviceInfo.setVibration(rs.getInt("vibration"));
                deviceInfo.setLight(rs.getInt("light"));
                deviceInfo.setUseCount(rs.getInt("use_count"));
                deviceInfo.setSensorType(rs.getInt("sensor_type"));
                deviceInfo.setBatteryLevel(rs.getInt("battery_level"));
                deviceInfo.setDeviceStatus(rs.getInt("device_status"));
                // Empty strings are treated like null before parseDateTime is called. A format
                // that parseDateTime cannot read throws DateTimeParseException, which the
                // SQLException catch below does not handle.
                String deviceTimeStr = rs.getString("device_time");
                if (deviceTimeStr != null && !deviceTimeStr.isEmpty()) {
                    deviceInfo.setDeviceTime(parseDateTime(deviceTimeStr));
                }
                String startTimeStr = rs.getString("start_time");
                if (startTimeStr != null && !startTimeStr.isEmpty()) {
                    deviceInfo.setStartTime(parseDateTime(startTimeStr));
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return deviceInfo;
        }, historyId);
        // Returns null when no device_info row carries this history id.
        return deviceInfoList.stream().findFirst().orElse(null);
    }

    /**
     * 查询老版本设备基础信息。
     */
    public static DeviceInfoDTO queryOldDeviceInfo(int historyId) {
        // This old-format reader puts work_day into work days unchanged and reads alarm_sign,
        // alarm_high and alarm_low, matching what saveOldDeviceInfo writes.
        String sql = "SELECT * FROM device_info WHERE history_id = " + historyId;
        List<DeviceInfoDTO> deviceInfoList = SQLiteUtils.executeQuery(sql, rs -> {
            DeviceInfoDTO deviceInfo = new DeviceInfoDTO();
            try {
                deviceInfo.setDeviceSn(rs.getString("device_sn"));
                deviceInfo.setWorkDays(rs.getInt("work_day"));
                deviceInfo.setDataCount(rs.getInt("data_count"));
                deviceInfo.setCollectInterval(rs.getInt("collect_interval"));
                deviceInfo.setStartDelay(rs.getInt("start_delay"));
                deviceInfo.setTimeZone(rs.getString("time_zone"));
                deviceInfo.setAlarmSign(rs.getInt("alarm_sign"));
                deviceInfo.setAlarmHigh(rs.getInt("alarm_high"));
                deviceInfo.setAlarmLow(rs.getInt("alarm_low"));
                deviceInfo.setStopMode(rs.getInt("stop_mode"));
                deviceInfo.setTemperatureUnit(rs.getInt("temperature_unit"));
                deviceInfo.setPressureUnit(rs.getInt("pressure_unit"));
                deviceInfo.setDeviceProperty(rs.getInt("device_property"));
                deviceInfo.setDataFormat(rs.getInt("data_format"));
                deviceInfo.setReportFormat(rs.getInt("report_format"));
                deviceInfo.setReportLanguage(rs.getInt("report_language"));
                deviceInfo.setProductCode(rs.getInt("product_code"));
                deviceInfo.setProductModel(rs.getString("product_model"));
                deviceInfo.setStartMode(rs.getInt("start_mode"));
                deviceInfo.setTemporaryReport(rs.getInt("temporary_report"));
                deviceInfo.setPauseFunction(rs.getInt("pause_function"));
                deviceInfo.setReuse(rs.getInt("reuse"));
                deviceInfo.setSensorType(rs.getInt("sensor_type"));
                deviceInfo.setBatteryLevel(rs.getInt("battery_level"));
                // device_time must be strict ISO_LOCAL_DATE_TIME here. A DateTimeParseException
                // from it, or from parseDateTime on start_time, is caught below together with
                // SQLException. Because device_status is set after these lines, it then stays at
                // its default.
                String deviceTimeStr = rs.getString("device_time");
                if (deviceTimeStr != null) {
                    deviceInfo.setDeviceTime(LocalDateTime.parse(deviceTimeStr, DateTimeFormatter.ISO_LOCAL_DATE_TIME));
                }
                if (rs.getString("start_time") != null){
                    deviceInfo.setStartTime(parseDateTime(rs.getString("start_time")));
                }
                deviceInfo.setDeviceStatus(rs.getInt("device_status"));
            } catch (SQLException | DateTimeParseException e) {
                e.printStackTrace();
            }
            return deviceInfo;
        });
        // Returns null when the history id has no row.
        return deviceInfoList.stream().findFirst().orElse(null);
    }

    /**
     * 查询全部老版本设备基础信息，返回第一条。
     */
    public static DeviceInfoDTO queryAllOldDeviceInfo() {
        // There is no WHERE and no ORDER BY, so the returned DTO is the first device_info row of
        // any history, in whatever order SQLite yields the rows.
        String sql = "SELECT * FROM device_info";
        List<DeviceInfoDTO> deviceInfoList = SQLiteUtils.executeQuery(sql, rs -> {
            DeviceInfoDTO deviceInfo = new DeviceInfoDTO();
            try {
                deviceInfo.setDeviceSn(rs.getString("device_sn"));
                deviceInfo.setWorkDays(rs.getInt("work_day"));
                deviceInfo.setDataCount(rs.getInt("data_count"));
                deviceInfo.setCollectInterval(rs.getInt("collect_interval"));
                deviceInfo.setStartDelay(rs.getInt("start_delay"));
                // time_zone is read as an int and turned into its decimal text, so a stored 8
                // becomes "8". queryOldDeviceInfo reads the same column with getString instead.
                deviceInfo.setTimeZone(rs.getInt("time_zone")+"");
                deviceInfo.setAlarmSign(rs.getInt("alarm_sign"));
                deviceInfo.setAlarmHigh(rs.getInt("alarm_high"));
                deviceInfo.setAlarmLow(rs.getInt("alarm_low"));
                deviceInfo.setStopMode(rs.getInt("stop_mode"));
                deviceInfo.setTemperatureUnit(rs.getInt("temperature_unit"));
                deviceInfo.setDeviceProperty(rs.getInt("device_property"));
                deviceInfo.setDataFormat(rs.getInt("data_format"));
                deviceInfo.setReportFormat(rs.getInt("report_format"));
                deviceInfo.setReportLanguage(rs.getInt("report_language"));
                deviceInfo.setProductCode(rs.getInt("product_code"));
                deviceInfo.setProductModel(rs.getString("product_model"));
                deviceInfo.setStartMode(rs.getInt("start_mode"));
                deviceInfo.setTemporaryReport(rs.getInt("temporary_report"));
                deviceInfo.setPauseFunction(rs.getInt("pause_function"));
                deviceInfo.setReuse(rs.getInt("reuse"));
                deviceInfo.setSensorType(rs.getInt("sensor_type"));
                deviceInfo.setBatteryLevel(rs.getInt("battery_level"));
                String deviceTimeStr = rs.getString("device_time");
                if (deviceTimeStr != null) {
                    deviceInfo.setDeviceTime(LocalDateTime.parse(deviceTimeStr, DateTimeFormatter.ISO_LOCAL_DATE_TIME));
                }
                if (rs.getString("start_time") != null){
                    deviceInfo.setStartTime(parseDateTime(rs.getString("start_time")));
                }
                deviceInfo.setDeviceStatus(rs.getInt("device_status"));
            } catch (SQLException | DateTimeParseException e) {
                e.printStackTrace();
            }
            return deviceInfo;
        });
        return deviceInfoList.stream().findFirst().orElse(null);
    }

    /**
     * 保存 USB_V2 报警信息。
     */
    public static void saveUsbV2AlarmInfo(DeviceInfoDTO deviceInfo, AlarmInfoDTO alarmInfo, List<AlarmPointDTO> alarmPoints, int historyId) {
        // This is the full row for a point whose alarm status is 1: the point fields plus the
        // password fields of alarmInfo. It has sixteen placeholders before CURRENT_TIMESTAMP and
        // one for history_id, matching the seventeen arguments below.
        String alarmSql = "INSERT INTO alarm_info (device_sn, alarm_status,alarm_zone,alarm_way,alarm_property,alarm_type,alarm_delay,alarm_threshold," +
                "software_password_object, software_password_length, software_password,software_password_status,report_password_object," +
                "report_password_length,report_password,report_password_status,updated_at,history_id) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?" +
                ", CURRENT_TIMESTAMP, ?) ";

        // This is the short row for any other status. Only status and password fields are written,
        // and zone, way, property, type, delay and threshold are left out of the statement.
        String alarmStatusSql = "INSERT INTO alarm_info (device_sn, alarm_status, software_password_object, software_password_length, software_password, software_password_status, report_password_object, report_password_length, report_password, report_password_status,updated_at,history_id) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, ?) ";

        // Rows are inserted in the order usbV2sortAlarmPoints returns, one alarm_info row per
        // point. With no points nothing is written, and queryAlarmInfo then returns null for this
        // history.
        List<AlarmPointDTO> orderedAlarmPoints = AlarmTriggerUtils.usbV2sortAlarmPoints(deviceInfo, alarmPoints);
        // Every row repeats the same alarmInfo password fields, which is why queryAlarmInfo can
        // read them from any single row.
        for (AlarmPointDTO alarmPoint : orderedAlarmPoints) {
            if (alarmPoint.getAlarmStatus() == 1) {
                SQLiteUtils.executeUpdate(alarmSql,
                        deviceInfo.getDeviceSn(), // deviceInfo.deviceSn -> device_sn
                        alarmPoint.getAlarmStatus(), // alarmPoint.alarmStatus -> alarm_status
                        alarmPoint.getAlarmLabel(), // alarmPoint.alarmLabel -> alarm_zone
                        alarmPoint.getAlarmWay(), // alarmPoint.alarmWay -> alarm_way
                        alarmPoint.getAlarmProperty(), // alarmPoint.alarmProperty -> alarm_property
                        alarmPoint.getAlarmType(), // alarmPoint.alarmType -> alarm_type
                        alarmPoint.getAlarmDelay(), // alarmPoint.alarmDelay -> alarm_delay
                        alarmPoint.getAlarmThreshold(), // alarmPoint.alarmThreshold -> alarm_threshold
                        alarmInfo.getSoftwarePasswordObject(), // alarmInfo.softwarePasswordObject -> software_password_object
                        alarmInfo.getSoftwarePasswordLength(), // alarmInfo.softwarePasswordLength -> software_password_length
                        alarmInfo.getSoftwarePassword(), // alarmInfo.softwarePassword -> software_password
                        alarmInfo.getSoftwarePasswordStatus(), // alarmInfo.softwarePasswordStatus -> software_password_status
                        alarmInfo.getReportPasswordObject(), // alarmInfo.reportPasswordObject -> report_password_object
                        alarmInfo.getReportPasswordLength(), // alarmInfo.reportPasswordLength -> report_password_length
                        alarmInfo.getReportPassword(), // alarmInfo.reportPassword -> report_password
                        alarmInfo.getReportPasswordStatus(), // alarmInfo.reportPasswordStatus -> report_password_status
                        historyId
                );
            } else {
                SQLiteUtils.executeUpdate(alarmStatusSql,
                        deviceInfo.getDeviceSn(), // deviceInfo.deviceSn -> device_sn
                        alarmPoint.getAlarmStatus(), // alarmPoint.alarmStatus -> alarm_status
                        alarmInfo.getSoftwarePasswordObject(), // alarmInfo.softwarePasswordObject -> software_password_object
                        alarmInfo.getSoftwarePasswordLength(), // alarmInfo.softwarePasswordLength -> software_password_length
                        alarmInfo.getSoftwarePassword(), // alarmInfo.softwarePassword -> software_password
                        alarmInfo.getSoftwarePasswordStatus(), // alarmInfo.softwarePasswordStatus -> software_password_status
                        alarmInfo.getReportPasswordObject(), // alarmInfo.reportPasswordObject -> report_password_object
                        alarmInfo.getReportPasswordLength(), // alarmInfo.reportPasswordLength -> report_password_length
                        alarmInfo.getReportPassword(), // alarmInfo.reportPassword -> report_password
                        alarmInfo.getReportPasswordStatus(), // alarmInfo.reportPasswordStatus -> report_password_status
                        historyId
                );
            }
        }
    }

    /**
     * 保存报警信息。
     */
    public static void saveAlarmInfo(DeviceInfoDTO deviceInfo, AlarmInfoDTO alarmInfo, List<AlarmPointDTO> alarmPoints, int historyId) {
        // These are the same two statements as in saveUsbV2AlarmInfo. The only difference is that
        // ordering comes from AlarmTriggerUtils.sortAlarmPoints instead of the USB_V2 variant.
        String alarmSql = "INSERT INTO alarm_info (device_sn, alarm_status,alarm_zone,alarm_way,alarm_property,alarm_type,alarm_delay,alarm_threshold," +
                "software_password_object, software_password_length, software_password,software_password_status,report_password_object," +
                "report_password_length,report_password,report_password_status,updated_at,history_id) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?" +
                ", CURRENT_TIMESTAMP, ?) ";

        String alarmStatusSql = "INSERT INTO alarm_info (device_sn, alarm_status, software_password_object, software_password_length, software_password, software_password_status, report_password_object, report_password_length, report_password, report_password_status,updated_at,history_id) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, ?) ";

        List<AlarmPointDTO> orderedAlarmPoints = AlarmTriggerUtils.sortAlarmPoints(deviceInfo, alarmPoints);
        for (AlarmPointDTO alarmPoint : orderedAlarmPoints) {
            // Status 1 selects the full statement with point details. Every other status,
            // including 0, takes the short one.
            if (alarmPoint.getAlarmStatus() == 1) {
                SQLiteUtils.executeUpdate(alarmSql,
                        deviceInfo.getDeviceSn(), // deviceInfo.deviceSn -> device_sn
                        alarmPoint.getAlarmStatus(), // alarmPoint.alarmStatus -> alarm_status
                        alarmPoint.getAlarmLabel(), // alarmPoint.alarmLabel -> alarm_zone
                        alarmPoint.getAlarmWay(), // alarmPoint.alarmWay -> alarm_way
                        alarmPoint.getAlarmProperty(), // alarmPoint.alarmProperty -> alarm_property
                        alarmPoint.getAlarmType(), // alarmPoint.alarmType -> alarm_type
                        alarmPoint.getAlarmDelay(), // alarmPoint.alarmDelay -> alarm_delay
                        alarmPoint.getAlarmThreshold(), // alarmPoint.alarmThreshold -> alarm_threshold
                        alarmInfo.getSoftwarePasswordObject(), // alarmInfo.softwarePasswordObject -> software_password_object
                        alarmInfo.getSoftwarePasswordLength(), // alarmInfo.softwarePasswordLength -> software_password_length
                        alarmInfo.getSoftwarePassword(), // alarmInfo.softwarePassword -> software_password
                        alarmInfo.getSoftwarePasswordStatus(), // alarmInfo.softwarePasswordStatus -> software_password_status
                        alarmInfo.getReportPasswordObject(), // alarmInfo.reportPasswordObject -> report_password_object
                        alarmInfo.getReportPasswordLength(), // alarmInfo.reportPasswordLength -> report_password_length
                        alarmInfo.getReportPassword(), // alarmInfo.reportPassword -> report_password
                        alarmInfo.getReportPasswordStatus(), // alarmInfo.reportPasswordStatus -> report_password_status
                        historyId
                );
            } else {
                SQLiteUtils.executeUpdate(alarmStatusSql,
                        deviceInfo.getDeviceSn(), // deviceInfo.deviceSn -> device_sn
                        alarmPoint.getAlarmStatus(), // alarmPoint.alarmStatus -> alarm_status
                        alarmInfo.getSoftwarePasswordObject(), // alarmInfo.softwarePasswordObject -> software_password_object
                        alarmInfo.getSoftwarePasswordLength(), // alarmInfo.softwarePasswordLength -> software_password_length
                        alarmInfo.getSoftwarePassword(), // alarmInfo.softwarePassword -> software_password
                        alarmInfo.getSoftwarePasswordStatus(), // alarmInfo.softwarePasswordStatus -> software_password_status
                        alarmInfo.getReportPasswordObject(), // alarmInfo.reportPasswordObject -> report_password_object
                        alarmInfo.getReportPasswordLength(), // alarmInfo.reportPasswordLength -> report_password_length
                        alarmInfo.getReportPassword(), // alarmInfo.reportPassword -> report_password
                        alarmInfo.getReportPasswordStatus(), // alarmInfo.reportPasswordStatus -> report_password_status
                        historyId
                );
            }
        }
    }

    /**
     * 查询报警信息。
     */
    public static AlarmInfoDTO queryAlarmInfo(int historyId) {
        // Only password fields are mapped. The alarm point columns of alarm_info are not read
        // back; getAlarmPoints serves them from alarm_point instead.
        String sql = "SELECT * FROM alarm_info WHERE history_id = ?";
        List<AlarmInfoDTO> alarmInfoList = SQLiteUtils.executeQuery(sql, rs -> {
            AlarmInfoDTO alarmInfo = new AlarmInfoDTO();
            alarmInfo.setSoftwarePasswordObject(rs.getInt("software_password_object"));
            alarmInfo.setSoftwarePasswordLength(rs.getInt("software_password_length"));
            alarmInfo.setSoftwarePassword(rs.getString("software_password"));
            alarmInfo.setSoftwarePasswordStatus(rs.getInt("software_password_status"));
            alarmInfo.setReportPasswordObject(rs.getInt("report_password_object"));
            alarmInfo.setReportPasswordLength(rs.getInt("report_password_length"));
            alarmInfo.setReportPassword(rs.getString("report_password"));
            alarmInfo.setReportPasswordStatus(rs.getInt("report_password_status"));
            return alarmInfo;
        }, historyId);
        // The first row is enough because both alarm-info save methods write the same alarmInfo
        // values into every row of a history. No row gives null.
        return alarmInfoList.stream().findFirst().orElse(null);
    }
    /**
     * 保存报警点信息。
     */
    public static void saveAlarmPoints(DeviceInfoDTO deviceInfo, List<AlarmPointDTO> alarmPoints, int historyId) {
        // Unlike saveAlarmInfo, every point is written to alarm_point whatever its status, in
        // sortAlarmPoints order and together with its alarm_flag.
        List<AlarmPointDTO> orderedAlarmPoints = AlarmTriggerUtils.sortAlarmPoints(deviceInfo, alarmPoints);
        String sql = "INSERT INTO alarm_point " +
                "(device_sn,alarm_status,alarm_zone, alarm_way, alarm_property, alarm_type, alarm_delay, alarm_threshold,history_id,alarm_flag,first_alarm_time) " +
                "VALUES (?, ?, ?, ?, ?, ?, ? ,?,?,?,?)";
        LoggingUtils.info("开始存储报警点信息，共有 {} 条待处理。", orderedAlarmPoints.size());
        for (AlarmPointDTO alarmPoint : orderedAlarmPoints) {
            SQLiteUtils.executeUpdate(sql,
                    deviceInfo.getDeviceSn(),
                    alarmPoint.getAlarmStatus(),
                    alarmPoint.getAlarmLabel(),
                    alarmPoint.getAlarmWay(),
                    alarmPoint.getAlarmProperty(),
                    alarmPoint.getAlarmType(),
                    alarmPoint.getAlarmDelay(),
                    alarmPoint.getAlarmThreshold(),
                    historyId,
                    alarmPoint.getAlarmFlag());
        }
        LoggingUtils.info("报警点存储操作完成。");
    }

    /**
     * 保存 USB_V2 报警点信息。
     */
    public static void saveUsbV2AlarmPoints(DeviceInfoDTO deviceInfo, List<AlarmPointDTO> alarmPoints, int historyId) {
        // Works the same as saveAlarmPoints, except that ordering comes from usbV2sortAlarmPoints.
        List<AlarmPointDTO> orderedAlarmPoints = AlarmTriggerUtils.usbV2sortAlarmPoints(deviceInfo, alarmPoints);
        String sql = "INSERT INTO alarm_point " +
                "(device_sn,alarm_status,alarm_zone, alarm_way, alarm_property, alarm_type, alarm_delay, alarm_threshold,history_id,alarm_flag,first_alarm_time) " +
                "VALUES (?, ?, ?, ?, ?, ?, ? ,?,?,?,?)";
        LoggingUtils.info("开始存储报警点信息，共有 {} 条待处理。", orderedAlarmPoints.size());
        for (AlarmPointDTO alarmPoint : orderedAlarmPoints) {
            // 报警与未报警的点都保存
            SQLiteUtils.executeUpdate(sql,
                    deviceInfo.getDeviceSn(),
                    alarmPoint.getAlarmStatus(),
                    alarmPoint.getAlarmLabel(),
                    alarmPoint.getAlarmWay(),
                    alarmPoint.getAlarmProperty(),
                    alarmPoint.getAlarmType(),
                    alarmPoint.getAlarmDelay(),
                    alarmPoint.getAlarmThreshold(),
                    historyId,
                    alarmPoint.getAlarmFlag());
        }
        LoggingUtils.info("报警点存储操作完成。");
    }

    /**
     * 获取所有报警点信息。
     */
    public static List<AlarmPointDTO> getAlarmPoints(int historyId) {
        // Returns every alarm_point row of the history, alarmed or not. alarm_flag is not mapped
        // here; getAlarmForHistoryId maps it.
        String sql = "SELECT * FROM alarm_point WHERE history_id = " + historyId;
        return SQLiteUtils.executeQuery(sql, rs -> {
            AlarmPointDTO alarmPoint = new AlarmPointDTO();
            alarmPoint.setAlarmStatus(rs.getInt("alarm_status"));
            alarmPoint.setAlarmLabel(rs.getString("alarm_zone"));
            alarmPoint.setAlarmWay(rs.getInt("alarm_way"));
            alarmPoint.setAlarmProperty(rs.getInt("alarm_property"));
            alarmPoint.setAlarmType(rs.getInt("alarm_type"));
            alarmPoint.setAlarmDelay(rs.getInt("alarm_delay"));
            alarmPoint.setAlarmThreshold(rs.getBigDecimal("alarm_threshold"));
            return alarmPoint;
        });
    }

    /**
     * 获取某个数据记录的报警点信息
     */
    public static List<AlarmPointDTO> getAlarmForHistoryId(int historyId) {
        // Only rows whose alarm_flag equals 1 are returned, and the flag is mapped, so every
        // returned point has alarmFlag 1.
        String sql = "SELECT * FROM alarm_point WHERE history_id = " + historyId + " AND alarm_flag = 1";
        return SQLiteUtils.executeQuery(sql, rs -> {
            AlarmPointDTO alarmPoint = new AlarmPointDTO();
            alarmPoint.setAlarmStatus(rs.getInt("alarm_status"));
            alarmPoint.setAlarmLabel(rs.getString("alarm_zone"));
            alarmPoint.setAlarmWay(rs.getInt("alarm_way"));
            alarmPoint.setAlarmProperty(rs.getInt("alarm_property"));
            alarmPoint.setAlarmType(rs.getInt("alarm_type"));
            alarmPoint.setAlarmDelay(rs.getInt("alarm_delay"));
            alarmPoint.setAlarmThreshold(rs.getBigDecimal("alarm_threshold"));
            alarmPoint.setAlarmFlag(rs.getInt("alarm_flag"));
            return alarmPoint;
        });
    }

    /**
     * 保存行程信息。
     */
    public static void saveTripInfo(DeviceInfoDTO deviceInfo, TripInfoDTO tripInfo, int historyId) {
        // Takes device_sn from DeviceInfoDTO and writes no trip_code column.
        String sql = "INSERT INTO trip_info (device_sn, trip_desc,updated_at,history_id) VALUES (?, ?, CURRENT_TIMESTAMP,?) ";
        SQLiteUtils.executeUpdate(sql, deviceInfo.getDeviceSn(), tripInfo.getTripDesc(), historyId);
    }

    /**
     * 保存 USB_V2 行程信息。
     */
    public static void saveUsbV2TripInfo(DeviceSetDTO deviceSetDTO, TripInfoDTO tripInfo, int historyId) {
        // The USB_V2 path adds trip_code, so that column is checked before this insert. The serial
        // here comes from DeviceSetDTO.getDeviceId.
        SQLiteUtils.ensureColumnExists("trip_info", "trip_code", "TEXT");
        String sql = "INSERT INTO trip_info (device_sn, trip_desc,trip_code,updated_at,history_id) VALUES (?, ?,?, CURRENT_TIMESTAMP,?) ";
        SQLiteUtils.executeUpdate(sql, deviceSetDTO.getDeviceId(), tripInfo.getTripDesc(), tripInfo.getTripCode(), historyId);
    }

    /**
     * 查询行程信息。
     */
    public static TripInfoDTO queryTripInfo(int historyId) {
        // Only trip_desc is mapped, so a trip_code stored in trip_info does not come back through
        // this method. saveHistoryInfo keeps its own copy in history_info.trip_code.
        String sql = "SELECT * FROM trip_info WHERE history_id = " + historyId;
        List<TripInfoDTO> tripInfoList = SQLiteUtils.executeQuery(sql, rs -> {
            TripInfoDTO tripInfo = new TripInfoDTO();
            tripInfo.setTripDesc(rs.getString("trip_desc"));
            return tripInfo;
        });
        // Returns null if the history has no trip_info row.
        return tripInfoList.stream().findFirst().orElse(null);
    }

    /**
     * 保存旅行代码信息。
     */
    public static void saveTripCodeInfo(DeviceInfoDTO deviceInfo, TripCodeInfoDTO tripCodeInfo) {
        // trip_code_info is keyed by serial only, with no history id, and each call adds another
        // row.
        String sql = "INSERT INTO trip_code_info (device_sn, trip_code,updated_at) VALUES (?, ?, CURRENT_TIMESTAMP) ";
        SQLiteUtils.executeUpdate(sql, deviceInfo.getDeviceSn(), tripCodeInfo.getTripCode());
    }

    /**
     * 查询旅行代码信息。
     */
    public static TripCodeInfoDTO queryTripCodeInfo(String deviceId) {
        // Looks up by serial. With several rows for one serial the first one returned is used, and
        // no row gives null.
        String sql = "SELECT trip_code FROM trip_code_info WHERE device_sn = ?";
        List<TripCodeInfoDTO> tripCodeInfoList = SQLiteUtils.executeQuery(sql, rs -> {
            TripCodeInfoDTO tripCodeInfo = new TripCodeInfoDTO();
            tripCodeInfo.setTripCode(rs.getString("trip_code"));
            return tripCodeInfo;
        }, deviceId);
        return tripCodeInfoList.stream().findFirst().orElse(null);
    }

    /**
     * 保存数据点信息。
     */
    public static void saveDataPoint(DeviceInfoDTO deviceInfo, List<DataPointDTO> dataPoints, int historyId) {
        // Inserts each point under deviceInfo's serial, keyed by history id, without the
        // fingerprint check or the transaction that saveBatchDataPoints uses.
        String sql = "INSERT INTO data_point (device_sn, data_num, data_time, temperature, humidity, history_id, updated_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)";
        List<Object[]> batchArgs = new ArrayList<>();
        LoggingUtils.info("开始存储数据点信息，共有 {} 条数据点待处理。", dataPoints.size());
        for (DataPointDTO dataPoint : dataPoints) {
            batchArgs.add(new Object[]{
                    deviceInfo.getDeviceSn(),
                    dataPoint.getDataNum(),
                    dataPoint.getDataTime(),
                    dataPoint.getTemperature(),
                    dataPoint.getHumidity(),
                    historyId
            });
            // The buffer is flushed when it reaches exactly 1000 rows and then emptied, so 2500
            // points go out as 1000, 1000 and a final 500.
            if (batchArgs.size() == 1000) { // 每 1000 条数据执行一次批量插入
                SQLiteUtils.executeBatchUpdate(sql, batchArgs);
                batchArgs.clear();
            }
        }
        // Catches the tail that did not fill a whole batch. An empty input list arrives here with
        // nothing buffered and inserts nothing.
        if (!batchArgs.isEmpty()) { // 处理剩余的数据
            LoggingUtils.info("正在插入剩余的数据点信息，共 {} 条...", batchArgs.size());
            SQLiteUtils.executeBatchUpdate(sql, batchArgs);
        }
        LoggingUtils.info("数据点存储操作完成。");
    }

    /**
     * 保存 USB_V2 数据点信息。
     */
    public static void saveUsbV2DataPoint(DeviceInfoDTO deviceInfo, DeviceSetDTO deviceSetDTO, List<DataPointDTO> dataPoints, int historyId) {
        // Uses the same batching as saveDataPoint; the only difference is that device_sn comes
        // from deviceSetDTO.getDeviceId.
        String sql = "INSERT INTO data_point (device_sn, data_num, data_time, temperature, humidity, history_id, updated_at) " +
                "VALUES (?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)";
        List<Object[]> batchArgs = new ArrayList<>();
        LoggingUtils.info("开始存储数据点信息，共有 {} 条数据点待处理。", dataPoints.size());
        for (DataPointDTO dataPoint : dataPoints) {
            batchArgs.add(new Object[]{
                    deviceSetDTO.getDeviceId(),
                    dataPoint.getDataNum(),
                    dataPoint.getDataTime(),
                    dataPoint.getTemperature(),
                    dataPoint.getHumidity(),
                    historyId
            });
            if (batchArgs.size() == 1000) { // 每 1000 条数据执行一次批量插入
                SQLiteUtils.executeBatchUpdate(sql, batchArgs);
                batchArgs.clear();
            }
        }
        if (!batchArgs.isEmpty()) { // 处理剩余的数据
            LoggingUtils.info("正在插入剩余的数据点信息，共 {} 条...", batchArgs.size());
            SQLiteUtils.executeBatchUpdate(sql, batchArgs);
        }
        LoggingUtils.info("数据点存储操作完成。");
    }

    //  将计算好的超限数据单独保存到数据库
    public static void saveLimitDataPoint(DeviceInfoDTO deviceInfo, DeviceSetDTO deviceSetDTO,
                                          List<DataPointDTO> dataPoints, List<AlarmPointDTO> alarmPoints, int historyId) {

        // 【防重：基于指纹】
        String fingerprint = SQLiteUtils.queryForString("SELECT fingerprint FROM history_info WHERE id = ?", historyId);
        // A history id with no fingerprint skips the duplicate check and is stored as usual.
        if (fingerprint != null) {
            // Looks for any other history with the same fingerprint that already has
            // data_limit_point rows. If one exists, these limit points are not stored again for
            // this id.
            Integer repeatId = SQLiteUtils.queryForInt(
                    "SELECT h.id FROM history_info h " +
                            "JOIN data_limit_point d ON h.id = d.history_id " +
                            "WHERE h.fingerprint = ? AND h.id != ? LIMIT 1",
                    fingerprint, historyId);

            if (repeatId != null && repeatId > 0) {
                LoggingUtils.info("超限数据指纹匹配(源ID:{})，跳过重复存储。", repeatId);
                return;
            }
        }

        String sql = "INSERT INTO data_limit_point (device_sn, data_num, data_time, temperature, humidity, history_id) VALUES (?, ?, ?, ?, ?, ?)";
        // AlarmTriggerUtils.listLimitData decides which points exceed the limits, using the
        // protocol from ConfigContext. The same protocol picks the serial source below.
        ProtocolType protocolType = ConfigContext.getProtocolType();
        List<LimitPointDTO> limitPoints = AlarmTriggerUtils.listLimitData(dataPoints, alarmPoints, protocolType);
        // When no point is over a limit, nothing is written and no transaction is opened.
        if (limitPoints.isEmpty()) {
            LoggingUtils.info("无超限数据，无需存储。");
            return;
        }
        // The serial follows the same protocol rule as saveHistoryInfo: DeviceSetDTO's id for
        // USB_V2, DeviceInfoDTO's serial otherwise.
        String sn = protocolType == ProtocolType.USB_V2 ? deviceSetDTO.getDeviceId() : deviceInfo.getDeviceSn();
        List<Object[]> batchArgs = new ArrayList<>();
        // All batches of one call run inside a single transaction, so a failure in any batch also
        // rolls back the earlier ones. The exception is logged and not rethrown, so callers cannot
        // tell from the return.
        SQLiteUtils.beginTransaction();
        try {
            for (LimitPointDTO lp : limitPoints) {
                batchArgs.add(new Object[]{sn, lp.getDataNum(), lp.getDataTime(), lp.getTemperature(), lp.getHumidity(), historyId});
                // The buffer flushes at 1000 rows, so 2300 limit points give batches of 1000, 1000
                // and 300.
                if (batchArgs.size() >= 1000) {
                    SQLiteUtils.executeBatchUpdate(sql, batchArgs);
                    batchArgs.clear();
                }
            }
            if (!batchArgs.isEmpty()) {
                SQLiteUtils.executeBatchUpdate(sql, batchArgs);
            }
            SQLiteUtils.commitTransaction();
            LoggingUtils.info("超限数据存储完成，共 {} 条。", limitPoints.size());
        } catch (Exception e) {
            SQLiteUtils.rollbackTransaction();
            LoggingUtils.error("超限数据批量保存失败", e);
        }
    }

    /**
     * 完整获取超限数据列表
     */
    public static List<LimitPointDTO> getFullLimitPoint(int historyId) {
        // Limit rows are looked up under the id that getPhysicalHistoryId resolves from data_point
        // ownership. Each returned DTO still carries the id the caller passed.
        int targetId = getPhysicalHistoryId(historyId);
        String sql = "SELECT * FROM data_limit_point WHERE history_id = " + targetId;
        return SQLiteUtils.executeQuery(sql, rs -> {
            LimitPointDTO dto = new LimitPointDTO();
            dto.setHistoryId(historyId); // 保持传入的 historyId
            dto.setDataNum(rs.getInt("data_num"));
            dto.setDataTime(parseDateTime(rs.getString("data_time")));
            dto.setTemperature(rs.getBigDecimal("temperature"));
            dto.setHumidity(rs.getBigDecimal("humidity"));
            return dto;
        });
    }

    /**
     * 保存历史记录信息及其统计值，返回新记录的 ID
     */
    public static int saveHistoryInfo(DeviceSetDTO deviceSet, DeviceInfoDTO deviceInfo, TripInfoDTO tripInfo, List<DataPointDTO> dataPoints) {
        // Columns named in the INSERT below are checked first, including read_count with a default
        // of 0.
        SQLiteUtils.ensureColumnExists("history_info", "fingerprint", "TEXT");
        SQLiteUtils.ensureColumnExists("history_info", "create_time", "DATETIME");
        SQLiteUtils.ensureColumnExists("history_info", "read_count", "INTEGER DEFAULT 0");
        SQLiteUtils.ensureColumnExists("history_info", "protocol_type", "TEXT");
        SQLiteUtils.ensureColumnExists("history_info", "pre_max", "REAL");
        SQLiteUtils.ensureColumnExists("history_info", "pre_min", "REAL");
        SQLiteUtils.ensureColumnExists("history_info", "pre_avg", "REAL");
        SQLiteUtils.ensureColumnExists("history_info", "tem_avg", "REAL");
        SQLiteUtils.ensureColumnExists("history_info", "hum_avg", "REAL");
        SQLiteUtils.ensureColumnExists("history_info", "tem_max_time", "DATETIME");
        SQLiteUtils.ensureColumnExists("history_info", "tem_min_time", "DATETIME");
        SQLiteUtils.ensureColumnExists("history_info", "hum_max_time", "DATETIME");
        SQLiteUtils.ensureColumnExists("history_info", "hum_min_time", "DATETIME");
        SQLiteUtils.ensureColumnExists("history_info", "pre_max_time", "DATETIME");
        SQLiteUtils.ensureColumnExists("history_info", "pre_min_time", "DATETIME");
        // Older rows with no create_time get their start_time copied in, so lists show a read time
        // for them.
        SQLiteUtils.executeUpdate("UPDATE history_info SET create_time = start_time WHERE create_time IS NULL");
        // filterOutErrorCodes changes the caller's DataPointDTO objects in place and keeps every
        // point. Only a null or empty list ends up empty, and that makes this method return 0
        // without inserting.
        List<DataPointDTO> validDataPoints = filterOutErrorCodes(dataPoints);
        if (validDataPoints.isEmpty()) return 0;
        ProtocolType currentType = ConfigContext.getProtocolType();
        int property = deviceInfo.getDeviceProperty();
        int tempUnit = deviceInfo.getTemperatureUnit();
        String sn = currentType == ProtocolType.USB_V2 ? deviceSet.getDeviceId() : deviceInfo.getDeviceSn();
        String type = currentType == ProtocolType.USB_V2 ? deviceSet.getProductModel() : deviceInfo.getProductModel();
        LocalDateTime createTime = LocalDateTime.now().withNano(0);
        // The span is taken from list positions, not found by a search, so the order of dataPoints
        // decides the start and end.
        LocalDateTime fpStart = validDataPoints.get(0).getDataTime();
        LocalDateTime fpEnd = validDataPoints.get(validDataPoints.size() - 1).getDataTime();
        int num = deviceInfo.getDataCount();
        // The fingerprint joins serial, start, end and deviceInfo.getDataCount with underscores,
        // using LocalDateTime.toString for the times; serial "A01" with 500 points gives
        // "A01_<start>_<end>_500". The duplicate checks in saveLimitDataPoint and
        // saveBatchDataPoints and the redirect in getPhysicalHistoryId all compare this text.
        String fingerprint = sn + "_" + fpStart + "_" + fpEnd + "_" + num;
        // The count includes every earlier row for this serial, soft-deleted ones too. With 3
        // earlier rows, readCount is 4 and the data name is "A01-4".
        Integer count = SQLiteUtils.queryForInt("SELECT COUNT(*) FROM history_info WHERE device_sn = ?", sn);
        int readCount = (count == null ? 0 : count) + 1;
        String dataName = sn + "-" + readCount;
        // Stats come from the USB_V2 calculator or the default one, depending on protocol. A null
        // result leaves every statistic column null.
        DeviceInfoUtils.Stats stats = currentType == ProtocolType.USB_V2 ?
                DeviceInfoUtils.UsbV2calculateStats(validDataPoints, property) :
                DeviceInfoUtils.calculateStats(validDataPoints, property);
        // Anything the switch below does not assign stays null and is stored as NULL.
        BigDecimal tMax = null, tMin = null, tAvg = null, hMax = null, hMin = null, hAvg = null, pMax = null, pMin = null, pAvg = null;
        LocalDateTime tMaxT = null, tMinT = null, hMaxT = null, hMinT = null, pMaxT = null, pMinT = null;
        String tripCode = null;
        // Only USB_V2 reads tripInfo, so other protocols may pass null for it.
        if (currentType == ProtocolType.USB_V2) tripCode = tripInfo.getTripCode();
        if (stats != null) {
            switch (currentType) {
                case USB_V1:
                    // USB_V1 property codes are 0 for temperature only, 1 for humidity only and 2
                    // for both. Any other value stores no statistics.
                    if (property == 0 || property == 2) {
                        tMax = scaleTemp(stats.getMaxTemperature(), tempUnit);
                        tMin = scaleTemp(stats.getMinTemperature(), tempUnit);
                        tAvg = scaleTemp(stats.getAvgTemperature(), tempUnit);
                        tMaxT = stats.getMaxTempTime();
                        tMinT = stats.getMinTempTime();
                    }
                    if (property == 1 || property == 2) {
                        hMax = stats.getMaxHumidity();
                        hMin = stats.getMinHumidity();
                        hAvg = stats.getAvgHumidity();
                        hMaxT = stats.getMaxHumidityTime();
                        hMinT = stats.getMinHumidityTime();
                    }
                    break;
                case USB_V2:
                    // USB_V2 numbers the same choices differently: 1 for temperature, 2 for
                    // humidity, 3 for both.
                    if (property == 1 || property == 3) {
                        tMax = scaleTemp(stats.getMaxTemperature(), tempUnit);
                        tMin = scaleTemp(stats.getMinTemperature(), tempUnit);
                        tAvg = scaleTemp(stats.getAvgTemperature(), tempUnit);
                        tMaxT = stats.getMaxTempTime();
                        tMinT = stats.getMinTempTime();
                    }
                    if (property == 2 || property == 3) {
                        hMax = stats.getMaxHumidity();
                        hMin = stats.getMinHumidity();
                        hAvg = stats.getAvgHumidity();
                        hMaxT = stats.getMaxHumidityTime();
                        hMinT = stats.getMinHumidityTime();
                    }
                    break;
                case PRE_V1:
                    // 气压设备的第二通道统计写入 pre_* 列
                    Integer displayProperty = deviceSet.getPlaceholder();
                    if (displayProperty == 1 || displayProperty == 5) {
                        tMax = scaleTemp(stats.getMaxTemperature(), tempUnit);
                        tMin = scaleTemp(stats.getMinTemperature(), tempUnit);
                        tAvg = scaleTemp(stats.getAvgTemperature(), tempUnit);
                        tMaxT = stats.getMaxTempTime();
                        tMinT = stats.getMinTempTime();
                    }
                    if (displayProperty == 4 || displayProperty == 5) {
                        // Pressure statistics come from the humidity slots of the stats object and
                        // go into the pre_* columns, leaving hum_* null.
                        pMax = stats.getMaxHumidity();
                        pMin = stats.getMinHumidity();
                        pAvg = stats.getAvgHumidity();
                        pMaxT = stats.getMaxHumidityTime();
                        pMinT = stats.getMinHumidityTime();
                    }
                    break;
            }
        }
        // There are twenty-seven placeholders. start_time and end_time reuse the fingerprint span,
        // read_count and data_name come from the count above, and del_flag starts at 0 so
        // getAllHistoryInfo lists the row.
        String sql = "INSERT INTO history_info (fingerprint, device_sn, device_type, start_time, end_time, create_time, data_name, data_num, " +
                "tem_max, tem_min, tem_avg, hum_max, hum_min, hum_avg, pre_max, pre_min, pre_avg, " +
                "tem_max_time, tem_min_time, hum_max_time, hum_min_time, pre_max_time, pre_min_time, " +
                "read_count, protocol_type, trip_code, del_flag) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // 将生成的 ID 赋值给全局变量
        int newId = SQLiteUtils.executeInsertAndGetGeneratedKey(sql, fingerprint, sn, type, fpStart, fpEnd, createTime, dataName, num, tMax, tMin, tAvg, hMax, hMin, hAvg, pMax, pMin, pAvg, tMaxT, tMinT, hMaxT, hMinT, pMaxT, pMinT, readCount, currentType.name(), tripCode, 0);
        // The generated key becomes the shared current id and also the return value, which the
        // other save methods take as historyId.
        currentHistoryId = newId;
        return newId;
    }


    /**
     * Rounds to one decimal with HALF_UP, so 23.45 becomes 23.5 and 23.44 becomes 23.4. Null stays
     * null.
     */
    private static BigDecimal scaleTemp(BigDecimal val, int unit) {
        if (val == null) return null;
        return val.setScale(1, RoundingMode.HALF_UP);
    }

    /**
     * 获取数据真实存储的物理 ID
     */
    private static int getPhysicalHistoryId(int targetId) {
        // 1. 物理探测：检查原始 ID 下是否有点
        Integer count = SQLiteUtils.queryForInt("SELECT COUNT(*) FROM data_point WHERE history_id = ?", targetId);
        // If any point is stored under the id itself, that id is used and no fingerprint lookup is
        // made.
        if (count != null && count > 0) {
            return targetId;
        }

        // 如果当前 targetId 为空，尝试根据 fingerprint 寻找“拥有数据”的同类记录
        Integer fallbackId = SQLiteUtils.queryForInt(
                "SELECT h_old.id FROM history_info h_new " +
                        "JOIN history_info h_old ON h_new.fingerprint = h_old.fingerprint " +
                        "WHERE h_new.id = ? AND h_old.id != ? " +
                        "AND EXISTS (SELECT 1 FROM data_point WHERE history_id = h_old.id) " +
                        "ORDER BY h_old.id ASC LIMIT 1", targetId, targetId);

        // Otherwise the lowest other id that shares the fingerprint and owns data_point rows is
        // used: if histories 3 and 7 share a fingerprint and only 3 has points, 7 resolves to 3.
        // With no such row, or no fingerprint, the id is returned unchanged.
        return (fallbackId != null && fallbackId > 0) ? fallbackId : targetId;
    }

    /**
     * 获取完整的数据点信息。
     */
    public static List<DataPointDTO> getFullDataPointInfo(int historyId) {
        // pressure is read by the mapper below, so the column is checked first.
        SQLiteUtils.ensureColumnExists("data_point", "pressure", "REAL");
        // Rows are read from the id that owns the points, which for a fingerprint duplicate is an
        // earlier history.
        int targetId = getPhysicalHistoryId(historyId);
        String sql = "SELECT * FROM data_point WHERE history_id = " + targetId;
        return SQLiteUtils.executeQuery(sql, rs -> {
            DataPointDTO dataPoint = new DataPointDTO();
            dataPoint.setHistoryId(historyId); // 保持原始 ID 返回给业务层
            dataPoint.setDataNum(rs.getInt("data_num"));
            dataPoint.setDataTime(parseDateTime(rs.getString("data_time")));
            dataPoint.setTemperature(rs.getBigDecimal("temperature"));
            dataPoint.setHumidity(rs.getBigDecimal("humidity"));
            dataPoint.setPressure(rs.getBigDecimal("pressure")); // 映射压力字段
            return dataPoint;
        });
    }

    /**
     * 获取数据点分段（用于绘图/批量展示，仅取核心字段）。
     */
    public static List<DataPointDTO> getDataPointSegment(int historyId, int dataStart, int dataNums) {
        // Offset and limit are appended as numbers. With dataStart 200 and dataNums 100, the query
        // skips 200 rows and returns at most 100, in the order SQLite yields them, since there is
        // no ORDER BY.
        int targetId = getPhysicalHistoryId(historyId);
        String sql = "SELECT data_time, temperature, humidity FROM data_point WHERE history_id = " + targetId + " LIMIT " + dataNums + " OFFSET " + dataStart;
        return SQLiteUtils.executeQuery(sql, rs -> {
            // Only time, temperature and humidity are mapped; historyId and dataNum stay unset on
            // these DTOs.
            DataPointDTO dataPoint = new DataPointDTO();
            dataPoint.setDataTime(parseDateTime(rs.getString("data_time")));
            dataPoint.setTemperature(rs.getBigDecimal("temperature"));
            dataPoint.setHumidity(rs.getBigDecimal("humidity"));
            return dataPoint;
        });
    }

    /**
     * Stores points for a history in one transaction, unless another history with the same
     * fingerprint already owns data_point rows; reads for this id are then served through
     * getPhysicalHistoryId instead. The check depends on saveHistoryInfo having written the
     * fingerprint for historyId. With no history_info row, the fingerprint is null and the check
     * is skipped.
     */
    public static void saveBatchDataPoints(String deviceId, List<DataPointDTO> dataPoints, int historyId) {
        // 指纹匹配：同一指纹已有数据点时跳过存储
        String fingerprint = SQLiteUtils.queryForString("SELECT fingerprint FROM history_info WHERE id = ?", historyId);
        if (fingerprint != null) {
            Integer repeatId = SQLiteUtils.queryForInt(
                    "SELECT h.id FROM history_info h " +
                            "JOIN data_point d ON h.id = d.history_id " +
                            "WHERE h.fingerprint = ? AND h.id != ? LIMIT 1", fingerprint, historyId);

            if (repeatId != null && repeatId > 0) {
                LoggingUtils.info("指纹匹配成功(源ID:{})，跳过物理点数据存储。", repeatId);
                return;
            }
        }

        // Uses the same columns as saveDataPoint, with the serial passed in by the caller.
        String sql = "INSERT INTO data_point (device_sn, data_num, data_time, temperature, humidity, history_id, updated_at) VALUES (?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)";

        // 使用事务包装批量插入
        SQLiteUtils.beginTransaction();
        try {
            List<Object[]> batchArgs = new ArrayList<>();
            for (DataPointDTO dp : dataPoints) {
                batchArgs.add(new Object[]{deviceId, dp.getDataNum(), dp.getDataTime(), dp.getTemperature(), dp.getHumidity(), historyId});

                // 每 1000 条执行一次批量插入
                if (batchArgs.size() >= 1000) {
                    // The buffer is flushed at 1000 rows, so 1001 points give one batch of 1000
                    // inside the loop and one of 1 after it.
                    SQLiteUtils.executeBatchUpdate(sql, batchArgs);
                    batchArgs.clear();
                }
            }
            if (!batchArgs.isEmpty()) {
                SQLiteUtils.executeBatchUpdate(sql, batchArgs);
            }
            SQLiteUtils.commitTransaction(); // 事务提交
        } catch (Exception e) {
            // A failure in any batch undoes the earlier batches of this call. The error is logged
            // and not rethrown.
            SQLiteUtils.rollbackTransaction();
            LoggingUtils.error("数据点批量保存失败", e);
        }
    }

    // 过滤掉错误码数据：将无效温湿度设为 null
    private static List<DataPointDTO> filterOutErrorCodes(List<DataPointDTO> dataPoints) {
        // Null input becomes an empty list. Otherwise the same list object is returned with its
        // elements changed in place and none removed.
        if (dataPoints == null) return Collections.emptyList();
        for (DataPointDTO dataPoint : dataPoints) {
            // Temperature, humidity and pressure are each checked separately, so a point can lose
            // one reading and keep the others.
            if (isErrorCode(dataPoint.getTemperature())) {
                dataPoint.setTemperature(null);
            }
            if (isErrorCode(dataPoint.getHumidity())) {
                dataPoint.setHumidity(null);
            }
            if (isErrorCode(dataPoint.getPressure())) {
                dataPoint.setPressure(null);
            }
        }
        return dataPoints;
    }
    // 判断是否为错误码
    private static boolean isErrorCode(BigDecimal value) {
        // A missing reading is not an error code, so null stays null.
        if (value == null) {
            return false;
        }
        // A value counts as an error code when it lies within 0.1 of one of six fixed values.
        // 2222.25 is 0.05 away from 2222.2 and matches; 2222.4 is 0.2 away and does not.
        double val = value.doubleValue();
        return Math.abs(val - 2222.2) < 0.1 || Math.abs(val - 4031.96) < 0.1 || Math.abs(val - 4031.9) < 0.1 ||
                Math.abs(val - 1111.1) < 0.1 || Math.abs(val - 2031.9) < 0.1 || Math.abs(val - 2031.96) < 0.1;
    }
    /**
     * 执行插入操作并返回生成的主键ID
     */
    public static int executeInsertAndGetGeneratedKey(String sql, Object... params) {
        // Binds params in order to 1-based positions, runs the insert and returns the first
        // generated key as an int. try-with-resources closes the connection and statement.
        try (Connection connection = SQLiteUtils.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            int affectedRows = statement.executeUpdate();
            // Zero affected rows and a missing key both become SQLException, which is printed and
            // wrapped in RuntimeException. Callers therefore get an unchecked exception rather
            // than a sentinel id.
            if (affectedRows > 0) {
                try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        return generatedKeys.getInt(1);
                    } else {
                        throw new SQLException("No ID obtained.");
                    }
                }
            } else {
                throw new SQLException("Insert failed, no rows affected.");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException("Database operation failed.", e);
        }
    }


    /**
     * 获取数据点信息（按时间范围）
     */
    public static List<DataPointDTO> getDataPointInfoByDateRange(int historyId, LocalDateTime startTime, LocalDateTime endTime) {
        // Resolves the owning history id first, then binds it together with the two bounds;
        // BETWEEN includes both ends.
        int targetId = getPhysicalHistoryId(historyId);
        String sql = "SELECT * FROM data_point WHERE history_id = ? AND data_time BETWEEN ? AND ?";

        // A null bound widens the range to LocalDateTime.MIN or MAX, so null for both returns
        // every point of the history. The SQL is bound only when it executes, so these
        // replacements still reach the query.
        if (startTime == null) startTime = LocalDateTime.MIN; // 防御性编程
        if (endTime == null) endTime = LocalDateTime.MAX;
        // 保持原始 ID 返回
        LoggingUtils.info("执行精确时间查询，原始ID: {}, 实际物理ID: {}, 范围: {} 至 {}", historyId, targetId, startTime, endTime);
        return SQLiteUtils.executeQuery(sql, rs -> {
            DataPointDTO dataPoint = new DataPointDTO();
            // Pressure is not mapped here, unlike in getFullDataPointInfo.
            dataPoint.setHistoryId(historyId);
            dataPoint.setDataNum(rs.getInt("data_num"));
            dataPoint.setDataTime(parseDateTime(rs.getString("data_time")));
            dataPoint.setTemperature(rs.getBigDecimal("temperature"));
            dataPoint.setHumidity(rs.getBigDecimal("humidity"));
            return dataPoint;
        }, targetId, startTime, endTime);
    }

    /**
     * 解析日期时间。
     */
    public static LocalDateTime parseDateTime(String dateTime) {
        // Null or blank input gives null.
        if (dateTime == null || dateTime.trim().isEmpty()) {
            return null;
        }

        // ISO_DATE_TIME takes the 'T' form, with or without an offset. On failure the
        // space-separated "yyyy-MM-dd HH:mm:ss" pattern is tried, and if that fails too, its
        // DateTimeParseException propagates to the caller.
        try {
            // 尝试 ISO 格式
            return LocalDateTime.parse(dateTime, DateTimeFormatter.ISO_DATE_TIME);
        } catch (DateTimeParseException e) {
            // 尝试常用格式
            return LocalDateTime.parse(dateTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }
    }

    /**
     * 以循环方式，分段查询多个历史记录的最大时间和最小时间
     */
    public static DataCompareDTO getGlobalTimeRange(List<Integer> historyIds) {
        // Null or empty input gives null, as does a set of histories with no dated points.
        if (historyIds == null || historyIds.isEmpty()) {
            return null;
        }

        // *** 将原始 ID 转换为物理 ID 并去重 ***
        List<Integer> physicalHistoryIds = historyIds.stream()
                .map(DeviceDataRepository::getPhysicalHistoryId)
                .distinct()
                .collect(Collectors.toList());

        // The ids above were resolved through getPhysicalHistoryId and deduplicated, so two
        // fingerprint duplicates that point at one owner are queried once.
        LocalDateTime globalMinDate = null;
        LocalDateTime globalMaxDate = null;

        try (Connection conn = SQLiteUtils.getConnection()) {
            // Ids go into IN lists of at most 500 placeholders per query. 1203 ids need three
            // queries, of 500, 500 and 203, all on the one connection opened above.
            int batchSize = 500; // 每 500 个 ID 执行一次查询
            for (int i = 0; i < physicalHistoryIds.size(); i += batchSize) {
                // 提取当前批次的 ID
                List<Integer> batchIds = physicalHistoryIds.subList(i, Math.min(i + batchSize, physicalHistoryIds.size()));

                // 动态构造占位符
                String placeholders = batchIds.stream().map(id -> "?").collect(Collectors.joining(","));
                // There is one placeholder per id in the batch, so 3 ids give "IN (?,?,?)" and the
                // values are bound rather than inlined.
                String sql = "SELECT MIN(data_time), MAX(data_time) FROM data_point WHERE history_id IN (" + placeholders + ")";

                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    for (int j = 0; j < batchIds.size(); j++) {
                        pstmt.setObject(j + 1, batchIds.get(j));
                    }

                    try (ResultSet rs = pstmt.executeQuery()) {
                        // MIN and MAX over no matching rows still return one row of nulls, which
                        // the null checks below skip.
                        if (rs.next()) {
                            String minStr = rs.getString(1);
                            String maxStr = rs.getString(2);

                            // 解析当前批次的时间
                            LocalDateTime currentMin = minStr != null ? parseDateTime(minStr) : null;
                            LocalDateTime currentMax = maxStr != null ? parseDateTime(maxStr) : null;

                            // 更新全局最值
                            if (currentMin != null && (globalMinDate == null || currentMin.isBefore(globalMinDate))) {
                                globalMinDate = currentMin;
                            }
                            if (currentMax != null && (globalMaxDate == null || currentMax.isAfter(globalMaxDate))) {
                                globalMaxDate = currentMax;
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // An SQLException ends the loop early. Whatever minimum and maximum were collected
            // before it are still returned if both are set.
            LoggingUtils.error("获取全局对比时间范围失败", e);
        }

        // Both ends must have been found; otherwise the result is null.
        if (globalMinDate != null && globalMaxDate != null) {
            DataCompareDTO combinedTimeRange = new DataCompareDTO();
            combinedTimeRange.setStartTime(globalMinDate);
            combinedTimeRange.setEndTime(globalMaxDate);

            return combinedTimeRange;
        }

        return null;
    }

    /*  删除历史记录 */
    public static void deleteHistoryInfo(HistoryInfoDTO historyInfo) {
        // This is a soft delete: del_flag 2 hides the row from getAllHistoryInfo. Both id and data
        // name must match, so a stale name updates nothing.
        String sql = "UPDATE history_info SET del_flag = 2 WHERE id = ? AND data_name = ?";
        int updatedCount = SQLiteUtils.executeUpdate(sql, historyInfo.getId(), historyInfo.getDataName());
        // The outcome is only printed to standard output; the method returns nothing.
        if (updatedCount > 0) {
            System.out.println("Record marked as deleted successfully.");
        } else {
            System.out.println("No record found to mark as deleted.");
        }
    }

    /*  获取所有历史记录 */
    public static List<HistoryInfoDTO> getAllHistoryInfo() {
        // 确保数据库结构包含必要的字段
        SQLiteUtils.ensureColumnExists("history_info", "tem_avg", "REAL");
        SQLiteUtils.ensureColumnExists("history_info", "hum_avg", "REAL");
        SQLiteUtils.ensureColumnExists("history_info", "pre_avg", "REAL");
        SQLiteUtils.ensureColumnExists("history_info", "end_time", "DATE");
        // 新增时间字段校验
        SQLiteUtils.ensureColumnExists("history_info", "tem_max_time", "DATETIME");
        SQLiteUtils.ensureColumnExists("history_info", "tem_min_time", "DATETIME");
        SQLiteUtils.ensureColumnExists("history_info", "hum_max_time", "DATETIME");
        SQLiteUtils.ensureColumnExists("history_info", "hum_min_time", "DATETIME");
        SQLiteUtils.ensureColumnExists("history_info", "pre_max_time", "DATETIME");
        SQLiteUtils.ensureColumnExists("history_info", "pre_min_time", "DATETIME");

        // Excludes soft-deleted rows and rows with no points, newest id first. A row whose
        // del_flag is NULL is excluded too, because NULL != 2 is not true in SQL.
        String sql = "SELECT * FROM history_info WHERE del_flag != 2 AND data_num != 0 ORDER BY id DESC";

        return SQLiteUtils.executeQuery(sql, rs -> {
            HistoryInfoDTO history = new HistoryInfoDTO();

            // 1. 基础标识映射
            history.setId(rs.getInt("id"));
            String sn = rs.getString("device_sn");
            // A null serial becomes an empty string, so this DTO never carries a null serial.
            history.setDeviceSn(sn == null ? "" : sn);
            history.setDeviceType(rs.getString("device_type"));

            // 2. 时间信息映射
            history.setStartTime(safeParseDateTime(rs.getString("start_time")));
            // safeParseDateTime returns null for unreadable text instead of throwing, so one bad
            // row does not stop the list.
            history.setEndTime(safeParseDateTime(rs.getString("end_time")));

            // 读取时间映射
            history.setReadTime(safeParseDateTime(rs.getString("create_time")));
            history.setDataName(rs.getString("data_name"));

            // 3. 业务与统计映射
            history.setTripCode(rs.getString("trip_code"));
            // data_num is the device's point count stored by saveHistoryInfo; the SELECT above
            // already excludes rows where it is 0.
            history.setDataNum(rs.getInt("data_num"));
            // read_count holds the per-serial sequence number assigned by saveHistoryInfo or
            // unifyData.
            history.setReadNum(rs.getInt("read_count"));

            // 4. 数值信息映射
            history.setTemMax(rs.getBigDecimal("tem_max"));
            history.setTemMin(rs.getBigDecimal("tem_min"));
            history.setTemAvg(rs.getBigDecimal("tem_avg"));

            history.setHumMax(rs.getBigDecimal("hum_max"));
            history.setHumMin(rs.getBigDecimal("hum_min"));
            history.setHumAvg(rs.getBigDecimal("hum_avg"));

            history.setPreMax(rs.getBigDecimal("pre_max"));
            history.setPreMin(rs.getBigDecimal("pre_min"));
            history.setPreAvg(rs.getBigDecimal("pre_avg"));

            // 5. 极值时间映射
            history.setTemMaxTime(safeParseDateTime(rs.getString("tem_max_time")));
            history.setTemMinTime(safeParseDateTime(rs.getString("tem_min_time")));
            history.setHumMaxTime(safeParseDateTime(rs.getString("hum_max_time")));
            history.setHumMinTime(safeParseDateTime(rs.getString("hum_min_time")));
            history.setPreMaxTime(safeParseDateTime(rs.getString("pre_max_time")));
            history.setPreMinTime(safeParseDateTime(rs.getString("pre_min_time")));

            // 6. 协议类型原生映射
            history.setProtocolType(inferProtocolType(rs,rs.getString("protocol_type")));

            return history;
        });
    }

    /**
     * Inserts a comparison header with is_deleted 0 and returns its generated id, which
     * saveDataCompareDetails takes as compareId. Start and end time must be non-null because
     * withNano is called on them, and nanoseconds are dropped from all three times.
     */
    public static int saveDataCompare(DataCompareDTO dataCompare) {
        SQLiteUtils.ensureColumnExists("data_compare", "is_deleted", "INTEGER DEFAULT 0");
        String sql = "INSERT INTO data_compare (data_compare_name, data_compare_count, start_time, end_time, create_time, is_deleted) VALUES (?, ?, ?, ?, ?, 0)";
        LocalDateTime start = dataCompare.getStartTime().withNano(0);
        LocalDateTime end = dataCompare.getEndTime().withNano(0);
        LocalDateTime create = LocalDateTime.now().withNano(0);

        return SQLiteUtils.executeInsertAndGetGeneratedKey(sql, dataCompare.getDataCompareName(), dataCompare.getDataCompareCount(), start, end, create);
    }

    /**
     * Writes one data_compare_detail row per history, each in its own executeUpdate call without a
     * transaction, linking the raw history id and serial. An empty list writes nothing.
     */
    public static void saveDataCompareDetails(int compareId, List<HistoryInfoDTO> histories) {
        String sql = "INSERT INTO data_compare_detail (compare_id, history_id, device_sn) VALUES (?, ?, ?)";

        for (HistoryInfoDTO history : histories) {
            SQLiteUtils.executeUpdate(sql, compareId, history.getId(), history.getDeviceSn());
        }
    }

    //  只返回未逻辑删除的对比记录
    public static List<DataCompareDTO> getAllDataCompares() {
        // Columns are checked before reading. Only rows with is_deleted 0 are returned, newest
        // create_time first, and a time text that parseDateTime cannot read throws from the
        // mapper.
        SQLiteUtils.ensureColumnExists("data_compare", "is_deleted", "INTEGER DEFAULT 0");
        SQLiteUtils.ensureColumnExists("data_compare", "create_time", "DATETIME");
        SQLiteUtils.ensureColumnExists("data_compare", "end_time", "DATE");
        SQLiteUtils.ensureColumnExists("data_compare", "start_time", "DATE");
        String sql = "SELECT * FROM data_compare WHERE is_deleted = 0 ORDER BY create_time DESC";
        return SQLiteUtils.executeQuery(sql, rs -> {
            DataCompareDTO dataCompare = new DataCompareDTO();
            dataCompare.setId(rs.getLong("id"));
            dataCompare.setDataCompareName(rs.getString("data_compare_name"));
            dataCompare.setDataCompareCount(rs.getInt("data_compare_count"));
            dataCompare.setStartTime(parseDateTime(rs.getString("start_time")));
            dataCompare.setEndTime(parseDateTime(rs.getString("end_time")));
            dataCompare.setCreateTime(parseDateTime(rs.getString("create_time")));
            return dataCompare;
        });
    }

    /**
     * A soft delete that sets is_deleted to 1, leaving the detail rows in place. It returns true
     * when a row was updated, and false when none matched or when an exception was caught and
     * logged.
     */
    public static boolean deleteDataCompare(long id) {
        // 逻辑删除，修改字段
        String sql = "UPDATE data_compare SET is_deleted = 1 WHERE id = ?";
        try {
            return SQLiteUtils.executeUpdate(sql, id) > 0;
        } catch (Exception e) {
            LoggingUtils.error("逻辑删除对比记录失败, ID: " + id, e);
            return false;
        }
    }

    /**
     * Returns the history ids linked to a comparison as stored, not resolved. getGlobalTimeRange
     * and the point readers resolve them through getPhysicalHistoryId.
     */
    public static List<Integer> getHistoryIdsByCompareId(long compareId) {
        String sql = "SELECT history_id FROM data_compare_detail WHERE compare_id = ?";
        return SQLiteUtils.executeQuery(sql, rs -> rs.getInt("history_id"), compareId);
    }

    /**
     * Loads one history row by id with its statistics and extreme times, without filtering on
     * del_flag, so soft-deleted rows are still returned; a missing id gives null. The time columns
     * are checked first because the mapper reads them by name.
     */
    public static HistoryInfoDTO getHistoryInfo(int historyInfoId) {
        // 安全的字段确认（防止老数据库查询报错）
        SQLiteUtils.ensureColumnExists("history_info", "tem_max_time", "DATETIME");
        SQLiteUtils.ensureColumnExists("history_info", "tem_min_time", "DATETIME");
        SQLiteUtils.ensureColumnExists("history_info", "hum_max_time", "DATETIME");
        SQLiteUtils.ensureColumnExists("history_info", "hum_min_time", "DATETIME");
        SQLiteUtils.ensureColumnExists("history_info", "pre_max_time", "DATETIME");
        SQLiteUtils.ensureColumnExists("history_info", "pre_min_time", "DATETIME");
        String sql = "SELECT * FROM history_info WHERE id = ?";
        List<HistoryInfoDTO> historyInfoList = SQLiteUtils.executeQuery(sql, rs -> {
            HistoryInfoDTO historyInfo = new HistoryInfoDTO();
            // 基础字段
            historyInfo.setId(rs.getInt("id"));
            historyInfo.setDataName(rs.getString("data_name"));
            historyInfo.setDeviceSn(rs.getString("device_sn"));
            historyInfo.setDeviceType(rs.getString("device_type"));
            // 数据点总数与读取次数
            historyInfo.setReadNum(rs.getInt("read_count"));
            historyInfo.setDataNum(rs.getInt("data_num"));
            // 温湿度统计值
            historyInfo.setTemMax(rs.getBigDecimal("tem_max"));
            historyInfo.setTemMin(rs.getBigDecimal("tem_min"));
            historyInfo.setTemAvg(rs.getBigDecimal("tem_avg"));
            historyInfo.setHumMax(rs.getBigDecimal("hum_max"));
            historyInfo.setHumMin(rs.getBigDecimal("hum_min"));
            historyInfo.setHumAvg(rs.getBigDecimal("hum_avg"));
            // 气压统计值
            historyInfo.setPreMax(rs.getBigDecimal("pre_max"));
            historyInfo.setPreAvg(rs.getBigDecimal("pre_avg"));
            historyInfo.setPreMin(rs.getBigDecimal("pre_min"));
            // 温湿度出现的时间
            historyInfo.setTemMaxTime(safeParseDateTime(rs.getString("tem_max_time")));
            historyInfo.setTemMinTime(safeParseDateTime(rs.getString("tem_min_time")));
            historyInfo.setHumMaxTime(safeParseDateTime(rs.getString("hum_max_time")));
            historyInfo.setHumMinTime(safeParseDateTime(rs.getString("hum_min_time")));
            // 气压出现的时间
            historyInfo.setPreMaxTime(safeParseDateTime(rs.getString("pre_max_time")));  // 解析气压最大值时间
            historyInfo.setPreMinTime(safeParseDateTime(rs.getString("pre_min_time")));  // 解析气压最小值时间

            historyInfo.setStartTime(safeParseDateTime(rs.getString("start_time")));
            // The protocol comes from inferProtocolType, so any stored pressure statistic reports
            // PRE_V1 whatever protocol_type says.
            historyInfo.setProtocolType(inferProtocolType(rs, rs.getString("protocol_type")));

            return historyInfo;
        }, historyInfoId);
        return historyInfoList.stream().findFirst().orElse(null);
    }

    /**
     *  协议类型推断：有气压统计值时视为 PRE_V1，否则按库中记录，默认 USB_V1
     */
    private static ProtocolType inferProtocolType(ResultSet rs, String dbValue) {
        // Any non-null pre_max, pre_min or pre_avg wins over the stored text. An SQLException
        // while reading them is ignored, and the stored text then decides.
        try {
            if (rs.getBigDecimal("pre_max") != null || rs.getBigDecimal("pre_min") != null || rs.getBigDecimal("pre_avg") != null) {
                return ProtocolType.PRE_V1;
            }
        } catch (SQLException ignored) {
        }

        // The stored text must match an enum constant name exactly, as saveHistoryInfo writes it
        // with name(); "USB_V2" gives USB_V2. Unknown, null or empty text falls back to USB_V1.
        if (dbValue != null && !dbValue.isEmpty()) {
            try { return ProtocolType.valueOf(dbValue); } catch (IllegalArgumentException ignored) {}
        }
        return ProtocolType.USB_V1;
    }

    /**
     * 将 List<Integer> 转换为以逗号分隔的字符串。
     */
    private static String formatIntListToString(List<Integer> list) {
        // A null or empty list gives an empty string, which parseStringToIntList reads back as an
        // empty list.
        if (list == null || list.isEmpty()) {
            return "";
        }
        return list.stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    /**
     * Works like parseDateTime but never throws: text containing 'T' is parsed as ISO and other
     * text as "yyyy-MM-dd HH:mm:ss". Any failure prints the text to standard error and returns
     * null, and null or blank input also gives null.
     */
    private static LocalDateTime safeParseDateTime(String dateTimeString) {
        if (dateTimeString == null || dateTimeString.trim().isEmpty()) {
            return null;
        }
        try {
            // 先看是否有 T，再决定用哪个解析器
            if (dateTimeString.contains("T")) {
                return LocalDateTime.parse(dateTimeString, DateTimeFormatter.ISO_DATE_TIME);
            } else {
                return LocalDateTime.parse(dateTimeString, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            }
        } catch (Exception e) {
            System.err.println("时间格式解析失败: " + dateTimeString);
            return null;
        }
    }

    /**
     * Backfills history rows in three steps: a quick check, then a synchronous transaction for
     * times, names and fingerprints, then a background thread for averages. The method returns
     * without waiting for that thread.
     */
    public static void unifyData() {
        SQLiteUtils.ensureColumnExists("history_info", "tem_avg", "REAL");
        SQLiteUtils.ensureColumnExists("history_info", "hum_avg", "REAL");
        SQLiteUtils.ensureColumnExists("history_info", "pre_avg", "REAL");
        SQLiteUtils.ensureColumnExists("history_info", "end_time", "DATE");

        // 1. 轻量级快速健康检查
        String checkSql = "SELECT COUNT(*) FROM history_info WHERE read_count = 0 OR fingerprint IS NULL OR tem_avg IS NULL LIMIT 1";
        // The check counts rows lacking read_count, fingerprint or tem_avg; COUNT(*) returns a
        // single row whatever the LIMIT. Zero means nothing to repair, and the method returns
        // before any write.
        Integer unfinished = SQLiteUtils.queryForInt(checkSql);

        if (unfinished == null || unfinished == 0) {
            return;
        }

        // 2. 同步阶段：快速完成基础字段、索引和时间校准
        SQLiteUtils.beginTransaction();
        try {
            LoggingUtils.info("开始基础数据校准（同步阶段）...");

            // Indexes on history_id and device_sn serve the correlated subqueries below. IF NOT
            // EXISTS means a second run does not fail on an existing index.
            SQLiteUtils.executeUpdate("CREATE INDEX IF NOT EXISTS idx_data_point_history_id ON data_point(history_id)");
            SQLiteUtils.executeUpdate("CREATE INDEX IF NOT EXISTS idx_history_sn ON history_info(device_sn)");

            // 同步更新：时间范围
            String calibrateTimeSql = "UPDATE history_info " +
                    "SET start_time = (SELECT MIN(data_time) FROM data_point WHERE history_id = history_info.id), " +
                    "end_time = (SELECT MAX(data_time) FROM data_point WHERE history_id = history_info.id) " +
                    "WHERE EXISTS (SELECT 1 FROM data_point WHERE history_id = history_info.id) " +
                    "AND (start_time IS NULL OR end_time IS NULL)";
            // Only rows that have data points and a missing start or end time are touched; they
            // take MIN and MAX of their data_time.
            SQLiteUtils.executeUpdate(calibrateTimeSql);

            // 同步更新：名称
            List<String> sns = SQLiteUtils.executeQuery("SELECT DISTINCT device_sn FROM history_info WHERE device_sn IS NOT NULL", rs -> rs.getString("device_sn"));
            if (sns != null) {
                // For each serial, every row with read_count 0 or no data name is renumbered by
                // counting rows of that serial with an id up to its own, soft-deleted ones
                // included. Ids 4, 9 and 12 of serial A get 1, 2 and 3 and the names A-1, A-2 and
                // A-3.
                for (String sn : sns) {
                    SQLiteUtils.executeUpdate(
                            "UPDATE history_info SET " +
                                    "read_count = (SELECT COUNT(*) FROM history_info h2 WHERE h2.device_sn = history_info.device_sn AND h2.id <= history_info.id), " +
                                    "data_name = device_sn || '-' || (SELECT COUNT(*) FROM history_info h2 WHERE h2.device_sn = history_info.device_sn AND h2.id <= history_info.id) " +
                                    "WHERE device_sn = ? AND (read_count = 0 OR data_name IS NULL)", sn);
                }
            }

            // 同步更新：指纹
            String resetFingerSql = "UPDATE history_info SET " +
                    "fingerprint = device_sn || '_' || IFNULL(start_time,'') || '_' || IFNULL(end_time,'') || '_' || IFNULL(data_num,0) " +
                    "WHERE fingerprint IS NULL AND start_time IS NOT NULL";
            // The fingerprint joins serial, stored start and end text and data_num with
            // underscores, the same four parts in the same order as saveHistoryInfo. Rows still
            // without a start time keep a null fingerprint.
            SQLiteUtils.executeUpdate(resetFingerSql);

            SQLiteUtils.commitTransaction();
            LoggingUtils.info("基础数据校准完成。");
        } catch (Exception e) {
            // The rollback covers only this synchronous phase; the background averaging below
            // still starts after a failure.
            SQLiteUtils.rollbackTransaction();
            LoggingUtils.error("基础数据校准失败，已回滚: ", e);
        }

        // 3. 异步阶段：按指纹补算平均值
        new Thread(() -> {
            // This runs on a separately named thread after the transaction, so callers of
            // unifyData carry on while the averages are filled in.
            try {
                LoggingUtils.info("后台开始执行：历史数据准确平均值校准（支持指纹关联）...");
                long start = System.currentTimeMillis();

                // 加速指纹查找
                SQLiteUtils.executeUpdate("CREATE INDEX IF NOT EXISTS idx_history_fingerprint ON history_info(fingerprint)");

                /* 用子查询确保同一指纹的多个记录都能读到 data_point 里的数据点 */
                String repairSql =
                        "UPDATE history_info AS t1 " +
                                "SET " +
                                "    tem_avg = ( " +
                                "        SELECT ROUND(AVG(d.temperature), 1) " +
                                "        FROM data_point d " +
                                "        JOIN history_info t2 ON d.history_id = t2.id " +
                                "        WHERE t2.fingerprint = t1.fingerprint " +
                                "        LIMIT 1 " +
                                "    ), " +
                                "    hum_avg = ( " +
                                "        SELECT ROUND(AVG(d.humidity), 1) " +
                                "        FROM data_point d " +
                                "        JOIN history_info t2 ON d.history_id = t2.id " +
                                "        WHERE t2.fingerprint = t1.fingerprint " +
                                "        LIMIT 1 " +
                                "    ), " +
                                "    pre_avg = ( " +
                                "        SELECT ROUND(AVG(d.pressure), 1) " +
                                "        FROM data_point d " +
                                "        JOIN history_info t2 ON d.history_id = t2.id " +
                                "        WHERE t2.fingerprint = t1.fingerprint " +
                                "        LIMIT 1 " +
                                "    ) " +
                                "WHERE t1.tem_avg IS NULL " +
                                "AND t1.fingerprint IS NOT NULL " +
                                "AND EXISTS ( " +
                                "    SELECT 1 FROM history_info t3 " +
                                "    JOIN data_point d2 ON t3.id = d2.history_id " +
                                "    WHERE t3.fingerprint = t1.fingerprint " +
                                ")";

                // Each row with no tem_avg and a fingerprint gets averages, rounded to one
                // decimal, over the points of every history sharing that fingerprint, so a
                // duplicate without points of its own takes its owner's values. If all
                // temperatures are null, AVG returns NULL, and the row matches the check again on
                // the next call.
                SQLiteUtils.executeUpdate(repairSql);
                LoggingUtils.info("历史平均值精准补偿完毕（已穿透重复指纹），耗时："
                        + (System.currentTimeMillis() - start) + "ms");
            } catch (Exception e) {
                // Errors are only logged; no caller sees them.
                LoggingUtils.error("异步校准平均值时发生异常: ", e);
            }
        }, "Data-Accurate-Repair-Thread").start();
    }

    /**
     * 获取当前保存的 history_info 记录 ID
     */
    public static int getCurrentHistoryId() {
        // Returns 0 until saveHistoryInfo has inserted a row in this process.
        return currentHistoryId;
    }

}
