package com.example.usbconfig;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.enums.ProtocolType;

/** Live readings of a USB_V1 logger: OldGraphController with OldSideContentController. */
class UsbV1LiveReadingsTest extends LiveReadingsTestBase {

    @Override
    ProtocolType kind() {
        return ProtocolType.USB_V1;
    }

    @Override
    String csv() {
        return "usb-v1.csv";
    }

    @Override
    Object graph() {
        // USB_V1 live readings are drawn by the old graph controller.
        return FxmlContext.getOldGraphController();
    }
}
