package com.example.usbconfig;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.enums.ProtocolType;

/** Live readings of a USB_V2 logger: GraphController with SideContentController. */
class UsbV2LiveReadingsTest extends LiveReadingsTestBase {

    @Override
    ProtocolType kind() {
        return ProtocolType.USB_V2;
    }

    @Override
    String csv() {
        return "usb-v2.csv";
    }

    @Override
    Object graph() {
        return FxmlContext.getGraphController();
    }
}
