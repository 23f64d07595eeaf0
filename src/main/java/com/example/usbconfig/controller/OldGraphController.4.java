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
import com.example.usbconfig.util.LoggingUtils;
import com.example.usbconfig.util.PdfUtils;
import com.example.usbconfig.util.SettingsManager;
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
import java.util.function.Consumer;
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

public class OldGraphController implements Initializable, LanguageUtils.LanguageListener {

    /**
     * 导出PDF报告：第一页为设备信息、统计与曲线图，后续页为数据表格
     */
    public void exportPDF(List<DataPointDTO> list, ResourceBundle bundle) throws IOException {
        // Builds the whole report in memory and shows a save dialog at the end. Preconditions:
        // list must hold at least one point, because the stop time reads its last element and an
        // empty list throws IndexOutOfBoundsException. ConfigContext must already hold device,
        // device-set, trip and alarm data, since they are dereferenced without null checks. The
        // document is closed on both the save and the cancel path.
        PDDocument document = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);
        // 禁止修改、提取内容、填写表单和修改注释
        AccessPermission permission = new AccessPermission();
        permission.setCanModify(false);
        permission.setCanExtractContent(false);
        permission.setCanFillInForm(false);
        permission.setCanModifyAnnotations(false);
        // The owner password is a fixed literal and the user password is empty, so the file opens
        // without a password and the permission flags only limit what viewers allow. The policy is
        // built here but applied only after all pages are written.
        StandardProtectionPolicy policy = new StandardProtectionPolicy("PDF_OWNER_PASSWORD", "", permission);
        policy.setEncryptionKeyLength(128);
        policy.setPermissions(permission);
        PDPageContentStream stream = new PDPageContentStream(document, page);
        // The fonts are embedded as subsets, so only the glyphs actually shown end up in the file.
        PDType0Font boldFont = PDType0Font.load(document,
                getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-85-Bold.ttf"), true);
        PDFont regularFont = PDType0Font.load(document,
                getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-55-Regular.ttf"), true);
        PdfUtils.writeFooter(stream, regularFont);
        // A missing logo throws FileNotFoundException, which the catch below takes like any other
        // IOException. The report is then produced without a logo instead of failing.
        try (InputStream logoStream = getClass().getResourceAsStream("/assets/image/icon/demo_logo.png")) {
            if (logoStream == null) {
                throw new FileNotFoundException("Image file not found");
            }
            stream.drawImage(PDImageXObject.createFromByteArray(document, logoStream.readAllBytes(), "demo_logo"),
                    452.0F, 748.0F, 94.0F, 67.0F);
        } catch (IOException e) {
            e.printStackTrace();
        }
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        String timeZone = deviceInfoDTO.getTimeZone();
        ConfigContext.getDataInfoDTO();
        TripInfoDTO tripInfoDTO = ConfigContext.getTripInfoDTO();
        List<AlarmPointDTO> alarmPointList = ConfigContext.getAlarmInfoDTO().getAlarmPointList();
        // 排除温湿度为空或为特殊值的数据点
        List<DataPointDTO> validDataList = DataInfoUtils.convertTemperatureByDeviceConfig(list.stream()
                .filter(point -> point.getTemperature() != null && !isSpecialValue(point.getTemperature())
                        && point.getHumidity() != null && !isSpecialValue(point.getHumidity()))
                .collect(Collectors.toList()),
                deviceInfoDTO.getTemperatureUnit());
        String effectiveTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // tableDataList keeps every point, special values included, so the table can print their
        // markers. Its temperatures follow the display unit (1 for °F, 0 otherwise), not the
        // device unit.
        List<DataPointDTO> tableDataList = DataInfoUtils.convertTemperatureByDeviceConfig(list,
                "\u00b0F".equals(effectiveTempUnit) ? 1 : 0);
        // 设备温度单位与软件显示单位不一致时，需要转换报警阈值
        boolean unitDiffers = deviceInfoDTO.getTemperatureUnit().intValue() == 1 != "\u00b0F".equals(effectiveTempUnit);
        List<AlarmPointDTO> tableAlarmPoints = alarmPointList;
        if (unitDiffers) {
            tableAlarmPoints = new ArrayList<>();
            for (AlarmPointDTO alarmPoint : alarmPointList) {
                AlarmPointDTO convertedPoint = new AlarmPointDTO();
                convertedPoint.setAlarmStatus(alarmPoint.getAlarmStatus());
                convertedPoint.setAlarmProperty(alarmPoint.getAlarmProperty());
                convertedPoint.setAlarmType(alarmPoint.getAlarmType());
                convertedPoint.setAlarmWay(alarmPoint.getAlarmWay());
                convertedPoint.setAlarmDelay(alarmPoint.getAlarmDelay());
                convertedPoint.setAlarmLabel(alarmPoint.getAlarmLabel());
                convertedPoint.setAlarmFlag(alarmPoint.getAlarmFlag());
                // Only temperature thresholds (property 0) are converted. Humidity thresholds and
                // null thresholds are copied unchanged, so the copy always matches the original in
                // every field except a temperature threshold.
                if (alarmPoint.getAlarmProperty().intValue() == 0 && alarmPoint.getAlarmThreshold() != null) {
                    convertedPoint.setAlarmThreshold(BigDecimal.valueOf(DataInfoUtils.convertAlarmThreshold(
                            alarmPoint.getAlarmThreshold(), deviceInfoDTO.getTemperatureUnit().intValue(),
                            effectiveTempUnit)));
                } else {
                    convertedPoint.setAlarmThreshold(alarmPoint.getAlarmThreshold());
                }
                tableAlarmPoints.add(convertedPoint);
            }
        }
        // Limit points come from validDataList and the unconverted alarm list, both in device
        // units. The thresholds therefore need no conversion for this step.
        List<LimitPointDTO> limitPoints = AlarmTriggerUtils.listLimitData(validDataList, alarmPointList,
                ProtocolType.USB_V1);
        ProtocolType protocolType = ConfigContext.getProtocolType();
        int collectInterval = deviceInfoDTO.getCollectInterval();
        int deviceProperty = deviceInfoDTO.getDeviceProperty();
        int secondInterval = deviceSetDTO.getSecondInterval();
        stream.beginText();
        stream.setFont(boldFont, 34.0F);
        stream.newLineAtOffset(37.0F, 769.0F);
        stream.showText(bundle.getString("pdf.title"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 7.0F);
        stream.newLineAtOffset(44.0F, 734.0F);
        stream.showText(bundle.getString("pdf.fileCreatAt"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 7.0F);
        stream.newLineAtOffset(197.0F, 734.0F);
        deviceInfoDTO.getDataFormat().intValue();
        stream.showText("[" + DateFormatManager.getInstance().getFormatString().toUpperCase() + "]");
        stream.endText();
        String createdAt = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now())
                .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        stream.beginText();
        stream.setFont(regularFont, 7.0F);
        stream.newLineAtOffset(120.0F, 734.0F);
        stream.showText(createdAt);
        stream.endText();
        stream.setLineWidth(0.2F);
        stream.setLineDashPattern(new float[]{2.0F, 2.0F}, 0.0F);
        stream.moveTo(39.0F, 729.0F);
        stream.lineTo(544.0F, 729.0F);
        stream.lineTo(544.0F, 394.0F);
        stream.lineTo(39.0F, 394.0F);
        stream.lineTo(39.0F, 729.0F);
        stream.stroke();
        PdfUtils.drawHorizontalLine(stream, 39.0F, 544.0F, 677.0F);
        PdfUtils.drawHorizontalLine(stream, 39.0F, 544.0F, 620.0F);
        PdfUtils.drawHorizontalLine(stream, 39.0F, 544.0F, 500.0F);
        PdfUtils.drawVerticalLine(stream, 207.0F, 620.0F, 500.0F);
        PdfUtils.drawVerticalLine(stream, 376.0F, 620.0F, 500.0F);
        stream.beginText();
        stream.setFont(boldFont, 12.0F);
        stream.newLineAtOffset(49.0F, 713.0F);
        stream.showText(bundle.getString("pdf.deviceInfo"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 698.0F);
        stream.showText(bundle.getString("pdf.deviceName"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 698.0F);
        stream.showText(String.valueOf(deviceSetDTO.getDeviceType()).trim());
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 689.0F);
        stream.showText(bundle.getString("pdf.serialNumber"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 689.0F);
        stream.showText(String.valueOf(deviceInfoDTO.getDeviceSn()));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(217.0F, 698.0F);
        stream.showText(bundle.getString("pdf.probeType"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(291.0F, 698.0F);
        if (deviceInfoDTO.getSensorType().intValue() == 1) {
            stream.showText(bundle.getString("pdf.probeType.inner"));
        } else {
            stream.showText(bundle.getString("pdf.probeType.external"));
        }
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(217.0F, 689.0F);
        stream.showText(bundle.getString("pdf.tripDesc"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(291.0F, 689.0F);
        String tripDesc = tripInfoDTO.getTripDesc();
        float maxDescWidth = 195.0F;
        float descFontSize = 8.0F;
        // 行程描述超出宽度时按字符自动换行
        if (regularFont.getStringWidth(tripDesc) / 1000.0F * descFontSize > maxDescWidth) {
            StringBuilder lineBuilder = new StringBuilder();
            float lineWidth = 0.0F;
            boolean firstLine = true;
            // Wrapping is per character, not per word. The first line is drawn at the current text
            // position, and each later line moves 10 pt down relative to the previous one.
            for (int charIndex = 0; charIndex < tripDesc.length(); charIndex++) {
                String character = String.valueOf(tripDesc.charAt(charIndex));
                float charWidth = regularFont.getStringWidth(character) / 1000.0F * descFontSize;
                // The length check means a single character wider than the limit still goes out on
                // a line of its own, so the loop never spins on an empty line.
                if (lineWidth + charWidth > maxDescWidth && lineBuilder.length() > 0) {
                    if (firstLine) {
                        stream.showText(lineBuilder.toString());
                        firstLine = false;
                    } else {
                        stream.newLineAtOffset(0.0F, -10.0F);
                        stream.showText(lineBuilder.toString());
                    }
                    lineBuilder = new StringBuilder();
                    lineWidth = 0.0F;
                }
                lineBuilder.append(character);
                lineWidth += charWidth;
            }
            // Flushes the remainder that never reached the width limit. Without it the last line
            // of the description would be lost.
            if (lineBuilder.length() > 0) {
                if (firstLine) {
                    stream.showText(lineBuilder.toString());
                } else {
                    stream.newLineAtOffset(0.0F, -10.0F);
                    stream.showText(lineBuilder.toString());
                }
            }
        } else {
            stream.showText(tripDesc);
        }
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(385.0F, 698.0F);
        stream.showText(bundle.getString("pdf.firmware"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(459.0F, 698.0F);
        stream.showText("V 2.0");
        stream.endText();
        PdfUtils.isShowAlarmStatus(stream, document, collectInterval, secondInterval, alarmPointList, limitPoints);
        stream.beginText();
        stream.setFont(boldFont, 12.0F);
        stream.newLineAtOffset(49.0F, 661.0F);
        stream.showText(bundle.getString("pdf.markEvent"));
        stream.endText();
        PdfUtils.addMarkedDataToPDF(stream, deviceInfoDTO, validDataList, regularFont);
        stream.beginText();
        stream.setFont(boldFont, 10.0F);
        stream.newLineAtOffset(49.0F, 603.0F);
        stream.showText(bundle.getString("pdf.configuration"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 588.0F);
        stream.showText(bundle.getString("pdf.startMode"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 588.0F);
        int startMode = deviceInfoDTO.getStartMode();
        if (startMode == 1) {
            stream.showText(bundle.getString("pdf.button"));
        } else if (startMode == 2) {
            stream.showText(bundle.getString("pdf.software"));
        } else if (startMode == 4) {
            stream.showText(bundle.getString("pdf.timedStart"));
        }
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 577.0F);
        stream.showText(bundle.getString("pdf.startDelay"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 577.0F);
        stream.showText(deviceInfoDTO.getStartDelay() + bundle.getString("pdf.minute"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 566.0F);
        stream.showText(bundle.getString("pdf.timeZone"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 566.0F);
        stream.showText(String.valueOf(deviceInfoDTO.getTimeZone()));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 555.0F);
        stream.showText(bundle.getString("pdf.logInterval"));
        stream.endText();
        // Interval values 1 and 2 both switch the log interval and elapsed time to seconds. Any
        // other value uses the default unit.
        boolean useSeconds = secondInterval == 1 || secondInterval == 2;
        String logInterval = formatLogInterval(deviceInfoDTO.getCollectInterval(), useSeconds);
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 555.0F);
        stream.showText(logInterval);
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 544.0F);
        stream.showText(bundle.getString("pdf.stopMode"));
        stream.endText();
        int temporaryReport = deviceInfoDTO.getTemporaryReport();
        int stopMode = deviceInfoDTO.getStopMode();
        int deviceStatus = deviceInfoDTO.getDeviceStatus();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 544.0F);
        // The order decides the label. A temporary report with device status 252 wins over every
        // stop mode, and for stop mode 1 a device status of 4 still reads as software. A stop mode
        // outside 1, 2 and 4 leaves the cell empty.
        if (temporaryReport == 1 && deviceStatus == 252) {
            stream.showText(bundle.getString("pdf.temporary"));
        } else if (stopMode == 2 && deviceStatus == 4) {
            stream.showText(bundle.getString("pdf.software"));
        } else if (stopMode == 1) {
            if (deviceStatus == 4) {
                stream.showText(bundle.getString("pdf.software"));
            } else {
                stream.showText(bundle.getString("pdf.button"));
            }
        } else if (stopMode == 4) {
            stream.showText("USB");
        }
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 533.0F);
        stream.showText(bundle.getString("pdf.startTime"));
        stream.endText();
        stream.beginText();
        String startTimeText = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(), timeZone)
                .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 533.0F);
        stream.showText(startTimeText);
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 522.0F);
        stream.showText(bundle.getString("pdf.stopTime"));
        stream.endText();
        // The stop time is the time of the last raw point, special values included. An empty list
        // fails here.
        String stopTimeText = DataInfoUtils.convertToDisplayTime(list.get(list.size() - 1).getDataTime(), timeZone)
                .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 522.0F);
        stream.showText(stopTimeText);
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 511.0F);
        stream.showText(bundle.getString("pdf.elapsedTime"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(123.0F, 511.0F);
        stream.showText(String.valueOf(DeviceInfoUtils.calculateFormattedDuration(list, useSeconds)));
        stream.endText();
        String statsTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // Statistics use the valid points converted to the display unit, so they match the unit
        // suffix appended below.
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculateStats(DataInfoUtils.convertTemperatureToSoftwareUnit(
                validDataList, deviceInfoDTO.getTemperatureUnit(), statsTempUnit), deviceProperty);
        BigDecimal maxTemperature = stats.getMaxTemperature();
        BigDecimal minTemperature = stats.getMinTemperature();
        BigDecimal avgTemperature = stats.getAvgTemperature();
        double mkt = stats.getMkt();
        BigDecimal maxHumidity = stats.getMaxHumidity();
        BigDecimal minHumidity = stats.getMinHumidity();
        BigDecimal avgHumidity = stats.getAvgHumidity();
        // Missing statistics are passed as 0.0, so an empty valid list is compared against the
        // thresholds as zero. The last argument selects temperature (0) or humidity (1). Humidity
        // has no MKT, so 0.0 is passed for it.
        Map<String, Boolean> temperatureColors = PdfUtils.checkAlarmColorStatus(alarmPointList,
                maxTemperature != null ? maxTemperature.doubleValue() : 0.0,
                minTemperature != null ? minTemperature.doubleValue() : 0.0, mkt,
                avgTemperature != null ? avgTemperature.doubleValue() : 0.0, 0);
        Map<String, Boolean> humidityColors = PdfUtils.checkAlarmColorStatus(alarmPointList,
                maxHumidity != null ? maxHumidity.doubleValue() : 0.0,
                minHumidity != null ? minHumidity.doubleValue() : 0.0, 0.0,
                avgHumidity != null ? avgHumidity.doubleValue() : 0.0, 1);
        stream.beginText();
        stream.setFont(boldFont, 10.0F);
        stream.newLineAtOffset(217.0F, 603.0F);
        if (deviceProperty == 0 || deviceProperty == 2) {
            stream.showText(bundle.getString("pdf.temperatureInfo"));
        }
        stream.endText();
        if (deviceProperty == 0 || deviceProperty == 2) {
            String tempUnit = statsTempUnit;
            PdfUtils.setValueColor(stream, temperatureColors.get("maxRed"));
            PdfUtils.setTemperatureOrHumidityText(stream, bundle.getString("pdf.highest"), maxTemperature + tempUnit,
                    217.0F, 588.0F, regularFont);
            PdfUtils.setValueColor(stream, temperatureColors.get("minRed"));
            PdfUtils.setTemperatureOrHumidityText(stream, bundle.getString("pdf.lowest"), minTemperature + tempUnit,
                    217.0F, 577.0F, regularFont);
            PdfUtils.setValueColor(stream, temperatureColors.get("avgRed"));
            PdfUtils.setTemperatureOrHumidityText(stream, bundle.getString("pdf.average"), avgTemperature + tempUnit,
                    217.0F, 566.0F, regularFont);
            // The MKT row is drawn only when the color check returns a key for it. Otherwise row
            // 555 stays empty.
            if (temperatureColors.containsKey("mktRed")) {
                PdfUtils.setValueColor(stream, temperatureColors.get("mktRed"));
                PdfUtils.setTemperatureOrHumidityText(stream, bundle.getString("pdf.mkt"), mkt + tempUnit, 217.0F,
                        555.0F, regularFont);
            }
            // Resets the fill to black, because setValueColor may have left it red for the next
            // text.
            stream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
            stream.beginText();
            stream.setFont(regularFont, 8.0F);
            stream.newLineAtOffset(217.0F, 544.0F);
            stream.showText(bundle.getString("pdf.alarmAt"));
            stream.endText();
        }
        // The first temperature limit point is taken as the first alarm time. This assumes
        // limitPoints is in time order. A single space keeps the text object non-empty when
        // nothing was exceeded.
        List<LimitPointDTO> temperatureLimitPoints = limitPoints.stream()
                .filter(point -> point.getAlarmProperty().intValue() == 0)
                .collect(Collectors.toList());
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(291.0F, 544.0F);
        if (!temperatureLimitPoints.isEmpty()) {
            stream.showText(DataInfoUtils.convertToDisplayTime(temperatureLimitPoints.get(0).getDataTime(), timeZone)
                    .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString())));
        } else {
            stream.showText(" ");
        }
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(217.0F, 533.0F);
        stream.showText(bundle.getString("pdf.dataPoints"));
        stream.endText();
        // The data-point count includes every point with a non-null temperature, special values
        // included. It can therefore exceed the number of points the statistics used.
        List<DataPointDTO> temperaturePoints = list.stream().filter(point -> point.getTemperature() != null)
                .collect(Collectors.toList());
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(291.0F, 533.0F);
        stream.showText(String.valueOf(temperaturePoints.size()));
        stream.endText();
        stream.beginText();
        stream.setFont(boldFont, 10.0F);
        stream.newLineAtOffset(385.0F, 603.0F);
        if (deviceProperty == 1 || deviceProperty == 2) {
            stream.showText(bundle.getString("pdf.humidityInfo"));
        }
        stream.endText();
        if (deviceProperty == 1 || deviceProperty == 2) {
            PdfUtils.setValueColor(stream, humidityColors.get("maxRed"));
            PdfUtils.setTemperatureOrHumidityText(stream, bundle.getString("pdf.highest"), maxHumidity + " %", 385.0F,
                    588.0F, regularFont);
            PdfUtils.setValueColor(stream, humidityColors.get("minRed"));
            PdfUtils.setTemperatureOrHumidityText(stream, bundle.getString("pdf.lowest"), minHumidity + " %", 385.0F,
                    577.0F, regularFont);
            PdfUtils.setValueColor(stream, humidityColors.get("avgRed"));
            PdfUtils.setTemperatureOrHumidityText(stream, bundle.getString("pdf.average"), avgHumidity + " %", 385.0F,
                    566.0F, regularFont);
            stream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
            stream.beginText();
            stream.setFont(regularFont, 8.0F);
            stream.newLineAtOffset(385.0F, 555.0F);
            stream.showText(bundle.getString("pdf.alarmAt"));
            stream.endText();
        }
        List<LimitPointDTO> humidityLimitPoints = limitPoints.stream()
                .filter(point -> point.getAlarmProperty().intValue() == 1)
                .collect(Collectors.toList());
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(459.0F, 555.0F);
        if (!humidityLimitPoints.isEmpty()) {
            stream.showText(DataInfoUtils.convertToDisplayTime(humidityLimitPoints.get(0).getDataTime(), timeZone)
                    .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString())));
        } else {
            stream.showText(" ");
        }
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(385.0F, 544.0F);
        if (deviceProperty == 0) {
            stream.showText("");
        } else if (deviceProperty == 1) {
            stream.showText(bundle.getString("pdf.dataPoints"));
        } else if (deviceProperty == 2) {
            stream.showText(bundle.getString("pdf.dataPoints"));
        }
        stream.endText();
        // The humidity count uses the raw list, not validDataList. It is shown only for device
        // property 1 or 2.
        List<DataPointDTO> humidityPoints = list.stream().filter(point -> point.getHumidity() != null)
                .collect(Collectors.toList());
        if (!humidityPoints.isEmpty()) {
            int humidityCount = humidityPoints.size();
            stream.beginText();
            stream.setFont(regularFont, 8.0F);
            stream.newLineAtOffset(459.0F, 544.0F);
            if (deviceProperty == 0) {
                stream.showText("");
            } else if (deviceProperty == 1) {
                stream.showText(String.valueOf(humidityCount));
            } else if (deviceProperty == 2) {
                stream.showText(String.valueOf(humidityCount));
            }
            stream.endText();
        } else {
            stream.beginText();
            stream.setFont(regularFont, 8.0F);
            stream.newLineAtOffset(459.0F, 544.0F);
            stream.showText(" ");
            stream.endText();
        }
        // 报警区域表格
        stream.beginText();
        stream.setFont(boldFont, 8.0F);
        stream.newLineAtOffset(49.0F, 486.0F);
        stream.showText(bundle.getString("pdf.alarmZone"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 470.0F);
        stream.showText("H3:");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 460.0F);
        stream.showText("H2:");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 450.0F);
        stream.showText("H1:");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 440.0F);
        stream.showText(bundle.getString("pdf.idealRegion"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 430.0F);
        stream.showText("L1:");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 420.0F);
        stream.showText("L2:");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(49.0F, 410.0F);
        stream.showText("L3:");
        stream.endText();
        // This is the same °F test as effectiveTempUnit above, read again from settings. It drives
        // the threshold display and the axis label.
        int fahrenheitFlag = "\u00b0F".equals(SettingsManager.getInstance().getEffectiveTempUnit()) ? 1 : 0;
        stream.beginText();
        stream.setFont(boldFont, 8.0F);
        stream.newLineAtOffset(123.0F, 486.0F);
        stream.showText(bundle.getString("pdf.alarmLimit"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(128.0F, 470.0F);
        PdfUtils.showAlarmThreshold(stream, alarmPointList, "H3", fahrenheitFlag, -1);
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(128.0F, 460.0F);
        PdfUtils.showAlarmThreshold(stream, alarmPointList, "H2", fahrenheitFlag, -1);
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(128.0F, 450.0F);
        PdfUtils.showAlarmThreshold(stream, alarmPointList, "H1", fahrenheitFlag, -1);
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(128.0F, 430.0F);
        PdfUtils.showAlarmThreshold(stream, alarmPointList, "L1", fahrenheitFlag, -1);
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(128.0F, 420.0F);
        PdfUtils.showAlarmThreshold(stream, alarmPointList, "L2", fahrenheitFlag, -1);
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(128.0F, 410.0F);
        PdfUtils.showAlarmThreshold(stream, alarmPointList, "L3", fahrenheitFlag, -1);
        stream.endText();
        stream.beginText();
        stream.setFont(boldFont, 8.0F);
        stream.newLineAtOffset(197.0F, 486.0F);
        stream.showText(bundle.getString("pdf.alarmDelay"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(197.0F, 470.0F);
        PdfUtils.showAlarmDelay(stream, alarmPointList, "H3");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(197.0F, 460.0F);
        PdfUtils.showAlarmDelay(stream, alarmPointList, "H2");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(197.0F, 450.0F);
        PdfUtils.showAlarmDelay(stream, alarmPointList, "H1");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(197.0F, 430.0F);
        PdfUtils.showAlarmDelay(stream, alarmPointList, "L1");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(197.0F, 420.0F);
        PdfUtils.showAlarmDelay(stream, alarmPointList, "L2");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(197.0F, 410.0F);
        PdfUtils.showAlarmDelay(stream, alarmPointList, "L3");
        stream.endText();
        stream.beginText();
        stream.setFont(boldFont, 8.0F);
        stream.newLineAtOffset(271.0F, 486.0F);
        stream.showText(bundle.getString("pdf.alarmType"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(271.0F, 470.0F);
        PdfUtils.showAlarmType(stream, alarmPointList, bundle, "H3");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(271.0F, 460.0F);
        PdfUtils.showAlarmType(stream, alarmPointList, bundle, "H2");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(271.0F, 450.0F);
        PdfUtils.showAlarmType(stream, alarmPointList, bundle, "H1");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(271.0F, 430.0F);
        PdfUtils.showAlarmType(stream, alarmPointList, bundle, "L1");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(271.0F, 420.0F);
        PdfUtils.showAlarmType(stream, alarmPointList, bundle, "L2");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(271.0F, 410.0F);
        PdfUtils.showAlarmType(stream, alarmPointList, bundle, "L3");
        stream.endText();
        stream.beginText();
        stream.setFont(boldFont, 8.0F);
        stream.newLineAtOffset(345.0F, 486.0F);
        stream.showText(bundle.getString("pdf.totalTime"));
        stream.endText();
        // High-zone durations are drawn in red, the normal-zone duration in black, and low-zone
        // durations in red again. Each setNonStrokingColor affects all text drawn until the next
        // call.
        stream.setNonStrokingColor(1.0F, 0.0F, 0.0F);
        String h3Time = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, list, alarmPointList, "H3");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(345.0F, 470.0F);
        stream.showText(h3Time);
        stream.endText();
        String h2Time = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, list, alarmPointList, "H2");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(345.0F, 460.0F);
        stream.showText(h2Time);
        stream.endText();
        String h1Time = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, list, alarmPointList, "H1");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(345.0F, 450.0F);
        stream.showText(h1Time);
        stream.endText();
        stream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
        // The normal time takes the raw list size as the total point count, including points
        // excluded from validDataList.
        String normalTime = PdfUtils.calculateNonExceedingTime(collectInterval, secondInterval, limitPoints,
                list.size(), list, alarmPointList);
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(345.0F, 440.0F);
        stream.showText(normalTime);
        stream.endText();
        stream.setNonStrokingColor(1.0F, 0.0F, 0.0F);
        String l1Time = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, list, alarmPointList, "L1");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(345.0F, 430.0F);
        stream.showText(l1Time);
        stream.endText();
        String l2Time = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, list, alarmPointList, "L2");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(345.0F, 420.0F);
        stream.showText(l2Time);
        stream.endText();
        String l3Time = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, list, alarmPointList, "L3");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(345.0F, 410.0F);
        stream.showText(l3Time);
        stream.endText();
        stream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
        // 俄语文本较长，调整列位置
        boolean isRussian = "ru".equals(bundle.getLocale().getLanguage());
        int violationsX = isRussian ? 420 : 427;
        int statusTitleX = isRussian ? 476 : 501;
        int statusX = isRussian ? 476 : 501;
        stream.beginText();
        stream.setFont(boldFont, 8.0F);
        stream.newLineAtOffset(violationsX, 486.0F);
        stream.showText(bundle.getString("pdf.violations"));
        stream.endText();
        stream.setNonStrokingColor(1.0F, 0.0F, 0.0F);
        Optional<Integer> h3Count = PdfUtils.calculateLimitCountContinuous(limitPoints, alarmPointList,
                collectInterval, secondInterval, "H3");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(violationsX, 470.0F);
        // Consumer and Runnable cannot throw checked exceptions, so IOException is wrapped in
        // RuntimeException. It leaves exportPDF unchecked and skips the save dialog. An empty
        // Optional prints nothing, which leaves the cell blank.
        h3Count.ifPresentOrElse(count -> {
            try {
                stream.showText(String.valueOf(count));
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        }, () -> {
            try {
                stream.showText("");
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        });
        stream.endText();
        Optional<Integer> h2Count = PdfUtils.calculateLimitCountContinuous(limitPoints, alarmPointList,
                collectInterval, secondInterval, "H2");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(violationsX, 460.0F);
        h2Count.ifPresentOrElse(count -> {
            try {
                stream.showText(String.valueOf(count));
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        }, () -> {
            try {
                stream.showText("");
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        });
        stream.endText();
        Optional<Integer> h1Count = PdfUtils.calculateLimitCountContinuous(limitPoints, alarmPointList,
                collectInterval, secondInterval, "H1");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(violationsX, 450.0F);
        h1Count.ifPresentOrElse(count -> {
            try {
                stream.showText(String.valueOf(count));
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        }, () -> {
            try {
                stream.showText("");
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        });
        stream.endText();
        Optional<Integer> l1Count = PdfUtils.calculateLimitCountContinuous(limitPoints, alarmPointList,
                collectInterval, secondInterval, "L1");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(violationsX, 430.0F);
        l1Count.ifPresentOrElse(count -> {
            try {
                stream.showText(String.valueOf(count));
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        }, () -> {
            try {
                stream.showText("");
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        });
        stream.endText();
        Optional<Integer> l2Count = PdfUtils.calculateLimitCountContinuous(limitPoints, alarmPointList,
                collectInterval, secondInterval, "L2");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(violationsX, 420.0F);
        l2Count.ifPresentOrElse(count -> {
            try {
                stream.showText(String.valueOf(count));
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        }, () -> {
            try {
                stream.showText("");
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        });
        stream.endText();
        Optional<Integer> l3Count = PdfUtils.calculateLimitCountContinuous(limitPoints, alarmPointList,
                collectInterval, secondInterval, "L3");
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(violationsX, 410.0F);
        l3Count.ifPresentOrElse(count -> {
            try {
                stream.showText(String.valueOf(count));
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        }, () -> {
            try {
                stream.showText("");
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        });
        stream.endText();
        stream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
        stream.beginText();
        stream.setFont(boldFont, 8.0F);
        stream.newLineAtOffset(statusTitleX, 486.0F);
        stream.showText(bundle.getString("pdf.status"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(statusX, 470.0F);
        PdfUtils.showAlarmStatus(stream, collectInterval, secondInterval, alarmPointList, limitPoints, bundle, "H3");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(statusX, 460.0F);
        PdfUtils.showAlarmStatus(stream, collectInterval, secondInterval, alarmPointList, limitPoints, bundle, "H2");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(statusX, 450.0F);
        PdfUtils.showAlarmStatus(stream, collectInterval, secondInterval, alarmPointList, limitPoints, bundle, "H1");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(statusX, 430.0F);
        PdfUtils.showAlarmStatus(stream, collectInterval, secondInterval, alarmPointList, limitPoints, bundle, "L1");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(statusX, 420.0F);
        PdfUtils.showAlarmStatus(stream, collectInterval, secondInterval, alarmPointList, limitPoints, bundle, "L2");
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(statusX, 410.0F);
        PdfUtils.showAlarmStatus(stream, collectInterval, secondInterval, alarmPointList, limitPoints, bundle, "L3");
        stream.endText();
        stream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
        stream.beginText();
        stream.setFont(regularFont, 10.0F);
        stream.newLineAtOffset(30.0F, 363.0F);
        if (fahrenheitFlag == 0) {
            stream.showText("[\u00b0C]");
        } else {
            stream.showText("[\u00b0F]");
        }
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 10.0F);
        stream.newLineAtOffset(530.0F, 363.0F);
        stream.showText("[RH%]");
        stream.endText();
        // 曲线图例位置
        int tempNormalLineX = isRussian ? 99 : 87;
        int humiNormalLineX = isRussian ? 347 : 382;
        int tempNormalTextX = isRussian ? 58 : 58;
        int humiNormalTextX = isRussian ? 305 : 353;
        int tempAlarmLineX = isRussian ? 182 : 134;
        int humiAlarmLineX = isRussian ? 431 : 429;
        int tempAlarmTextX = isRussian ? 115 : 110;
        int humiAlarmTextX = isRussian ? 362 : 405;
        int tempErrorLineX = isRussian ? 261 : 209;
        int humiErrorLineX = isRussian ? 506 : 504;
        int tempErrorTextX = isRussian ? 197 : 162;
        int humiErrorTextX = isRussian ? 445 : 457;
        stream.setLineWidth(2.0F);
        stream.setLineDashPattern(new float[0], 0.0F);
        stream.moveTo(tempNormalLineX, 369.0F);
        stream.lineTo(tempNormalLineX + 12, 369.0F);
        stream.stroke();
        // The stroke color stays black from the start of the page, so the temperature "normal"
        // legend line is black. The humidity one that follows is blue.
        stream.setStrokingColor(0.0F, 0.635F, 0.91F);
        stream.setLineWidth(2.0F);
        stream.setLineDashPattern(new float[0], 0.0F);
        stream.moveTo(humiNormalLineX, 369.0F);
        stream.lineTo(humiNormalLineX + 12, 369.0F);
        stream.stroke();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(tempNormalTextX, 366.0F);
        stream.showText(bundle.getString("pdf.normal"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(humiNormalTextX, 366.0F);
        stream.showText(bundle.getString("pdf.normal"));
        stream.endText();
        stream.setStrokingColor(1.0F, 0.0F, 0.0F);
        stream.moveTo(tempAlarmLineX, 369.0F);
        stream.lineTo(tempAlarmLineX + 12, 369.0F);
        stream.stroke();
        stream.setStrokingColor(0.0F, 0.0F, 1.0F);
        stream.moveTo(humiAlarmLineX, 369.0F);
        stream.lineTo(humiAlarmLineX + 12, 369.0F);
        stream.stroke();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(tempAlarmTextX, 366.0F);
        stream.showText(bundle.getString("pdf.alarm"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(humiAlarmTextX, 366.0F);
        stream.showText(bundle.getString("pdf.alarm"));
        stream.endText();
        stream.setStrokingColor(1.0F, 1.0F, 0.0F);
        stream.setLineDashPattern(new float[]{2.0F, 2.0F}, 0.0F);
        stream.moveTo(tempErrorLineX, 369.0F);
        stream.lineTo(tempErrorLineX + 12, 369.0F);
        stream.stroke();
        stream.setStrokingColor(1.0F, 1.0F, 0.0F);
        stream.setLineDashPattern(new float[]{2.0F, 2.0F}, 0.0F);
        stream.moveTo(humiErrorLineX, 369.0F);
        stream.lineTo(humiErrorLineX + 12, 369.0F);
        stream.stroke();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(tempErrorTextX, 366.0F);
        stream.showText(bundle.getString("pdf.errorOrPause"));
        stream.endText();
        stream.beginText();
        stream.setFont(regularFont, 8.0F);
        stream.newLineAtOffset(humiErrorTextX, 366.0F);
        stream.showText(bundle.getString("pdf.errorOrPause"));
        stream.endText();
        // 曲线图边框与网格
        stream.setStrokingColor(0.0F, 0.0F, 0.0F);
        stream.setLineDashPattern(new float[0], 0.0F);
        stream.setLineWidth(0.5F);
        stream.moveTo(58.0F, 353.0F);
        stream.lineTo(518.0F, 353.0F);
        stream.lineTo(518.0F, 97.0F);
        stream.lineTo(58.0F, 97.0F);
        stream.closePath();
        stream.stroke();
        stream.setLineWidth(0.1F);
        stream.setLineDashPattern(new float[]{1.0F, 3.0F}, 0.0F);
        // This draws 11 horizontal grid lines at y = 105 to 345 in steps of 24, and 19 vertical
        // lines at x = 81 to 495 in steps of 23. All of them stay inside the 58..518 by 97..353
        // chart frame.
        for (int gridIndex = 0; gridIndex < 19; gridIndex++) {
            if (gridIndex < 11) {
                stream.moveTo(58.0F, 105 + gridIndex * 24);
                stream.lineTo(518.0F, 105 + gridIndex * 24);
                stream.stroke();
            }
            stream.moveTo(81 + gridIndex * 23, 353.0F);
            stream.lineTo(81 + gridIndex * 23, 97.0F);
            stream.stroke();
        }
        stream.setLineDashPattern(new float[0], 0.0F);
        stream.setLineWidth(0.5F);
        stream.moveTo(39.0F, 42.0F);
        stream.lineTo(544.0F, 42.0F);
        stream.stroke();
        String chartTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        List<DataPointDTO> chartData = DataInfoUtils.convertTemperatureToSoftwareUnit(list,
                deviceInfoDTO.getTemperatureUnit(), chartTempUnit);
        // The chart always gets its own copy of the alarm points, so the converted thresholds
        // never touch the list in ConfigContext. Temperature thresholds are converted to the
        // display unit, like the chart data.
        List<AlarmPointDTO> chartAlarmPoints = new ArrayList<>();
        for (AlarmPointDTO alarmPoint : alarmPointList) {
            AlarmPointDTO convertedPoint = new AlarmPointDTO();
            convertedPoint.setAlarmStatus(alarmPoint.getAlarmStatus());
            convertedPoint.setAlarmProperty(alarmPoint.getAlarmProperty());
            convertedPoint.setAlarmType(alarmPoint.getAlarmType());
            convertedPoint.setAlarmWay(alarmPoint.getAlarmWay());
            convertedPoint.setAlarmDelay(alarmPoint.getAlarmDelay());
            convertedPoint.setAlarmLabel(alarmPoint.getAlarmLabel());
            convertedPoint.setAlarmFlag(alarmPoint.getAlarmFlag());
            if (alarmPoint.getAlarmProperty().intValue() == 0 && alarmPoint.getAlarmThreshold() != null) {
                convertedPoint.setAlarmThreshold(BigDecimal.valueOf(DataInfoUtils.convertAlarmThreshold(
                        alarmPoint.getAlarmThreshold(), deviceInfoDTO.getTemperatureUnit().intValue(),
                        chartTempUnit)));
            } else {
                convertedPoint.setAlarmThreshold(alarmPoint.getAlarmThreshold());
            }
            chartAlarmPoints.add(convertedPoint);
        }
        PdfUtils.drawAxes(stream, chartData, chartAlarmPoints, deviceInfoDTO, protocolType, regularFont);
        PdfUtils.drawTemperatureGraph(stream, deviceInfoDTO, chartData, chartAlarmPoints,
                deviceInfoDTO.getDeviceProperty(), regularFont);
        // The first page's stream must be closed before another content stream is written, or its
        // operators are not flushed into the page.
        stream.close();
        // 数据表格页
        PDPage dataPage = new PDPage(PDRectangle.A4);
        document.addPage(dataPage);
        PDPageContentStream tableStream = new PDPageContentStream(document, dataPage);
        PdfUtils.writeFooter(tableStream, regularFont);
        String deviceSn = deviceInfoDTO.getDeviceSn();
        tableStream.beginText();
        tableStream.setFont(regularFont, 8.0F);
        tableStream.newLineAtOffset(29.0F, 808.0F);
        tableStream.showText(bundle.getString("pdf.deviceID") + deviceSn);
        tableStream.endText();
        // One timestamp is reused for every page header and for the file name, so they all show
        // the same creation time.
        LocalDateTime createTime = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now());
        String createTimeText = createTime
                .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        tableStream.beginText();
        tableStream.setFont(regularFont, 8.0F);
        tableStream.newLineAtOffset(29.0F, 798.0F);
        tableStream.showText(bundle.getString("pdf.fileCreatTime") + createTimeText);
        tableStream.endText();
        String effectiveTimezone = DateFormatManager.getInstance().getEffectiveTimezone();
        tableStream.beginText();
        tableStream.setFont(regularFont, 8.0F);
        tableStream.newLineAtOffset(29.0F, 788.0F);
        tableStream.showText(bundle.getString("pdf.note1") + effectiveTimezone + bundle.getString("pdf.note2") + "["
                + DateFormatManager.getInstance().getFormatString().toUpperCase() + "]");
        tableStream.endText();
        tableStream.setLineWidth(0.2F);
        tableStream.setStrokingColor(0.0F, 0.0F, 0.0F);
        float tableX = 28.0F;
        float tableY = 760.0F;
        float columnWidth = 108.0F;
        float rowHeight = 6.0F;
        int rowsPerColumn = 120;
        int columnCount = 5;
        // The table frame runs from y = 782 (760 + 22) down to 760 - 6 * 120 = 40, and from x = 28
        // to 28 + 5 * 108 = 568.
        PdfUtils.drawHorizontalLine(tableStream, tableX, tableX + columnCount * columnWidth, tableY + 22.0F);
        PdfUtils.drawHorizontalLine(tableStream, tableX, tableX + columnCount * columnWidth,
                tableY - rowHeight * rowsPerColumn);
        for (int columnIndex = 0; columnIndex <= columnCount; columnIndex++) {
            PdfUtils.drawVerticalLine(tableStream, tableX + columnIndex * columnWidth, tableY + 22.0F,
                    tableY - rowHeight * rowsPerColumn);
        }
        PdfUtils.writeTableHeader(tableStream, tableX, tableY, columnWidth, columnCount, effectiveTempUnit,
                deviceProperty, ProtocolType.USB_V1, bundle, regularFont);
        // The line at y = 766 separates the header text from the first data row at y = 760.
        PdfUtils.drawHorizontalLine(tableStream, tableX, tableX + columnCount * columnWidth, tableY + 6.0F);
        int rowsOnPage = 0;
        for (int index = 0; index < tableDataList.size(); index++) {
            DataPointDTO point = tableDataList.get(index);
            // Points fill a column of 120 rows, then move to the next of 5 columns. For example,
            // index 250 gives column 2 and row 10, so cellX = 28 + 216 = 244 and cellY = 760 - 60
            // = 700. The modulo restarts at column 0 on each new page, because pages break every
            // 600 indices.
            int column = index / rowsPerColumn % columnCount;
            int row = index % rowsPerColumn;
            float cellX = tableX + column * columnWidth;
            float cellY = tableY - row * rowHeight;
            String specialValueType = PdfUtils.getSpecialValueType(point.getTemperature());
            LocalDateTime displayTime = DataInfoUtils.convertToDisplayTime(point.getDataTime(), timeZone);
            if (specialValueType != null) {
                tableStream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
                String dateText = displayTime.toLocalDate()
                        .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat()));
                String timeText = displayTime.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                PdfUtils.writeText(tableStream, dateText, cellX + 7.0F, cellY, regularFont);
                PdfUtils.writeText(tableStream, timeText, cellX + 41.0F, cellY, regularFont);
                PdfUtils.writeText(tableStream, specialValueType, cellX + 68.0F, cellY, regularFont);
                // For a special value, the humidity column repeats the marker only when the device
                // records humidity (property 1 or 2). Otherwise it gets an empty string.
                if (deviceProperty != 2 && deviceProperty != 1) {
                    PdfUtils.writeText(tableStream, "", cellX + 87.0F, cellY, regularFont);
                } else {
                    PdfUtils.writeText(tableStream, specialValueType, cellX + 87.0F, cellY, regularFont);
                }
            } else {
                String dateText = displayTime.toLocalDate()
                        .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat()));
                String timeText = displayTime.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                boolean temperatureAlarm = PdfUtils.checkAlarm(point.getTemperature(), 0, tableAlarmPoints);
                boolean humidityAlarm = PdfUtils.checkAlarm(point.getHumidity(), 1, tableAlarmPoints);
                tableStream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
                PdfUtils.writeText(tableStream, dateText, cellX + 7.0F, cellY, regularFont);
                PdfUtils.writeText(tableStream, timeText, cellX + 41.0F, cellY, regularFont);
                if (temperatureAlarm) {
                    tableStream.setNonStrokingColor(1.0F, 0.0F, 0.0F);
                } else {
                    tableStream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
                }
                // Locale.US keeps the decimal point as "." whatever the system locale is. For
                // example, 23.456 prints as 23.5.
                PdfUtils.writeText(tableStream, String.format(Locale.US, "%.1f", point.getTemperature()),
                        cellX + 68.0F, cellY, regularFont);
                if (deviceProperty == 1 || deviceProperty == 2) {
                    if (humidityAlarm) {
                        tableStream.setNonStrokingColor(1.0F, 0.0F, 0.0F);
                    } else {
                        tableStream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
                    }
                    PdfUtils.writeText(tableStream, String.format(Locale.US, "%.1f", point.getHumidity()),
                            cellX + 87.0F, cellY, regularFont);
                }
            }
            // The bottom rule at y = 32 is stroked again after every row at the same spot. This
            // looks the same but adds to the page content.
            tableStream.setNonStrokingColor(0.0F, 0.0F, 0.0F);
            tableStream.setLineDashPattern(new float[0], 0.0F);
            tableStream.setLineWidth(0.5F);
            tableStream.moveTo(39.0F, 32.0F);
            tableStream.lineTo(544.0F, 32.0F);
            tableStream.stroke();
            rowsOnPage++;
            // 当前页写满后新建一页
            if (rowsOnPage >= rowsPerColumn * columnCount) {
                tableStream.close();
                PDPage nextPage = new PDPage(PDRectangle.A4);
                document.addPage(nextPage);
                tableStream = new PDPageContentStream(document, nextPage);
                tableStream.setLineWidth(0.2F);
                tableStream.setStrokingColor(0.0F, 0.0F, 0.0F);
                // tableY is never changed elsewhere, so every page redraws the frame and header at
                // the same coordinates.
                tableY = 760.0F;
                tableStream.beginText();
                tableStream.setFont(regularFont, 8.0F);
                tableStream.newLineAtOffset(29.0F, 808.0F);
                tableStream.showText(bundle.getString("pdf.deviceID") + deviceSn);
                tableStream.endText();
                String headerTimeText = createTime
                        .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
                tableStream.beginText();
                tableStream.setFont(regularFont, 8.0F);
                tableStream.newLineAtOffset(29.0F, 798.0F);
                tableStream.showText(bundle.getString("pdf.fileCreatTime") + headerTimeText);
                tableStream.endText();
                tableStream.beginText();
                tableStream.setFont(regularFont, 8.0F);
                tableStream.newLineAtOffset(29.0F, 788.0F);
                tableStream.showText(bundle.getString("pdf.note1") + effectiveTimezone + bundle.getString("pdf.note2")
                        + "[" + DateFormatManager.getInstance().getFormatString().toUpperCase() + "]");
                tableStream.endText();
                PdfUtils.drawHorizontalLine(tableStream, tableX, tableX + columnCount * columnWidth, tableY + 22.0F);
                PdfUtils.drawHorizontalLine(tableStream, tableX, tableX + columnCount * columnWidth,
                        tableY - rowHeight * rowsPerColumn);
                for (int lineIndex = 0; lineIndex <= columnCount; lineIndex++) {
                    PdfUtils.drawVerticalLine(tableStream, tableX + lineIndex * columnWidth, tableY + 22.0F,
                            tableY - rowHeight * rowsPerColumn);
                }
                PdfUtils.writeTableHeader(tableStream, tableX, tableY, columnWidth, columnCount, effectiveTempUnit,
                        deviceProperty, ProtocolType.USB_V1, bundle, regularFont);
                PdfUtils.drawHorizontalLine(tableStream, tableX, tableX + columnCount * columnWidth, tableY + 6.0F);
                // This footer is for the new page; the first table page got its footer when it was
                // created. The footer is drawn last here, after the frame.
                PdfUtils.writeFooter(tableStream, regularFont);
                rowsOnPage = 0;
            }
        }
        tableStream.close();
        // Encryption is applied only after all pages are written. If it fails, the failure is only
        // logged and the document is still saved without protection.
        try {
            document.protect(policy);
        } catch (Exception e) {
            LoggingUtils.warn("PDF\u52a0\u5bc6\u5931\u8d25: " + e.getMessage());
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("\u4fdd\u5b58 PDF \u6587\u4ef6");
        chooser.getExtensionFilters()
                .add(new FileChooser.ExtensionFilter("PDF \u6587\u4ef6 (*.pdf)", "*.pdf"));
        String fileSn = deviceInfoDTO != null ? deviceInfoDTO.getDeviceSn() : null;
        // The file name is "<serial>_yyyyMMddHHmmss.pdf", falling back to "chart" when the serial
        // is null.
        chooser.setInitialFileName((fileSn != null ? fileSn : "chart") + "_"
                + createTime.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".pdf");
        File file = chooser.showSaveDialog(StageContext.primaryStage);
        // A cancelled dialog returns null. The document is then closed without saving, which frees
        // its fonts and images.
        if (file != null) {
            document.save(file.getAbsolutePath());
            document.close();
            System.out.println("PDF \u521b\u5efa\u6210\u529f\uff0c\u8def\u5f84\u4e3a: " + file.getAbsolutePath());
        } else {
            document.close();
            System.out.println("\u7528\u6237\u53d6\u6d88\u4e86\u4fdd\u5b58\u64cd\u4f5c\u3002");
        }
    }
}
