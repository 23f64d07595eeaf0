package com.example.usbconfig.controller.Pressure;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.StageContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.LimitPointDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.PressureUnit;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.AlarmTriggerUtils;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DeviceInfoUtils;
import com.example.usbconfig.util.LanguageUtils;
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
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;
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

public class PressureGraphController implements Initializable, LanguageUtils.LanguageListener {

    /**
     * Builds a one-page A4 summary report (title, device info, statistics, alarm zones and a
     * chart), then appends data-table pages, asks the user for a save location and writes the PDF
     * there. The document is always closed, whether the user saves or cancels the dialog. The data
     * list must not be empty, because the stop time is read from its last element.
     */
    public void exportPressurePDF(List<DataPointDTO> data, ResourceBundle bundle) throws IOException {
        PDDocument document = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);
        // These permissions take effect only when the protection policy is applied at save time.
        // Until then they have no effect on the document.
        AccessPermission accessPermission = new AccessPermission();
        accessPermission.setCanModify(false);
        accessPermission.setCanExtractContent(false);
        accessPermission.setCanFillInForm(false);
        accessPermission.setCanModifyAnnotations(false);


        String ownerPassword = "OWNER_PASSWORD";

        String userPassword = "";

        StandardProtectionPolicy policy = new StandardProtectionPolicy(
            ownerPassword,
            userPassword,
            accessPermission
        );

        // Requests a 128-bit key. StandardProtectionPolicy applies AES when the key length is 128
        // and the security provider supports it.
        policy.setEncryptionKeyLength(128);

        policy.setPermissions(accessPermission);

        // Everything drawn on the first page goes through this one stream until it is closed after
        // the chart. Drawing onto the page after that close would need a new stream.
        PDPageContentStream contentStream = new PDPageContentStream(document, page);

        // Fonts are embedded as subsets (the final true argument), so only the glyphs actually
        // used are stored in the file. The files must be able to show every character of every
        // bundle string, or showText throws.
        PDFont boldFont = PDType0Font.load(document,
            this.getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-85-Bold.ttf"), true);
        PDFont normalFont = PDType0Font.load(document,
            this.getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-55-Regular.ttf"), true);

        PdfUtils.writeFooter(contentStream, normalFont);
        // If the logo resource is missing, the FileNotFoundException is caught just below and only
        // printed. The report is still produced without the logo.
        try (InputStream inputStream = this.getClass().getResourceAsStream("/assets/image/icon/demo_logo.png")) {
            if (inputStream != null) {
                PDImageXObject image = PDImageXObject.createFromByteArray(document, inputStream.readAllBytes(), "demo_logo");
                contentStream.drawImage(image, 452, 748, 94, 67);
            } else {
                throw new FileNotFoundException("Image file not found");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        String timeZone = deviceInfoDTO.getTimeZone();
        // The return value is discarded. The call is kept only for whatever effect it has inside
        // ConfigContext.
        ConfigContext.getDataInfoDTO();
        TripInfoDTO tripInfoDTO = ConfigContext.getTripInfoDTO();
        List<AlarmPointDTO> alarmPoints = ConfigContext.getAlarmInfoDTO().getAlarmPointList();


        // Keeps only the points whose temperature and pressure (held in the humidity field) are
        // both present and not special marker values. Statistics and limit detection must not see
        // placeholder readings.
        List<DataPointDTO> validData = data.stream()
                .filter(d -> d.getTemperature() != null && !isSpecialValue(d.getTemperature())
                        && d.getHumidity() != null && !isSpecialValue(d.getHumidity()))
                .collect(Collectors.toList());
        // mktDataPointDTOS feeds the statistics and uses only valid points. convertedData keeps
        // every point and is used for the elapsed-time text.
        List<DataPointDTO> mktDataPointDTOS = DataInfoUtils.convertTemperatureByDeviceConfig(validData, deviceInfoDTO.getTemperatureUnit());
        List<DataPointDTO> convertedData = DataInfoUtils.convertTemperatureByDeviceConfig(data, deviceInfoDTO.getTemperatureUnit());
        String softwareTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // The unit code passed to the converter is 1 for °F and 0 for anything else.
        int tempUnitCode = "°F".equals(softwareTempUnit) ? 1 : 0;
        // This list feeds the data-table pages. Its humidity field is overwritten with pressure in
        // the software unit, so it must not be reused where kPa values are expected.
        List<DataPointDTO> softwareConvertedData = DataInfoUtils.convertTemperatureByDeviceConfig(data, tempUnitCode);
        PressureUnit tablePressureUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
        // pressure values of the data table are shown in the software's pressure unit
        for (DataPointDTO point : softwareConvertedData) {
            // If the configured pressure symbol is not recognised, fromSymbol gives null and table
            // values stay in kPa.
            if (point.getHumidity() != null && tablePressureUnit != null) {
                point.setHumidity(tablePressureUnit.convertFromKpa(point.getHumidity()));
            }
        }

        // alarm thresholds need converting when device and software temperature units differ
        boolean needConvertAlarm = false;
        String softwareTempUnitSymbol = softwareTempUnit;

        // Device unit code 1 means °F. The thresholds need converting only when exactly one side
        // uses °F.
        if (deviceInfoDTO.getTemperatureUnit() == 1) {
            if (!"°F".equals(softwareTempUnitSymbol)) {
                needConvertAlarm = true;
            }
        } else {
            if ("°F".equals(softwareTempUnitSymbol)) {
                needConvertAlarm = true;
            }
        }

        // With no mismatch, this list is the same instance as the ConfigContext alarm list, so it
        // must not be modified.
        List<AlarmPointDTO> convertedDataFor = alarmPoints;
        if (needConvertAlarm) {
            convertedDataFor = new ArrayList<>();
            for (AlarmPointDTO alarm : alarmPoints) {
                // Copies are made so the shared alarm list is never changed. Only temperature
                // thresholds (property 0) are converted here; pressure thresholds are passed
                // through unchanged.
                AlarmPointDTO convertedAlarm = new AlarmPointDTO();

                convertedAlarm.setAlarmStatus(alarm.getAlarmStatus());
                convertedAlarm.setAlarmProperty(alarm.getAlarmProperty());
                convertedAlarm.setAlarmType(alarm.getAlarmType());
                convertedAlarm.setAlarmWay(alarm.getAlarmWay());
                convertedAlarm.setAlarmDelay(alarm.getAlarmDelay());
                convertedAlarm.setAlarmLabel(alarm.getAlarmLabel());
                convertedAlarm.setAlarmFlag(alarm.getAlarmFlag());

                if (alarm.getAlarmProperty() == 0 && alarm.getAlarmThreshold() != null) {
                    BigDecimal originalValue = alarm.getAlarmThreshold();

                    int deviceTempUnitCode = deviceInfoDTO.getTemperatureUnit();
                    double convertedValue = DataInfoUtils.convertAlarmThreshold(originalValue, deviceTempUnitCode, softwareTempUnitSymbol);

                    convertedAlarm.setAlarmThreshold(BigDecimal.valueOf(convertedValue));
                } else {
                    convertedAlarm.setAlarmThreshold(alarm.getAlarmThreshold());
                }

                convertedDataFor.add(convertedAlarm);
            }
        }

        // thresholds normalized to °C and kPa for limit detection
        List<AlarmPointDTO> totalConvertedData = new ArrayList<>();
        // Limit detection compares against AdjustedData, which is in °C with pressure in kPa. The
        // thresholds must use the same units, or alarms would fire at the wrong values.
        for (AlarmPointDTO alarm : alarmPoints) {
            AlarmPointDTO convertedAlarm = new AlarmPointDTO();

            convertedAlarm.setAlarmStatus(alarm.getAlarmStatus());
            convertedAlarm.setAlarmProperty(alarm.getAlarmProperty());
            convertedAlarm.setAlarmType(alarm.getAlarmType());
            convertedAlarm.setAlarmWay(alarm.getAlarmWay());
            convertedAlarm.setAlarmDelay(alarm.getAlarmDelay());
            convertedAlarm.setAlarmLabel(alarm.getAlarmLabel());
            convertedAlarm.setAlarmFlag(alarm.getAlarmFlag());

            // Property 0 is temperature and property 1 is pressure. A null threshold is copied
            // through unconverted.
            if (alarm.getAlarmProperty() == 0 && alarm.getAlarmThreshold() != null) {
                BigDecimal convertedThreshold = alarm.getAlarmThreshold();
                if (deviceInfoDTO.getTemperatureUnit() == 1) {
                    convertedThreshold = DataInfoUtils.fahrenheitToCelsius(alarm.getAlarmThreshold());
                }
                convertedAlarm.setAlarmThreshold(convertedThreshold);
            } else if (alarm.getAlarmProperty() == 1 && alarm.getAlarmThreshold() != null) {
                PressureUnit devicePressureUnit = PressureUnit.fromCode(deviceInfoDTO.getPressureUnit());

                // This assumes fromCode returns a non-null unit for every device pressure code; a
                // null here would fail with a NullPointerException.
                if (devicePressureUnit != PressureUnit.KPA) {
                    BigDecimal convertedThreshold = devicePressureUnit.convertTo(alarm.getAlarmThreshold(), PressureUnit.KPA);
                    convertedAlarm.setAlarmThreshold(convertedThreshold);
                } else {
                    convertedAlarm.setAlarmThreshold(alarm.getAlarmThreshold());
                }
            } else {
                convertedAlarm.setAlarmThreshold(alarm.getAlarmThreshold());
            }

            totalConvertedData.add(convertedAlarm);
        }

        // Temperatures are normalised to °C to match totalConvertedData. Pressure is passed
        // through as stored, which is treated as kPa here.
        List<DataPointDTO> AdjustedData = validData.stream()
                .map(dataPoint -> {
                    DataPointDTO adjustedPoint = new DataPointDTO();
                    adjustedPoint.setDataNum(dataPoint.getDataNum());
                    adjustedPoint.setDataTime(dataPoint.getDataTime());

                    if (dataPoint.getTemperature() != null) {
                        if (deviceInfoDTO.getTemperatureUnit() == 1) {
                            adjustedPoint.setTemperature(DataInfoUtils.fahrenheitToCelsius(dataPoint.getTemperature()));
                        } else {
                            adjustedPoint.setTemperature(dataPoint.getTemperature());
                        }
                    }
                    adjustedPoint.setHumidity(dataPoint.getHumidity());

                    return adjustedPoint;
                })
                .collect(Collectors.toList());

        // limitPoints is computed once and then reused by the alarm times, zone totals, violation
        // counts and status cells below, so all of them agree.
        List<LimitPointDTO> limitPoints = AlarmTriggerUtils.listLimitData(AdjustedData, totalConvertedData, ProtocolType.PRE_V1);
        ProtocolType protocolType = ProtocolType.PRE_V1;
        int collectInterval = deviceInfoDTO.getCollectInterval();
        // The value from getPlaceholder selects which channels are shown throughout the report. 1
        // shows temperature only, 4 pressure only, 5 both, and 0 leaves the pressure table header
        // blank. The same value is also passed to calculateStats.
        int delay = deviceSetDTO.getPlaceholder();
        int secondInterval = deviceSetDTO.getSecondInterval();
        contentStream.beginText();
        contentStream.setFont(boldFont, 34);
        contentStream.newLineAtOffset(37, 769);
        contentStream.showText(bundle.getString("pdf.title"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 7);
        contentStream.newLineAtOffset(44, 734);
        contentStream.showText(bundle.getString("pdf.fileCreatAt"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 7);
        contentStream.newLineAtOffset(197, 734);
        int dataFormat = deviceInfoDTO.getDataFormat();
        String format = DateFormatManager.getInstance().getFormatString();
        // The header shows the pattern used for every date on the report, in upper case. For
        // example, "yyyy-MM-dd HH:mm:ss" is shown as "[YYYY-MM-DD HH:MM:SS]".
        contentStream.showText("[" + format.toUpperCase() + "]");
        contentStream.endText();

        LocalDateTime localDateTime = LocalDateTime.now();
        localDateTime = DateFormatManager.getInstance().convertToDisplayTime(localDateTime);

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());

        String formattedDateTime = localDateTime.format(formatter);
        contentStream.beginText();
        contentStream.setFont(normalFont, 7);
        contentStream.newLineAtOffset(120, 734);
        contentStream.showText(formattedDateTime);
        contentStream.endText();

        // Draws a dashed outline around the information area. The dash pattern stays active until
        // it is reset to an empty array.
        contentStream.setLineWidth(0.2f);
        contentStream.setLineDashPattern(new float[]{ 2, 2 }, 0);
        contentStream.moveTo(39, 729);
        contentStream.lineTo(544, 729);
        contentStream.lineTo(544, 394);
        contentStream.lineTo(39, 394);
        contentStream.lineTo(39, 729);
        contentStream.stroke();

        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 677);

        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 620);

        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 500);

        PdfUtils.drawVerticalLine(contentStream, 207, 620, 500);

        PdfUtils.drawVerticalLine(contentStream, 376, 620, 500);


        contentStream.beginText();
        contentStream.setFont(boldFont, 12);
        contentStream.newLineAtOffset(49, 713);
        contentStream.showText(bundle.getString("pdf.deviceInfo"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 698);
        contentStream.showText(bundle.getString("pdf.deviceName"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 698);
        String deviceType = String.valueOf(deviceSetDTO.getDeviceType());
        contentStream.showText(deviceType.trim());
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 689);
        contentStream.showText(bundle.getString("pdf.serialNumber"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 689);
        String deviceSn = String.valueOf(deviceInfoDTO.getDeviceSn());
        contentStream.showText(deviceSn);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(217, 698);
        contentStream.showText(bundle.getString("pdf.probeType"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(291, 698);
        int sensorType = deviceInfoDTO.getSensorType();
        if (sensorType == 1) {
            contentStream.showText(bundle.getString("pdf.probeType.inner"));
        } else {
            contentStream.showText(bundle.getString("pdf.probeType.external"));
        }
        contentStream.endText();


        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(217, 689);
        contentStream.showText(bundle.getString("pdf.tripDesc"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(291, 689);
        String tripDesc = tripInfoDTO.getTripDesc();

        float maxWidth = 195.0f;
        float fontSize = 8f;
        float lineHeight = 10f;

        // wrap the description character by character when it exceeds the column width
        if (normalFont.getStringWidth(tripDesc) / 1000 * fontSize > maxWidth) {
            StringBuilder currentLine = new StringBuilder();
            float currentLineWidth = 0f;
            boolean isFirstLine = true;

            for (int i = 0; i < tripDesc.length(); i++) {
                String currentChar = String.valueOf(tripDesc.charAt(i));
                float charWidth = normalFont.getStringWidth(currentChar) / 1000 * fontSize;

                // A line is broken only if it already has a character, so a single character wider
                // than the column is still emitted rather than looping forever. Later lines move
                // down 10 pt each with relative newLineAtOffset calls.
                if (currentLineWidth + charWidth > maxWidth && currentLine.length() > 0) {
                    if (isFirstLine) {
                        contentStream.showText(currentLine.toString());
                        isFirstLine = false;
                    } else {
                        contentStream.newLineAtOffset(0, -lineHeight);
                        contentStream.showText(currentLine.toString());
                    }

                    currentLine = new StringBuilder();
                    currentLineWidth = 0f;
                }

                currentLine.append(currentChar);
                currentLineWidth += charWidth;
            }

            if (currentLine.length() > 0) {
                if (isFirstLine) {
                    contentStream.showText(currentLine.toString());
                } else {
                    contentStream.newLineAtOffset(0, -lineHeight);
                    contentStream.showText(currentLine.toString());
                }
            }
        } else {
            contentStream.showText(tripDesc);
        }

        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(385, 698);
        contentStream.showText(bundle.getString("pdf.firmware"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(459, 698);
        contentStream.showText("V 2.0");
        contentStream.endText();


        // This must run before the "mark event" heading and the configuration blocks, because it
        // draws into the same first-page stream.
        PdfUtils.isShowAlarmStatus(contentStream, document, collectInterval, secondInterval, totalConvertedData, limitPoints);

        contentStream.beginText();
        contentStream.setFont(boldFont, 12);
        contentStream.newLineAtOffset(49, 661);
        contentStream.showText(bundle.getString("pdf.markEvent"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(49, 603);
        contentStream.showText(bundle.getString("pdf.configuration"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 588);
        contentStream.showText(bundle.getString("pdf.startMode"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 588);
        int startMode = deviceInfoDTO.getStartMode();
        // Start modes other than 1, 2 and 4 leave the value cell empty.
        if (startMode == 1) {
            contentStream.showText(bundle.getString("pdf.button"));
        } else if (startMode == 2) {
            contentStream.showText(bundle.getString("pdf.software"));
        } else if (startMode == 4) {
            contentStream.showText(bundle.getString("pdf.timedStart"));
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 577);
        contentStream.showText(bundle.getString("pdf.startDelay"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 577);
        contentStream.showText(deviceInfoDTO.getStartDelay() + bundle.getString("pdf.minute"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 566);
        contentStream.showText(bundle.getString("pdf.timeZone"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 566);
        String timeZoneText = String.valueOf(deviceInfoDTO.getTimeZone());
        contentStream.showText(timeZoneText);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 555);
        contentStream.showText(bundle.getString("pdf.logInterval"));
        contentStream.endText();

        boolean showSeconds = (secondInterval == 1 || secondInterval == 2);
        String formattedInterval = formatLogInterval(deviceInfoDTO.getCollectInterval(), showSeconds);

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 555);
        contentStream.showText(formattedInterval);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 544);
        contentStream.showText(bundle.getString("pdf.stopMode"));
        contentStream.endText();

        int temporaryReport = deviceInfoDTO.getTemporaryReport();
        int stopMode = deviceInfoDTO.getStopMode();
        int deviceStatus = deviceInfoDTO.getDeviceStatus();
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 544);
        // Status 252 together with the temporary-report flag takes precedence over the stop mode.
        // Combinations not listed here leave the value cell empty.
        if (temporaryReport == 1 && deviceStatus == 252) {
            contentStream.showText(bundle.getString("pdf.temporary"));
        } else {
            if (stopMode == 2 && deviceStatus == 4) {
                contentStream.showText(bundle.getString("pdf.software"));

            } else if (stopMode == 1) {
                if (deviceStatus == 4) {
                    contentStream.showText(bundle.getString("pdf.software"));

                } else {
                    contentStream.showText(bundle.getString("pdf.button"));

                }

            } else if (stopMode == 4) {
                contentStream.showText("USB");

            }
        }
        contentStream.endText();


        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 533);
        contentStream.showText(bundle.getString("pdf.startTime"));
        contentStream.endText();

        contentStream.beginText();
        LocalDateTime startTime = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(), timeZone);
        String timeString = startTime.format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 533);
        contentStream.showText(timeString);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 522);
        contentStream.showText(bundle.getString("pdf.stopTime"));
        contentStream.endText();

        // This throws if data is empty. The stop time is the timestamp of the last record, not the
        // device stop time.
        String timeString1 = DataInfoUtils.convertToDisplayTime(data.get(data.size() - 1).getDataTime(), timeZone)
                .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 522);
        contentStream.showText(timeString1);
        contentStream.endText();


        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 511);
        contentStream.showText(bundle.getString("pdf.elapsedTime"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(123, 511);
        String resultTime = String.valueOf(DeviceInfoUtils.calculateFormattedDuration(convertedData, showSeconds));
        contentStream.showText(resultTime);
        contentStream.endText();


        String effectiveTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // Statistics are computed from valid points converted to the software temperature unit.
        // Their pressure values are not converted, so max, min and average pressure are in
        // whatever unit the points carry.
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.calculateStats(DataInfoUtils.convertTemperatureToSoftwareUnit(mktDataPointDTOS,
                deviceInfoDTO.getTemperatureUnit(), effectiveTempUnit), delay);

        BigDecimal maxTemperature = stats.getMaxTemperature();
        BigDecimal minTemperature = stats.getMinTemperature();
        BigDecimal avgTemperature = stats.getAvgTemperature();
        double mktTemperature = stats.getMkt();

        BigDecimal maxHumidity = stats.getMaxHumidity();
        BigDecimal minHumidity = stats.getMinHumidity();
        BigDecimal avgHumidity = stats.getAvgHumidity();
        String tempUnitText = softwareTempUnit;
        String softwarePressureUnit = SettingsManager.getInstance().getEffectivePressureUnit();

        // Compares statistics in the software temperature unit against thresholds in °C held in
        // totalConvertedData. The colours agree only when the software unit is °C.
        Map<String, Boolean> tempAlarmStatus = PdfUtils.checkAlarmColorStatus(totalConvertedData,
                maxTemperature.doubleValue(), minTemperature.doubleValue(), mktTemperature, avgTemperature.doubleValue(), 0);
        // Null pressure statistics are replaced with 0 so the comparison can still run. The
        // trailing argument selects property 1, pressure.
        Map<String, Boolean> pressureAlarmStatus = PdfUtils.checkAlarmColorStatus(totalConvertedData,
                maxHumidity != null ? maxHumidity.doubleValue() : 0,
                minHumidity != null ? minHumidity.doubleValue() : 0,
                0.0, avgHumidity != null ? avgHumidity.doubleValue() : 0, 1);

        PressureUnit pressureUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
        if (pressureUnit == null) {
            pressureUnit = PressureUnit.KPA;
        }
        PressureUnit devicePressureUnit = PressureUnit.fromCode(deviceInfoDTO.getPressureUnit());
        final PressureUnit finalPressureUnit = pressureUnit;
        // pressureConverter is defined here but never applied below; the pressure statistics are
        // printed without it.
        Function<BigDecimal, BigDecimal> pressureConverter = (bigDecimal) -> {
            if (devicePressureUnit != finalPressureUnit) {
                return devicePressureUnit.convertTo(bigDecimal, finalPressureUnit);
            } else {
                return bigDecimal;
            }
        };
        BigDecimal maxPressure = stats.getMaxHumidity();
        BigDecimal minPressure = stats.getMinHumidity();
        BigDecimal avgPressure = stats.getAvgHumidity();

        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(217, 603);
        // The temperature block is drawn only when temperature is being shown (1 or 5). The
        // beginText/endText pair still runs, leaving an empty text object.
        if (delay == 1 || delay == 5) {
            contentStream.showText(bundle.getString("pdf.temperatureInfo"));
        }
        contentStream.endText();

        if (delay == 1 || delay == 5) {
            PdfUtils.setValueColor(contentStream, tempAlarmStatus.get("maxRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.highest"), maxTemperature + tempUnitText, 217, 588, normalFont);

            PdfUtils.setValueColor(contentStream, tempAlarmStatus.get("minRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.lowest"), minTemperature + tempUnitText, 217, 577, normalFont);

            PdfUtils.setValueColor(contentStream, tempAlarmStatus.get("avgRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.average"), avgTemperature + tempUnitText, 217, 566, normalFont);

            // The MKT row appears only when checkAlarmColorStatus returned a "mktRed" entry.
            if (tempAlarmStatus.containsKey("mktRed")) {
                PdfUtils.setValueColor(contentStream, tempAlarmStatus.get("mktRed"));
                PdfUtils.setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.mkt"), mktTemperature + tempUnitText, 217, 555, normalFont);

            }

            // The fill colour is reset after the coloured values, so later text is black.
            contentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);

            contentStream.beginText();
            contentStream.setFont(normalFont, 8);
            contentStream.newLineAtOffset(217, 544);
            contentStream.showText(bundle.getString("pdf.alarmAt"));
            contentStream.endText();

        }


        // Only the first temperature limit point is shown, as the "alarm at" time. The " "
        // fallback keeps the cell non-empty when there is none.
        List<LimitPointDTO> tempAlarms = limitPoints.stream()
                .filter(alarm -> alarm.getAlarmProperty() == 0)
                .collect(Collectors.toList());
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(291, 544);

        if (!tempAlarms.isEmpty()) {
            String tempAlarmTime = DataInfoUtils.convertToDisplayTime(tempAlarms.get(0).getDataTime(), timeZone)
                    .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));

            contentStream.showText(tempAlarmTime);
        } else {
            contentStream.showText(" ");
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(217, 533);
        if (delay == 1 || delay == 5) {
            contentStream.showText(bundle.getString("pdf.dataPoints"));
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(291, 533);

        // This counts all raw records with a temperature, including special values, unlike
        // validData.
        List<DataPointDTO> msgs = data.stream()
                .filter(dataPointDTO -> dataPointDTO.getTemperature() != null)
                .collect(Collectors.toList());
        String tempCountText = "";
        if (!msgs.isEmpty() && (delay == 1 || delay == 5)) {
            tempCountText = String.valueOf(msgs.size());
        } else {
            tempCountText = " ";
        }

        contentStream.showText(tempCountText);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(385, 603);
        if (delay == 4 || delay == 5) {
            contentStream.showText(bundle.getString("pdf.pressureInfo"));
        }
        contentStream.endText();

        if (delay == 4 || delay == 5) {
            PdfUtils.setValueColor(contentStream, pressureAlarmStatus.get("maxRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.highest"), maxPressure + softwarePressureUnit, 385, 588, normalFont);

            PdfUtils.setValueColor(contentStream, pressureAlarmStatus.get("minRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.lowest"), minPressure + softwarePressureUnit, 385, 577, normalFont);

            PdfUtils.setValueColor(contentStream, pressureAlarmStatus.get("avgRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.average"), avgPressure + softwarePressureUnit, 385, 566, normalFont);
            contentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);
            contentStream.beginText();
            contentStream.setFont(normalFont, 8);
            contentStream.newLineAtOffset(385, 555);
            contentStream.showText(bundle.getString("pdf.alarmAt"));
            contentStream.endText();

        }

        List<LimitPointDTO> pressureAlarms = limitPoints.stream()
                .filter(alarm -> alarm.getAlarmProperty() == 1)
                .collect(Collectors.toList());

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(459, 555);

        if (!pressureAlarms.isEmpty()) {
            String pressureAlarmTime = DataInfoUtils.convertToDisplayTime(pressureAlarms.get(0).getDataTime(), timeZone)
                    .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));

            contentStream.showText(pressureAlarmTime);
        } else {
            contentStream.showText(" ");
        }
        contentStream.endText();


        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(385, 544);
        if (delay == 4 || delay == 5) {
            contentStream.showText(bundle.getString("pdf.dataPoints"));
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(459, 544);

        // This counts all raw records with a pressure value, including special values.
        List<DataPointDTO> msgs2 = data.stream()
                .filter(dataPointDTO -> dataPointDTO.getHumidity() != null)
                .collect(Collectors.toList());
        String pressureCountText = "";
        if (!msgs2.isEmpty() && (delay == 4 || delay == 5)) {
            pressureCountText = String.valueOf(msgs2.size());
        } else {
            pressureCountText = " ";
        }

        contentStream.showText(pressureCountText);
        contentStream.endText();


        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(49, 486);
        contentStream.showText(bundle.getString("pdf.alarmZone"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 470);
        contentStream.showText("H3" + ":");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 460);
        contentStream.showText("H2" + ":");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 450);
        contentStream.showText("H1" + ":");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 440);
        contentStream.showText(bundle.getString("pdf.idealRegion"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 430);
        contentStream.showText("L1" + ":");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 420);
        contentStream.showText("L2" + ":");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(49, 410);
        contentStream.showText("L3" + ":");
        contentStream.endText();

        // The zone thresholds use the software temperature unit but the device pressure code. The
        // chart legend below uses the same pair.
        boolean needFahrenheitIn = "°F".equals(SettingsManager.getInstance().getEffectiveTempUnit());
        int tempUnit_ = needFahrenheitIn ? 1 : 0;
        int pressureUnit_ = deviceInfoDTO.getPressureUnit();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(123, 486);
        contentStream.showText(bundle.getString("pdf.alarmLimit"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(128, 470);
        // This receives the original, unconverted alarmPoints, and the units are passed so the
        // threshold text is formatted for them.
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "H3", tempUnit_, pressureUnit_);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(128, 460);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "H2", tempUnit_, pressureUnit_);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(128, 450);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "H1", tempUnit_, pressureUnit_);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(128, 430);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "L1", tempUnit_, pressureUnit_);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(128, 420);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "L2", tempUnit_, pressureUnit_);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(128, 410);
        PdfUtils.showAlarmThreshold(contentStream, alarmPoints, "L3", tempUnit_, pressureUnit_);
        contentStream.endText();


        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(197, 486);
        contentStream.showText(bundle.getString("pdf.alarmDelay"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(197, 470);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(197, 460);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(197, 450);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(197, 430);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(197, 420);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(197, 410);
        PdfUtils.showAlarmDelay(contentStream, alarmPoints, "L3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(271, 486);
        contentStream.showText(bundle.getString("pdf.alarmType"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(271, 470);
        PdfUtils.showAlarmType(contentStream, alarmPoints, bundle, "H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(271, 460);
        PdfUtils.showAlarmType(contentStream, alarmPoints, bundle, "H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(271, 450);
        PdfUtils.showAlarmType(contentStream, alarmPoints, bundle, "H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(271, 430);
        PdfUtils.showAlarmType(contentStream, alarmPoints, bundle, "L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(271, 420);
        PdfUtils.showAlarmType(contentStream, alarmPoints, bundle, "L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(271, 410);
        PdfUtils.showAlarmType(contentStream, alarmPoints, bundle, "L3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(345, 486);
        contentStream.showText(bundle.getString("pdf.totalTime"));
        contentStream.endText();

        // The zone totals for H1 to H3 and L1 to L3 are drawn in red. The ideal-region total in
        // between is switched back to black.
        contentStream.setNonStrokingColor(1.0f, 0.0f, 0.0f);

        String h3Result = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, data, alarmPoints, "H3");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(345, 470);
        contentStream.showText(h3Result);
        contentStream.endText();

        String h2Result = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, data, alarmPoints, "H2");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(345, 460);
        contentStream.showText(h2Result);
        contentStream.endText();

        String h1Result = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, data, alarmPoints, "H1");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(345, 450);
        contentStream.showText(h1Result);
        contentStream.endText();

        contentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);

        // The ideal-region time is derived from the total record count and the limit points, as
        // the time not spent beyond any limit.
        String ideal = PdfUtils.calculateNonExceedingTime(collectInterval, secondInterval, limitPoints, data.size(), data, alarmPoints);

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(345, 440);
        contentStream.showText(ideal);
        contentStream.endText();

        contentStream.setNonStrokingColor(1.0f, 0.0f, 0.0f);

        String l1Result = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, data, alarmPoints, "L1");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(345, 430);
        contentStream.showText(l1Result);
        contentStream.endText();

        String l2Result = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, data, alarmPoints, "L2");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(345, 420);
        contentStream.showText(l2Result);
        contentStream.endText();

        String l3Result = PdfUtils.calculateLimit(collectInterval, secondInterval, limitPoints, data, alarmPoints, "L3");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(345, 410);
        contentStream.showText(l3Result);
        contentStream.endText();

        contentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);

        // Russian labels are longer, so the violation and status columns start further left.
        boolean isRussian = "ru".equals(bundle.getLocale().getLanguage());
        
        int adjustedViolationX = isRussian ? 420 : 427;
        int adjustedStatusHeaderX = isRussian ? 476 : 501;
        int adjustedStatusX = isRussian ? 476 : 501;

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(adjustedViolationX, 486);
        contentStream.showText(bundle.getString("pdf.violations"));
        contentStream.endText();

        contentStream.setNonStrokingColor(1.0f, 0.0f, 0.0f);

        // An empty Optional prints nothing. The lambdas rethrow IOException as RuntimeException
        // because ifPresentOrElse cannot throw checked exceptions.
        Optional<Integer> h3Count =
                PdfUtils.calculateLimitCountContinuous(limitPoints, totalConvertedData, collectInterval, secondInterval, "H3");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedViolationX, 470);
        h3Count.ifPresentOrElse(
                count -> {
                    try {
                        contentStream.showText(String.valueOf(count));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                },
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
        );
        contentStream.endText();

        Optional<Integer> h2Count =
                PdfUtils.calculateLimitCountContinuous(limitPoints, totalConvertedData, collectInterval, secondInterval, "H2");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedViolationX, 460);
        h2Count.ifPresentOrElse(
                count -> {
                    try {
                        contentStream.showText(String.valueOf(count));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                },
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
        );
        contentStream.endText();

        Optional<Integer> h1Count =
                PdfUtils.calculateLimitCountContinuous(limitPoints, totalConvertedData, collectInterval, secondInterval, "H1");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedViolationX, 450);
        h1Count.ifPresentOrElse(
                count -> {
                    try {
                        contentStream.showText(String.valueOf(count));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                },
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
        );
        contentStream.endText();


        Optional<Integer> l1Count =
                PdfUtils.calculateLimitCountContinuous(limitPoints, totalConvertedData, collectInterval, secondInterval, "L1");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedViolationX, 430);
        l1Count.ifPresentOrElse(
                count -> {
                    try {
                        contentStream.showText(String.valueOf(count));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                },
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
        );
        contentStream.endText();

        Optional<Integer> l2Count =
                PdfUtils.calculateLimitCountContinuous(limitPoints, totalConvertedData, collectInterval, secondInterval, "L2");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedViolationX, 420);
        l2Count.ifPresentOrElse(
                count -> {
                    try {
                        contentStream.showText(String.valueOf(count));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                },
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
        );
        contentStream.endText();

        Optional<Integer> l3Count =
                PdfUtils.calculateLimitCountContinuous(limitPoints, totalConvertedData, collectInterval, secondInterval, "L3");
        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedViolationX, 410);
        l3Count.ifPresentOrElse(
                count -> {
                    try {
                        contentStream.showText(String.valueOf(count));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                },
                () -> {
                    try {
                        contentStream.showText("");
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
        );
        contentStream.endText();

        contentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(adjustedStatusHeaderX, 486);
        contentStream.showText(bundle.getString("pdf.status"));
        contentStream.endText();


        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedStatusX, 470);
        PdfUtils.showAlarmStatus(contentStream,  collectInterval, secondInterval, totalConvertedData, limitPoints, bundle, "H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedStatusX, 460);
        PdfUtils.showAlarmStatus(contentStream,  collectInterval, secondInterval, totalConvertedData, limitPoints, bundle, "H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedStatusX, 450);
        PdfUtils.showAlarmStatus(contentStream,  collectInterval, secondInterval, totalConvertedData, limitPoints, bundle, "H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedStatusX, 430);
        PdfUtils.showAlarmStatus(contentStream,  collectInterval, secondInterval, totalConvertedData, limitPoints, bundle, "L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedStatusX, 420);
        PdfUtils.showAlarmStatus(contentStream,  collectInterval, secondInterval, totalConvertedData, limitPoints, bundle, "L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(adjustedStatusX, 410);
        PdfUtils.showAlarmStatus(contentStream,  collectInterval, secondInterval, totalConvertedData, limitPoints, bundle, "L3");
        contentStream.endText();


        contentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);


        contentStream.beginText();
        contentStream.setFont(normalFont, 10);
        contentStream.newLineAtOffset(30, 363);

        // The chart unit labels use the software temperature unit but the device pressure code.
        // Code 0 is psi, 1 is bar, and anything else is kPa.
        if (tempUnit_ == 0) {
            contentStream.showText("[°C]");
        } else {
            contentStream.showText("[°F]");
        }


        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 10);
        contentStream.newLineAtOffset(530, 363);

        if (pressureUnit_ == 0) {
            contentStream.showText("[psi]");
        } else if (pressureUnit_ == 1) {
            contentStream.showText("[bar]");
        } else {
            contentStream.showText("[kPa]");
        }
        contentStream.endText();

        // Legend positions move for Russian because the label widths change. Each sample line is
        // 12 pt long and sits 3 pt above the label baseline.
        int tempLineX = isRussian ? 99 : 87;
        int pressureLineX = isRussian ? 347 : 382;
        int tempLabelX = isRussian ? 58 : 58;
        int pressureLabelX = isRussian ? 305 : 353;

        // The stroking colour is still whatever was set before this point, since only fill colours
        // have been changed so far.
        contentStream.setLineWidth(2f);
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.moveTo(tempLineX, 369);
        contentStream.lineTo(tempLineX + 12, 369);
        contentStream.stroke();

        contentStream.setStrokingColor(0.0f, 0.635f, 0.91f);
        contentStream.setLineWidth(2f);
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.moveTo(pressureLineX, 369);
        contentStream.lineTo(pressureLineX + 12, 369);
        contentStream.stroke();


        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(tempLabelX, 366);
        contentStream.showText(bundle.getString("pdf.normal"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(pressureLabelX, 366);
        contentStream.showText(bundle.getString("pdf.normal"));
        contentStream.endText();


        tempLineX = isRussian ? 182 : 134;
        pressureLineX = isRussian ? 431 : 429;
        tempLabelX = isRussian ? 115 : 110;
        pressureLabelX = isRussian ? 362 : 405;

        contentStream.setStrokingColor(1.0f, 0.0f, 0.0f);
        contentStream.moveTo(tempLineX, 369);
        contentStream.lineTo(tempLineX + 12, 369);
        contentStream.stroke();

        contentStream.setStrokingColor(0.0f, 0.0f, 1.0f);
        contentStream.moveTo(pressureLineX, 369);
        contentStream.lineTo(pressureLineX + 12, 369);
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(tempLabelX, 366);
        contentStream.showText(bundle.getString("pdf.alarm"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(pressureLabelX, 366);
        contentStream.showText(bundle.getString("pdf.alarm"));
        contentStream.endText();


        tempLineX = isRussian ? 261 : 209;
        pressureLineX = isRussian ? 506 : 504;
        tempLabelX = isRussian ? 197 : 162;
        pressureLabelX = isRussian ? 445 : 457;

        contentStream.setStrokingColor(1.0f, 1.0f, 0.0f);
        contentStream.setLineDashPattern(new float[]{ 2, 2 }, 0);
        contentStream.moveTo(tempLineX, 369);
        contentStream.lineTo(tempLineX + 12, 369);
        contentStream.stroke();

        contentStream.setStrokingColor(1.0f, 1.0f, 0.0f);
        contentStream.setLineDashPattern(new float[]{ 2, 2 }, 0);
        contentStream.moveTo(pressureLineX, 369);
        contentStream.lineTo(pressureLineX + 12, 369);
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(tempLabelX, 366);
        contentStream.showText(bundle.getString("pdf.errorOrPause"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(normalFont, 8);
        contentStream.newLineAtOffset(pressureLabelX, 366);
        contentStream.showText(bundle.getString("pdf.errorOrPause"));
        contentStream.endText();


        // Chart frame: 460 x 256 pt, with its lower-left corner at (58, 97).
        float startX = 58;
        float startY = 97;
        float width = 460;
        float height = 256;


        contentStream.setStrokingColor(0.0f, 0.0f, 0.0f);
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.setLineWidth(0.5f);
        contentStream.moveTo(startX, startY +  height);
        contentStream.lineTo(startX + width, startY +  height);
        contentStream.lineTo(startX + width, startY);
        contentStream.lineTo(startX, startY);
        contentStream.closePath();
        contentStream.stroke();

        contentStream.setLineWidth(0.1f);
        contentStream.setLineDashPattern(new float[]{ 1, 3 }, 0);

        // 11 horizontal grid lines are spaced 24 pt apart, starting 8 pt above the bottom (y from
        // 105 to 345). 19 vertical lines are spaced 23 pt apart (x from 81 to 495), inside the 460
        // pt width.
        for (int k = 0; k < 19; k++) {
            if (k < 11) {
                contentStream.moveTo(startX, startY + 8 + k * 24);
                contentStream.lineTo(startX + width, startY + 8 + k * 24);
                contentStream.stroke();
            }
            contentStream.moveTo(startX + 23 + k * 23, startY + height);
            contentStream.lineTo(startX + 23 + k * 23, startY);
            contentStream.stroke();
        }

        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.setLineWidth(0.5f);
        contentStream.moveTo(39, 42);
        contentStream.lineTo(544, 42);
        contentStream.stroke();

        int displayTempUnit = deviceInfoDTO.getTemperatureUnit();
        String displayTempUnitStr = SettingsManager.getInstance().getEffectiveTempUnit();
        PressureUnit displayPressureUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
        if (displayPressureUnit == null) {
            displayPressureUnit = PressureUnit.KPA;
        }
        final PressureUnit finalDisplayPressureUnit = displayPressureUnit;

        // The chart gets temperatures in the software unit. Pressure is converted from kPa to the
        // display unit only when pressure is shown. For other modes the raw data list is passed
        // through unchanged.
        List<DataPointDTO> mapData;
        if (delay == 4 || delay == 5) {
            mapData = data.stream()
                    .map(dto -> {
                        DataPointDTO converted = new DataPointDTO();
                        converted.setDataNum(dto.getDataNum());
                        converted.setDataTime(dto.getDataTime());
                        converted.setTemperature(dto.getTemperature() != null ?
                                BigDecimal.valueOf(DataInfoUtils.convertTemperatureValueToSoftwareUnit(
                                        dto.getTemperature().doubleValue(), displayTempUnit, displayTempUnitStr)) : null);
                        if (dto.getHumidity() != null) {
                            BigDecimal humidityValue = finalDisplayPressureUnit.convertFromKpa(dto.getHumidity());
                            converted.setHumidity(humidityValue);
                        } else {
                            converted.setHumidity(null);
                        }
                        return converted;
                    })
                    .collect(Collectors.toList());
        } else if (delay == 1) {
            mapData = data.stream()
                    .map(dto -> {
                        DataPointDTO converted = new DataPointDTO();
                        converted.setDataNum(dto.getDataNum());
                        converted.setDataTime(dto.getDataTime());
                        converted.setTemperature(dto.getTemperature() != null ?
                                BigDecimal.valueOf(DataInfoUtils.convertTemperatureValueToSoftwareUnit(
                                        dto.getTemperature().doubleValue(), displayTempUnit, displayTempUnitStr)) : null);

                        converted.setHumidity(dto.getHumidity());
                        return converted;
                    })
                    .collect(Collectors.toList());
        } else {
            mapData = data;
        }

        List<AlarmPointDTO> alarmMapData = new ArrayList<>();
        for (AlarmPointDTO alarm : alarmPoints) {
            AlarmPointDTO converted = new AlarmPointDTO();

            converted.setAlarmStatus(alarm.getAlarmStatus());
            converted.setAlarmProperty(alarm.getAlarmProperty());
            converted.setAlarmType(alarm.getAlarmType());
            converted.setAlarmWay(alarm.getAlarmWay());
            converted.setAlarmDelay(alarm.getAlarmDelay());
            converted.setAlarmLabel(alarm.getAlarmLabel());
            converted.setAlarmFlag(alarm.getAlarmFlag());

            // Chart thresholds are converted to the display units so they line up with mapData.
            if (alarm.getAlarmProperty() == 0 && alarm.getAlarmThreshold() != null) {
                double convertedValue = DataInfoUtils.convertAlarmThreshold(
                        alarm.getAlarmThreshold(),
                        deviceInfoDTO.getTemperatureUnit(),
                        displayTempUnitStr);
                converted.setAlarmThreshold(BigDecimal.valueOf(convertedValue));
            } else if (alarm.getAlarmProperty() == 1 && alarm.getAlarmThreshold() != null) {
                PressureUnit devicePressureUnitForAlarm = PressureUnit.fromCode(deviceInfoDTO.getPressureUnit());
                BigDecimal convertedValue = devicePressureUnitForAlarm == displayPressureUnit ?
                        alarm.getAlarmThreshold() :
                        devicePressureUnitForAlarm.convertTo(alarm.getAlarmThreshold(), displayPressureUnit);
                converted.setAlarmThreshold(convertedValue);
            } else {
                converted.setAlarmThreshold(alarm.getAlarmThreshold());
            }

            alarmMapData.add(converted);
        }

        PdfUtils.drawAxes(contentStream, mapData, alarmMapData, deviceInfoDTO, protocolType, normalFont);

        PdfUtils.drawTemperatureGraph(contentStream, deviceInfoDTO, mapData, alarmMapData, delay, normalFont);
        // The first page must be finished before table pages are added, each with its own stream.
        contentStream.close();

        PDPage newPage = new PDPage(PDRectangle.A4);
        document.addPage(newPage);
        PDPageContentStream newContentStream = new PDPageContentStream(document, newPage);

        PdfUtils.writeFooter(newContentStream, normalFont);

        String deviceId = deviceInfoDTO.getDeviceSn();
        newContentStream.beginText();
        newContentStream.setFont(normalFont, 8);
        newContentStream.newLineAtOffset(29, 808);
        newContentStream.showText(bundle.getString("pdf.deviceID") + deviceId);
        newContentStream.endText();


        LocalDateTime now = LocalDateTime.now();
        now = DateFormatManager.getInstance().convertToDisplayTime(now);

        formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());

        String formattedDateTime1 = now.format(formatter);

        newContentStream.beginText();
        newContentStream.setFont(normalFont, 8);
        newContentStream.newLineAtOffset(29, 798);
        newContentStream.showText(bundle.getString("pdf.fileCreatTime") + formattedDateTime1);
        newContentStream.endText();
        String effectiveTimezone = DateFormatManager.getInstance().getEffectiveTimezone();

        newContentStream.beginText();
        newContentStream.setFont(normalFont, 8);
        newContentStream.newLineAtOffset(29, 788);
        newContentStream.showText(bundle.getString("pdf.note1") + effectiveTimezone + bundle.getString("pdf.note2") + "[" + DateFormatManager.getInstance().getFormatString().toUpperCase() + "]");
        newContentStream.endText();

        newContentStream.setLineWidth(0.2f);
        newContentStream.setStrokingColor(0.0f, 0.0f, 0.0f);
        // Table layout: 5 column groups of 108 pt (540 pt in all) and 120 rows of 6 pt, starting
        // at y=760, so 600 records fit on each page. The header band lies between y=766 and y=782.
        float startX_ = 28;
        float startY_ = 760;
        float lineYSpacing = 6f;
        int n = 120;
        int m = 5;
        float columnXSpacing = 108f;

        PdfUtils.drawHorizontalLine(newContentStream, startX_, startX_ + columnXSpacing * m, startY_ + 22);
        PdfUtils.drawHorizontalLine(newContentStream, startX_, startX_ + columnXSpacing * m, startY_ - lineYSpacing * n);

        for (int i_ = 0; i_ <= m; i_++) {
            PdfUtils.drawVerticalLine(newContentStream, startX_ + i_ * columnXSpacing, startY_ + 22, startY_ - lineYSpacing * n);
        }

        for (int i_ = 0; i_ < m; i_++) {
            float xPosition = startX_ + i_ * columnXSpacing;
            newContentStream.setFont(normalFont, 9);
            PdfUtils.writeText(newContentStream, bundle.getString("pdf.date"), xPosition + 7, startY_ + 12, normalFont);
            PdfUtils.writeText(newContentStream, bundle.getString("pdf.time"), xPosition + 41, startY_ + 12, normalFont);
            PdfUtils.writeText(newContentStream, softwareTempUnit, xPosition + 68, startY_ + 12, normalFont);

            if (delay == 0) {
                PdfUtils.writeText(newContentStream, " ", xPosition + 87, startY_ + 12, normalFont);

            } else {
                // The first table page labels pressure with the software unit symbol. Overflow
                // pages use the device pressure code instead.
                PdfUtils.writeText(newContentStream, SettingsManager.getInstance().getEffectivePressureUnit(), xPosition + 87, startY_ + 12, normalFont);

            }
        }

        PdfUtils.drawHorizontalLine(newContentStream, startX_, startX_ + columnXSpacing * m, startY_ + 6);

        // data table: n rows per column, m columns per page
        int rowIndex3 = 0;
        for (int i_ = 0; i_ < softwareConvertedData.size(); i_++) {
            DataPointDTO point1 = softwareConvertedData.get(i_);
            // Index i_ maps to column (i_/120)%5 and row i_%120. For example, record 250 goes to
            // column 2, row 10. The modulo restarts the layout on each new page.
            int columnIndex = (i_ / n) % m;
            int rowIndex2 = i_ % n;

            float xPosition = startX_ + columnIndex * columnXSpacing;
            float yPosition = startY_ - rowIndex2 * lineYSpacing;
            // Rows with a special-value temperature show its marker text instead of numbers. Such
            // rows are never coloured as alarms.
            String type = PdfUtils.getSpecialValueType(point1.getTemperature());

            if (type != null) {
                LocalDateTime convertedDateTime = DataInfoUtils.convertToDisplayTime(point1.getDataTime(), timeZone);
                String formattedDate = convertedDateTime.toLocalDate()
                        .format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat()));
                String formattedTime = convertedDateTime.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"));

                PdfUtils.writeText(newContentStream, formattedDate, xPosition + 7, yPosition, normalFont);
                PdfUtils.writeText(newContentStream, formattedTime, xPosition + 41, yPosition, normalFont);

                PdfUtils.writeText(newContentStream, type, xPosition + 68, yPosition, normalFont);

                if (delay == 2 || delay == 1) {
                    PdfUtils.writeText(newContentStream, type, xPosition + 87, yPosition, normalFont);
                } else {
                    PdfUtils.writeText(newContentStream, "", xPosition + 87, yPosition, normalFont);
                }
            } else {
                LocalDateTime dateTime = DataInfoUtils.convertToDisplayTime(point1.getDataTime(), timeZone);
                String dateStr = dateTime.toLocalDate().format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat()));
                String timeStr = dateTime.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"));

                BigDecimal temperatureValue = point1.getTemperature();
                BigDecimal humidityValue = (delay == 4 || delay == 5) ?
                        point1.getHumidity() : null;
                // Table values are compared with convertedDataFor, whose temperature thresholds
                // are in the software unit. The pressure thresholds there are still in the device
                // unit.
                boolean isAlarmTemp = PdfUtils.checkAlarm(point1.getTemperature(), 0, convertedDataFor);
                boolean isAlarmHum = PdfUtils.checkAlarm(humidityValue, 1, convertedDataFor);
                newContentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);
                PdfUtils.writeText(newContentStream, dateStr, xPosition + 7, yPosition, normalFont);
                PdfUtils.writeText(newContentStream, timeStr, xPosition + 41, yPosition, normalFont);

                if (isAlarmTemp) {
                    newContentStream.setNonStrokingColor(1.0f, 0.0f, 0.0f);
                } else {
                    newContentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);
                }
                // The values are formatted to one decimal place. A null value would print as
                // "null".
                PdfUtils.writeText(newContentStream, String.format("%.1f", temperatureValue), xPosition + 68, yPosition, normalFont);

                if (delay == 4 || delay == 5) {
                    if (isAlarmHum) {
                        newContentStream.setNonStrokingColor(1.0f, 0.0f, 0.0f);
                    } else {
                        newContentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);
                    }
                    PdfUtils.writeText(newContentStream, String.format("%.1f", humidityValue), xPosition + 87, yPosition, normalFont);

                }
            }


            newContentStream.setNonStrokingColor(0.0f, 0.0f, 0.0f);
            newContentStream.setLineDashPattern(new float[]{}, 0);
            newContentStream.setLineWidth(0.5f);
            // This footer rule is redrawn for every record on the current page, not once per page.
            newContentStream.moveTo(39, 32);
            newContentStream.lineTo(544, 32);
            newContentStream.stroke();
            rowIndex3++;
            // After 600 records the stream is closed and a fresh page is started with the same
            // headers. If the count is an exact multiple of 600, a final page with headers but no
            // rows is produced.
            if (rowIndex3 >= n * m) {
                newContentStream.close();
                PDPage newPage2 = new PDPage(PDRectangle.A4);
                document.addPage(newPage2);
                newContentStream = new PDPageContentStream(document, newPage2);

                newContentStream.setLineWidth(0.2f);
                newContentStream.setStrokingColor(0.0f, 0.0f, 0.0f);
                startY_ = 760;

                newContentStream.beginText();
                newContentStream.setFont(normalFont, 8);
                newContentStream.newLineAtOffset(29, 808);
                newContentStream.showText(bundle.getString("pdf.deviceID") + deviceId);
                newContentStream.endText();

                // Overflow pages reuse the same creation time as the first table page.
                String formattedDateTime2 = now.format(formatter);

                newContentStream.beginText();
                newContentStream.setFont(normalFont, 8);
                newContentStream.newLineAtOffset(29, 798);
                newContentStream.showText(bundle.getString("pdf.fileCreatTime") + formattedDateTime2);
                newContentStream.endText();

                newContentStream.beginText();
                newContentStream.setFont(normalFont, 8);
                newContentStream.newLineAtOffset(29, 788);
                newContentStream.showText(bundle.getString("pdf.note1") + effectiveTimezone + bundle.getString("pdf.note2") + "[" + DateFormatManager.getInstance().getFormatString().toUpperCase() + "]");
                newContentStream.endText();

                PdfUtils.drawHorizontalLine(newContentStream, startX_, startX_ + columnXSpacing * m, startY_ + 22);
                PdfUtils.drawHorizontalLine(newContentStream, startX_, startX_ + columnXSpacing * m, startY_ - lineYSpacing * n);

                for (int j = 0; j <= m; j++) {
                    PdfUtils.drawVerticalLine(newContentStream, startX_ + j * columnXSpacing, startY_ + 22, startY_ - lineYSpacing * n);
                }

                for (int j = 0; j < m; j++) {
                    float headerX = startX_ + j * columnXSpacing;
                    newContentStream.setFont(normalFont, 9);
                    PdfUtils.writeText(newContentStream, bundle.getString("pdf.date"), headerX + 7, startY_ + 12, normalFont);
                    PdfUtils.writeText(newContentStream, bundle.getString("pdf.time"), headerX + 41, startY_ + 12, normalFont);
                    PdfUtils.writeText(newContentStream, softwareTempUnit, headerX + 68, startY_ + 12, normalFont);

                    if (delay == 0) {
                        PdfUtils.writeText(newContentStream, " ", headerX + 87, startY_ + 12, normalFont);

                    } else if (pressureUnit_ == 0) {
                        PdfUtils.writeText(newContentStream, "psi", headerX + 87, startY_ + 12, normalFont);
                    } else if (pressureUnit_ == 1) {
                        PdfUtils.writeText(newContentStream, "bar", headerX + 87, startY_ + 12, normalFont);
                    } else {
                        PdfUtils.writeText(newContentStream, "kPa", headerX + 87, startY_ + 12, normalFont);
                    }
                }

                PdfUtils.drawHorizontalLine(newContentStream, startX_, startX_ + columnXSpacing * m, startY_ + 6);

                PdfUtils.writeFooter(newContentStream, normalFont);

                rowIndex3 = 0;
            }
        }

        newContentStream.close();

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 PDF 文件");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF 文件 (*.pdf)", "*.pdf"));

        // The device serial number is used as the file name prefix, with "chart" as the fallback
        // when it is null.
        String deviceSK = (deviceInfoDTO != null) ? deviceInfoDTO.getDeviceSn() : null;
        if (deviceSK == null) {
            deviceSK = "chart";
        }

        // The file name timestamp comes from the same display time as the table pages. For
        // example, DEV01_20240102030405.pdf.
        String timestampStr = now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));

        String defaultFileName = deviceSK + "_" + timestampStr + ".pdf";
        fileChooser.setInitialFileName(defaultFileName);

        File file = fileChooser.showSaveDialog(StageContext.primaryStage);

        if (file != null) {
            try {
                // The permissions and encryption are applied only here, right before saving. If
                // protect fails, the exception is swallowed and an unprotected file is saved.
                document.protect(policy);
            } catch (Exception e) {
            }
            document.save(file.getAbsolutePath());

            document.close();

            System.out.println("PDF 创建成功，路径为: " + file.getAbsolutePath());
        } else {
            // On cancel, the document is closed without saving so that its resources are released.
            document.close();
            System.out.println("用户取消了保存操作。");
        }

    }

}
