/*
 * Holds one device's configuration parameters as a plain mutable object. Scalar settings are boxed
 * Integer or String values, flag and mark sets are lists of Integer, and the configuration moment
 * is a LocalDateTime. Lombok's @Data adds equals, hashCode and toString, and it skips any accessor
 * already written by hand, so the explicit pairs below are the ones callers run. productModel has
 * no hand-written pair and gets only generated accessors. No accessor validates, converts or
 * range-checks, so each value comes back exactly as stored.
 */
package com.example.usbconfig.dto;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * 设备配置参数DTO
 */
@Data
public class DeviceSetDTO {

    /** 固件版本 */
    private Integer firmwareVersion;

    /** 设备类型 */
    private String deviceType;

    /** 产品型号 */
    private String productModel;

    /** 设备ID */
    private String deviceId;

    /** 设备代码 */
    private Integer deviceCode;

    /** 最大PDF容量 */
    private Integer pdfCapacityMax;

    /** 最大CSV容量 */
    private Integer csvCapacityMax;

    /** 最大容量 */
    private Integer capacityMax;

    /** 探头数量 */
    private Integer probeNum;

    /** 功能开启标志 */
    private Integer enabledFeatures;

    /** 报警点数 */
    private Integer alarmPointNum;

    /** 采样频率 */
    private Integer secondInterval;

    /** 震动灯 */
    private Integer vibrationLight;

    /** 震动单独控制 */
    private Integer vibration;

    /** 灯单独控制 */
    private Integer light;

    /** 启动模式标志 */
    private Integer startModeFlags;

    /** 最大运行天数 */
    private Integer workDaysMax;

    /** 数据类型位标志 */
    private List<Integer> dataTypeFlags;

    /** 配置时间 */
    private LocalDateTime configTime;

    /** PDF/TXT语言位 */
    private List<Integer> pdfLanguageFlags;

    /** 设置断点（标记）数 */
    private Integer setMark;

    /** 标记列表 */
    private List<Integer> markList;

    /** 标记使用个数 */
    private Integer setUseNumber;

    /** 暂停 */
    private Integer setPause;

    /** 重启 */
    private Integer setRestart;

    /** 再次报告 */
    private Integer setReport;

    /** 循环记录 */
    private Integer setLoopRecord;

    /** 设备自关机 */
    private Integer setShutdown;

    /** 设置高精度 */
    private Integer setHighPrecision;

    /** 设置断点 */
    private Integer setMarkFlag;

    /** 外接探头 */
    private Integer exProbe;

    /** 协议类型 */
    private String protocolType;

    /** 占位符 */
    private Integer placeholder;

    /**
     * Returns null until a value is set, since this field has no default, like every other field
     * here.
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Stores null or an empty string unchanged; nothing checks the value against known device
     * types.
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Boxed Integer, so a caller that unboxes it to int gets a NullPointerException when nothing
     * has been set.
     */
    public Integer getCapacityMax() {
        return capacityMax;
    }

    public void setCapacityMax(Integer capacityMax) {
        this.capacityMax = capacityMax;
    }

    public Integer getExProbe() {
        return exProbe;
    }

    public void setExProbe(Integer exProbe) {
        this.exProbe = exProbe;
    }

    /**
     * The doubled "Set" follows JavaBeans naming over a field already called setPause, so
     * property-name binding looks for exactly getSetPause and setSetPause.
     */
    public Integer getSetPause() {
        return setPause;
    }

    public void setSetPause(Integer setPause) {
        this.setPause = setPause;
    }

    public Integer getSetRestart() {
        return setRestart;
    }

    public void setSetRestart(Integer setRestart) {
        this.setRestart = setRestart;
    }

    public Integer getSetReport() {
        return setReport;
    }

    public void setSetReport(Integer setReport) {
        this.setReport = setReport;
    }

    public Integer getAlarmPointNum() {
        return alarmPointNum;
    }

    public void setAlarmPointNum(Integer alarmPointNum) {
        this.alarmPointNum = alarmPointNum;
    }

    /**
     * Stores whatever number the caller passes, including zero or negative values; this class
     * fixes no unit or range.
     */
    public Integer getSecondInterval() {
        return secondInterval;
    }

    public void setSecondInterval(Integer secondInterval) {
        this.secondInterval = secondInterval;
    }

    public Integer getWorkDaysMax() {
        return workDaysMax;
    }

    public void setWorkDaysMax(Integer workDaysMax) {
        this.workDaysMax = workDaysMax;
    }

    /**
     * The firmware version is an Integer, while deviceType, deviceId and protocolType are Strings,
     * so version comparisons on it are numeric.
     */
    public Integer getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(Integer firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * The mark count is not tied to markList or setUseNumber. For example, setMark 5 with a
     * three-element markList is kept as given. setMarkFlag is a separate field, and changing one
     * leaves the other untouched.
     */
    public Integer getSetMark() {
        return setMark;
    }

    public void setSetMark(Integer setMark) {
        this.setMark = setMark;
    }

    public Integer getSetUseNumber() {
        return setUseNumber;
    }

    public void setSetUseNumber(Integer setUseNumber) {
        this.setUseNumber = setUseNumber;
    }

    /**
     * Stored and returned like any other field, so it also takes part in the generated equals and
     * hashCode.
     */
    public Integer getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(Integer placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that adds to it changes this
     * object's state and its equals result.
     */
    public List<Integer> getMarkList() {
        return markList;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show up
     * here. Null is accepted.
     */
    public void setMarkList(List<Integer> markList) {
        this.markList = markList;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    /**
     * deviceId and deviceCode are independent, and nothing here keeps them consistent with each
     * other.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(Integer deviceCode) {
        this.deviceCode = deviceCode;
    }

    /**
     * The three capacity limits are separate values. capacityMax is not derived from the PDF and
     * CSV limits, and nothing checks that it is at least as large.
     */
    public Integer getPdfCapacityMax() {
        return pdfCapacityMax;
    }

    public void setPdfCapacityMax(Integer pdfCapacityMax) {
        this.pdfCapacityMax = pdfCapacityMax;
    }

    public Integer getCsvCapacityMax() {
        return csvCapacityMax;
    }

    public void setCsvCapacityMax(Integer csvCapacityMax) {
        this.csvCapacityMax = csvCapacityMax;
    }

    public Integer getProbeNum() {
        return probeNum;
    }

    public void setProbeNum(Integer probeNum) {
        this.probeNum = probeNum;
    }

    /**
     * enabledFeatures is a single Integer, unlike dataTypeFlags and pdfLanguageFlags, which are
     * lists.
     */
    public Integer getEnabledFeatures() {
        return enabledFeatures;
    }

    public void setEnabledFeatures(Integer enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }

    /**
     * vibrationLight, vibration and light are stored independently, so setting the combined value
     * does not change the two single ones.
     */
    public Integer getVibrationLight() {
        return vibrationLight;
    }

    public void setVibrationLight(Integer vibrationLight) {
        this.vibrationLight = vibrationLight;
    }

    public Integer getStartModeFlags() {
        return startModeFlags;
    }

    public void setStartModeFlags(Integer startModeFlags) {
        this.startModeFlags = startModeFlags;
    }

    /**
     * Returns the shared list reference, just as getMarkList does.
     */
    public List<Integer> getDataTypeFlags() {
        return dataTypeFlags;
    }

    public void setDataTypeFlags(List<Integer> dataTypeFlags) {
        this.dataTypeFlags = dataTypeFlags;
    }

    /**
     * LocalDateTime carries no zone or offset, so the moment it denotes depends on the zone the
     * caller assumes.
     */
    public LocalDateTime getConfigTime() {
        return configTime;
    }

    public void setConfigTime(LocalDateTime configTime) {
        this.configTime = configTime;
    }

    public List<Integer> getPdfLanguageFlags() {
        return pdfLanguageFlags;
    }

    /**
     * Keeps the caller's list rather than copying it, so later outside edits remain visible here.
     */
    public void setPdfLanguageFlags(List<Integer> pdfLanguageFlags) {
        this.pdfLanguageFlags = pdfLanguageFlags;
    }

    /**
     * The on/off style settings are plain Integers, so any value, not only 0 or 1, is kept as
     * passed.
     */
    public Integer getSetLoopRecord() {
        return setLoopRecord;
    }

    public void setSetLoopRecord(Integer setLoopRecord) {
        this.setLoopRecord = setLoopRecord;
    }

    public Integer getSetShutdown() {
        return setShutdown;
    }

    public void setSetShutdown(Integer setShutdown) {
        this.setShutdown = setShutdown;
    }

    public Integer getSetHighPrecision() {
        return setHighPrecision;
    }

    public void setSetHighPrecision(Integer setHighPrecision) {
        this.setHighPrecision = setHighPrecision;
    }

    public Integer getSetMarkFlag() {
        return setMarkFlag;
    }

    public void setSetMarkFlag(Integer setMarkFlag) {
        this.setMarkFlag = setMarkFlag;
    }

    /**
     * vibration and light each have their own pair; neither setter updates vibrationLight.
     */
    public Integer getVibration() {
        return vibration;
    }

    public void setVibration(Integer vibration) {
        this.vibration = vibration;
    }

    public Integer getLight() {
        return light;
    }

    public void setLight(Integer light) {
        this.light = light;
    }
}
