/*
 * Shows a table of five generated history records with a checkbox on each row, and opens a chart
 * window for the rows that are ticked. Clicking the button runs onBatchView, which keeps only rows
 * whose selected flag is set and passes them to createChart. createChart fetches simulated points
 * per record id and builds one temperature series and one humidity series per device. Temperature
 * is drawn against the primary value axis and humidity against a second axis. The table's items
 * are the only shared state: the checkbox column writes each row's flag and the button handler
 * reads it back.
 */
package com.example.usbconfig.test;

import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.HistoryInfoDTO;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

public class MultiDeviceChartDemo extends Application {
    /**
     * Holds the rows; the checkbox column writes into each row's selectedProperty, which
     * onBatchView reads back.
     */
    private  TableView<HistoryInfoDTO> tableView = new TableView<>();
    private  Button batchViewButton = new Button("批量查看曲线");

    @Override
    public void start(Stage stage) {
        setupTable();

        HBox buttonBox = new HBox(10, batchViewButton);
        BorderPane root = new BorderPane(tableView, null, null, buttonBox, null);

        batchViewButton.setOnAction(e -> onBatchView());

        stage.setScene(new Scene(root, 900, 600));
        stage.setTitle("多设备温湿度曲线对比");
        stage.show();

        // 加载演示数据
        loadDummyData();
    }

    private void setupTable() {
        TableColumn<HistoryInfoDTO, Boolean> selCol = new TableColumn<>("选择");
        // Binding to the row's own property lets checkbox edits write back into the DTO; a fresh
        // copied property would lose the tick.
        selCol.setCellValueFactory(cd -> cd.getValue().selectedProperty());
        selCol.setCellFactory(CheckBoxTableCell.forTableColumn(selCol));
        selCol.setEditable(true);

        TableColumn<HistoryInfoDTO, String> snCol = new TableColumn<>("设备编号");
        snCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getDeviceSn()));

        TableColumn<HistoryInfoDTO, String> nameCol = new TableColumn<>("记录名称");
        nameCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getDataName()));

        tableView.getColumns().addAll(selCol, snCol, nameCol);
        // Checkbox cells only accept clicks when both the column and the table are editable, so
        // removing either line makes the ticks read-only.
        tableView.setEditable(true);
    }

    private void loadDummyData() {
        List<HistoryInfoDTO> list = new ArrayList<>();
        // Ids 1 to 5 also seed the random generator in getDataPointsByHistoryId, so each device's
        // curves come out the same on every open.
        for (int i = 1; i <= 5; i++) {
            HistoryInfoDTO h = new HistoryInfoDTO();
            h.setId(i);
            h.setDeviceSn("设备" + i);
            h.setDataName("记录" + i);
            h.setSelected(false);
            list.add(h);
        }
        tableView.setItems(FXCollections.observableArrayList(list));
    }

    private void onBatchView() {
        List<HistoryInfoDTO> selected = tableView.getItems().stream()
                .filter(HistoryInfoDTO::isSelected)
                .collect(Collectors.toList());
        // With nothing ticked, a warning is shown and no chart window is created.
        if (selected.isEmpty()) {
            new Alert(Alert.AlertType.WARNING, "请先选择至少一个设备！").showAndWait();
            return;
        }
        JFreeChart chart = createChart(selected);
        ChartViewer viewer = new ChartViewer(chart);
        // Each click opens a separate window, so earlier chart windows stay open alongside new
        // ones.
        Stage chartStage = new Stage();
        chartStage.setTitle("批量温湿度曲线对比");
        chartStage.setScene(new Scene(viewer, 1000, 600));
        chartStage.show();
    }

    private JFreeChart createChart(List<HistoryInfoDTO> histories) {
        TimeSeriesCollection tempDataset = new TimeSeriesCollection();
        TimeSeriesCollection humDataset = new TimeSeriesCollection();

        // 对每个历史 ID 分别生成温度和湿度的 TimeSeries
        for (HistoryInfoDTO h : histories) {
            List<DataPointDTO> pts = getDataPointsByHistoryId(h.getId());
            TimeSeries tempSeries = new TimeSeries(h.getDeviceSn() + " 温度");
            TimeSeries humSeries = new TimeSeries(h.getDeviceSn() + " 湿度");
            for (DataPointDTO dp : pts) {
                // Converts the local timestamp to a Date through the system default zone, because
                // JFreeChart's Millisecond period is built from a Date.
                Date date = Date.from(dp.getDataTime().atZone(ZoneId.systemDefault()).toInstant());
                // A missing reading becomes NaN instead of being skipped, so every timestamp still
                // gets an entry in both series.
                double temp = dp.getTemperature() != null ? dp.getTemperature().doubleValue() : Double.NaN;
                double hum = dp.getHumidity() != null ? dp.getHumidity().doubleValue() : Double.NaN;
                // addOrUpdate replaces the value when two points fall in the same millisecond,
                // where add would throw on the duplicate period.
                tempSeries.addOrUpdate(new Millisecond(date), temp);
                humSeries.addOrUpdate(new Millisecond(date), hum);
            }
            // Series are added in table order, which sets their order in the legend.
            tempDataset.addSeries(tempSeries);
            humDataset.addSeries(humSeries);
        }

        // 创建图表，温度为主轴
        JFreeChart chart = ChartFactory.createTimeSeriesChart(
                "设备温湿度曲线",
                "时间",
                "温度 (℃) / 湿度 (%)",
                tempDataset,
                true,
                true,
                false
        );
        XYPlot plot = chart.getXYPlot();

        // 添加湿度到第二 Y 轴
        plot.setDataset(1, humDataset);
        // Without this mapping, humidity would be scaled against the temperature axis created by
        // the factory.
        plot.mapDatasetToRangeAxis(1, 1);
        NumberAxis humAxis = new NumberAxis("湿度 (%)");
        // Leaving zero out lets the axis fit the 40–60 range of the humidity values instead of
        // stretching from 0.
        humAxis.setAutoRangeIncludesZero(false);
        plot.setRangeAxis(1, humAxis);

        // 渲染顺序：数据集按添加顺序绘制
        plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);

        return chart;
    }

    // 模拟：按 historyId 返回 DataPointDTO 列表
    private List<DataPointDTO> getDataPointsByHistoryId(int historyId) {
        List<DataPointDTO> list = new ArrayList<>();
        LocalDateTime start = LocalDateTime.now().minusHours(1);
        // Seeding with the id repeats the same values for a device, but timestamps still move
        // because they are counted from now.
        Random rnd = new Random(historyId);
        // 100 points one minute apart: the first is an hour before now and the last, at i = 99, is
        // 39 minutes after now.
        for (int i = 0; i < 100; i++) {
            DataPointDTO dp = new DataPointDTO();
            dp.setHistoryId(historyId);
            dp.setDataNum(i);
            dp.setDataTime(start.plusMinutes(i));
            // nextDouble is in [0, 1), so the temperature is at least 20 and below 30; humidity
            // below follows the same rule for 40 to 60.
            dp.setTemperature(BigDecimal.valueOf(20 + rnd.nextDouble() * 10)); // 20–30℃
            dp.setHumidity(BigDecimal.valueOf(40 + rnd.nextDouble() * 20));  // 40–60%
            list.add(dp);
        }
        return list;
    }

    public static void main(String[] args) {
        launch(args);
    }
}
