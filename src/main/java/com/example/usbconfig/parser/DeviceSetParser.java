/*
 * Reads the device settings and, from the reply's length, stores in ConfigContext which protocol
 * version the device speaks before decoding. DataParser, StopParser and TripParser branch on that
 * stored type, so this read is expected to run before them.
 */
package com.example.usbconfig.parser;

import com.example.usbconfig.codec.DeviceSetCodec;
import com.example.usbconfig.codec.UnitInfoCodec;
import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.dto.DeviceSetDTO;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.packet.ProtocolCommand;
import com.example.usbconfig.packet.ProtocolPacket;
import com.example.usbconfig.service.DeviceProtocolFactory;
import com.example.usbconfig.util.ConfigUtils;

public class DeviceSetParser extends BaseParser<DeviceSetDTO> {

    @Override
    public DeviceSetDTO read() {
        UnitInfoCodec deviceSetCodec = new DeviceSetCodec();
        ProtocolPacket requestPacket = deviceSetCodec.readRequest();
        ProtocolPacket responsePacket = ConfigUtils.handleData(requestPacket, ProtocolCommand.SET_RESPONSE);
        int responseLength = responsePacket.getLength();
        // Example: length 50 selects USB_V1, 52 selects PRE_V1, 53 or more selects USB_V2; any
        // other length, such as 51, leaves the previous type unchanged.
        if (responseLength==50) {
            ConfigContext.setProtocolType(ProtocolType.USB_V1);
        } else if (responseLength > 52) {
            ConfigContext.setProtocolType(ProtocolType.USB_V2);
        } else if (responseLength == 52) {
            ConfigContext.setProtocolType(ProtocolType.PRE_V1);
        }
        DeviceProtocolFactory protocolFactory = new DeviceProtocolFactory();
        deviceSetCodec = protocolFactory.getDeviceSetCodec();
        return (DeviceSetDTO) deviceSetCodec.readResponse(responsePacket);
    }

    @Override
    public DeviceSetDTO write(DeviceSetDTO deviceSetDTO) {
        return null;
    }
}
