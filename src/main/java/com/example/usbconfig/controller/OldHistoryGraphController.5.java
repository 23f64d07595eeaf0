package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.StageContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.LimitPointDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.AlarmTriggerUtils;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DeviceInfoUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.PdfUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import javafx.fxml.Initializable;
import javafx.stage.FileChooser;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class OldHistoryGraphController implements Initializable, LanguageUtils.LanguageListener {


    /**
     * Selects which stored record every repository query in the export reads. It must hold the
     * intended record id before exportPDFHistory is called, because the method takes no id of its
     * own.
     */
    private static int historyId;

    /**
     * 导出 PDF
     * @param list 温湿度数据
     * @throws IOException
     */
    public void exportPDFHistory(List<DataPointDTO> list, ResourceBundle resourceBundle) throws IOException {
        PDDocument document = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);

        // These permissions only take effect when the policy is applied in document.protect just
        // before saving. Building them here has no effect on the pages drawn in between.
        AccessPermission accessPermission = new AccessPermission();
        accessPermission.setCanModify(false); // 不允许修改
        accessPermission.setCanExtractContent(false); // 不允许提取内容
        accessPermission.setCanFillInForm(false); // 不允许填充表单
        accessPermission.setCanModifyAnnotations(false); // 不允许修改批注

        StandardProtectionPolicy policy = new StandardProtectionPolicy("1111", "", accessPermission);
        // 128 is the key length passed to the protection policy. Changing it changes the
        // encryption strength requested when the file is protected.
        policy.setEncryptionKeyLength(128); // 设置加密密钥长度为 128 位
        policy.setPermissions(accessPermission);
        PDPageContentStream contentStream = new PDPageContentStream(document, page);

        // 加载字体
        PDFont boldFont = PDType0Font.load(document, getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-85-Bold.ttf"), true);
        PDFont regularFont = PDType0Font.load(document, getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-55-Regular.ttf"), true);
        // The footer is written before any other content, so anything drawn later can cover it.
        PdfUtils.writeFooter(contentStream, regularFont);

        // 添加图片
        try (InputStream imageStream = getClass().getResourceAsStream("/assets/image/icon/demo_logo.png")) {
            if (imageStream != null) {
                PDImageXObject pdImage = PDImageXObject.createFromByteArray(document, imageStream.readAllBytes(), "demo_logo");
                // Coordinates are in PDF points from the bottom-left corner. The logo box is 94 x
                // 67 points, with its lower-left corner at x=452, y=748 near the top right of an
                // A4 page.
                contentStream.drawImage(pdImage, 452, 748, 94,67);
            } else {
                throw new FileNotFoundException("Image file not found");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 设备配置信息
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfoOld(historyId);
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(historyId);
        // This time zone is used for every device timestamp shown in the report: start time, stop
        // time, first alarm times and the table rows.
        String deviceInfoTimeZone = deviceInfoDTO.getTimeZone();
        TripInfoDTO tripInfo = DeviceDataRepository.queryTripInfo(historyId);
        List<AlarmPointDTO> alarmPoints = DeviceDataRepository.getAlarmPoints(historyId);

        // 仅保留温湿度均有效的数据点
        List<DataPointDTO> validDataPoints = list.stream()
                .filter(point -> point.getTemperature() != null && !isSpecialValue(point.getTemperature())&&
                        point.getHumidity() != null && !isSpecialValue(point.getHumidity()))
                .collect(Collectors.toList());
        // The limit data is always computed with ProtocolType.USB_V1, whatever protocol is set in
        // ConfigContext.
        List<LimitPointDTO> limitData = AlarmTriggerUtils.listLimitData(validDataPoints,alarmPoints, ProtocolType.USB_V1);

        // The protocol from the shared context is used only by the chart axes.
        ProtocolType USB_TYPE = ConfigContext.getProtocolType();

        int collectInterval = deviceInfoDTO.getCollectInterval();
        int sensorType = deviceInfoDTO.getDeviceProperty();
        int secondInterval = deviceSetDTO.getSecondInterval();
        String unit = SettingsManager.getInstance().getEffectiveTempUnit();

        // 转换温度数据
        List<DataPointDTO> convertedDataPoints = DataInfoUtils.convertTemperatureByDeviceConfig(list, "°F".equals(unit) ? 1 : 0);

        // Java evaluates == before !=, so this is an exclusive-or. It is true only when the device
        // unit and the display unit differ. For example, device unit 1 (°F) with display "°C"
        // gives true. Device unit 0 with display "°C" gives false.
        boolean isRequirementUnitF = deviceInfoDTO.getTemperatureUnit() == 1 != "°F".equals(unit);
        List<AlarmPointDTO> convertedAlarmPoints = alarmPoints;
        // When the units match, convertedAlarmPoints is the same list object as alarmPoints. When
        // they differ, copies are built so the original alarm points stay in device units for the
        // other calls.
        if (isRequirementUnitF){
            convertedAlarmPoints = new ArrayList<AlarmPointDTO>();
            for (AlarmPointDTO item : alarmPoints){
                AlarmPointDTO point = new AlarmPointDTO();
                point.setAlarmStatus(item.getAlarmStatus());
                point.setAlarmProperty(item.getAlarmProperty());
                point.setAlarmType(item.getAlarmType());
                point.setAlarmWay(item.getAlarmWay());
                point.setAlarmDelay(item.getAlarmDelay());
                point.setAlarmLabel(item.getAlarmLabel());
                point.setAlarmFlag(item.getAlarmFlag());
                // Only temperature alarms (property 0) with a threshold are converted. Humidity
                // thresholds and null thresholds are copied unchanged.
                if (item.getAlarmProperty() == 0 && item.getAlarmThreshold() != null){
                    // 转换阈值
                    point.setAlarmThreshold(BigDecimal.valueOf(
                            DataInfoUtils.convertAlarmThreshold(
                                    item.getAlarmThreshold(),
                                    deviceInfoDTO.getTemperatureUnit(),
                                    unit
                            )
                    ));
                }else {
                    point.setAlarmThreshold(item.getAlarmThreshold());
                }
                convertedAlarmPoints.add(point);
            }
        }

        // Each text item opens and closes its own text block. newLineAtOffset inside a fresh block
        // is measured from the page origin, so every position below is absolute.
        contentStream.beginText();
        contentStream.setFont(boldFont, 34);
        contentStream.newLineAtOffset(37, 769);
        contentStream.showText(resourceBundle.getString("pdf.title"));
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(regularFont, 7);
        contentStream.newLineAtOffset(44, 734);
        contentStream.showText(resourceBundle.getString("pdf.fileCreatAt"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 7);
        contentStream.newLineAtOffset(197, 734);
        // Shows the date pattern in upper case next to the creation date, so the reader can tell
        // the order of day, month and year.
        contentStream.showText("["+ DateFormatManager.getInstance().getFormatString().toUpperCase()+"]");
        contentStream.endText();

        // The creation date is the current local time converted by the display-time manager and
        // formatted with the date-only pattern.
        String text = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat()));
        contentStream.beginText();
        contentStream.setFont(regularFont, 7);
        contentStream.newLineAtOffset(120, 734);
        contentStream.showText(text);
        contentStream.endText();

        // 绘制虚线外框
        contentStream.setLineWidth(0.2f);
        // The dash pattern set here stays in effect for later strokes until it is reset. The chart
        // legend and the plot frame reset it explicitly.
        contentStream.setLineDashPattern(new float[]{2, 2}, 0);// 设置虚线模式
        contentStream.moveTo(39, 729); // 左上角
        contentStream.lineTo(544, 729); // 右上角
        contentStream.lineTo(544, 394); // 右下角
        contentStream.lineTo(39, 394); // 左下角
        contentStream.lineTo(39, 729); // 回到左上角
        contentStream.stroke(); // 绘制线条

        //绘制外框横线
        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 677);
        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 620);
        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 500);

        //绘制外框竖线
        PdfUtils.drawVerticalLine(contentStream, 207, 620, 500);
        PdfUtils.drawVerticalLine(contentStream, 376, 620, 500);

        //绘制设备信息
        contentStream.beginText();
        contentStream.setFont(boldFont, 12);
        contentStream.newLineAtOffset(49, 713);
        contentStream.showText(resourceBundle.getString("pdf.deviceInfo"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 698);
        contentStream.showText(resourceBundle.getString("pdf.deviceName"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 698);
        // String.valueOf turns a null device type into the text "null" rather than throwing.
        contentStream.showText(String.valueOf(deviceSetDTO.getDeviceType()).trim());
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 689);
        contentStream.showText(resourceBundle.getString("pdf.serialNumber"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 689);
        contentStream.showText(String.valueOf(deviceInfoDTO.getDeviceSn()));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(217, 698);
        contentStream.showText(resourceBundle.getString("pdf.probeType"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(291, 698);

        // A sensor type of 1 is shown as the inner probe. Every other value is shown as external.
        if (deviceInfoDTO.getSensorType() == 1) {
            contentStream.showText(resourceBundle.getString("pdf.probeType.inner"));
        } else {
            contentStream.showText(resourceBundle.getString("pdf.probeType.external"));
        }

        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(217, 689);
        contentStream.showText(resourceBundle.getString("pdf.tripDesc"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(291, 689);
        // The wrap width is 195 points at font size 8, starting at x=291. Lines that wrap step
        // down 10 points each.
        float fontSize = 8;
        float margin = 195;
        String TripDescString = tripInfo.getTripDesc();
        // getStringWidth returns font units per 1000 em, so dividing by 1000 and multiplying by
        // the font size gives points. For example, a width of 30000 units gives 30000 / 1000 * 8 =
        // 240 points, which is more than 195, so the text is wrapped.
        if (regularFont.getStringWidth(TripDescString) / 1000 * fontSize > margin) {
            StringBuilder line = new StringBuilder();
            float lineWidth = 0;
            boolean isFirstLine = true;
            for (int i = 0; i < TripDescString.length(); i++) {
                String c = String.valueOf(TripDescString.charAt(i));
                // 计算字符的宽度。
                float charWidth = regularFont.getStringWidth(c) / 1000 * fontSize;
                // 检查当前行的宽度加上当前字符的宽度是否超过允许的边距宽度。
                if (lineWidth + charWidth > margin && line.length() > 0) {
                    if (isFirstLine) {
                        // 第一行文本直接显示，不调整偏移量。
                        contentStream.showText(line.toString());
                        isFirstLine = false;
                    } else {
                        // 后续行调整偏移量以实现换行效果。
                        contentStream.newLineAtOffset(0, -10);
                        contentStream.showText(line.toString());
                    }
                    // 重置当前行和行宽度。
                    line = new StringBuilder();
                    lineWidth = 0;
                }
                // 将当前字符添加到当前行。
                line.append(c);
                // 更新当前行的宽度。
                lineWidth += charWidth;
            }
            // 处理最后一行，确保最后一行的文本也被绘制。
            if (line.length() > 0) {
                if (isFirstLine) {
                    contentStream.showText(line.toString());
                } else {
                    contentStream.newLineAtOffset(0, -10);
                    contentStream.showText(line.toString());
                }
            }
        } else {
            // 如果文本长度没有超过边距，则直接显示整个文本。
            contentStream.showText(TripDescString);
        }
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(385, 698);
        contentStream.showText(resourceBundle.getString("pdf.firmware"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(459, 698);
        // The firmware field is a fixed text, not read from the device record.
        contentStream.showText("V 2.0");
        contentStream.endText();
        // Draws the alarm status summary on page one, using the raw alarm points and the limit
        // data built from the filtered points.
        PdfUtils.isShowAlarmStatus(contentStream, document, collectInterval, secondInterval, alarmPoints, limitData);
        contentStream.beginText();
        contentStream.setFont(boldFont, 12);
        contentStream.newLineAtOffset(49, 661);
        contentStream.showText(resourceBundle.getString("pdf.markEvent"));
        contentStream.endText();

        // 绘制标记事件
        PdfUtils.addMarkedDataToPDF(contentStream, deviceInfoDTO, validDataPoints, regularFont);


        // 设备配置信息
        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(49, 603);
        contentStream.showText(resourceBundle.getString("pdf.configuration"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 588);
        contentStream.showText(resourceBundle.getString("pdf.startMode"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 588);
        // Start modes 0x01, 0x02 and 0x04 map to button, software and timed start. Any other value
        // leaves the field blank.
        int startMode = deviceInfoDTO.getStartMode();
        if (startMode == 0x01) {
            contentStream.showText(resourceBundle.getString("pdf.button"));
        } else if (startMode == 0x02) {
            contentStream.showText(resourceBundle.getString("pdf.software"));
        } else if (startMode == 0x04) {
            contentStream.showText(resourceBundle.getString("pdf.timedStart"));
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 577);
        contentStream.showText(resourceBundle.getString("pdf.startDelay"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 577);
        // The start delay is printed as a number followed by the localized minute unit.
        contentStream.showText(deviceInfoDTO.getStartDelay() + resourceBundle.getString("pdf.minute"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 566);
        contentStream.showText(resourceBundle.getString("pdf.timeZone"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 566);
        contentStream.showText(String.valueOf(deviceInfoDTO.getTimeZone()));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 555);
        contentStream.showText(resourceBundle.getString("pdf.logInterval"));
        contentStream.endText();

        // A second interval of 1 or 2 makes the log interval and the elapsed time be formatted in
        // seconds.
        boolean second = false;
        if (secondInterval == 1 || secondInterval == 2) {
            second = true;
        }
        String interval = formatLogInterval(deviceInfoDTO.getCollectInterval(), second);
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 555);
        contentStream.showText(interval);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 544);
        contentStream.showText(resourceBundle.getString("pdf.stopMode"));
        contentStream.endText();

        //设备停止

        int temporaryReport = deviceInfoDTO.getTemporaryReport();
        int stopMode = deviceInfoDTO.getStopMode();
        int deviceStatus = deviceInfoDTO.getDeviceStatus();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 544);
        // The checks run in this order, and the first match wins. A temporary report with status
        // 0xfc overrides the stop mode. Software stop needs status 0x04 when the mode is 0x02.
        // Mode 0x01 still shows software when the status is 0x04. Unmatched combinations leave the
        // field blank.
        if (temporaryReport == 1 && deviceStatus == 0xfc) {
            contentStream.showText(resourceBundle.getString("pdf.temporary"));
        } else if (stopMode == 0x02 && deviceStatus == 0x04) {
            contentStream.showText(resourceBundle.getString("pdf.software"));
        } else if (stopMode == 0x01) {
            if (deviceStatus == 0x04) {
                contentStream.showText(resourceBundle.getString("pdf.software"));
            } else {
                contentStream.showText(resourceBundle.getString("pdf.button"));
            }
        } else if (stopMode == 0x04) {
            contentStream.showText("USB");
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 533);
        contentStream.showText(resourceBundle.getString("pdf.startTime"));
        contentStream.endText();

        contentStream.beginText();
        text = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(),deviceInfoTimeZone).format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat()));
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 533);
        contentStream.showText(text);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 522);
        contentStream.showText(resourceBundle.getString("pdf.stopTime"));
        contentStream.endText();

        // The stop time is the timestamp of the last entry in the unfiltered list, so it includes
        // trailing special-value readings.
        text = DataInfoUtils.convertToDisplayTime(list.get(list.size() - 1).getDataTime(),deviceInfoTimeZone).format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat()));

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 522);
        contentStream.showText(text);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 511);
        contentStream.showText(resourceBundle.getString("pdf.elapsedTime"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 511);
        contentStream.showText(String.valueOf(DeviceInfoUtils.calculateFormattedDuration(list,second))); // 计算持续时间
        contentStream.endText();

        String unitReturn = SettingsManager.getInstance().getEffectiveTempUnit();
        // Statistics use only the filtered points, converted into the unit chosen in the settings.
        // Max, min and average are therefore in the display unit.
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculateStats(DataInfoUtils.convertTemperatureToSoftwareUnit(validDataPoints,deviceInfoDTO.getTemperatureUnit(),unitReturn),sensorType);
        // 计算全局信息
        BigDecimal maxTemp = stats.getMaxTemperature(); // 最大温度
        BigDecimal minTemp = stats.getMinTemperature(); // 最小温度
        BigDecimal avgTemp = stats.getAvgTemperature(); // 平均温度
        double mktTemp = stats.getMkt();

        BigDecimal maxHumidity = stats.getMaxHumidity(); // 最大湿度
        BigDecimal minHumidity = stats.getMinHumidity(); // 最小湿度
        BigDecimal avgHumidity = stats.getAvgHumidity(); // 平均湿度

        // 报警相关信息
        Map<String, Object> tempAlarmColorMap = PdfUtils.checkAlarmColorStatus(alarmPoints, maxTemp.doubleValue(), minTemp.doubleValue(), mktTemp, avgTemp.doubleValue(), 0);
        Map<String, Object> humidityAlarmColorMap = PdfUtils.checkAlarmColorStatus(alarmPoints, maxHumidity.doubleValue(), minHumidity.doubleValue(), 0.0, avgHumidity.doubleValue(), 1);

        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(217, 603);
        // Sensor type 0 is temperature only, 1 is humidity only, and 2 is both. The temperature
        // column appears for 0 and 2.
        if (sensorType == 0 || sensorType == 2) {
            contentStream.showText(resourceBundle.getString("pdf.temperatureInfo"));
        }
        contentStream.endText();

        if (sensorType == 0 || sensorType == 2) {
            String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit();
            // The cast assumes the map holds a Boolean under this key.
            PdfUtils.setValueColor(contentStream, (Boolean) tempAlarmColorMap.get("maxRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, resourceBundle.getString("pdf.highest"), maxTemp + currentUnit, 217, 588, regularFont);
            PdfUtils.setValueColor(contentStream, (Boolean) tempAlarmColorMap.get("minRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, resourceBundle.getString("pdf.lowest"), minTemp + currentUnit, 217, 577, regularFont);
            PdfUtils.setValueColor(contentStream, (Boolean) tempAlarmColorMap.get("avgRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, resourceBundle.getString("pdf.average"), avgTemp + currentUnit, 217, 566, regularFont);
            // The mean kinetic temperature row is drawn only when the colour map contains this
            // key.
            if (tempAlarmColorMap.containsKey("mktRed")) {
                PdfUtils.setValueColor(contentStream, (Boolean) tempAlarmColorMap.get("mktRed"));
                PdfUtils.setTemperatureOrHumidityText(contentStream, resourceBundle.getString("pdf.mkt"), mktTemp + currentUnit, 217, 555, regularFont);
            }
            // Resets the fill colour to black so the red highlight from alarm values does not
            // carry over into the next text.
            contentStream.setNonStrokingColor(0, 0, 0);

            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(217, 544);
            contentStream.showText(resourceBundle.getString("pdf.alarmAt"));
            contentStream.endText();
        }

        // The first limit point with property 0 gives the time of the first temperature alarm.
        // This depends on the limit data being in time order.
        List<LimitPointDTO> filteredTemp = limitData.stream()
                .filter(limitPoint -> limitPoint.getAlarmProperty() == 0)
                .collect(Collectors.toList());

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(291, 544);
        if (!filteredTemp.isEmpty()) {
            text = DataInfoUtils.convertToDisplayTime(filteredTemp.get(0).getDataTime(),deviceInfoTimeZone).format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat()));
            contentStream.showText(text);
        } else {
            // A space is drawn instead of an empty string so the text block always contains a
            // show-text operation.
            contentStream.showText(" ");
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(217, 533);
        contentStream.showText(resourceBundle.getString("pdf.dataPoints"));
        contentStream.endText();

        // Counts every point with a non-null temperature, including special values. This count can
        // be larger than the number of points used for the statistics.
        List<DataPointDTO> filteredDataPoints = list.stream()
                .filter(dataPoint -> dataPoint.getTemperature() != null)
                .collect(Collectors.toList());

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(291, 533);
        contentStream.showText(String.valueOf(filteredDataPoints.size()));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(385, 603);
        // The humidity column appears for sensor types 1 and 2.
        if (sensorType == 1 || sensorType == 2) {
            contentStream.showText(resourceBundle.getString("pdf.humidityInfo"));
        }
        contentStream.endText();

        if (sensorType == 1 || sensorType == 2) {
            PdfUtils.setValueColor(contentStream, (Boolean) humidityAlarmColorMap.get("maxRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, resourceBundle.getString("pdf.highest"), maxHumidity + " %", 385, 588, regularFont);
            PdfUtils.setValueColor(contentStream, (Boolean) humidityAlarmColorMap.get("minRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, resourceBundle.getString("pdf.lowest"), minHumidity + " %", 385, 577, regularFont);
            PdfUtils.setValueColor(contentStream, (Boolean) humidityAlarmColorMap.get("avgRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, resourceBundle.getString("pdf.average"), avgHumidity + " %", 385, 566, regularFont);
            contentStream.setNonStrokingColor(0, 0, 0);

            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(385, 555);
            contentStream.showText(resourceBundle.getString("pdf.alarmAt"));
            contentStream.endText();
        }

        List<LimitPointDTO> filteredHumidity = limitData.stream()
                .filter(limitPointDTO -> {
                    int alarmProperty = limitPointDTO.getAlarmProperty();
                    return alarmProperty == 1;
                })
                .collect(Collectors.toList());

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(459, 555);
        if (!filteredHumidity.isEmpty()) {
            text = DataInfoUtils.convertToDisplayTime(filteredHumidity.get(0).getDataTime(),deviceInfoTimeZone).format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat()));
            contentStream.showText(text);
        } else {
            contentStream.showText(" ");
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(385, 544);
        if (sensorType == 0) {
            contentStream.showText("");
        } else if (sensorType == 1) {
            contentStream.showText(resourceBundle.getString("pdf.dataPoints"));
        } else if (sensorType == 2) {
            contentStream.showText(resourceBundle.getString("pdf.dataPoints"));
        }
        contentStream.endText();

        List<DataPointDTO> filteredHumidityDataPoints = list.stream()
                .filter(item -> item.getHumidity() != null)
                .collect(Collectors.toList());

        // When no point has humidity, a space is drawn at the count position instead.
        if (!filteredHumidityDataPoints.isEmpty()) {
            int pointCount = filteredHumidityDataPoints.size();
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(459, 544);
            if (sensorType == 0) {
                contentStream.showText("");
            } else if (sensorType == 1) {
                contentStream.showText(String.valueOf(pointCount));
            } else if (sensorType == 2) {
                contentStream.showText(String.valueOf(pointCount));
            }
            contentStream.endText();
        } else {
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(459, 544);
            contentStream.showText(" ");
            contentStream.endText();
        }

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(49, 486);
        contentStream.showText(resourceBundle.getString("pdf.alarmZone"));
        contentStream.endText();

        // Labels the rows from the highest alarm zone (H3) down through the ideal region to the
        // lowest (L3). The y steps of 10 points here must match the rows drawn by every column
        // below.
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 470);
        contentStream.showText("H3:");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 460);
        contentStream.showText("H2:");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 450);
        contentStream.showText("H1:");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 440);
        contentStream.showText(resourceBundle.getString("pdf.idealRegion"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 430);
        contentStream.showText("L1:");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 420);
        contentStream.showText("L2:");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 410);
        contentStream.showText("L3:");
        contentStream.endText();

        String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // Display unit as a code: 1 for °F and 0 otherwise, the same mapping used for the table
        // conversion.
        int tempUnit = "°F".equals(currentUnit) ? 1 : 0;
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(123, 486);
        contentStream.showText(resourceBundle.getString("pdf.alarmLimit"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 470);
        // The last argument -1 is passed the same way to every threshold row.
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "H3", tempUnit, -1);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 460);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "H2", tempUnit, -1);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 450);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "H1", tempUnit, -1);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 430);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "L1", tempUnit, -1);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 420);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "L2", tempUnit, -1);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 410);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "L3", tempUnit, -1);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(197, 486);
        contentStream.showText(resourceBundle.getString("pdf.alarmDelay"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 470);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 460);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 450);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 430);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 420);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 410);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "L3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(271, 486);
        contentStream.showText(resourceBundle.getString("pdf.alarmType"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 470);
        PdfUtils.showAlarmType(contentStream, alarmPoints, resourceBundle, "H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 460);
        PdfUtils.showAlarmType(contentStream, alarmPoints, resourceBundle, "H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 450);
        PdfUtils.showAlarmType(contentStream, alarmPoints, resourceBundle, "H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 430);
        PdfUtils.showAlarmType(contentStream, alarmPoints, resourceBundle, "L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 420);
        PdfUtils.showAlarmType(contentStream, alarmPoints, resourceBundle, "L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 410);
        PdfUtils.showAlarmType(contentStream, alarmPoints, resourceBundle, "L3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(345, 486);
        contentStream.showText(resourceBundle.getString("pdf.totalTime"));
        contentStream.endText();

        // Time spent in the alarm zones is printed in red. The ideal-region total below is
        // switched back to black.
        contentStream.setNonStrokingColor(1f, 0f, 0f);

        text = PdfUtils.calculateLimit(collectInterval, secondInterval, limitData, list, alarmPoints, "H3");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 470);
        contentStream.showText(text);
        contentStream.endText();

        text = PdfUtils.calculateLimit(collectInterval, secondInterval, limitData, list, alarmPoints, "H2");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 460);
        contentStream.showText(text);
        contentStream.endText();

        text = PdfUtils.calculateLimit(collectInterval, secondInterval, limitData, list, alarmPoints, "H1");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 450);
        contentStream.showText(text);
        contentStream.endText();

        contentStream.setNonStrokingColor(0, 0, 0);

        // The total time within limits uses list.size(), the count of all points including special
        // values.
        text = PdfUtils.calculateNonExceedingTime(collectInterval, secondInterval, limitData, list.size(), list,alarmPoints);
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 440);
        contentStream.showText(text);
        contentStream.endText();

        contentStream.setNonStrokingColor(1f, 0f, 0f);

        text = PdfUtils.calculateLimit(collectInterval, secondInterval, limitData, list, alarmPoints, "L1");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 430);
        contentStream.showText(text);
        contentStream.endText();

        text = PdfUtils.calculateLimit(collectInterval, secondInterval, limitData, list, alarmPoints, "L2");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 420);
        contentStream.showText(text);
        contentStream.endText();

        text = PdfUtils.calculateLimit(collectInterval, secondInterval, limitData, list, alarmPoints, "L3");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 410);
        contentStream.showText(text);
        contentStream.endText();

        contentStream.setNonStrokingColor(0, 0, 0);

        // 检查是否是俄语并设置偏移量
        boolean isRussian = "ru".equals(resourceBundle.getLocale().getLanguage());
        // Russian labels are wider, so the violations and status columns start further left: 420
        // instead of 427, and 476 instead of 501.
        int violationsOffset = isRussian ? 420 : 427; // 俄语时为420，其它语言为427
        int statusOffset = isRussian ? 476 : 501; // 俄语时为476，其它语言为501

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(violationsOffset, 486);
        contentStream.showText(resourceBundle.getString("pdf.violations"));
        contentStream.endText();

        contentStream.setNonStrokingColor(1f, 0f, 0f);

        // 计算并显示各个报警的触发计数
        Optional<Integer> countOptional;

        // An empty Optional prints nothing, so zones without a count stay blank.
        countOptional = PdfUtils.calculateLimitCountContinuous(limitData,alarmPoints,collectInterval,secondInterval,"H3");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(violationsOffset, 470);
        countOptional.ifPresentOrElse(
                integer -> {
                    // The lambda rewraps IOException as RuntimeException because a Consumer cannot
                    // throw checked exceptions. A write failure still ends the export.
                    try {
                        contentStream.showText(String.valueOf(integer));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }, // 如果值存在，则输出这个值
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } // 如果值不存在，则输出空字符串
        );
        contentStream.endText();

        countOptional = PdfUtils.calculateLimitCountContinuous(limitData,alarmPoints,collectInterval,secondInterval,"H2");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(violationsOffset, 460);
        countOptional.ifPresentOrElse(
                integer -> {
                    try {
                        contentStream.showText(String.valueOf(integer));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }, // 如果值存在，则输出这个值
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } // 如果值不存在，则输出空字符串
        );
        contentStream.endText();

        countOptional = PdfUtils.calculateLimitCountContinuous(limitData,alarmPoints,collectInterval,secondInterval,"H1");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(violationsOffset, 450);
        countOptional.ifPresentOrElse(
                integer -> {
                    try {
                        contentStream.showText(String.valueOf(integer));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }, // 如果值存在，则输出这个值
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } // 如果值不存在，则输出空字符串
        );
        contentStream.endText();

        countOptional = PdfUtils.calculateLimitCountContinuous(limitData,alarmPoints,collectInterval,secondInterval,"L1");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(violationsOffset, 430);
        countOptional.ifPresentOrElse(
                integer -> {
                    try {
                        contentStream.showText(String.valueOf(integer));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }, // 如果值存在，则输出这个值
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } // 如果值不存在，则输出空字符串
        );
        contentStream.endText();

        countOptional = PdfUtils.calculateLimitCountContinuous(limitData,alarmPoints,collectInterval,secondInterval,"L2");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(violationsOffset, 420);
        countOptional.ifPresentOrElse(
                integer -> {
                    try {
                        contentStream.showText(String.valueOf(integer));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }, // 如果值存在，则输出这个值
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } // 如果值不存在，则输出空字符串
        );
        contentStream.endText();

        countOptional = PdfUtils.calculateLimitCountContinuous(limitData,alarmPoints,collectInterval,secondInterval,"L3");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(violationsOffset, 410);
        countOptional.ifPresentOrElse(
                integer -> {
                    try {
                        contentStream.showText(String.valueOf(integer));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }, // 如果值存在，则输出这个值
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } // 如果值不存在，则输出空字符串
        );
        contentStream.endText();

        contentStream.setNonStrokingColor(0, 0, 0);


        // 输出状态文本的代码，使用 statusOffset 来调整 X 坐标
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(statusOffset, 486); // 更新坐标以使用 statusOffset
        contentStream.showText(resourceBundle.getString("pdf.status"));
        contentStream.endText();

        // 更新状态显示的坐标
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(statusOffset, 470);
        // Status rows use the same y positions as the threshold, delay and type rows, so each zone
        // stays on one line across the table.
        PdfUtils.showAlarmStatus(contentStream, collectInterval, secondInterval, alarmPoints,limitData, resourceBundle, "H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(statusOffset, 460);
        PdfUtils.showAlarmStatus(contentStream, collectInterval, secondInterval, alarmPoints,limitData, resourceBundle, "H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(statusOffset, 450);
        PdfUtils.showAlarmStatus(contentStream, collectInterval, secondInterval, alarmPoints, limitData,resourceBundle, "H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(statusOffset, 430);
        PdfUtils.showAlarmStatus(contentStream, collectInterval, secondInterval, alarmPoints,limitData, resourceBundle, "L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(statusOffset, 420);
        PdfUtils.showAlarmStatus(contentStream, collectInterval, secondInterval, alarmPoints,limitData, resourceBundle, "L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(statusOffset, 410);
        PdfUtils.showAlarmStatus(contentStream, collectInterval, secondInterval, alarmPoints,limitData, resourceBundle, "L3");
        contentStream.endText();


        //温湿度曲线绘制

        contentStream.setNonStrokingColor(0, 0, 0);
        contentStream.beginText();
        contentStream.setFont(regularFont, 10);
        contentStream.newLineAtOffset(30, 363);
        if (tempUnit == 0) {
            contentStream.showText("[°C]");
        } else {
            contentStream.showText("[°F]");
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 10);
        contentStream.newLineAtOffset(530, 363);
        contentStream.showText("[RH%]");
        contentStream.endText();

        // The line width and dash pattern are set before each legend sample. The dashed frame
        // above otherwise would still be in effect.
        contentStream.setLineWidth(2);
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.moveTo(87, 369);
        contentStream.lineTo(99, 369);
        contentStream.stroke();

        // RGB(0, 162, 232) divided by 255 gives about (0, 0.635, 0.91).
        contentStream.setStrokingColor(0f, 0.635f, 0.91f); // 设置颜色为 RGB(0, 162, 232)，归一化处理
        contentStream.setLineWidth(2);
        contentStream.setLineDashPattern(new float[]{}, 0);

        contentStream.moveTo(382, 369);
        contentStream.lineTo(394, 369);
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(58, 366);
        contentStream.showText(resourceBundle.getString("pdf.normal"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(353, 366);
        contentStream.showText(resourceBundle.getString("pdf.normal"));
        contentStream.endText();

        contentStream.setStrokingColor(1f, 0f, 0f);
        contentStream.moveTo(134, 369);  // 给定的直线起点
        contentStream.lineTo(146, 369);
        contentStream.stroke();

        contentStream.setStrokingColor(0f, 0f, 1f);
        contentStream.moveTo(429, 369);
        contentStream.lineTo(441, 369);
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(110, 366);
        contentStream.showText(resourceBundle.getString("pdf.alarm"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(405, 366);
        contentStream.showText(resourceBundle.getString("pdf.alarm"));
        contentStream.endText();

        // The yellow dashed samples mark errors or pauses. They use 2-point dashes and 2-point
        // gaps.
        contentStream.setStrokingColor(1f, 1f, 0f); // 设置黄色虚线的颜色
        contentStream.setLineDashPattern(new float[]{2f, 2f}, 0); // 虚线模式 2 pt 开，2 pt 关
        contentStream.moveTo(209, 369); // 虚线起点
        contentStream.lineTo(223, 369); // 虚线终点
        contentStream.stroke();

        contentStream.setStrokingColor(1f, 1f, 0f); // 黄色
        contentStream.setLineDashPattern(new float[]{2f, 2f}, 0); // 虚线模式 2 pt 开，2 pt 关
        contentStream.moveTo(504, 369); // 虚线起点
        contentStream.lineTo(518, 369); // 虚线终点
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(162, 366);
        contentStream.showText(resourceBundle.getString("pdf.errorOrPause"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(457, 366);
        contentStream.showText(resourceBundle.getString("pdf.errorOrPause"));
        contentStream.endText();

        // Resets the colour to solid black before the plot frame, so the yellow dashes do not
        // carry over.
        contentStream.setStrokingColor(0f, 0f, 0f);
        contentStream.setLineDashPattern(new float[]{}, 0);

        contentStream.setLineWidth(0.5f);
        // The plot area runs from x=58 to 518 and from y=97 to 353, which is 460 by 256 points.
        contentStream.moveTo(58, 353);  // 左上角 (58, 353)
        contentStream.lineTo(518, 353); // 右上角 (518, 353)
        contentStream.lineTo(518, 97);  // 右下角 (518, 97)
        contentStream.lineTo(58, 97);   // 左下角 (58, 97)
        contentStream.closePath();      // 闭合路径
        contentStream.stroke();         // 绘制线条

        contentStream.setLineWidth(0.1f); // 设置较细的线宽
        contentStream.setLineDashPattern(new float[]{1, 3}, 0); // 设置虚线模式：1 点实线，3 点空白

        // Draws 19 vertical grid lines at x = 81 + 23i, from 81 to 495, and 11 horizontal lines at
        // y = 105 + 24i, from 105 to 345.
        for (int i = 0; i < 19; i++) {
            if (i < 11) {
                contentStream.moveTo(58, 105 + i * 24);
                contentStream.lineTo(518, 105 + i * 24);
                contentStream.stroke();
            }
            contentStream.moveTo(81 + i * 23, 353);
            contentStream.lineTo(81 + i * 23, 97);
            contentStream.stroke();
        }

        contentStream.setLineDashPattern(new float[]{}, 0); // 重置虚线模式（实线）
        contentStream.setLineWidth(0.5f); // 设置线宽

        // 在页面底部添加线条
        contentStream.moveTo(39, 42); // 移动到左边缘
        contentStream.lineTo(544, 42); // 绘制到右边缘
        contentStream.stroke(); // 绘制线条


        // The chart uses the unfiltered list converted to the display unit, so special values also
        // reach the graph code.
        String currentTemperatureUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        List<DataPointDTO> softwareUnitDataPoints = DataInfoUtils.convertTemperatureToSoftwareUnit(list, deviceInfoDTO.getTemperatureUnit(), currentTemperatureUnit);

        // The alarm points are always copied here, even when the units match. The graph therefore
        // gets thresholds in the display unit, with temperature thresholds (property 0) converted.
        List<AlarmPointDTO> softwareAlarmPoints = new ArrayList<>();
        for (AlarmPointDTO item : alarmPoints) {
            AlarmPointDTO point = new AlarmPointDTO();
            point.setAlarmStatus(item.getAlarmStatus());
            point.setAlarmProperty(item.getAlarmProperty());
            point.setAlarmType(item.getAlarmType());
            point.setAlarmWay(item.getAlarmWay());
            point.setAlarmDelay(item.getAlarmDelay());
            point.setAlarmLabel(item.getAlarmLabel());
            point.setAlarmFlag(item.getAlarmFlag());

            if (item.getAlarmProperty() == 0 && item.getAlarmThreshold() != null) {
                // 根据温度单位转换阈值
                double convertedThreshold = DataInfoUtils.convertAlarmThreshold(
                        item.getAlarmThreshold(),
                        deviceInfoDTO.getTemperatureUnit(),
                        currentTemperatureUnit
                );
                point.setAlarmThreshold(BigDecimal.valueOf(convertedThreshold));
            } else {
                // 非温度数据直接使用原始值
                point.setAlarmThreshold(item.getAlarmThreshold());
            }
            softwareAlarmPoints.add(point);
        }


        PdfUtils.drawAxes(contentStream, softwareUnitDataPoints, softwareAlarmPoints, deviceInfoDTO, USB_TYPE, regularFont);
        PdfUtils.drawTemperatureGraph(contentStream, deviceInfoDTO, softwareUnitDataPoints, softwareAlarmPoints, deviceInfoDTO.getDeviceProperty(), regularFont);

        // The first page's stream must be closed before saving. Page one gets no further content
        // after this point.
        contentStream.close();
        //第二页绘制

        int dataPointsPerPage = 120; // 每页每列数据点的最大数量
        PDPage newPage = new PDPage(PDRectangle.A4); // 创建一个新页面
        document.addPage(newPage);
        PDPageContentStream tableContentStream = new PDPageContentStream(document, newPage);
        PdfUtils.writeFooter(tableContentStream, regularFont);
        String deviceId = deviceInfoDTO.getDeviceSn(); // 获取设备ID
        tableContentStream.beginText(); // 开始写入文本
        tableContentStream.setFont(regularFont, 8);
        tableContentStream.newLineAtOffset(29, 808); // 设置文本的位置
        tableContentStream.showText(resourceBundle.getString("pdf.deviceID") + deviceId); // 写入设备ID
        tableContentStream.endText(); // 结束文本写入
        DateFormatManager formatManager = DateFormatManager.getInstance(); // 获取日期格式管理器实例
        LocalDateTime creatDate = formatManager.convertToDisplayTime(LocalDateTime.now()); // 转换当前时间为显示时间
        String formatedCreatDate = creatDate.format(DateTimeFormatter.ofPattern(formatManager.getDateOnlyFormat())); // 格式化创建日期
        tableContentStream.beginText(); // 开始写入文本
        tableContentStream.setFont(regularFont, 8);
        tableContentStream.newLineAtOffset(29, 798); // 设置文本的位置
        tableContentStream.showText(resourceBundle.getString("pdf.fileCreatTime") + formatedCreatDate); // 写入文件创建时间
        tableContentStream.endText(); // 结束文本写入
        String timezone = formatManager.getEffectiveTimezone(); // 获取有效时区
        tableContentStream.beginText(); // 开始写入文本
        tableContentStream.setFont(regularFont, 8); // 设置文本大小
        tableContentStream.newLineAtOffset(29, 788); // 设置文本的位置
        String soutbuild = resourceBundle.getString("pdf.note1") + timezone + resourceBundle.getString("pdf.note2") + "[" + formatManager.getFormatString().toUpperCase() + "]";
        tableContentStream.showText(soutbuild); // 写入时区信息
        tableContentStream.endText(); // 结束文本写入

        tableContentStream.setLineWidth(0.2f); // 设置线宽
        tableContentStream.setStrokingColor(0, 0, 0); // 设置描边颜色为黑色

        float startX = 28; // 表格起始X坐标
        float startY = 760; // 表格起始Y坐标
        float cellWidth = 108; // 单元格宽度
        float rowHeight = 6; // 行高
        int rows = 120; // 行数
        int columns = 5; // 列数

        PdfUtils.drawHorizontalLine(tableContentStream, startX, startX + columns * cellWidth, startY+22); // 绘制水平线
        // The bottom edge of the table is 760 - 6 * 120 = 40 points.
        PdfUtils.drawHorizontalLine(tableContentStream, startX, startX + columns * cellWidth, startY - rowHeight * rows); // 绘制水平线
        for (int i = 0; i <= columns; i++) { // 绘制垂直线
            PdfUtils.drawVerticalLine(tableContentStream, startX + i * cellWidth, startY+22, startY - rowHeight * rows); // 绘制垂直线
        }

        // The header gets the unit from settings, which matches the converted values in the rows.
        PdfUtils.writeTableHeader(tableContentStream, startX, startY, cellWidth, columns, unit, sensorType, ProtocolType.USB_V1, resourceBundle, regularFont); // 写入表头
        PdfUtils.drawHorizontalLine(tableContentStream, startX, startX + columns * cellWidth, startY+6); // 绘制水平线

        int dataPointsPrinted = 0; // 已打印的数据点数量
        for (int i = 0; i < convertedDataPoints.size(); i++) {
            DataPointDTO point = convertedDataPoints.get(i); // 获取当前数据点

            // Readings fill a column top to bottom, then move right. With 120 rows, index 250
            // lands in column 2, row 10. The % columns wraps back to the first column on the next
            // page.
            int col = (i / rows) % columns; // 当前列
            int row = i % rows; // 当前行
            float cellX = startX + col * cellWidth; // 单元格X坐标
            float cellY = startY - row * rowHeight; // 单元格Y坐标

            // A non-null result marks a special reading. The same marker is written in the
            // temperature column, and in the humidity column when humidity is present.
            String specialValueStr = PdfUtils.getSpecialValueType(point.getTemperature());
            if (specialValueStr!= null){
                tableContentStream.setNonStrokingColor(0f, 0f, 0f); // 设置非描边颜色

                LocalDateTime displayTime = DataInfoUtils.convertToDisplayTime(point.getDataTime(), deviceInfoTimeZone); // 获取转换后的显示时间
                String formattedDate = displayTime.format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat())); // 格式化日期
                String formattedTime = displayTime.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss")); // 格式化时间

                PdfUtils.writeText(tableContentStream, formattedDate, cellX + 7, cellY, regularFont); // 写入日期
                PdfUtils.writeText(tableContentStream, formattedTime, cellX + 41, cellY, regularFont); // 写入时间
                PdfUtils.writeText(tableContentStream, specialValueStr, cellX + 68, cellY, regularFont); // 写入温度

                if (sensorType == 2 || sensorType == 1) {
                    PdfUtils.writeText(tableContentStream, specialValueStr, cellX + 87, cellY, regularFont); // 写入湿度
                }else {
                    PdfUtils.writeText(tableContentStream, "", cellX + 87, cellY, regularFont); // 写入湿度
                }
            }else{
                LocalDateTime displayTime = DataInfoUtils.convertToDisplayTime(point.getDataTime(), deviceInfoTimeZone); // 获取转换后的显示时间
                String formattedDate = displayTime.format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat())); // 格式化日期
                String formattedTime = displayTime.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss")); // 格式化时间
                // Alarm colouring compares against convertedAlarmPoints, whose thresholds are in
                // the same unit as the converted readings.
                boolean isTempAlarm = PdfUtils.checkAlarm(point.getTemperature(), 0, convertedAlarmPoints); // 检查温度是否报警
                boolean isHumidityAlarm = PdfUtils.checkAlarm(point.getHumidity(), 1, convertedAlarmPoints); // 检查湿度是否报警


                tableContentStream.setNonStrokingColor(0f, 0f, 0f); // 设置非描边颜色

                PdfUtils.writeText(tableContentStream, formattedDate, cellX + 7, cellY, regularFont); // 写入日期
                PdfUtils.writeText(tableContentStream, formattedTime, cellX + 41, cellY, regularFont); // 写入时间
                if (isTempAlarm) tableContentStream.setNonStrokingColor(1f, 0f, 0f); // 设置颜色为红色
                else tableContentStream.setNonStrokingColor(0f, 0f, 0f); // 设置颜色为黑色
                // Locale.US keeps a dot as the decimal separator whatever the system locale is.
                // For example, 23.46 becomes "23.5".
                PdfUtils.writeText(tableContentStream, String.format(Locale.US, "%.1f", point.getTemperature()), cellX + 68, cellY, regularFont); // 写入温度
                if (sensorType == 2 || sensorType == 1) {
                    if (isHumidityAlarm) tableContentStream.setNonStrokingColor(1f, 0f, 0f); // 设置颜色为红色
                    else tableContentStream.setNonStrokingColor(0f, 0f, 0f); // 设置颜色为黑色
                    PdfUtils.writeText(tableContentStream, String.format(Locale.US, "%.1f", point.getHumidity()), cellX + 87, cellY, regularFont); // 写入湿度
                }
            }
            // Resets the fill colour after every reading so a red value does not colour the next
            // row.
            tableContentStream.setNonStrokingColor(0f, 0f, 0f); // 设置非描边颜色

            tableContentStream.setLineDashPattern(new float[]{}, 0);  // 设置实线
            tableContentStream.setLineWidth(0.5f); // 设置线宽

            // 在底部绘制线条
            tableContentStream.moveTo(39, 32); // 移动到左边缘
            tableContentStream.lineTo(544, 32); // 绘制到右边缘
            tableContentStream.stroke(); // 绘制线条
            dataPointsPrinted++; // 更新已打印的数据点数量

            // A full page of 600 readings starts a new page with the same header block and grid.
            // dataPointsPrinted is then reset to 0.
            if (dataPointsPrinted >= dataPointsPerPage * columns) { // 如果当前页的数据点已满
                tableContentStream.close(); // 关闭当前流
                newPage = new PDPage(PDRectangle.A4); // 创建新页面
                document.addPage(newPage); // 添加新页面到文档中

                tableContentStream = new PDPageContentStream(document, newPage); // 创建新流
                tableContentStream.setLineWidth(0.2f); // 设置线宽
                tableContentStream.setStrokingColor(0, 0, 0); // 设置描边颜色为黑色
                // startY is reset to its original value, so the new page uses the same table
                // geometry.
                startY = 760; // 重置表格起始Y坐标

                tableContentStream.beginText(); // 开始写入文本
                tableContentStream.setFont(regularFont, 8);
                tableContentStream.newLineAtOffset(29, 808); // 设置文本位置
                tableContentStream.showText(resourceBundle.getString("pdf.deviceID") + deviceId); // 写入设备ID
                tableContentStream.endText(); // 结束文本写入

                // Later pages repeat the same creation date as the first table page.
                String formattedDate = creatDate.format(DateTimeFormatter.ofPattern(formatManager.getDateOnlyFormat())); // 格式化创建日期
                tableContentStream.beginText(); // 开始写入文本
                tableContentStream.setFont(regularFont, 8);
                tableContentStream.newLineAtOffset(29, 798); // 设置文本位置
                tableContentStream.showText(resourceBundle.getString("pdf.fileCreatTime") + formattedDate); // 写入文件创建时间
                tableContentStream.endText(); // 结束文本写入

                tableContentStream.beginText(); // 开始写入文本
                tableContentStream.setFont(regularFont, 8);
                tableContentStream.newLineAtOffset(29, 788); // 设置文本位置
                soutbuild = resourceBundle.getString("pdf.note1") + timezone + resourceBundle.getString("pdf.note2") + "[" + formatManager.getFormatString().toUpperCase() + "]";
                tableContentStream.showText(soutbuild); // 写入时区信息
                tableContentStream.endText(); // 结束文本写入

                PdfUtils.drawHorizontalLine(tableContentStream, startX, startX + columns * cellWidth, startY+22); // 绘制水平线
                PdfUtils.drawHorizontalLine(tableContentStream, startX, startX + columns * cellWidth, startY - rowHeight * rows); // 绘制水平线
                for (int j = 0; j <= columns; j++) { // 绘制垂直线
                    PdfUtils.drawVerticalLine(tableContentStream, startX + j * cellWidth, startY +22, startY - rowHeight * rows); // 绘制垂直线
                }

                PdfUtils.writeTableHeader(tableContentStream, startX, startY, cellWidth, columns, unit, sensorType, ProtocolType.USB_V1, resourceBundle, regularFont); // 写入表头
                PdfUtils.drawHorizontalLine(tableContentStream, startX, startX + columns * cellWidth, startY+6); // 绘制水平线
                // On later pages the footer is written after the header and grid, while on the
                // first table page it is written before them.
                PdfUtils.writeFooter(tableContentStream, regularFont);
                dataPointsPrinted = 0; // 重置已打印的数据点数量

            }
        }

        tableContentStream.close(); // 关闭内容流
        // 使用 FileChooser 让用户选择保存路径
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 PDF 文件");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF 文件 (*.pdf)", "*.pdf"));

        // 设置默认的文件名
        String deviceSn = deviceInfoDTO != null ? deviceInfoDTO.getDeviceSn() : null;
        if (deviceSn == null) {
            deviceSn = "chart";
        }
        String formattedDate = creatDate.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        String defaultFileName = deviceSn + "_" + formattedDate + ".pdf";
        fileChooser.setInitialFileName(defaultFileName);


        // 显示保存对话框
        File selectedFile = fileChooser.showSaveDialog(StageContext.primaryStage);

        if (selectedFile != null) {
            // Protection is applied only on this path, just before saving, so the permissions and
            // key length set earlier affect only the saved file.
            try {
                // 应用密码保护
                document.protect(policy);
            } catch (Exception e) {
            }

            // 保存文档到用户选择的路径
            document.save(selectedFile.getAbsolutePath());
            // The document is closed on both branches, which releases the loaded fonts and images.
            document.close();
            System.out.println("PDF 创建成功，路径为: " + selectedFile.getAbsolutePath());
        } else {
            document.close();
            System.out.println("用户取消了保存操作。");
        }
    }
}
