/*
 * Serves as one static store through which the program's parts share the connected HID device, the
 * last data object stored for each packet kind, the protocol type, several status flags and the
 * current page mode. Nothing here talks to the device: callers store a value through a setter, and
 * other code later reads it through the matching getter. Every field is static, so all callers see
 * one copy, and each later set replaces the earlier value. Only the three status flags are
 * volatile, and the page mode is a JavaFX property that listeners can observe.
 */
package com.example.usbconfig.context;

import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.ConfigCompleteDTO;
import com.example.usbconfig.dto.DataInfoDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.HistoryInfoDTO;
import com.example.usbconfig.dto.ProbeInfoDTO;
import com.example.usbconfig.dto.StopDTO;
import com.example.usbconfig.dto.TripCodeInfoDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.dto.limitInfoDTO;
import com.example.usbconfig.enums.PageMode;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.service.ConfigService;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import lombok.extern.slf4j.Slf4j;

import org.hid4java.HidDevice;

/**
 * Instances carry no state of their own, because every field and accessor is static.
 */
@Slf4j
public class ConfigContext {
    //========================================================================
    //                  业务相关
    //========================================================================
    private static final ConfigService configService = new ConfigService();
    //========================================================================
    //                  数据容器相关
    //========================================================================
    /**
     * 设备
     */
    private static HidDevice device;
    /**
     * 设备设置信息包
     */
    private static DeviceSetDTO deviceSetDTO;
    /**
     * 设备信息包
     */
    private static DeviceInfoDTO deviceInfoDTO;
    /**
     * 警报信息包
     */
    private static AlarmInfoDTO alarmInfoDTO;
    /**
     * 行程信息包
     */
    private static TripInfoDTO tripInfoDTO;
    /**
     * 行程编码信息包
     */
    private static TripCodeInfoDTO tripCodeInfoDTO;
    /**
     * 数据信息包
     */
    private static DataInfoDTO dataInfoDTO;
    /**
     * 限制信息包
     */
    private static limitInfoDTO limitInfoDTO;
    /**
     * 数据点信息包(一个包对应一个数据点)
     */
    private static DataPointDTO dataPointDTO;
    /**
     * 数据点数量
     */
    private static Integer dataCount;
    /**
     * 起始数据点下标(仅适用于一个一个查询的)
     */
    private static Integer startNum;
    /**
     * 探头信息数据包
     */
    private static ProbeInfoDTO probeInfoDTO;
    /**
     * 服务终止数据包
     */
    private static StopDTO stopDTO;
    /**
     * 配置结束消息包
     */
    private static ConfigCompleteDTO configCompleteDTO;
    /**
     * Protocol version in use until setProtocolType is called, so it starts as USB_V1, not null.
     */
    private static ProtocolType protocolType = ProtocolType.USB_V1;
    /**
     * Null until setMarkList is called; the getter hands back the same list object, so changes
     * made through it are seen by every reader.
     */
    private static List<Integer> markList;
    /**
     * 历史数据信息包
     */
    private static HistoryInfoDTO historyInfoDTO;
    /**
     * 所有的报警点加在一起
     */
    private static AlarmPointDTO alarmPointDTO;
    //========================================================================
    //                  其他数据
    //========================================================================

    /**
     * 当前设备
     */
    private static HidDevice currentDevice;

    /**
     * 是否还在插着Usb
     */
    private static volatile boolean deviceStillConnected = false;

    /**
     * 用户是否正在编辑
     */
    private static volatile boolean isUserEditing = false;

    /**
     * 历史数据是否准备好
     */
    private static volatile boolean isHistoryDataReady = false;

    //========================================================================
    //                    页面管理
    //========================================================================

    /**
     * 当前页面模式的属性
     */
    private static final ObjectProperty<PageMode> currentPageMode =new SimpleObjectProperty<>(PageMode.OVERVIEW);

    //========================================================================
    //                    其他开关
    //========================================================================

    private static boolean secondIntervalEnabled = false;

    //========================================================================
    //                         Getter、Setter
    //========================================================================


    public ConfigContext() {
    }

    /**
     * Returns the property object itself, the same one on every call, so UI code can add listeners
     * to it or bind to it.
     */
    public static ObjectProperty<PageMode> currentPageModeProperty() {
        return currentPageMode;
    }

    /**
     * Gives OVERVIEW until the first setCurrentPageMode, since the property is created with that
     * value.
     */
    public static PageMode getCurrentPageMode() {
        return currentPageMode.get();
    }

    /**
     * Listeners hear of the change only when the new mode is a different object from the current
     * one, and setting it while the property is bound throws a RuntimeException.
     */
    public static void setCurrentPageMode(PageMode mode) {
        currentPageMode.set(mode);
    }

    /**
     * Returns the single ConfigService created when this class loads; the field is final, so it is
     * never replaced.
     */
    public static ConfigService getConfigService() {
        return configService;
    }

    /**
     * Null until setDevice is called; this field is kept apart from currentDevice, and each is set
     * on its own.
     */
    public static HidDevice getDevice() {
        return device;
    }

    public static void setDevice(HidDevice d) {
        device = d;
    }

    /**
     * Each DTO getter returns null until its setter has run, so readers must handle that case.
     */
    public static DeviceInfoDTO getDeviceInfoDTO() {
        return deviceInfoDTO;
    }

    /**
     * Each DTO setter stores the given reference as it is and replaces the previous object for all
     * readers; passing null clears it.
     */
    public static void setDeviceInfoDTO(DeviceInfoDTO deviceInfoDTO) {
        ConfigContext.deviceInfoDTO = deviceInfoDTO;
    }

    public static AlarmInfoDTO getAlarmInfoDTO() {
        return alarmInfoDTO;
    }

    public static void setAlarmInfoDTO(AlarmInfoDTO alarmInfoDTO) {
        ConfigContext.alarmInfoDTO = alarmInfoDTO;
    }

    public static TripInfoDTO getTripInfoDTO() {
        return tripInfoDTO;
    }

    /**
     * Only the reference is kept, so a later change to the same TripInfoDTO object by its holder
     * shows through getTripInfoDTO.
     */
    public static void setTripInfoDTO(TripInfoDTO tripInfoDTO) {
        ConfigContext.tripInfoDTO = tripInfoDTO;
    }

    public static DataInfoDTO getDataInfoDTO() {
        return dataInfoDTO;
    }

    public static void setDataInfoDTO(DataInfoDTO dataInfoDTO) {
        ConfigContext.dataInfoDTO = dataInfoDTO;
    }

    /**
     * Null until set; unboxing the result into an int while it is still null throws a
     * NullPointerException.
     */
    public static Integer getDataCount() {
        return dataCount;
    }

    public static void setDataCount(Integer dataCount) {
        ConfigContext.dataCount = dataCount;
    }

    /**
     * Like dataCount, this is null until set, so unboxing it before setStartNum has run throws a
     * NullPointerException.
     */
    public static Integer getStartNum() {
        return startNum;
    }

    public static void setStartNum(Integer startNum) {
        ConfigContext.startNum = startNum;
    }

    public static DeviceSetDTO getDeviceSetDTO() {
        return deviceSetDTO;
    }

    public static void setDeviceSetDTO(DeviceSetDTO deviceSetDTO) {
        ConfigContext.deviceSetDTO = deviceSetDTO;
    }

    public static DataPointDTO getDataPointDTO() {
        return dataPointDTO;
    }

    public static void setDataPointDTO(DataPointDTO dataPointDTO) {
        ConfigContext.dataPointDTO = dataPointDTO;
    }

    public static StopDTO getStopDTO() {
        return stopDTO;
    }

    public static void setStopDTO(StopDTO stopDTO) {
        ConfigContext.stopDTO = stopDTO;
    }

    public static limitInfoDTO getLimitInfoDTO() {
        return limitInfoDTO;
    }

    public static void setLimitInfoDTO(limitInfoDTO limitInfoDTO) {
        ConfigContext.limitInfoDTO = limitInfoDTO;
    }

    public static TripCodeInfoDTO getTripCodeInfoDTO() {
        return tripCodeInfoDTO;
    }

    public static void setTripCodeInfoDTO(TripCodeInfoDTO tripCodeInfoDTO) {
        ConfigContext.tripCodeInfoDTO = tripCodeInfoDTO;
    }

    public static HistoryInfoDTO getHistoryInfoDTO() {
        return historyInfoDTO;
    }

    public static void setHistoryInfoDTO(HistoryInfoDTO historyInfoDTO) {
        ConfigContext.historyInfoDTO = historyInfoDTO;
    }

    public static AlarmPointDTO getAlarmPointDTO() {
        return alarmPointDTO;
    }

    public static void setAlarmPointDTO(AlarmPointDTO alarmPointDTO) {
        ConfigContext.alarmPointDTO = alarmPointDTO;
    }

    public static ProtocolType getProtocolType() {
        return protocolType;
    }

    /**
     * Passing null replaces the USB_V1 default with null for every later reader.
     */
    public static void setProtocolType(ProtocolType type) {
        protocolType = type;
    }

    /**
     * Separate from device: setting one leaves the other unchanged.
     */
    public static HidDevice getCurrentDevice() {
        return currentDevice;
    }

    public static void setCurrentDevice(HidDevice currentDevice) {
        ConfigContext.currentDevice = currentDevice;
    }

    public static List<Integer> getMarkList() {
        return markList;
    }

    public static void setMarkList(List<Integer> markList) {
        ConfigContext.markList = markList;
    }

    /**
     * Reads a volatile field, so a value written by another thread through setDeviceStillConnected
     * is seen here; it is false until set.
     */
    public static boolean isDeviceStillConnected() {
        return deviceStillConnected;
    }

    public static void setDeviceStillConnected(boolean deviceStillConnected) {
        ConfigContext.deviceStillConnected = deviceStillConnected;
    }

    /**
     * Volatile like deviceStillConnected, and it reports false until setIsHistoryDataReady(true)
     * is called.
     */
    public static boolean isIsHistoryDataReady() {
        return isHistoryDataReady;
    }

    public static void setIsHistoryDataReady(boolean isHistoryDataReady) {
        ConfigContext.isHistoryDataReady = isHistoryDataReady;
    }

    /**
     * False until setSecondIntervalEnabled(true) is called; unlike the three flags above, it is a
     * plain static field without volatile.
     */
    public static boolean isSecondIntervalEnabled() {
        return secondIntervalEnabled;
    }

    public static void setSecondIntervalEnabled(boolean secondIntervalEnabled) {
        ConfigContext.secondIntervalEnabled = secondIntervalEnabled;
    }

    public static ProbeInfoDTO getProbeInfoDTO() {
        return probeInfoDTO;
    }

    public static void setProbeInfoDTO(ProbeInfoDTO probeInfoDTO) {
        ConfigContext.probeInfoDTO = probeInfoDTO;
    }

    public static ConfigCompleteDTO getConfigCompleteDTO() {
        return configCompleteDTO;
    }

    public static void setConfigCompleteDTO(ConfigCompleteDTO configCompleteDTO) {
        ConfigContext.configCompleteDTO = configCompleteDTO;
    }

    /**
     * Volatile, false until setIsUserEditing(true) is called, and it holds whatever value the last
     * caller wrote.
     */
    public static boolean isIsUserEditing() {
        return isUserEditing;
    }

    public static void setIsUserEditing(boolean isUserEditing) {
        ConfigContext.isUserEditing = isUserEditing;
    }
}
