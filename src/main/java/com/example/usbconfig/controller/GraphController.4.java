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
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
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
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class GraphController implements Initializable, LanguageUtils.LanguageListener {

    /**
     * Builds a page of summary text, chart frame and alarm table, then pages of readings, and asks
     * where to save it. The dataPointDTOList argument must not be empty, because its last element
     * supplies the stop time. The document is closed on both the save path and the cancel path,
     * but an exception thrown before the save dialog leaves it open.
     */
    public void exportPDF(List<DataPointDTO> dataPointDTOList,ResourceBundle bundle) throws IOException {
        // 创建新的PDF文档
        PDDocument document = new PDDocument();

        // 设置纸张大小
        PDPage page = new PDPage(PDRectangle.A4);
        // The first page holds the device summary, the alarm table and the chart frame. Reading
        // pages are appended after this content stream is closed.
        document.addPage(page);

        // 设置文档的访问权限
        AccessPermission ap = new AccessPermission();

        // 禁止修改文档内容
        ap.setCanModify(false);
        // These flags only take effect once spp is applied through document.protect, and that
        // happens only after the user picks a target file.
        ap.setCanExtractContent(false); // 禁止复制 PDF 文本
        ap.setCanFillInForm(false); // 禁止填写表单
        ap.setCanModifyAnnotations(false); // 禁止添加或修改注释
        // 创建加密策略，并设置密码（用户密码和所有者密码）
        StandardProtectionPolicy spp = new StandardProtectionPolicy("1111", "", ap);

        // 设置密钥长度（128位或256位）
        spp.setEncryptionKeyLength(128); // 你也可以设置为256位

        // 设置权限
        spp.setPermissions(ap);

        // 创建内容流
        PDPageContentStream contentStream = new PDPageContentStream(document, page);
        // Passing true embeds only the glyphs the document uses. Both fonts are loaded into this
        // document, so they cannot be reused for another PDDocument.
        PDType0Font boldFont = PDType0Font.load(document, getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-85-Bold.ttf"), true);
        PDType0Font regularFont = PDType0Font.load(document, getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-55-Regular.ttf"), true);

        // The footer goes onto the first page's stream before anything else. Reading pages get
        // their own footer calls further down.
        PdfUtils.writeFooter(contentStream,regularFont);
        // If the logo resource is missing, the IOException is caught and printed, and the PDF is
        // still produced without the logo.
        try (InputStream inputStream = getClass().getResourceAsStream("/assets/image/icon/demo_logo.png")) {
            if (inputStream == null) {
                throw new FileNotFoundException("Image file not found");
            }
            PDImageXObject logo = PDImageXObject.createFromByteArray(document, inputStream.readAllBytes(), "demo_logo");
            // This places the logo at x=452, y=748 with a size of 94×67 points, in the top-right
            // corner above the summary box that starts at y=729.
            contentStream.drawImage(logo, 452,748,94,67);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // All device, trip and alarm state comes from the shared ConfigContext rather than from
        // the parameters. Any of these getters returning null will throw further down.
        DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
        DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
        // The device's time zone string is used to convert every device timestamp shown in this
        // report.
        String systemDefaultTimeZone = deviceInfoDTO.getTimeZone();
        // The return value is ignored. The call only touches ConfigContext.
        ConfigContext.getDataInfoDTO();
        TripInfoDTO tripInfoDTO = ConfigContext.getTripInfoDTO();
        // This list holds the thresholds in the device's own unit. It feeds limit detection, the
        // thresholds column and the status column.
        List<AlarmPointDTO> alarmPointDTOList = ConfigContext.getAlarmInfoDTO().getAlarmPointList();
        ProtocolType protocolType = ConfigContext.getProtocolType();
        // 过滤数据点：剔除温度和湿度都是无效值的数据点，只要有一项不是无效值就保留
        List<DataPointDTO> filteredDataPoints = dataPointDTOList.stream()
                .filter(point -> (point.getTemperature() != null && !isSpecialValue(point.getTemperature()) )||
                        (point.getHumidity() != null && !isSpecialValue(point.getHumidity()))
                )
                .collect(Collectors.toList());

        // dataPointDTOS contains only points that have at least one valid value, converted to the
        // device unit. It drives limit detection and the marked-event list.
        List<DataPointDTO> dataPointDTOS = DataInfoUtils.convertTemperatureByDeviceConfig(filteredDataPoints, deviceInfoDTO.getTemperatureUnit());
        // The return value is discarded, so this call matters only if the conversion changes the
        // passed points in place.
        DataInfoUtils.convertTemperatureByDeviceConfig(dataPointDTOList, deviceInfoDTO.getTemperatureUnit());

        //获取当前页面的温度单位
        String effectiveTempUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // fahrenheitPoints is converted to the unit currently chosen in the UI. It is the source
        // for the reading table, so the table shows the UI unit rather than the device unit.
        List<DataPointDTO> fahrenheitPoints = DataInfoUtils.convertTemperatureByDeviceConfig(dataPointDTOList, "°F".equals(effectiveTempUnit) ? 1 : 0);
        // b is true when the device unit (1 means °F) differs from the UI unit. For example, a
        // device storing °C (0) while the UI shows "°F" gives true.
        boolean b = (deviceInfoDTO.getTemperatureUnit() == 1) != "°F".equals(effectiveTempUnit);
        // convertedAlarmPointList is built and then dropped when the block ends. Everything below
        // keeps using the unconverted alarmPointDTOList.
        if(b){
            // 遍历并转换报警点的阈值字段
            List<AlarmPointDTO> convertedAlarmPointList = new ArrayList<>();
            for (AlarmPointDTO point : alarmPointDTOList) {
                AlarmPointDTO convertedPoint = new AlarmPointDTO();
                convertedPoint.setAlarmStatus(point.getAlarmStatus());
                convertedPoint.setAlarmProperty(point.getAlarmProperty());
                convertedPoint.setAlarmType(point.getAlarmType());
                convertedPoint.setAlarmWay(point.getAlarmWay());
                convertedPoint.setAlarmDelay(point.getAlarmDelay());
                convertedPoint.setAlarmLabel(point.getAlarmLabel());
                convertedPoint.setAlarmFlag(point.getAlarmFlag());

                // Only alarm property 0 thresholds are run through convertAlarmThreshold. The
                // comment inside the block marks property 0 as temperature. A null threshold is
                // copied unchanged.
                if (point.getAlarmProperty() == 0 && point.getAlarmThreshold() != null) {
                    // 只有温度类型才换算
                    double converted = DataInfoUtils.convertAlarmThreshold(point.getAlarmThreshold(), deviceInfoDTO.getTemperatureUnit(), effectiveTempUnit);
                    convertedPoint.setAlarmThreshold(BigDecimal.valueOf(converted));
                } else {
                    convertedPoint.setAlarmThreshold(point.getAlarmThreshold());
                }
                convertedAlarmPointList.add(convertedPoint);
            }

        }
        // Limit points are computed from the filtered, device-unit points against the device-unit
        // thresholds, so both sides share one unit.
        List<LimitPointDTO> limitPointDTOList = AlarmTriggerUtils.listLimitData(dataPointDTOS, alarmPointDTOList,protocolType);
        int collectInterval = deviceInfoDTO.getCollectInterval();
        // recordMode comes from the device property and selects which blocks are drawn: 1 draws
        // the temperature blocks, 2 the humidity blocks, 3 both. Any other value leaves those
        // blocks empty.
        int recordMode = deviceInfoDTO.getDeviceProperty();
        // secondInterval is read from deviceSetDTO, not from deviceInfoDTO. It decides whether
        // collectInterval is counted in seconds.
        int secondInterval = deviceSetDTO.getSecondInterval();

        contentStream.beginText();
        contentStream.setFont(boldFont, 34);
        contentStream.newLineAtOffset(37, 769);  // 设置标题的位置
        contentStream.showText(bundle.getString("pdf.title"));
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(regularFont, 7);
        contentStream.newLineAtOffset(44, 734);
        contentStream.showText(bundle.getString("pdf.fileCreatAt"));
        contentStream.endText();
        contentStream.beginText();
        contentStream.setFont(regularFont, 7);
        contentStream.newLineAtOffset(197, 734);
        // The bracketed format string echoes the display pattern in upper case as a legend next to
        // the creation time.
        String  timeFormat ="["+DateFormatManager.getInstance().getFormatString().toUpperCase() +"]";
        contentStream.showText(timeFormat);
        contentStream.endText();
        //获取当前时间
        String currentTime = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now()).format(DateTimeFormatter.ofPattern( DateFormatManager.getInstance().getFormatString()));
        // 写入第二行文本
        contentStream.beginText();
        contentStream.setFont(regularFont, 7);
        // At x=120 this sits between the label at x=44 and the format legend at x=197 on the same
        // baseline, y=734.
        contentStream.newLineAtOffset(120, 734);  // 设置第二行文本的位置
        contentStream.showText(currentTime);  // 显示第二行文本
        contentStream.endText();

        // 绘制框
        contentStream.setLineWidth(0.2f); // 设置线宽
        // 启用虚线绘制
        float dash[] = {2, 2}; // 设置虚线样式，2单位线段，2单位空白
        // This dash pattern stays in effect for the summary box and all divider lines until it is
        // reset before the chart legend.
        contentStream.setLineDashPattern(dash, 0); // 应用虚线样式

        // 绘制框
        contentStream.moveTo(39, 729);
        contentStream.lineTo(544, 729);
        contentStream.lineTo(544, 394);
        contentStream.lineTo(39, 394);
        contentStream.lineTo(39, 729);
        contentStream.stroke();

        // 绘制虚线（水平线）
        drawHorizontalLine(contentStream, 39, 544, 677); // 设备信息上方分割线
        drawHorizontalLine(contentStream, 39, 544, 620); // 设备信息下方标记分割线
        drawHorizontalLine(contentStream, 39, 544, 500); // 标记下方统计分割线
        // The two vertical lines at x=207 and x=376 (207+169) split the band between y=620 and
        // y=500 into three columns. These are the configuration, temperature and humidity columns,
        // whose text starts at x 49, 217 and 385.
        drawVerticalLine(contentStream, 207, 620, 500);
        drawVerticalLine(contentStream, 207+169, 620, 500);

        contentStream.beginText();
        contentStream.setFont(boldFont, 12);
        contentStream.newLineAtOffset(49, 713);
        contentStream.showText(bundle.getString("pdf.deviceInfo"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 698);
        contentStream.showText(bundle.getString("pdf.deviceName"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 698);
        // String.valueOf keeps a null device type from throwing; it prints as "null" instead.
        contentStream.showText(String.valueOf(deviceSetDTO.getDeviceType()).trim());
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 689);
        contentStream.showText(bundle.getString("pdf.serialNumber"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 689);
        contentStream.showText(String.valueOf( deviceSetDTO.getDeviceId()));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(217, 698);
        contentStream.showText(bundle.getString("pdf.probeType"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(291, 698);
        // The condition is a constant, so the inner probe text is always printed.
        if(1 == 1){
            contentStream.showText(bundle.getString("pdf.probeType.inner"));
        }else {
            contentStream.showText(bundle.getString("pdf.probeType.external"));
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(217, 689);
        contentStream.showText(bundle.getString("pdf.tripDesc"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(291, 689);
        // showText throws when given a null trip description.
        contentStream.showText(tripInfoDTO.getTripDesc());
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(385, 698);
        contentStream.showText(bundle.getString("pdf.firmware"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(459, 698);
        // The firmware text is a fixed literal, not read from the device.
        contentStream.showText("V 2.0");
        contentStream.endText();

        // This helper also receives the stream and the document. Its result is only a starting
        // value, which the loop further down may still raise to true.
        boolean isShowAlarmStatus =isShowAlarmStatus(contentStream, document,collectInterval,secondInterval, alarmPointDTOList, limitPointDTOList);

        contentStream.beginText();
        contentStream.setFont(boldFont, 12);
        contentStream.newLineAtOffset(49, 661);
        contentStream.showText(bundle.getString("pdf.markEvent"));
        contentStream.endText();

        // Marked events go in the band between y=677 and y=620. The helper gets the filtered,
        // device-unit points.
        addMarkedDataToPDF(contentStream, dataPointDTOS,regularFont,systemDefaultTimeZone);

        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(49, 603);
        contentStream.showText(bundle.getString("pdf.configuration"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 588);
        contentStream.showText(bundle.getString("pdf.startMode"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 588);
        int startMode = deviceInfoDTO.getStartMode();
        // Only start modes 1, 2 and 4 print a label. Any other value leaves the field blank, and
        // the empty text block is still valid.
        if(startMode == 1){
            contentStream.showText(bundle.getString("pdf.button"));
        }else if(startMode == 2){
            contentStream.showText(bundle.getString("pdf.software"));
        }else if(startMode == 4){
            contentStream.showText(bundle.getString("pdf.timedStart"));
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 577);
        contentStream.showText(bundle.getString("pdf.startDelay"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 577);
        // The start delay is printed as a raw number followed by the localized minute suffix.
        contentStream.showText(deviceInfoDTO.getStartDelay()+bundle.getString("pdf.minute"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 566);
        contentStream.showText(bundle.getString("pdf.timeZone"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 566);
        contentStream.showText(String.valueOf(deviceInfoDTO.getTimeZone()));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 555);
        contentStream.showText(bundle.getString("pdf.logInterval"));
        contentStream.endText();

        //判断Logger记录间隔是否为秒
        boolean isinterval =(secondInterval == 1 || secondInterval == 2);
        //判断Logger记录间隔单位 秒或分钟
        String formattedInterval = formatLogInterval(deviceInfoDTO.getCollectInterval(), isinterval);

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 555);
        contentStream.showText(formattedInterval);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 544);
        contentStream.showText(bundle.getString("pdf.stopMode"));
        contentStream.endText();

        int temporaryReport = deviceInfoDTO.getTemporaryReport();
        int stopMode = deviceInfoDTO.getStopMode();
        int deviceStatus = deviceInfoDTO.getDeviceStatus();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 544);
        // The checks run in priority order. A temporary report with status 252 wins over every
        // stop mode, and status 4 together with stop mode 2 or 1 reports a software stop. If
        // nothing matches, the field stays blank.
        if(temporaryReport ==1 && deviceStatus ==252){
            contentStream.showText(bundle.getString("pdf.temporary"));
        }else if(stopMode == 2 && deviceStatus == 4){
            contentStream.showText(bundle.getString("pdf.software"));
        }else if(stopMode ==1){
            if(deviceStatus ==4){
                contentStream.showText(bundle.getString("pdf.software"));
            }else{
                contentStream.showText(bundle.getString("pdf.button"));
            }
        }else if(stopMode ==4){
            contentStream.showText("USB");
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 533);
        contentStream.showText(bundle.getString("pdf.startTime"));
        contentStream.endText();

        contentStream.beginText();
        // The start time is converted with the device time zone. The page creation time above uses
        // DateFormatManager's own conversion instead.
        String startTime = DataInfoUtils.convertToDisplayTime(deviceInfoDTO.getStartTime(),systemDefaultTimeZone).format(DateTimeFormatter.ofPattern( DateFormatManager.getInstance().getFormatString()));
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 533);
        contentStream.showText(startTime);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 522);
        contentStream.showText(bundle.getString("pdf.stopTime"));
        contentStream.endText();

        // The stop time is the timestamp of the last raw point, including invalid ones. An empty
        // list throws IndexOutOfBoundsException here.
        DataPointDTO lastPoint = dataPointDTOList.get(dataPointDTOList.size() - 1);
        String stopTime = DataInfoUtils.convertToDisplayTime(lastPoint.getDataTime(),systemDefaultTimeZone).format(DateTimeFormatter.ofPattern( DateFormatManager.getInstance().getFormatString()));
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 522);
        contentStream.showText(stopTime);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 511);
        contentStream.showText(bundle.getString("pdf.elapsedTime"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(123, 511);
        // The elapsed time is computed over the whole raw list, with the same seconds/minutes flag
        // as the log interval.
        contentStream.showText(  String.valueOf(DeviceInfoUtils.calculateFormattedDuration(dataPointDTOList, isinterval)));
        contentStream.endText();



        //获取当前页面温度单位
        String effectiveTempUnit2 = SettingsManager.getInstance().getEffectiveTempUnit();
            // 计算最高温度和最低温度
        List<DataPointDTO> dataPointDTOS1 = DataInfoUtils.convertTemperatureToSoftwareUnit(filteredDataPoints, deviceInfoDTO.getTemperatureUnit(), effectiveTempUnit2);

        // The humidity and temperature statistics are requested together. recordMode lets the
        // utility know which fields are meaningful.
        DeviceInfoUtils.Stats stats = DeviceInfoUtils.UsbV2calculateStats(dataPointDTOS1,recordMode);
        BigDecimal maxTemperature = stats.getMaxTemperature();
        BigDecimal minTemperature = stats.getMinTemperature();
        BigDecimal averageTemperature = stats.getAvgTemperature();
        double mkt = stats.getMkt();
        BigDecimal maxHumidity = stats.getMaxHumidity();
        BigDecimal minHumidity = stats.getMinHumidity();
        BigDecimal averageHumidity = stats.getAvgHumidity();

        // 绘制“设备信息”中的“环境信息”部分标题
        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(217, 603);
        // recordMode 2 prints an empty heading so that only the humidity column carries content.
        if(recordMode == 1) {
            contentStream.showText(bundle.getString("pdf.temperatureInfo"));
        }else if(recordMode == 2) {
            contentStream.showText("");
        }else if(recordMode == 3) {
            contentStream.showText(bundle.getString("pdf.temperatureInfo"));
        }
        contentStream.endText();
        // 遍历 alarmPointDTOList，如果有超限或累计报警数据，就标记为报警状态
        for (int i = 0; i < alarmPointDTOList.size(); i++) {
            AlarmPointDTO alarmPointDTO = alarmPointDTOList.get(i);
            LimitPointDTO singleDate = AlarmTriggerUtils.getSingleOverLimitRecord(collectInterval,secondInterval,alarmPointDTO, limitPointDTOList,protocolType);
            LimitPointDTO cumulativeDate = AlarmTriggerUtils.getCumulativeAlarmData(collectInterval,secondInterval,alarmPointDTO, limitPointDTOList,protocolType);
            if (singleDate != null || cumulativeDate != null) {
                isShowAlarmStatus = true;
            }
        }
        // v is handed to each statistic line. It is 1 when any alarm condition was found and 0
        // otherwise.
        float v = isShowAlarmStatus?1.0f:0.0f;
        // 绘制“环境信息”中的标题（最高温度、最低温度等，根据 recordMode 显示不同内容）
        if(recordMode == 1) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.highest"), maxTemperature+effectiveTempUnit2,217,588,v,regularFont);
        }else if(recordMode == 2) {
            setTemperatureOrHumidityText(contentStream, "", "",217,588,v,regularFont);
        }else if(recordMode == 3) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.highest"), maxTemperature+effectiveTempUnit2,217,588,v,regularFont);
        }
        if(recordMode == 1) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.lowest"), minTemperature+effectiveTempUnit2,217,577,v,regularFont);
        }else if(recordMode == 2) {
            setTemperatureOrHumidityText(contentStream, "", "",217,577,v,regularFont);
        }else if(recordMode == 3) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.lowest"), minTemperature+effectiveTempUnit2,217,577,v,regularFont);
        }
        if(recordMode == 1) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.average"), averageTemperature+effectiveTempUnit2,217,566,v,regularFont);
        }else if(recordMode == 2) {
            setTemperatureOrHumidityText(contentStream, "", "",217,566,v,regularFont);
        }else if(recordMode == 3) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.average"), averageTemperature+effectiveTempUnit2,217,566,v,regularFont);
        }
        if(recordMode == 1) {
            // mkt is a double, so this value is printed with Java's default double formatting,
            // unlike the BigDecimal values above.
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.mkt"), mkt+effectiveTempUnit2,217,555,v,regularFont);
        }else if(recordMode == 2) {
            setTemperatureOrHumidityText(contentStream, "", "",217,555,v,regularFont);
        }else if(recordMode == 3) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.mkt"), mkt+effectiveTempUnit2,217,555,v,regularFont);
        }


        // This resets the fill colour to black, in case setTemperatureOrHumidityText left it
        // changed by v.
        contentStream.setNonStrokingColor(0, 0, 0);
        //最近一次报警时间
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(217,544);
        if(recordMode == 1) {
            contentStream.showText(bundle.getString("pdf.alarmAt"));
        }else if(recordMode == 2) {
            contentStream.showText("");
        }else if(recordMode == 3) {
            contentStream.showText(bundle.getString("pdf.alarmAt"));
        }
        contentStream.endText();

        List<LimitPointDTO> limitPointDTOSTemperature = limitPointDTOList.stream()
                .filter(dto -> dto.getAlarmProperty() == 0)
                .collect(Collectors.toList());
        if (!limitPointDTOSTemperature.isEmpty()) {
            // Element 0 is taken as the latest temperature alarm. That holds only if listLimitData
            // returns points newest first.
            LimitPointDTO latesttemperaturelimitPoint = limitPointDTOSTemperature.get(0);
            LocalDateTime latesttemperatureConvertedTime = DataInfoUtils.convertToDisplayTime(latesttemperaturelimitPoint.getDataTime(),systemDefaultTimeZone);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern( DateFormatManager.getInstance().getFormatString());
            String latesttemperaturedata = latesttemperatureConvertedTime.format(formatter);
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(291,544);
            contentStream.showText(latesttemperaturedata);
            contentStream.endText();
        }else{
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(291,544);
            // A single space keeps an empty text object on this line when there are no temperature
            // limit points.
            contentStream.showText(" ");
            contentStream.endText();
        }

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(217,533);
        if(recordMode == 1) {
            contentStream.showText(bundle.getString("pdf.dataPoints"));
        }else if(recordMode == 2) {
            contentStream.showText("");
        }else if(recordMode == 3) {
            contentStream.showText(bundle.getString("pdf.dataPoints"));
        }
        contentStream.endText();

        // The count uses the raw list, including invalid readings that still have a non-null
        // temperature. It therefore does not match the filtered list used for the statistics.
        List<DataPointDTO> dataPointDTOSTemperature = dataPointDTOList.stream()
                .filter(temperature -> temperature.getTemperature() != null)
                .collect(Collectors.toList());
        if (!dataPointDTOSTemperature.isEmpty()) {
            int size = dataPointDTOSTemperature.size();
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(291,533);
            if(recordMode == 1) {
                contentStream.showText(String.valueOf(size));
            }else if(recordMode == 2) {
                contentStream.showText("");
            }else if(recordMode == 3) {
                contentStream.showText(String.valueOf(size));
            }
            contentStream.endText();
        }else{
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(291,533);
            contentStream.showText(" ");
            contentStream.endText();
        }

        contentStream.beginText();
        contentStream.setFont(boldFont, 10);
        contentStream.newLineAtOffset(385, 603);
        // The humidity column mirrors the temperature one. Mode 1 prints blanks here and modes 2
        // and 3 print content.
        if(recordMode == 2) {
            contentStream.showText(bundle.getString("pdf.humidityInfo"));
        }else if(recordMode == 1) {
            contentStream.showText("");
        }else if(recordMode == 3) {
            contentStream.showText(bundle.getString("pdf.humidityInfo"));
        }
        contentStream.endText();

        if(recordMode == 2) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.highest"), maxHumidity+" %",385, 588,v,regularFont);
        }else if(recordMode == 1) {
            setTemperatureOrHumidityText(contentStream, "", "",385, 588,v,regularFont);
        }else if(recordMode == 3) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.highest"), maxHumidity+" %",385, 588,v,regularFont);
        }
        if(recordMode == 2) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.lowest"), minHumidity+" %",385, 577,v,regularFont);
        }else if(recordMode == 1) {
            setTemperatureOrHumidityText(contentStream, "", "",385, 577,v,regularFont);
        }else if(recordMode == 3) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.lowest"), minHumidity+" %",385, 577,v,regularFont);
        }
        if(recordMode == 2) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.average"), averageHumidity+" %",385, 566,v,regularFont);
        }else if(recordMode == 1) {
            setTemperatureOrHumidityText(contentStream, "", "",385, 566,v,regularFont);
        }else if(recordMode == 3) {
            setTemperatureOrHumidityText(contentStream, bundle.getString("pdf.average"), averageHumidity+" %",385, 566,v,regularFont);
        }

        contentStream.setNonStrokingColor(0, 0, 0);
        //最近一次报警时间
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        // The humidity alarm time sits at y=555, one line above where the temperature column puts
        // its alarm time, because humidity shows no MKT line.
        contentStream.newLineAtOffset(385,555);
        if(recordMode == 1) {
            contentStream.showText("");
        }else if(recordMode == 2) {
            contentStream.showText(bundle.getString("pdf.alarmAt"));
        }else if(recordMode == 3) {
            contentStream.showText(bundle.getString("pdf.alarmAt"));
        }
        contentStream.endText();

        List<LimitPointDTO> limitPointDTOSHumidity = limitPointDTOList.stream()
                .filter(dto -> dto.getAlarmProperty() == 1)
                .collect(Collectors.toList());
        if (!limitPointDTOSHumidity.isEmpty()) {
            // This has the same newest-first assumption as the temperature case. Alarm property 1
            // selects humidity limit points.
            LimitPointDTO latestlimitPoint = limitPointDTOSHumidity.get(0);
            LocalDateTime latestConvertedTime = DataInfoUtils.convertToDisplayTime(latestlimitPoint.getDataTime(),systemDefaultTimeZone);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern( DateFormatManager.getInstance().getFormatString());
            String latestdata = latestConvertedTime.format(formatter);
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(459,555);
            contentStream.showText(latestdata);
            contentStream.endText();
        }else {
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(459, 555);
            contentStream.showText(" ");
            contentStream.endText();
        }

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(385,544);
        if(recordMode == 1) {
            contentStream.showText("");
        }else if(recordMode == 2) {
            contentStream.showText(bundle.getString("pdf.dataPoints"));
        }else if(recordMode == 3) {
            contentStream.showText(bundle.getString("pdf.dataPoints"));
        }
        contentStream.endText();

        // Points with a null humidity are left out of the count, but invalid non-null values are
        // still counted.
        List<DataPointDTO> dataPointDTOSHumidity = dataPointDTOList.stream()
                .filter(temperature -> temperature.getHumidity() != null)
                .collect(Collectors.toList());
        if (!dataPointDTOSHumidity.isEmpty()) {
            int size = dataPointDTOSHumidity.size();
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(459,544);
            if(recordMode == 1) {
                contentStream.showText("");
            }else if(recordMode == 2) {
                contentStream.showText(String.valueOf(size));
            }else if(recordMode == 3) {
                contentStream.showText(String.valueOf(size));
            }
            contentStream.endText();
        }else {
            contentStream.beginText();
            contentStream.setFont(regularFont, 8);
            contentStream.newLineAtOffset(459, 544);
            contentStream.showText(" ");
            contentStream.endText();
        }

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(49, 486);
        contentStream.showText(bundle.getString("pdf.alarmZone"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(49, 470);
        // Rows are drawn from H3 down to L3 in 10-point steps. The ideal-range row sits at y=440
        // between H1 and L1. Every column below must use the same y for each level.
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
        contentStream.showText(bundle.getString("pdf.idealRegion"));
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


        // This is the device unit from deviceInfoDTO. The same value chooses the [°C]/[°F] axis
        // label further down.
        int temperatureUnit = deviceInfoDTO.getTemperatureUnit();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(123, 486);
        contentStream.showText(bundle.getString("pdf.alarmLimit"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 470);
        // The threshold and delay columns start at x 128 and 197 and share the row y positions
        // with the labels on the left.
        showAlarmThreshold( contentStream, alarmPointDTOList,"H3",temperatureUnit);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 460);
        showAlarmThreshold(contentStream, alarmPointDTOList,"H2",temperatureUnit);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 450);
        showAlarmThreshold(contentStream, alarmPointDTOList,"H1",temperatureUnit);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 430);
        showAlarmThreshold(contentStream, alarmPointDTOList,"L1",temperatureUnit);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 420);
        showAlarmThreshold(contentStream, alarmPointDTOList,"L2",temperatureUnit);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(128, 410);
        showAlarmThreshold(contentStream, alarmPointDTOList,"L3",temperatureUnit);
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(197, 486);
        contentStream.showText(bundle.getString("pdf.alarmDelay"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 470);
        showAlarmDelay( contentStream, alarmPointDTOList,"H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 460);
        showAlarmDelay( contentStream, alarmPointDTOList,"H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 450);
        showAlarmDelay( contentStream, alarmPointDTOList,"H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 430);
        showAlarmDelay( contentStream, alarmPointDTOList,"L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 420);
        showAlarmDelay( contentStream, alarmPointDTOList,"L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(197, 410);
        showAlarmDelay( contentStream, alarmPointDTOList,"L3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(271, 486);
        contentStream.showText(bundle.getString("pdf.alarmType"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 470);
        showAlarmType( contentStream, alarmPointDTOList,bundle,"H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 460);
        showAlarmType( contentStream, alarmPointDTOList,bundle,"H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 450);
        showAlarmType( contentStream, alarmPointDTOList,bundle,"H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 430);
        showAlarmType( contentStream, alarmPointDTOList,bundle,"L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 420);
        showAlarmType( contentStream, alarmPointDTOList,bundle,"L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(271, 410);
        showAlarmType( contentStream, alarmPointDTOList,bundle,"L3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(345, 486);
        contentStream.showText(bundle.getString("pdf.totalTime"));
        contentStream.endText();

        // Red fill is used for the exceeded-time values of H3–H1 and L3–L1. The ideal-range time
        // in between is switched back to black.
        contentStream.setNonStrokingColor(1, 0, 0);
        // The total time above or below each level is computed over the full raw list together
        // with the device-unit limit points.
        String limitH3 = calculateLimit(collectInterval,secondInterval,limitPointDTOList,dataPointDTOList, alarmPointDTOList,"H3");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 470);
        contentStream.showText(limitH3);
        contentStream.endText();

        String limitH2 = calculateLimit(collectInterval,secondInterval,limitPointDTOList,dataPointDTOList, alarmPointDTOList,"H2");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 460);
        contentStream.showText(limitH2);
        contentStream.endText();

        String limitH1 = calculateLimit(collectInterval,secondInterval,limitPointDTOList,dataPointDTOList, alarmPointDTOList,"H1");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 450);
        contentStream.showText(limitH1);
        contentStream.endText();

        contentStream.setNonStrokingColor(0, 0, 0);
        // The ideal-range time gets the raw point count as well, which suggests it is derived from
        // the total minus the time spent outside the limits.
        String idealWarningTime = calculateNonExceedingTime(collectInterval,secondInterval,limitPointDTOList, dataPointDTOList.size(),  dataPointDTOList, alarmPointDTOList);
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 440);
        contentStream.showText(idealWarningTime);
        contentStream.endText();

        contentStream.setNonStrokingColor(1, 0, 0);
        String limitL1 = calculateLimit(collectInterval,secondInterval,limitPointDTOList,dataPointDTOList, alarmPointDTOList,"L1");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 430);
        contentStream.showText(limitL1);
        contentStream.endText();

        String limitL2 = calculateLimit(collectInterval,secondInterval,limitPointDTOList,dataPointDTOList, alarmPointDTOList,"L2");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 420);
        contentStream.showText(limitL2);
        contentStream.endText();

        String limitL3 = calculateLimit(collectInterval,secondInterval,limitPointDTOList,dataPointDTOList, alarmPointDTOList,"L3");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(345, 410);
        contentStream.showText(limitL3);
        contentStream.endText();
        contentStream.setNonStrokingColor(0, 0, 0);

        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(427, 486);
        contentStream.showText(bundle.getString("pdf.violations"));
        contentStream.endText();

        contentStream.setNonStrokingColor(1, 0, 0);
        // An empty Optional prints an empty string, so the text object is still balanced between
        // beginText and endText.
        Optional<Integer> limitH3CountOpt = calculateLimitCountContinuous(limitPointDTOList, alarmPointDTOList,collectInterval,secondInterval,"H3");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(427, 470);
        limitH3CountOpt.ifPresentOrElse(
                limitH3Count -> {
                    try {
                        contentStream.showText(String.valueOf(limitH3Count));
                    } catch (IOException e) {
                        // showText throws a checked IOException, which cannot pass through the
                        // lambda, so it is wrapped in an unchecked exception. That exception
                        // leaves exportPDF without closing the stream or the document.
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

        Optional<Integer> limitH2CountOpt = calculateLimitCountContinuous(limitPointDTOList, alarmPointDTOList,collectInterval,secondInterval,"H2");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(427, 460);
        limitH2CountOpt.ifPresentOrElse(
                limitH2Count -> {
                    try {
                        contentStream.showText(String.valueOf(limitH2Count));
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

        Optional<Integer> limitH1CountOpt = calculateLimitCountContinuous(limitPointDTOList, alarmPointDTOList,collectInterval,secondInterval,"H1");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(427, 450);
        limitH1CountOpt.ifPresentOrElse(
                limitH1Count -> {
                    try {
                        contentStream.showText(String.valueOf(limitH1Count));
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

        Optional<Integer> limitL1CountOpt = calculateLimitCountContinuous(limitPointDTOList, alarmPointDTOList,collectInterval,secondInterval,"L1");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(427, 430);
        limitL1CountOpt.ifPresentOrElse(
                limitL1Count -> {
                    try {
                        contentStream.showText(String.valueOf(limitL1Count));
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

        Optional<Integer> limitL2CountOpt = calculateLimitCountContinuous(limitPointDTOList, alarmPointDTOList,collectInterval,secondInterval,"L2");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(427, 420);
        limitL2CountOpt.ifPresentOrElse(
                limitL2Count -> {
                    try {
                        contentStream.showText(String.valueOf(limitL2Count));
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

        Optional<Integer> limitL3CountOpt = calculateLimitCountContinuous(limitPointDTOList, alarmPointDTOList,collectInterval,secondInterval,"L3");
        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(427, 410);
        limitL3CountOpt.ifPresentOrElse(
                limitL3Count -> {
                    try {
                        contentStream.showText(String.valueOf(limitL3Count));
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

        contentStream.setNonStrokingColor(0, 0, 0);
        contentStream.beginText();
        contentStream.setFont(boldFont, 8);
        contentStream.newLineAtOffset(501, 486);
        contentStream.showText(bundle.getString("pdf.status"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(501, 470);
        // The status for each level is worked out again from the limit points. It does not use the
        // isShowAlarmStatus flag.
        showAlarmStatus(contentStream,collectInterval, secondInterval, alarmPointDTOList, limitPointDTOList,bundle,"H3");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(501, 460);
        showAlarmStatus(contentStream,collectInterval, secondInterval, alarmPointDTOList, limitPointDTOList,bundle,"H2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(501, 450);
        showAlarmStatus(contentStream,collectInterval, secondInterval, alarmPointDTOList, limitPointDTOList,bundle,"H1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(501, 430);
        showAlarmStatus(contentStream,collectInterval, secondInterval, alarmPointDTOList, limitPointDTOList,bundle,"L1");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(501, 420);
        showAlarmStatus(contentStream,collectInterval, secondInterval, alarmPointDTOList, limitPointDTOList,bundle,"L2");
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(501, 410);
        showAlarmStatus(contentStream,collectInterval, secondInterval, alarmPointDTOList, limitPointDTOList,bundle,"L3");
        contentStream.endText();

        contentStream.setNonStrokingColor(0, 0, 0);
        contentStream.beginText();
        contentStream.setFont(regularFont, 10);
        contentStream.newLineAtOffset(30, 363);
        // Unit 0 is labelled °C. Any other value is labelled °F, matching the value 1 check used
        // for the conversion above.
        if(temperatureUnit ==0){
            contentStream.showText("[°C]");
        }else{
            contentStream.showText("[°F]");
        }
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 10);
        contentStream.newLineAtOffset(530, 363);
        contentStream.showText("[RH%]");
        contentStream.endText();

        // 温度线样式（左侧）
        contentStream.setLineWidth(2f);                         // 适当变粗
        // An empty dash array turns the dashed style used by the summary box back into a solid
        // line.
        contentStream.setLineDashPattern(new float[]{}, 0);    // 实线
        contentStream.moveTo(87, 369);
        contentStream.lineTo(99, 369);
        contentStream.stroke();

        // 湿度线样式（右侧）
        contentStream.setStrokingColor(0f, 0.635f, 0.91f);      // 蓝色线条
        contentStream.setLineWidth(2f);
        contentStream.setLineDashPattern(new float[]{}, 0);    // 实线
        contentStream.moveTo(382, 369);
        contentStream.lineTo(394, 369);
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(58, 366);
        contentStream.showText(bundle.getString("pdf.normal"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(353, 366);
        contentStream.showText(bundle.getString("pdf.normal"));
        contentStream.endText();

        // 温度线样式（左侧）
        contentStream.setStrokingColor(1f, 0f, 0f);             // 红色线条
        contentStream.moveTo(134, 369);
        contentStream.lineTo(146, 369);
        contentStream.stroke();

        // 湿度线样式（右侧）
        contentStream.setStrokingColor(0f, 0f, 1f);             // 蓝色线条
        contentStream.moveTo(429, 369);
        contentStream.lineTo(441, 369);
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(110, 366);
        contentStream.showText(bundle.getString("pdf.alarm"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(405, 366);
        contentStream.showText(bundle.getString("pdf.alarm"));
        contentStream.endText();

        // 虚线样式（左侧）
        contentStream.setStrokingColor(1f, 1f, 0f);             // 黄色线条
        contentStream.setLineDashPattern(new float[]{2, 2}, 0); // 虚线样式：2实点，2空点
        contentStream.moveTo(209, 369);
        contentStream.lineTo(223, 369);
        contentStream.stroke();

        // 虚线样式（右侧）
        contentStream.setStrokingColor(1f, 1f, 0f);             // 黄色线条
        contentStream.setLineDashPattern(new float[]{2, 2}, 0); // 虚线样式：2实点，2空点
        contentStream.moveTo(504, 369);
        contentStream.lineTo(518, 369);
        contentStream.stroke();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(162, 366);
        contentStream.showText(bundle.getString("pdf.errorOrPause"));
        contentStream.endText();

        contentStream.beginText();
        contentStream.setFont(regularFont, 8);
        contentStream.newLineAtOffset(457, 366);
        contentStream.showText(bundle.getString("pdf.errorOrPause"));
        contentStream.endText();

        // 设置黑色线宽度
        contentStream.setStrokingColor(0, 0, 0);  // 设置线条颜色为黑色
        contentStream.setLineDashPattern(new float[]{}, 0);  // 恢复到实线样式（无虚线）
        // 绘制图表外框矩形（四条边）
        contentStream.setLineWidth(0.5f);  // 设置边框宽度
        // The chart plot area spans x 58–518 and y 97–353. The grid and the
        // drawAxes/drawTemperatureGraph helpers must stay inside these bounds.
        contentStream.moveTo(58, 353);  // 左上角
        contentStream.lineTo(518, 353);  // 右上角
        contentStream.lineTo(518, 97);  // 右下角
        contentStream.lineTo(58, 97);  // 左下角
        contentStream.closePath();  // 闭合路径

        contentStream.stroke();  // 绘制矩形



        // 设置虚线样式
        contentStream.setLineWidth(0.1f);
        contentStream.setLineDashPattern(new float[]{1, 3}, 0);  // 设置虚线样式（1个点，3个空格）

        // 绘制横线（11条）
        for (int i = 0; i < 19; i++) {
            // 绘制每条横线从58到518，间距24
            if(i<11){
                contentStream.moveTo(58,  105 + i * 24);
                contentStream.lineTo(518, 105 + i * 24);
                contentStream.stroke();  // 绘制横线
            }
            // 绘制竖线（19条）
            contentStream.moveTo(81 + i * 23, 353);  // 每条线间隔23
            contentStream.lineTo(81 + i * 23, 97);
            contentStream.stroke();  // 绘制竖线
        }

        // 绘制图形界面底部线条
        // 恢复实线样式
        contentStream.setLineDashPattern(new float[]{}, 0);  // 恢复到实线
        contentStream.setLineWidth(0.5f);  // 设置边框宽度
        // This separator at y=42 sits above the footer area on the first page.
        contentStream.moveTo(39, 42);
        contentStream.lineTo(544, 42);
        contentStream.stroke();

        // 绘制坐标轴
        drawAxes(contentStream, dataPointDTOList, alarmPointDTOList, deviceInfoDTO,regularFont,systemDefaultTimeZone);
        // 绘制温度图
        drawTemperatureGraph(contentStream, dataPointDTOList, alarmPointDTOList, regularFont);


        // The first page's stream has to be closed before another content stream is opened on a
        // new page of the same document.
        contentStream.close();

        PDPage page1 = new PDPage(PDRectangle.A4);
        document.addPage(page1);

        // 创建内容流
        PDPageContentStream tableContentStream = new PDPageContentStream(document, page1);
        // This calls the class's own writeFooter, while the first page used PdfUtils.writeFooter.
        writeFooter(tableContentStream,regularFont);
        // 写入第一行文本
        String deviceID =deviceSetDTO.getDeviceId();
        tableContentStream.beginText();
        tableContentStream.setFont(regularFont, 8);
        tableContentStream.newLineAtOffset(29, 808);  // 设置第一行文本的位置
        tableContentStream.showText(bundle.getString("pdf.deviceID")+deviceID);
        tableContentStream.endText();

        //获取当前时间
        LocalDateTime currentDate = DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now());
        // 格式化日期
        String formattedDate = currentDate.format(DateTimeFormatter.ofPattern( DateFormatManager.getInstance().getFormatString()));
        // 写入第二行文本
        tableContentStream.beginText();
        tableContentStream.setFont(regularFont, 8);
        tableContentStream.newLineAtOffset(29, 798);  // 设置第二行文本的位置
        tableContentStream.showText(bundle.getString("pdf.fileCreatTime")+formattedDate);  // 显示第二行文本
        tableContentStream.endText();

        //获取当前时区
        String effectiveTimezone = DateFormatManager.getInstance().getEffectiveTimezone();
        tableContentStream.beginText();
        tableContentStream.setFont(regularFont, 8);
        tableContentStream.newLineAtOffset(29, 788);
        // The note records the time zone and date pattern that the table's timestamps are shown
        // in.
        tableContentStream.showText(bundle.getString("pdf.note1")+effectiveTimezone+bundle.getString("pdf.note2")+"["+DateFormatManager.getInstance().getFormatString().toUpperCase()+"]");
        tableContentStream.endText();

        // 绘制表格的横线和竖线
        // 初始化页面参数
        tableContentStream.setLineWidth(0.2f);
        tableContentStream.setStrokingColor(0, 0, 0);
        float startY = 760f;  // 起始Y坐标
        float lineSpacing = 6f;  // 行间距
        // There are 120 rows at 6-point spacing, so the table body runs from y=760 down to y=40.
        // With 5 columns that makes 600 readings per page.
        int rowsPerPage = 60*2;  // 每页行数
        int columnsPerPage = 5;  // 每页列数

        // 初始化第一页
        float tableX = 28f;
        float tableY = startY;
        // Five columns of 108 points span x 28 to 568.
        float columnWidth = 108f;  // 每列宽度

        // 绘制表头顶部横线
        drawHorizontalLine(tableContentStream, tableX, tableX + columnWidth * columnsPerPage, tableY+22f);
        //绘制底部的横线
        drawHorizontalLine(tableContentStream, tableX, tableX + columnWidth * columnsPerPage, tableY-rowsPerPage*lineSpacing );
        // 绘制竖线
        for (int i = 0; i <= columnsPerPage; i++) {
            drawVerticalLine(tableContentStream, tableX + i * columnWidth, tableY+22, tableY-rowsPerPage*lineSpacing );
        }
        // 绘制表头文本
        for (int i = 0; i < columnsPerPage; i++) {
            float columnX = tableX + i * columnWidth;
            tableContentStream.setFont(regularFont, 9);
            writeText(tableContentStream, bundle.getString("pdf.date"), columnX + 7, tableY + 12, regularFont);
            writeText(tableContentStream, bundle.getString("pdf.time"), columnX + 41, tableY + 12, regularFont);
            // The temperature column header uses the UI unit, which matches fahrenheitPoints
            // rather than the device unit.
            writeText(tableContentStream, effectiveTempUnit, columnX + 68, tableY + 12, regularFont);
        //增加湿度的列
            if(recordMode == 1) {
                // 温度记录模式：不显示湿度列
                writeText(tableContentStream, " ", columnX + 87, tableY + 12, regularFont);
            }else{
                // 湿度记录模式或混合模式：显示湿度列
                writeText(tableContentStream, "%RH", columnX + 87, tableY + 12, regularFont);
            }
        }
        // 绘制表头底部横线
        drawHorizontalLine(tableContentStream, tableX, tableX + columnWidth * columnsPerPage,  tableY + 6);
        // 绘制数据
        int dataIndex = 0;
        for (int i = 0; i < fahrenheitPoints.size(); i++) {
            DataPointDTO point = fahrenheitPoints.get(i);

            // For example, i=250 gives column 2 and row 10. The modulo keeps the column index
            // within 0–4, and page breaks are triggered by dataIndex instead.
            int column = (i / rowsPerPage) % columnsPerPage;
            int row = i % rowsPerPage;

            float columnX = tableX + column * columnWidth;
            float rowY = tableY - row * lineSpacing;

            // 特殊值处理
            String specialValueType = getSpecialValueType(point.getTemperature());
            // Invalid readings print their type text in place of the temperature, and also in the
            // humidity column when in humidity modes.
            if (specialValueType != null) {
                // 特殊值：打印时间 + 特殊文本
                LocalDateTime ldt = DataInfoUtils.convertToDisplayTime(point.getDataTime(),systemDefaultTimeZone);
                // 日期
                String timetemperatureyear = ldt.toLocalDate().format(DateTimeFormatter.ofPattern( DateFormatManager.getInstance().getDateOnlyFormat()));
                // 時分秒
                String timetemperaturehour = ldt.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                writeText(tableContentStream, timetemperatureyear, columnX + 7, rowY, regularFont);
                writeText(tableContentStream, timetemperaturehour, columnX + 41, rowY, regularFont);
                writeText(tableContentStream, specialValueType, columnX + 68, rowY, regularFont);  // 显示特殊值类型

                // 根据记录类型决定是否写入湿度
                if(recordMode == 3 || recordMode == 2) {
                    writeText(tableContentStream, specialValueType, columnX + 87, rowY, regularFont);
                } else {
                    writeText(tableContentStream, "", columnX + 87, rowY, regularFont);
                }
            } else {
                // 当前时间点
                LocalDateTime ldt = DataInfoUtils.convertToDisplayTime(point.getDataTime(),systemDefaultTimeZone);
                LocalDate pointDate = ldt.toLocalDate();

                // 判断是否为新的一天
                boolean isNewDay = false;
                if (i == 0) {
                    isNewDay = true;
                } else {
                    // The previous timestamp is read from dataPointDTOList, while the current one
                    // comes from fahrenheitPoints. isNewDay is computed and never used.
                    LocalDateTime prevLdt = DataInfoUtils.convertToDisplayTime(dataPointDTOList.get(i - 1).getDataTime(),systemDefaultTimeZone);
                    LocalDate previousDate = prevLdt.toLocalDate();
                    isNewDay = !pointDate.equals(previousDate);
                }
                String timetemperatureyear = pointDate.format(DateTimeFormatter.ofPattern( DateFormatManager.getInstance().getDateOnlyFormat()));
                String timetemperaturehour = ldt.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                writeText(tableContentStream, timetemperatureyear, columnX + 7, rowY, regularFont);
                writeText(tableContentStream, timetemperaturehour, columnX + 41, rowY, regularFont);
                // String.format with "%.1f" renders a null temperature as "null" and throws for a
                // type it cannot format.
                writeText(tableContentStream, String.format("%.1f", point.getTemperature()), columnX + 68, rowY, regularFont);

                // 根据记录类型决定是否写入湿度
                if(recordMode == 1) {
                    // 温度记录模式：不显示湿度列
                    writeText(tableContentStream, "", columnX + 68, rowY, regularFont);
                }else if(recordMode == 2) {
                    // 湿度记录模式：显示湿度列
                    writeText(tableContentStream, String.format("%.1f", point.getHumidity()), columnX + 87, rowY, regularFont);
                }else if(recordMode == 3) {
                    // 混合模式：显示湿度列
                    writeText(tableContentStream, String.format("%.1f", point.getHumidity()), columnX + 87, rowY, regularFont);
                }
            }

            // 绘制横线
            tableContentStream.setLineDashPattern(new float[]{}, 0);  // 恢复到实线
            tableContentStream.setLineWidth(0.5f);  // 设置边框宽度
            // The same y=32 line is drawn again for every row, so it is stroked once per reading
            // on every page.
            tableContentStream.moveTo(39, 32);
            tableContentStream.lineTo(544, 32);
            tableContentStream.stroke();

            // 检查是否需要新页面
            if (++dataIndex >= rowsPerPage * columnsPerPage) {
                // 关闭当前页面
                tableContentStream.close();

                // 创建新页面
                page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                // This reassigns the outer page variable, which the first page no longer needs.
                tableContentStream = new PDPageContentStream(document, page);

                // 初始化新页面参数
                tableContentStream.setLineWidth(0.2f);
                tableContentStream.setStrokingColor(0, 0, 0);
                // tableY is reset to the original start, so every table page uses the same
                // geometry as the first one.
                tableY = 760f;
                //写上ID和时间
                tableContentStream.beginText();
                tableContentStream.setFont(regularFont, 8);
                tableContentStream.newLineAtOffset(29, 808);  // 设置第一行文本的位置
                tableContentStream.showText(bundle.getString("pdf.deviceID")+deviceID);
                tableContentStream.endText();
                // 格式化日期
                String formattedDate2 = currentDate.format(DateTimeFormatter.ofPattern( DateFormatManager.getInstance().getFormatString()));
                // 写入第二行文本
                tableContentStream.beginText();
                tableContentStream.setFont(regularFont, 8);
                tableContentStream.newLineAtOffset(29, 798);  // 设置第二行文本的位置
                tableContentStream.showText(bundle.getString("pdf.fileCreatTime")+formattedDate2);  // 显示第二行文本
                tableContentStream.endText();

                //当前时区说明
                tableContentStream.beginText();
                tableContentStream.setFont(regularFont, 8);
                tableContentStream.newLineAtOffset(29, 788);
                tableContentStream.showText(bundle.getString("pdf.note1")+effectiveTimezone+bundle.getString("pdf.note2")+"["+DateFormatManager.getInstance().getFormatString().toUpperCase()+"]");
                tableContentStream.endText();



                // 绘制新页面的表格框架
                drawHorizontalLine(tableContentStream, tableX, tableX + columnWidth * columnsPerPage, tableY+22);
                //绘制底部的横线
                drawHorizontalLine(tableContentStream, tableX, tableX + columnWidth * columnsPerPage, tableY-rowsPerPage*lineSpacing );

                for (int j = 0; j <= columnsPerPage; j++) {
                    drawVerticalLine(tableContentStream, tableX + j * columnWidth, tableY+22, tableY-rowsPerPage*lineSpacing );
                }
                // 绘制表头文本
                for (int j = 0; j < columnsPerPage; j++) {
                    float headerX = tableX + j * columnWidth;
                    tableContentStream.setFont(regularFont, 9);
                    writeText(tableContentStream, bundle.getString("pdf.date"), headerX + 7, tableY + 12, regularFont);
                    writeText(tableContentStream, bundle.getString("pdf.time"), headerX + 41, tableY + 12, regularFont);
                    writeText(tableContentStream, effectiveTempUnit, headerX + 68, tableY + 12, regularFont);
                    if(recordMode == 1) {
                        // 温度记录模式：不显示湿度列
                        writeText(tableContentStream, " ", headerX + 87, tableY + 12, regularFont);
                    }else{
                        // 湿度记录模式或混合模式：显示湿度列
                        writeText(tableContentStream, "%RH", headerX + 87, tableY + 12, regularFont);
                    }
                }
                // 绘制表头底部横线
                drawHorizontalLine(tableContentStream, tableX, tableX + columnWidth * columnsPerPage,  tableY + 6);


                //页面底部文本
                writeFooter(tableContentStream,regularFont);

                // 重置
                dataIndex = 0;
            }
        }

        // 关闭最后一页的内容流
        tableContentStream.close();

        // 创建文件选择器对话框
        FileChooser fileChooser = new FileChooser();
        // 设置对话框标题
        fileChooser.setTitle("保存 PDF 文件");

        // 设置文件类型过滤器
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF 文件 (*.pdf)", "*.pdf"));

        // 生成默认文件名：设备ID_当前日期
        String deviceIdForFileName = (deviceSetDTO != null) ? deviceSetDTO.getDeviceId() : null;
        // deviceSetDTO was already dereferenced above, so the null check on it cannot change the
        // outcome here. Only a null device ID falls back to "chart".
        if (deviceIdForFileName == null) {
            deviceIdForFileName = "chart";  // 如果没有设备ID，使用默认名称
        }

        // 格式化当前日期
        String dateStr = currentDate.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));

        // 设置初始文件名
        fileChooser.setInitialFileName(deviceIdForFileName + "_" + dateStr + ".pdf");

        // 打开保存文件对话框
        File selectedFile = fileChooser.showSaveDialog(StageContext.primaryStage);

        // 如果用户选择了文件路径
        if (selectedFile != null) {
            // Protection is applied only just before saving. If protect fails, the exception is
            // swallowed and the document is saved without encryption.
            try {
                // 保护文档
                document.protect(spp);
            } catch (Exception e) {

            }
            // 保存文档到选择的路径
            document.save(selectedFile.getAbsolutePath());
            // Closing after the save releases the document and its embedded fonts. If save throws,
            // the document is left open.
            document.close();
            // 提示文件创建成功
            System.out.println("PDF 创建成功，路径为: " + selectedFile.getAbsolutePath());
        } else {
            // A cancelled dialog still closes the document, so nothing built above is kept.
            document.close();
            System.out.println("用户取消了保存操作。");
        }
    }

}
