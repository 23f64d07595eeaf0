/*
 * Holds two trip values as observable JavaFX string properties. Each getter and setter works on
 * the same object its accessor returns, so bound controls follow every change; both values start
 * as null.
 */
package com.example.usbconfig.viewModel;

import javafx.beans.property.SimpleStringProperty;

public class TripInfoViewModel {

    private SimpleStringProperty tripDesc = new SimpleStringProperty();
    private SimpleStringProperty tripCode = new SimpleStringProperty();

    public String getTripDesc() {
        return tripDesc.get();
    }

    public SimpleStringProperty tripDescProperty() {
        return tripDesc;
    }

    public void setTripDesc(String tripDesc) {
        this.tripDesc.set(tripDesc);
    }

    public String getTripCode() {
        return tripCode.get();
    }

    public SimpleStringProperty tripCodeProperty() {
        return tripCode;
    }

    public void setTripCode(String tripCode) {
        this.tripCode.set(tripCode);
    }
}
