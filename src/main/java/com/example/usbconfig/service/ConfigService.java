/*
 * Reads each device information unit through a freshly created parser, stores the resulting DTO in
 * the static ConfigContext and returns it wrapped in a success CommonResult. The write methods
 * hand a DTO to a new parser's write() and leave the context unchanged. Because every call builds
 * its own parser, no parser state carries over between calls. Only the data unit also has a JavaFX
 * Task form. That form reports the parser's progress to the UI and retries reads that come back
 * empty.
 */
package com.example.usbconfig.service;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.core.CommonResult;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.ConfigCompleteDTO;
import com.example.usbconfig.dto.DataInfoDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.ProbeInfoDTO;
import com.example.usbconfig.dto.StopDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.parser.AlarmParser;
import com.example.usbconfig.parser.ConfigCompleteParser;
import com.example.usbconfig.parser.DataParser;
import com.example.usbconfig.parser.DeviceParser;
import com.example.usbconfig.parser.DeviceSetParser;
import com.example.usbconfig.parser.ProbeParser;
import com.example.usbconfig.parser.StopParser;
import com.example.usbconfig.parser.TripParser;
import com.example.usbconfig.util.LoggingUtils;

import javafx.concurrent.Task;

/**
 * 配置服务：按单元读取信息并保存到上下文，以及写入各信息单元。
 */
public class ConfigService {
    /**
     * Whatever read() returns, null included, is stored in the context first and then wrapped as
     * success. Later code that reads ConfigContext therefore sees this unit's latest read.
     */
    public CommonResult<DeviceSetDTO> readDeviceSet(){
        DeviceSetDTO deviceSetDTO = new DeviceSetParser().read();
        ConfigContext.setDeviceSetDTO(deviceSetDTO);
        return CommonResult.success(deviceSetDTO);
    }

    public CommonResult<DeviceInfoDTO> readDeviceInfo(){
        // 读取设备信息单元
        DeviceInfoDTO deviceInfoDTO = new DeviceParser().read();
        ConfigContext.setDeviceInfoDTO(deviceInfoDTO);
        return CommonResult.success(deviceInfoDTO);
    }

    public CommonResult<AlarmInfoDTO> readAlarmInfo(){
        // 读取报警信息单元
        AlarmInfoDTO alarmInfoDTO = new AlarmParser().read();
        ConfigContext.setAlarmInfoDTO(alarmInfoDTO);
        return CommonResult.success(alarmInfoDTO);
    }

    public CommonResult<TripInfoDTO> readTripInfo(){
        // 读取出行信息单元
        TripInfoDTO tripInfoDTO = new TripParser().read();
        ConfigContext.setTripInfoDTO(tripInfoDTO);
        return CommonResult.success(tripInfoDTO);
    }

    public CommonResult<ProbeInfoDTO> readProbeInfo(){
        // 读取探头信息单元
        ProbeInfoDTO probeInfoDTO = new ProbeParser().read();
        ConfigContext.setProbeInfoDTO(probeInfoDTO);
        return CommonResult.success(probeInfoDTO);
    }

    public CommonResult<DataInfoDTO> readDataInfo(){
        // 读取数据信息单元
        DataInfoDTO dataInfoDTO = new DataParser().read();
        ConfigContext.setDataInfoDTO(dataInfoDTO);
        return CommonResult.success(dataInfoDTO);
    }

    /**
     * 创建读取数据信息的Task，用于在后台线程中执行数据读取操作
     * @return Task<CommonResult<DataInfoDTO>> 读取数据的Task对象
     */
    public Task<CommonResult<DataInfoDTO>> createReadDataInfoTask() {
        // call() runs on whatever thread executes the Task. updateMessage and updateProgress are
        // the Task's own ways of publishing state, and they are delivered to bound UI properties
        // on the FX thread.
        return new Task<>() {
            @Override
            protected CommonResult<DataInfoDTO> call() {
                try {
                    updateMessage(" ");
                    // A Task's progress starts at -1, which means indeterminate. Setting 0.01 of
                    // 1.0 switches a bound progress bar to determinate before the parser sends its
                    // first report.
                    updateProgress(0.01,1.0);
                    // 创建数据解析器
                    DataParser dataParser = new DataParser();
                    // The callback passes the parser's progress straight through with a maximum of
                    // 1.0, so the parser is expected to report fractions from 0 to 1.
                    DataInfoDTO dataInfoDTO = dataParser.read((progress, message) -> {
                        updateProgress(progress, 1.0);
                        updateMessage(message);
                    });
                    int retryCount = 0;
                    // 最大重试次数
                    int maxRetry = 2;
                    // An empty result is a null DTO, a null point list or an empty point list.
                    // With maxRetry 2 there are at most three reads. For example, empty, empty,
                    // then filled ends with retryCount 2.
                    while ((dataInfoDTO == null
                            || dataInfoDTO.getDataPointList() == null
                            || dataInfoDTO.getDataPointList().isEmpty())
                            && retryCount < maxRetry) {
                        retryCount++;
                        updateMessage(" ");
                        LoggingUtils.warn(true, "读取数据为空，第 {} 次重试...", retryCount);
                        // Before each retry the context start number is set to 1. The first read
                        // uses whatever start number the context already held.
                        ConfigContext.setStartNum(1);
                        dataInfoDTO = dataParser.read((progress, message) -> {
                            updateProgress(progress, 1.0);
                            updateMessage(message);
                        });
                    }
                    // Logging happens only when a retry took place. The DTO is stored and returned
                    // as success even if it is still empty after the last retry.
                    if (retryCount > 0) {
                        if(dataInfoDTO == null
                                || dataInfoDTO.getDataPointList() == null
                                || dataInfoDTO.getDataPointList().isEmpty()) {
                            LoggingUtils.warn(true,"重试 {} 次后数据仍为空", retryCount);
                        }else{
                            LoggingUtils.info(true, "重试第 {} 次后读取数据成功", retryCount);
                        }
                    }
                    // 保存到上下文
                    ConfigContext.setDataInfoDTO(dataInfoDTO);

                    return CommonResult.success(dataInfoDTO);
                } catch (Exception e) {
                    updateMessage(" " + e.getMessage());
                    updateProgress(1, 1);
                    throw new RuntimeException(e);
                }
            }
        };
    }

    public CommonResult<StopDTO> readStop(){
        // 读取停止时间单元
        StopDTO stopDTO = new StopParser().read();
        ConfigContext.setStopDTO(stopDTO);
        return CommonResult.success(stopDTO);
    }

    public CommonResult<ConfigCompleteDTO> readConfigTime(){
        // 读取配置完成时间单元
        ConfigCompleteDTO configCompleteDTO = new ConfigCompleteParser().read();
        ConfigContext.setConfigCompleteDTO(configCompleteDTO);
        return CommonResult.success(configCompleteDTO);
    }

    /**
     * Writes do not update ConfigContext, so the context reflects written values only after the
     * unit is read again.
     */
    public void writeDeviceInfo(DeviceInfoDTO deviceInfoDTO){
        new DeviceParser().write(deviceInfoDTO);
    }

    /**
     * Makes the same DeviceParser.write call as writeDeviceInfo.
     */
    public void writeOldDeviceInfo(DeviceInfoDTO deviceInfoDTO) {
        new DeviceParser().write(deviceInfoDTO);
    }


    public void writeAlarmInfo(AlarmInfoDTO alarmInfoDTO){
        new AlarmParser().write(alarmInfoDTO);
    }

    public void writeTripInfo(TripInfoDTO tripInfoDTO){
        new TripParser().write(tripInfoDTO);
    }

    public void writeConfigTime(ConfigCompleteDTO configCompleteDTO){
        new ConfigCompleteParser().write(configCompleteDTO);
    }
}
