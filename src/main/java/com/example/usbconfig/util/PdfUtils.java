package com.example.usbconfig.util;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.LimitPointDTO;
import com.example.usbconfig.enums.PressureUnit;
import com.example.usbconfig.enums.ProtocolType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

/**
 * PDF文档处理工具类
 **/
public class PdfUtils {


  /**
   * Tolerance for matching sentinel readings. A value within 0.1 of a listed code counts as that
   * code, so 2222.25 is a pause but 2222.35 is not, because its distance is 0.15.
   */
  private static final double EPSILON = 0.1;

  /**
   * @param value
   * @param property
   * @param alarmPointDTOS
   * @return 数值是否触发了该属性下任一已启用的告警
   */
  public static boolean checkAlarm(BigDecimal value, int property, List<AlarmPointDTO> alarmPointDTOS) {
    // A null or empty alarm list returns false before value is read, so a null value is harmless
    // in that case.
    if (alarmPointDTOS == null || alarmPointDTOS.isEmpty()) {
      return false;
    }
    // Returns on the first enabled alarm of the requested property that fires, so the order of the
    // alarms does not change the result; any single match is enough.
    for (AlarmPointDTO alarmPointDTO : alarmPointDTOS) {
      // Check if alarm status is enabled and alarm property matches
      if (alarmPointDTO.getAlarmStatus() == 1 && alarmPointDTO.getAlarmProperty() == property) {
        // Alarms with no threshold are skipped instead of being compared, so they can never fire.
        BigDecimal alarmValue = alarmPointDTO.getAlarmThreshold();
        if (alarmValue == null) {
          continue;
        }
        //alarm type 1 大于上限报警  0 小于下限报警
        if (alarmPointDTO.getAlarmType() == 1 && value.compareTo(alarmValue) > 0) {
          // The upper-limit test is strict: with a threshold of 8.0, a value of 8.0 does not fire
          // and 8.1 does.
          return true;
        }
        // The lower-limit test is strict as well. Alarm types other than 0 and 1 fall through both
        // tests and never fire.
        if (alarmPointDTO.getAlarmType() == 0 && value.compareTo(alarmValue) < 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * 格式化日期
   *
   * @param date       日期
   * @param dateFormat 日期格式 0:MM/dd/yyyy MM 表示月份，dd 表示日期，yyyy 表示年份
   *                   1:dd/MM/yyyy dd 表示日期，MM 表示月份，yyyy 表示年份
   *                   default:yyyy/MM/dd yyyy 表示年份，MM 表示月份，dd 表示日期
   * @return 格式化后的日期字符串
   */
  public static String formatDate(LocalDate date, int dateFormat) {
    // Builds a new formatter on each call. Any code other than 0 or 1 falls to the year-first
    // pattern, so an unknown setting still produces a readable date.
    return switch (dateFormat) {
      case 0 -> date.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
      case 1 -> date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
      default -> date.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
    };
  }

  /**
   * 判断数值是否为特殊值
   *
   * @param value 数值
   * @return 如果是特殊值返回true，否则返回false
   */
  private static boolean isSpecialValue(BigDecimal value) {
    // Null counts as special so that the stream filters elsewhere in this class drop null readings
    // before they call doubleValue on them; without this, those pipelines would throw on a missing
    // reading.
    if (value == null) {
      return true;
    }
    // The comparison is by distance on the double value rather than by BigDecimal equality, so
    // 2222.20 and 2222.2 both match even though their scales differ.
    double val = value.doubleValue();
    // 2222.2、4031.96、4031.9 表示暂停；1111.1、2031.9、2031.96 表示错误
    return Math.abs(val - 2222.2) < EPSILON
        || Math.abs(val - 4031.96) < EPSILON
        || Math.abs(val - 4031.9) < EPSILON
        || Math.abs(val - 1111.1) < EPSILON
        || Math.abs(val - 2031.9) < EPSILON
        || Math.abs(val - 2031.96) < EPSILON;
  }

  /**
   * 判断并返回特殊值的类型
   *
   * @param value 数值
   * @return 如果是特殊值返回"PAUSE"或"ERROR"，否则返回null
   */
  public static String getSpecialValueType(BigDecimal value) {
    // Unlike isSpecialValue, null gives null here: a missing reading is filtered out as special
    // but has no pause or error type.
    if (value == null) {
      return null;
    }
    double val = value.doubleValue();
    // The six codes are the same set isSpecialValue checks, split into three pause codes and three
    // error codes. The two groups are more than 800 apart, so no value can match both; testing
    // pause first is never a tie-break.
    if (Math.abs(val - 2222.2) < EPSILON || Math.abs(val - 4031.96) < EPSILON || Math.abs(val - 4031.9) < EPSILON) {
      return "PAUSE";
    } else if (Math.abs(val - 1111.1) < EPSILON || Math.abs(val - 2031.9) < EPSILON || Math.abs(val - 2031.96) < EPSILON) {
      return "ERROR";
    }
    return null;
  }

  /**
   * 绘制水平线
   *
   * @param contentStream PDF内容流对象
   * @param startX        起始X坐标
   * @param endX          结束X坐标
   * @param y             Y坐标
   * @throws IOException 如果绘制过程中发生错误
   */
  public static void drawHorizontalLine(PDPageContentStream contentStream, float startX, float endX, float y) throws IOException {
    // Strokes at once with whatever colour, width and dash pattern the stream currently holds;
    // drawTable calls this while a dash pattern is active, so those lines come out dashed.
    contentStream.moveTo(startX, y);
    contentStream.lineTo(endX, y);
    contentStream.stroke();
  }

  /**
   * 绘制垂直线
   *
   * @param contentStream PDF内容流对象
   * @param x             X坐标
   * @param startY        起始Y坐标
   * @param endY          结束Y坐标
   * @throws IOException 如果绘制过程中发生错误
   */
  public static void drawVerticalLine(PDPageContentStream contentStream, float x, float startY, float endY) throws IOException {
    // Same as drawHorizontalLine but along a fixed x; the path is stroked immediately, so
    // consecutive calls never join into one path.
    contentStream.moveTo(x, startY);
    contentStream.lineTo(x, endY);
    contentStream.stroke();
  }

  /**
   * 获取坐标轴的最小、最大温度<br>
   * 基于数据和告警确定温度范围
   *
   * @param dataPoints 数据点列表
   * @param alarmPoints 告警点列表
   * @return 包含最小、最大温度的数组
   */
  private static double[] calculateTemperatureRange(List<DataPointDTO> dataPoints, List<AlarmPointDTO> alarmPoints) {
    // Initialize with data point values
    double minValue = dataPoints.stream()
            .filter(data -> !isSpecialValue(data.getTemperature()))
            .mapToDouble(data -> data.getTemperature().doubleValue())
            .min()
            .orElse(20.0);  // 默认使用20°C，保证有合理的温度范围
    // The minimum and maximum fall back to 20 and 30 independently, so if every reading is special
    // the range is 20 to 30. Each enabled temperature alarm (property 0) then widens the range to
    // its threshold plus or minus 5. For example, data from 2 to 8 with an alarm at 10 gives 2 to
    // 15.
    double maxValue = dataPoints.stream()
            .filter(data -> !isSpecialValue(data.getTemperature()))
            .mapToDouble(data -> data.getTemperature().doubleValue())
            .max()
            .orElse(30.0);  // 默认使用30°C，保证有合理的温度范围

    // Consider alarm threshold values
    for (AlarmPointDTO alarm : alarmPoints) {
      // Only enabled alarms on property 0 affect the temperature range; humidity and pressure
      // thresholds are left out here.
      if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) {
        double threshold = alarm.getAlarmThreshold().doubleValue();
        // Add some padding to the range
        minValue = Math.min(minValue, threshold - 5.0);
        maxValue = Math.max(maxValue, threshold + 5.0);
      }
    }

    // Returns the pair as {minimum, maximum}. The padding from the alarm loop keeps each enabled
    // threshold at least 5 units inside the range.
    return new double[]{minValue, maxValue};
  }

  /**
   * 绘制坐标轴
   *
   * @param contentStream PDF内容流对象
   * @param dataPoints    数据点列表
   * @param alarmPoints   告警点列表
   * @param deviceInfo    设备信息
   * @param protocolType  协议类型
   * @param font          字体
   * @throws IOException 如果绘制过程中发生错误
   */
  public static void drawAxes(PDPageContentStream contentStream, List<DataPointDTO> dataPoints,
                              List<AlarmPointDTO> alarmPoints, DeviceInfoDTO deviceInfo, ProtocolType protocolType,
                              org.apache.pdfbox.pdmodel.font.PDFont font) throws IOException {
    // The X-axis reads the first and last points to find the time span, so an empty list is
    // rejected up front instead of failing later in get(0).
    if (dataPoints == null || dataPoints.isEmpty()) {
      throw new IllegalArgumentException("数据列表不能为空");
    }

    // 首先，确定数据中的最小值和最大值
    double minTemp = dataPoints.stream()
            .filter(dp -> !isSpecialValue(dp.getTemperature()))
            .map(DataPointDTO::getTemperature)
            .map(BigDecimal::doubleValue)
            .min(Double::compareTo)
            .orElse(20.0);  // 默认使用20°C，保证有合理的温度范围
    // Works out the same minimum, maximum and alarm padding as drawTemperatureGraph so the labels
    // match the plotted curve. There is no widening when minimum equals maximum, so in that case
    // tempStep is 0 and all six labels show the same value.
    double maxTemp = dataPoints.stream()
            .filter(dp -> !isSpecialValue(dp.getTemperature()))
            .map(DataPointDTO::getTemperature)
            .map(BigDecimal::doubleValue)
            .max(Double::compareTo)
            .orElse(30.0);  // 默认使用30°C，保证有合理的温度范围

    // Each enabled temperature alarm pulls the label range out to its threshold plus or minus 5,
    // matching the range the curve uses.
    for (AlarmPointDTO alarm : alarmPoints) {
      if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) {
        double threshold = alarm.getAlarmThreshold().doubleValue();
        minTemp = Math.min(minTemp, threshold - 5.0);
        maxTemp = Math.max(maxTemp, threshold + 5.0);
      }
    }

    // 图表纵向范围与刻度数
    double graphTop = 97, graphBottom = 343, divisions = 5;
    // 3. Temperature Y-axis ruler
    double tempStep = (maxTemp - minTemp) / divisions;
    // With the box from 97 to 343 and 5 divisions, each step is 49.2 points. Data from 0 to 25
    // gives labels 0.0, 5.0 up to 25.0 at y 97, 146.2 up to 343. PDF y grows upward, so the lowest
    // label is the minimum.
    double yScale = (graphBottom - graphTop) / divisions;
    boolean isFahrenheit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit());

    // 温度Y轴标签
    for (int i = 0; i <= divisions; i++) {
      double temp = minTemp + i * tempStep;
      // The loop runs from 0 to divisions inclusive, giving six labels for five intervals; the
      // double counter compares against divisions directly.
      float y = (float) (graphTop + i * yScale);
      // Use US locale to ensure period separator
      String tempLabel = String.format(Locale.US, "%.1f", temp) + " " + SettingsManager.getInstance().getEffectiveTempUnit();
      contentStream.beginText();
      contentStream.setFont(font, 8);
      // Labels sit at x 25, left of the chart's x 58 edge, with the baseline 4 points below the
      // tick so the 8-point text lines up roughly with its grid line.
      contentStream.newLineAtOffset(25, y - 4);
      contentStream.showText(tempLabel);
      contentStream.endText();
    }
    // 4. 绘制第二个Y轴（湿度）根据协议类型
    if (protocolType == ProtocolType.USB_V1 || protocolType == ProtocolType.USB_V2) {
      // USB设备显示0-100%的湿度
      for (int i = 0; i <= divisions; i++) {
        // USB protocols use a fixed humidity scale, matching the 0 to 100 range
        // drawTemperatureGraph uses for the humidity curve, at x 550 right of the chart.
        float y = (float) (graphTop + i * yScale);
        // Steps of 20 percent, so i of 3 labels 60%.
        double humidityValue = i * 100.0 / divisions;
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(550, y - 4);
        // The format has no decimals and a literal percent sign, so output reads like "60%".
        contentStream.showText(String.format("%.0f%%", humidityValue));
        contentStream.endText();
      }
    } else if (protocolType == ProtocolType.PRE_V1) {
      // 计算最小/最大压力范围
      double minHumidity = dataPoints.stream()
              .filter(dp -> !isSpecialValue(dp.getHumidity()))
              .map(DataPointDTO::getHumidity)
              .map(BigDecimal::doubleValue)
              .min(Double::compareTo)
              .orElse(0.0);
      // For PRE_V1 the pressure readings are held in the humidity field. If no valid reading
      // exists the scale falls back to 0 to 5076, and each enabled property-1 alarm widens it to
      // its threshold plus or minus 5.
      double maxHumidity = dataPoints.stream()
              .filter(dp -> !isSpecialValue(dp.getHumidity()))
              .map(DataPointDTO::getHumidity)
              .map(BigDecimal::doubleValue)
              .max(Double::compareTo)
              .orElse(5076.0);
      for (AlarmPointDTO alarm : alarmPoints) {
        if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
          double threshold = alarm.getAlarmThreshold().doubleValue();
          minHumidity = Math.min(minHumidity, threshold - 5.0);
          maxHumidity = Math.max(maxHumidity, threshold + 5.0);
        }
      }

      // Same five-step spacing as the temperature axis. For example, 100 to 200 gives labels
      // 100.0, 120.0 up to 200.0.
      double pressureStep = (maxHumidity - minHumidity) / divisions;
      // The unit string only labels the numbers; no pressure conversion happens here. The format
      // call uses the default locale, unlike the temperature labels, which use Locale.US.
      String pressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();
      for (int i = 0; i <= divisions; i++) {
        float y = (float) (graphTop + i * yScale);
        double pressure = minHumidity + i * pressureStep;
        String pressureLabel = String.format("%.1f %s", pressure, pressureUnit);
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(550, y - 4);
        contentStream.showText(pressureLabel);
        contentStream.endText();
      }
    }

    // 5. 绘制X轴（日期，时间范围分为10段）
    String deviceTimeZone = deviceInfo.getTimeZone();
    // The time span comes from the first and last entries, so the list must be in time order for
    // the labels to run forward.
    LocalDateTime startDate = dataPoints.get(0).getDataTime();
    LocalDateTime endDate = dataPoints.get(dataPoints.size() - 1).getDataTime();
    // Divide date range into 10 interval
    long totalSeconds = Duration.between(startDate, endDate).getSeconds();
    // Integer division loses the remainder. For example, a span of 3605 seconds gives 360-second
    // steps, so the last tick is 5 seconds before the final point.
    Long intervalSeconds = totalSeconds / 10;
    // Widens a two-digit year in the shared date-only pattern to four digits, for example dd/MM/yy
    // becomes dd/MM/yyyy.
    DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern(DateFormatManager.getInstance()
            .getDateOnlyFormat().replace("yy", "yyyy"));
    // Eleven ticks (i from 0 to 10) at x 58 plus 43 times i, so from 58 to 488, with the date at y
    // 90 and the time below it at y 80.
    for (int i = 0; i <= 10; i++) {
      LocalDateTime current = startDate.plusSeconds(i * intervalSeconds);
      // Each tick is shifted into the device's time zone before formatting, so the labels show
      // device-local time rather than the stored time.
      LocalDateTime displayTime = DataInfoUtils.convertToDisplayTime(current, deviceTimeZone);
      contentStream.beginText();
      contentStream.setFont(font, 6);
      contentStream.newLineAtOffset(58 + (i * 43), 90);
      contentStream.showText(displayTime.format(FORMATTER));
      contentStream.endText();
      contentStream.beginText();
      contentStream.setFont(font, 6);
      contentStream.newLineAtOffset(58 + (i * 43), 80);
      // LocalTime.toString prints HH:mm when seconds and nanoseconds are zero and HH:mm:ss
      // otherwise, so tick times can differ in length.
      contentStream.showText(displayTime.toLocalTime().toString());
      contentStream.endText();
    }

  }


  /**
   * 绘制温度曲线
   *
   * @param contentStream PDF内容流对象
   * @param deviceInfo    设备信息
   * @param dataPoints    数据点列表
   * @param alarmPoints   告警点列表
   * @param graphType     图表类型
   * @param font          字体
   * @throws IOException 如果绘制过程中发生错误
   */
  public static void drawTemperatureGraph(PDPageContentStream contentStream, DeviceInfoDTO deviceInfo, List<DataPointDTO> dataPoints,
                                          List<AlarmPointDTO> alarmPoints, int graphType, org.apache.pdfbox.pdmodel.font.PDFont font) throws IOException {

    // 获取当前温度单位
    boolean isFahrenheit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit());
    // 基于数据点图表确定Y轴范围
    if (dataPoints.isEmpty()) {
      // An empty list is rejected. With one point no segment is drawn, because a line needs two
      // valid readings.
      throw new IllegalArgumentException("数据点列表为空，无法绘制曲线");
    }
    // 计算数据点中的温度范围
    double minTemp = dataPoints.stream()
            .filter(dp -> !isSpecialValue(dp.getTemperature()))
            .map(DataPointDTO::getTemperature)
            .map(BigDecimal::doubleValue)
            .min(Double::compareTo)
            .orElse(20.0);  // 默认使用20°C，保证有合理的温度范围
    // Same range as drawAxes, so the curve lines up with the axis labels.
    double maxTemp = dataPoints.stream()
            .filter(dp -> !isSpecialValue(dp.getTemperature()))
            .map(DataPointDTO::getTemperature)
            .map(BigDecimal::doubleValue)
            .max(Double::compareTo)
            .orElse(30.0);  // 默认使用30°C，保证有合理的温度范围
    // 考虑温度报警阈值
    for (AlarmPointDTO alarm : alarmPoints) {
      if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 0) {
        double threshold = alarm.getAlarmThreshold().doubleValue();
        minTemp = Math.min(minTemp, threshold - 5.0);
        maxTemp = Math.max(maxTemp, threshold + 5.0);
      }
    }
    // Prevent division by zero
    if (Math.abs(maxTemp - minTemp) < 0.001) {
      // When all readings are equal and no alarm widens the range, for example every reading is
      // 4.0, the range becomes -1 to 9 so the division in the Y mapping never divides by zero.
      minTemp -= 5.0;
      maxTemp += 5.0;
    }
    // 湿度范围0-100
    double minHumidity = 0;
    // Humidity uses a fixed 0 to 100 scale, so readings outside it plot outside the chart box.
    double maxHumidity = 100;
    // 采样数据点屏幕范围
    double startX = 58, endX = 518, startY = 97, endY = 343;
    // The plot area is 460 points wide and 246 points tall.
    double xCoOrdinateRangeLength = endX - startX;
    double yCoOrdinateRangeLength = endY - startY;
    int dataInfoSize = dataPoints.size();
    // 如果不是仅显示一条湿度曲线，则需要绘制温度曲线
    if (graphType == 0 || graphType == 2 || graphType == 5) { // Temperature first (only temperature or dual curve)
      // graphType 0, 2 and 5 draw temperature, 1 and 2 draw humidity, and 4 and 5 draw pressure,
      // so 2 pairs temperature with humidity and 5 pairs temperature with pressure.
      contentStream.setLineWidth(0.5f);
      // The previous point is kept across skipped readings, so a gap of special values is bridged
      // by one straight segment rather than breaking the line.
      Double previousX = null;
      Double previousY = null;
      Float previousValue = null;
      for (int i = 0; i < dataInfoSize; i++) {
        BigDecimal temperature = dataPoints.get(i).getTemperature();

        // The null test overlaps with isSpecialValue, which already treats null as special.
        if (temperature == null || isSpecialValue(temperature)) {
          continue; // Skip this point
        }
        // X comes from the list index, not the timestamp. With 11 points, index 5 lands at 58 plus
        // 230, which is 288. Y maps the value linearly: 15 within 10 to 20 gives 97 plus 123,
        // which is 220.
        float value = temperature.floatValue();
        // Use entire range for X-axis
        double currentX = startX + (i / (double) (dataInfoSize - 1)) * xCoOrdinateRangeLength;
        // Calculate Y-coordinate using temperature range
        double currentY = startY + ((value - minTemp) / (maxTemp - minTemp)) * yCoOrdinateRangeLength;
        // Only draw when current and previous values are valid
        if (previousX != null && previousY != null && previousValue != null) {
          // Default color: black
          contentStream.setStrokingColor(0f, 0f, 0f);
          // Iterate through all temperature alarm points to check if any alarm is triggered
          for (AlarmPointDTO alarm : alarmPoints) {
            // Only enabled temperature alarms can recolour a temperature segment.
            if (alarm.getAlarmStatus() != 1 || alarm.getAlarmProperty() != 0) {
              continue; // Skip if this alarm is not enabled or not temperature type
            }
            // A segment turns red when either endpoint is strictly past any enabled threshold. For
            // example, with an upper alarm at 8, a segment from 7.5 to 8.5 is red.
            double threshold = alarm.getAlarmThreshold().doubleValue();
            // Alarm type: 0 = below alarm; 1 = above alarm
            if (alarm.getAlarmType() == 0 && (previousValue < threshold || value < threshold) ||
                    alarm.getAlarmType() == 1 && (previousValue > threshold || value > threshold)) {
              // The break stops the scan once one alarm matches, since a further match would set
              // the same colour.
              contentStream.setStrokingColor(1f, 0f, 0f); // Red
              break;
            }
          }
          // Each segment is stroked on its own so that it can carry its own colour; one long path
          // would take a single colour.
          contentStream.moveTo(previousX.floatValue(), previousY.floatValue());
          contentStream.lineTo((float) currentX, (float) currentY);
          contentStream.stroke();
        }
        // Update previous point
        previousX = currentX;
        // The previous point only moves on valid readings, which is what lets the next segment
        // start from the last plotted value.
        previousY = currentY;
        previousValue = value;
      }
      // Threshold lines are drawn after the curve with the same minimum, maximum and box, so they
      // fall at the heights the curve uses. The Fahrenheit flag only picks the label suffix.
      drawAlarmLine(contentStream, alarmPoints, isFahrenheit ? 1 : 0, minTemp, maxTemp, startX, endX, startY, yCoOrdinateRangeLength, true, font, null);
    }
    // Humidity curve (if dual curve or single humidity curve)
    if (graphType == 1 || graphType == 2) { // Single humidity or dual curve
      // The humidity pass uses the same index-based X and the same gap bridging as the temperature
      // pass, with its own previous-point state.
      contentStream.setLineWidth(0.5f);
      Double previousX = null;
      Double previousY = null;
      Float previousValue = null;
      for (int i = 0; i < dataInfoSize; i++) {
        BigDecimal humidity = dataPoints.get(i).getHumidity();

        if (humidity == null || isSpecialValue(humidity)) {
          continue;
        }
        // Y maps the fixed 0 to 100 scale onto the 246-point height, so 50 percent lands at y 220.
        float value = humidity.floatValue();
        // Calculate X coordinate
        double currentX = startX + (i / (double) (dataInfoSize - 1)) * xCoOrdinateRangeLength;
        // Calculate Y-coordinate using humidity range
        double currentY = startY + ((value - minHumidity) / (maxHumidity - minHumidity)) * yCoOrdinateRangeLength;
        // Only draw when current and previous values are valid
        if (previousX != null && previousY != null && previousValue != null) {
          // Default color: light blue
          contentStream.setStrokingColor(0f, 0.635f, 0.91f);
          // Iterate through all humidity alarm points to check if any alarm is triggered
          for (AlarmPointDTO alarm : alarmPoints) {
            // Only enabled property-1 alarms recolour humidity segments.
            if (alarm.getAlarmStatus() != 1 || alarm.getAlarmProperty() != 1) {
              // Skip if this alarm is not enabled or not humidity type
              continue;
            }
            double threshold = alarm.getAlarmThreshold().doubleValue();
            // Alarm type: 0 = below alarm; 1 = above alarm
            if (alarm.getAlarmType() == 0 && (previousValue < threshold || value < threshold) ||
                    alarm.getAlarmType() == 1 && (previousValue > threshold || value > threshold)) {
              // The default segment colour is light blue and alarm segments are full blue; this
              // pass and the pressure pass share both colours.
              contentStream.setStrokingColor(0f, 0f, 1f); // Blue
              break;
            }
          }
          contentStream.moveTo(previousX.floatValue(), previousY.floatValue());
          contentStream.lineTo((float) currentX, (float) currentY);
          contentStream.stroke();
        }
        // Update previous point
        previousX = currentX;
        previousY = currentY;
        previousValue = value;
      }
      // With a null pressure unit, drawAlarmLine labels these thresholds with a percent sign.
      drawAlarmLine(contentStream, alarmPoints, isFahrenheit ? 1 : 0, minHumidity, maxHumidity, startX, endX, startY, yCoOrdinateRangeLength, false, font, null);
    }
    // Pressure reuses the humidity field but works out its own range, falling back to 0 to 100
    // when every reading is special.
    if (graphType == 4 || graphType == 5) { // Single pressure chart or dual curve chart
      // Calculate pressure range
      double minPressure = dataPoints.stream()
              .filter(dp -> !isSpecialValue(dp.getHumidity()))
              .mapToDouble(dp -> dp.getHumidity().doubleValue())
              .min()
              .orElse(0.0);
      // Each enabled property-1 alarm widens the pressure range to its threshold plus or minus 5,
      // which keeps its dashed line inside the box.
      double maxPressure = dataPoints.stream()
              .filter(dp -> !isSpecialValue(dp.getHumidity()))
              .mapToDouble(dp -> dp.getHumidity().doubleValue())
              .max()
              .orElse(100.0);
      // Consider pressure alarm threshold
      for (AlarmPointDTO alarm : alarmPoints) {
        if (alarm.getAlarmStatus() == 1 && alarm.getAlarmProperty() == 1) {
          double threshold = alarm.getAlarmThreshold().doubleValue();
          minPressure = Math.min(minPressure, threshold - 5.0);
          maxPressure = Math.max(maxPressure, threshold + 5.0);
        }
      }
      // Prevent division by zero
      if (Math.abs(maxPressure - minPressure) < 0.001) {
        // When all readings are equal the range is widened by 5 each way, as for temperature, so
        // the mapping below never divides by zero.
        minPressure -= 5.0;
        maxPressure += 5.0;
      }
      // Draw pressure curve
      contentStream.setLineWidth(0.5f);
      Double previousX = null;
      Double previousY = null;
      Float previousValue = null;

      for (int i = 0; i < dataInfoSize; i++) {
        BigDecimal pressure = dataPoints.get(i).getHumidity();

        if (pressure == null || isSpecialValue(pressure)) {
          continue;
        }
        // X and Y follow the same mapping as the other curves, with the pressure range as the
        // vertical scale.
        float value = pressure.floatValue();
        double currentX = startX + (i / (double) (dataInfoSize - 1)) * xCoOrdinateRangeLength;
        double currentY = startY + ((value - minPressure) / (maxPressure - minPressure)) * yCoOrdinateRangeLength;

        if (previousX != null && previousY != null && previousValue != null) {
          contentStream.setStrokingColor(0f, 0.635f, 0.91f);
          for (AlarmPointDTO alarm : alarmPoints) {
            if (alarm.getAlarmStatus() != 1 || alarm.getAlarmProperty() != 1) {
              continue;
            }
            double threshold = alarm.getAlarmThreshold().doubleValue();
            // Same rule as the temperature pass: the segment is flagged when either endpoint is
            // strictly beyond an enabled threshold on the side set by the alarm type.
            boolean alarmTriggered = (alarm.getAlarmType() == 0 &&
                    (previousValue < threshold || value < threshold)) ||
                    (alarm.getAlarmType() == 1 &&
                            (previousValue > threshold || value > threshold));
            if (alarmTriggered) {
              contentStream.setStrokingColor(0f, 0f, 1f);
              break;
            }
          }
          contentStream.moveTo(previousX.floatValue(), previousY.floatValue());
          contentStream.lineTo((float) currentX, (float) currentY);
          contentStream.stroke();
        }
        previousX = currentX;
        previousY = currentY;
        previousValue = value;
      }
      // Passing the effective pressure unit makes drawAlarmLine label thresholds with it instead
      // of a percent sign.
      drawAlarmLine(contentStream, alarmPoints, isFahrenheit ? 1 : 0, minPressure, maxPressure,
              startX, endX, startY, yCoOrdinateRangeLength, false, font,
              SettingsManager.getInstance().getEffectivePressureUnit());
    }
  }

  /**
   * Draws a dashed line for each enabled alarm of the chosen property, at the height the matching
   * curve uses, with a 6-point value label at x endX plus 5. For example, a threshold of 8 within
   * -1 to 9 lands at 97 plus 0.9 times 246, which is 318.4. The dash pattern is cleared after the
   * loop, but the last stroke colour stays set.
   */
  private static void drawAlarmLine(PDPageContentStream contentStream, List<AlarmPointDTO> alarmPoints,
                                    int isFahrenheit,
                                    double min, double max, double startX, double endX, double startY, double yLength,
                                    boolean isTemperature, org.apache.pdfbox.pdmodel.font.PDFont font, String PressureUnit) throws IOException {
    // Set thinner line width for alarm threshold lines
    contentStream.setLineWidth(0.5f);
    // Draw alarm threshold lines
    for (AlarmPointDTO alarm : alarmPoints) {
      // isTemperature picks property 0; otherwise property 1, which covers both humidity and
      // pressure.
      if (alarm.getAlarmStatus() != 1 || alarm.getAlarmProperty() != (isTemperature ? 0 : 1)) {
        continue;
      }
      // For temperature and pressure the caller's range already includes each threshold plus or
      // minus 5, so the line lands inside the box; on the fixed humidity scale a threshold outside
      // 0 to 100 falls outside it.
      double thresholdValue = alarm.getAlarmThreshold().doubleValue();
      // Calculate Y coordinate for threshold
      double thresholdY = startY + ((thresholdValue - min) / (max - min)) * yLength;
      // Set line color (red for temperature, blue for humidity)
      if (isTemperature) {
        contentStream.setStrokingColor(1f, 0f, 0f); // Red
      } else {
        contentStream.setStrokingColor(0f, 0f, 1f); // Blue
      }
      // Draw dashed line
      contentStream.setLineDashPattern(new float[]{2, 2}, 0);
      contentStream.moveTo((float) startX, (float) thresholdY);
      contentStream.lineTo((float) endX, (float) thresholdY);
      contentStream.stroke();
      // Show threshold value, text should be inside contentStream between beginText() and endText()
      // Place text just to the right of the chart
      float textX = (float) endX + 5;
      contentStream.beginText();
      contentStream.setFont(font, 6);
      contentStream.newLineAtOffset(textX, (float) thresholdY);

      // The temperature suffix comes from the Fahrenheit flag; otherwise the passed pressure unit
      // is used, or a percent sign when it is null.
      String unit = isTemperature ?
              (isFahrenheit == 1 ? "°F" : "°C") : (PressureUnit != null ? PressureUnit : "%");
      // Locale.US keeps a period as the decimal separator whatever the system locale.
      String thresholdText = String.format(Locale.US, "%.1f %s", thresholdValue, unit);
      contentStream.showText(thresholdText);
      contentStream.endText();
    }
    // Reset line dash pattern
    contentStream.setLineDashPattern(new float[]{}, 0);
  }

  /**
   * 从数据列表中添加标记数据到PDF
   *
   * @param contentStream PDF内容流对象
   * @param deviceInfo    设备信息，包含设备属性和温度单位设置
   * @param dataPoints    数据点列表，包含温度、湿度和时间信息
   * @param font          字体
   * @param marks         标记点下标（实时页取当前设备，历史页取记录自身）
   * @param protocolType  数据所属协议
   * @throws IOException 如果PDF操作过程中发生错误
   */
  public static void addMarkedDataToPDF(PDPageContentStream contentStream,
                                        DeviceInfoDTO deviceInfo,
                                        List<DataPointDTO> dataPoints,
                                        org.apache.pdfbox.pdmodel.font.PDFont font,
                                        List<Integer> marks, ProtocolType protocolType) throws IOException {
    // Mark data points
    DataInfoUtils.markDataPoints(dataPoints, marks);

    // Filter marked points, limited to max 9
    List<DataPointDTO> markedPoints = dataPoints.stream()
            .filter(DataPointDTO::isMark)
            .limit(9)
            .collect(Collectors.toList());
    // If no marked data points found, return
    if (markedPoints.isEmpty()) {
      // Relies on DataInfoUtils.markDataPoints having set the mark on the points; only the first
      // nine marked points in list order are printed, and nothing is drawn when none is marked.
      return;
    }
    int deviceProperty = deviceInfo.getDeviceProperty();
    // Unit code 1 means Fahrenheit, taken from the software setting rather than the device.
    int temperatureUnit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit()) ? 1 : 0;
    // Starting position for text
    float lineHeight = 11;
    // Lines start at y 646 and each further line sits 11 points lower.
    float currentY = 646f;
    // The three x positions make up a three-column grid that holds at most nine entries.
    float[] xPositions = {49, 217, 385}; // X pos for 3 column data
    // Date time format
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yy HH:mm:ss");

    // Process each marked point and write to PDF
    for (int i = 0; i < markedPoints.size(); i++) {
      // The printed index starts at 1, so the first marked point shows as "1:".
      String lineText = formatMarkedDataLine(i + 1, markedPoints.get(i), protocolType, deviceProperty, temperatureUnit, formatter);
      // Calculate position in a grid-like layout
      int row = i / 3;  // selects the X column
      // i / 3 picks the x column and i % 3 picks the line within it. For example, i of 4 gives
      // column x 217 and y 646 minus 11, which is 635.
      int col = i % 3;   // line within the column
      float xPos = xPositions[row];  // X position of the column
      float yPos = currentY - (col * lineHeight);  // Y position
      // Write the line to the PDF
      contentStream.beginText();
      contentStream.setFont(font, 8);
      contentStream.newLineAtOffset(xPos, yPos);
      contentStream.showText(lineText);
      contentStream.endText();
    }
  }

  /**
   * 格式化标记数据行
   *
   * @param index        数据点索引
   * @param dataPoint    数据点
   * @param protocolType 协议类型
   * @param deviceProperty 设备属性
   * @param temperatureUnit 温度单位
   * @param formatter    日期格式化器
   * @return 格式化后的数据行
   */
  private static String formatMarkedDataLine(int index,
                                             DataPointDTO dataPoint,
                                             ProtocolType protocolType,
                                             int deviceProperty,
                                             int temperatureUnit,
                                             DateTimeFormatter formatter) {
    // Both temperature and humidity are read before the protocol branch, so every marked point
    // needs both values, even when only one is printed.
    String dateString = dataPoint.getDataTime().format(formatter);
    String unit = temperatureUnit == 0 ? "°C" : "°F";
    double temp = dataPoint.getTemperature().doubleValue();

    // Convert temperature if needed
    if (temperatureUnit == 1) { // °F
      // Stored temperatures are treated as Celsius and converted to Fahrenheit only when the
      // setting asks for it.
      temp = DataInfoUtils.celsiusToFahrenheit(dataPoint.getTemperature()).doubleValue();
    }

    double humidity = dataPoint.getHumidity().doubleValue();
    switch (protocolType) {
      // USB_V1 and PRE_V1 share device-property codes: 0 prints temperature, 1 humidity, 2 both,
      // and any other code prints both. The humidity value is printed with a percent sign for both
      // protocols.
      case USB_V1, PRE_V1 -> {
        return switch (deviceProperty) {
          // For example, index 3 with a temperature of 4.56 prints "3:", the date, then "4.6°C".
          case 0 -> String.format("%d: %s %.1f%s", index, dateString, temp, unit);
          case 1 -> String.format("%d: %s %.1f%%", index, dateString, humidity);
          case 2 -> String.format("%d: %s %.1f%s %.1f%%", index, dateString, temp, unit, humidity);
          default -> String.format("%d: %s %.1f%s %.1f%%", index, dateString, temp, unit, humidity);
        };
      }
      // USB_V2 numbers its properties from 1: 1 prints temperature, 2 humidity and 3 both, and any
      // other code prints both.
      case USB_V2 -> {
        return switch (deviceProperty) {
          case 1 -> String.format("%d: %s %.1f%s", index, dateString, temp, unit);
          case 2 -> String.format("%d: %s %.1f%%", index, dateString, humidity);
          case 3 -> String.format("%d: %s %.1f%s %.1f%%", index, dateString, temp, unit, humidity);
          default -> String.format("%d: %s %.1f%s %.1f%%", index, dateString, temp, unit, humidity);
        };
      }
    }
    // Thrown when protocolType matches none of the three cases above.
    throw new IncompatibleClassChangeError();
  }

  /**
   * 显示告警阈值
   * 温度按软件温度单位显示，压力按软件压力单位换算显示，湿度直接显示百分比
   *
   * @param contentStream     PDF 内容流对象
   * @param alarmPointDTOS 告警点列表
   * @param alarmLabel    告警标签
   * @param isFahrenheit  是否为华氏温度
   * @param pressureUnit  压力单位代码，小于0表示非压力
   * @throws IOException 如果写入 PDF 时发生错误
   */
  public static void showAlarmThreshold(PDPageContentStream contentStream, List<AlarmPointDTO> alarmPointDTOS,
                                        String alarmLabel, int isFahrenheit, int pressureUnit) throws IOException {

    // Find matching alarm point based on alarm label
    var alarm = alarmPointDTOS.stream()
            .filter(a -> alarmLabel.equals(a.getAlarmLabel()))
            .findFirst();

    // Nothing is written when no alarm carries the label; otherwise the first match is used.
    if (alarm.isEmpty()) {
      return;
    }

    AlarmPointDTO foundAlarm = alarm.get();
    int property = foundAlarm.getAlarmProperty();
    // A non-negative pressure code marks the alarm as pressure; a negative one sends property-1
    // alarms down the humidity path.
    boolean isPressure = pressureUnit >= 0;
    String alarmText = null;

    // Handle temperature display based on the selected unit
    if (property == 0) {
      // Convert the alarm threshold to the selected temperature unit for display
      int sourceUnit = ConfigContext.getDeviceInfoDTO() != null
              ? ConfigContext.getDeviceInfoDTO().getTemperatureUnit()
              : 0; // Default to Celsius if no device info

      // The threshold is converted from the device's temperature unit (Celsius when no device info
      // is set) to the software unit. The suffix comes from the isFahrenheit argument, so it must
      // match that same setting.
      double convertedValue = DataInfoUtils.convertTemperatureValueToSoftwareUnit(
              foundAlarm.getAlarmThreshold().doubleValue(),
              sourceUnit,  // Source unit (from device settings)
              SettingsManager.getInstance().getEffectiveTempUnit()  // Use software's effective temperature unit
      );
      String temperatureUnit = isFahrenheit == 0 ? "°C" : "°F";
      // Locale.US with one decimal, so a converted 46.4 prints as "46.4" followed by the unit.
      alarmText = String.format(Locale.US, "%.1f", convertedValue) + " " + temperatureUnit;
    } else {
      // Pressure is converted from the unit given by the code to the software unit, or to KPA when
      // the software symbol is not a known pressure unit. Humidity is printed as the BigDecimal's
      // own text, keeping its scale, for example "65.00 %".
      if (isPressure) {
        // 优先使用软件设置的压力单位，而不是固定使用原设备单位
        String effectivePressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();
        PressureUnit sourceUnit = PressureUnit.fromCode(pressureUnit);
        PressureUnit targetUnit = PressureUnit.fromSymbol(effectivePressureUnit);
        // 如果软件设置的单位不是有效的压力单位，则退回到默认使用KPA
        if (targetUnit == null) {
          targetUnit = PressureUnit.KPA;
        }

        // 进行单位转换
        BigDecimal convertedValue = sourceUnit.convertTo(foundAlarm.getAlarmThreshold(), targetUnit);
        // HALF_UP at one decimal, so 101.25 prints as 101.3 followed by the effective unit string.
        alarmText = convertedValue.setScale(1, RoundingMode.HALF_UP) + " " + effectivePressureUnit;
      } else {
        // Humidity percentage doesn't need conversion
        alarmText = foundAlarm.getAlarmThreshold() + " %";
      }
    }

    // Writes into a text object the caller has already opened and positioned.
    contentStream.showText(alarmText);
  }

  /**
   * 显示告警延迟时间
   *
   * @param contentStream     PDF 内容流对象
   * @param alarmPointDTOS 告警点列表
   * @param alarmLabel    告警标签
   * @throws IOException 如果写入 PDF 时发生错误
   */
  public static void showAlarmDelay(PDPageContentStream contentStream, List<AlarmPointDTO> alarmPointDTOS, String alarmLabel)
          throws IOException {
    // Uses the first alarm with the label and prints its delay followed by " min"; nothing is
    // written when no alarm matches.
    var alarm = alarmPointDTOS.stream().filter(a -> alarmLabel.equals(a.getAlarmLabel())).findFirst();
    if (alarm.isPresent()) {
      AlarmPointDTO a = alarm.get();
      String text = null;
      text = a.getAlarmDelay() + " min";
      if (text != null) {
        contentStream.showText(text);
      }
    }
  }

  /**
   * 显示告警方式
   *
   * @param contentStream     PDF 内容流对象
   * @param alarmPointDTOS  告警点列表
   * @param bundle        资源绑定
   * @param alarmLabel    告警标签
   * @throws IOException 如果写入 PDF 时发生错误
   */
  public static void showAlarmType(PDPageContentStream contentStream, List<AlarmPointDTO> alarmPointDTOS, ResourceBundle bundle, String alarmLabel)
          throws IOException {
    // alarmWay 1 selects the single-alarm text; every other value selects the cumulative text.
    var alarm = alarmPointDTOS.stream().filter(a -> alarmLabel.equals(a.getAlarmLabel())).findFirst();
    if (alarm.isPresent()) {
      AlarmPointDTO a = alarm.get();
      String text = null;
      if (a.getAlarmWay() == 1) {
        text = bundle.getString("pdf.single");
      } else {
        text = bundle.getString("pdf.cumulative");
      }
      if (text != null) {
        contentStream.showText(text);
      }
    }
  }

  /**
   * 计算超过阈值的时间
   *
   * @param timeInterval   时间间隔
   * @param temperatureUnit 为1或2时时间间隔按秒计算，否则按分钟
   * @param limitPointDTOS      超限数据点
   * @param dataPointDTOS         数据点
   * @param alarmPointDTOS      告警点
   * @param alarmLabel           告警标签
   * @return 超过阈值的时间，格式为 "00D00H00M" 或 "00D00H00M00S"
   */
  public static String calculateLimit(int timeInterval,
                                      int temperatureUnit,
                                      List<LimitPointDTO> limitPointDTOS,
                                      List<DataPointDTO> dataPointDTOS,
                                      List<AlarmPointDTO> alarmPointDTOS,
                                      String alarmLabel) {
    // 过滤出所有告警相关日志
    List<LimitPointDTO> matching = limitPointDTOS.stream()
            .filter(p -> {
              // Records without a label are excluded instead of compared, so a null label never
              // throws here.
              String lbl = p.getAlarmLabel();
              return lbl != null && lbl.equals(alarmLabel);
            })
            .toList();

    if (matching.isEmpty()) {
      // A single space is returned instead of an empty string when no records match the label.
      return " ";
    }
    // 获取第一条数据点，判断是否直接触发阈值
    DataPointDTO firstData = dataPointDTOS.get(0);
    boolean alarmTriggered = false;
    // 判断所有告警点是否有一个被触发
    for (AlarmPointDTO alarmPoint : alarmPointDTOS.stream()
            .filter(ac -> ac.getAlarmThreshold() != null && ac.getAlarmStatus() != null && ac.getAlarmStatus() == 1)
            .collect(Collectors.toList())) {
      // The first data point is compared with each enabled alarm that has a threshold, and the
      // loop stops at the first one that fires. A missing reading becomes NaN, and every NaN
      // comparison is false, so it never fires.
      double thresholdValue = alarmPoint.getAlarmThreshold().doubleValue();
      if (alarmPoint.getAlarmProperty() == 0) {//属性为温度
        double tempValue = firstData.getTemperature() != null ? firstData.getTemperature().doubleValue() : Double.NaN;
        alarmTriggered = (alarmPoint.getAlarmType() == 0 && tempValue < thresholdValue) ||
                (alarmPoint.getAlarmType() == 1 && tempValue > thresholdValue);
      } else if (alarmPoint.getAlarmProperty() == 1) {//属性为湿度
        double humValue = firstData.getHumidity() != null ? firstData.getHumidity().doubleValue() : Double.NaN;
        alarmTriggered = (alarmPoint.getAlarmType() == 0 && humValue < thresholdValue) ||
                (alarmPoint.getAlarmType() == 1 && humValue > thresholdValue);
      }
      if (alarmTriggered) {
        break; // 一触发告警即可退出
      }
    }
    // Each matching record stands for one recording interval of time over the limit.
    int totalCount = matching.size();
    // 计算总的时间间隔（分钟）
    int totalMinutes;
    // When the first data point is already past a threshold, one record is left out. For example,
    // 12 records at a 5-minute interval give 55 minutes instead of 60.
    if (alarmTriggered) {
      // 如果第一条就触发了告警，统计时跳过一条
      totalMinutes = (totalCount - 1) * timeInterval;
    } else {
      totalMinutes = totalCount * timeInterval;
    }
    int days, hours, minutes, seconds;
    // Codes 1 and 2 treat the interval as seconds; every other code treats it as minutes.
    if (temperatureUnit == 1 || temperatureUnit == 2) {
      int totalSeconds = alarmTriggered ? (totalCount - 1) * timeInterval : totalCount * timeInterval;
      // For example, 90061 seconds splits into 1 day, 1 hour, 1 minute and 1 second and prints as
      // 01D01H01M01S.
      days = totalSeconds / (24 * 3600);
      hours = (totalSeconds % (24 * 3600)) / 3600;
      minutes = (totalSeconds % 3600) / 60;
      seconds = totalSeconds % 60;
      return String.format("%02dD%02dH%02dM%02dS", days, hours, minutes, seconds);
    } else {
      // For example, 1505 minutes prints as 01D01H05M.
      days = totalMinutes / 1440;
      hours = (totalMinutes % 1440) / 60;
      minutes = totalMinutes % 60;
      return String.format("%02dD%02dH%02dM", days, hours, minutes);
    }

  }

  /**
   * 计算未超限时间
   *
   * @param timeInterval  时间间隔
   * @param temperatureUnit    不为0时时间间隔按秒计算，否则按分钟
   * @param limitPointDTOS     告警记录列表
   * @param dataPointDTOSSize  数据点记录个数
   * @param dataPointDTOS        数据点记录
   * @param alarmPointDTOS     告警点记录
   * @return 格式化后的时间字符串
   */
  public static String calculateNonExceedingTime(int timeInterval,
                                                 int temperatureUnit,
                                                 List<LimitPointDTO> limitPointDTOS,
                                                 int dataPointDTOSSize,
                                                 List<DataPointDTO> dataPointDTOS,
                                                 List<AlarmPointDTO> alarmPointDTOS) {
    if (dataPointDTOSSize <= 1 || dataPointDTOS == null || dataPointDTOS.isEmpty()) {
      // With at most one data point there is no elapsed time, so a zero duration is returned. Here
      // any non-zero code selects seconds, which differs from the 1-or-2 rule the other methods
      // use.
      return "00D00H00M" + (temperatureUnit != 0 ? "00S" : "");
    }
    // 获取第一条数据点，判断是否直接触发阈值
    DataPointDTO firstData = dataPointDTOS.get(0);
    boolean alarmTriggered = false;
    for (AlarmPointDTO alarmPoint : alarmPointDTOS.stream()
            .filter(ac -> ac.getAlarmThreshold() != null && ac.getAlarmStatus() != null && ac.getAlarmStatus() == 1)
            .collect(Collectors.toList())) {
      // Same first-point check as calculateLimit, except that a missing reading is skipped
      // explicitly by the NaN test.
      double thresholdValue = alarmPoint.getAlarmThreshold().doubleValue();
      double dataValue = Double.NaN;
      if (alarmPoint.getAlarmProperty() == 0) {  // 温度
        if (firstData.getTemperature() != null) {
          dataValue = firstData.getTemperature().doubleValue();
        }
      } else if (alarmPoint.getAlarmProperty() == 1) {  // 湿度/压力
        if (firstData.getHumidity() != null) {
          dataValue = firstData.getHumidity().doubleValue();
        }
      }
      if ((!Double.isNaN(dataValue)) && (
              (alarmPoint.getAlarmType() == 0 && dataValue < thresholdValue) ||
                      (alarmPoint.getAlarmType() == 1 && dataValue > thresholdValue))) {
        alarmTriggered = true;
        break;
      }
    }
    // 计算总记录个数间隔时间
    int totalTime = (dataPointDTOSSize - 1) * timeInterval;
    // Total time is (count minus 1) times the interval. For example, 100 points at 5 minutes give
    // 495 minutes. Twenty limit records with the first point already in alarm remove 95 minutes,
    // leaving 400, which prints as 00D06H40M.
    int alarmLimitSize = limitPointDTOS.size();
    // Dropping one record when the first point is in alarm matches calculateLimit, so the two
    // durations are computed the same way; with no records nothing is subtracted.
    int alarmDuration = alarmTriggered ?
            ((alarmLimitSize > 0 ? alarmLimitSize - 1 : 0) * timeInterval)
            : (alarmLimitSize * timeInterval);
    int nonExceedingTime = totalTime - alarmDuration;
    // The result is floored at zero when the limit records cover more time than the data span.
    if (nonExceedingTime < 0) {
      nonExceedingTime = 0;
    }
    if (temperatureUnit != 0) {
      // Seconds mode splits by 86400, 3600 and 60; the minutes branch below splits by 1440 and 60.
      int days = nonExceedingTime / 86400;
      int hours = (nonExceedingTime % 86400) / 3600;
      int minutes = (nonExceedingTime % 3600) / 60;
      int seconds = nonExceedingTime % 60;
      return String.format("%02dD%02dH%02dM%02dS", days, hours, minutes, seconds);
    } else {
      int days = nonExceedingTime / 1440;
      int hours = (nonExceedingTime % 1440) / 60;
      int minutes = nonExceedingTime % 60;
      return String.format("%02dD%02dH%02dM", days, hours, minutes);
    }
  }


  /**
   * 计算超过阈值的次数（连续的超限记录计为一次）
   * 逻辑：
   * 1. 按时间排序后，第一条记录若超出阈值，记为一次。
   * 2. 后续超出阈值的记录，若与前一条记录的时间间隔不等于记录间隔（即不连续），再记一次。
   *
   * @param limitPointDTOS 超限记录数据列表
   * @param alarmPointDTOS 报警数据列表
   * @param timeInterval   记录时间间隔，单位：分钟或秒
   * @param temperatureUnit 为1或2时时间间隔按秒计算，否则按分钟
   * @param alarmLabel     报警标签
   * @return 返回超过阈值的次数；如果没有超限记录则返回 Optional.empty()
   */
  public static Optional<Integer> calculateLimitCountContinuous(List<LimitPointDTO> limitPointDTOS,
                                                                List<AlarmPointDTO> alarmPointDTOS,
                                                                int timeInterval,
                                                                int temperatureUnit,
                                                                String alarmLabel) {
    // 过滤出与告警相关的数据
    List<LimitPointDTO> limitAlarmList = limitPointDTOS.stream()
            .filter(logInfoDTO -> logInfoDTO.getAlarmLabel() != null && logInfoDTO.getAlarmLabel().equals(alarmLabel))
            .collect(Collectors.toList());

    if (limitAlarmList.isEmpty()) {
      // An empty Optional, rather than zero, signals that no record carries the label.
      return Optional.empty();
    }
    // 根据时间戳排序
    limitAlarmList.sort(Comparator.comparing(LimitPointDTO::getDataTime));
    // The filtered copy is sorted by time, so the caller's list order is left as it was.
    int continuousCount = 0;
    // 遍历排序后的超限记录
    for (int i = 0; i < limitAlarmList.size(); i++) {
      LimitPointDTO current = limitAlarmList.get(i);
      // 判断当前记录是否为报警数据（超阈值）
      boolean alarmProperCurrent = isDataAlarm(current, alarmPointDTOS, alarmLabel);

      // The first record is counted only if it is itself past the threshold; it has no predecessor
      // to test for continuity.
      if (i == 0) {
        // 如果是第一条记录，不进行时间间隔比较
        if (alarmProperCurrent) {
          // 第一条超阈值记录，次数加1
          continuousCount++;
        }
        continue; // 跳过第一轮的比较
      }

      // Only records past the threshold can add to the count, and each is compared with its
      // immediate predecessor in sorted order. For example, at 5 minutes, times t, t plus 5 and t
      // plus 15 count 1, then nothing, then a second excursion.
      if (alarmProperCurrent) {
        // 获取前一条记录及其时间戳
        LimitPointDTO previous = limitAlarmList.get(i - 1);
        LocalDateTime prevTime = previous.getDataTime();

        // 根据时间单位计算理论时间戳偏移，判断是否是连续的
        LocalDateTime expectedTime;
        // Codes 1 and 2 step by seconds and other codes by minutes, matching calculateLimit.
        if (temperatureUnit == 1 || temperatureUnit == 2) {
          // 如果是按秒计算的时间间隔
          expectedTime = prevTime.plusSeconds(timeInterval);
        } else {
          // 如果是按分钟计算的时间间隔
          expectedTime = prevTime.plusMinutes(timeInterval);
        }

        // 如果当前时间戳等于前一个时间戳加上时间间隔，视为连续，不增加次数
        if (!expectedTime.equals(current.getDataTime())) {
          // Any timestamp other than exactly predecessor plus interval counts as a new excursion,
          // whether the gap is longer or shorter.
          continuousCount++; // 不连续的超阈值，次数加1
        }
      }
    }
    return Optional.of(continuousCount);
  }

  /**
   * 判断记录是否超阈值
   */
  private static boolean isDataAlarm(LimitPointDTO current, List<AlarmPointDTO> alarmPointDTOS, String alarmLabel) {
    // Uses the first alarm with the label; without one no record can count as an alarm.
    var optionalAlarm = alarmPointDTOS.stream()
            .filter(a -> alarmLabel.equals(a.getAlarmLabel()))
            .findFirst();
    if (optionalAlarm.isEmpty()) {
      return false;
    }
    AlarmPointDTO alarm = optionalAlarm.get();
    Integer alarmType = alarm.getAlarmType();
    Integer alarmProperty = alarm.getAlarmProperty();
    double alarmThreshold = alarm.getAlarmThreshold().doubleValue();
    BigDecimal temperature = current.getTemperature();
    BigDecimal humidity = current.getHumidity();
    ProtocolType protocolType = ConfigContext.getProtocolType();
    // AlarmTriggerUtils decides from the property and the current protocol whether the temperature
    // field applies. The two conditions are opposites, so only one reading is tested.
    if (AlarmTriggerUtils.isTemperatureProperty(alarmProperty, protocolType) && temperature != null) {
      double temp = temperature.doubleValue();
      // The comparisons are strict, so a reading equal to the threshold is not an alarm.
      if (alarmType == 0 && temp < alarmThreshold) return true;
      if (alarmType == 1 && temp > alarmThreshold) return true;
    }
    if (!AlarmTriggerUtils.isTemperatureProperty(alarmProperty, protocolType) && humidity != null) {
      double hum = humidity.doubleValue();
      if (alarmType == 0 && hum < alarmThreshold) return true;
      if (alarmType == 1 && hum > alarmThreshold) return true;
    }
    return false;
  }


  /**
   * 显示告警状态
   *
   * @param contentStream     PDF 内容流对象
   * @param timeInterval   时间间隔
   * @param temperatureUnit 为1或2时时间间隔按秒计算，否则按分钟
   * @param alarmPointDTOS  告警点列表
   * @param limitPointDTOS      日志信息列表
   * @param bundle        资源绑定
   * @param alarmLabel    告警标签
   * @throws IOException 如果写入 PDF 时发生错误
   */
  public static void showAlarmStatus(PDPageContentStream contentStream,
                                     int timeInterval, int temperatureUnit,
                                     List<AlarmPointDTO> alarmPointDTOS,
                                     List<LimitPointDTO> limitPointDTOS,
                                     ResourceBundle bundle,
                                     String alarmLabel) throws IOException {
    // Nothing is written when no alarm has the label.
    var alarmOpt = alarmPointDTOS.stream()
            .filter(a -> alarmLabel.equals(a.getAlarmLabel()))
            .findFirst();
    if (alarmOpt.isPresent()) {
      AlarmPointDTO alarm = alarmOpt.get();
      // Both checks run whatever the alarm's way is, and each can set the alarm flag on the alarm
      // as a side effect.
      ProtocolType protocolType = ConfigContext.getProtocolType();
      // single over-limit record
      LimitPointDTO dataAlarmRecordOptional = getSingleOverLimitRecord(timeInterval, temperatureUnit, alarm, limitPointDTOS, alarmLabel, protocolType);
      // cumulative alarm record
      LimitPointDTO cumulativeAlarmDataOptional = getCumulativeAlarmData(timeInterval, alarm, limitPointDTOS, alarmLabel, protocolType);
      // 单次报警：只有单次报警数据存在时显示 ALARM
      // 累计报警：只有累计报警数据存在时显示 ALARM
      if ((alarm.getAlarmWay() == 1 && dataAlarmRecordOptional != null)
              || (alarm.getAlarmWay() == 2 && cumulativeAlarmDataOptional != null)) {
        // The fill colour stays red after the text, so later text on the stream is red unless the
        // caller resets it.
        contentStream.setNonStrokingColor(1f, 0f, 0f);
        contentStream.showText(bundle.getString("pdf.alarm"));
      } else {
        // The OK branch sets the fill colour back to black before writing.
        contentStream.setNonStrokingColor(0f, 0f, 0f);
        contentStream.showText(bundle.getString("pdf.ok"));
      }
    }
  }

  /**
   * 是否显示告警状态
   *
   * @param contentStream     PDF 内容流对象
   * @param document      PDF 文档
   * @param timeInterval   时间间隔
   * @param temperatureUnit 为1或2时时间间隔按秒计算，否则按分钟
   * @param alarmPointDTOS  告警点列表
   * @param limitPointDTOS    超限点列表
   * @return 如果有告警被触发则返回 true，否则返回 false
   */
  public static boolean isShowAlarmStatus(PDPageContentStream contentStream, PDDocument document, int timeInterval, int temperatureUnit,
                                          List<AlarmPointDTO> alarmPointDTOS, List<LimitPointDTO> limitPointDTOS) throws IOException {
    // anyMatch stops at the first alarm that fires, so alarm flags are set only for the alarms
    // checked up to that point.
    ProtocolType protocolType = ConfigContext.getProtocolType();
    // If any alarm is triggered, set isTrigger to true
    // 单次报警：单次超限记录不为null
    // 累计报警：累计超限记录不为null
    boolean isTrigger = alarmPointDTOS.stream().anyMatch(a -> {
      LimitPointDTO singleRecord = getSingleOverLimitRecord(timeInterval, temperatureUnit, a, limitPointDTOS, a.getAlarmLabel(), protocolType);
      LimitPointDTO cumulativeRecord = getCumulativeAlarmData(timeInterval, a, limitPointDTOS, a.getAlarmLabel(), protocolType);
      return (a.getAlarmWay() == 1 && singleRecord != null)
              || (a.getAlarmWay() == 2 && cumulativeRecord != null);
    });
    // Show alarm triggered or not image
    String imageSrc = isTrigger ? "/assets/image/pdf/pdf_alarm.png" : "/assets/image/pdf/pdf_normal.png";
    // Draw triggered image at top-right of first page, size: 40x40  fixed
    try (InputStream inputStream = PdfUtils.class.getResourceAsStream(imageSrc)) {
      // A missing image resource raises FileNotFoundException, which the IOException handler below
      // catches, so the method still returns the alarm result without drawing.
      if (inputStream == null) {
        throw new FileNotFoundException("Image file not found: " + imageSrc);
      }
      org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject alarmImage =
              org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject.createFromByteArray(document, inputStream.readAllBytes(), "status_image");
      // The status image is drawn at 40 by 40 points with its lower-left corner at x 490, y 682.
      contentStream.drawImage(alarmImage, 490, 682, 40, 40);
    } catch (IOException e) {
      // Image errors are printed and swallowed, so the report continues without the status image.
      e.printStackTrace();
      // Continue execution, alarm image failure shouldn't cause PDF generation failure
    }
    return isTrigger;
  }

  /**
   * 设置温度或湿度的文本
   *
   * @param contentStream PDF 内容流对象
   * @param maxText       最大值文本
   * @param avgText       平均值文本
   * @param startX        起始 X 坐标
   * @param startY        起始 Y 坐标
   * @param font          字体
   * @throws IOException 如果写入 PDF 时发生错误
   */
  public static void setTemperatureOrHumidityText(PDPageContentStream contentStream, String maxText, String avgText, float startX, float startY, org.apache.pdfbox.pdmodel.font.PDFont font) throws IOException {
    // Writes two 8-point text objects on one baseline, the second starting 74 points right of the
    // first.
    contentStream.beginText();
    contentStream.setFont(font, 8);
    contentStream.newLineAtOffset(startX, startY);
    contentStream.showText(maxText);
    contentStream.endText();
    contentStream.beginText();
    contentStream.setFont(font, 8);
    contentStream.newLineAtOffset(startX + 74, startY);
    contentStream.showText(avgText);
    contentStream.endText();
  }


  /**
   * 获取单次超过阈值的记录
   *
   * @param timeInterval 时间间隔
   * @param alarmPointDTOS    告警点
   * @param logInfoList  记录列表
   * @param alarmLabel 告警标签
   * @return 触发告警的记录
   */
  public static LimitPointDTO getSingleOverLimitRecord(Integer timeInterval, int temperatureUnit, AlarmPointDTO alarmPointDTOS,
                                                       List<LimitPointDTO> logInfoList, String alarmLabel, ProtocolType protocolType) {
    // Filter out records belonging to the same alarm
    List<LimitPointDTO> sameAlarmRecords = logInfoList.stream()
            .filter(record -> record.getAlarmType().equals(alarmPointDTOS.getAlarmType())
                    && record.getAlarmProperty().equals(alarmPointDTOS.getAlarmProperty())
                    && record.getAlarmLabel().equals(alarmLabel))
            .collect(Collectors.toList());
    // Records are matched on type, property and label with equals called on the record's values,
    // so each record must have all three set.
    if (sameAlarmRecords.size() == 0) {
      return null;
    }
    // Filter greater than or less than the alarm threshold
    List<LimitPointDTO> filterOverLimitPointList;
    // AlarmTriggerUtils picks from the protocol whether to read the temperature or the humidity
    // field.
    boolean isTemp = AlarmTriggerUtils.isTemperatureProperty(alarmPointDTOS.getAlarmProperty(), protocolType);
    if (alarmPointDTOS.getAlarmType() == 1) {  // 超过上限
      filterOverLimitPointList = sameAlarmRecords.stream()
              .filter(record -> {
                double value = isTemp
                        ? (record.getTemperature() != null ? record.getTemperature().doubleValue() : Double.NaN)
                        : (record.getHumidity() != null ? record.getHumidity().doubleValue() : Double.NaN);
                // The upper-limit test keeps only readings strictly above the threshold; missing
                // readings become NaN and are dropped.
                return !Double.isNaN(value) && value > alarmPointDTOS.getAlarmThreshold().doubleValue();
              })
              .collect(Collectors.toList());
    } else {  // 低于下限
      filterOverLimitPointList = sameAlarmRecords.stream()
              .filter(record -> {
                double value = isTemp
                        ? (record.getTemperature() != null ? record.getTemperature().doubleValue() : Double.NaN)
                        : (record.getHumidity() != null ? record.getHumidity().doubleValue() : Double.NaN);
                // The lower-limit branch keeps readings strictly below the threshold; any alarm
                // type other than 1 lands here.
                return !Double.isNaN(value) && value < alarmPointDTOS.getAlarmThreshold().doubleValue();
              })
              .collect(Collectors.toList());
    }
    // Check for continuous time periods
    int continuousPoints = 0;
    // Adjacent pairs are checked in list order. This method does not sort, so the records must
    // already be in time order.
    for (int i = 0; i < filterOverLimitPointList.size() - 1; i++) {
      LocalDateTime recordTime = filterOverLimitPointList.get(i).getDataTime();
      LimitPointDTO logInfoDTONext = filterOverLimitPointList.get(i + 1);
      LocalDateTime recordTimeNext = logInfoDTONext.getDataTime();
      // 1、2为秒，其余为分钟
      LocalDateTime expectedNextTime;
      // Codes 1 and 2 step by seconds; 0, 3 and any other code step by minutes.
      if (temperatureUnit == 1 || temperatureUnit == 2) { // 参数：秒
        expectedNextTime = recordTime.plusSeconds(timeInterval);
      } else if (temperatureUnit == 0 || temperatureUnit == 3) { // 参数：分钟
        expectedNextTime = recordTime.plusMinutes(timeInterval);
      } else {
        expectedNextTime = recordTime.plusMinutes(timeInterval);
      }
      // If time continuous, increment continuousPoints
      if (expectedNextTime.equals(recordTimeNext)) {
        // A run counts points: the first continuous pair makes 2 and each further step adds 1. A
        // gap resets the count to 0.
        continuousPoints = (continuousPoints == 0) ? 2 : continuousPoints + 1;
      } else {
        // 不连续则重置为0，继续往下寻找
        continuousPoints = 0;
      }
      // If continuous time exceeds alarm duration, return record and set alarm flag
      if (timeInterval * continuousPoints > alarmPointDTOS.getAlarmDelay()) {
        // With a 5-minute interval and a 10-minute delay, two continuous points give 10, which is
        // not greater, and a third gives 15, so the third record is returned and the flag is set.
        alarmPointDTOS.setAlarmFlag(1);
        return logInfoDTONext;
      }
    }
    // No run lasted longer than the delay, so no record is returned and the flag is left
    // unchanged.
    return null;
  }

  /**
   * 获取累计超过阈值的记录
   *
   * @param timeInterval  时间间隔
   * @param alarmPointDTOS   告警点
   * @param logInfoList   记录列表
   * @param alarmLabel 告警标签
   * @return 触发告警的记录
   */
  public static LimitPointDTO getCumulativeAlarmData(Integer timeInterval, AlarmPointDTO alarmPointDTOS,
                                                     List<LimitPointDTO> logInfoList, String alarmLabel, ProtocolType protocolType) {
    // Filter out records belonging to the same alarm
    List<LimitPointDTO> sameAlarmRecords = logInfoList.stream()
            .filter(record -> record.getAlarmType().equals(alarmPointDTOS.getAlarmType())
                    && record.getAlarmProperty().equals(alarmPointDTOS.getAlarmProperty())
                    && record.getAlarmLabel().equals(alarmLabel))
            .collect(Collectors.toList());
    // Same record matching as getSingleOverLimitRecord, so each record must have type, property
    // and label set.
    if (sameAlarmRecords.size() == 0) {
      return null;
    }
    // Filter greater than or less than the alarm threshold
    List<LimitPointDTO> filterOverLimitPointList;
    // The field chosen and the strict threshold tests are the same as in getSingleOverLimitRecord.
    boolean isTemp = AlarmTriggerUtils.isTemperatureProperty(alarmPointDTOS.getAlarmProperty(), protocolType);
    if (alarmPointDTOS.getAlarmType() == 1) {  // 超过上限
      filterOverLimitPointList = sameAlarmRecords.stream()
              .filter(record -> {
                double value = isTemp
                        ? (record.getTemperature() != null ? record.getTemperature().doubleValue() : Double.NaN)
                        : (record.getHumidity() != null ? record.getHumidity().doubleValue() : Double.NaN);
                return !Double.isNaN(value) && value > alarmPointDTOS.getAlarmThreshold().doubleValue();
              })
              .collect(Collectors.toList());
    } else {  // 低于下限
      filterOverLimitPointList = sameAlarmRecords.stream()
              .filter(record -> {
                double value = isTemp
                        ? (record.getTemperature() != null ? record.getTemperature().doubleValue() : Double.NaN)
                        : (record.getHumidity() != null ? record.getHumidity().doubleValue() : Double.NaN);
                return !Double.isNaN(value) && value < alarmPointDTOS.getAlarmThreshold().doubleValue();
              })
              .collect(Collectors.toList());
    }
    // Accumulate over-limit points until the cumulative time exceeds the alarm delay
    int cumulativePointCount = 1;
    // Continuity is ignored: the nth over-limit record is tested with n times the interval. For
    // example, at 5 minutes with a 12-minute delay, the third record gives 15 and is returned.
    for (LimitPointDTO record : filterOverLimitPointList) {
      // If the cumulative time exceeds the alarm delay, consider it as an alarm
      if (timeInterval * cumulativePointCount > alarmPointDTOS.getAlarmDelay()) {
        // Set alarm flag
        alarmPointDTOS.setAlarmFlag(1);
        // Setting the flag before returning marks this alarm as fired for later readers of the
        // same AlarmPointDTO.
        return record; // Return the record that triggered the alarm
      }
      cumulativePointCount++;
    }
    // Null means the records never added up to more than the delay.
    return null;  // No alarm triggered
  }


  /**
   * Character spacing is part of the PDF graphics state and lasts past endText, so text written
   * later on this stream keeps the -0.5 spacing unless it is reset.
   */
  public static void writeText(PDPageContentStream contentStream, String text, float x, float y, org.apache.pdfbox.pdmodel.font.PDFont font) throws IOException {
    contentStream.beginText();
    contentStream.setCharacterSpacing(-0.5f);
    contentStream.newLineAtOffset(x, y);
    contentStream.setFont(font, 6);
    contentStream.showText(text);
    contentStream.endText();
  }

  /**
   * Writes the fixed footer text at 7 points, 20 points above the page bottom.
   */
  public static void writeFooter(PDPageContentStream contentStream, org.apache.pdfbox.pdmodel.font.PDFont font) throws IOException {
    // 写入网站链接
    contentStream.beginText();
    contentStream.setFont(font, 7);
    contentStream.newLineAtOffset(39, 20);
    contentStream.showText("www.vendor.example/");
    contentStream.endText();
  }

  /**
   * Always prints page 1, so this suits only the first page; it also writes the same footer text
   * as writeFooter.
   */
  public static void writeFooterWithPageNumber(PDPageContentStream contentStream, org.apache.pdfbox.pdmodel.font.PDFont font, int totalPages) throws IOException {
    // 写入网站链接
    contentStream.beginText();
    contentStream.setFont(font, 7);
    contentStream.newLineAtOffset(39, 20);
    contentStream.showText("www.vendor.example/");
    contentStream.endText();

    // 写入页码信息
    contentStream.beginText();
    contentStream.setFont(font, 7);
    contentStream.newLineAtOffset(500, 20);
    // Using format "Page x of y" for the first page
    contentStream.showText(String.format("Page %d of %d", 1, totalPages));
    contentStream.endText();
  }


  /**
   * Both numbers come from the caller, who tracks the position among the record pages.
   */
  public static void writeRecordPageNumber(PDPageContentStream contentStream, org.apache.pdfbox.pdmodel.font.PDFont font, int recordPageNumber, int recordTotalPage) throws IOException {
    // 写入页码信息
    contentStream.beginText();
    contentStream.setFont(font, 7);
    contentStream.newLineAtOffset(500, 20);
    // Use format "Page x of y" for limit record pages
    contentStream.showText(String.format("Page %d of %d", recordPageNumber, recordTotalPage));
    contentStream.endText();
  }


  /**
   * Repeats the header in each table column at colWidth spacing, with date, time, label and unit
   * at offsets 7, 41, 68 and 87. The literal 07 is octal and equals 7.
   */
  public static void writeTableHeader(PDPageContentStream contentStream,
                                      float startX, float startY,
                                      float colWidth, int colCount,
                                      String alarmLabel, int property, ProtocolType protocolType, ResourceBundle resourceBundle, org.apache.pdfbox.pdmodel.font.PDFont font) throws IOException {
    // 为每列写入date,time标题
    for (int i = 0; i < colCount; i++) {
      float x = startX + i * colWidth;
      contentStream.setFont(font, 9);
      // Date
      writeText(contentStream, resourceBundle.getString("pdf.date"), x + 07, startY + 12, font);
      // Time
      writeText(contentStream, resourceBundle.getString("pdf.time"), x + 41, startY + 12, font);
      // alarmLabel
      writeText(contentStream, alarmLabel, x + 68, startY + 12, font);
      // Unit suffixes differ by protocol: USB_V1 leaves property 0 blank and shows %RH otherwise,
      // PRE_V1 leaves property 1 blank and shows the pressure unit otherwise, and USB_V2 leaves
      // property 1 blank and shows %RH otherwise.
      switch (protocolType) {
        case USB_V1 -> {
          String unitUsb = property == 0 ? " " : "%RH";
          writeText(contentStream, unitUsb, x + 87, startY + 12, font);
        }
        case PRE_V1 -> {
          String unitPre = property == 1 ? " " : SettingsManager.getInstance().getEffectivePressureUnit();
          writeText(contentStream, unitPre, x + 87, startY + 12, font);
        }
        case USB_V2 -> {
          String unitV2 = property == 1 ? " " : "%RH";
          writeText(contentStream, unitV2, x + 87, startY + 12, font);
        }
      }
    }
  }


  /**
   * 检查告警颜色状态
   *
   * @param alarmPointDTOS        告警点列表
   * @param maxValueWithUnit      最大值
   * @param minValueWithUnit      最小值
   * @param mktValueWithUnit     MKT值
   * @param averageValueWithUnit  平均值
   * @param property              属性
   * @return 告警颜色状态
   */
  public static Map<String, Boolean> checkAlarmColorStatus(List<AlarmPointDTO> alarmPointDTOS,
                                                           double maxValueWithUnit,
                                                           double minValueWithUnit,
                                                           double mktValueWithUnit, double averageValueWithUnit, int property) {
    // 判断各数据点是否出现红色告警（MKT仅在温度属性时判断）
    boolean maxRed = false, minRed = false, mktRed = false, avgRed = false;
    // Each statistic is flagged once it is strictly past any enabled alarm of the given property;
    // later alarms can set flags but never clear them.
    for (AlarmPointDTO alarm : alarmPointDTOS) {
      if (alarm.getAlarmProperty() == property && alarm.getAlarmStatus() == 1) {
        double threshold = alarm.getAlarmThreshold().doubleValue();
        // alarmType为1时使用大于判断，否则使用小于判断
        boolean greaterAlarm = (alarm.getAlarmType() == 1);
        if (greaterAlarm) {
          // For example, with an upper alarm at 8, a maximum of 9, a minimum of 2 and an average
          // of 5, only maxRed is set.
          if (maxValueWithUnit > threshold) maxRed = true;
          if (minValueWithUnit > threshold) minRed = true;
          if (averageValueWithUnit > threshold) avgRed = true;
          if (property == 0 && mktValueWithUnit > threshold) mktRed = true;
        } else {
          if (maxValueWithUnit < threshold) maxRed = true;
          if (minValueWithUnit < threshold) minRed = true;
          if (averageValueWithUnit < threshold) avgRed = true;
          if (property == 0 && mktValueWithUnit < threshold) mktRed = true;
        }
      }
    }
    Map<String, Boolean> result = new HashMap<>();
    result.put("maxRed", maxRed);
    result.put("minRed", minRed);
    result.put("avgRed", avgRed);
    // The mktRed key exists only for property 0, so a lookup for other properties gets null, not
    // false.
    if (property == 0) {
      result.put("mktRed", mktRed);
    }
    return result;
  }

  /**
   * 设置告警颜色
   *
   * @param contentStream PDF内容流对象
   * @param redCondition  告警状态
   * @throws IOException 写入PDF时发生的IO异常
   */
  public static void setValueColor(PDPageContentStream contentStream, boolean redCondition) throws IOException {

    // Sets the fill colour, which PDF text uses, rather than the stroke colour.
    if (redCondition) {
      contentStream.setNonStrokingColor(1f, 0f, 0f);
    } else {
      contentStream.setNonStrokingColor(0f, 0f, 0f);
    }
  }


  /**
   * Null text is written as an empty string, and the character spacing is not touched, so it
   * inherits any value the other writeText left.
   */
  public static void writeText(PDPageContentStream contentStream, org.apache.pdfbox.pdmodel.font.PDFont font, float fontSize, float x, float y, String text) throws IOException {
    contentStream.beginText();
    contentStream.setFont(font, fontSize);
    contentStream.newLineAtOffset(x, y);
    contentStream.showText(text != null ? text : "");
    contentStream.endText();
  }


  /**
   * 绘制Logo
   *
   * @param document      PDF文档对象
   * @param contentStream PDF内容流对象
   * @param logoPath      Logo路径
   * @param x             X坐标
   * @param y             Y坐标
   * @throws IOException 写入PDF时发生的IO异常
   */
  public static void drawLogo(org.apache.pdfbox.pdmodel.PDDocument document,
                              PDPageContentStream contentStream,
                              String logoPath,
                              float x,
                              float y) throws IOException {
    // A missing logo resource is skipped silently; the logo is drawn at 80 by 60 points.
    try (InputStream logoStream = PdfUtils.class.getResourceAsStream(logoPath)) {
      if (logoStream != null) {
        org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject logoImage =
                org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject.createFromByteArray(document, logoStream.readAllBytes(), "logo");
        contentStream.drawImage(logoImage, x, y, 80, 60);
      }
    } catch (Exception e) {
      // Load failures are printed to standard error and not rethrown, so the page still renders.
      System.err.println("Logo 加载失败: " + e.getMessage());
    }
  }


  public static void drawTable(PDPageContentStream contentStream) throws IOException {
    // The dashed border rectangle starts at (39, 40) and is 505 by 689, so its right edge is at
    // 544 and its top at 729, matching the separator lines below.
    contentStream.setLineWidth(0.2f);
    contentStream.setLineDashPattern(new float[]{2, 2}, 0);
    contentStream.addRect(39, 40, 505, 689);
    contentStream.stroke();

    // 绘制基准线
    drawHorizontalLine(contentStream, 39, 544, 684);
    // The two dashed separators at y 684 and 362 sit above and below the header and chart regions;
    // 362 is just above the chart top at 343.
    drawHorizontalLine(contentStream, 39, 544, 362);

    // The dash is cleared here so that the bottom rule drawn next is solid and later strokes by
    // the caller start undashed.
    contentStream.setLineDashPattern(new float[]{}, 0);

    // A solid rule at y 32 sits below the border's bottom edge at 40 and above the footer text at
    // 20.
    contentStream.moveTo(39, 32);//Line across the bottom of each page.
    contentStream.lineTo(544, 32);//Line across the bottom of each page.
    contentStream.stroke();
  }
}
