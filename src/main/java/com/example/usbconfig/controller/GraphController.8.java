package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataInfoDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.LimitPointDTO;
import com.example.usbconfig.util.AlarmTriggerUtils;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DateTimePicker;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYSeries;

/**
 * Controller for the history chart and PDF report. It also holds the static alarm-evaluation
 * helpers that both the chart and the report use.
 */
public class GraphController implements Initializable, LanguageUtils.LanguageListener {

    // 数据序列
    private XYSeries tempSeries;
    private XYSeries humSeries;

    // 图表面板
    private ChartPanel chartPanel;

    /**
     * 创建 TableView 中的列
     */
    @FXML
    private TableColumn<DataPointDTO, LocalDateTime> dataTime; // 日时列
    @FXML
    private TableColumn<DataPointDTO, BigDecimal> temperature; // 温度列
    @FXML
    private TableColumn<DataPointDTO, BigDecimal> humidity; // 湿度列

    @FXML
    DateTimePicker startDatePicker; // 起始日期选择器
    @FXML
    DateTimePicker endDatePicker; // 结束日期选择器

    @FXML
    DateTimePicker startDateListPicker; // 起始日期选择器
    @FXML
    DateTimePicker endDateListPicker; // 结束日期选择器

    /**
     * 日期选择器的初始范围
     */
    private LocalDateTime initialStartDate; // 起始日期
    private LocalDateTime initialEndDate; // 结束日期

    private String deviceTimezone; // 设备时区

    /**
     * 计算连续超限的次数
     *
     * @param limitPoints 超限记录
     * @param alarmPoints 超限设定
     * @param interval    记录间隔
     * @param timeUnit    时间单位
     * @param type        设定类型
     * @return 连续超限次数的Optional包装，如果没有超限记录则返回Optional.empty()
     */
    private Optional<Integer> calculateLimitCountContinuous(List<LimitPointDTO> limitPoints, List<AlarmPointDTO> alarmPoints, int interval, int timeUnit, String type) {
        // 仅过滤出与指定 {type} 相关的超限记录
        List<LimitPointDTO> typePoints = limitPoints
                .stream()
                .filter(point -> point.getAlarmLabel() != null && point.getAlarmLabel().equals(type))
                .collect(Collectors.toList());

        // 如果没有相关记录，返回空 Optional
        if (typePoints.isEmpty()) {
            // Empty, rather than 0, means "no records of this type", as distinct from "records
            // exist but none alarming".
            return Optional.empty();
        }

        // 按 dataTime 排序，以确保记录按时间顺序排列
        typePoints.sort(Comparator.comparing(LimitPointDTO::getDataTime));

        int continuousLimitCount = 0;

        // 遍历超限记录，计算连续超限次数
        for (int i = 0; i < typePoints.size(); i++) {
            LimitPointDTO currentPoint = typePoints.get(i);
            // 校验当前超限点是否触警
            boolean isAlarm = isDataAlarm(currentPoint, alarmPoints, type);
            // 如果是第一个记录，并且触发警报，则初始化连续次超限数
            if (i == 0 && isAlarm) {
                continuousLimitCount++;
            } else if (i > 0 && isAlarm) {
                LocalDateTime previousTime = typePoints.get(i - 1).getDataTime();

                // 确定前后两个超限记录的时间差
                LocalDateTime expectedTime = (timeUnit == 1 || timeUnit == 2)
                        ? previousTime.plusSeconds(interval)
                        : previousTime.plusMinutes(interval);

                // 如果当前时间与预期时间不一致，则累加连续超限次数
                if (!(expectedTime.equals(currentPoint.getDataTime()))) {
                    continuousLimitCount++;
                }
            }
        }

        // 返回最终的连续超限次数
        return Optional.of(continuousLimitCount);
    }

    /**
     * 判断当前记录是否触发警告.
     *
     * @param limitPointDTO 传入的超限点
     * @return 如果触发警告，则返回true; 否则，返回false.
     */
    private boolean isDataAlarm(LimitPointDTO limitPointDTO, List<AlarmPointDTO> alarmPoints, String type) {
        // 查找对应的报警配置
        Optional<AlarmPointDTO> matchingAlarm = alarmPoints.stream()
                .filter(point -> type.equals(point.getAlarmLabel()))
                .findFirst();

        // With no configuration for this label, no record can alarm.
        if (!matchingAlarm.isPresent()) {
            return false;
        }

        AlarmPointDTO alarmPointDTO = matchingAlarm.get();
        Integer alarmType = alarmPointDTO.getAlarmType();
        Integer alarmProperty = alarmPointDTO.getAlarmProperty();
        double alarmThreshold = alarmPointDTO.getAlarmThreshold().doubleValue();

        BigDecimal temperature = limitPointDTO.getTemperature();
        BigDecimal humidity = limitPointDTO.getHumidity();

        // 检查温度报警
        if (AlarmTriggerUtils.isTemperatureProperty(alarmProperty, ConfigContext.getProtocolType()) && temperature != null) {
            double temp = temperature.doubleValue();
            // alarmType 0 is a low limit and 1 is a high limit. The comparisons are strict, so a
            // value exactly equal to the threshold does not alarm. Any other alarmType never
            // alarms.
            if ((alarmType == 0 && temp < alarmThreshold) || (alarmType == 1 && temp > alarmThreshold)) {
                return true; // 温度报警触发
            }
        }

        // 检查湿度报警
        if (!AlarmTriggerUtils.isTemperatureProperty(alarmProperty, ConfigContext.getProtocolType()) && humidity != null) {
            double hum = humidity.doubleValue();
            if ((alarmType == 0 && hum < alarmThreshold) || (alarmType == 1 && hum > alarmThreshold)) {
                return true; // 湿度报警触发
            }
        }

        return false; // 未触发报警
    }

    /**
     * 显示警报状态
     *
     * @param contentStream PDF 内容流
     * @param limitCount    记录间隔
     * @throws IOException 如果写入过程中发生错误
     */
    private void showAlarmStatus(PDPageContentStream contentStream, int limitCount, int timeUnit, List<AlarmPointDTO> checkResult, List<LimitPointDTO> limitPointInfo, ResourceBundle bundle, String type) throws IOException {
        // 查找对应的报警配置
        Optional<AlarmPointDTO> matchingAlarm = checkResult.stream()
                .filter(point -> type.equals(point.getAlarmLabel()))
                .findFirst();

        // If no configuration matches the label, nothing is written and the text color is left
        // unchanged.
        if (matchingAlarm.isPresent()) {
            AlarmPointDTO alarmPoint = matchingAlarm.get();

            LimitPointDTO singleOverLimitRecord = getSingleOverLimitRecord(limitCount, timeUnit, alarmPoint, limitPointInfo, type); // 单次超限的状态
            LimitPointDTO cumulativeAlarm = getCumulativeAlarmData(limitCount, alarmPoint, limitPointInfo, type); // 累计超限的状态
            int alarmWay = alarmPoint.getAlarmWay();
            // alarmWay 1 uses the single continuous-run rule and 2 uses the cumulative rule. Each
            // way only looks at its own result, even though both results are computed.
            if (alarmWay == 1 && singleOverLimitRecord != null
                    || alarmWay == 2 && cumulativeAlarm != null) {
                // 红色文本显示警报信息
                contentStream.setNonStrokingColor(1f, 0f, 0f);
                contentStream.showText(bundle.getString("pdf.alarm")); // 顯示警報狀態
            } else {
                // 设置为黑色文本，显示正常状态
                contentStream.setNonStrokingColor(0f, 0f, 0f);
                contentStream.showText(bundle.getString("pdf.ok")); // 顯示正常狀態
            }
        }
    }

    /**
     * 显示警报状态标识.
     *
     * @param contentStream PDF内容流
     * @param pdfDocument   PDF文档
     * @param limitCount    记录间隔
     * @param checkResult   触发记录
     * @param limitPointInfo 超限信息
     * @return boolean 是否有超限数据
     * @throws IOException 写入错误
     */
    private boolean isShowAlarmStatus(PDPageContentStream contentStream, PDDocument pdfDocument, int limitCount, int timeUnit, List<AlarmPointDTO> checkResult, List<LimitPointDTO> limitPointInfo) throws IOException {
        // 找到第一个触发报警的配置即停止
        boolean isAlarm = checkResult.stream().anyMatch(alarmPoint -> {
            // anyMatch stops at the first alarm point that triggers. Later points are never
            // evaluated, so their alarm flags stay as they were.
            LimitPointDTO singleOverLimitRecord = getSingleOverLimitRecord(limitCount, timeUnit, alarmPoint, limitPointInfo, alarmPoint.getAlarmLabel()); // 单次超限的状态
            LimitPointDTO cumulativeAlarm = getCumulativeAlarmData(limitCount, alarmPoint, limitPointInfo, alarmPoint.getAlarmLabel()); // 累计超限的状态
            // && binds tighter than ||. This reads as "way 1 with a single-run hit" or "way 2 with
            // a cumulative hit". Any other alarmWay never counts as an alarm.
            return alarmPoint.getAlarmWay() == 1 && singleOverLimitRecord != null
                    || alarmPoint.getAlarmWay() == 2 && cumulativeAlarm != null;
        });

        // 根据逻辑选择图片资源路径
        String imagePath = isAlarm
                ? "/assets/image/pdf/pdf_alarm.png"
                : "/assets/image/pdf/pdf_normal.png";

        try (InputStream inputStream = this.getClass().getResourceAsStream(imagePath)) {
            // getResourceAsStream returns null rather than throwing when the classpath image is
            // missing. The FileNotFoundException is caught by the IOException handler below, so
            // the report is built without the icon and the status is still returned.
            if (inputStream == null) {
                throw new FileNotFoundException("Image file not found: " + imagePath);
            }
            // 从 InputStream 创建 PDImageXObject
            PDImageXObject image = PDImageXObject.createFromByteArray(pdfDocument, inputStream.readAllBytes(), "status_image");
            // 将图片绘制到 PDF 页面上
            contentStream.drawImage(image, 490, 682, 40, 40); // 设置位置和尺寸
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isAlarm;
    }

    /**
     * 设置温度和湿度信息
     *
     * @param contentStream PDF 内容流
     * @param tempInfo      温度信息
     * @param humInfo       湿度信息
     * @param startX        起始X位置
     * @param startY        起始Y位置
     * @param red           文本颜色的红色分量
     * @param fontBold      字体
     * @throws IOException 如果写入过程中发生错误
     */
    private void setTemperatureOrHumidityText(PDPageContentStream contentStream, String tempInfo, String humInfo, float startX, float startY, float red, PDFont fontBold) throws IOException {
        // Only the red component varies, so text is drawn in black-to-red depending on the value
        // passed.
        contentStream.setNonStrokingColor(red, 0f, 0f);
        contentStream.beginText();
        contentStream.setFont(fontBold, 8f);
        contentStream.newLineAtOffset(startX, startY);
        contentStream.showText(tempInfo);
        contentStream.endText();

        // The humidity text is placed 74 points to the right of the temperature text on the same
        // baseline.
        startX += 74; // X 位置向右偏移74
        contentStream.beginText();
        contentStream.setFont(fontBold, 8f);
        contentStream.newLineAtOffset(startX, startY);
        contentStream.showText(humInfo);
        contentStream.endText();
    }

    /**
     * 返回单次超限触发报警的记录
     *
     * @param limitCount     记录间隔
     * @param timeUnit       时间单位
     * @param alarmPoint    报警点对象
     * @param limitPointInfo 超限点信息
     * @param type           报警类型
     * @return 返回包含报警点的LimitPointDTO，如果没有触发报警则返回null
     */
    public static LimitPointDTO getSingleOverLimitRecord(Integer limitCount, int timeUnit, AlarmPointDTO alarmPoint, List<LimitPointDTO> limitPointInfo, String type) {
        // 按照报警类型、报警阈值、属性筛选第一阶段的结果
        List<LimitPointDTO> typeDataList = limitPointInfo.stream()
                .filter(dto -> dto.getAlarmType().equals(alarmPoint.getAlarmType())
                        && dto.getAlarmProperty().equals(alarmPoint.getAlarmProperty())
                        && dto.getAlarmLabel().equals(type))
                .collect(Collectors.toList());

        // 如果没有符合条件的记录，返回null
        if (typeDataList.size() == 0) {
            return null;
        }

        // 根据报警类型和属性进一步筛选
        if (alarmPoint.getAlarmType() == 1) { // 高限报警
            if (alarmPoint.getAlarmProperty() == 1) { // 温度属性
                typeDataList = typeDataList.stream()
                        .filter(dto -> dto.getTemperature().doubleValue() > alarmPoint.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            } else if (alarmPoint.getAlarmProperty() == 1) { // 湿度属性
                typeDataList = typeDataList.stream()
                        .filter(dto -> dto.getHumidity().doubleValue() > alarmPoint.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }
        } else { // 低限报警
            if (alarmPoint.getAlarmProperty() == 1) { // 温度属性
                typeDataList = typeDataList.stream()
                        .filter(dto -> dto.getTemperature().doubleValue() < alarmPoint.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            } else if (alarmPoint.getAlarmProperty() == 1) { // 湿度属性
                typeDataList = typeDataList.stream()
                        .filter(dto -> dto.getHumidity().doubleValue() < alarmPoint.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }
        }

        // 计算连续超限次数
        int continuousLimitCount = 0;
        // The loop compares each point with the next one, so it stops one short of the end. A list
        // with a single point can never trigger here.
        for (int i = 0; i < typeDataList.size() - 1; i++) {
            LocalDateTime currentTime = typeDataList.get(i).getDataTime();
            LimitPointDTO nextLimitPointDTO = typeDataList.get(i + 1);
            LocalDateTime nextTime = nextLimitPointDTO.getDataTime();

            // 根据时间单位计算下一个时间
            LocalDateTime expectedNextTime = (timeUnit == 1 || timeUnit == 2)
                    ? currentTime.plusSeconds(limitCount)
                    : currentTime.plusMinutes(limitCount);

            // 判断是否连续超限
            if (expectedNextTime.equals(nextTime)) {
                // The first back-to-back pair counts both of its points, so a run starts at 2 and
                // then grows by one per point. For example, with an interval of 5 seconds and
                // points at 0, 5 and 10 seconds, the count goes 2 and then 3. Any gap resets the
                // count to 0.
                continuousLimitCount = continuousLimitCount == 0 ? 2 : continuousLimitCount + 1;
            } else {
                continuousLimitCount = 0;
            }

            // 检查是否达到报警条件
            if (limitCount * continuousLimitCount > alarmPoint.getAlarmDelay()) {
                // This has a side effect: it sets the flag on the caller's AlarmPointDTO. Nothing
                // in this class ever clears the flag.
                alarmPoint.setAlarmFlag(1); // 触发报警
                // 返回第一个满足条件的数据
                return nextLimitPointDTO;
            }
        }

        // 如果循环结束没有触发报警，返回null
        return null;
    }

    /**
     * 返回累计超限触发报警的记录
     *
     * @param limitCount     记录间隔
     * @param alarmPoint    报警点对象
     * @param limitPointInfo 超限点信息
     * @param type           报警类型
     * @return 触发报警的LimitPointDTO，如果没有触发报警则返回null
     */
    public static LimitPointDTO getCumulativeAlarmData(Integer limitCount, AlarmPointDTO alarmPoint, List<LimitPointDTO> limitPointInfo, String type) {
        // 按照报警类型、报警阈值、属性筛选第一阶段的结果
        List<LimitPointDTO> typeDataList = limitPointInfo.stream()
                .filter(dto -> dto.getAlarmType().equals(alarmPoint.getAlarmType())
                        && dto.getAlarmProperty().equals(alarmPoint.getAlarmProperty())
                        && dto.getAlarmLabel().equals(type))
                .collect(Collectors.toList());

        // 如果没有符合条件的记录，返回null
        if (typeDataList.size() == 0) {
            return null;
        }

        // 根据报警类型和属性进一步筛选数据
        if (alarmPoint.getAlarmType() == 1) { // 高限报警
            if (alarmPoint.getAlarmProperty() == 1) { // 温度属性
                typeDataList = typeDataList.stream()
                        .filter(dto -> dto.getTemperature().doubleValue() > alarmPoint.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            } else if (alarmPoint.getAlarmProperty() == 1) { // 湿度属性
                typeDataList = typeDataList.stream()
                        .filter(dto -> dto.getHumidity().doubleValue() > alarmPoint.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }
        } else { // 低限报警
            if (alarmPoint.getAlarmProperty() == 1) { // 温度属性
                typeDataList = typeDataList.stream()
                        .filter(dto -> dto.getTemperature().doubleValue() < alarmPoint.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            } else if (alarmPoint.getAlarmProperty() == 1) { // 湿度属性
                typeDataList = typeDataList.stream()
                        .filter(dto -> dto.getHumidity().doubleValue() < alarmPoint.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }
        }

        // The count starts at 1, so the first matching point already counts as one interval. With
        // an interval of 10 and a delay of 25, the totals are 10, 20 and 30, so the third point is
        // returned. Gaps between points are ignored.
        int cumulativeLimitCount = 1;
        // 检查累计超限次数
        for (LimitPointDTO alarmLimitDTO : typeDataList) {
            if (limitCount * cumulativeLimitCount > alarmPoint.getAlarmDelay()) {
                // Same side effect as the single-run check: the flag on the passed-in alarm point
                // is set and left set.
                alarmPoint.setAlarmFlag(1); // 触发报警
                return alarmLimitDTO; // 返回第一个满足条件的数据
            }
            cumulativeLimitCount++;
        }
        return null; // 如果循环结束没有触发报警，返回null
    }

    /**
     * 写入一行文本到 PDF 页面
     *
     * @param pdStreamBas PDF 页面内容流
     * @param val         文本内容
     * @param width       文本X位置
     * @param y           文本Y位置
     * @param normal      字体
     */
    private void writeText(PDPageContentStream pdStreamBas, String val, float width, float y, PDFont normal) throws IOException {
        pdStreamBas.beginText();
        // Character spacing is part of the graphics state. It stays at -0.5 for later text in this
        // stream unless it is reset.
        pdStreamBas.setCharacterSpacing(-0.5f);
        pdStreamBas.newLineAtOffset(width, y);
        pdStreamBas.setFont(normal, 6.0f);
        pdStreamBas.showText(val);
        pdStreamBas.endText();
    }

    /**
     * 写入页脚
     *
     * @param pdStreamBas PDF 页面内容流
     * @param normal      字体
     */
    private void writeFooter(PDPageContentStream pdStreamBas, PDFont normal) throws IOException {
        pdStreamBas.beginText();
        pdStreamBas.setFont(normal, 7);
        pdStreamBas.newLineAtOffset(39, 22f);
        pdStreamBas.showText("www.datalogger.example");
        pdStreamBas.endText();
    }

    /**
     * 查询按钮事件
     */
    @FXML
    private void inquireButtonClick() {
        LocalDateTime startDateTime = startDatePicker.getDateTimeValue();
        LocalDateTime endDateTime = endDatePicker.getDateTimeValue();

        // 获取当前设备历史数据的 ID 和报警点信息
        int currentHistoryId = DeviceDataRepository.getCurrentHistoryId();
        List<AlarmPointDTO> alarms = DeviceDataRepository.getAlarmPoints(currentHistoryId);

        // 获取设备信息和时区
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        String timeZoneId = deviceInfoDTO.getTimeZone();
        // The same zone decision is made below: without a device time zone, the picker values are
        // used as-is.
        ZoneId deviceZone = (timeZoneId != null) ? ZoneId.of(timeZoneId) : ZoneId.systemDefault();

        // 转换时间为设备时区的时间
        LocalDateTime startDateTime_device = (timeZoneId != null)
                ? DataInfoUtils.convertFromDisplayTime(startDateTime, timeZoneId)
                : startDateTime;

        LocalDateTime endDateTime_device = (timeZoneId != null)
                ? DataInfoUtils.convertFromDisplayTime(endDateTime, timeZoneId)
                : endDateTime;

        // 根据设备时区的时间查询数据
        List<DataPointDTO> dataPointInfo = DeviceDataRepository.getDataPointInfoByDateRange(currentHistoryId, startDateTime_device, endDateTime_device);
        ResourceBundle bundle = LanguageUtils.getResourceBundle();

        // 检查时间范围的合法性
        if (startDateTime != null && endDateTime != null && startDateTime.isAfter(endDateTime)) {
            LoggingUtils.warn("开始时间不能晚于结束时间.");
            showAlert(bundle.getString("chart.alert.title.inquire"), bundle.getString("chart.alert.content.inquire"));
            return;
        }

        // 输出选择的日期范围到日志
        LoggingUtils.info("选择日期范围: 开始日期 = {}, 结束日期 = {}", startDateTime, endDateTime);

        // 更新图表显示范围内的数据
        if (startDateTime != null && endDateTime != null) {
            LoggingUtils.info("更新图表日期范围内数据.");
            // Both series are cleared before refilling, so each query replaces the plot rather
            // than adding to it.
            tempSeries.clear();
            humSeries.clear();

            // 过滤出在起止日期范围内的数据并排序
            List<DataPointDTO> filteredData = dataPointInfo.stream()
                    .filter(dataPointDTO -> !dataPointDTO.getDataTime().isBefore(startDateTime_device) && !dataPointDTO.getDataTime().isAfter(endDateTime_device.plusDays(1))) // 包含结束日期
                    .sorted(Comparator.comparing(DataPointDTO::getDataTime)) // 按时间排序
                    .collect(Collectors.toList());

            // 获取设备属性和温度单位
            int deviceProperty = deviceInfoDTO.getDeviceProperty();
            boolean isFahrenheit = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit());

            // 检查是否有可用的数据点
            if (filteredData.isEmpty()) {
                System.out.println("No data points available.");
            } else {
                // 遍历过滤后的数据点并更新图表
                for (DataPointDTO dataPoint : filteredData) {
                    // The x value is epoch milliseconds, found by reading the stored time in the
                    // device zone. When the device has no zone, the system default zone is used.
                    double timeInMillis = dataPoint.getDataTime().atZone(deviceZone).toInstant().toEpochMilli();
                    BigDecimal temperature = dataPoint.getTemperature();
                    BigDecimal humidity = dataPoint.getHumidity();

                    // 处理温度数据
                    if (deviceProperty == 1 || deviceProperty == 3) {
                        if (temperature != null && !isSpecialValue(temperature)) {
                            double tempValue = temperature.doubleValue();
                            if (isFahrenheit) {
                                // Fahrenheit conversion applies only to temperature. Humidity is
                                // plotted unchanged.
                                tempValue = DataInfoUtils.celsiusToFahrenheit(temperature).doubleValue(); // 转换为华氏度
                            }
                            tempSeries.add(timeInMillis, tempValue);
                        } else {
                            // A null y value leaves a gap in the line instead of dropping the
                            // timestamp. This keeps both series aligned in time.
                            tempSeries.add(timeInMillis, null);
                        }
                    }

                    // 处理湿度数据
                    if (deviceProperty == 2 || deviceProperty == 3) {
                        if (humidity != null && !isSpecialValue(humidity)) {
                            humSeries.add(timeInMillis, humidity.doubleValue());
                        } else {
                            humSeries.add(timeInMillis, null);
                        }
                    }
                }
            }

            // 添加标记并设置图表的坐标轴和外观
            addMarkers(alarms, deviceProperty);
            setupYAxis(alarms, deviceProperty, isFahrenheit);
            setupXAxis(deviceInfoDTO);
            setupPlotAppearance();
            setupCrosshair(deviceInfoDTO); // 使用最新的数据源更新十字标记
            chartPanel.repaint(); // 刷新图表
        } else {
            LoggingUtils.warn("时间段内数据为空.");
        }
    }


    /**
     * 更新日期选择器的日期范围
     *
     * @param dataInfo 数据信息对象
     */
    public void updateDatePicker(DataInfoDTO dataInfo, DeviceInfoDTO deviceInfoDTO) {
        // 检查传入的数据信息是否有效
        if (dataInfo != null && dataInfo.getDataPointList() != null && !dataInfo.getDataPointList().isEmpty()) {

            // 从数据点列表中获取设备原始时区的开始和结束时间，并去除纳秒
            LocalDateTime startDateTimeOriginal = dataInfo.getDataPointList().get(0).getDataTime().withNano(0);
            LocalDateTime endDateTimeOriginal = dataInfo.getDataPointList().get(dataInfo.getDataPointList().size() - 1).getDataTime().withNano(0);

            // 获取设备的时区
            deviceTimezone = (deviceInfoDTO != null) ? deviceInfoDTO.getTimeZone() : null;

            // 如果需要转换到本地时区
            if (deviceTimezone != null) {
                // Stored times are in device time. The pickers show display time, and the query
                // converts back with convertFromDisplayTime.
                startDateTimeOriginal = DataInfoUtils.convertToDisplayTime(startDateTimeOriginal, deviceTimezone);
                endDateTimeOriginal = DataInfoUtils.convertToDisplayTime(endDateTimeOriginal, deviceTimezone);
            }

            // 获取当前日期格式
            String dateFormat = DateFormatManager.getInstance().getDateOnlyFormat();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);

            // 保存初始日期范围
            initialStartDate = startDateTimeOriginal;
            initialEndDate = endDateTimeOriginal;

            // 设置 DateTimePicker 的值
            startDatePicker.setRawDateTimeValue(startDateTimeOriginal);
            endDatePicker.setRawDateTimeValue(endDateTimeOriginal);
            startDateListPicker.setRawDateTimeValue(startDateTimeOriginal);
            endDateListPicker.setRawDateTimeValue(endDateTimeOriginal);

            // 设置日期选择器的显示格式
            setDatePickerFormat(startDatePicker, formatter, dateFormat);
            setDatePickerFormat(endDatePicker, formatter, dateFormat);
            setDatePickerFormat(startDateListPicker, formatter, dateFormat);
            setDatePickerFormat(endDateListPicker, formatter, dateFormat);
        } else {
            // 数据为空时清空日期选择器
            startDatePicker.setValue(null);
            endDatePicker.setValue(null);
            startDateListPicker.setValue(null);
            endDateListPicker.setValue(null);
        }
    }
}
