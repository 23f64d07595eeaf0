package com.example.usbconfig.controller;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.LimitPointDTO;
import com.example.usbconfig.util.DataInfoUtils;
import com.example.usbconfig.util.DateFormatManager;
import com.example.usbconfig.util.DeviceInfoUtils;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.SettingsManager;
import com.example.usbconfig.util.sql.DeviceDataRepository;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.Initializable;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

public class OldHistoryGraphController implements Initializable, LanguageUtils.LanguageListener {
    private List<DataPointDTO> getFullDataPoints;
    private static int historyId;

    // 生成TXT格式的数据报告
    private String generateTxtReport(List<DataPointDTO> fullData) {
        StringBuilder content = new StringBuilder();

        // 基本的设备信息
        DeviceSetDTO deviceSetDTO = DeviceDataRepository.queryDeviceSetInfoOld(historyId);
        DeviceInfoDTO deviceInfo = DeviceDataRepository.queryOldDeviceInfo(historyId);
        String outputZoneId = deviceInfo.getTimeZone();
        List<AlarmPointDTO> buildInAlarmPoint  = DeviceDataRepository.getAlarmPoints(historyId);
        // Summary statistics use only rows whose temperature and humidity are both real readings;
        // the detailed rows below still list every point, including Pause and Error markers.
        List<DataPointDTO> validData = fullData.stream()
                .filter(point -> !isSpecialValue(point.getTemperature())
                        && !isSpecialValue(point.getHumidity()))
                .collect(Collectors.toList());

        content.append("Data Report\n\n");
        String  tt = SettingsManager.getInstance().getEffectiveTempUnit();
        String tempUnit = tt;
        List<DataPointDTO> convertedValidData = DataInfoUtils.convertTemperatureToSoftwareUnit(validData,deviceInfo.getTemperatureUnit(),tt);
        List<DataPointDTO> convertedFullData = DataInfoUtils.convertTemperatureToSoftwareUnit(fullData,deviceInfo.getTemperatureUnit(),tt);;
        // 日期格式
        final String formatString = DateFormatManager.getInstance().getFormatString();
        // Widens a two-digit year to four digits, e.g. "yy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd
        // HH:mm:ss". A pattern that already holds "yyyy" would become "yyyyyyyy".
        String fformat = formatString.replace("yy","yyyy");
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(fformat);;
        // Upper-cased only to serve as a header label, e.g. "YYYY-MM-DD HH:MM:SS"; it is never
        // used as a pattern.
        String outputFormat = fformat.toUpperCase();
        // 时区显示
        String timeZoneDisplay = DateFormatManager.getInstance().getEffectiveTimezone();
        content.append(String.format("Note: All times shown are based on %s and 24-Hour clock [%s]",
                timeZoneDisplay,
                outputFormat)).append("\n");

        // 使用列表中的最后一个点
        DataPointDTO lastPoint = fullData.get(fullData.size() - 1);
        String endTimeStr = DataInfoUtils.convertToDisplayTime(lastPoint.getDataTime(),outputZoneId)
                .format(formatter);
        // 文件创建时间
        String FileCreateTimeStr =DateFormatManager.getInstance().convertToDisplayTime(LocalDateTime.now())
                .format(formatter);
        content.append("File Created Time: ").append(FileCreateTimeStr)
                .append("\n\n");

        // 设备配置
        int timeUnit=deviceSetDTO.getSecondInterval();
        boolean isSecondsMode = timeUnit == 1 || timeUnit == 2;  // secondInterval 为 1 或 2 表示使用秒
        String formattedInterval = formatLogInterval(deviceInfo.getCollectInterval(), isSecondsMode);
        content.append("Device Configuration\n");
        content.append("Device: ").append(deviceInfo.getProductModel()).append("\n");
        content.append("Firmware: ").append("V 2.0").append("\n");
        content.append("Device ID: ").append(deviceInfo.getDeviceSn()).append("\n");
        content.append("Log Interval/cycle: ").append(formattedInterval).append("\n");
        // Codes 1, 2 and 4 are named stop modes; any other value, including 3, prints as
        // Temporary.
        switch (deviceInfo.getStopMode()) {
            case 1:
                content.append("Stop Mode: Button").append("\n");
                break;
            case 2:
                content.append("Stop Mode: Software").append("\n");
                break;
            case 4:
                content.append("Stop Mode: USB").append("\n");
                break;
            default:
                content.append("Stop Mode: Temporary").append("\n");
                break;
        }
        content.append("Start Delay: ").append(deviceInfo.getStartDelay()).append(" min\n\n");

        // 数据摘要
        content.append("Logging Summary\n");
        DeviceInfoUtils.Stats stats ;

        stats = DeviceInfoUtils.calculateStats(convertedValidData,deviceInfo.getDeviceProperty());
        BigDecimal maxT = stats.getMaxTemperature();
        BigDecimal minT = stats.getMinTemperature();
        BigDecimal avgT = stats.getAvgTemperature();
        double mkt = stats.getMkt();
        BigDecimal maxH = stats.getMaxHumidity();
        BigDecimal minH = stats.getMinHumidity();
        BigDecimal avgH = stats.getAvgHumidity();
        // 采用设备信息的开始时间
        String startTimeStr = DataInfoUtils.convertToDisplayTime(deviceInfo.getStartTime(),outputZoneId)
                .format(formatter);
        // The count comes from the last point's own data number, not from the list size, so it can
        // differ from the number of rows printed.
        String dataPointCount =String.valueOf(lastPoint.getDataNum());

        //根据不同设备属性生成不同的数据
        if (deviceInfo.getDeviceProperty() == 0) {
            // 只送出温度
            content.append("Highest Temperature: ").append(maxT).append(tempUnit).append("\n");
            content.append("Start Time/First Point: ").append(startTimeStr).append("\n");
            content.append("Lowest Temperature: ").append(minT).append(tempUnit).append("\n");
            // 采用最后一次采集数据的点
            content.append("Stop Time: ").append(endTimeStr).append("\n");
            content.append("Average Temperature: ").append(avgT).append(tempUnit).append("\n");
            content.append("Data Point: ").append(dataPointCount).append("\n");
            content.append("Mean Kinetic Temperature: ").append(mkt).append(tempUnit).append("\n");
            content.append(String.format("%-12s%-10s%-12s%-20s\n",
                    outputFormat, "HH:MM:SS",  "Temperature", "TemperatureStatus"));
        } else if (deviceInfo.getDeviceProperty() == 1) {
            // 只送出湿度
            content.append("Start Time/First Point: ").append(startTimeStr).append("\n");
            // 采用最后一次采集数据的点
            content.append("Stop Time: ").append(endTimeStr).append("\n");
            content.append("Data Point: ").append(dataPointCount).append("\n");
            content.append("Highest Humidity: ").append(maxH).append("%RH").append("\n");
            content.append("Lowest Humidity: ").append(minH).append("%RH").append("\n");
            content.append("Average Humidity: ").append(avgH).append("%RH").append("\n\n");
            content.append(String.format("%-12s%-10s%-12s%-20s\n",
                    outputFormat, "HH:MM:SS", "Humidity", "HumidityStatus"));
        } else {
            // 同时送出温湿度
            content.append("Highest Temperature: ").append(maxT).append(tempUnit).append("\n");
            content.append("Start Time/First Point: ").append(startTimeStr).append("\n");
            content.append("Lowest Temperature: ").append(minT).append(tempUnit).append("\n");
            // 采用最后一次采集数据的点
            content.append("Stop Time: ").append(endTimeStr).append("\n");
            content.append("Average Temperature: ").append(avgT).append(tempUnit).append("\n");
            content.append("Data Point: ").append(dataPointCount).append("\n");
            content.append("Mean Kinetic Temperature: ").append(mkt).append(tempUnit).append("\n");
            content.append("Highest Humidity: ").append(maxH).append("%RH").append("\n");
            content.append("Lowest Humidity: ").append(minH).append("%RH").append("\n");
            content.append("Average Humidity: ").append(avgH).append("%RH").append("\n\n");
            content.append(String.format("%-12s%-10s%-12s%-20s%-12s%-20s\n",
                    outputFormat, "HH:MM:SS", "Temperature", "TemperatureStatus", "Humidity", "HumidityStatus"));
        }

        // 数据点详情 - 不要进行重新排序
        for (DataPointDTO point : convertedFullData) {
            // Splitting on the first space assumes the display pattern has a date part and a time
            // part separated by one space; a pattern without a space throws on dateTime[1].
            String[] dateTime = DataInfoUtils.convertToDisplayTime(point.getDataTime(),outputZoneId)
                    .format(formatter)
                    .split(" ");
            String date = dateTime[0];
            String time = dateTime[1];

            // Reads from the converted list, so unit conversion has already been applied; marker
            // values are then checked after conversion.
            double temp = point.getTemperature().doubleValue();
            double humidity = point.getHumidity().doubleValue();

            // 检查是否是特殊值
            boolean isTempSpecial = isSpecialValue(temp);
            boolean isHumiditySpecial = isSpecialValue(humidity);

            // 获取显示值
            String tempDisplay = getValueDisplay(temp, true);
            String humidityDisplay = getValueDisplay(humidity, false);

            // 确定状态
            String tempStatus = isTempSpecial ? "" : "Normal";
            String humidityStatus = isHumiditySpecial ? "" : "Normal";

            // 检查温度是否超限（仅对非特殊温度值）
            if (!isTempSpecial) {
                for (AlarmPointDTO alarmPoints : buildInAlarmPoint ) {
                    // Only enabled alarms (status 1) for temperature (property 0) apply; type 1 is
                    // an upper limit, type 0 a lower limit, and both comparisons are strict.
                    if(alarmPoints.getAlarmStatus()==1 && alarmPoints.getAlarmProperty()==0){
                        if(alarmPoints.getAlarmThreshold()!=null){
                            double  alarmThreshold = alarmPoints.getAlarmThreshold().doubleValue();
                            if((alarmPoints.getAlarmType() ==1 && temp > alarmThreshold)  //超上限
                                    || (alarmPoints.getAlarmType()==0 && temp < alarmThreshold)  //超下限
                            ){
                                tempStatus = "Alarm";
                                break;
                            }
                        }}

                }
            }

            // 检查湿度是否超限（仅对非特殊湿度值）
            if (!isHumiditySpecial) {
               for (AlarmPointDTO alarmPoints : buildInAlarmPoint ) {
                    // Same rule for humidity alarms (property 1).
                    if(alarmPoints.getAlarmStatus()==1 && alarmPoints.getAlarmProperty()==1){
                        if(alarmPoints.getAlarmThreshold()!=null){
                            double  alarmThreshold = alarmPoints.getAlarmThreshold().doubleValue();
                            if((alarmPoints.getAlarmType() ==1 && humidity > alarmThreshold)  //超上限
                                    || (alarmPoints.getAlarmType()==0 && humidity < alarmThreshold)  //超下限
                            ){
                                humidityStatus = "Alarm";
                                break;
                            }
                        }}

                }
            }

            //根据不同设备属性生成不同的数据
            if (deviceInfo.getDeviceProperty() == 0) {
                // 只送出温度
                content.append(String.format("%-16s%-18s%-24s%-24s\n", date, time, tempDisplay, tempStatus));
            } else if (deviceInfo.getDeviceProperty() == 1) {
                // 只送出湿度
                content.append(String.format("%-16s%-18s%-36s%-20s\n", date, time, humidityDisplay, humidityStatus));
            } else {
                // 同时送出温湿度
                content.append(String.format("%-16s%-18s%-24s%-20s%-16s%-16s\n", date, time, tempDisplay, tempStatus, humidityDisplay, humidityStatus));
            }
        }

        return content.toString();
    }

    // 辅助方法：检查是否为特殊值
    private boolean isSpecialValue(double value) {

        // Each match uses a tolerance of 0.1, so a reading within 0.1 of one of these values is
        // treated as a marker instead of a measurement.
        return Math.abs(value - 2222.2) < 0.1 ||
                Math.abs(value - 4031.96) < 0.1 ||
                Math.abs(value - 4031.9) < 0.1 ||
                Math.abs(value - 1111.1) < 0.1 ||
                Math.abs(value - 2031.9) < 0.1 ||
                Math.abs(value - 2031.96) < 0.1;
    }

    // 辅助方法：获取值的显示文本
    private String getValueDisplay(double value, boolean isTemperature) {
        // 检查特殊值并返回相应的显示
        if (Math.abs(value - 2222.2) < 0.1) {
            return "Pause";
        } else if (isTemperature && Math.abs(value - 4031.96) < 0.1) {
            return "Pause";
        }else if (isTemperature && Math.abs(value - 4031.9) < 0.1) {
            return "Pause";
        } else if (Math.abs(value - 1111.1) < 0.1) {
            return "Error";
        } else if (Math.abs(value - 2031.9) < 0.1) {
            return "Error";
        } else if (Math.abs(value - 2031.96) < 0.1) {
            return "Error";
        }

        // Rounds to one decimal place, e.g. 23.46 prints as "23.5".
        return String.format("%.1f", value);
    }

    //获取单次超限的数据
    public static LimitPointDTO getSingleOverLimitRecord(Integer collectInterval, int timeUnit, AlarmPointDTO alarmPoints, List<LimitPointDTO> temperatureData, String alarmLabel) {
        LimitPointDTO result = null;
        //过滤出与告警类型、属性及标签匹配的数据
        List<LimitPointDTO> currentEarlyWarningData = temperatureData.stream().
                filter(u -> u.getAlarmType().equals(alarmPoints.getAlarmType()) && u.getAlarmProperty().equals(alarmPoints.getAlarmProperty()) && u.getAlarmLabel().equals(alarmLabel))
                .collect(Collectors.toList());
        // If no point matches type, property and label, the method returns null without touching
        // the alarm flag.
        if (currentEarlyWarningData.size() == 0)
            return result;
        if (alarmPoints.getAlarmType() == 1) {
            if(alarmPoints.getAlarmProperty()==0){
                //过滤出超上限的数据
                currentEarlyWarningData = currentEarlyWarningData.stream().
                        filter(u -> u.getTemperature().doubleValue() > alarmPoints.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }else if(alarmPoints.getAlarmProperty()==1){
                currentEarlyWarningData = currentEarlyWarningData.stream().
                        filter(u -> u.getHumidity().doubleValue() > alarmPoints.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }
        } else {
            if(alarmPoints.getAlarmProperty()==0){
                //过滤出超下限的数据
                currentEarlyWarningData = currentEarlyWarningData.stream().
                        filter(u -> u.getTemperature().doubleValue() < alarmPoints.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }else if(alarmPoints.getAlarmProperty()==1){
                currentEarlyWarningData = currentEarlyWarningData.stream().
                        filter(u -> u.getHumidity().doubleValue() < alarmPoints.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }
        }
        int continusFlag = 0;
        // The consecutive-run count starts at 2 on the first adjacent pair, because that pair
        // covers two samples; each further adjacent point adds 1, and any gap resets it to 0. With
        // no pair (zero or one matching point) the loop never runs and null is returned.
        for(int i=0;i<currentEarlyWarningData.size()-1;i++){
            LocalDateTime dataTime1 = currentEarlyWarningData.get(i).getDataTime();
            LimitPointDTO nextPoint = currentEarlyWarningData.get(i+1);
            LocalDateTime dataTime2 = nextPoint.getDataTime();
            LocalDateTime other = null;
            // Values 1 and 2 mean the interval is in seconds, any other value means minutes; the
            // same rule decides the log interval format in the report.
            if(timeUnit==1||timeUnit==2) {
                other=dataTime1.plusSeconds(collectInterval);
            }else{
                other = dataTime1.plusMinutes(collectInterval);
            }
            // Consecutive means exactly one interval later; a point that is late or early by any
            // amount breaks the run.
            if (other.equals(dataTime2)) {
                if (continusFlag == 0){
                    continusFlag+=2;
                }else{
                    continusFlag+=1;
                }
            }else{
                continusFlag=0;
            }
            // Fires only when run length times interval strictly exceeds the delay. With an
            // interval of 5 and a delay of 10, a pair gives 5*2=10 (no alarm) and a third
            // consecutive point gives 5*3=15, so the third point is returned.
            if (collectInterval * continusFlag > alarmPoints.getAlarmDelay()) {
                // Mutates the caller's alarm point as a side effect; callers reading the alarm
                // flag rely on this happening before the return.
                alarmPoints.setAlarmFlag(1);
                result = nextPoint;
                break;
            }
        }
        return result;
    }


    //获取累计超限的数据
    public static LimitPointDTO getCumulativeAlarmData(Integer collectInterval, AlarmPointDTO alarmPoints, List<LimitPointDTO> temperatureData, String alarmLabel) {
        LimitPointDTO result = null;

        //过滤出所有预警数据
        List<LimitPointDTO> currentEarlyWarningData = temperatureData.stream().
                filter(u -> u.getAlarmType().equals(alarmPoints.getAlarmType()) && u.getAlarmProperty().equals(alarmPoints.getAlarmProperty()) && u.getAlarmLabel().equals(alarmLabel))
                .collect(Collectors.toList());
        if (currentEarlyWarningData.size() == 0)
            return result;
        //过滤出超上限的数据
        if (alarmPoints.getAlarmType() == 1) {
            if(alarmPoints.getAlarmProperty()==0){
                currentEarlyWarningData = currentEarlyWarningData.stream().
                        filter(u -> u.getTemperature().doubleValue() > alarmPoints.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }else if(alarmPoints.getAlarmProperty()==1){
                currentEarlyWarningData = currentEarlyWarningData.stream().
                        filter(u -> u.getHumidity().doubleValue() > alarmPoints.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }
        } else {
            //过滤出超下限的数据
            if(alarmPoints.getAlarmProperty()==0){
                currentEarlyWarningData = currentEarlyWarningData.stream().
                        filter(u -> u.getTemperature().doubleValue() < alarmPoints.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }else if(alarmPoints.getAlarmProperty()==1){
                currentEarlyWarningData = currentEarlyWarningData.stream().
                        filter(u -> u.getHumidity().doubleValue() < alarmPoints.getAlarmThreshold().doubleValue())
                        .collect(Collectors.toList());
            }
        }

        //累计超限为有一个数据就应算一个
        int countFlag = 1;  //条数
        for (LimitPointDTO limitPointDTO : currentEarlyWarningData) {
            // The product is checked before counting the current point, so countFlag equals the
            // number of points seen including this one.
            if ((collectInterval * countFlag) > alarmPoints.getAlarmDelay()) {
                alarmPoints.setAlarmFlag(1);
                result = limitPointDTO;
                break;
            }
            countFlag++;
        }
        return result;
    }

    /**
     * In seconds mode the argument is in seconds, e.g. 3725 gives "01H02M05S". Otherwise it is in
     * minutes, e.g. 125 gives "02H05M", despite the parameter name.
     */
    public static String formatLogInterval(int totalSeconds, boolean isSecondsMode) {
        if (isSecondsMode) {
            // 按秒处理
            int hours = totalSeconds / 3600;
            int minutes = (totalSeconds % 3600) / 60;
            int secs = totalSeconds % 60;
            return String.format("%02dH%02dM%02dS", hours, minutes, secs);
        } else {
            // 按分钟处理
            int hours = totalSeconds / 60;
            int minutes = totalSeconds % 60;
            return String.format("%02dH%02dM", hours, minutes);
        }
    }

    // 设置历史记录ID并刷新界面
    public void setHistoryId( int historyId , List<DataPointDTO> fullDataPoints) {
        // The history id is static, so every instance of this controller shares the last id set
        // here.
        OldHistoryGraphController.historyId = historyId;
        this.getFullDataPoints =fullDataPoints;
        // Deferred to the FX thread because refreshUI builds chart and table nodes.
        Platform.runLater(this::refreshUI);
    }

    public void refreshUI() {
        if(getFullDataPoints !=null && !getFullDataPoints.isEmpty()){
            //新建图表
            createChart(getFullDataPoints);
            //新建table
            prepareAndConfigureHistoryTable( getFullDataPoints,historyId);
            //数据加载
            loadData(getFullDataPoints);
            //refresh
            loadFullDataForChart(getFullDataPoints);
            //日期控件更新
            updateDatePicker(getFullDataPoints);
            //更新标注信息
            DeviceInfoDTO deviceInfo= null;
            // Without a positive id, markers are added with null device info.
            if (historyId > 0) {
                deviceInfo=DeviceDataRepository.queryOldDeviceInfo(historyId);
            }
            addMarkers(deviceInfo);
            //更新标注线
            addVerticalMarkLinesByIndex();
        }
    }

    public static void updateHistoryData() throws IOException {
        BorderPane borderPane  = FxmlContext.getWindowsView();
        BorderPane mainContent = FxmlContext.getOldHistoryMainContentView();
        StackPane graphView = FxmlContext.getOldHistoryGraphView();
        borderPane.setCenter(mainContent);
        mainContent.setCenter(graphView);
    }
    // 自定义单元格工厂
    private TableCell createHistoryCell(TableColumn column) {
        // Empty rows must clear their text, or reused cells would keep showing stale values.
        return new TableCell<DataPointDTO, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
            }
        };
    }

}
