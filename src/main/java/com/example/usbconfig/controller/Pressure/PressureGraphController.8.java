package com.example.usbconfig.controller.Pressure;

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
import com.example.usbconfig.viewModel.DataPointViewModel;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.ResourceBundle;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingNode;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Line;
import javafx.util.StringConverter;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * [Controller] 介面與邏輯交互：
 * 負責圖表與表格視圖的顯示、數據過濾、時間範圍選擇與圖表交互繪製。
 */
public class PressureGraphController implements Initializable, LanguageUtils.LanguageListener {
    @FXML
    private VBox chartContainer;
    private ChartCanvas canvas;
    private Pane overlayPane;
    private Line crosshairLine;
    private Label hoverLabel;

    private XYPlot plot;
    private DateAxis xAxis;
    private double initialLowerBound;
    private double initialUpperBound;

    XYSeriesCollection datasetTemp;
    private XYSeries tempSeries;
    private XYSeries humSeries;

    private ChartPanel chartPanel;

    @FXML
    private TableView<DataPointDTO> dataPointTable;

    @FXML
    DateTimePicker startDatePicker;
    @FXML
    DateTimePicker endDatePicker;
    @FXML
    DateTimePicker startDateListPicker;
    @FXML
    DateTimePicker endDateListPicker;


    private final DataPointViewModel dataPointViewModel = new DataPointViewModel();


    private boolean isChartCreated = false;

    // 拖曳相關變數
    private double lastMouseX = Double.NaN; // 用於拖曳，記錄上一次滑鼠的 X 座標
    private boolean isDragEnabled = true; // 控制是否啟用拖曳


    /**
     * 設定 DatePicker 的文本格式轉換器和提示文本
     */
    private void setDatePickerFormat(DatePicker datePicker, DateTimeFormatter formatter, String promptText) {
        DateTimeFormatter fullFormatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());

        // 設定 DatePicker 的文字轉換器
        datePicker.setConverter(new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate date) {
                // For a DateTimePicker the passed date is ignored and the picker's full date-time
                // value is formatted, so the text keeps the time part.
                if (datePicker instanceof DateTimePicker) {
                    // 如果是 DateTimePicker，則使用 LocalDateTime 的格式化
                    LocalDateTime dateTimeValue = ((DateTimePicker) datePicker).getDateTimeValue();
                    return dateTimeValue != null ? dateTimeValue.format(fullFormatter) : "";
                } else {
                    // 普通的 DatePicker 使用 LocalDate 格式化
                    return date != null ? date.format(formatter) : "";
                }
            }

            @Override
            public LocalDate fromString(String text) {
                if (text != null && !text.isEmpty()) {
                    try {
                        // A space in the text marks the full date-time form; without one the text
                        // is parsed as a bare date with the given formatter.
                        if (text.contains(" ")) {
                            // 完整格式，解析為 LocalDateTime，再取日期
                            return LocalDateTime.parse(text, fullFormatter).toLocalDate();
                        } else {
                            // 純日期，解析為 LocalDate
                            return LocalDate.parse(text, formatter);
                        }
                    } catch (Exception e) {
                        // 如果解析失敗，返回當前值
                        return datePicker.getValue();
                    }
                }
                return null;
            }
        });

        datePicker.setPromptText(promptText.toUpperCase());
    }


    /**
     * 處理列表日期時間範圍選取事件
     * 根據使用者選取的時間範圍，篩選數據並顯示在表格上
     */
    @FXML
    private void inquireButtonListClick() {
        // Nanoseconds are dropped so the range compares at whole-second precision.
        LocalDateTime start = startDateListPicker.getDateTimeValue() != null
                ? startDateListPicker.getDateTimeValue().withNano(0) : null;
        LocalDateTime end = endDateListPicker.getDateTimeValue() != null
                ? endDateListPicker.getDateTimeValue().withNano(0) : null;
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();


        // Only a start later than end is rejected with an alert; equal start and end are accepted
        // as a valid range.
        if (start != null && end != null && start.isAfter(end)) {
            LoggingUtils.warn("开始时间不能晚于结束时间.");
            showAlert(resourceBundle.getString("chart.alert.title.inquire"), resourceBundle.getString("chart.alert.content.inquire"));
            return;
        }

        LoggingUtils.info("列表选择精确范围: 开始 = {}, 结束 = {}", start, end);
        // If either bound is null, no filtering happens and the table keeps its current contents.
        if (start != null && end != null) {
            filterAndDisplayData(start, end);
        } else {
            LoggingUtils.warn("时间段非法或为空.");
        }
    }

    // ========= 共用 =========

    /**
     * 根據指定格式化日誌記錄間隔
     * 將小時、分鐘和秒轉換成 "XXHXXMXXS" 或 "XXHXXM" 格式。
     *
     * @param totalSeconds 記錄間隔（秒）
     * @param isExport     是否用於匯出（包含秒數）
     * @return 格式化後的字符串表示
     */
    public static String formatLogInterval(int totalSeconds, boolean isExport) {
        if (isExport) {
            // 匯出時：顯示格式 XXHXXMXXS
            int hours = totalSeconds / 3600;
            int minutes = (totalSeconds % 3600) / 60;
            int seconds = totalSeconds % 60;
            return String.format("%02dH%02dM%02dS", hours, minutes, seconds);
        } else {
            // 顯示時：顯示格式 XXHXXM
            int hours = totalSeconds / 60;
            int minutes = totalSeconds % 60;
            return String.format("%02dH%02dM", hours, minutes);
        }
    }

    /**
     * 顯示警告訊息的對話框。
     *
     * @param title   警告的標題
     * @param content 警告的內容
     */
    private void showAlert(String title, String content) {
        ResourceBundle resourceBundle = LanguageUtils.getResourceBundle();

        Alert alert = new Alert(Alert.AlertType.WARNING);
        ButtonType okButton = new ButtonType(resourceBundle.getString("config.alert.button.confirm"), ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(okButton);

        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    private void exportSuccessAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);

        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }


    // ========= 圖表呈現 =========


    /**
     * 清除圖表數據
     */
    public void clearGraphData() {
        if (tempSeries != null) {
            tempSeries.clear(); // 清除溫度數據
        }
        if (humSeries != null) {
            humSeries.clear(); // 清除濕度數據
        }
        if (chartPanel != null) {
            // 清除圖表顯示
            chartContainer.getChildren().removeIf(node -> node instanceof SwingNode);
            chartPanel = null; // 清空圖表面板引用
        }

        if (dataPointViewModel != null) {
            dataPointViewModel.clearData();
        }

        if (dataPointTable != null) {
            dataPointTable.getItems().clear();
        }

        if (startDatePicker != null) {
            startDatePicker.setValue(null);
        }
        if (endDatePicker != null) {
            endDatePicker.setValue(null);
        }

        if (startDateListPicker != null) {
            startDateListPicker.setValue(null);
        }
        if (endDateListPicker != null) {
            endDateListPicker.setValue(null);
        }

        isChartCreated = false;// 標記圖表未建立
    }


    /**
     * 配置差壓顯示（暫停、錯誤與壓力單位換算）
     */
    private TableCell createPauseErrorPressureCell(TableColumn column) {
        return new TableCell<DataPointDTO, BigDecimal>() {
            @Override
            protected void updateItem(BigDecimal value, boolean empty) {
                super.updateItem(value, empty);

                if (empty || value == null) {
                    setText(null);
                } else {

                    // Any value numerically equal to 2222.2 or 1111.1 is shown as a status word
                    // rather than a reading; compareTo ignores scale, so 2222.20 also matches.
                    // Status values skip unit conversion entirely.
                    if (value.compareTo(BigDecimal.valueOf(2222.2)) == 0) {
                        setText("Pause");
                    } else if (value.compareTo(BigDecimal.valueOf(1111.1)) == 0) {
                        setText("Error");
                    } else {
                        // 轉換單位、取小數點後一位, 超過的部分捨棄
                        PressureUnit pressureUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
                        if (pressureUnit != null) {
                            BigDecimal convertedValue = pressureUnit.convertFromKpa(value);
                            // RoundingMode.DOWN truncates toward zero instead of rounding, so
                            // 12.39 shows as 12.3 and -12.39 as -12.3.
                            BigDecimal truncatedValue = convertedValue.setScale(1, RoundingMode.DOWN);
                            setText(truncatedValue.toString());
                        } else {
                            BigDecimal truncatedValue = value.setScale(1, RoundingMode.DOWN);
                            setText(truncatedValue.toString());
                        }
                    }

                }
            }
        };
    }

    /**
     * 配置溫度顯示（暫停、錯誤與溫度單位換算）
     */
    private TableCell createTemperatureCell(TableColumn column) {
        return new TableCell<DataPointDTO, BigDecimal>() {
            @Override
            protected void updateItem(BigDecimal value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null) {
                    setText(null);
                } else {
                    // Temperature has more status values than pressure: besides 2222.2 and 1111.1,
                    // the values 4031.96 and 4031.9 also mean Pause, and 2031.9 and 2031.96 also
                    // mean Error. They are checked before conversion, so a Fahrenheit setting
                    // never alters them.
                    if (value.compareTo(BigDecimal.valueOf(2222.2)) == 0
                            || value.compareTo(BigDecimal.valueOf(4031.96)) == 0
                            || value.compareTo(BigDecimal.valueOf(4031.9)) == 0) {
                        setText("Pause");

                    } else if (value.compareTo(BigDecimal.valueOf(1111.1)) == 0
                            || value.compareTo(BigDecimal.valueOf(2031.9)) == 0
                            || value.compareTo(BigDecimal.valueOf(2031.96)) == 0) {
                        setText("Error");
                    } else {
                        // 轉換單位、取小數點後一位, 超過的部分捨棄 conditions: 摄氏度 华氏度
                        if ("°F".equals(SettingsManager.getInstance().getEffectiveTempUnit())) {
                            BigDecimal fromCelsius = DataInfoUtils.celsiusToFahrenheit(value);
                            BigDecimal truncatedValue = fromCelsius.setScale(1, RoundingMode.DOWN);
                            setText(truncatedValue.toString());
                        } else {
                            BigDecimal truncatedValue = value.setScale(1, RoundingMode.DOWN);
                            setText(truncatedValue.toString());
                        }
                    }
                }
            }
        };
    }


    private static ObservableValue humidityValueForColumn(TableColumn.CellDataFeatures features) {
        return new SimpleObjectProperty(((DataPointDTO) features.getValue()).getHumidity());
    }

    private static ObservableValue temperatureValueForColumn(TableColumn.CellDataFeatures features) {
        return new SimpleObjectProperty(((DataPointDTO) features.getValue()).getTemperature());
    }

    private static ObservableValue humidityValueForSecondColumn(TableColumn.CellDataFeatures features) {
        return new SimpleObjectProperty(((DataPointDTO) features.getValue()).getHumidity());
    }

    private static ObservableValue temperatureValueForSecondColumn(TableColumn.CellDataFeatures features) {
        return new SimpleObjectProperty(((DataPointDTO) features.getValue()).getTemperature());
    }

    /**
     * 配置資料順序 Data No. 邏輯
     */
    private static ObservableValue <String> dataNumLabelValue(
            Map<Integer, String> rpdnByDataNum,
            TableColumn.CellDataFeatures<DataPointDTO, String> cellData) {
        DataPointDTO item = cellData.getValue();
        // Rows whose data number has no entry in the map show an empty string. getDataNum must not
        // be null, or intValue throws.
        String rawDataNum = rpdnByDataNum.getOrDefault(item.getDataNum().intValue(), "");
        return new SimpleStringProperty(rawDataNum);
    }

    private TableCell createListTimeCell(DateTimeFormatter formatter, TableColumn column) {
        return new TableCell<DataPointDTO, LocalDateTime>() {
            @Override
            protected void updateItem(LocalDateTime item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.format(formatter));
            }
        };
    }

    private static ObservableValue listDisplayTimeValue(TableColumn.CellDataFeatures features) {
        return new SimpleObjectProperty(DataInfoUtils.getDisplayTime((DataPointDTO) features.getValue()));
    }


    /**
     * 配置資料順序 Data No. 邏輯
     */
    private static  ObservableValue <String> dataNumLabelValueBatch(
            Map<Integer, String> rpdnByDataNum,
            TableColumn.CellDataFeatures<DataPointDTO, String> cellData) {
        DataPointDTO item = cellData.getValue();
        String rawDataNum = rpdnByDataNum.getOrDefault(item.getDataNum().intValue(), "");
        return new SimpleStringProperty(rawDataNum);
    }

    private TableCell createBatchTimeCell(DateTimeFormatter formatter, TableColumn column) {
        return new TableCell<DataPointDTO, LocalDateTime>() {
            @Override
            protected void updateItem(LocalDateTime item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.format(formatter));
            }
        };
    }

    private static ObservableValue batchDisplayTimeValue(TableColumn.CellDataFeatures features) {
        return new SimpleObjectProperty(DataInfoUtils.getDisplayTime((DataPointDTO) features.getValue()));
    }


    // ========= 互動行為處理 =========

    /**
     * 監聽滑鼠放開事件
     */
    private void endDragListener(MouseEvent event) {
        // Resetting to NaN stops further drag moves from panning until the next press.
        lastMouseX = Double.NaN; // 重置 lastMouseX
        canvas.setCursor(Cursor.DEFAULT); // 恢復預設游標
        event.consume();
    }


    /**
     * 處理滑鼠拖曳事件。
     * 根據拖曳距離平移圖表的 X 軸。
     * 使用者按住滑鼠左鍵並移動滑鼠時，根據移動距離平移圖表，讓使用者可以查看過去或未來的數據。
     * 但是不允許拖曳超過數據的範圍。當使用者拖曳到數據的邊界時，圖表將不再移動。
     */
    private void handleDragMoved(MouseEvent event) {
        if (!isDragEnabled) return;
        // NaN means no press was recorded on the canvas, so moves without a preceding press are
        // ignored.
        if (Double.isNaN(lastMouseX)) return;

        double deltaX = event.getX() - lastMouseX;
        lastMouseX = event.getX();

        ValueAxis xAxis = plot.getDomainAxis();
        double lowerBound = xAxis.getLowerBound();
        double upperBound = xAxis.getUpperBound();
        double range = upperBound - lowerBound;

        if (range <= 0) return;

        // Pixel movement converts to axis units in proportion to the visible range: dragging 100
        // px on an 800 px canvas over a 1000 ms range shifts it by 125 ms. Dragging right moves
        // the window toward earlier values.
        double xDelta = range * (deltaX / canvas.getWidth());

        // 計算新邊界
        double newLower = lowerBound - xDelta;
        double newUpper = upperBound - xDelta;

        // 限制：不能超過初始邊界
        if (!Double.isNaN(initialLowerBound) && !Double.isNaN(initialUpperBound)) {
            if (newLower < initialLowerBound) {
                newLower = initialLowerBound;
                newUpper = newLower + range;
            } else if (newUpper > initialUpperBound) {
                newUpper = initialUpperBound;
                newLower = newUpper - range;
            }
        }

        // 應用
        if (newLower != lowerBound || newUpper != upperBound) {
            xAxis.setRange(newLower, newUpper);
            redrawCanvas();
        }
        event.consume();
    }

    /**
     * 監聽滑鼠按下事件
     */
    private void startDragListener(MouseEvent event) {
        if (!isDragEnabled) return;
        lastMouseX = event.getX();
        canvas.setCursor(Cursor.CLOSED_HAND);
        event.consume();
    }


    /**
     * 用戶透過滑鼠滾輪與圖表互動，進行縮放或滾動。
     */
    private void handleWheelZoom(ScrollEvent event) {
        if (event.getDeltaY() == 0) return;

        // === 1. 取得當前狀態 ===
        double lowerBound = xAxis.getLowerBound();
        double upperBound = xAxis.getUpperBound();
        double currentRange = upperBound - lowerBound;

        // Fewer than two points gives no usable data span, so zooming is skipped.
        int itemCount = tempSeries.getItemCount();
        if (itemCount < 2) return;

        double min = datasetTemp.getXValue(0, 0);
        double max = datasetTemp.getXValue(0, itemCount - 1);
        double dataRange = max - min;
        if (dataRange <= 0) return;

        // === 2. 動態計算最小縮放範圍 ===
        double desiredPoints = 50; // 放大到最多只剩 50 個數據點
        // The narrowest allowed window covers about 50 points' worth of time at the average
        // spacing: with 500 points over 5000 s, the minimum range is 500 s. With 50 or fewer
        // points the minimum equals the whole data span, so zoom-in cannot shrink the view.
        double minZoomRange = dataRange * (desiredPoints / itemCount);

        double newLower = lowerBound;
        double newUpper = upperBound;

        if (event.getDeltaY() > 0) { // 向上滾動 → 放大
            // The 1e-9 tolerance stops floating-point noise from allowing one more shrink once the
            // minimum range is reached.
            if (currentRange > minZoomRange + 1e-9) {
                // 向左縮小，保持右邊不動
                double shrinkRatio = 0.1; // 每次縮小 10%
                // Zoom-in keeps the left edge fixed and pulls the right edge in by 10% of the
                // current range.
                newUpper = upperBound - currentRange * shrinkRatio;
                if (newUpper - lowerBound < minZoomRange) {
                    newUpper = lowerBound + minZoomRange;
                }
                newLower = lowerBound;
                newUpper = Math.min(newUpper, max);
            } else {
                // 已達最大放大 → 平移（滾動顯示）
                double shiftRatio = 0.1;
                double shift = currentRange * shiftRatio;
                // At maximum zoom, scrolling up pans right by 10% of the range, stopping where the
                // window's right edge meets the last data point.
                newLower = Math.min(lowerBound + shift, Math.max(min, max - currentRange));
                newUpper = newLower + currentRange;
            }
        } else { // 向下滾動 → 縮小
            double expandRatio = 0.1; // 每次放大 10%
            // Zoom-out first tries to grow the right edge up to the data maximum; only when that
            // edge is already at max does it grow leftward instead.
            newUpper = Math.min(max, upperBound + currentRange * expandRatio);
            if (newUpper > upperBound) {
                newLower = lowerBound;
            } else {
                newLower = Math.max(min, lowerBound - currentRange * expandRatio);
                newUpper = Math.min(max, newLower + currentRange + currentRange * expandRatio);
            }
        }

        // === 3. 最終邊界檢查 ===
        if (newUpper - newLower < minZoomRange) {
            newUpper = newLower + minZoomRange;
            if (newUpper > max) {
                newUpper = max;
                newLower = Math.max(min, newUpper - minZoomRange);
            }
        }
        newLower = Math.max(min, newLower);
        newUpper = Math.min(max, newUpper);

        if (newUpper - newLower <= 0) return;

        // === 4. 應用新範圍并重繪畫布 ===
        xAxis.setRange(newLower, newUpper);

        // 重新繪製到Canvas
        canvas.getGraphicsContext2D().setFill(javafx.scene.paint.Color.WHITE);
        canvas.getGraphicsContext2D().fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        canvas.draw();
        event.consume();
    }


    /**
     * 隱藏十字游標
     */
    private void hideCrosshair(MouseEvent event) {
        crosshairLine.setVisible(false);
        hoverLabel.setVisible(false);

    }

    /**
     * 更新十字游標
     */
    private void updateCrosshair(DeviceInfoDTO deviceInfo, DeviceSetDTO deviceSet, MouseEvent event) {
        // 滑鼠在畫布上的像素座標
        double mouseX = event.getX();
        double mouseY = event.getY();

        //  XAxis 是 DateAxis
        if (datasetTemp.getSeries(0).getItemCount() == 0) {
            return;
        }

        // 1. 獲取 PlotRenderingInfo、DateAxis 與資料範圍
        PlotRenderingInfo plotInfo = canvas.getRenderingInfo().getPlotInfo();
        Rectangle2D dataArea = plotInfo.getDataArea();
        DateAxis dateAxis = (DateAxis) plot.getDomainAxis();

        // 資料 X 軸值的左右邊界 (double)
        double minX = datasetTemp.getXValue(0, 0);
        double maxX = datasetTemp.getXValue(0, datasetTemp.getSeries(0).getItemCount() - 1);

        // 2. 把資料邊界轉換成像素
        double leftPixel = dateAxis.valueToJava2D(minX, dataArea, RectangleEdge.BOTTOM);
        double rightPixel = dateAxis.valueToJava2D(maxX, dataArea, RectangleEdge.BOTTOM);

        // 3. 將 mouseX 限制在 [leftPixel, rightPixel]
        if (mouseX < leftPixel) {
            mouseX = leftPixel;
        }
        if (mouseX > rightPixel) {
            mouseX = rightPixel;
        }

        // 4. 把滑鼠畫布座標 → Java2D 座標
        Point2D java2dPt = new Point2D.Double(mouseX, mouseY);

        // 5. 把 java2dPt.getX() → X 軸的 double 值
        double xValueAtMouse = dateAxis.java2DToValue(java2dPt.getX(), dataArea, RectangleEdge.BOTTOM);

        // 找到最近的 XY
        DataPointDTO nearest = findNearestXValue(xValueAtMouse);
        if (nearest != null) {
            crosshairLine.setVisible(true);
            crosshairLine.setStartX(mouseX);
            crosshairLine.setEndX(mouseX);
            crosshairLine.setStartY(0);
            crosshairLine.setEndY(overlayPane.getHeight());


            // 設定位置: mouseX + 10, y = -10
            // 根據label提示內容生成方法
            hoverLabel.setText(generateLabel(nearest, deviceInfo, deviceSet));

            // 強制計算 Label 的實際尺寸
            hoverLabel.applyCss(); // 應用 CSS 樣式
            hoverLabel.layout();   // 計算佈局
            double labelWidth = hoverLabel.getWidth();
            double labelHeight = hoverLabel.getHeight();
            double padding = 5;

            // 獲取 overlayPane 的寬度
            double paneWidth = overlayPane.getWidth();

            // 預設將 Label 放在滑鼠右側
            double labelX = mouseX + 10;
            // The label goes right of the cursor unless it would overflow the pane, in which case
            // it flips to the left.
            if (labelX + labelWidth + padding > paneWidth) {
                // 如果右側空間不足，將 Label 放在滑鼠左側
                labelX = mouseX - 10 - labelWidth;
            } else if (mouseX - 10 - labelWidth < 0) {
                // 如果左側空間也不足，放在滑鼠右側
                labelX = mouseX + 10;
            }

            // Y 軸預設位置在滑鼠上方
            double labelY = mouseY - 10;
            if (labelY < 0) {
                // 如果上方空間不足，貼近頂部
                labelY = 0;
            }
            // After the top clamp, the label is also pulled up so its bottom stays inside the
            // pane.
            if (labelY + labelHeight > overlayPane.getHeight()) {
                labelY = overlayPane.getHeight() - labelHeight;
            }

            // 設置 Label 的佈局位置
            hoverLabel.setLayoutX(labelX);
            hoverLabel.setLayoutY(labelY);
            hoverLabel.setVisible(true);

        } else {
            crosshairLine.setVisible(false);
            hoverLabel.setVisible(false);
        }
    }

    // ========== 鎖定互動：消費事件 ==========

    private static void consumeContextMenuEvent(ContextMenuEvent event) {
        event.consume();
    }

    private static void consumeScrollEvent(ScrollEvent event) {
        event.consume();
    }

    private static void consumeMouseEventFirst(MouseEvent event) {
        event.consume();
    }

    private static void consumeMouseEventSecond(MouseEvent event) {
        event.consume();
    }

    private static void consumeMouseEventThird(MouseEvent event) {
        event.consume();
    }

    /**
     * 配置日期格式化顯示
     */
    private TableCell createFormattedDateCell(TableColumn column) {
        return new TableCell<DataPointDTO, LocalDateTime>() {
            // The formatter is read once when the cell is created, so a later format change only
            // affects newly created cells.
            final DateTimeFormatter formatter = getDateFormatter();

            @Override
            protected void updateItem(LocalDateTime item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item.format(formatter));
                }
            }
        };
    }

    // ========= 事件處理 =========

    /**
     * 監聽日期變化事件 - list view
     */
    private void onListRangeChanged(ObservableValue<? extends Boolean> obs, Boolean o, Boolean n) {
        filterAndDisplayData(startDateListPicker.getDateTimeValue(), endDateListPicker.getDateTimeValue());
    }

    /**
     * 重置列表日期時間範圍
     */
    private void onResetListClicked(ActionEvent actionEvent) {
        resetButtonListClick();
    }

    /**
     * 重置圖表日期時間範圍
     */
    private void onResetGraphClicked(ActionEvent actionEvent) {
        resetButtonGraphClick();
    }


}
