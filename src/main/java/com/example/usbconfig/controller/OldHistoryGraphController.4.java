package com.example.usbconfig.controller;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.TablePaginationHelper;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import javax.imageio.ImageIO;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.data.xy.XYSeries;

public class OldHistoryGraphController implements Initializable, LanguageUtils.LanguageListener {

    @FXML
    private VBox chartContainer;
    private ChartViewer viewer;
    private XYSeries tempSeries;   // 温度序列
    private XYSeries humSeries;    // 湿度序列
    private ChartPanel chartPanel;
    // ==================== FXML 组件 ====================
    @FXML
    private TableView<DataPointDTO> dataPointTableHistory;

    @FXML
    private Label placeholderLabelHistory;

    @FXML
    private TableColumn<DataPointDTO, LocalDateTime> dataTimeHistory;

    @FXML
    private TableColumn<DataPointDTO, BigDecimal> temperatureHistory;

    @FXML
    private TableColumn<DataPointDTO, BigDecimal> humidityHistory;

    @FXML
    private TableColumn<DataPointDTO, String> mark;

    @FXML
    private CheckBox markFilter;

    @FXML
    private Button exportPictureHistory;

    @FXML
    DateTimePicker startDatePickerHistory;

    @FXML
    DateTimePicker endDatePickerHistory;

    @FXML
    DateTimePicker startDateListPickerHistory;

    @FXML
    DateTimePicker endDateListPickerHistory;

    // ==================== 静态字段（历史记录查看使用） ====================
    private static int historyId = 0;

    // ==================== 实例字段 ====================
    private LocalDateTime initialStartDateTime;  // 初始显示的开始时间
    private LocalDateTime initialEndDateTime;

    private JFreeChart chart;

    private TablePaginationHelper<DataPointDTO> paginationHelper;

    // 缓存附加数据
    private List<AlarmPointDTO> cachedAlarmPoints;  // 缓存报警点，避免重复查询
    private DeviceInfoDTO cachedDeviceInfo;  // 缓存设备信息

    /**
     * 配置表格列
     */
    private void configureHistoryTableColumns(DeviceInfoDTO currentDeviceInfo, Map<Integer, String> markMap) {
        // 获取当前本地化资源
        ResourceBundle resources = LanguageUtils.getResourceBundle();

        // 获取用户配置的日期格式
        DateTimeFormatter dateTimeFormat = getDateFormatter();
        // 当前温度单位
        boolean isFahrenheit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit());

        // 时间列
        dataTimeHistory.setCellValueFactory(cellData -> {
            DataPointDTO dataPoint = cellData.getValue();
            if (dataPoint == null || dataPoint.getDataTime() == null) {
                return new SimpleObjectProperty<>(null);
            }
            // 返回原始 LocalDateTime 对象
            return new SimpleObjectProperty<>(dataPoint.getDataTime());
        });

        // 自定义格式化器
        dataTimeHistory.setCellFactory(column -> new TableCell<DataPointDTO, LocalDateTime>() {
            @Override
            protected void updateItem(LocalDateTime item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item.format(dateTimeFormat));
                }
            }
        });

        temperatureHistory.setCellValueFactory(cellData -> {
            DataPointDTO dataPoint = cellData.getValue();
            if (dataPoint == null || dataPoint.getTemperature() == null) {
                return new SimpleObjectProperty<>(null);
            }
            BigDecimal temp = dataPoint.getTemperature();
            // Temperatures are stored in Celsius and converted only for display when the effective
            // unit is °F; the chart series keep Celsius values.
            return new SimpleObjectProperty<>(
                    temp != null ? (isFahrenheit ? DataInfoUtils.convertTemperatureCelsiusToFahrenheit(temp) : temp) : null
            );
        });
        // 自定义格式化器
        temperatureHistory.setCellFactory(column -> new TableCell<DataPointDTO, BigDecimal>() {
            @Override
            protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // 格式化数字
                    setText(DataInfoUtils.getBigDecimalFormat(item, resources.getString("chart.label.temperatureBigDecimalFormat")));
                }
            }
        });
        // 湿度列（数值类型）
        humidityHistory.setCellValueFactory(cellData -> {
            DataPointDTO dataPoint = cellData.getValue();
            if (dataPoint == null || dataPoint.getHumidity() == null) {
                return new javafx.beans.property.SimpleObjectProperty<>(null);
            }
            BigDecimal hum = dataPoint.getHumidity();
            return new javafx.beans.property.SimpleObjectProperty<>(
                    hum != null ? hum : null
            );
        });
        // 自定义格式化器
        humidityHistory.setCellFactory(column -> new TableCell<DataPointDTO, BigDecimal>() {
            @Override
            protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(DataInfoUtils.getBigDecimalFormat(item, resources.getString("chart.label.humidityBigDecimalFormat")));
                }
            }
        });
        // 标记列
        mark.setCellValueFactory(cellData -> {
            DataPointDTO dataPoint = cellData.getValue();
            if (dataPoint == null || !dataPoint.isMark()) {
                return new javafx.beans.property.SimpleObjectProperty<>(null);
            }
            Integer markTypeId = dataPoint.getMarkType();
            // A marked point whose type is null or not in the map shows "-".
            String markText = markTypeId != null && markMap != null
                    ? markMap.getOrDefault(markTypeId, "-")
                    : "-";
            return new javafx.beans.property.SimpleObjectProperty<>(markText);
        });
        // 自定义格式化器
        mark.setCellFactory(column -> new TableCell<DataPointDTO, String>() {

            {
                // 平时是透明背景
                setStyle("-fx-background-color: transparent;");
                setGraphic(null);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                // Empty rows are cleared, but a null item in a non-empty row keeps the cell's
                // previous text.
                if (empty) {
                    setText(null);
                } else if ("-".equals(item)) {
                    setText("-");
                } else {
                    setText(item);
                }
            }
        });
        // 根据设备属性动态调整列可见性
        if (currentDeviceInfo != null) {

            int deviceProperty = currentDeviceInfo.getDeviceProperty();

            // Columns follow the device property: 0 shows temperature only, 1 humidity only, and
            // any other value both.
            temperatureHistory.setVisible(deviceProperty != 1);
            humidityHistory.setVisible(deviceProperty != 0);

        }
        dataPointTableHistory.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    private void updatePlaceholderHistory() {
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        // 更新表格占位文字
        placeholderLabelHistory.setText(resources.getString("chart.label.notData"));
        dataPointTableHistory.setPlaceholder(placeholderLabelHistory);
    }

    // ==================== 历史数据加载 ====================
    /**
     * 加载历史数据：标记数据点，按标记筛选后交给分页显示
     */
    public void loadData(List<DataPointDTO> dataPoints) {
        // A historyId of zero or below means no history record is open, so nothing is loaded.
        if (historyId <= 0) return;

        DeviceInfoDTO oldDeviceInfo = DeviceDataRepository.queryDeviceSetInfoOld(historyId);
        // Points are marked in place from the record's mark list before filtering, so the isMark
        // filter below sees current marks.
        DataInfoUtils.markDataPoints(dataPoints, oldDeviceInfo.getMarkList());
        List<DataPointDTO> dataToShow;
        if (markFilter.isSelected()) {
            dataToShow = dataPoints.stream()
                    .filter(DataPointDTO::isMark)
                    .collect(Collectors.toList());
        } else dataToShow = dataPoints;
        paginationHelper.setData(dataToShow);
    }

    @FXML
    private void inquireButtonClickHistory() {
        // 获取用户选择的开始和结束时间
        LocalDateTime startDate = startDatePickerHistory.getDateTimeValue();
        LocalDateTime endDate = endDatePickerHistory.getDateTimeValue();

        ResourceBundle resources = LanguageUtils.getResourceBundle();
        // 验证日期逻辑
        if (startDate != null && endDate != null) {
            if (startDate.isAfter(endDate)) {
                LoggingUtils.warn("开始时间不能晚于结束时间.");
                showAlert(resources.getString("chart.alert.title.inquire"), resources.getString("chart.alert.content.inquire"));
                return;
            }
        } else {
            // Without both times no query is run and no message is shown.
            return;
        }

        LoggingUtils.info("选择日期范围: 开始日期 = {}, 结束日期 = {}", startDate, endDate);

        // The device time zone converts the displayed picker times back to stored times; the
        // cached device info is used first and the stored record is read only when the cache has
        // no zone.
        String timezone = cachedDeviceInfo != null ? cachedDeviceInfo.getTimeZone() : null;
        if (timezone == null && historyId > 0) {
            DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);
            timezone = deviceInfo != null ? deviceInfo.getTimeZone() : null;
        }
        LocalDateTime newStart = DataInfoUtils.convertFromDisplayTime(startDate, timezone);
        LocalDateTime newEnd = DataInfoUtils.convertFromDisplayTime(endDate, timezone);

        // 启动后台线程查询
        new Thread(() -> {
            try {
                // 从数据库查询
                List<DataPointDTO> newDataPoints = DeviceDataRepository.getDataPointInfoByDateRange(historyId, newStart, newEnd);

                // 按时间排序
                newDataPoints.sort(Comparator.comparing(DataPointDTO::getDataTime));

                // 优先使用缓存的设备信息和报警点，没有缓存时在后台线程中查询
                final DeviceInfoDTO device;
                final List<AlarmPointDTO> alarmPoints;

                // The worker reads the cached fields without locking; whatever value it sees is
                // captured in a final local so the UI task uses one consistent device and alarm
                // list.
                if (this.cachedDeviceInfo != null) {
                    device = this.cachedDeviceInfo;
                } else {
                    device = DeviceDataRepository.queryOldDeviceInfo(historyId);
                }

                if (this.cachedAlarmPoints != null) {
                    alarmPoints = this.cachedAlarmPoints;
                } else {
                    alarmPoints = DeviceDataRepository.getAlarmPoints(historyId);
                }

                // 在UI线程中执行所有更新
                Platform.runLater(() -> {
                    // 禁用系列通知，批量更新时提升性能
                    tempSeries.setNotify(false);
                    humSeries.setNotify(false);
                    // 清空现有数据
                    tempSeries.clear();
                    humSeries.clear();

                    // With no points both series stay cleared, but markers, axes and crosshair are
                    // still rebuilt below so the chart reflects the empty range.
                    if (!newDataPoints.isEmpty()) {

                        int deviceProperty = device.getDeviceProperty();

                        for (DataPointDTO dp : newDataPoints) {
                            // 用时间戳作为X值
                            double xValue = dp.getDataTime().atZone(ZoneId.of(device.getTimeZone())).toInstant().toEpochMilli();
                            BigDecimal tempCelsius = dp.getTemperature();
                            BigDecimal hum = dp.getHumidity();

                            // 处理温度
                            if (deviceProperty == 0 || deviceProperty == 2) {
                                if (tempCelsius != null && !isSpecialValue(tempCelsius)) {
                                    tempSeries.add(xValue, tempCelsius.doubleValue());
                                } else {
                                    // Adding a null Y keeps the X slot so the chart leaves a gap
                                    // for missing or special readings instead of joining the
                                    // neighbours with a line.
                                    tempSeries.add(xValue, null);
                                }
                            }

                            // 处理湿度
                            if (deviceProperty == 1 || deviceProperty == 2) {
                                if (hum != null && !isSpecialValue(hum)) {
                                    humSeries.add(xValue, hum.doubleValue());
                                } else {
                                    humSeries.add(xValue, null);
                                }
                            }
                        }
                    }

                    // 允许系列通知
                    tempSeries.setNotify(true);
                    humSeries.setNotify(true);

                    // 重新添加标记点
                    addMarkers(device);

                    // 更新Y轴（纵坐标）
                    setupYAxis(alarmPoints, device.getDeviceProperty(), device);

                    // 更新X轴（横坐标）
                    setupXAxis();

                    // 更新绘图外观
                    setupPlotAppearance();
                    // 重新应用十字准星
                    setupCrosshair(device, newDataPoints);
                    // 重新添加标记竖线
                    addVerticalMarkLinesByIndex();

                    // 强制重绘
                    if (chartPanel != null) {
                        chartPanel.repaint();
                    } else {
                        System.err.println("Warning: chartPanel is null, skipping repaint.");
                    }
                });
            } catch (Exception e) {
                LoggingUtils.error("查询曲线图数据异常", e);
            }
        }).start();
    }

    @FXML
    private void inquireButtonListClickHistory() {
        // 获取用户选择的开始和结束时间
        LocalDateTime startDate = startDateListPickerHistory.getDateTimeValue();
        LocalDateTime endDate = endDateListPickerHistory.getDateTimeValue();

        // 验证日期逻辑
        if (startDate != null && endDate != null) {
            if (startDate.isAfter(endDate)) {
                showAlert("查询失败", "开始时间不能晚于结束时间");
                return;
            }
        }

        DeviceInfoDTO deviceInfo = cachedDeviceInfo != null ? cachedDeviceInfo : DeviceDataRepository.queryOldDeviceInfo(historyId);
        String timezone = deviceInfo != null ? deviceInfo.getTimeZone() : null;
        LocalDateTime newStart = DataInfoUtils.convertFromDisplayTime(startDate, timezone);
        LocalDateTime newEnd = DataInfoUtils.convertFromDisplayTime(endDate, timezone);

        // Rows are filtered again to the closed range [newStart, newEnd] and sorted here, so the
        // table does not depend on the query's bounds or order.
        List<DataPointDTO> newDataPoints = DeviceDataRepository.getDataPointInfoByDateRange(historyId, newStart, newEnd).stream()
                .filter(dp -> !dp.getDataTime().isBefore(newStart) && !dp.getDataTime().isAfter(newEnd))
                .sorted(Comparator.comparing(DataPointDTO::getDataTime))
                .collect(Collectors.toList());

        List<DataPointDTO> dataToShow;
        if (markFilter.isSelected()) {
            dataToShow = newDataPoints.stream()
                    .filter(DataPointDTO::isMark)
                    .collect(Collectors.toList());
        } else dataToShow = newDataPoints;
        paginationHelper.setData(dataToShow);
    }

    public void updateDatePicker(List<DataPointDTO> dataPoints) {
        DeviceInfoDTO oldDeviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);

        // The list must be non-empty and sorted by time; the first and last points give the
        // initial range, and an empty list throws.
        LocalDateTime newStart = dataPoints.get(0).getDataTime();
        LocalDateTime newEnd = dataPoints.get(dataPoints.size() - 1).getDataTime();

        String dateFormat = DateFormatManager.getInstance().getDateOnlyFormat();
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(dateFormat);

        String timezone = oldDeviceInfo != null ? oldDeviceInfo.getTimeZone() : null;
        // Stored times are shifted to the device zone for display, and these values are kept as
        // the initial range.
        LocalDateTime startUtcDate = DataInfoUtils.convertToDisplayTime(newStart, timezone);
        LocalDateTime endUtcDate = DataInfoUtils.convertToDisplayTime(newEnd, timezone);
        this.initialStartDateTime = startUtcDate;
        this.initialEndDateTime = endUtcDate;

        startDatePickerHistory.setRawDateTimeValue(startUtcDate);
        endDatePickerHistory.setRawDateTimeValue(endUtcDate);
        startDateListPickerHistory.setRawDateTimeValue(startUtcDate);
        endDateListPickerHistory.setRawDateTimeValue(endUtcDate);

        setDatePickerFormat(startDatePickerHistory, dtf, dateFormat);
        setDatePickerFormat(endDatePickerHistory, dtf, dateFormat);
        setDatePickerFormat(startDateListPickerHistory, dtf, dateFormat);
        setDatePickerFormat(endDateListPickerHistory, dtf, dateFormat);
    }

    private void setDatePickerFormat(DatePicker dp, DateTimeFormatter fmtDate, String dateFormat) {
        DateTimeFormatter fmtDateTime = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());

        dp.setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate date) {
                // A DateTimePicker shows its full date and time from its own value, ignoring the
                // date passed in; a plain DatePicker shows only the date.
                if (dp instanceof DateTimePicker) {
                    LocalDateTime dateTime = ((DateTimePicker) dp).getDateTimeValue();
                    return dateTime != null ? dateTime.format(fmtDateTime) : "";
                } else return (date != null) ? date.format(fmtDate) : "";
            }

            @Override
            public LocalDate fromString(String string) {
                if (string == null || string.isEmpty()) return null;
                try {
                    // Text with a space is read as date plus time and the time part is dropped;
                    // text without one is read as a date only.
                    if (string.contains(" "))
                        return LocalDateTime.parse(string, fmtDateTime).toLocalDate();
                    else return LocalDate.parse(string, fmtDate);
                } catch (Exception e) {
                    // Unparseable text keeps the picker's current value instead of clearing it.
                    return dp.getValue();
                }
            }
        });
        dp.setPromptText(dateFormat.toUpperCase());
    }

    private void showAlert(String title, String message) {
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        // 创建警告对话框
        Alert alert = new Alert(Alert.AlertType.WARNING);
        // 自定义确认按钮
        ButtonType okButton = new ButtonType(resources.getString("config.alert.button.confirm"), ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(okButton);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    public void exportPictureHistory() {
        exportChartToImage();
    }

    /**
     * 导出图表为图片
     */
    public void exportChartToImage() {
        if (chart == null) {
            return;
        }
        if (viewer == null) {
            return;
        }

        // The image takes the viewer's current size in pixels, truncated; a viewer not yet laid
        // out gives zero.
        int width = (int) viewer.getWidth();
        int height = (int) viewer.getHeight();

        BufferedImage image = chart.createBufferedImage(width, height);

        // 选择保存位置
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存图片");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG Files", "*.png"));
        DeviceInfoDTO  oldDeviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);
        String deviceSn = null;
        if (oldDeviceInfo != null) {
            deviceSn = oldDeviceInfo.getDeviceSn();
        }
        String name = deviceSn != null ? deviceSn : "chart";
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // The default name is the device serial number, or "chart" when none is found, plus the
        // current time, e.g. "chart_20240101120000.png".
        fileChooser.setInitialFileName(name + "_" + LocalDateTime.now().format(formatter) + ".png");
        File file = fileChooser.showSaveDialog(chartContainer.getScene().getWindow());

        if (file != null) {
            try {
                // 确保文件扩展名为.png
                if (!file.getName().endsWith(".png")) {
                    file = new File(file.getParent(), file.getName() + ".png");
                }
                ImageIO.write(image, "PNG", file);
                LoggingUtils.info("图表已成功导出为图片: " + file.getAbsolutePath());
            } catch (IOException e) {
                LoggingUtils.warn("导出图表为图片时发生错误: " + e.getMessage());
            }
        } else {
            LoggingUtils.warn("用户未选择保存路径，图表未导出。");
        }
    }

    public void exportDataHistory() throws IOException {
        // The two exports open the same popup with opposite flags.
        FxmlContext.showPopup(true, false);
    }

    public void exportDataHistory1() throws IOException {
        FxmlContext.showPopup(false, true);
    }

}
