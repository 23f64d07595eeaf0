/*
 * Holds the device information shown on screen as observable JavaFX properties: twenty strings,
 * one LocalDateTime and one boolean flag. Controls bind to the objects returned by the ...Property
 * accessors, and the getters and setters read and write those same objects, so a value set from
 * any side reaches every binding. Strings are stored exactly as given, with no parsing. The start
 * time is held twice, as startTimeRaw and as the startTime text, and the class does not keep the
 * two in step.
 */
package com.example.usbconfig.viewModel;

import java.time.LocalDateTime;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public class DeviceInfoViewModel {

    /**
     * Only deviceSn is created with an initial value, so text bound to it starts blank rather than
     * null. Every other string property here starts as null.
     */
    private SimpleStringProperty deviceSn = new SimpleStringProperty("");
    private SimpleStringProperty productModel = new SimpleStringProperty();
    private SimpleStringProperty dataCount = new SimpleStringProperty();
    private SimpleStringProperty stopMode = new SimpleStringProperty();
    private SimpleStringProperty collectInterval = new SimpleStringProperty();
    private SimpleStringProperty startMode = new SimpleStringProperty();
    private SimpleStringProperty alarmHigh = new SimpleStringProperty();
    private SimpleStringProperty alarmLow = new SimpleStringProperty();
    private SimpleStringProperty deviceProperty = new SimpleStringProperty(); // 单端模式/副探头模式
    private SimpleStringProperty timeZone = new SimpleStringProperty();
    private SimpleStringProperty reuse = new SimpleStringProperty();
    private SimpleStringProperty temporaryReport = new SimpleStringProperty();
    private SimpleStringProperty startTime = new SimpleStringProperty();
    private SimpleStringProperty configTime = new SimpleStringProperty();
    private SimpleStringProperty battery = new SimpleStringProperty();
    private SimpleStringProperty deviceStatus = new SimpleStringProperty();
    private SimpleStringProperty startDelay = new SimpleStringProperty();
    private SimpleStringProperty pauseFunction = new SimpleStringProperty();
    private SimpleStringProperty recordingCycle = new SimpleStringProperty();
    private SimpleStringProperty timedStart = new SimpleStringProperty();
    /**
     * startTimeRaw and showTimedStart are final, so their accessors always return the same
     * instance for the life of this object.
     */
    private final ObjectProperty<LocalDateTime> startTimeRaw = new SimpleObjectProperty<>();
    /**
     * The flag starts false, so anything bound to it sees false until setShowTimedStart(true) is
     * called.
     */
    private final BooleanProperty showTimedStart = new SimpleBooleanProperty(false);

    /**
     * Returns the property itself, not a copy, so a listener added here sees each later
     * setStartTimeRaw call.
     */
    public ObjectProperty<LocalDateTime> startTimeRawProperty() {
        return startTimeRaw;
    }

    public boolean isShowTimedStart() {
        return showTimedStart.get();
    }

    public BooleanProperty showTimedStartProperty() {
        return showTimedStart;
    }

    /**
     * Throws if showTimedStart has been bound one-way, since JavaFX refuses to set a bound
     * property. Bind bidirectionally when a control must also write this flag.
     */
    public void setShowTimedStart(boolean showTimedStart) {
        this.showTimedStart.set(showTimedStart);
    }

    public LocalDateTime getStartTimeRaw() {
        return startTimeRaw.get();
    }

    /**
     * Accepts null, which clears the value. Listeners then receive null as the new value, so code
     * that reacts to this property must handle that case.
     */
    public void setStartTimeRaw(LocalDateTime startTimeRaw) {
        this.startTimeRaw.set(startTimeRaw);
    }

    public String getDeviceSn() {
        return deviceSn.get();
    }

    public SimpleStringProperty deviceSnProperty() {
        return deviceSn;
    }

    /**
     * Listeners fire only on a real change: JavaFX compares the old and new strings with equals.
     * Setting the same serial number again notifies nobody.
     */
    public void setDeviceSn(String deviceSn) {
        this.deviceSn.set(deviceSn);
    }

    public String getCollectInterval() {
        return collectInterval.get();
    }

    public SimpleStringProperty collectIntervalProperty() {
        return collectInterval;
    }

    public void setCollectInterval(String collectInterval) {
        this.collectInterval.set(collectInterval);
    }

    public String getStartMode() {
        return startMode.get();
    }

    public SimpleStringProperty startModeProperty() {
        return startMode;
    }

    public void setStartMode(String startMode) {
        this.startMode.set(startMode);
    }

    public String getReuse() {
        return reuse.get();
    }

    public SimpleStringProperty reuseProperty() {
        return reuse;
    }

    public void setReuse(String reuse) {
        this.reuse.set(reuse);
    }

    public String getTemporaryReport() {
        return temporaryReport.get();
    }

    public SimpleStringProperty temporaryReportProperty() {
        return temporaryReport;
    }

    public void setTemporaryReport(String temporaryReport) {
        this.temporaryReport.set(temporaryReport);
    }

    public String getStartTime() {
        return startTime.get();
    }

    public SimpleStringProperty startTimeProperty() {
        return startTime;
    }

    /**
     * Updates only the text. startTimeRaw is left unchanged, so a caller that changes the start
     * time must set both.
     */
    public void setStartTime(String startTime) {
        this.startTime.set(startTime);
    }

    public String getBattery() {
        return battery.get();
    }

    public SimpleStringProperty batteryProperty() {
        return battery;
    }

    public void setBattery(String battery) {
        this.battery.set(battery);
    }

    public String getDeviceStatus() {
        return deviceStatus.get();
    }

    public SimpleStringProperty deviceStatusProperty() {
        return deviceStatus;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus.set(deviceStatus);
    }

    public String getStartDelay() {
        return startDelay.get();
    }

    public SimpleStringProperty startDelayProperty() {
        return startDelay;
    }

    public void setStartDelay(String startDelay) {
        this.startDelay.set(startDelay);
    }

    public String getPauseFunction() {
        return pauseFunction.get();
    }

    public SimpleStringProperty pauseFunctionProperty() {
        return pauseFunction;
    }

    public void setPauseFunction(String pauseFunction) {
        this.pauseFunction.set(pauseFunction);
    }

    public String getRecordingCycle() {
        return recordingCycle.get();
    }

    public SimpleStringProperty recordingCycleProperty() {
        return recordingCycle;
    }

    public void setRecordingCycle(String recordingCycle) {
        this.recordingCycle.set(recordingCycle);
    }

    public String getDeviceProperty() {
        return deviceProperty.get();
    }

    public SimpleStringProperty devicePropertyProperty() {
        return deviceProperty;
    }

    public void setDeviceProperty(String deviceProperty) {
        this.deviceProperty.set(deviceProperty);
    }

    public String getDataCount() {
        return dataCount.get();
    }

    public SimpleStringProperty dataCountProperty() {
        return dataCount;
    }

    /**
     * dataCount is kept as text. Any arithmetic on the count must parse it first and handle a null
     * or non-numeric string.
     */
    public void setDataCount(String dataCount) {
        this.dataCount.set(dataCount);
    }

    public String getStopMode() {
        return stopMode.get();
    }

    public SimpleStringProperty stopModeProperty() {
        return stopMode;
    }

    public void setStopMode(String stopMode) {
        this.stopMode.set(stopMode);
    }

    public String getTimeZone() {
        return timeZone.get();
    }

    public SimpleStringProperty timeZoneProperty() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone.set(timeZone);
    }

    public String getAlarmHigh() {
        return alarmHigh.get();
    }

    public SimpleStringProperty alarmHighProperty() {
        return alarmHigh;
    }

    /**
     * alarmHigh and alarmLow are independent strings. Nothing here compares them, so a high value
     * below the low one is stored as given.
     */
    public void setAlarmHigh(String alarmHigh) {
        this.alarmHigh.set(alarmHigh);
    }

    public String getAlarmLow() {
        return alarmLow.get();
    }

    public SimpleStringProperty alarmLowProperty() {
        return alarmLow;
    }

    public void setAlarmLow(String alarmLow) {
        this.alarmLow.set(alarmLow);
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

    public String getConfigTime() {
        return configTime.get();
    }

    public SimpleStringProperty configTimeProperty() {
        return configTime;
    }

    public void setConfigTime(String configTime) {
        this.configTime.set(configTime);
    }

    public String getTimedStart() {
        return timedStart.get();
    }

    public SimpleStringProperty timedStartProperty() {
        return timedStart;
    }

    /**
     * timedStart holds the text, while showTimedStart holds only the visibility flag. The class
     * links neither to the other, so filling the text and showing or hiding it are separate calls.
     */
    public void setTimedStart(String timedStart) {
        this.timedStart.set(timedStart);
    }

}
