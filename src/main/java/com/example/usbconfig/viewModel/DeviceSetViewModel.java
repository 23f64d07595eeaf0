/*
 * Holds a device's settings as thirty-three observable JavaFX string properties, one per setting,
 * each with a getter, a setter and an accessor that returns the property. All three work on the
 * one object held in the field. A value written by the setter reaches every control bound through
 * the accessor, and a change made by a bidirectionally bound control is what the getter returns
 * next. Every value, including counts, capacities and flag words, is stored as text exactly as
 * given; nothing here parses or checks a setting or links one to another.
 */
package com.example.usbconfig.viewModel;

import javafx.beans.property.SimpleStringProperty;

public class DeviceSetViewModel {

    /**
     * Each property is created without a default, so the getter for any setting not yet filled in
     * returns null rather than an empty string.
     */
    private SimpleStringProperty firmwareVersion = new SimpleStringProperty();
    private SimpleStringProperty deviceType = new SimpleStringProperty();
    private SimpleStringProperty productModel = new SimpleStringProperty();
    private SimpleStringProperty deviceId = new SimpleStringProperty();
    private SimpleStringProperty deviceCode = new SimpleStringProperty();
    /**
     * pdfCapacityMax, csvCapacityMax and capacityMax are three independent strings. Setting one
     * leaves the other two unchanged, and no total or minimum is derived from them here.
     */
    private SimpleStringProperty pdfCapacityMax = new SimpleStringProperty();
    private SimpleStringProperty csvCapacityMax = new SimpleStringProperty();
    private SimpleStringProperty capacityMax = new SimpleStringProperty();
    private SimpleStringProperty probeNum = new SimpleStringProperty();
    private SimpleStringProperty enabledFeatures = new SimpleStringProperty();
    private SimpleStringProperty alarmPointNum = new SimpleStringProperty();
    private SimpleStringProperty secondInterval = new SimpleStringProperty();
    /**
     * vibrationLight, vibration and light are separate properties. Setting one does not change the
     * other two, so a caller that needs them consistent must update each.
     */
    private SimpleStringProperty vibrationLight = new SimpleStringProperty();
    private SimpleStringProperty vibration = new SimpleStringProperty();
    private SimpleStringProperty light = new SimpleStringProperty();
    //0001   0x 0000 0000 （ 0x00010001）
    private SimpleStringProperty startModeFlags = new SimpleStringProperty();
    //最大监控天数
    private SimpleStringProperty workDaysMax = new SimpleStringProperty();
    //0001   0x 0000 0000（01-文本，10-图片，11-图片+文本）
    private SimpleStringProperty dataTypeFlags = new SimpleStringProperty();
    //time 时间段内
    private SimpleStringProperty configTime = new SimpleStringProperty();
    //自适应-0x00000000
    private SimpleStringProperty pdfLanguageFlags = new SimpleStringProperty();
    /**
     * setMark, markList and setMarkFlag are unrelated properties as far as this class goes. A
     * change to one is not reflected in the others.
     */
    private SimpleStringProperty setMark = new SimpleStringProperty();
    //标记点数 实时
    private SimpleStringProperty markList = new SimpleStringProperty();
    /**
     * The set... fields below are ordinary settings like the rest, so their accessors carry a
     * doubled prefix. For example, setSetPause writes setPause, getSetPause reads it, and
     * setPauseProperty returns the property rather than setting anything.
     */
    private SimpleStringProperty setUseNumber = new SimpleStringProperty();
    private SimpleStringProperty setPause = new SimpleStringProperty();
    private SimpleStringProperty setRestart = new SimpleStringProperty();
    private SimpleStringProperty setReport = new SimpleStringProperty();
    private SimpleStringProperty setLoopRecord = new SimpleStringProperty();
    private SimpleStringProperty setShutdown = new SimpleStringProperty();
    private SimpleStringProperty setHighPrecision = new SimpleStringProperty();
    private SimpleStringProperty setMarkFlag = new SimpleStringProperty();
    private SimpleStringProperty exProbe = new SimpleStringProperty();
    private SimpleStringProperty protocolType = new SimpleStringProperty();
    private SimpleStringProperty placeholder = new SimpleStringProperty();


    public String getFirmwareVersion() {
        return firmwareVersion.get();
    }

    /**
     * Returns the field's object itself, so a control bound here picks up later setFirmwareVersion
     * calls with no further wiring.
     */
    public SimpleStringProperty firmwareVersionProperty() {
        return firmwareVersion;
    }

    /**
     * A null argument is stored as null. Listeners fire only when the new string differs from the
     * old one by equals.
     */
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion.set(firmwareVersion);
    }

    public String getDeviceType() {
        return deviceType.get();
    }

    public SimpleStringProperty deviceTypeProperty() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType.set(deviceType);
    }

    public String getProductModel() {
        return productModel.get();
    }

    public SimpleStringProperty productModelProperty() {
        return productModel;
    }

    public void setProductModel(String productModel) {
        this.productModel.set(productModel);
    }

    public String getDeviceId() {
        return deviceId.get();
    }

    /**
     * deviceId, deviceCode and deviceType are stored independently. Nothing here derives one from
     * another or checks that they agree.
     */
    public SimpleStringProperty deviceIdProperty() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId.set(deviceId);
    }

    public String getDeviceCode() {
        return deviceCode.get();
    }

    public SimpleStringProperty deviceCodeProperty() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode.set(deviceCode);
    }

    public String getPdfCapacityMax() {
        return pdfCapacityMax.get();
    }

    public SimpleStringProperty pdfCapacityMaxProperty() {
        return pdfCapacityMax;
    }

    public void setPdfCapacityMax(String pdfCapacityMax) {
        this.pdfCapacityMax.set(pdfCapacityMax);
    }

    public String getCsvCapacityMax() {
        return csvCapacityMax.get();
    }

    public SimpleStringProperty csvCapacityMaxProperty() {
        return csvCapacityMax;
    }

    public void setCsvCapacityMax(String csvCapacityMax) {
        this.csvCapacityMax.set(csvCapacityMax);
    }

    public String getCapacityMax() {
        return capacityMax.get();
    }

    public SimpleStringProperty capacityMaxProperty() {
        return capacityMax;
    }

    public void setCapacityMax(String capacityMax) {
        this.capacityMax.set(capacityMax);
    }

    public String getProbeNum() {
        return probeNum.get();
    }

    public SimpleStringProperty probeNumProperty() {
        return probeNum;
    }

    /**
     * probeNum is text, so code that loops over probes must parse it first and handle null or
     * non-numeric input.
     */
    public void setProbeNum(String probeNum) {
        this.probeNum.set(probeNum);
    }

    public String getEnabledFeatures() {
        return enabledFeatures.get();
    }

    public SimpleStringProperty enabledFeaturesProperty() {
        return enabledFeatures;
    }

    public void setEnabledFeatures(String enabledFeatures) {
        this.enabledFeatures.set(enabledFeatures);
    }

    public String getAlarmPointNum() {
        return alarmPointNum.get();
    }

    public SimpleStringProperty alarmPointNumProperty() {
        return alarmPointNum;
    }

    /**
     * alarmPointNum is not checked against any list of alarm points; it is just the string last
     * set.
     */
    public void setAlarmPointNum(String alarmPointNum) {
        this.alarmPointNum.set(alarmPointNum);
    }

    public String getSecondInterval() {
        return secondInterval.get();
    }

    public SimpleStringProperty secondIntervalProperty() {
        return secondInterval;
    }

    public void setSecondInterval(String secondInterval) {
        this.secondInterval.set(secondInterval);
    }

    public String getVibrationLight() {
        return vibrationLight.get();
    }

    public SimpleStringProperty vibrationLightProperty() {
        return vibrationLight;
    }

    public void setVibrationLight(String vibrationLight) {
        this.vibrationLight.set(vibrationLight);
    }

    public String getVibration() {
        return vibration.get();
    }

    public SimpleStringProperty vibrationProperty() {
        return vibration;
    }

    public void setVibration(String vibration) {
        this.vibration.set(vibration);
    }

    public String getLight() {
        return light.get();
    }

    public SimpleStringProperty lightProperty() {
        return light;
    }

    public void setLight(String light) {
        this.light.set(light);
    }

    public String getStartModeFlags() {
        return startModeFlags.get();
    }

    public SimpleStringProperty startModeFlagsProperty() {
        return startModeFlags;
    }

    /**
     * The flag word arrives and is stored as text. Code that tests individual bits must parse it
     * in the base it was written in before masking.
     */
    public void setStartModeFlags(String startModeFlags) {
        this.startModeFlags.set(startModeFlags);
    }

    public String getWorkDaysMax() {
        return workDaysMax.get();
    }

    public SimpleStringProperty workDaysMaxProperty() {
        return workDaysMax;
    }

    public void setWorkDaysMax(String workDaysMax) {
        this.workDaysMax.set(workDaysMax);
    }

    public String getDataTypeFlags() {
        return dataTypeFlags.get();
    }

    public SimpleStringProperty dataTypeFlagsProperty() {
        return dataTypeFlags;
    }

    /**
     * Stored as given; no mapping from this flag value to a data type is made here.
     */
    public void setDataTypeFlags(String dataTypeFlags) {
        this.dataTypeFlags.set(dataTypeFlags);
    }

    public String getConfigTime() {
        return configTime.get();
    }

    public SimpleStringProperty configTimeProperty() {
        return configTime;
    }

    public void setConfigTime(String configTime) {
        this.configTime.set(configTime);
    }

    public String getPdfLanguageFlags() {
        return pdfLanguageFlags.get();
    }

    public SimpleStringProperty pdfLanguageFlagsProperty() {
        return pdfLanguageFlags;
    }

    /**
     * Stored as given, like the other flag words. The text is not checked against any set of
     * allowed values.
     */
    public void setPdfLanguageFlags(String pdfLanguageFlags) {
        this.pdfLanguageFlags.set(pdfLanguageFlags);
    }

    public String getSetMark() {
        return setMark.get();
    }

    public SimpleStringProperty setMarkProperty() {
        return setMark;
    }

    /**
     * Writes setMark. setMarkProperty, despite its name, only returns the property.
     */
    public void setSetMark(String setMark) {
        this.setMark.set(setMark);
    }

    public String getMarkList() {
        return markList.get();
    }

    public SimpleStringProperty markListProperty() {
        return markList;
    }

    public void setMarkList(String markList) {
        this.markList.set(markList);
    }

    public String getSetUseNumber() {
        return setUseNumber.get();
    }

    public SimpleStringProperty setUseNumberProperty() {
        return setUseNumber;
    }

    public void setSetUseNumber(String setUseNumber) {
        this.setUseNumber.set(setUseNumber);
    }

    public String getSetPause() {
        return setPause.get();
    }

    public SimpleStringProperty setPauseProperty() {
        return setPause;
    }

    public void setSetPause(String setPause) {
        this.setPause.set(setPause);
    }

    public String getSetRestart() {
        return setRestart.get();
    }

    public SimpleStringProperty setRestartProperty() {
        return setRestart;
    }

    /**
     * Throws if setRestart has been bound one-way, since JavaFX refuses to set a bound property.
     * Bind bidirectionally when both a control and code must write it.
     */
    public void setSetRestart(String setRestart) {
        this.setRestart.set(setRestart);
    }

    public String getSetReport() {
        return setReport.get();
    }

    public SimpleStringProperty setReportProperty() {
        return setReport;
    }

    public void setSetReport(String setReport) {
        this.setReport.set(setReport);
    }

    public String getSetLoopRecord() {
        return setLoopRecord.get();
    }

    public SimpleStringProperty setLoopRecordProperty() {
        return setLoopRecord;
    }

    public void setSetLoopRecord(String setLoopRecord) {
        this.setLoopRecord.set(setLoopRecord);
    }

    public String getSetShutdown() {
        return setShutdown.get();
    }

    public SimpleStringProperty setShutdownProperty() {
        return setShutdown;
    }

    public void setSetShutdown(String setShutdown) {
        this.setShutdown.set(setShutdown);
    }

    public String getSetHighPrecision() {
        return setHighPrecision.get();
    }

    public SimpleStringProperty setHighPrecisionProperty() {
        return setHighPrecision;
    }

    public void setSetHighPrecision(String setHighPrecision) {
        this.setHighPrecision.set(setHighPrecision);
    }

    public String getSetMarkFlag() {
        return setMarkFlag.get();
    }

    public SimpleStringProperty setMarkFlagProperty() {
        return setMarkFlag;
    }

    public void setSetMarkFlag(String setMarkFlag) {
        this.setMarkFlag.set(setMarkFlag);
    }

    public String getExProbe() {
        return exProbe.get();
    }

    public SimpleStringProperty exProbeProperty() {
        return exProbe;
    }

    /**
     * exProbe is stored independently of probeNum; the class does not check one against the other.
     */
    public void setExProbe(String exProbe) {
        this.exProbe.set(exProbe);
    }

    public String getProtocolType() {
        return protocolType.get();
    }

    public SimpleStringProperty protocolTypeProperty() {
        return protocolType;
    }

    /**
     * Stored as given. A caller that chooses behaviour by protocol must compare this text itself,
     * and a null result means the value was never set.
     */
    public void setProtocolType(String protocolType) {
        this.protocolType.set(protocolType);
    }

    public String getPlaceholder() {
        return placeholder.get();
    }

    public SimpleStringProperty placeholderProperty() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder.set(placeholder);
    }
}
