package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.LimitPointDTO;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.LanguageUtils;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * 数据图形展示控制器类
 * 负责展示温湿度曲线图
 */
public class GraphController implements Initializable, LanguageUtils.LanguageListener {

    @FXML
    private TableColumn<DataPointDTO, BigDecimal> temperature;
    @FXML
    private TableColumn<DataPointDTO, BigDecimal> humidity;

    /**
     * 绘制温度曲线并叠加湿度曲线，湿度按0-100独立缩放
     */
    private static void drawTemperatureGraph(PDPageContentStream contentStream, List<DataPointDTO> dataPoints, List<AlarmPointDTO> alarmPoints,
                                             PDFont font) throws IOException {
        DeviceInfoDTO deviceInfo = ConfigContext.getDeviceInfoDTO();
        int deviceProperty = deviceInfo.getDeviceProperty(); // 读取设备属性：1=仅温度，2=仅湿度，3=温湿度
        int temperatureUnit = deviceInfo.getTemperatureUnit();
        int pointCount = dataPoints.size();

        // 数据校验
        if (pointCount == 0) {
            throw new IllegalArgumentException("数据点列表为空，无法绘制曲线");
        }

        // 温度y轴范围
        double tempMin = dataPoints.stream()
                .map(DataPointDTO::getTemperature)
                .filter(t -> t != null && !isSpecialValue(t))
                .mapToDouble(BigDecimal::doubleValue)
                .min().orElse(20.0);
        double tempMax = dataPoints.stream()
                .map(DataPointDTO::getTemperature)
                .filter(t -> t != null && !isSpecialValue(t))
                .mapToDouble(BigDecimal::doubleValue)
                .max().orElse(30.0);
        // 湿度y轴范围
        double humMin = dataPoints.stream()
                .map(DataPointDTO::getHumidity)
                .filter(h -> h != null && !isSpecialValue(h))
                .mapToDouble(BigDecimal::doubleValue)
                .min().orElse(30.0);
        double humMax = dataPoints.stream()
                .map(DataPointDTO::getHumidity)
                .filter(h -> h != null && !isSpecialValue(h))
                .mapToDouble(BigDecimal::doubleValue)
                .max().orElse(70.0);

// 找出报警点的有效温度范围
        double alarmTempMin = Double.MAX_VALUE;
        // -Double.MAX_VALUE is the most negative finite double; Double.MIN_VALUE would be the
        // smallest positive value and would break the max search.
        double alarmTempMax = -Double.MAX_VALUE;

// 遍历所有报警点，找出有效的温度范围
        for (AlarmPointDTO alarm : alarmPoints) {
            int alarmProperty = alarm.getAlarmProperty();
            // Property 3 thresholds count toward the temperature axis range here, but
            // drawAlarmLine only draws lines for property 1 or 2, so a property-3 threshold widens
            // the axis and colors segments without getting its own line.
            if (alarm.getAlarmStatus() == 1 && (alarmProperty == 1 || alarmProperty == 3)) {
                BigDecimal threshold = alarm.getAlarmThreshold();
                if (threshold != null) {
                    double alarmValue = threshold.doubleValue();
                    // 更新最小值
                    if (alarmValue < alarmTempMin) {
                        alarmTempMin = alarmValue;
                    }
                    // 更新最大值
                    if (alarmValue > alarmTempMax) {
                        alarmTempMax = alarmValue;
                    }
                }
            }
        }

// 报警值超出数据范围时扩展y轴范围，并留出5的缓冲
        if (alarmTempMin != Double.MAX_VALUE && alarmTempMin < tempMin) {
            // The 5-unit margin is applied on both branches, so the axis always extends 5 past
            // either the lowest data value or the lowest enabled temperature threshold, whichever
            // is lower.
            tempMin = alarmTempMin - 5.0; // 给一些缓冲空间
        } else {
            tempMin = tempMin - 5.0;
        }
        if (alarmTempMax != -Double.MAX_VALUE && alarmTempMax > tempMax) {
            tempMax = alarmTempMax + 5.0; // 给一些缓冲空间
        } else {
            tempMax = tempMax + 5.0;
        }
        // 图形区域参数
        double x0 = 58, x1 = x0 + 460;
        double y0 = 343, y1 = y0 - 246; // y1 = y0 - 246 = 97 ，y0=343
        double graphWidth = x1 - x0;
        double graphHeight = y0 - y1;

        // 仅当设备属性为温度(1)或温湿度(3)时绘制温度曲线
        if (deviceProperty == 1 || deviceProperty == 3) {
            contentStream.setLineWidth(0.5f);
            contentStream.setStrokingColor(1.0f, 0.0f, 0.0f); // 设置为红色
            // 取温度报警的下限（类型0中的最大值）和上限（类型1中的最小值）
            Double tempLowLimit = null;
            Double tempHighLimit = null;
            for (AlarmPointDTO alarm : alarmPoints) {
                int alarmProperty = alarm.getAlarmProperty();
                if (alarm.getAlarmStatus() == 1 && (alarmProperty == 1 || alarmProperty == 3)) {
                    // Unlike the range loop above, the threshold is not null-checked here, so an
                    // enabled temperature alarm with a null threshold throws NullPointerException.
                    double alarmValue = alarm.getAlarmThreshold().doubleValue();
                    if (alarm.getAlarmType() == 0) {
                        // Low limit is the largest type-0 threshold and high limit the smallest
                        // type-1 threshold, giving the narrowest allowed band when several alarms
                        // are enabled.
                        if (tempLowLimit == null || alarmValue > tempLowLimit) {
                            tempLowLimit = alarmValue;
                        }
                    } else if (alarm.getAlarmType() == 1) {
                        if (tempHighLimit == null || alarmValue < tempHighLimit) {
                            tempHighLimit = alarmValue;
                        }
                    }
                }
            }
            // Draw the temperature curve
            Double lastX = null, lastY = null;
            Float lastTemp = null;
            for (int i = 0; i < pointCount; i++) {
                BigDecimal tempVal = dataPoints.get(i).getTemperature();
                if (tempVal == null || isSpecialValue(tempVal)) {
                    continue;
                }
                float temp = tempVal.floatValue();
                // With a single data point pointCount - 1 is 0, so x becomes NaN (0/0); one point
                // never draws a segment anyway since it needs a previous point.
                double x = x0 + (double) i / (pointCount - 1) * graphWidth;
                // PDF y grows upward, so y1 (97) is the bottom of the plot and y0 (343) the top;
                // tempMin maps to 97 and tempMax to 343. Example: range 15..35, temp 25 gives 97 +
                // 0.5 * 246 = 220.
                double y = y1 + ((temp - tempMin) / (tempMax - tempMin)) * graphHeight;
                // Points that are null or special are skipped without resetting lastX/lastY, so
                // the line bridges across the gap from the previous valid point.
                if (lastX != null && lastY != null && lastTemp != null) {
                    boolean isWithinLimits = true;

                    // Check if the segment falls below the low limit
                    if (tempLowLimit != null) {
                        // A segment is flagged if either endpoint is out of range, so a segment
                        // crossing a limit is drawn entirely in the alarm color.
                        if (lastTemp < tempLowLimit || temp < tempLowLimit) {
                            isWithinLimits = false;
                        }
                    }

                    // Check if the segment exceeds the high limit
                    if (tempHighLimit != null) {
                        if (lastTemp > tempHighLimit || temp > tempHighLimit) {
                            isWithinLimits = false;
                        }
                    }

                    // Set line color based on whether the point is within limits
                    if (isWithinLimits) {
                        contentStream.setStrokingColor(0.0f, 0.0f, 0.0f); // Black line for within limits
                    } else {
                        contentStream.setStrokingColor(1.0f, 0.0f, 0.0f); // Red line for exceeding limits
                    }

                    // Draw the line
                    contentStream.moveTo((float) (double) lastX, (float) (double) lastY);
                    contentStream.lineTo((float) x, (float) y);
                    contentStream.stroke();
                }

                lastX = x;
                lastY = y;
                lastTemp = temp;
            }
            // Every segment is already stroked inside the loop, so this stroke has no pending path
            // to paint.
            contentStream.stroke();

            // Draw the alarm lines
            drawAlarmLine(contentStream, alarmPoints, temperatureUnit, tempMin, tempMax, x0, x1, y1, graphHeight, true, font);
        }

        // 仅当设备属性为湿度(2)或温湿度(3)时绘制湿度曲线
        if (deviceProperty == 2 || deviceProperty == 3) {
            contentStream.setLineWidth(0.5f);
            contentStream.setStrokingColor(0.0f, 0.0f, 1.0f); // 设置为蓝色

            // 获取低限（类型0）和高限（类型1）
            Double humidityLowLimit = null;
            Double humidityHighLimit = null;
            for (AlarmPointDTO alarm : alarmPoints) {
                int alarmProperty = alarm.getAlarmProperty();
                if (alarm.getAlarmStatus() == 1 && (alarmProperty == 2 || alarmProperty == 3)) {
                    double alarmValue = alarm.getAlarmThreshold().doubleValue();
                    if (alarm.getAlarmType() == 0) {
                        if (humidityLowLimit == null || alarmValue > humidityLowLimit) {
                            humidityLowLimit = alarmValue;
                        }
                    } else if (alarm.getAlarmType() == 1) {
                        if (humidityHighLimit == null || alarmValue < humidityHighLimit) {
                            humidityHighLimit = alarmValue;
                        }
                    }
                }
            }

            // 绘制湿度曲线
            Double lastX = null, lastY = null;
            Float lastHumidity = null;
            for (int i = 0; i < pointCount; i++) {
                BigDecimal humidVal = dataPoints.get(i).getHumidity();
                if (humidVal == null || isSpecialValue(humidVal)) {
                    continue;
                }
                float humidity = humidVal.floatValue();
                double x = x0 + (double) i / (pointCount - 1) * graphWidth;
                // Humidity ignores humMin/humMax and always maps 0..100 onto the plot height, e.g.
                // 50% gives 97 + 0.5 * 246 = 220; values above 100 fall outside the plot area.
                double y = y1 + ((humidity - 0.0f) / 100.0f) * graphHeight;

                if (lastX != null && lastY != null && lastHumidity != null) {
                    boolean isWithinLimits = true;

                    // 检查当前线段是否低于低限
                    if (humidityLowLimit != null) {
                        if (lastHumidity < humidityLowLimit || humidity < humidityLowLimit) {
                            isWithinLimits = false;
                        }
                    }

                    // 检查当前线段是否超过高限
                    if (humidityHighLimit != null) {
                        if (lastHumidity > humidityHighLimit || humidity > humidityHighLimit) {
                            isWithinLimits = false;
                        }
                    }

                    // 根据是否在限值范围内设置颜色
                    if (isWithinLimits) {
                        contentStream.setStrokingColor(0.0f, 0.635f, 0.91f); // 亮蓝色
                    } else {
                        contentStream.setStrokingColor(0.0f, 0.0f, 1.0f); // 深蓝色
                    }

                    contentStream.moveTo((float) (double) lastX, (float) (double) lastY);
                    contentStream.lineTo((float) x, (float) y);
                    contentStream.stroke();
                }

                lastX = x;
                lastY = y;
                lastHumidity = humidity;
            }
            contentStream.stroke();

            // 绘制湿度报警线
            drawAlarmLine(contentStream, alarmPoints, temperatureUnit, 0.0, 100.0, x0, x1, y1, graphHeight, false, font);
        }
    }
    private static void drawAlarmLine(PDPageContentStream contentStream, List<AlarmPointDTO> alarmPoints,
                                      int temperatureUnit, double yAxisMin, double yAxisMax,
                                      double x0, double x1, double y1, double graphHeight,
                                      boolean isTemperature, PDFont font) throws IOException {
        contentStream.setLineWidth(0.5f);

        // 温度报警线与湿度报警线使用不同的颜色
        for (AlarmPointDTO alarm : alarmPoints) {
            if (alarm.getAlarmStatus() == 1 && // 只处理启用的报警点
                    alarm.getAlarmProperty() == (isTemperature ? 1 : 2)) { // 1为温度，2为湿度

                BigDecimal threshold = alarm.getAlarmThreshold();
                if (threshold != null) {
                    double alarmValue = threshold.doubleValue();
                    double y;

                    if (isTemperature) {
                        // 温度y坐标计算
                        y = y1 + ((alarmValue - yAxisMin) / (yAxisMax - yAxisMin)) * graphHeight;
                        // 温度报警线用红色虚线
                        contentStream.setStrokingColor(1.0f, 0.0f, 0.0f);
                    } else {
                        // 湿度y坐标计算（固定0-100范围）
                        y = y1 + ((alarmValue - 0.0) / 100.0) * graphHeight;
                        // 湿度报警线用蓝色虚线
                        contentStream.setStrokingColor(0.0f, 0.0f, 1.0f);
                    }

                    // 设置虚线样式
                    contentStream.setLineDashPattern(new float[]{2, 2}, 0);
                    contentStream.moveTo((float) x0, (float) y);
                    contentStream.lineTo((float) x1, (float) y);
                    contentStream.stroke();

                    // 添加报警值标签
                    float labelX = (float) x1 + 5f;
                    contentStream.beginText();
                    contentStream.setFont(font, 6);
                    // The label sits 5 points right of the plot edge at the same y as its line, so
                    // it shares the line's vertical position even outside the plot.
                    contentStream.newLineAtOffset(labelX, (float) y);

                    String unit;
                    if (isTemperature) {
                        // Temperature unit 1 means Fahrenheit; any other value is labelled
                        // Celsius.
                        unit = temperatureUnit == 1 ? "°F" : "°C";
                    } else {
                        unit = "%";
                    }

                    contentStream.showText(String.format("%.1f %s", alarmValue, unit));
                    contentStream.endText();
                }
            }
        }

        // 恢复实线样式
        contentStream.setLineDashPattern(new float[]{}, 0);
    }

    public void addMarkedDataToPDF(PDPageContentStream stream, List<DataPointDTO> dataPoints, PDFont largeFont, String timeZone) throws IOException {
        // 首先进行数据标记
        DataInfoUtils.markDataPoints(dataPoints, ConfigContext.getMarkList());

        // 获取带有标记的数据并限制为9条(3列 x 3行)
        List<DataPointDTO> markedData = dataPoints.stream()
                .filter(DataPointDTO::isMark)
                .limit(9)  // 限制为9条
                .collect(Collectors.toList());

        if (markedData.isEmpty()) {
            return; // 如果没有标记数据，直接返回
        }

        // 列位置
        float margin = 11f;      // 边距
        float leftMargin = 49f;
        float col1X = leftMargin;
        float col2X = col1X + 168f;
        float col3X = col2X + 168f;
        float startY = 646f;
        float lineHeight = 11f;

        // 计算每列最大显示条数
        int maxItemsPerColumn = 3;

        // 绘制标记数据，根据序号分配到不同列
        for (int i = 0; i < markedData.size(); i++) {
            DataPointDTO point = markedData.get(i);
            int markNum = i + 1; // 序号从1开始

            // 按给定时区转换时间
            LocalDateTime localDateTime = DataInfoUtils.convertToDisplayTime(point.getDataTime(), timeZone);
            String formattedTime = localDateTime.format(DateTimeFormatter.ofPattern("dd/MM/yy HH:mm:ss"));

            // 格式化显示内容
            String markText = String.format("%d: %s %.1f°C %.1f%%",
                    markNum,
                    formattedTime,
                    point.getTemperature(),
                    point.getHumidity());

            // 根据标记编号分配到不同列
            float currentX;
            float currentY;

            // Indices 0-2 go in column 1, 3-5 in column 2, 6-8 in column 3, each column starting
            // at y = 646 and stepping down 11 points; e.g. index 4 lands at x = 217, y = 635.
            if (i < maxItemsPerColumn) {
                // 第一列
                currentX = col1X;
                currentY = startY - (i * lineHeight);
            } else if (i < maxItemsPerColumn * 2) {
                // 第二列
                currentX = col2X;
                currentY = startY - ((i - maxItemsPerColumn) * lineHeight);
            } else {
                // 第三列
                currentX = col3X;
                currentY = startY - ((i - maxItemsPerColumn * 2) * lineHeight);
            }

            stream.beginText();
            stream.setFont(largeFont, 8);
            stream.newLineAtOffset(currentX, currentY);
            stream.showText(markText);
            stream.endText();
        }
    }

    /**
     * 显示报警阈值
     *
     * @param contentStream 内容流
     * @param alarmPoints   报警点列表
     * @param label         报警标签
     * @param temperatureUnit 温度单位
     * @throws IOException 写入PDF时可能发生的IO异常
     */
    private void showAlarmThreshold(PDPageContentStream contentStream, List<AlarmPointDTO> alarmPoints, String label, int temperatureUnit) throws IOException {
        Optional<AlarmPointDTO> alarmPoint = alarmPoints.stream()
                .filter(alarm -> label.equals(alarm.getAlarmLabel()))
                .findFirst();

        if (alarmPoint.isPresent()) {
            AlarmPointDTO alarm = alarmPoint.get();
            // alarm_property 为 2 时附加温度单位，否则附加 %
            String threshold = null;
            // Property 2 gets the temperature unit and everything else gets %, the reverse of the
            // 1 = temperature, 2 = humidity meaning used in the drawing code.
            if (alarm.getAlarmProperty() == 2) {
                // Here only unit 0 is Celsius; the graph labels treat only 1 as Fahrenheit, so
                // other unit values print differently in the two places.
                String unit = temperatureUnit == 0 ? "°C" : "°F";
                threshold = alarm.getAlarmThreshold() + " " + unit;
            } else {
                threshold = alarm.getAlarmThreshold() + " " + "%";
            }
            if (threshold != null) {
                // showText needs an open text block, so the caller must call beginText and
                // position the cursor first; nothing is written when no alarm has the label.
                contentStream.showText(threshold);
            }
        }
    }

    /**
     * 显示报警延时
     *
     * @param contentStream 内容流
     * @param alarmPoints   报警点列表
     * @param label         报警标签
     * @throws IOException 写入PDF时可能发生的IO异常
     */
    private void showAlarmDelay(PDPageContentStream contentStream, List<AlarmPointDTO> alarmPoints, String label) throws IOException {
        Optional<AlarmPointDTO> alarmPoint = alarmPoints.stream()
                .filter(alarm -> label.equals(alarm.getAlarmLabel()))
                .findFirst();

        if (alarmPoint.isPresent()) {
            AlarmPointDTO alarm = alarmPoint.get();
            String delay = null;
            delay = alarm.getAlarmDelay() + " " + "min";

            if (delay != null) {
                contentStream.showText(delay);
            }
        }
    }

    /**
     * 显示报警类型
     *
     * @param contentStream 内容流
     * @param alarmPoints   报警点列表
     * @param rb            国际化资源包
     * @param label         报警标签
     * @throws IOException 写入PDF时可能发生的IO异常
     */
    private void showAlarmType(PDPageContentStream contentStream, List<AlarmPointDTO> alarmPoints, ResourceBundle rb, String label) throws IOException {
        Optional<AlarmPointDTO> alarmPoint = alarmPoints.stream()
                .filter(alarm -> label.equals(alarm.getAlarmLabel()))
                .findFirst();

        if (alarmPoint.isPresent()) {
            AlarmPointDTO alarm = alarmPoint.get();
            String delay = null;
            if (alarm.getAlarmWay() == 1) {
                delay = rb.getString("pdf.single");
            } else {
                delay = rb.getString("pdf.cumulative");
            }

            if (delay != null) {
                contentStream.showText(delay);
            }
        }
    }

    // 计算超出报警的时间
    private String calculateLimit(int samplingRate, int outputStatus, List<LimitPointDTO> limitPoints, List<DataPointDTO> dataPoints, List<AlarmPointDTO> alarmPoints, String label) {
        // 1. Filter limitPoints to only include points with the specific label
        List<LimitPointDTO> specificPoints = limitPoints.stream()
                .filter(limitPoint -> {
                    String alarmLabel = limitPoint.getAlarmLabel();
                    return alarmLabel != null && alarmLabel.equals(label);
                })
                .collect(Collectors.toList());

        if (specificPoints.isEmpty()) {
            return " ";
        }

        List<DataPointDTO> processedData = dataPoints;
        boolean triggered = false;

        // Throws if dataPoints is empty; only the first sample decides whether the recording began
        // already in alarm.
        DataPointDTO firstDataPoint = processedData.get(0);

        // 过滤出有阈值并且 alarm_status = 1 的 AlarmPointDTO
        List<AlarmPointDTO> relevantAlarms = alarmPoints.stream()
                .filter(alarm -> alarm.getAlarmThreshold() != null && alarm.getAlarmStatus() != null && alarm.getAlarmStatus() == 1)
                .collect(Collectors.toList());
        // 遍历过滤后的 alarmPoints 进行比较
        for (AlarmPointDTO alarm : relevantAlarms) {
            double alarmThreshold = alarm.getAlarmThreshold().doubleValue(); // 获取报警阈值

            // 处理温度报警（alarm_property = 1）
            if (alarm.getAlarmProperty() == 1) {
                double firstEntityTemperature = firstDataPoint.getTemperature() != null ? firstDataPoint.getTemperature().doubleValue() : Double.NaN;

                // A null reading becomes NaN, and every comparison with NaN is false, so a missing
                // first value never triggers.
                if (alarm.getAlarmType() == 0 && firstEntityTemperature < alarmThreshold) { // 下限报警
                    triggered = true;
                    break;
                } else if (alarm.getAlarmType() == 1 && firstEntityTemperature > alarmThreshold) { // 上限报警
                    triggered = true;
                    break;
                }
            }
            // 处理湿度报警（alarm_property = 2）
            else if (alarm.getAlarmProperty() == 2) {
                double firstEntityHumidity = firstDataPoint.getHumidity() != null ? firstDataPoint.getHumidity().doubleValue() : Double.NaN;

                if (alarm.getAlarmType() == 0 && firstEntityHumidity < alarmThreshold) { // 下限报警
                    triggered = true;
                    break;
                } else if (alarm.getAlarmType() == 1 && firstEntityHumidity > alarmThreshold) { // 上限报警
                    triggered = true;
                    break;
                }
            }

            // 如果报警条件满足
            if (triggered) {
                break;
            }
        }
        // 3. Calculate the period based on the number of data points
        int pointCount = specificPoints.size();
        int totalSeconds = 0;

        if (outputStatus == 1 || outputStatus == 2) {
            // Calculate total seconds
            if (triggered) {
                // When the first sample is already in alarm, one limit point is subtracted.
                // Example: 10 limit points at 60 s with triggered gives 540 s, printed
                // 00D00H09M00S.
                totalSeconds = (pointCount - 1) * samplingRate;
            } else {
                totalSeconds = pointCount * samplingRate;
            }
            // Calculate days, hours, minutes, and seconds from total seconds
            int days = totalSeconds / (24 * 3600);
            int hours = (totalSeconds % (24 * 3600)) / 3600;
            int minutes = (totalSeconds % 3600) / 60;
            int seconds = totalSeconds % 60;

            // Format the result to "00D00H00M00S"
            return String.format("%02dD%02dH%02dM%02dS", days, hours, minutes, seconds);
        } else {
            // Calculate total minutes
            if (triggered) {
                totalSeconds = (pointCount - 1) * samplingRate;
            } else {
                totalSeconds = pointCount * samplingRate;
            }

            // Calculate days, hours and minutes from total minutes
            int days = totalSeconds / (24 * 60);
            int hours = (totalSeconds % (24 * 60)) / 60;
            int minutes = totalSeconds % 60;

            // Format the result to "00D00H00M"
            return String.format("%02dD%02dH%02dM", days, hours, minutes);
        }
    }

    private String calculateNonExceedingTime(int samplingRate, int outputStatus,
                                             List<LimitPointDTO> limitPoints, int dataize,List<DataPointDTO> dataPoints, List<AlarmPointDTO> alarmPoints) {
        // 默认返回值
        String defaultTime = "00D00H00M";

        // With zero or one sample there is no recorded span, so all zeros are returned, with the
        // seconds field only when outputStatus is not 0.
        if (dataize <= 1 || dataPoints == null || dataPoints.isEmpty()) {
            return defaultTime + (outputStatus == 0 ? "" : "00S");
        }

        List<DataPointDTO> processedData = dataPoints;
        boolean triggered = false;

        DataPointDTO dataPoint = processedData.get(0);

        // 过滤出有阈值并且 alarm_status = 1 的 AlarmPointDTO
        List<AlarmPointDTO> relevantAlarms = alarmPoints.stream()
                .filter(alarm -> alarm.getAlarmThreshold() != null && alarm.getAlarmStatus() != null && alarm.getAlarmStatus() == 1)
                .collect(Collectors.toList());
        // 遍历过滤后的 alarmPoints 进行比较
        for (AlarmPointDTO alarm : relevantAlarms) {
            double alarmThreshold = alarm.getAlarmThreshold().doubleValue(); // 获取报警阈值

            // 处理温度报警（alarm_property = 1）
            if (alarm.getAlarmProperty() == 1) {
                double firstEntityTemperature = dataPoint.getTemperature() != null ? dataPoint.getTemperature().doubleValue() : Double.NaN;

                if (alarm.getAlarmType() == 0 && firstEntityTemperature < alarmThreshold) { // 下限报警
                    triggered = true;
                    break;
                } else if (alarm.getAlarmType() == 1 && firstEntityTemperature > alarmThreshold) { // 上限报警
                    triggered = true;
                    break;
                }
            }
            // 处理湿度报警（alarm_property = 2）
            else if (alarm.getAlarmProperty() == 2) {
                double firstEntityHumidity = dataPoint.getHumidity() != null ? dataPoint.getHumidity().doubleValue() : Double.NaN;

                if (alarm.getAlarmType() == 0 && firstEntityHumidity < alarmThreshold) { // 下限报警
                    triggered = true;
                    break;
                } else if (alarm.getAlarmType() == 1 && firstEntityHumidity > alarmThreshold) { // 上限报警
                    triggered = true;
                    break;
                }
            }

            // 如果报警条件满足
            if (triggered) {
                break;
            }
        }

        // The recorded span counts intervals between samples. Example: 11 samples at 60 gives 600,
        // and 4 limit points not triggered gives 240, leaving 360.
        int recordPeriod = (dataize - 1) * samplingRate;
        // All limit points count here regardless of their alarm label, unlike calculateLimit,
        // which keeps only those matching one label.
        int limitPeriod = limitPoints.size();
        if (triggered) {
            if (limitPeriod > 0) {
                limitPeriod -= 1; // 减去 1（即报警触发点）
            }

            limitPeriod *= samplingRate;
        } else {
            limitPeriod *= samplingRate;
        }
        int notTime = recordPeriod - limitPeriod;
        // 结果为负时置为0
        if (notTime < 0) {
            // Clamped so a limit count larger than the recorded span prints zeros instead of
            // negative fields.
            notTime = 0;
        }
        // 根据outputStatus的值计算具体时间
        if (outputStatus != 0) {
            int days = notTime / (24 * 3600);
            int hours = (notTime % (24 * 3600)) / 3600;
            int minutes = (notTime % 3600) / 60;
            int seconds = notTime % 60;
            return String.format("%02dD%02dH%02dM%02dS", days, hours, minutes, seconds);
        } else {
            int days = notTime / (24 * 60);
            int hours = (notTime % (24 * 60)) / 60;
            int minutes = notTime % 60;

            return String.format("%02dD%02dH%02dM", days, hours, minutes);
        }
    }
}
