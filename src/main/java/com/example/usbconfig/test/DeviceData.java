/*
 * Row model for one device record: id, record time, temperature and humidity maxima and minima,
 * and a selection flag, each held in a JavaFX property. The plain getters and setters and the
 * property accessors work on the same property objects, so a table or binding watching a property
 * sees every change a setter makes. The selection flag starts false. No other value is checked or
 * defaulted by the constructor.
 */
package com.example.usbconfig.test;

import java.time.LocalDateTime;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * 设备数据类
 */
public class DeviceData {
    private final StringProperty deviceId;
    private final ObjectProperty<LocalDateTime> recordTime;
    private final DoubleProperty tempMax;
    private final DoubleProperty tempMin;
    private final DoubleProperty humiMax;
    private final DoubleProperty humiMin;
    private final BooleanProperty selected;

    public DeviceData(String deviceId, LocalDateTime recordTime,
                      double tempMax, double tempMin,
                      double humiMax, double humiMin) {
        this.deviceId = new SimpleStringProperty(deviceId);
        this.recordTime = new SimpleObjectProperty<>(recordTime);
        this.tempMax = new SimpleDoubleProperty(tempMax);
        this.tempMin = new SimpleDoubleProperty(tempMin);
        this.humiMax = new SimpleDoubleProperty(humiMax);
        this.humiMin = new SimpleDoubleProperty(humiMin);
        this.selected = new SimpleBooleanProperty(false);
    }

    // Getters and setters
    public String getDeviceId() { return deviceId.get(); }
    public LocalDateTime getRecordTime() { return recordTime.get(); }
    /**
     * Replaces the 'T' separator in LocalDateTime's ISO text with a space. Seconds and fractions
     * appear only when they are non-zero, because LocalDateTime.toString omits them otherwise. A
     * null record time throws NullPointerException.
     */
    public String getFormattedTime() { return recordTime.get().toString().replace("T", " "); }
    public double getTempMax() { return tempMax.get(); }
    public double getTempMin() { return tempMin.get(); }
    public double getHumiMax() { return humiMax.get(); }
    public double getHumiMin() { return humiMin.get(); }
    public boolean isSelected() { return selected.get(); }

    public void setDeviceId(String value) { deviceId.set(value); }
    public void setRecordTime(LocalDateTime value) { recordTime.set(value); }
    public void setTempMax(double value) { tempMax.set(value); }
    public void setTempMin(double value) { tempMin.set(value); }
    public void setHumiMax(double value) { humiMax.set(value); }
    public void setHumiMin(double value) { humiMin.set(value); }
    public void setSelected(boolean value) { selected.set(value); }

    // Property getters for binding
    public StringProperty deviceIdProperty() { return deviceId; }
    public ObjectProperty<LocalDateTime> recordTimeProperty() { return recordTime; }
    public DoubleProperty tempMaxProperty() { return tempMax; }
    public DoubleProperty tempMinProperty() { return tempMin; }
    public DoubleProperty humiMaxProperty() { return humiMax; }
    public DoubleProperty humiMinProperty() { return humiMin; }
    public BooleanProperty selectedProperty() { return selected; }
}
