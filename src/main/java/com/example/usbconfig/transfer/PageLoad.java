/*
 * Routes each UI update to one of three controller families (old USB, USB, pressure) chosen by
 * ConfigContext.getProtocolType() at the time of each call. The controllers and views are taken
 * from FxmlContext into static fields once, when the class is initialized. initLoad sets up the
 * window layout, and setPage records and highlights the current page. The update methods unwrap
 * each CommonResult with getData and forward the DTOs to the matching controller. clearDeviceInfo
 * resets the main, side and graph areas. Protocol types that have no case in a switch are skipped
 * without error.
 */
package com.example.usbconfig.transfer;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.controller.ConfigController;
import com.example.usbconfig.controller.GraphController;
import com.example.usbconfig.controller.MainContentController;
import com.example.usbconfig.controller.OldConfigController;
import com.example.usbconfig.controller.OldGraphController;
import com.example.usbconfig.controller.OldMainContentController;
import com.example.usbconfig.controller.OldSideContentController;
import com.example.usbconfig.controller.Pressure.PressureConfigController;
import com.example.usbconfig.controller.Pressure.PressureGraphController;
import com.example.usbconfig.controller.Pressure.PressureMainContentController;
import com.example.usbconfig.controller.Pressure.PressureSideContentController;
import com.example.usbconfig.controller.SideContentController;
import com.example.usbconfig.core.CommonResult;
import com.example.usbconfig.dto.AlarmPointDTO;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.DataInfoDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.LimitPointDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.PageMode;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.AlarmTriggerUtils;

import java.util.List;
import java.util.Map;

import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PageLoad {
    /**
     * Every static field is filled when PageLoad is first used, so FxmlContext must already hold
     * these controllers by then. If FxmlContext later returns a different instance, these final
     * references still point to the one captured at first use.
     */
    private static final OldMainContentController oldMainContentController = FxmlContext.getOldMainContentController();
    private static final MainContentController mainContentController = FxmlContext.getMainContentController();
    private static final OldGraphController OLD_GRAPH_CONTROLLER = FxmlContext.getOldGraphController();
    private static final GraphController GRAPH_CONTROLLER = FxmlContext.getGraphController();
    private static final OldSideContentController OLD_SIDE_CONTENT_CONTROLLER = FxmlContext.getOldSideContentController();
    private static final SideContentController SIDE_CONTENT_CONTROLLER = FxmlContext.getSideContentController();
    private static final OldConfigController oldConfigController = FxmlContext.getOldConfigController();
    private static final ConfigController configController = FxmlContext.getConfigController();
    private static final PressureMainContentController pressureMainContentController = FxmlContext.getPressureMainContentController();
    private static final PressureGraphController pressureGraphController = FxmlContext.getPressureGraphController();
    private static final PressureSideContentController pressureSideContentController = FxmlContext.getPressureSideContentController();
    private static final PressureConfigController pressureConfigController = FxmlContext.getPressureConfigController();

    /**
     * Views are captured in the same way; initLoad only rearranges these captured panes and does
     * not ask FxmlContext again.
     */
    private static final BorderPane windowsView  = FxmlContext.getWindowsView() ;
    private static final StackPane sideContentView =  FxmlContext.getSideContentView();
    private static final BorderPane mainContentView = FxmlContext.getMainContentView();
    private static final BorderPane oldMainContentView = FxmlContext.getOldMainContentView();
    private static final StackPane graphView = FxmlContext.getGraphView();
    private static final StackPane oldGraphView = FxmlContext.getOldGraphView();
    private static final StackPane pressureGraphView = FxmlContext.getPressureGraphView();
    private static final BorderPane pressureMainContentView = FxmlContext.getPressureMainContentView();
    private static final StackPane pressureSideContentView = FxmlContext.getPressureSideContentView();
    /**
     * Puts the protocol's main content pane in the window centre and its graph pane inside that
     * pane. Unlike enterConfigPage, it leaves the window's right side alone and touches no
     * controller.
     */
    public static void initLoad(){
        ProtocolType protocolType = ConfigContext.getProtocolType();
        // A null protocol type makes this enum switch throw NullPointerException. The same applies
        // to every switch on the protocol type below.
        switch (protocolType) {
            case USB_V1:
                windowsView.setCenter(oldMainContentView);
                oldMainContentView.setCenter(oldGraphView);
                break;
            case USB_V2:
                windowsView.setCenter(mainContentView);
                mainContentView.setCenter(graphView);
                break;
            case PRE_V1:
                windowsView.setCenter(pressureMainContentView);
                pressureMainContentView.setCenter(pressureGraphView);
                break;
            default:
                break;
        }
    }
    /**
     * The page mode is stored in ConfigContext first, and only then is the header told which page
     * to mark as active.
     */
    public static void setPage(PageMode pageMode){
        ConfigContext.setCurrentPageMode(pageMode);
        FxmlContext.getHeaderController().setActivePage(pageMode);
    }
    /**
     * The argument order here is device set, device info, trip info, but each controller's
     * updateDeviceInfo takes device info, trip info, device set. The getData calls reorder them to
     * match.
     */
    public static void updateDeviceInfoContent(CommonResult<DeviceSetDTO> deviceSet,
                                               CommonResult<DeviceInfoDTO> deviceInfo,
                                               CommonResult<TripInfoDTO> tripInfo){
        ProtocolType protocolType = ConfigContext.getProtocolType();
        switch (protocolType) {
            case USB_V1:
                // getData is called only in the branch that runs, so an unmatched protocol type
                // never unwraps the results.
                oldMainContentController.updateDeviceInfo(deviceInfo.getData(), tripInfo.getData(), deviceSet.getData());
                break;
            case USB_V2:
                mainContentController.updateDeviceInfo(deviceInfo.getData(), tripInfo.getData(), deviceSet.getData());
                break;
            case PRE_V1:
                pressureMainContentController.updateDeviceInfo(deviceInfo.getData(), tripInfo.getData(), deviceSet.getData());
                break;
            default:
                break;
        }
    }
    /**
     * Takes plain DTOs rather than CommonResult wrappers. Each controller family has its own
     * method name for this update.
     */
    public static void updateDeviceStatusImage(boolean deviceStatus,DeviceInfoDTO deviceInfo,DeviceSetDTO deviceSet){
        ProtocolType protocolType = ConfigContext.getProtocolType();
        switch (protocolType) {
            case USB_V1:
                oldMainContentController.updateDeviceStatusImageOld(deviceStatus,deviceInfo,deviceSet );
                break;
            case USB_V2:
                mainContentController.updateDeviceStatusImage(deviceStatus,deviceInfo,deviceSet);
                break;
            case PRE_V1:
                pressureMainContentController.updateDeviceStatusImagePressure(deviceStatus,deviceInfo,deviceSet);
                break;
            default:
                break;
        }
    }
    /**
     * Passes device settings first and device info second, the order every side controller's
     * updateSideContent expects.
     */
    public static void updateSidContent(CommonResult<DeviceSetDTO> deviceSet,CommonResult<DeviceInfoDTO> deviceInfo){
        ProtocolType protocolType = ConfigContext.getProtocolType();
        switch (protocolType) {
            case USB_V1:
                OLD_SIDE_CONTENT_CONTROLLER.updateSideContent( deviceSet.getData(),deviceInfo.getData());
                break;
            case USB_V2:
                SIDE_CONTENT_CONTROLLER.updateSideContent( deviceSet.getData(),deviceInfo.getData());
                break;
            case PRE_V1:
                pressureSideContentController.updateSideContent( deviceSet.getData(),deviceInfo.getData());
                break;
            default:
                break;
        }
    }

    /**
     * Redraws the graph for the current protocol. All three families receive the same seven calls
     * in the same order: create the chart, load the data points, set the paged data, draw the
     * alarm point series, set up the crosshair, set the date picker, and finally add the vertical
     * mark lines.
     */
    public static void updateGraph(CommonResult<DeviceSetDTO> deviceSet,
                                   CommonResult<DeviceInfoDTO> deviceInfo, CommonResult<AlarmInfoDTO> alarmInfo, CommonResult<DataInfoDTO> dataInfo){
        // 数据
        List<DataPointDTO> dataPointList = dataInfo.getData().getDataPointList();
        // 报警点
        List<AlarmPointDTO> alarmPointList = alarmInfo.getData().getAlarmPointList();
        // 打点
        List<Integer> markList = deviceSet.getData().getMarkList();

        // The data point, alarm point and mark lists above are read before this switch. That means
        // all four results are unwrapped even when the protocol type matches no case.
        ProtocolType protocolType = ConfigContext.getProtocolType();
        switch (protocolType) {
            case USB_V1:
                OLD_GRAPH_CONTROLLER.createChart(deviceInfo.getData());
                OLD_GRAPH_CONTROLLER.updateListBatch(deviceInfo.getData(), dataPointList);
                OLD_GRAPH_CONTROLLER.setPagedData(dataPointList);
                OLD_GRAPH_CONTROLLER.updateChartSeries(alarmPointList,deviceInfo.getData());
                OLD_GRAPH_CONTROLLER.setupCrosshair(deviceInfo.getData());
                OLD_GRAPH_CONTROLLER.updateDatePicker(dataInfo.getData(),deviceInfo.getData());
                OLD_GRAPH_CONTROLLER.addVerticalMarkLinesByIndex(markList);
                break;
            case USB_V2:
                GRAPH_CONTROLLER.createChart(deviceInfo.getData());
                GRAPH_CONTROLLER.updateListBatch(deviceInfo.getData(), dataPointList);
                GRAPH_CONTROLLER.setPagedData(dataPointList);
                GRAPH_CONTROLLER.updateChartSeries(alarmPointList,deviceInfo.getData());
                GRAPH_CONTROLLER.setupCrosshair(deviceInfo.getData());
                GRAPH_CONTROLLER.updateDatePicker(dataInfo.getData(),deviceInfo.getData());
                // USB_V2 reports its marks in the device info
                GRAPH_CONTROLLER.addVerticalMarkLinesByIndex(deviceInfo.getData().getMarkList());
                break;
            case PRE_V1:
                // The pressure graph also needs the device settings when it creates the chart,
                // loads the data, draws the series and sets up the crosshair. The USB graphs work
                // from device info alone.
                pressureGraphController.createChart(deviceInfo.getData(),deviceSet.getData());
                pressureGraphController.updateListBatch(deviceSet.getData(),deviceInfo.getData(), dataPointList);
                pressureGraphController.setPagedData(dataPointList);
                pressureGraphController.updateChartSeries(alarmPointList,deviceInfo.getData(),deviceSet.getData());
                pressureGraphController.setupCrosshair(deviceInfo.getData(),deviceSet.getData());
                pressureGraphController.updateDatePicker(dataInfo.getData(),deviceInfo.getData());
                pressureGraphController.addVerticalMarkLinesByIndex(markList);
                break;
        }
    }

    /**
     * Refreshes the side panel's derived values from the full data set: the calculated figures,
     * the first alarm time, the alarm details and the limit details, each sent to the side
     * controller of the current protocol.
     */
    public static void updateSidStaticContent(CommonResult<DeviceSetDTO> deviceSet,
                                              CommonResult<DeviceInfoDTO> deviceInfo, CommonResult<AlarmInfoDTO> alarmInfo, CommonResult<DataInfoDTO> dataInfo){
        // 数据
        List<DataPointDTO> dataPointList = dataInfo.getData().getDataPointList();
        // 报警点
        List<AlarmPointDTO> alarmPointList = alarmInfo.getData().getAlarmPointList();
        ProtocolType protocolType = ConfigContext.getProtocolType();
        // The limit list is built once from the data points, the alarm points and the protocol
        // type, and is used only by updateFirstAlarmTime in each branch.
        List<LimitPointDTO> limitList = AlarmTriggerUtils.listLimitData(dataPointList, alarmPointList, protocolType);
        switch (protocolType) {
            case USB_V1:
                // The USB side controllers calculate from device info and data points. The
                // pressure one also receives the device settings.
                OLD_SIDE_CONTENT_CONTROLLER.updateCalculate(deviceInfo.getData(),dataPointList);
                OLD_SIDE_CONTENT_CONTROLLER.updateFirstAlarmTime(limitList);
                OLD_SIDE_CONTENT_CONTROLLER.updateAlarmInfo(alarmPointList, deviceInfo.getData());
                OLD_SIDE_CONTENT_CONTROLLER.updateLimitInfo(dataInfo.getData(),alarmInfo.getData(),deviceInfo.getData(),dataPointList);
                break;
            case USB_V2:
                SIDE_CONTENT_CONTROLLER.updateCalculate(deviceInfo.getData(),dataPointList);
                SIDE_CONTENT_CONTROLLER.updateFirstAlarmTime(limitList);
                SIDE_CONTENT_CONTROLLER.updateAlarmInfo(alarmPointList, deviceInfo.getData());
                SIDE_CONTENT_CONTROLLER.updateLimitInfo(dataInfo.getData(),alarmInfo.getData(),deviceInfo.getData(),dataPointList);
                break;
            case PRE_V1:
                pressureSideContentController.updateCalculate(deviceInfo.getData(),dataPointList, deviceSet.getData() );
                pressureSideContentController.updateFirstAlarmTime(limitList);
                pressureSideContentController.updateAlarmInfo(alarmPointList, deviceInfo.getData());
                pressureSideContentController.updateLimitInfo(dataInfo.getData(),alarmInfo.getData(),deviceInfo.getData(),dataPointList);
                break;
        }
    }
    /**
     * Fills the configuration page's controls in a fixed order: alarm types, work days, record
     * interval, then the combo boxes, which receive device info, alarm info, its alarm point list
     * and trip info.
     */
    public static void updateConfigContent(CommonResult<DeviceSetDTO> deviceSet,
                                           CommonResult<DeviceInfoDTO> deviceInfo, CommonResult<AlarmInfoDTO> alarmInfo , CommonResult<TripInfoDTO> tripInfoDTOCommonResult){
        List<AlarmPointDTO> alarmPointList = alarmInfo.getData().getAlarmPointList();
        ProtocolType protocolType = ConfigContext.getProtocolType();
        switch (protocolType) {
            case USB_V1:
                oldConfigController.updateAlarmTypes(deviceInfo.getData());
                oldConfigController.updateWorkDays();
                oldConfigController.updateRecordInterval(deviceInfo.getData());
                oldConfigController.updateComboBoxes(
                        deviceInfo.getData(),
                        alarmInfo.getData(),
                        alarmPointList,
                        tripInfoDTOCommonResult.getData()
                );
                break;
            case USB_V2:
                configController.updateAlarmTypes(deviceInfo.getData());
                configController.updateWorkDays();
                configController.updateRecordInterval(deviceInfo.getData());
                configController.updateComboBoxes(
                        deviceInfo.getData(),
                        alarmInfo.getData(),
                        alarmPointList,
                        tripInfoDTOCommonResult.getData()
                );
                break;
            case PRE_V1:
                // The pressure alarm types come from the device settings, while both USB variants
                // take them from device info.
                pressureConfigController.updateAlarmTypes(deviceSet.getData());
                pressureConfigController.updateWorkDays();
                pressureConfigController.updateRecordInterval(deviceInfo.getData());
                pressureConfigController.updateComboBoxes(
                        deviceInfo.getData(),
                        alarmInfo.getData(),
                        alarmPointList,
                        tripInfoDTOCommonResult.getData()
                );
                break;
        }
    }
    //清空设备信息
    public static void clearDeviceInfo(){
        // Resets, in order, the main content, the side content and the graph of the current
        // protocol's controllers. Unmatched protocol types clear nothing.
        ProtocolType protocolType = ConfigContext.getProtocolType();
        switch (protocolType) {
            case USB_V1:
                oldMainContentController.clearDeviceData();
                OLD_SIDE_CONTENT_CONTROLLER.clearSideContentData();
                OLD_GRAPH_CONTROLLER.clearGraphData();
                OLD_GRAPH_CONTROLLER.clearGraphData();
                break;
            case USB_V2:
                mainContentController.clearDeviceData();
                SIDE_CONTENT_CONTROLLER.clearSideContentData();
                GRAPH_CONTROLLER.clearGraphData();
                GRAPH_CONTROLLER.clearGraphData();
                break;
            case PRE_V1:
                pressureMainContentController.clearDeviceData();
                pressureSideContentController.clearSideContentData();
                pressureGraphController.clearGraphData();
                break;
            default:
                break;
        }
    }
}
