/*
 * Shows the device overview screen once a device has been read: the whole body is queued with
 * Platform.runLater, so the caller returns at once and the work runs later on the JavaFX
 * Application Thread. The first switch on the protocol type builds the layout, putting a graph
 * pane inside a main content pane, that pane in the window centre and the side content view on the
 * right. The second switch fills the chosen controllers with device settings, device info and trip
 * info read from ConfigContext, not from the arguments. The old side panel is then refreshed again
 * whenever its controller exists.
 */
package com.example.usbconfig.transfer;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.controller.HeaderController;
import com.example.usbconfig.controller.MainContentController;
import com.example.usbconfig.controller.OldMainContentController;
import com.example.usbconfig.controller.OldSideContentController;
import com.example.usbconfig.controller.SideContentController;
import com.example.usbconfig.controller.SidebarController;
import com.example.usbconfig.core.CommonResult;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.dto.TripInfoDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.LoggingUtils;

import javafx.application.Platform;
import javafx.scene.layout.BorderPane;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MainContenePageTransfer {
    /**
     * Read once when the class is initialized, so both switches in enterConfigPage use the
     * protocol type that ConfigContext held at that moment, even if it is changed later.
     */
    static ProtocolType protocolType = ConfigContext.getProtocolType();

    public static void enterConfigPage(CommonResult<DeviceSetDTO> deviceSet,
                                       CommonResult<DeviceInfoDTO> deviceInfo,
                                       CommonResult<TripInfoDTO> tripInfo,
                                       CommonResult<AlarmInfoDTO> alarmInfo) {
        // Scene graph nodes must be changed on the JavaFX Application Thread, so every layout and
        // controller call below is posted there rather than run on the calling thread.
        Platform.runLater(() -> {
            BorderPane windowsView = FxmlContext.getWindowsView();
            // 确保所有视图都已经加载
            BorderPane mainFXML = FxmlContext.getMainContentView();
            BorderPane oldMainFXML = FxmlContext.getOldMainContentView();
            // Only USB_V1 and USB_V2 have cases here; any other protocol type, such as PRE_V1,
            // leaves the window layout unchanged and falls through to the data updates.
            switch (protocolType) {
                case USB_V1:
                    // 找回并设置icon
                    SidebarController sideBarController = FxmlContext.getSidebarController();
                    if (sideBarController != null) {
                        // Passes the sidebar's overview control along with its selected and
                        // unselected icons, so the overview entry is shown as active.
                        sideBarController.updateIcons(
                                sideBarController.getOverview(),
                                SidebarController.OVERVIEW_SELECTED_ICON,
                                SidebarController.OVERVIEW_ICON
                        );
                    } else {
                        LoggingUtils.error("SidebarController is not initialized.");
                    }
                    HeaderController header = FxmlContext.getHeaderController();
                    if (header != null) {
                        header.selectOverview();
                    }
                    // The old graph view is placed inside the old main content pane before that
                    // pane becomes the window centre.
                    oldMainFXML.setCenter(FxmlContext.getOldGraphView());
                    windowsView.setCenter(FxmlContext.getOldMainContentView());
                    windowsView.setRight(FxmlContext.getSideContentView());
                    break;
                case USB_V2:
                    mainFXML.setCenter(FxmlContext.getGraphView());
                    windowsView.setCenter(FxmlContext.getMainContentView());
                    windowsView.setRight(FxmlContext.getSideContentView());
                    break;
            }
            FxmlContext.getHistoryView();
            DeviceSetDTO deviceSetDTO = ConfigContext.getDeviceSetDTO();
            DeviceInfoDTO deviceInfoDTO = ConfigContext.getDeviceInfoDTO();
            TripInfoDTO tripInfoDTO = ConfigContext.getTripInfoDTO();
            ConfigContext.getTripCodeInfoDTO();
            ConfigContext.getDataInfoDTO();
            // 获取报警点
            ConfigContext.getAlarmInfoDTO().getAlarmPointList();
            // As in the first switch, only the two USB protocol types update a main and side
            // controller here.
            switch (protocolType) {
                case USB_V1:
                    OldMainContentController oldMainController = FxmlContext.getOldMainContentController();
                    OldSideContentController oldSideController = FxmlContext.getOldSideContentController();
                    // 更新UI
                    if (oldMainController != null) {
                        oldMainController.updateDeviceInfo(deviceInfoDTO, tripInfoDTO, deviceSetDTO);
                        oldSideController.updateSideContent(deviceSetDTO, deviceInfoDTO);
                    }
                    break;
                case USB_V2:
                    MainContentController mainContenController = FxmlContext.getMainContentController();
                    SideContentController sideController = FxmlContext.getSideContentController();
                    mainContenController.updateDeviceInfo(deviceInfoDTO, tripInfoDTO, deviceSetDTO);
                    sideController.updateSideContent(deviceSetDTO, deviceInfoDTO);
            }
            // Runs whatever the protocol type, as long as the old side controller exists, so it is
            // not limited to USB_V1.
            OldSideContentController oldSideController = FxmlContext.getOldSideContentController();
            if (oldSideController != null) {
                oldSideController.updateSideContent(deviceSetDTO, deviceInfoDTO);
            }
        });
    }

}
