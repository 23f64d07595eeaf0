/*
 * Holds one alarm point's nine settings as observable JavaFX string properties that controls can
 * bind to. For each setting, the getter reads the current text, the ...Property accessor returns
 * the property object held in the field, and the setter writes into that same object. A change
 * made through any of the three is therefore seen by the other two and by every bound control.
 * Nothing here parses or checks a value: thresholds, delays and counts are kept exactly as the
 * text given.
 */
package com.example.usbconfig.viewModel;

import javafx.beans.property.SimpleStringProperty;

public class AlarmPointViewModel {

    /**
     * Each field starts with no initial value, so its getter returns null until the value is set
     * or a control is bound to it.
     */
    private SimpleStringProperty alarmType = new SimpleStringProperty();
    private SimpleStringProperty alarmWay = new SimpleStringProperty();
    private SimpleStringProperty alarmThreshold = new SimpleStringProperty();
    private SimpleStringProperty alarmDelay = new SimpleStringProperty();
    private SimpleStringProperty limitTime = new SimpleStringProperty();
    private SimpleStringProperty limitCount = new SimpleStringProperty();
    private SimpleStringProperty alarmStatus = new SimpleStringProperty();
    private SimpleStringProperty alarmLabel = new SimpleStringProperty();
    private SimpleStringProperty alarmMode = new SimpleStringProperty();

    public String getAlarmWay() {
        return alarmWay.get();
    }

    /**
     * A control bound bidirectionally to this property stays in step with setAlarmWay. If the
     * property is bound one-way instead, setAlarmWay throws, because JavaFX will not set a bound
     * property.
     */
    public SimpleStringProperty alarmWayProperty() {
        return alarmWay;
    }

    /**
     * A null argument is stored as null. Listeners fire only when the new string differs from the
     * old one by equals, so setting the same text twice notifies them once.
     */
    public void setAlarmWay(String alarmWay) {
        this.alarmWay.set(alarmWay);
    }

    public String getAlarmThreshold() {
        return alarmThreshold.get();
    }

    public SimpleStringProperty alarmThresholdProperty() {
        return alarmThreshold;
    }

    public void setAlarmThreshold(String alarmThreshold) {
        this.alarmThreshold.set(alarmThreshold);
    }

    public String getAlarmDelay() {
        return alarmDelay.get();
    }

    public SimpleStringProperty alarmDelayProperty() {
        return alarmDelay;
    }

    public void setAlarmDelay(String alarmDelay) {
        this.alarmDelay.set(alarmDelay);
    }

    public String getLimitTime() {
        return limitTime.get();
    }

    public SimpleStringProperty limitTimeProperty() {
        return limitTime;
    }

    public void setLimitTime(String limitTime) {
        this.limitTime.set(limitTime);
    }

    public String getLimitCount() {
        return limitCount.get();
    }

    public SimpleStringProperty limitCountProperty() {
        return limitCount;
    }

    public void setLimitCount(String limitCount) {
        this.limitCount.set(limitCount);
    }

    public String getAlarmStatus() {
        return alarmStatus.get();
    }

    public SimpleStringProperty alarmStatusProperty() {
        return alarmStatus;
    }

    public void setAlarmStatus(String alarmStatus) {
        this.alarmStatus.set(alarmStatus);
    }

    public String getAlarmLabel() {
        return alarmLabel.get();
    }

    public SimpleStringProperty alarmLabelProperty() {
        return alarmLabel;
    }

    public void setAlarmLabel(String alarmLabel) {
        this.alarmLabel.set(alarmLabel);
    }

    public String getAlarmType() {
        return alarmType.get();
    }

    public SimpleStringProperty alarmTypeProperty() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType.set(alarmType);
    }

    public String getAlarmMode() {
        return alarmMode.get();
    }

    public SimpleStringProperty alarmModeProperty() {
        return alarmMode;
    }

    /**
     * Like the other setters, this only stores text. It is not checked against alarmType or
     * alarmWay, so the class holds any combination a caller sets.
     */
    public void setAlarmMode(String alarmMode) {
        this.alarmMode.set(alarmMode);
    }
}
