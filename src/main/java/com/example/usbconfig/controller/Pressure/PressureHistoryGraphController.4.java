package com.example.usbconfig.controller.Pressure;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.enums.PressureUnit;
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
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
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

//压力记录图界面
public class PressureHistoryGraphController implements Initializable, LanguageUtils.LanguageListener {
    
        @FXML
        private VBox chartContainer;
        private ChartViewer viewer;
        private XYSeries tempSeries;
        private XYSeries humSeries;
        private ChartPanel chartPanel; // 保存 ChartPanel 引用
    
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
        private TableColumn<DataPointDTO, String> mark;  // Mark 列
    
        @FXML
        private CheckBox markFilter;     // Mark 过滤复选框
    
        @FXML private Button exportPictureHistory;
    
        // 使用 DateTimePicker 替代 JavaFX 自带的 DatePicker
        @FXML DateTimePicker startDatePickerHistory;
        @FXML DateTimePicker endDatePickerHistory;
    
        @FXML DateTimePicker startDateListPickerHistory;
        @FXML DateTimePicker endDateListPickerHistory;
        // 当前图表所使用的 historyId
        private static int historyId;
        // 日期选择器内日期范围的初始时间
        private LocalDateTime initialStartDateTime;
        private LocalDateTime initialEndDateTime;
        // 用于导出当前图表的 JFreeChart 对象
        private JFreeChart chart;
    
        // 表格分页助手
        private TablePaginationHelper<DataPointDTO> paginationHelper;
        
        // 缓存的数据
        private List<AlarmPointDTO> cachedAlarmPoints;
        private DeviceInfoDTO cachedDeviceInfo;
        private DeviceSetDTO cachedDeviceSet;
    
        /**
         * 配置历史数据表格的各列属性，包括时间、温度、湿度、 Mark列。
         */
        private void configureHistoryTableColumns(DeviceInfoDTO deviceInfo,
                Map<Integer, String> fixedPropMap) {
            ResourceBundle bundle = LanguageUtils.getResourceBundle();
            // 设置时间列，按自定义格式显示
            DateTimeFormatter formatter = getDateFormatter();
            
            // 获取保存的单位格式
            String storedTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
            String storedPressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();
            // The unit setting is read once here, so cells show the unit in effect when the
            // columns were configured.
            boolean isFahrenheit = "°F".equals(storedTempUnit);
            PressureUnit currentPressureUnit = PressureUnit.fromSymbol(storedPressureUnit);
            
            dataTimeHistory.setCellValueFactory(features -> _lambda$configureHistoryTableColumns$21(features));
            dataTimeHistory.setCellFactory(column -> _lambda$configureHistoryTableColumns$22(formatter, column));
            
            // 温度列（按所选温度单位显示）
            temperatureHistory.setCellValueFactory(features -> _lambda$configureHistoryTableColumns$23(isFahrenheit,
                    features));
            temperatureHistory.setCellFactory(column -> _lambda$configureHistoryTableColumns$24(bundle, column));
            
            // 湿度列（按所选压力单位显示）
            humidityHistory.setCellValueFactory(features -> _lambda$configureHistoryTableColumns$25(currentPressureUnit,
                    features));
            humidityHistory.setCellFactory(column -> _lambda$configureHistoryTableColumns$26(bundle, column));
            
            // Mark 列
            mark.setCellValueFactory(features -> _lambda$configureHistoryTableColumns$27(fixedPropMap, features));
            mark.setCellFactory(column -> _lambda$configureHistoryTableColumns$28(column));
            // 根据设备属性设置列的可见性
            if (deviceInfo != null) {
              int deviceProperty = deviceInfo.getDeviceProperty();
              // Device property 1 shows only the temperature column and 4 only the pressure
              // column; any other value shows both. With no device info the visibility is left
              // unchanged.
              if (deviceProperty == 1) {
                temperatureHistory.setVisible(true); // 仅温度
                humidityHistory.setVisible(false);
              } else if (deviceProperty == 4) {
                temperatureHistory.setVisible(false);
                humidityHistory.setVisible(true);   // 仅湿度
              } else {
                temperatureHistory.setVisible(true);
                humidityHistory.setVisible(true);
              }
            }
            dataPointTableHistory.setColumnResizePolicy(
                TableView.CONSTRAINED_RESIZE_POLICY);
        }
    
        /**
         * 更新表格占位符（无数据时显示的提示）。
         */
        private void updatePlaceholderHistory() {
            ResourceBundle bundle = LanguageUtils.getResourceBundle();
            placeholderLabelHistory.setText(
                bundle.getString("chart.label.notData"));
            dataPointTableHistory.setPlaceholder(placeholderLabelHistory);
        }
    
    
        /**
         * 加载并显示数据到表格。
         */
        public void loadData(List<DataPointDTO> dataList) {
            // Nothing is loaded until a history record is selected, because the mark list is
            // looked up by historyId.
            if (historyId <= 0) {
              return;
            }
            
            // 按设备设置中的 mark 列表标记数据点
            DataInfoUtils.markDataPoints(dataList, DeviceDataRepository.queryDeviceSetInfoOld(historyId).getMarkList());
            
            // 根据复选框状态过滤数据
            List<DataPointDTO> filteredList = markFilter.isSelected() 
                ? dataList.stream().filter(DataPointDTO::isMark).collect(Collectors.toList())
                : dataList;
    
            // The table shows the filtered list through the pagination helper; the chart is not
            // touched here.
            paginationHelper.setData(filteredList);
        }
    
        /**
         * "查询"按钮事件：根据日期范围加载并更新图表数据。
         */
        @FXML
        private void inquireButtonClickHistory() {
            LocalDateTime startDateTime = startDatePickerHistory.getDateTimeValue();
            LocalDateTime endDateTime = endDatePickerHistory.getDateTimeValue();
            ResourceBundle bundle = LanguageUtils.getResourceBundle();
            // Only a start after the end is rejected; if either picker is empty the query is
            // skipped in the else branch below.
            if (startDateTime != null && endDateTime != null && startDateTime.isAfter(endDateTime)) {
                LoggingUtils.warn("开始时间不能晚于结束时间.");
                showAlert(bundle.getString("chart.alert.title.inquire"),
                    bundle.getString("chart.alert.content.inquire"));
                return;
            }
            LoggingUtils.info("选择日期范围: 开始日期 = {}, 结束日期 = {}",
                startDateTime, endDateTime);
            if (startDateTime != null && endDateTime != null) {
                LoggingUtils.info("更新图表日期范围内数据.");
                
                // 获取设备时区用于时间转换
                String deviceTimeZone = cachedDeviceInfo != null ? cachedDeviceInfo.getTimeZone() : null;
                // Without cached device info the time zone is read from the database; if it stays
                // null, the conversion utility gets a null zone.
                if (deviceTimeZone == null && historyId > 0) {
                    // 如果缓存中没有时区，从数据库查询
                    DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);
                    if (deviceInfo != null) {
                        deviceTimeZone = deviceInfo.getTimeZone();
                    }
                }
                
                // 转换显示时间到设备时间（用于数据库查询）
                LocalDateTime startDeviceTime = DataInfoUtils.convertFromDisplayTime(startDateTime, deviceTimeZone);
                LocalDateTime endDeviceTime = DataInfoUtils.convertFromDisplayTime(endDateTime, deviceTimeZone);
                // The date-range query and chart rebuild run off the FX thread; series and axes
                // are only touched inside Platform.runLater, since JavaFX and the chart viewer
                // must be updated on the application thread.
                new Thread(() -> {
                    try {
                        // 查询基本数据，使用设备时间
                        List<DataPointDTO> dataPoints = DeviceDataRepository.getDataPointInfoByDateRange(
                            historyId, startDeviceTime, endDeviceTime);
                        // Sorting by time matters because the series is plotted in list order and
                        // the date pickers elsewhere take the first and last entries as the range
                        // bounds.
                        dataPoints.sort(Comparator.comparing(DataPointDTO::getDataTime));
                        
                        // 使用缓存的数据，如果缓存为空则重新查询
                        List<AlarmPointDTO> alarmPoints = cachedAlarmPoints != null ? cachedAlarmPoints : 
                            DeviceDataRepository.getAlarmPoints(historyId);
                        DeviceInfoDTO deviceInfo = cachedDeviceInfo != null ? cachedDeviceInfo : 
                            DeviceDataRepository.queryOldDeviceInfo(historyId);
                        DeviceSetDTO deviceSet = cachedDeviceSet != null ? cachedDeviceSet : 
                            DeviceDataRepository.queryDeviceSetInfo(historyId);
        
                        // These final copies let the runLater lambda capture the values chosen
                        // above.
                        final DeviceSetDTO finalDeviceSet = deviceSet;
                        final DeviceInfoDTO finalDeviceInfo = deviceInfo;
                        final List<AlarmPointDTO> finalAlarmPoints = alarmPoints;
                        
                        Platform.runLater(() -> {
                            try {
                                // With no points in range the old chart is left as it was; the
                                // series are not cleared.
                                if (dataPoints.isEmpty()) {
                                    System.out.println("No data points available.");
                                    return;
                                }
                                // The placeholder value picks the plotted series: 1 draws
                                // temperature only, 4 draws the pressure series only, and 5 draws
                                // both.
                                int propType = finalDeviceSet.getPlaceholder();
                                
                                // 获取用户保存的温度单位设置
                                String storedTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
                                String storedPressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();
                                boolean isFahrenheit = "°F".equals(storedTempUnit);
                                PressureUnit currentPressureUnit = PressureUnit.fromSymbol(storedPressureUnit);
                                // 暂停序列通知并清空旧数据
                                tempSeries.setNotify(false);
                                humSeries.setNotify(false);
        
                                tempSeries.clear();
                                humSeries.clear();
        
                                for (DataPointDTO dp : dataPoints) {
                              // 按设备时区把设备时间转换为时间戳
                              ZonedDateTime deviceTime = dp.getDataTime()
                                  .atZone(ZoneId.of(finalDeviceInfo.getTimeZone()));
                              double xTime = deviceTime.toInstant().toEpochMilli();
                                    BigDecimal tempVal = dp.getTemperature();
                                    BigDecimal humVal = dp.getHumidity();
        
                                    if (propType == 1 || propType == 5) {
                              // Null or special readings are added as null Y values, which leaves
                              // a gap in the line instead of joining the points around a missing
                              // reading.
                              if (tempVal != null && !isSpecialValue(tempVal)) {
                                        double tempYValue = tempVal.doubleValue();
                                        // 如果用户选择的是华氏度，进行转换再绘图
                                        if (isFahrenheit) {
                                            BigDecimal fahrenheitValue = DataInfoUtils.celsiusToFahrenheit(tempVal);
                                            tempYValue = fahrenheitValue.doubleValue();
                                        }
                                        tempSeries.add(xTime, tempYValue);
                                    } else {
                                                tempSeries.add(xTime, null); // 添加null值让jfreechart处理断开
                                            }
                                        }
                                        if (propType == 4 || propType == 5) {
                                            // 使用当前选择的压力单位进行转换（存储值为kPa）
                                            BigDecimal humDisplayValue = humVal;
                                            // Pressure is stored in kPa and converted to the
                                            // chosen unit only when the reading is valid and the
                                            // unit symbol resolved; otherwise the raw value goes
                                            // through the special-value check below.
                                            if (humVal != null && !isSpecialValue(humVal) && currentPressureUnit != null) {
                                                humDisplayValue = currentPressureUnit.convertFromKpa(humVal);
                                            }
                                            // 如果有特殊值，按需处理
                                  if (humDisplayValue == null || isSpecialValue(humDisplayValue)) {
                                                humSeries.add(xTime, null); // 添加null值让jfreechart处理断开
                                            } else {
                                                humSeries.add(xTime, humDisplayValue.doubleValue());
                                            }
                                        }
                                
                                        }
                                // Turning notification back on fires a change event, so the chart
                                // redraws with the full data set.
                                tempSeries.setNotify(true);
                                humSeries.setNotify(true);
                                // 更新标记点
                                addMarkers();
                                // ==============================
                                // 根据 propType 设置多轴
                                // ==============================
                                setupYAxis(finalAlarmPoints, finalDeviceInfo, propType, isFahrenheit, currentPressureUnit);
                                // 更新 X 轴时间范围
                                setupXAxis();
                                // 配置绘图区域的背景等
                                setupPlotAppearance();
                                setupCrosshair(finalDeviceInfo, finalDeviceSet, dataPoints);
                                // 添加竖虚线标记
                                addVerticalMarkLinesByIndex();
                                chartPanel.repaint();
                            } catch (Exception e) {
                                LoggingUtils.error("更新图表失败", e);
                            }
                        });
                    } catch (Exception e) {
                        LoggingUtils.error("查询数据失败", e);
                    }
                }).start();
                
            } else {
                LoggingUtils.warn("时间段内数据为空.");
            }
        }
    
        /**
         * "查询列表"按钮事件：根据日期范围更新表格数据。
         */
        @FXML
        private void inquireButtonListClickHistory() {
            LocalDateTime startDateTime = startDateListPickerHistory.getDateTimeValue();
            LocalDateTime endDateTime = endDateListPickerHistory.getDateTimeValue();
            // An empty picker is passed on as null to the conversion and the range query.
            if (startDateTime != null && endDateTime != null && startDateTime.isAfter(endDateTime)) {
                showAlert("查询失败", "开始时间不能晚于结束时间");
                return;
            }
            
            // 获取设备信息
            DeviceInfoDTO deviceInfo = cachedDeviceInfo != null ? cachedDeviceInfo : 
                DeviceDataRepository.queryOldDeviceInfo(historyId);
            String deviceTimeZone = deviceInfo != null ? deviceInfo.getTimeZone() : null;
            
            // 转换显示时间到设备时间（用于数据库查询）
            LocalDateTime startDeviceTime = DataInfoUtils.convertFromDisplayTime(startDateTime, deviceTimeZone);
            LocalDateTime endDeviceTime = DataInfoUtils.convertFromDisplayTime(endDateTime, deviceTimeZone);
            
            // 查询指定时间范围内的数据
            List<DataPointDTO> allDataPoints = DeviceDataRepository.getDataPointInfoByDateRange(historyId, startDeviceTime, endDeviceTime);
            
            // 确保数据只包含在时间范围内的点
            List<DataPointDTO> dataPoints = allDataPoints.stream()
                .filter(point -> !point.getDataTime().isBefore(startDeviceTime) && !point.getDataTime().isAfter(endDeviceTime))
                .sorted(Comparator.comparing(DataPointDTO::getDataTime))
                .collect(Collectors.toList());
            
            // 根据复选框状态过滤数据
            // 不会影响图表的绘制逻辑，只影响表格数据的显示
            List<DataPointDTO> filteredList = markFilter.isSelected() 
                ? dataPoints.stream()
                    .filter(DataPointDTO::isMark)
                    .collect(Collectors.toList())
                : dataPoints;
        
            
            paginationHelper.setData(filteredList);
        }
        
        /**
         * 根据加载的数据更新日期选择器，并保存初始日期范围数据
         */
        public void updateDatePicker(List<DataPointDTO> dataPointList) {
            DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);
            
            // The list must be non-empty and sorted by time; the first and last points become the
            // initial picker range, and an empty list throws.
            LocalDateTime startTimeUTC = dataPointList.get(0).getDataTime();
            LocalDateTime endTimeUTC = dataPointList.get(dataPointList.size() - 1).getDataTime();
            String dateFormatPreference = DateFormatManager.getInstance().getDateOnlyFormat();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormatPreference);
            
            // 转换数据时间到显示时间
            String timeZone = deviceInfo != null ? deviceInfo.getTimeZone() : null;
            // Stored times are device-local and are converted to display time for the pickers, the
            // reverse of the conversion done before querying.
            LocalDateTime startTime = DataInfoUtils.convertToDisplayTime(startTimeUTC, timeZone);
            LocalDateTime endTime = DataInfoUtils.convertToDisplayTime(endTimeUTC, timeZone);
            
            // 保存初始日期时间
            initialStartDateTime = startTime;
            initialEndDateTime = endTime;
            
            // The raw setter is used to put the value in place, and the same range goes to both
            // the chart pickers and the list pickers.
            startDatePickerHistory.setRawDateTimeValue(startTime);
            endDatePickerHistory.setRawDateTimeValue(endTime);
            startDateListPickerHistory.setRawDateTimeValue(startTime);
            endDateListPickerHistory.setRawDateTimeValue(endTime);
            
            setDatePickerFormat(startDatePickerHistory, formatter, dateFormatPreference);
            setDatePickerFormat(endDatePickerHistory, formatter, dateFormatPreference);
            setDatePickerFormat(startDateListPickerHistory, formatter, dateFormatPreference);
            setDatePickerFormat(endDateListPickerHistory, formatter, dateFormatPreference);
        }
        
        /**
         * 设置 DatePicker 的显示格式和转换器
         */
        private void setDatePickerFormat(DatePicker datePicker, DateTimeFormatter formatter, String dateFormatPreference) {
            // 创建完整格式的格式化器（包含时分秒）用于显示
            DateTimeFormatter fullFormatter = DateTimeFormatter.ofPattern(
                DateFormatManager.getInstance().getFormatString());
            
            // For a DateTimePicker the text shows the full date and time from the picker itself,
            // not the LocalDate passed in.
            datePicker.setConverter(new StringConverter<LocalDate>() {
                @Override
                public String toString(LocalDate date) {
                    // 如果使用的是 DateTimePicker，显示完整的时间信息
                    if (datePicker instanceof DateTimePicker) {
                        DateTimePicker dtPicker = (DateTimePicker) datePicker;
                        LocalDateTime dateTime = dtPicker.getDateTimeValue();
                        return dateTime != null ? dateTime.format(fullFormatter) : "";
                    }
                    // 否则只显示日期部分
                    return date != null ? date.format(formatter) : "";
                }
                
                @Override
                public LocalDate fromString(String string) {
                    if (string == null || string.isEmpty()) {
                        return null;
                    }
                    
                    try {
                        // 尝试解析完整格式
                        if (string.contains(" ")) {
                            LocalDateTime dateTime = LocalDateTime.parse(string, fullFormatter);
                            return dateTime.toLocalDate();
                        } else {
                            // 尝试解析仅日期格式
                            return LocalDate.parse(string, formatter);
                        }
                    } catch (Exception e) {
                        // 解析失败时返回当前值
                        return datePicker.getValue();
                    }
                }
            });
            
            datePicker.setPromptText(dateFormatPreference.toUpperCase());
        }
    
        /**
         * 弹出提示框，显示警告信息。
         */
        private void showAlert(String title, String content) {
            ResourceBundle bundle = LanguageUtils.getResourceBundle();
            Alert alert = new Alert(Alert.AlertType.WARNING);
            ButtonType buttonTypeOne = new ButtonType(
                bundle.getString("config.alert.button.confirm"),
                ButtonBar.ButtonData.OK_DONE);
            // The default buttons are replaced by one localized confirm button.
            alert.getButtonTypes().setAll(buttonTypeOne);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(content);
            alert.showAndWait();
        }
        
        // ==================== 导出功能 ====================
    
        /**
         * 导出图表为图片（历史界面）
         */
        public void exportPictureHistory() {
            exportChartToImage();
        }
    
        /**
         * 将 JFreeChart 图表导出为 PNG 图片文件。
         */
        public void exportChartToImage() {
            // Export does nothing until a chart has been built and shown in the viewer.
            if (chart == null || viewer == null) {
                return;
            }
            // 使用 BufferedImage 渲染图表
            int width = (int) viewer.getWidth();
            int height = (int) viewer.getHeight();
            BufferedImage bufferedImage = chart.createBufferedImage(width, height);
    
            // 弹出文件保存对话框，让用户选择保存位置和文件名
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("保存图片");
            // 限定只保存 PNG 格式
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG Files", "*.png"));
            // 获取设备信息以设置默认文件名
            DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);
            String serialNumber = deviceInfo != null ? deviceInfo.getDeviceSn() : null; // 获取设备序列号
            String defaultFileName = serialNumber != null ? serialNumber : "chart"; // 设置文件名前缀
            java.time.format.DateTimeFormatter formatter = java.time.format
                .DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
            fileChooser
                .setInitialFileName(defaultFileName + "_" + LocalDateTime.now().format(formatter) + ".png");
            // 弹出保存对话框
            File file = fileChooser.showSaveDialog(chartContainer.getScene().getWindow());
            if (file != null) {
                try {
                    // 确保文件名以 .png 结尾
                    if (!file.getName().endsWith(".png")) {
                        file = new File(file.getParent(), file.getName() + ".png");
                    }
                    // 将 BufferedImage 保存到指定文件
                    ImageIO.write(bufferedImage, "PNG", file);
                    LoggingUtils.info("图表已成功导出为图片: " + file.getAbsolutePath());
                } catch (IOException e) {
                    LoggingUtils.warn("导出图表为图片时发生错误: " + e.getMessage());
                }
            } else {
                LoggingUtils.warn("用户未选择保存路径，图表未导出。");
            }
        }
    
        // ==================== 导出数据相关方法 ====================
    
        /**
         * 导出数据（历史界面）
         */
        public void exportDataHistory() throws IOException {
          FxmlContext.showPopup(true, true);
        }
    
        public void exportDataHistory1() throws IOException {
          FxmlContext.showPopup(true, true);
        }
    
}
