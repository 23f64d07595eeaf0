package com.example.usbconfig.controller.Pressure;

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

public class PressureHistoryGraphController implements Initializable, LanguageUtils.LanguageListener {
    public void exportPDFHistory(List<DataPointDTO> rawDataPoints, ResourceBundle localeBundle) throws IOException {
        // 创建新的PDF文档
        PDDocument document = new PDDocument();
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);

        // 设置文档权限（禁止编辑）
        AccessPermission accessPermission = new AccessPermission();
        accessPermission.setCanModify(false);
        accessPermission.setCanExtractContent(false);
        accessPermission.setCanFillInForm(false);
        accessPermission.setCanModifyAnnotations(false);
        // The policy is only built here. It is applied just before saving, after all pages exist.
        StandardProtectionPolicy policy = new StandardProtectionPolicy("1111", "", accessPermission);
        // Uses 128-bit key encryption. setPermissions re-applies the same permission object.
        policy.setEncryptionKeyLength(128);
        policy.setPermissions(accessPermission);
        
        // 创建PDF内容流
        PDPageContentStream contentStream = new PDPageContentStream(document, page);

        // 加载字体
        PDFont boldFont = PDType0Font.load(document,
                this.getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-85-Bold.ttf"), true);
        PDFont font = PDType0Font.load(document,
                this.getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-55-Regular.ttf"), true);
 
        // 添加页脚
        PdfUtils.writeFooter(contentStream, font);
        //添加公司 logo
        try (InputStream imageStream = this.getClass().getResourceAsStream("/assets/image/icon/demo_logo.png")) {
            // getResourceAsStream returns null for a missing resource. The resulting exception is
            // caught below, so a missing logo only prints a stack trace and the page is still
            // built.
            if (imageStream == null) {
                throw new FileNotFoundException("Image file not found");
            }
            byte[] imageBytes = imageStream.readAllBytes();
            PDImageXObject image = PDImageXObject.createFromByteArray(document, imageBytes, "demo_logo");
            // The logo box is 94 × 67 pt, anchored at its lower-left corner near the top right of
            // the A4 page.
            contentStream.drawImage(image, 452f, 748f, 94f, 67f); 
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 数据准备
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfo(historyId);
        DeviceInfoDTO deviceInfoDTO = DeviceDataRepository.queryOldDeviceInfo(historyId);
        String deviceTimezone = deviceInfoDTO.getTimeZone(); // 获取设备时区
        TripInfoDTO tripInfoDTO = DeviceDataRepository.queryTripInfo(historyId);
        List<AlarmPointDTO> alarmPointDTOList = DeviceDataRepository.getAlarmPoints(historyId);

        // 过滤特殊值数据点
        List<DataPointDTO> validRawDataPoints = rawDataPoints.stream()
                .filter(p -> p.getTemperature() != null && !isSpecialValue(p.getTemperature())
                        && p.getHumidity() != null && !isSpecialValue(p.getHumidity()))
                .collect(Collectors.toList());
        //计算逻辑转换与UI层完全隔离( 转换为软件 最小单元摄氏度、千帕 来执行逻辑分段 )
        // 转换报警阈值（华氏度和压力单位转换）
        List<AlarmPointDTO> convertedAlarms = new ArrayList<>();

        // Builds a copy of every alarm with its threshold in °C or kPa. Alarm evaluation,
        // colouring and counts use these copies, not the display units.
        for (AlarmPointDTO raw : alarmPointDTOList) {
            AlarmPointDTO converted = new AlarmPointDTO();
            converted.setAlarmStatus(raw.getAlarmStatus());
            converted.setAlarmProperty(raw.getAlarmProperty());
            converted.setAlarmType(raw.getAlarmType());
            converted.setAlarmWay(raw.getAlarmWay());
            converted.setAlarmDelay(raw.getAlarmDelay());
            converted.setAlarmLabel(raw.getAlarmLabel());
            converted.setAlarmFlag(raw.getAlarmFlag());

            // 报警阈值单位转换 - 统一转换到项目默认单位（℃，kPa）
            if (raw.getAlarmProperty() == 0 && raw.getAlarmThreshold() != null) {
                // 设备记录的华氏度，转换为界面默认的摄氏度
                if (deviceInfoDTO.getTemperatureUnit() == 1) {
                    converted.setAlarmThreshold(DataInfoUtils.fahrenheitToCelsius(raw.getAlarmThreshold()));
                } else {
                    converted.setAlarmThreshold(raw.getAlarmThreshold());
                }
            } else if (raw.getAlarmProperty() == 1 && raw.getAlarmThreshold() != null) {
                // 设备记录的压力单位不是kPa时，转换为kPa
                PressureUnit deviceUnit = PressureUnit.fromCode(deviceInfoDTO.getPressureUnit());
                // Converts only when the device's pressure unit is not already kPa, so kPa
                // thresholds pass through as they are.
                if (deviceUnit != PressureUnit.KPA) {
                    converted.setAlarmThreshold(deviceUnit.convertTo(raw.getAlarmThreshold(), PressureUnit.KPA));
                } else {
                    converted.setAlarmThreshold(raw.getAlarmThreshold());
                }
            } else {
                converted.setAlarmThreshold(raw.getAlarmThreshold());
            }

            convertedAlarms.add(converted);
        }

        //将所有 PDF 颜色判断逻辑统一收口
        List<LimitPointDTO> limitRanges = AlarmTriggerUtils.listLimitData(
                validRawDataPoints.stream().map(raw -> {
                    DataPointDTO dto = new DataPointDTO();
                    dto.setDataNum(raw.getDataNum());
                    dto.setDataTime(raw.getDataTime());
                    dto.setHumidity(raw.getHumidity()); //压力不需要转换
                    
                    // 温度统一转换为摄氏度，与图表保持一致
                    if(raw.getTemperature() != null) {
                        if (deviceInfoDTO.getTemperatureUnit() == 1) {
                            // 设备记录华氏度，转换为摄氏度
                            dto.setTemperature(DataInfoUtils.fahrenheitToCelsius(raw.getTemperature()));
                        } else {
                            //设备记录摄氏度
                            dto.setTemperature(raw.getTemperature());
                        }
                    }
                    return dto;
                }).collect(Collectors.toList()),
                convertedAlarms,
                ProtocolType.PRE_V1
        );

        // 准备数据（用于绘图和表格显示）
        ProtocolType protocolType = ProtocolType.PRE_V1;
        int collectTime = deviceInfoDTO.getCollectInterval();
        // Modes 1, 4 and 5 select which blocks are drawn. Any other value hides both statistic
        // blocks and leaves the chart data unconverted.
        int placeholderMode = deviceSetDTO.getPlaceholder();   // 获取数据显示模式 (1=仅温度, 4=仅压力, 5=温度与压力)
        int logIntervalMode = deviceSetDTO.getSecondInterval(); // 获取时间录取模式 (1、2 显示秒)

        // 准备显示数据
        // 使用统一数据处理与图表保持一致，确保在同一温度单位逻辑下进一步处理
        String currentDisplayUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // Table data starts from all raw points, including special values, with temperatures
        // converted to the display unit (1 = °F, 0 = °C).
        List<DataPointDTO> displayPDFData = DataInfoUtils.convertTemperatureByDeviceConfig(rawDataPoints, "°F".equals(currentDisplayUnit) ? 1 : 0);
        
        // 转换压力显示单位
        PressureUnit targetPressureUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
        // Pressure values in the table are treated as kPa and converted to the chosen unit. An
        // unknown unit symbol leaves them in kPa.
        for (DataPointDTO point : displayPDFData) {
            if (point.getHumidity() != null && targetPressureUnit != null) {
                point.setHumidity(targetPressureUnit.convertFromKpa(point.getHumidity()));
            }
        }

        // 判断是否需要在PDF中再次转换（如果统一数据处理后的单位与显示单位不一致）
        boolean needsPdfConversion = (deviceInfoDTO.getTemperatureUnit() == 1) != "°F".equals(currentDisplayUnit);
        
        // 报警阈值转换（如果需要）
        List<AlarmPointDTO> displayAlarms = alarmPointDTOList;
        // Only temperature thresholds are converted here. Pressure thresholds keep the device
        // value even though the table's pressure values were converted from kPa.
        if (needsPdfConversion) {
            displayAlarms = new ArrayList<>();
            for(AlarmPointDTO raw:alarmPointDTOList){
                AlarmPointDTO dto = new AlarmPointDTO();
                dto.setAlarmStatus(raw.getAlarmStatus());
                dto.setAlarmProperty(raw.getAlarmProperty());
                dto.setAlarmType(raw.getAlarmType());
                dto.setAlarmWay(raw.getAlarmWay());
                dto.setAlarmDelay(raw.getAlarmDelay());
                dto.setAlarmLabel(raw.getAlarmLabel());
                dto.setAlarmFlag(raw.getAlarmFlag());

                if(raw.getAlarmProperty() == 0 && raw.getAlarmThreshold() != null){ // 温度报警
                    double convertedThreshold = DataInfoUtils.convertAlarmThreshold(
                            raw.getAlarmThreshold(), deviceInfoDTO.getTemperatureUnit(), currentDisplayUnit);
                    dto.setAlarmThreshold(BigDecimal.valueOf(convertedThreshold));
                }else {
                    // 不转换
                    dto.setAlarmThreshold(raw.getAlarmThreshold());
                }
                displayAlarms.add(dto);
            }
        }


        //标题文字内容
        contentStream.beginText();
        contentStream.setFont(boldFont, 34);
        contentStream.newLineAtOffset(37, 769);
        contentStream.showText(localeBundle.getString("pdf.title"));
        contentStream.endText();


        //文件生成时间说明文字
        contentStream.beginText();
        contentStream.setFont(font, 7);
        contentStream.newLineAtOffset(44, 734);
        contentStream.showText(localeBundle.getString("pdf.fileCreatAt"));
        contentStream.endText();
         //日期格式
        contentStream.beginText();
        contentStream.setFont(font, 7);
        contentStream.newLineAtOffset(197, 734);
        int format = deviceInfoDTO.getDataFormat();
        String formatString = DateFormatManager.getInstance().getFormatString();
        contentStream.showText("[" + formatString.toUpperCase() + "]");
        contentStream.endText();
        //生成时间   应用时区转换后的时间
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime convertedTime = DateFormatManager.getInstance().convertToDisplayTime(now);
        String dateTime = convertedTime.format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));

        contentStream.beginText();
        contentStream.setFont(font, 7);
        contentStream.newLineAtOffset(120, 734);
        contentStream.showText(dateTime);
        contentStream.endText();
        //矩形框
        contentStream.setLineWidth(0.2f);
        // Dashed outline of the device info box. The pattern stays active for the separators drawn
        // next.
        contentStream.setLineDashPattern(new float[]{2, 2}, 0);
        contentStream.moveTo(39, 729);
        contentStream.lineTo(544, 729);
        contentStream.lineTo(544, 394);
        contentStream.lineTo(39, 394);
        contentStream.lineTo(39, 729);
        contentStream.stroke();
        //小横线
        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 677);
        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 620);
        PdfUtils.drawHorizontalLine(contentStream, 39, 544, 500);
        //小竖线
        PdfUtils.drawVerticalLine(contentStream, 207, 620, 500);
        PdfUtils.drawVerticalLine(contentStream, 376, 620, 500);
        //设备信息标题
        contentStream.beginText();
        contentStream.setFont(boldFont, 12);
        contentStream.newLineAtOffset(49, 713);
        contentStream.showText(localeBundle.getString("pdf.deviceInfo"));
        contentStream.endText();

        //设备信息具体内容（左边一栏）
        //设备名称
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,698);
        contentStream.showText(localeBundle.getString("pdf.deviceName"));
        contentStream.endText();

        //设备类型
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(123,698);
        contentStream.showText(String.valueOf(deviceSetDTO.getDeviceType()).trim());
        contentStream.endText();

        //设备序列号
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,689);
        contentStream.showText(localeBundle.getString("pdf.serialNumber"));
        contentStream.endText();


        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(123,689);
        contentStream.showText(String.valueOf(deviceInfoDTO.getDeviceSn()));
        contentStream.endText();


        //探头类型（中间一栏）
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(217,698);
        contentStream.showText(localeBundle.getString("pdf.probeType"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(291,698);
        // Sensor type 1 is shown as inner. Every other value is shown as external.
        if(deviceInfoDTO.getSensorType() == 1){
            contentStream.showText(localeBundle.getString("pdf.probeType.inner"));
        }
        else contentStream.showText(localeBundle.getString("pdf.probeType.external"));
        contentStream.endText();

        //行程描述
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(217,689);
        contentStream.showText(localeBundle.getString("pdf.tripDesc"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(291,689);
        
        String tripDesc = tripInfoDTO.getTripDesc();
        // PDFBox reports widths in 1/1000 of the font size, so a value is divided by 1000 and
        // multiplied by the 8 pt size. For example, a width of 24375 units gives 24375 / 1000 * 8
        // = 195 pt, exactly the available width, which does not wrap.
        float tripDescWidth = font.getStringWidth(tripDesc) / 1000 * 8; // 计算字符串宽度（以点为单位）
        float availableWidth = 195; // 可用宽度
        
        if (tripDescWidth > availableWidth) {
            // 字符串太长，需要换行显示
            StringBuilder currentLine = new StringBuilder();
            float currentLineWidth = 0;
            boolean isFirstLine = true;
            
            for (int i = 0; i < tripDesc.length(); i++) {
                char c = tripDesc.charAt(i);
                String charStr = String.valueOf(c);
                float charWidth = font.getStringWidth(charStr) / 1000 * 8;
                
                // Wrapping is per character, not per word. The currentLine.length() > 0 check
                // means a single character wider than 195 pt is still placed on its own line
                // instead of looping forever.
                if (currentLineWidth + charWidth > availableWidth && currentLine.length() > 0) {
                    // 当前行已满，输出当前行并换行
                    if (isFirstLine) {
                        contentStream.showText(currentLine.toString());
                        isFirstLine = false;
                    } else {
                        // newLineAtOffset is relative to the start of the previous line inside
                        // this text block, so each wrapped line moves 10 pt further down from x =
                        // 291.
                        contentStream.newLineAtOffset(0, -10); // 向下偏移10个点
                        contentStream.showText(currentLine.toString());
                    }
                    currentLine = new StringBuilder();
                    currentLineWidth = 0;
                }
                
                currentLine.append(c);
                currentLineWidth += charWidth;
            }
            
            // 输出最后一行
            if (currentLine.length() > 0) {
                if (isFirstLine) {
                    contentStream.showText(currentLine.toString());
                } else {
                    contentStream.newLineAtOffset(0, -10);
                    contentStream.showText(currentLine.toString());
                }
            }
        } else {
            // 字符串长度合适，正常显示
            contentStream.showText(tripDesc);
        }
        
        contentStream.endText();

        //固件（右边一栏）
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(385,698);
        contentStream.showText(localeBundle.getString("pdf.firmware"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(459,698);
        contentStream.showText("V 2.0");
        contentStream.endText();


                // 传入统一转换后的数据
                PdfUtils.isShowAlarmStatus(contentStream, document, collectTime, logIntervalMode, convertedAlarms, limitRanges);
                //标志事件
                contentStream.beginText();
                contentStream.setFont(boldFont, 12);
                contentStream.newLineAtOffset(49,661);
                contentStream.showText(localeBundle.getString("pdf.markEvent"));
                contentStream.endText();

        // 配置信息
        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(49, 603);
        contentStream.showText(localeBundle.getString("pdf.configuration"));
        contentStream.endText();
                //开始模式
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(49,588);
                contentStream.showText(localeBundle.getString("pdf.startMode"));
                contentStream.endText();

                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(123,588);
                // Start modes other than 1, 2 and 4 leave the value cell empty.
                int startMode = deviceInfoDTO.getStartMode();
                if(startMode == 1){
                    //按键启动
                    contentStream.showText(localeBundle.getString("pdf.button"));
                }
                else if(startMode == 2){
                    //软件启动
                    contentStream.showText(localeBundle.getString("pdf.software"));

                }
                else if(startMode == 4){
                    //定时启动
                    contentStream.showText(localeBundle.getString("pdf.timedStart"));

                }
                contentStream.endText();
                 //启动延迟
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(49,577);
                contentStream.showText(localeBundle.getString("pdf.startDelay"));
                contentStream.endText();

                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(123,577);
                contentStream.showText(deviceInfoDTO.getStartDelay() + localeBundle.getString("pdf.minute"));
                contentStream.endText();
                 //时区
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(49,566);
                contentStream.showText(localeBundle.getString("pdf.timeZone"));
                contentStream.endText();

                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(123,566);
                contentStream.showText(String.valueOf(deviceInfoDTO.getTimeZone()));
                contentStream.endText();
                 //记录间隔
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(49,555);
                contentStream.showText(localeBundle.getString("pdf.logInterval"));
                contentStream.endText();

        boolean showSeconds = logIntervalMode == 1 || logIntervalMode == 2;
        String intervalText = formatLogInterval(deviceInfoDTO.getCollectInterval(), showSeconds);
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(123,555);
                contentStream.showText(intervalText);
                contentStream.endText();
                //停止模式
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(49,544);
                contentStream.showText(localeBundle.getString("pdf.stopMode"));
                contentStream.endText();

                int temporaryReport = deviceInfoDTO.getTemporaryReport();
                int deviceStopMode = deviceInfoDTO.getStopMode();
                int deviceStatus = deviceInfoDTO.getDeviceStatus();

                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(123,544);
                // Branch order matters: the temporary-report check wins over any stop mode, and
                // stop mode 1 with status 4 is reported as software.
                if(temporaryReport == 1 && deviceStatus == 0xFC){
                    //临时报告
                    contentStream.showText(localeBundle.getString("pdf.temporary"));
                }
                else if(deviceStopMode == 2 && deviceStatus == 4){
                    // 软件停止
                    contentStream.showText(localeBundle.getString("pdf.software"));
                }
                else if(deviceStopMode == 1){
                    // 按键停止
                    if(deviceStatus == 4){
                        contentStream.showText(localeBundle.getString("pdf.software"));
                    }else {
                        contentStream.showText(localeBundle.getString("pdf.button"));
                    }
                } else if (deviceStopMode == 4){
                    // USB 停止
                    contentStream.showText("USB");
                }
                contentStream.endText();
                 //开始时间
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(49,533);
                contentStream.showText(localeBundle.getString("pdf.startTime"));
                contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        String startTime = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(), deviceTimezone).format(
                DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        contentStream.newLineAtOffset(123,533);
        contentStream.showText(startTime);
        contentStream.endText();
                 //停止时间
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(49,522);
                contentStream.showText(localeBundle.getString("pdf.stopTime"));
                contentStream.endText();

        // The stop time is the time of the last raw point. An empty rawDataPoints list throws
        // IndexOutOfBoundsException here, so callers must pass at least one point.
        String stopTime = DataInfoUtils.convertToDisplayTime(rawDataPoints.get(rawDataPoints.size() - 1).getDataTime(), deviceTimezone).format(
                DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(123,522);
        contentStream.showText(stopTime);
        contentStream.endText();
         //经过时间
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,511);
        contentStream.showText(localeBundle.getString("pdf.elapsedTime"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(123,511);
        contentStream.showText(String.valueOf(DeviceInfoUtils.calculateFormattedDuration(rawDataPoints, showSeconds)));
        contentStream.endText();

        // 温度与压力状态/统计
        String currentTemperatureUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // Statistics use only the filtered points, converted from the device temperature unit to
        // the current display unit, so min/max/avg/MKT appear in that unit.
        DeviceInfoUtils.Stats stats =
                DeviceInfoUtils.calculateStats(
                        DataInfoUtils.convertTemperatureToSoftwareUnit(
                                validRawDataPoints, deviceInfoDTO.getTemperatureUnit(), currentTemperatureUnit
                        ), placeholderMode); 

                BigDecimal highTemperatureDisplay = stats.getMaxTemperature();
                BigDecimal lowTemperatureDisplay = stats.getMinTemperature();
                BigDecimal averageTemperatureDisplay = stats.getAvgTemperature();
                double mktValue = stats.getMkt();


                BigDecimal maxPressureValue = stats.getMaxHumidity();
                BigDecimal minPressureValue = stats.getMinHumidity();
                BigDecimal averagePressureValue = stats.getAvgHumidity();
                String currentUnit = SettingsManager.getInstance().getEffectiveTempUnit();
                String currentPressureUnitStr = SettingsManager.getInstance().getEffectivePressureUnit();
                PressureUnit currentPressureUnit2 = PressureUnit.fromSymbol(currentPressureUnitStr);
                // An unrecognised pressure symbol falls back to kPa.
                if (currentPressureUnit2 == null) currentPressureUnit2 = PressureUnit.KPA;
                PressureUnit unitTemp = currentPressureUnit2;
                // Red flags are checked against convertedAlarms (°C). The last argument selects
                // temperature (0) or pressure (1).
                Map<String, Boolean> temperatureStats = PdfUtils.checkAlarmColorStatus(
                        convertedAlarms,
                        highTemperatureDisplay.doubleValue(),
                        lowTemperatureDisplay.doubleValue(),
                        mktValue,
                        averageTemperatureDisplay.doubleValue(),
                        0 
                );
                // A missing pressure statistic is passed as 0 so the check still runs when no
                // pressure data exists.
                Map<String, Boolean> pressureStats = PdfUtils.checkAlarmColorStatus(
                        convertedAlarms,
                        maxPressureValue != null ? maxPressureValue.doubleValue() : 0,
                        minPressureValue != null ? minPressureValue.doubleValue() : 0,
                        0,
                        averagePressureValue != null ? averagePressureValue.doubleValue() : 0,
                        1
                );
                PressureUnit currentPressureUnit = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
                if (currentPressureUnit == null) currentPressureUnit = PressureUnit.KPA;
                final PressureUnit targetPressureUnit2 = currentPressureUnit;

                PressureUnit deviceUnit = PressureUnit.fromCode(deviceInfoDTO.getPressureUnit());
                
                Function<BigDecimal, BigDecimal> convertToDeviceUnit2 = pressure -> {
                    // 从设备压力单位转换为显示压力单位
                    return deviceUnit != targetPressureUnit2 ? deviceUnit.convertTo(pressure, targetPressureUnit2) : pressure;
                };

        BigDecimal maxPressure = stats.getMaxHumidity();
        BigDecimal minPressure = stats.getMinHumidity();
        BigDecimal avgPressure = stats.getAvgHumidity();

        //温度统计
        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(217,603);
        if(placeholderMode == 1 || placeholderMode == 5){
            contentStream.showText(localeBundle.getString("pdf.temperatureInfo"));
        }
        contentStream.endText();
        if(placeholderMode == 1 || placeholderMode == 5){
                //最高温度
            PdfUtils.setValueColor(contentStream, temperatureStats.get("maxRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, localeBundle.getString("pdf.highest"), highTemperatureDisplay + currentUnit,
                    217, 588, font);
                    //最低温度
            PdfUtils.setValueColor(contentStream, temperatureStats.get("minRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, localeBundle.getString("pdf.lowest"), lowTemperatureDisplay + currentUnit,
                    217, 577, font);
                    //平均温度
            PdfUtils.setValueColor(contentStream, temperatureStats.get("avgRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, localeBundle.getString("pdf.average"), averageTemperatureDisplay + currentUnit,
                    217, 566, font);

            // The MKT row is drawn only when the colour check produced a mktRed entry.
            if (temperatureStats.containsKey("mktRed")) {
                PdfUtils.setValueColor(contentStream, temperatureStats.get("mktRed"));
                PdfUtils.setTemperatureOrHumidityText(contentStream, localeBundle.getString("pdf.mkt"), mktValue + currentUnit,
                        217, 555, font);
            }
            //报警位于
            contentStream.setNonStrokingColor(0,0,0);
            contentStream.beginText();
            contentStream.setFont(font, 8);
            contentStream.newLineAtOffset(217,544);
            contentStream.showText(localeBundle.getString("pdf.alarmAt"));
            contentStream.endText();
        }

        // 显示温度报警区域超限时间点
        List<LimitPointDTO> temperatureLimitsForDisplay = limitRanges.stream()
                .filter(point -> point.getAlarmProperty() == 0)  // 温度属性为0
                .collect(Collectors.toList());

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(291, 544);
        // Shows the time of the first temperature limit point in device-timezone display time, or
        // a blank when none exists. The same pattern applies to pressure below.
        if(!temperatureLimitsForDisplay.isEmpty()) {
            String timeText5 = DataInfoUtils.convertToDisplayTime(temperatureLimitsForDisplay.get(0).getDataTime(), deviceTimezone).format(
                    DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString())
            );
            contentStream.showText(timeText5);
        }else {
            contentStream.showText(" ");
        }
        contentStream.endText();

        //温度曲线数据点
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(217,533);
        if (placeholderMode == 1 || placeholderMode == 5) {
            contentStream.showText(localeBundle.getString("pdf.dataPoints"));
        }
        contentStream.endText();

        // 过滤有效温度数据点 (temperature不为null)
        List<DataPointDTO> validTemperatureData = rawDataPoints.stream()
                .filter(point -> point.getTemperature() != null)
                .collect(Collectors.toList());

        // 显示总数
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(291, 533);

// 只在温度或温度与压力模式下显示
        if (!validTemperatureData.isEmpty() &&
                (placeholderMode == 1 || placeholderMode == 5)) {
            contentStream.showText(String.valueOf(validTemperatureData.size()));
        }else {
            contentStream.showText(" ");
        }
        contentStream.endText();

        //压力统计
        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(385,603);
        if(placeholderMode == 4 || placeholderMode == 5){
            contentStream.showText(localeBundle.getString("pdf.pressureInfo"));
        }
        contentStream.endText();
        if(placeholderMode == 4 || placeholderMode == 5){
            PdfUtils.setValueColor(contentStream, pressureStats.get("maxRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, localeBundle.getString("pdf.highest"), maxPressure + currentPressureUnitStr,
                    385, 588, font);
            PdfUtils.setValueColor(contentStream,pressureStats.get("minRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, localeBundle.getString("pdf.lowest"), minPressure + currentPressureUnitStr,
                    385, 577, font);
            PdfUtils.setValueColor(contentStream,pressureStats.get("avgRed"));
            PdfUtils.setTemperatureOrHumidityText(contentStream, localeBundle.getString("pdf.average"), avgPressure + currentPressureUnitStr,
                    385, 566, font);
            //报警位于
            contentStream.setNonStrokingColor(0,0,0);
            contentStream.beginText();
            contentStream.setFont(font, 8);
            contentStream.newLineAtOffset(385,555);
            contentStream.showText(localeBundle.getString("pdf.alarmAt"));
            contentStream.endText();
        }

        // 显示压力报警区域超限时间点
        List<LimitPointDTO> pressureLimitsForDisplay = limitRanges.stream()
                .filter(point -> point.getAlarmProperty() == 1)  // 压力属性为1
                .collect(Collectors.toList());

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(459, 555);
        if(!pressureLimitsForDisplay.isEmpty()) {
            String timeText5 = DataInfoUtils.convertToDisplayTime(pressureLimitsForDisplay.get(0).getDataTime(), deviceTimezone).format(
                    DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString())
            );
            contentStream.showText(timeText5);
        }else {
            contentStream.showText(" ");
        }
        contentStream.endText();

        //压力曲线数据点
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(385,544);
        if (placeholderMode == 4 || placeholderMode == 5) {
            contentStream.showText(localeBundle.getString("pdf.dataPoints"));
        }
        contentStream.endText();

        // 过滤有效压力数据点 (humidity不为null)
        List<DataPointDTO> validHumidityData = rawDataPoints.stream()
                .filter(point -> point.getHumidity() != null)
                .collect(Collectors.toList());

        // 显示总数
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(459, 544);

// 只在压力或温度与压力模式下显示
        if (!validHumidityData.isEmpty() &&
                (placeholderMode == 4 || placeholderMode == 5)) {
            contentStream.showText(String.valueOf(validHumidityData.size()));
        }else {
            contentStream.showText(" ");
        }
        contentStream.endText();

        // 报警区域总标题
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(49,486);
        contentStream.showText(localeBundle.getString("pdf.alarmZone"));
        contentStream.endText();
        // H3
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,470);
        contentStream.showText("H3:");
        contentStream.endText();
        // H2
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,460);
        contentStream.showText("H2:");
        contentStream.endText();
         // H1
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,450);
        contentStream.showText("H1:");
        contentStream.endText();

         //理想区域
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,440);
        contentStream.showText(localeBundle.getString("pdf.idealRegion"));
        contentStream.endText();
         // L1
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,430);
        contentStream.showText("L1:");
        contentStream.endText();
         // L2
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,420);
        contentStream.showText("L2:");
        contentStream.endText();
         // L3
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(49,410);
        contentStream.showText("L3:");
        contentStream.endText();

 

        // 报警阈值列标题
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(123,486);
        contentStream.showText(localeBundle.getString("pdf.alarmLimit"));
        contentStream.endText();
        // 获取当前温度单位和设备压力单位
        String currentTemperatureUnitForAlarm = SettingsManager.getInstance().getEffectiveTempUnit();
        boolean useFahrenheit = "°F".equals(currentTemperatureUnitForAlarm);
        int backColorR = 0;
        int backColorG = 0;
        int backColorB = 0;
        int pressureUnit = deviceInfoDTO.getPressureUnit();
        // H3阈值
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(128,470);
        PdfUtils.showAlarmThreshold(contentStream, alarmPointDTOList, "H3", useFahrenheit ? 1 : 0, pressureUnit);
        contentStream.endText();
        // H2阈值
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(128,460);
        PdfUtils.showAlarmThreshold(contentStream, alarmPointDTOList, "H2", useFahrenheit ? 1 : 0, pressureUnit);
        contentStream.endText();
        // H1阈值
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(128,450);
        PdfUtils.showAlarmThreshold(contentStream, alarmPointDTOList, "H1", useFahrenheit ? 1 : 0, pressureUnit);
        contentStream.endText();

        // L1阈值
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(128,430);
        PdfUtils.showAlarmThreshold(contentStream, alarmPointDTOList, "L1", useFahrenheit ? 1 : 0, pressureUnit);
        contentStream.endText();
        // L2阈值
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(128,420);
        PdfUtils.showAlarmThreshold(contentStream, alarmPointDTOList, "L2", useFahrenheit ? 1 : 0, pressureUnit);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(128,410);
        PdfUtils.showAlarmThreshold(contentStream, alarmPointDTOList, "L3", useFahrenheit ? 1 : 0, pressureUnit);
        contentStream.endText();

        // 报警延迟列标题
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(197,486);
        contentStream.showText(localeBundle.getString("pdf.alarmDelay"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(197,470);
        PdfUtils.showAlarmDelay(contentStream, alarmPointDTOList, "H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(197,460);
        PdfUtils.showAlarmDelay(contentStream, alarmPointDTOList, "H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(197,450);
        PdfUtils.showAlarmDelay(contentStream, alarmPointDTOList, "H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(197,430);
        PdfUtils.showAlarmDelay(contentStream, alarmPointDTOList, "L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(197,420);
        PdfUtils.showAlarmDelay(contentStream, alarmPointDTOList, "L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(197,410);
        PdfUtils.showAlarmDelay(contentStream, alarmPointDTOList, "L3");
        contentStream.endText();

        // 报警类型列标题
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(271,486);
        contentStream.showText(localeBundle.getString("pdf.alarmType"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(271,470);
        PdfUtils.showAlarmType(contentStream, alarmPointDTOList, localeBundle, "H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(271,460);
        PdfUtils.showAlarmType(contentStream, alarmPointDTOList, localeBundle, "H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(271,450);
        PdfUtils.showAlarmType(contentStream, alarmPointDTOList, localeBundle, "H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(271,430);
        PdfUtils.showAlarmType(contentStream, alarmPointDTOList, localeBundle, "L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(271,420);
        PdfUtils.showAlarmType(contentStream, alarmPointDTOList, localeBundle, "L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(271,410);
        PdfUtils.showAlarmType(contentStream, alarmPointDTOList, localeBundle, "L3");
        contentStream.endText();

        // 总时长列标题
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(345,486);
        contentStream.showText(localeBundle.getString("pdf.totalTime"));
        contentStream.endText();
                // Fill colour red for the H-zone total times. Black is set before the ideal-zone
                // line and red again before the L rows.
                contentStream.setNonStrokingColor(1,0,0);
        String h3 = PdfUtils.calculateLimit(collectTime, logIntervalMode, limitRanges, rawDataPoints, alarmPointDTOList, "H3");
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(345,470);
                contentStream.showText(h3);
                contentStream.endText();

        String h2 = PdfUtils.calculateLimit(collectTime, logIntervalMode, limitRanges, rawDataPoints, alarmPointDTOList, "H2");
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(345,460);
                contentStream.showText(h2);
                contentStream.endText();

        String h1 = PdfUtils.calculateLimit(collectTime, logIntervalMode, limitRanges, rawDataPoints, alarmPointDTOList, "H1");
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(345,450);
                contentStream.showText(h1);
                contentStream.endText();
                        // 在 L1 之前显示理想区域时间
                        contentStream.setNonStrokingColor(backColorR, backColorG, backColorB);
        // Ideal time uses all raw points as the total count, including those filtered out as
        // special.
        String idealTime = PdfUtils.calculateNonExceedingTime(collectTime, logIntervalMode, limitRanges, rawDataPoints.size(), rawDataPoints, alarmPointDTOList);
                        contentStream.beginText();
                        contentStream.setFont(font, 8);
                        contentStream.newLineAtOffset(345,440);
                        contentStream.showText(idealTime);
                        contentStream.endText();

        // 恢复红色
                contentStream.setNonStrokingColor(1,0,0);
        String l1 = PdfUtils.calculateLimit(collectTime, logIntervalMode, limitRanges, rawDataPoints, alarmPointDTOList, "L1");
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(345,430);
                contentStream.showText(l1);
                contentStream.endText();

        String l2 = PdfUtils.calculateLimit(collectTime, logIntervalMode, limitRanges, rawDataPoints, alarmPointDTOList, "L2");
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(345,420);
                contentStream.showText(l2);
                contentStream.endText();

        String l3 = PdfUtils.calculateLimit(collectTime, logIntervalMode, limitRanges, rawDataPoints, alarmPointDTOList, "L3");
                contentStream.beginText();
                contentStream.setFont(font, 8);
                contentStream.newLineAtOffset(345,410);
                contentStream.showText(l3);
                contentStream.endText();

        // 恢复默认颜色
        contentStream.setNonStrokingColor(0,0,0);




                //报警次数
        boolean isRussian = "ru".equals(localeBundle.getLocale().getLanguage());
        // Russian labels are wider, so the violation and status columns shift left. The x values
        // for other languages stay at 427 and 501.
        int violationsX = isRussian ? 420 : 427;
        int statusHeaderX = isRussian ? 476 : 501;
        int statusX = isRussian ? 476 : 501;
        
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(violationsX,486);
        contentStream.showText(localeBundle.getString("pdf.violations"));
        contentStream.endText();
        // H3 组
        contentStream.setNonStrokingColor(1,0,0);
        Optional<Integer> h3CountTemperature = PdfUtils.calculateLimitCountContinuous(limitRanges, convertedAlarms, collectTime, logIntervalMode, "H3");
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(violationsX,470);
        // Optional callbacks cannot throw IOException, so stream errors are rethrown unchecked. An
        // empty result writes an empty string, leaving the cell blank.
        h3CountTemperature.ifPresentOrElse(
                count -> { try { contentStream.showText(String.valueOf(count)); } catch (IOException e) { throw new RuntimeException(e); } },
                () -> { try { contentStream.showText(""); } catch (IOException e) {throw new RuntimeException(e); } }
        );
        contentStream.endText();

        // H2 组
        Optional<Integer> h2CountTemperature = PdfUtils.calculateLimitCountContinuous(limitRanges, convertedAlarms, collectTime, logIntervalMode, "H2");
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(violationsX,460);
        h2CountTemperature.ifPresentOrElse(
                count -> { try { contentStream.showText(String.valueOf(count)); } catch (IOException e) { throw new RuntimeException(e); } },
                () -> { try { contentStream.showText(""); } catch (IOException e) {throw new RuntimeException(e); } }
        );
        contentStream.endText();

        // H1 组
        Optional<Integer> h1CountTemperature = PdfUtils.calculateLimitCountContinuous(limitRanges, convertedAlarms, collectTime, logIntervalMode, "H1");
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(violationsX,450);
        h1CountTemperature.ifPresentOrElse(
                count -> { try { contentStream.showText(String.valueOf(count)); } catch (IOException e) { throw new RuntimeException(e); } },
                () -> { try { contentStream.showText(""); } catch (IOException e) {throw new RuntimeException(e); } }
        );
        contentStream.endText();

        // L1 组
        Optional<Integer> l1CountTemperature = PdfUtils.calculateLimitCountContinuous(limitRanges, convertedAlarms, collectTime, logIntervalMode, "L1");
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(violationsX,430);
        l1CountTemperature.ifPresentOrElse(
                count -> { try { contentStream.showText(String.valueOf(count)); } catch (IOException e) { throw new RuntimeException(e); } },
                () -> { try { contentStream.showText(""); } catch (IOException e) {throw new RuntimeException(e); } }
        );
        contentStream.endText();

        // L2 组
        Optional<Integer> l2CountTemperature = PdfUtils.calculateLimitCountContinuous(limitRanges, convertedAlarms, collectTime, logIntervalMode, "L2");
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(violationsX,420);
        l2CountTemperature.ifPresentOrElse(
                count -> { try { contentStream.showText(String.valueOf(count)); } catch (IOException e) { throw new RuntimeException(e); } },
                () -> { try { contentStream.showText(""); } catch (IOException e) {throw new RuntimeException(e); } }
        );
        contentStream.endText();

        // L3 组
        Optional<Integer> l3CountTemperature = PdfUtils.calculateLimitCountContinuous(limitRanges, convertedAlarms, collectTime, logIntervalMode, "L3");
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(violationsX,410);
        l3CountTemperature.ifPresentOrElse(
                count -> { try { contentStream.showText(String.valueOf(count)); } catch (IOException e) { throw new RuntimeException(e); } },
                () -> { try { contentStream.showText(""); } catch (IOException e) {throw new RuntimeException(e); } }
        );
        contentStream.endText();
        contentStream.setNonStrokingColor(0,0,0);

        //报警状态列标题
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(statusHeaderX,486);
        contentStream.showText(localeBundle.getString("pdf.status"));
        contentStream.endText();

        // 各区域报警状态
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(statusX,470);
        PdfUtils.showAlarmStatus(contentStream, collectTime, logIntervalMode, convertedAlarms, limitRanges, localeBundle, "H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(statusX,460);
        PdfUtils.showAlarmStatus(contentStream, collectTime, logIntervalMode, convertedAlarms, limitRanges, localeBundle, "H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(statusX,450);
        PdfUtils.showAlarmStatus(contentStream, collectTime, logIntervalMode, convertedAlarms, limitRanges, localeBundle, "H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(statusX,430);
        PdfUtils.showAlarmStatus(contentStream, collectTime, logIntervalMode, convertedAlarms, limitRanges, localeBundle, "L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(statusX,420);
        PdfUtils.showAlarmStatus(contentStream, collectTime, logIntervalMode, convertedAlarms, limitRanges, localeBundle, "L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(statusX,410);
        PdfUtils.showAlarmStatus(contentStream, collectTime, logIntervalMode, convertedAlarms, limitRanges, localeBundle, "L3");
        contentStream.endText();
        // 重置为黑色
        contentStream.setNonStrokingColor(0,0,0);

        // 绘制曲线坐标
        //温度坐标
        contentStream.beginText();
        contentStream.setFont(font, 10);
        contentStream.newLineAtOffset(30,363);
        // The temperature axis label follows the display unit, not the device unit.
        if(!useFahrenheit){
            contentStream.showText("[°C]");
        }
        else contentStream.showText("[°F]");
        contentStream.endText();
        //压力坐标
        contentStream.beginText();
        contentStream.setFont(font, 10);
        contentStream.newLineAtOffset(530,363);
        // The device pressure code maps to 0 = psi, 1 = bar, and anything else = kPa. The same
        // mapping is used in the table header on later pages.
        if(pressureUnit == 0){
            contentStream.showText("[psi]");
        }
        else if(pressureUnit == 1){
            contentStream.showText("[bar]");
        }
        else contentStream.showText("[kPa]");
        contentStream.endText();



        // 绘制曲线图例
        // 根据语言调整图例位置
        int lang_offset_x = isRussian ? 99 : 87;
        // Legend x positions per language: the first set is the left axis group and the "_a" set
        // is the right axis group.
        int lang_offset_a = isRussian ? 347 : 382;
        int lang_text_x = isRussian ? 58 : 58;
        int lang_text_a = isRussian ? 305 : 353;

        int lang_alarm_offset_x = isRussian ? 182 : 134;
        int lang_alarm_offset_a = isRussian ? 431 : 429;
        int lang_alarm_text_x = isRussian ? 115 : 110;
        int lang_alarm_text_a = isRussian ? 362 : 405;

        int lang_error_offset_x = isRussian ? 261 : 209;
        int lang_error_offset_a = isRussian ? 506 : 504;
        int lang_error_text_x = isRussian ? 197 : 162;
        int lang_error_text_a = isRussian ? 445 : 457;

        contentStream.setLineWidth(2);
        // The dash pattern persists in the stream, so legend lines reset it to solid after the
        // dashed frame above.
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.moveTo(lang_offset_x,369);
        contentStream.lineTo(lang_offset_x+12,369);
        contentStream.stroke();
        // 浅蓝色图例线

        contentStream.setStrokingColor(0, 0.635f, 0.910f);
        contentStream.setLineWidth(2);
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.moveTo(lang_offset_a,369);
        contentStream.lineTo(lang_offset_a+12,369);
        contentStream.stroke();


        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(lang_text_x,366);
        contentStream.showText(localeBundle.getString("pdf.normal"));
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(lang_text_a,366);
        contentStream.showText(localeBundle.getString("pdf.normal"));
        contentStream.endText();
        //报警图例（红、蓝）
        contentStream.setStrokingColor(1, 0, 0);
        contentStream.moveTo(lang_alarm_offset_x,369);
        contentStream.lineTo(lang_alarm_offset_x+12,369);
        contentStream.stroke();

        contentStream.setStrokingColor(0, 0, 1);
        contentStream.moveTo(lang_alarm_offset_a,369);
        contentStream.lineTo(lang_alarm_offset_a+12,369);
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(lang_alarm_text_x,366);
        contentStream.showText(localeBundle.getString("pdf.alarm"));
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(lang_alarm_text_a,366);
        contentStream.showText(localeBundle.getString("pdf.alarm"));
        contentStream.endText();

        //两个黄色虚线图例
        contentStream.setStrokingColor(1, 1, 0);
        // The yellow legend lines are dashed. The chart frame below resets the pattern to solid
        // before drawing.
        contentStream.setLineDashPattern(new float[]{2, 2}, 0);
        contentStream.moveTo(lang_error_offset_x,369);
        contentStream.lineTo(lang_error_offset_x+12,369);
        contentStream.stroke();

        contentStream.setStrokingColor(1, 1, 0);
        contentStream.setLineDashPattern(new float[]{2, 2}, 0);
        contentStream.moveTo(lang_error_offset_a,369);
        contentStream.lineTo(lang_error_offset_a+12,369);
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(lang_error_text_x,366);
        contentStream.showText(localeBundle.getString("pdf.errorOrPause"));
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(font, 8);
        contentStream.newLineAtOffset(lang_error_text_a,366);
        contentStream.showText(localeBundle.getString("pdf.errorOrPause"));
        contentStream.endText();

        // 绘制矩形框
        contentStream.setStrokingColor(0, 0, 0);
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.setLineWidth(0.5f);
        contentStream.moveTo(58, 353);  // 左上角
        contentStream.lineTo(518, 353); // 右上角
        contentStream.lineTo(518, 97);  // 右下角
        contentStream.lineTo(58, 97);   // 左下角
        contentStream.closePath();        // 闭合矩形
        contentStream.stroke();

        // 绘制网格虚线
        contentStream.setLineWidth(0.1f);
        contentStream.setLineDashPattern(new float[]{1, 3}, 0);  // 更稀疏的虚线

        // 11 horizontal lines from y = 105 to 345 in steps of 24, and 19 vertical lines from x =
        // 81 to 495 in steps of 23, all inside the 58–518 × 97–353 frame.
        for (int i = 0; i < 19; i++) {
            // 绘制虚线
            if(i<11){
                contentStream.moveTo(58, 105 + i * 24);
                contentStream.lineTo(518, 105 + i * 24);
                contentStream.stroke();
            }
            contentStream.moveTo(81 + i * 23, 353);
            contentStream.lineTo(81 + i * 23, 97);
            contentStream.stroke();

        }

        // 页面底部分隔线
        contentStream.setLineDashPattern(new float[]{}, 0);
        contentStream.setLineWidth(0.5f);
        contentStream.moveTo(39, 42);
        contentStream.lineTo(544, 42);
        contentStream.stroke();


        //绘制曲线
        // 获取设备温度单位和当前显示单位
        int actualTargetTemperatureUnit = deviceInfoDTO.getTemperatureUnit();
        String targetTemperatureUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        PressureUnit targetPressureUnit3 = PressureUnit.fromSymbol(SettingsManager.getInstance().getEffectivePressureUnit());
        if (targetPressureUnit3 == null) targetPressureUnit3 = PressureUnit.KPA;
        final PressureUnit finalTargetPressureUnit3 = targetPressureUnit3;

        // 根据placeholderMode选择合适的数据集
        List<DataPointDTO> chartDataPoints;
        // For pressure modes, temperature goes from device unit to display unit and pressure from
        // kPa to the display pressure unit.
        if(placeholderMode == 5 || placeholderMode == 4) {
            chartDataPoints = rawDataPoints.stream().map(raw -> {
                DataPointDTO dto = new DataPointDTO();
                dto.setDataNum(raw.getDataNum());
                dto.setDataTime(raw.getDataTime());
                // 温度从设备单位转换为显示单位
                dto.setTemperature(
                        raw.getTemperature() != null
                                ? BigDecimal.valueOf(
                                DataInfoUtils.convertTemperatureValueToSoftwareUnit(
                                        raw.getTemperature().doubleValue(),
                                        actualTargetTemperatureUnit,
                                        targetTemperatureUnit
                                ))
                                : null
                );
                // 压力转换：从kPa数据转换为显示单位
                if(raw.getHumidity() != null){
                    dto.setHumidity(finalTargetPressureUnit3.convertFromKpa(raw.getHumidity()));
                }else {
                    dto.setHumidity(null);
                }
                return dto;
            }).collect(Collectors.toList()); //原始数据只做基础单位转换为显示数据
            
        } else if(placeholderMode == 1){
            //仅温度
            chartDataPoints = rawDataPoints.stream().map(raw -> {
                    DataPointDTO dto = new DataPointDTO();
                    dto.setDataNum(raw.getDataNum());
                    dto.setDataTime(raw.getDataTime());
                    dto.setTemperature(
                            raw.getTemperature() != null
                                    ? BigDecimal.valueOf(
                                    DataInfoUtils.convertTemperatureValueToSoftwareUnit(
                                            raw.getTemperature().doubleValue(),
                                            actualTargetTemperatureUnit,
                                            targetTemperatureUnit
                                    ))
                                    : null
                    );
                    dto.setHumidity(raw.getHumidity());
                    return dto;
            }).collect(Collectors.toList()); //原始数据只做基础单位转换为显示数据
        }
        else {
            // Other modes pass raw points straight to the chart with no unit conversion.
            chartDataPoints = rawDataPoints;
        }


        
        // 为图表准备转换后的报警数据
        List<AlarmPointDTO> chartAlarmPoints = new ArrayList<>();
        // Chart thresholds are converted to the same display units as chartDataPoints so the curve
        // and limit lines line up.
        for (AlarmPointDTO raw : alarmPointDTOList) {
            AlarmPointDTO dto = new AlarmPointDTO();
            dto.setAlarmStatus(raw.getAlarmStatus());
            dto.setAlarmProperty(raw.getAlarmProperty());
            dto.setAlarmType(raw.getAlarmType());
            dto.setAlarmWay(raw.getAlarmWay());
            dto.setAlarmDelay(raw.getAlarmDelay());
            dto.setAlarmLabel(raw.getAlarmLabel());
            dto.setAlarmFlag(raw.getAlarmFlag());

            // 报警阈值转换
            if(raw.getAlarmProperty() == 0 && raw.getAlarmThreshold() != null){ // 温度报警
                // 设备记录的单位转换到目标显示单位
                double convertedThreshold = DataInfoUtils.convertAlarmThreshold(
                        raw.getAlarmThreshold(),
                        actualTargetTemperatureUnit,
                        targetTemperatureUnit
                );
                dto.setAlarmThreshold(BigDecimal.valueOf(convertedThreshold));
            }else if(raw.getAlarmProperty() == 1 && raw.getAlarmThreshold() != null) { // 压力报警
                // 压力转换，设备记录的压力转换到目标显示单位
                PressureUnit actualDevicePressureUnit = PressureUnit.fromCode(deviceInfoDTO.getPressureUnit());
                if (actualDevicePressureUnit != finalTargetPressureUnit3) {
                    dto.setAlarmThreshold(actualDevicePressureUnit.convertTo(raw.getAlarmThreshold(), finalTargetPressureUnit3));
                } else {
                    dto.setAlarmThreshold(raw.getAlarmThreshold());
                }
            }else {
                // 其他报警阈值不转换
                dto.setAlarmThreshold(raw.getAlarmThreshold());
            }
            chartAlarmPoints.add(dto);
        }

        //绘制图表 （将完整数据交给绘图方法处理，由其自动划分区间进行绘制）
        PdfUtils.drawAxes(contentStream, chartDataPoints, chartAlarmPoints, deviceInfoDTO, protocolType, font);

        // 绘制温度曲线
        PdfUtils.drawTemperatureGraph(contentStream, deviceInfoDTO, chartDataPoints, chartAlarmPoints, placeholderMode, font);

        // The first page's stream must be closed before the document is saved. The table pages use
        // their own stream.
        contentStream.close();
        // 创建第二页
        PDPage page1 = new PDPage(PDRectangle.A4);
        document.addPage(page1);
        // The table page starts after the chart page is finished. Its header, footer and notes are
        // repeated on each overflow page.
        PDPageContentStream contentStream1 = new PDPageContentStream(document, page1);

        // 添加页脚
        PdfUtils.writeFooter(contentStream1, font);

        String deviceSN = deviceInfoDTO.getDeviceSn();
        contentStream1.beginText();
        contentStream1.setFont(font, 8);
        contentStream1.newLineAtOffset(29,808);
        contentStream1.showText(localeBundle.getString("pdf.deviceID") + deviceSN);
        contentStream1.endText();
        // The creation time is taken once and reused in every overflow page header and in the file
        // name.
        LocalDateTime createTime = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now());
        String createTimeText = createTime.format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        contentStream1.beginText();
        contentStream1.setFont(font, 8);
        contentStream1.newLineAtOffset(29,798);
        contentStream1.showText(localeBundle.getString("pdf.fileCreatTime") + createTimeText);
        contentStream1.endText();
         //后面拼接的时区
        String effectiveTimezone = DateFormatManager.getInstance().getEffectiveTimezone();
        contentStream1.beginText();
        contentStream1.setFont(font, 8);
        contentStream1.newLineAtOffset(29,788);
        contentStream1.showText(localeBundle.getString("pdf.note1") + effectiveTimezone + localeBundle.getString("pdf.note2")+ "[" + formatString.toUpperCase() + "]");
        contentStream1.endText();
        //绘制表格
        contentStream1.setLineWidth(0.2f);
        contentStream1.setStrokingColor(0,0,0); // 黑色笔画
        float startX = 28;
        float startY = 760;
        float cellWidth = 108;
        float cellHeight = 6;
        int rowsPerColumn = 120;
        int columnCount = 5;

                // 顶部横线
        PdfUtils.drawHorizontalLine(contentStream1, startX, startX + columnCount * cellWidth, startY + 22);
        // 底部横线
        PdfUtils.drawHorizontalLine(contentStream1, startX, startX + columnCount * cellWidth, startY - (cellHeight * rowsPerColumn));

        // 绘制竖线
        for (int i = 0; i <= columnCount; i++) {
            PdfUtils.drawVerticalLine(contentStream1, startX + i * cellWidth, startY + 22, startY - (cellHeight * rowsPerColumn));
        }

        // 添加表头标识
        for (int col = 0; col < columnCount; col++) {
            float x = startX + col * cellWidth;

            //绘制表头
            contentStream1.setFont(font, 9);
            // 日期标识
            PdfUtils.writeText(contentStream1, localeBundle.getString("pdf.date"), x + 7, startY + 12, font);
            // 时间标识
            PdfUtils.writeText(contentStream1, localeBundle.getString("pdf.time"), x + 41, startY + 12, font);
            // 温度标识（根据偏好设置显示单位）
            PdfUtils.writeText(contentStream1, currentDisplayUnit, x + 68, startY + 12, font);
            // 压力标识（根据偏好设置显示单位）
            if(placeholderMode == 0){
                PdfUtils.writeText(contentStream1, " ", x + 87, startY + 12, font);
            }else {
                // The header shows the effective pressure symbol here, while overflow pages derive
                // it from the device pressure code.
                PdfUtils.writeText(contentStream1, SettingsManager.getInstance().getEffectivePressureUnit(), x + 87, startY + 12, font);            }
        }

        // 在表头下方添加一条横线分隔表头和数据
        PdfUtils.drawHorizontalLine(contentStream1, startX, startX + columnCount * cellWidth, startY + 6);


        // Counts rows written on the current table page only. It is reset to 0 whenever a new page
        // is opened.
        int rowPerPage = 0;

// 遍历数据点
        for (int i = 0; i < displayPDFData.size(); i++) {
            // 获取当前数据点
            DataPointDTO point = displayPDFData.get(i);

            // 计算当前行和列
            int col = (i / rowsPerColumn) % columnCount;
            // Table cell position. Row cycles every 120 points and column every 600. For i = 250,
            // col = (250 / 120) % 5 = 2 and row = 250 % 120 = 10, so the cell is at x = 28 + 2*108
            // = 244 and y = 760 - 10*6 = 700. At i = 600 the column wraps back to 0, which matches
            // the page break below.
            int row = i % rowsPerColumn;

            float x = startX + col * cellWidth;
            float y = startY - row * cellHeight;

            String specialValueType = PdfUtils.getSpecialValueType(point.getTemperature());

            // Rows whose temperature is a special marker show the marker text instead of numbers.
            // The pressure column repeats it only in modes 1 and 2.
            if (specialValueType != null) {
                // 处理特殊值显示
                LocalDateTime dateTime8 = DataInfoUtils.convertToDisplayTime(point.getDataTime(), deviceTimezone);
                String date = dateTime8.toLocalDate().format(
                        DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat())
                );
                String time = dateTime8.toLocalTime().format(
                        DateTimeFormatter.ofPattern("HH:mm:ss")
                );

                PdfUtils.writeText(contentStream1, date, x + 7, y, font);
                PdfUtils.writeText(contentStream1, time, x + 41, y, font);

                // 显示特殊值类型
                PdfUtils.writeText(contentStream1, specialValueType, x + 68, y, font);

                if (placeholderMode == 2 || placeholderMode == 1) {
                    PdfUtils.writeText(contentStream1, specialValueType, x + 87, y, font);
                } else {
                    PdfUtils.writeText(contentStream1, "", x + 87, y, font);
                }
            } else {
                // 处理正常数值显示
                // 数据时间
                LocalDateTime dateTime2 = DataInfoUtils.convertToDisplayTime(point.getDataTime(), deviceTimezone);
                String date = dateTime2.toLocalDate().format(
                        DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getDateOnlyFormat())
                );
                String time = dateTime2.toLocalTime().format(
                        DateTimeFormatter.ofPattern("HH:mm:ss")
                );

                // 根据placeholderMode控制显示内容
                // placeholderMode = 1: 只显示温度
                // placeholderMode = 4: 只显示压力
                // placeholderMode = 5: 显示温度和压力
                // 其他值: 隐藏压力

                BigDecimal humiditys = (placeholderMode == 4 || placeholderMode == 5) ? point.getHumidity() : null;
                // 使用已经准备好的报警数据检查单个数据点是否有报警
                boolean tempAlarm = PdfUtils.checkAlarm(point.getTemperature(), 0, displayAlarms); // 温度报警
                boolean pressureAlarm = PdfUtils.checkAlarm(humiditys, 1, displayAlarms); // 压力报警
                // The colour is reset before date and time so a red value from the previous row
                // does not carry over.
                contentStream1.setNonStrokingColor(0,0,0);
                PdfUtils.writeText(contentStream1, date, x + 7, y, font);
                PdfUtils.writeText(contentStream1, time, x + 41, y, font);
                // 设置温度数值颜色
                if (tempAlarm) {
                    contentStream1.setNonStrokingColor(1, 0, 0); // 红色
                } else {
                    contentStream1.setNonStrokingColor(0, 0, 0); // 黑色
                }
                PdfUtils.writeText(contentStream1, String.format("%.1f",point.getTemperature()), x + 68, y, font);
                // 根据placeholderMode控制是否显示压力
                if(placeholderMode == 4 || placeholderMode == 5) {
                    // 设置压力数值颜色
                    if (pressureAlarm) {
                        contentStream1.setNonStrokingColor(1, 0, 0); // 红色
                    } else {
                        contentStream1.setNonStrokingColor(0, 0, 0); // 黑色
                    }
                    PdfUtils.writeText(contentStream1, String.format("%.1f",humiditys), x + 87, y, font);
                }
            }
            // 恢复黑色
            contentStream1.setNonStrokingColor(0, 0, 0);
            // 底部横线
            contentStream1.setLineDashPattern(new float[] {}, 0);
            contentStream1.setLineWidth(0.5f);
            // The page's bottom rule is stroked again for every row. This is harmless, but it runs
            // 600 times per page.
            contentStream1.moveTo(39, 32);
            contentStream1.lineTo(544, 32);
            contentStream1.stroke();
            // 检查是否需要创建新页面
            rowPerPage++;// 增加当前页的行数

            // 当前页写满 rowsPerColumn * columnCount 行后，关闭当前页并创建新页面
            if (rowPerPage >= rowsPerColumn * columnCount) {
                // 关闭当前页面
                contentStream1.close();

                // 创建新页面
                PDPage newPage = new PDPage(PDRectangle.A4);
                document.addPage(newPage);
                contentStream1 = new PDPageContentStream(document, newPage);
                contentStream1.setLineWidth(0.2f);
                contentStream1.setStrokingColor(0,0,0); // 黑色笔画
                // startY is never changed elsewhere, so each new page reuses the same grid origin
                // as the first table page.
                startY = 760;

                // 补绘制表头
                contentStream1.beginText();
                contentStream1.setFont(font, 8);
                contentStream1.newLineAtOffset(29,808);
                contentStream1.showText(localeBundle.getString("pdf.deviceID") + deviceSN);
                contentStream1.endText();

                String dateTime6 = createTime.format(
                        DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString())
                );
                contentStream1.beginText();
                contentStream1.setFont(font, 8);
                contentStream1.newLineAtOffset(29,798);
                contentStream1.showText(localeBundle.getString("pdf.fileCreatTime") + dateTime6);
                contentStream1.endText();
                // 后面拼接的时区
                contentStream1.beginText();
                contentStream1.setFont(font, 8);
                contentStream1.newLineAtOffset(29,788);
                contentStream1.showText(localeBundle.getString("pdf.note1") + effectiveTimezone + localeBundle.getString("pdf.note2")+ "[" + formatString.toUpperCase() + "]");
                contentStream1.endText();
                // 绘制表格
                // 上方横线
                PdfUtils.drawHorizontalLine(contentStream1, startX, startX + columnCount * cellWidth, startY + 22);

                // 底部横线
        PdfUtils.drawHorizontalLine(contentStream1, startX, startX + columnCount * cellWidth, startY - (cellHeight * rowsPerColumn));

                // 绘制竖线
                for (int j = 0; j <= columnCount; j++) {
                    PdfUtils.drawVerticalLine(contentStream1, startX + j * cellWidth, startY + 22, startY - (cellHeight * rowsPerColumn));
                }

                // 添加表头标识
                for (int k = 0; k < columnCount; k++) {
                    float xPosition = startX + k * cellWidth;

                    //绘制表头
                    contentStream1.setFont(font, 9);
                    // 日期标识
                    PdfUtils.writeText(contentStream1, localeBundle.getString("pdf.date"), xPosition + 7, startY + 12, font);
                    // 时间标识
                    PdfUtils.writeText(contentStream1, localeBundle.getString("pdf.time"), xPosition + 41, startY + 12, font);
                    // 温度标识（根据当前显示单位）
                    if (useFahrenheit == false) {
                        PdfUtils.writeText(contentStream1, "°C", xPosition + 68, startY + 12, font);
                    } else {
                        PdfUtils.writeText(contentStream1, "°F", xPosition + 68, startY + 12, font);
                    }
                    if (placeholderMode == 0) {
                        PdfUtils.writeText(contentStream1, " ", xPosition + 87, startY + 12, font);
                    } else if (pressureUnit == 0) {
                        PdfUtils.writeText(contentStream1, "psi", xPosition + 87, startY + 12, font);
                    } else if (pressureUnit == 1) {
                        PdfUtils.writeText(contentStream1, "bar", xPosition + 87, startY + 12, font);
                    } else {
                        PdfUtils.writeText(contentStream1, "kPa", xPosition + 87, startY + 12, font);
                    }
                }

                // 在表头下方添加一条横线分隔表头和数据
                PdfUtils.drawHorizontalLine(contentStream1, startX, startX + columnCount * cellWidth,startY + 6);

                // 添加页脚
                PdfUtils.writeFooter(contentStream1, font);

                // 重置行号
                rowPerPage = 0;
            }
        }
        //循环结束后关闭最后一页
        contentStream1.close();

        // 保存文档时使用弹窗选择保存路径
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("保存 PDF 文件");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF 文件 (*.pdf)", "*.pdf"));

        // 生成默认文件名
        String deviceSerialNumber = deviceInfoDTO != null ? deviceInfoDTO.getDeviceSn() : null;
        // The default name is the serial number (or "chart" when there is none) followed by "_"
        // and a 14-digit yyyyMMddHHmmss creation time.
        String saveTime = createTime.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        String defaultFileName = (deviceSerialNumber != null ? deviceSerialNumber : "chart") + "_" + saveTime + ".pdf";
        fileChooser.setInitialFileName(defaultFileName);

        // This blocks until the user chooses a file or cancels. A null result means nothing is
        // written.
        File file = fileChooser.showSaveDialog(StageContext.primaryStage);

        if (file != null) {
            // 用户选择了文件并点击了"保存"
            try {
                // 尝试加密保存，使用 try-catch 捕获潜在的加密异常
                document.protect(policy);
            } catch (Exception e) {
                // 如果加密失败，则静默处理，不进行加密保存
            }
            // The document is closed on both the save and cancel paths.
            document.save(file.getAbsolutePath());
            document.close();
            System.out.println("PDF 创建成功，路径为: " + file.getAbsolutePath());
        } else {
            // 用户点击了"取消"或关闭了对话框
            // 关闭文档资源
            document.close();
            System.out.println("用户取消了保存操作。");
        }
    }

    /**
     * Shared by every instance. The export queries whichever history record this holds.
     */
    private static int historyId = 0;
}
