package com.example.usbconfig.viewModel;

import com.example.usbconfig.dto.DataPointDTO;

import java.math.BigDecimal;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.chart.XYChart;

/**
 * Keeps the raw records and their two chart series. Each record adds one point to each series
 * that has a valid reading for it; only addDataPoint and clearData change the lists.
 */
public class DataPointViewModel {

    private final ObservableList<DataPointDTO> dataPoints = FXCollections.observableArrayList();
    private final ObservableList<XYChart.Data<Number, Number>> temperatureData = FXCollections.observableArrayList();
    private final ObservableList<XYChart.Data<Number, Number>> humidityData = FXCollections.observableArrayList();
    private static final BigDecimal INVALID_VALUE = new BigDecimal("2222.2");
    private static final BigDecimal INVALID = new BigDecimal("4031.96");

    public ObservableList<DataPointDTO> getDataPoints() {
        return dataPoints;
    }

    public ObservableList<XYChart.Data<Number, Number>> getTemperatureData() {
        return temperatureData;
    }

    public ObservableList<XYChart.Data<Number, Number>> getHumidityData() {
        return humidityData;
    }

    public void addDataPoint(DataPointDTO dto) {
        dataPoints.add(dto);

        // X is the record number and Y the reading; a missing reading or an error-code value is
        // not plotted.
        if (dto.getTemperature() != null && !isInvalidValue(dto.getTemperature())) {
            temperatureData.add(new XYChart.Data<>(dto.getDataNum(), dto.getTemperature()));
        }
        if (dto.getHumidity() != null && !isInvalidValue(dto.getHumidity())) {
            humidityData.add(new XYChart.Data<>(dto.getDataNum(), dto.getHumidity()));
        }
    }


    /**
     * 判断温湿度值是否为设备错误码（无效值）
     */
    private boolean isInvalidValue(BigDecimal value) {
        // compareTo ignores scale, so 2222.20 matches 2222.2 where equals would not. A null value
        // is not treated as an error code.
        return value != null && (value.compareTo(INVALID_VALUE) == 0 || value.compareTo(INVALID) == 0);
    }

    /**
     * Clears all three lists together.
     */
    public void clearData() {
        dataPoints.clear();
        temperatureData.clear();
        humidityData.clear();
    }
}
